import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import tau.tac.adx.ads.properties.AdType;
import tau.tac.adx.demand.CampaignStats;
import tau.tac.adx.devices.Device;
import tau.tac.adx.props.AdxQuery;
import tau.tac.adx.report.adn.MarketSegment;
import tau.tac.adx.report.demand.CampaignOpportunityMessage;
import tau.tac.adx.report.demand.InitialCampaignMessage;

/**
 * Represents the data of a single campaign: its properties, statistics, the
 * queries it targets and the epsilon values used for its bid bundles.
 *
 */

public class CampaignData {

	/*
	 * keeps the initial properties of the campaign as received in
	 * notification message.
	 */
	public CampaignData(InitialCampaignMessage icm) {
		this.reachImps = icm.getReachImps();
		this.dayStart = icm.getDayStart();
		this.dayEnd = icm.getDayEnd();
		this.targetSegment = icm.getTargetSegment();
		this.videoCoef = icm.getVideoCoef();
		this.mobileCoef = icm.getMobileCoef();
		this.id = icm.getId();
		this.stats = new CampaignStats(0.0, 0.0, 0.0);
		this.budget = 0.0;
		this.reachCoef = 0.5;
		// Queries are built from targetSegment, so this call must come after targetSegment is
		// assigned.
		this.genAndSetCampaignQueries();
		this.impsWonUntilYesterday = 0;
		initalizeBidBundleEpsilonsList();
	}

	public CampaignData(CampaignOpportunityMessage com) {
		this.dayStart = com.getDayStart();
		this.dayEnd = com.getDayEnd();
		this.id = com.getId();
		this.reachImps = com.getReachImps();
		this.targetSegment = com.getTargetSegment();
		this.mobileCoef = com.getMobileCoef();
		this.videoCoef = com.getVideoCoef();
		this.stats = new CampaignStats(0.0, 0.0, 0.0);
		this.budget = 0.0;
		this.genAndSetCampaignQueries();
		// This needs reachImps, dayStart, dayEnd and targetSegment to be set first. If no known
		// coefficient matches, reachCoef keeps its field default of 0.0, unlike the 0.5 set from
		// an InitialCampaignMessage.
		this.calcReachCoef();
		this.impsWonUntilYesterday = 0;
		initalizeBidBundleEpsilonsList();
	}

	/*
	 * reach multiplier up to which the campaign is considered profitable (ERR
	 * values range from ~0 to ~2)
	 */
	private static final double MAX_ERR_REACH = 1.9;

	private static final double BID_BUNDLE_EPSILON_INCREASE_RATE = 1.2;
	private static final double BID_BUNDLE_EPSILON_INCREASE_RATE_ZERO_IMPS = 1.33;
	private static final double BID_BUNDLE_EPSILON_DECREASE_RATE = 0.85;

	private CampaignStats stats;
	private Set<AdxQuery> campaignQueries; /* set of queries asked by this campaign */
	private long reachImps; /* reach (targeted) impressions */
	private int id; /* Agent's ID of the campaign */
	private long dayStart;
	private long dayEnd;
	private Set<MarketSegment> targetSegment;
	private double videoCoef;
	private double mobileCoef;
	private double budget; // how much this campaign costs
	private double reachCoef; // Coef for which the calculations were done
	private long impsWonUntilYesterday; // total impressions won from this campaign until yesterday
	private List<BidBundleEpsilonPerCampaign> bidBundleEpsilonsList;

	private class BidBundleEpsilonPerCampaign {
		private double epsilon;
		private long impsWon;

		public BidBundleEpsilonPerCampaign(double epsilon) {
			this.epsilon = epsilon;
		}

		public void setImpsWonBidBundleEpsilon(long impsWon) {
			this.impsWon = impsWon;
		}

		public double getEpsilonBidBundleEpsilon() {
			return this.epsilon;
		}

		public long getImpsWonBidBundleEpsilon() {
			return this.impsWon;
		}
	}

	public long getReachImps() {
		return reachImps;
	}

	public long getProfitableReachImps() {
		// For example, reachImps 1000 gives 1900, truncated toward zero.
		return (long) (reachImps * MAX_ERR_REACH);
	}

	public long getDayStart() {
		return dayStart;
	}

	public void setReachImps(Long reachImps) {
		this.reachImps = reachImps;
	}

	public void setDayStart(long dayStart) {
		this.dayStart = dayStart;
	}

