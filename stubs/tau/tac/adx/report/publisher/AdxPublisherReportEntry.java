// Stand-in for the game framework's AdxPublisherReportEntry: a publisher's impressions of the day.
package tau.tac.adx.report.publisher;

public class AdxPublisherReportEntry {

	private final String publisherName;
	private final int popularity;
	private final int textImps;

	public AdxPublisherReportEntry(String publisherName, int popularity, int textImps) {
		this.publisherName = publisherName;
		this.popularity = popularity;
		this.textImps = textImps;
	}

	public String getPublisherName() {
		return publisherName;
	}

	public int getPopularity() {
		return popularity;
	}

	@Override
	public String toString() {
		return "AdxPublisherReportEntry(publisher: " + publisherName + ", popularity: " + popularity + ", text: " + textImps + ")";
	}
}
