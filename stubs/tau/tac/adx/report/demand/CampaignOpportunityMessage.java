// Stand-in for the game framework's CampaignOpportunityMessage: a campaign the agent may bid for.
package tau.tac.adx.report.demand;

import java.util.Set;

import se.sics.isl.transport.Transportable;
import tau.tac.adx.report.adn.MarketSegment;

public class CampaignOpportunityMessage implements Transportable {

	private final int day;
	private final int id;
	private final long dayStart;
	private final long dayEnd;
	private final Set<MarketSegment> targetSegment;
	private final long reachImps;
	private final double videoCoef;
	private final double mobileCoef;

	public CampaignOpportunityMessage(int day, int id, long dayStart, long dayEnd, Set<MarketSegment> targetSegment,
			long reachImps, double videoCoef, double mobileCoef) {
		this.day = day;
		this.id = id;
		this.dayStart = dayStart;
		this.dayEnd = dayEnd;
		this.targetSegment = targetSegment;
		this.reachImps = reachImps;
		this.videoCoef = videoCoef;
		this.mobileCoef = mobileCoef;
	}

	public int getDay() {
		return day;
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
}