	public void setDayEnd(long dayEnd) {
		this.dayEnd = dayEnd;
	}

	public void setTargetSegment(Set<MarketSegment> targetSegment) {
		this.targetSegment = targetSegment;
	}

	public void setVideoCoef(double videoCoef) {
		this.videoCoef = videoCoef;
	}

	public void setMobileCoef(double mobileCoef) {
		this.mobileCoef = mobileCoef;
	}

	public void setStats(CampaignStats s) {
		// The existing stats object is updated in place. The reference is not replaced, so any
		// holder of getStats() sees the new values.
		stats.setValues(s);
	}

	public Set<AdxQuery> getCampaignQueries() {
		return campaignQueries;
	}

	public void setId(int id) {
		this.id = id;
	}

	public long getDayEnd() {
		return this.dayEnd;
	}

	public Set<MarketSegment> getTargetSegment() {
		return this.targetSegment;
	}

	public double getVideoCoef() {
		return this.videoCoef;
	}

	public double getMobileCoef() {
		return this.mobileCoef;
	}

	public int getId() {
		return this.id;
	}

	public CampaignStats getStats() {
		return this.stats;
	}

	public double getBudget() {
		return budget;
	}

	public double getProfitableBudget() {
		/*
		 * budget scaled by the ERR reached at MAX_ERR_REACH
		 */
		return budget * ERR(MAX_ERR_REACH, 1.0);
	}

	public void setBudget(double d) {
		this.budget = d;
	}

	private void initalizeBidBundleEpsilonsList() {
		bidBundleEpsilonsList = new ArrayList<CampaignData.BidBundleEpsilonPerCampaign>();
		// The list starts with one entry and only ever grows, so getEpsilonForBidBundle never
		// reads an empty list.
		BidBundleEpsilonPerCampaign initialEpsilon = new BidBundleEpsilonPerCampaign(0.55);
		bidBundleEpsilonsList.add(initialEpsilon);
	}

	private void calcReachCoef() {
		int targetSegmentSize = getNofUSersForCampaign();
		int length = this.getDuration();
		// For example, 1000 reach imps over 5 days for a segment of 1000 users gives 0.2. Each
		// match uses a tolerance of 0.001.
		double reachCoeffAprroximation = this.reachImps / ((double) length * targetSegmentSize);
		if (Math.abs(reachCoeffAprroximation - 0.2) < 0.001) {
			reachCoef = 0.2;
		} else if (Math.abs(reachCoeffAprroximation - 0.5) < 0.001) {
			reachCoef = 0.5;
		} else if (Math.abs(reachCoeffAprroximation - 0.8) < 0.001) {
			reachCoef = 0.8;
		}
	}

	public double getReachCoef() {
		return reachCoef;
	}

	@Override
	public String toString() {
		return
				"Campaign ID " + id + ": " +
						"day " + dayStart + " to " + dayEnd + " " + targetSegment + ", reach: " + reachImps
						+ ", ImpsTogo: " + impsTogo() + " coefs: (v=" + videoCoef + ", m=" + mobileCoef + ")";
	}

	public long impsTogo() {
		// This is clamped at 0 once the targeted imps exceed the reach.
		return Math.max(0, reachImps - (long) stats.getTargetedImps());
	}

	public long profitableImpsTogo() {
		return Math.max(0, getProfitableReachImps() - (long) stats.getTargetedImps());
	}

	public double getRelativeDaysToGo(int day) {
		// Days are counted inclusively. With dayEnd 10 and duration 10, day 6 gives
		// (10-6+1)/10=0.5. Any day after dayEnd+1 gives 0.
		return Math.max(0.0, (getDayEnd() - day + 1.0) / getDuration());
	}

