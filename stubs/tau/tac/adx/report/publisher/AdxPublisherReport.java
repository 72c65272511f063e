// Stand-in for the game framework's AdxPublisherReport: the day's entry of each publisher.
package tau.tac.adx.report.publisher;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import se.sics.isl.transport.Transportable;
import tau.tac.adx.props.PublisherCatalogEntry;

public class AdxPublisherReport implements Transportable {

	private final Map<PublisherCatalogEntry, AdxPublisherReportEntry> entries =
		new LinkedHashMap<PublisherCatalogEntry, AdxPublisherReportEntry>();

	public void addEntry(AdxPublisherReportEntry entry) {
		entries.put(new PublisherCatalogEntry(entry.getPublisherName()), entry);
	}

	public Set<PublisherCatalogEntry> keys() {
		return entries.keySet();
	}

	public AdxPublisherReportEntry getEntry(PublisherCatalogEntry key) {
		return entries.get(key);
	}
}
