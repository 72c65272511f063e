// Stand-in for the game framework's PublisherCatalogEntry: a publisher's name.
package tau.tac.adx.props;

public class PublisherCatalogEntry {

	private final String publisherName;

	public PublisherCatalogEntry(String publisherName) {
		this.publisherName = publisherName;
	}

	public String getPublisherName() {
		return publisherName;
	}
}