	private void genAndSetCampaignQueries() {
		this.campaignQueries = new HashSet<AdxQuery>();

		// For each publisher, every refined sub-segment gets all four device and ad-type pairs,
		// plus four queries for the empty (general) segment. The HashSet drops duplicates.
		for (MyPublisherInfo.Publisher pub : MyPublisherInfo.getPublishersList()) {
			String publisherName = pub.getPublisherName();

			for (Set<MarketSegment> subTargetSegment : generateSubTargetSegements(this.getTargetSegment())) {
				this.campaignQueries.add(new AdxQuery(publisherName, subTargetSegment, Device.mobile, AdType.text));
				this.campaignQueries.add(new AdxQuery(publisherName, subTargetSegment, Device.mobile, AdType.video));
				this.campaignQueries.add(new AdxQuery(publisherName, subTargetSegment, Device.pc, AdType.text));
				this.campaignQueries.add(new AdxQuery(publisherName, subTargetSegment, Device.pc, AdType.video));
			}

			// add empty (general) market
			this.campaignQueries
					.add(new AdxQuery(publisherName, new HashSet<MarketSegment>(), Device.mobile, AdType.text));
			this.campaignQueries
					.add(new AdxQuery(publisherName, new HashSet<MarketSegment>(), Device.mobile, AdType.video));
			this.campaignQueries
					.add(new AdxQuery(publisherName, new HashSet<MarketSegment>(), Device.pc, AdType.text));
			this.campaignQueries
					.add(new AdxQuery(publisherName, new HashSet<MarketSegment>(), Device.pc, AdType.video));
		}
	}

	public boolean isOngoing() {
		// A campaign counts as ongoing through its last day, inclusive.
		if (this.getDayEnd() >= BCMAdNetwork.getCurrentDay()) {
			return true;
		}
		return false;
	}

	public int getNofUSersForCampaign() {
		return MarketSegment.marketSegmentSize(this.targetSegment);
	}

	/**
	 * Checks whether two target segments are contradictive i.e. contain mutually
	 * exclusive sub-segments - male and female for example or young and old
	 * 
	 * @param targetSegment1
	 * @param targetSegment2
	 * @return true if both target segments are contradictive, false otherwise
	 */
	public static boolean areTargetSegmentsContradictive(Set<MarketSegment> targetSegment1,
			Set<MarketSegment> targetSegment2) {
		// Only pairs across the two sets are checked. Two conflicting segments inside the same set
		// are not detected.
		for (MarketSegment segment1 : targetSegment1) {
			for (MarketSegment segment2 : targetSegment2) {
				if (segment1.equals(MarketSegment.FEMALE) && segment2.equals(MarketSegment.MALE)) {
					return true;
				}
				if (segment1.equals(MarketSegment.MALE) && segment2.equals(MarketSegment.FEMALE)) {
					return true;
				}
				if (segment1.equals(MarketSegment.YOUNG) && segment2.equals(MarketSegment.OLD)) {
					return true;
				}
				if (segment1.equals(MarketSegment.OLD) && segment2.equals(MarketSegment.YOUNG)) {
					return true;
				}
				if (segment1.equals(MarketSegment.HIGH_INCOME) && segment2.equals(MarketSegment.LOW_INCOME)) {
					return true;
				}
				if (segment1.equals(MarketSegment.LOW_INCOME) && segment2.equals(MarketSegment.HIGH_INCOME)) {
					return true;
				}
			}
		}
		return false;
	}

	public static Set<MarketSegment> getIntersectingTargetSegment(Set<MarketSegment> targetSegment1,
			Set<MarketSegment> targetSegment2) {
		// This returns null for contradictive segments, so callers must handle null. Otherwise the
		// result is the union of both segment sets.
		if (areTargetSegmentsContradictive(targetSegment1, targetSegment2)) {
			return null;
		}
		Set<MarketSegment> returnedTargetSegment = new HashSet<MarketSegment>(targetSegment1);
		for (MarketSegment marketSegment : targetSegment2) {
			if (!returnedTargetSegment.contains(marketSegment)) {
				returnedTargetSegment.add(marketSegment);
			}
		}
		return returnedTargetSegment;
	}

	/**
	 * Builds a set of all possible triplets of target segments
	 * 
	 * @return a set of all possible triplets of target segments
	 */
	public static Set<Set<MarketSegment>> getAllTripleTargetSegments() {
		Set<MarketSegment> targetSegments = new HashSet<MarketSegment>();
		// An empty start fixes no category, so all three are added: 2*2*2 = 8 triples.
		return generateSubTargetSegements(targetSegments);
	}

