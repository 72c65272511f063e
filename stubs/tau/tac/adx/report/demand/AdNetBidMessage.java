// Stand-in for the game framework's AdNetBidMessage: the agent's UCS bid and campaign bid.
package tau.tac.adx.report.demand;

import se.sics.isl.transport.Transportable;

public class AdNetBidMessage implements Transportable {

	private final double ucsBid;
	private final int campaignId;
	private final long campaignBidMillis;

	public AdNetBidMessage(double ucsBid, int campaignId, long campaignBidMillis) {
		this.ucsBid = ucsBid;
		this.campaignId = campaignId;
		this.campaignBidMillis = campaignBidMillis;
	}

	public double getUcsBid() {
		return ucsBid;
	}

	public int getCampaignId() {
		return campaignId;
	}

	public long getCampaignBidMillis() {
		return campaignBidMillis;
	}

	@Override
	public String toString() {
		return "AdNetBidMessage(ucsBid: " + ucsBid + ", campaign: " + campaignId + ", bidMillis: " + campaignBidMillis + ")";
	}
}
