// Stand-in for the game framework's InitialCampaignMessage: the agent's first campaign and the
// addresses it bids to.
package tau.tac.adx.report.demand;

import java.util.Set;

import se.sics.isl.transport.Transportable;
import tau.tac.adx.report.adn.MarketSegment;

public class InitialCampaignMessage implements Transportable {

	private final int id;
	private final long dayStart;
	private final long dayEnd;
	private final Set<MarketSegment> targetSegment;
	private final long reachImps;
	private final double videoCoef;
	private final double mobileCoef;
	private final long budgetMillis;
	private final String demandAgentAddress;
	private final String adxAgentAddress;

	public InitialCampaignMessage(int id, long dayStart, long dayEnd, Set<MarketSegment> targetSegment, long reachImps,
			double videoCoef, double mobileCoef, long budgetMillis, String demandAgentAddress, String adxAgentAddress) {
		this.id = id;
		this.dayStart = dayStart;
		this.dayEnd = dayEnd;
		this.targetSegment = targetSegment;
		this.reachImps = reachImps;
		this.videoCoef = videoCoef;
		this.mobileCoef = mobileCoef;
		this.budgetMillis = budgetMillis;
		this.demandAgentAddress = demandAgentAddress;
		this.adxAgentAddress = adxAgentAddress;
	}

	public int getId() {
		return id;
	}

	public long getDayStart() {
		return dayStart;
	}

	public long getDayEnd() {
		return dayEnd;
	}

	public Set<MarketSegment> getTargetSegment() {
		return targetSegment;
	}

	public long getReachImps() {
		return reachImps;
	}

	public double getVideoCoef() {
		return videoCoef;
	}

	public double getMobileCoef() {
		return mobileCoef;
	}

	public long getBudgetMillis() {
		return budgetMillis;
	}

	public String getDemandAgentAddress() {
		return demandAgentAddress;
	}

	public String getAdxAgentAddress() {
		return adxAgentAddress;
	}
}