	/**
	 * Builds all target segments that refine 'targetMarketSegment' with one
	 * segment of each category (gender, age, income) it does not already
	 * contain.
	 * 
	 * @param targetMarketSegment the target segment to refine
	 * @return the set of refined target segments
	 */
	public static Set<Set<MarketSegment>> generateSubTargetSegements(Set<MarketSegment> targetMarketSegment) {
		Set<Set<MarketSegment>> returnSet = new HashSet<Set<MarketSegment>>();
		// The input itself survives only if it already fixes all three categories. Each category
		// that is added replaces every set with its two extensions.
		returnSet.add(targetMarketSegment);

		HashSet<MarketSegment> genderCategory = new HashSet<MarketSegment>();
		genderCategory.add(MarketSegment.MALE);
		genderCategory.add(MarketSegment.FEMALE);

		returnSet = generateSubTargetSegmentsHelper(returnSet, genderCategory, targetMarketSegment);

		HashSet<MarketSegment> ageCategory = new HashSet<MarketSegment>();

		ageCategory.add(MarketSegment.YOUNG);
		ageCategory.add(MarketSegment.OLD);

		returnSet = generateSubTargetSegmentsHelper(returnSet, ageCategory, targetMarketSegment);

		HashSet<MarketSegment> incomeCategory = new HashSet<MarketSegment>();

		incomeCategory.add(MarketSegment.HIGH_INCOME);
		incomeCategory.add(MarketSegment.LOW_INCOME);

		returnSet = generateSubTargetSegmentsHelper(returnSet, incomeCategory, targetMarketSegment);

		return returnSet;
	}

	private static Set<Set<MarketSegment>> generateSubTargetSegmentsHelper(Set<Set<MarketSegment>> initialSet,
			HashSet<MarketSegment> category, Set<MarketSegment> targetMarketSegment) {
		// the target segment already fixes this category
		for (MarketSegment seg : category) {
			// If either value of the category is already in the target, the category is left as
			// is.
			if (targetMarketSegment.contains(seg)) {
				return initialSet;
			}
		}

		HashSet<Set<MarketSegment>> returnSet = new HashSet<Set<MarketSegment>>();
		for (Set<MarketSegment> targetSeg : initialSet) {
			for (MarketSegment marketSeg : category) {
				HashSet<MarketSegment> compound = new HashSet<MarketSegment>(targetSeg);
				compound.add(marketSeg);
				returnSet.add(compound);
			}
		}

		return returnSet;
	}

	public int getDuration() {
		// The duration is inclusive: days 3 to 7 give 5.
		return (int) (this.getDayEnd() - this.getDayStart() + 1);
	}

	public double getEpsilonForBidBundle() {
		return this.bidBundleEpsilonsList.get(bidBundleEpsilonsList.size() - 1).getEpsilonBidBundleEpsilon();
	}

	/**
	 * Calculates a campaign's daily activity volume from the relative number of
	 * impressions left and the relative number of days left.
	 * 
	 * @return A number in the range {@code [0,1]}, or 0 if the campaign ends
	 *         before tomorrow.
	 * @see #calcAbsoluteWeight()
	 * @see AbstractAgentInfo#calcActivityVolume()
	 */
	public double calcActivityVolume() {
		int tomorrow = BCMAdNetwork.getCurrentDay() + 1;
		if (tomorrow > this.getDayEnd()) {
			return 0;
		}

		// at least one day is counted as left
		double campRelativeDaysToGo = Math.max(this.getRelativeDaysToGo(tomorrow), 1.0 / this.getDuration());
		double campRelativeImpsToGo = (double) this.impsTogo() / this.getReachImps();
		return Math.sqrt((1 - Math.pow(campRelativeDaysToGo, 2)) * campRelativeImpsToGo);
	}

	/**
	 * Calculates the absolute weight (importance) of a campaign from the
	 * relative days left and the part of the profitable ERR not yet reached.
	 * 
	 * @return the weight, the higher, the more important; 0 if the campaign ends
	 *         before tomorrow.
	 * @see #calcActivityVolume()
	 */
	public double calcAbsoluteWeight() {
		int tomorrow = BCMAdNetwork.getCurrentDay() + 1;
		if (tomorrow > this.getDayEnd()) {
			return 0;
		}

		// at least one day is counted as left
		double campRelativeDaysToGo = Math.max(this.getRelativeDaysToGo(tomorrow), 1.0 / this.getDuration());
		double currentERR = ERR(this.stats.getTargetedImps(), reachImps);
		double campRelativeBudgetToGo = 1 - currentERR / ERR(MAX_ERR_REACH, 1.0);
		// With 0.6 relative days left, the factor is 0.4^2=0.16. The budget part goes negative
		// once the current ERR exceeds ERR(1.9, 1.0).
		return Math.pow(1 - campRelativeDaysToGo, 2) * campRelativeBudgetToGo * 1000;
	}

