// Stand-in for the game framework's CampaignReport: the statistics of the agent's campaigns.
package tau.tac.adx.report.demand;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import se.sics.isl.transport.Transportable;
import tau.tac.adx.demand.CampaignStats;

public class CampaignReport implements Transportable {

	private final Map<CampaignReportKey, CampaignReportEntry> entries =
		new LinkedHashMap<CampaignReportKey, CampaignReportEntry>();

	public void addEntry(int campaignId, CampaignStats stats) {
		entries.put(new CampaignReportKey(campaignId), new CampaignReportEntry(stats));
	}

	public Set<CampaignReportKey> keys() {
		return entries.keySet();
	}

	public CampaignReportEntry getCampaignReportEntry(CampaignReportKey key) {
		return entries.get(key);
	}
}
