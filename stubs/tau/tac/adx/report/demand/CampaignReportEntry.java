// Stand-in for the game framework's CampaignReportEntry: a campaign's statistics so far.
package tau.tac.adx.report.demand;

import tau.tac.adx.demand.CampaignStats;

public class CampaignReportEntry {

	private final CampaignStats campaignStats;

	public CampaignReportEntry(CampaignStats campaignStats) {
		this.campaignStats = campaignStats;
	}

	public CampaignStats getCampaignStats() {
		return campaignStats;
	}
}