	/**
	 * Calculates the ERR (Effective Reach Ratio) for a campaign given the
	 * targeted impressions won and the campaign's reach.
	 * 
	 * @param targetImps targeted impressions won
	 * @param reachImps  reach of the campaign
	 * @return the effective reach ratio
	 */
	private static double ERR(double targetImps, double reachImps) {
		// ERR(0,N)=0 since both atan terms cancel, and ERR(N,N)≈1.0 since atan(1)-atan(-b) ≈ 2.043
		// ≈ a/2.
		double a = 4.08577d; // where ERR(0,N)=0
		double b = 3.08577d;
		return (2.0d / a) * (Math.atan(((a * targetImps) / reachImps) - b) - Math.atan(-b));
	}

	/**
	 * adapts EPS values according to how many impressions we won when we bid in
	 * this day and in prior days and puts the new value in the
	 * bidBundleEpsilons list
	 * 
	 */

	public void updateEpsilonForBidBundle() {

		// The delta must be taken before impsWonUntilYesterday is overwritten. Calling this twice
		// in a day records 0 for the second call.
		long impsWonYesterday = (long) stats.getTargetedImps() - impsWonUntilYesterday;

		impsWonUntilYesterday = (long) stats.getTargetedImps();

		// Yesterday's imps are credited to the newest epsilon, the one in use when they were won.
		bidBundleEpsilonsList.get(bidBundleEpsilonsList.size() - 1).setImpsWonBidBundleEpsilon(impsWonYesterday);

		BCMAdNetwork.debugPrint(BCMAdNetwork.DEBUG_MODULE_CAMPAIGNDATA, "For campaign" + this.id + "total targeted imps won yesterday = "
				+ impsWonYesterday + " Total targeted imps won = " + impsWonUntilYesterday);

		double calcWeightedAvg = calculateWeightedAverageOfBidBundleEpsilons();

		double nextEpsilon;
		// number of days already bid on for this campaign
		double daysOfCampaignBiddedTo = BCMAdNetwork.getCurrentDay() - this.dayStart;
		// For example, reach 1000 over 10 days with 3 days bid counts as ahead of schedule above
		// 300 targeted imps.
		if (stats.getTargetedImps() > ((double) reachImps / this.getDuration()) * (daysOfCampaignBiddedTo)) {
			nextEpsilon = calcWeightedAvg * BID_BUNDLE_EPSILON_DECREASE_RATE; // if we are ahead of the
																				// schedule!!
		} else {
			// This is 0 when no targeted imps have been won, so the last epsilon is raised instead
			// of the average.
			if (calcWeightedAvg == 0) { /* no imps won so far */
				nextEpsilon = bidBundleEpsilonsList.get(bidBundleEpsilonsList.size() - 1).getEpsilonBidBundleEpsilon()
						* BID_BUNDLE_EPSILON_INCREASE_RATE_ZERO_IMPS;
			} else {
				nextEpsilon = calcWeightedAvg * BID_BUNDLE_EPSILON_INCREASE_RATE;
			}
		}
		// The epsilon is capped at 1. There is no lower bound.
		nextEpsilon = Math.min(1, nextEpsilon);
		BCMAdNetwork.debugPrint(BCMAdNetwork.DEBUG_MODULE_CAMPAIGNDATA,
				"For campaign " + this.id + " epsilon bid bundle = " + nextEpsilon);
		BidBundleEpsilonPerCampaign nextBidBundleEpsilon = new BidBundleEpsilonPerCampaign(nextEpsilon);
		bidBundleEpsilonsList.add(nextBidBundleEpsilon);
	}

	private double calculateWeightedAverageOfBidBundleEpsilons() {
		double retVal = 0d;
		if (stats.getTargetedImps() == 0)
			return 0d;
		// Each epsilon is weighted by its share of all targeted imps. For example, 0.55 with 100
		// imps and 0.66 with 300 imps give 0.55*0.25+0.66*0.75=0.6325.
		for (BidBundleEpsilonPerCampaign bidBundleEpsilon : bidBundleEpsilonsList) {
			retVal += ((bidBundleEpsilon.getImpsWonBidBundleEpsilon() / stats.getTargetedImps())
					* bidBundleEpsilon.getEpsilonBidBundleEpsilon());
		}
		return retVal;
	}

}
