// Stand-in for the game framework's AdNetworkDailyNotification: the result of the last campaign
// auction and UCS bid, and the agent's quality score.
package tau.tac.adx.report.demand;

import se.sics.isl.transport.Transportable;

public class AdNetworkDailyNotification implements Transportable {

	private final int campaignId;
	private final String winner;
	private final long costMillis;
	private final double serviceLevel;
	private final double price;
	private final double qualityScore;

	public AdNetworkDailyNotification(int campaignId, String winner, long costMillis, double serviceLevel,
			double price, double qualityScore) {
		this.campaignId = campaignId;
		this.winner = winner;
		this.costMillis = costMillis;
		this.serviceLevel = serviceLevel;
		this.price = price;
		this.qualityScore = qualityScore;
	}

	public int getCampaignId() {
		return campaignId;
	}

	public String getWinner() {
		return winner;
	}

	public long getCostMillis() {
		return costMillis;
	}

	public double getServiceLevel() {
		return serviceLevel;
	}

	public double getPrice() {
		return price;
	}

	public double getQualityScore() {
		return qualityScore;
	}
}
