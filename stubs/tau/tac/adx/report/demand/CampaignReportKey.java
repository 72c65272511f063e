// Stand-in for the game framework's CampaignReportKey: the campaign a report entry is for.
package tau.tac.adx.report.demand;

public class CampaignReportKey {

	private final int campaignId;

	public CampaignReportKey(int campaignId) {
		this.campaignId = campaignId;
	}

	public int getCampaignId() {
		return campaignId;
	}
}
