import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import tau.tac.adx.report.adn.MarketSegment;
import tau.tac.adx.report.demand.CampaignOpportunityMessage;

/**
 * Our own agent's state: the UCS bid, publisher statistics, quality-rating history and the
 * campaign bid epsilon that adapts to won and lost auctions.
 */
public class MyAgentInfo extends AbstractAgentInfo{
	
    /**
     * The desired UCS rank runs from this rank down: 8 * e^(-2v), so volume 0 gives rank 8 and
     * volume 1 gives round(1.08) = 1.
     */
    private static final int UCS_BID_WORST_RANK = 8;
    /**
     * Weight of the newest rating in the quality EMA; older history keeps 0.6.
     */
    private static final double QUALITY_RATING_MOVING_AVERAGE_CONST = 0.4;
    /**
     * Upper cap on saturationLevelIncreaseFactor, reached near saturation level 2.
     */
    private static final double MAX_INCREASE_FACTOR_SATURATION_RATE = 2;   
    /**
     * Epsilon grows 1.3x after a win (capped at 1) and halves after a loss, so it never reaches 0.
     */
    private static final double CAMPAIGN_BID_EPSILON_INCREASE_RATE = 1.3;
    private static final double CAMPAIGN_BID_EPSILON_DECREASE_RATE = 2;
	
    private CampaignData pendingCampaign; //may be immediate or near future campaign opportunity
    private CampaignOpportunityMessage pendingCom;
    
	private UCSBidInfo myUCSBidInfo = new UCSBidInfo();
	private MyPublisherInfo myPublisherInfo = new MyPublisherInfo();
	private List<Double> qualityRatings = new ArrayList<Double>();
	private double qualityRatingEMA;
	/**
	 * The first bid sits a quarter of the way from the lower to the upper bound, before the
	 * quality-rating correction.
	 */
	private double campaignBidEpsilon = 0.25;
	
	private long pendingDummyCampaignBid;
	private int nofDaysSinceWinningLastCampaign = 0;	
	private double bankStatus;
	
	public UCSBidInfo getUCSBidInfo() {
		return myUCSBidInfo;
	}
	
	public MyPublisherInfo getMyPublisherInfo() {
		return myPublisherInfo;
	}
	
	public double getBankStatus() {
		return bankStatus;
	}
	
	public void setBankStatus(double bankStatus) {
		this.bankStatus = bankStatus;
	}
	
	/**
	 * Example: activity volume 0.5 gives 8 * e^-1 = 2.94, rounded to rank 3.
	 */
	public double generateNewUCSBid() {
		//update the desired First UCS Rank
		double desiredRankDouble = UCS_BID_WORST_RANK * Math.exp(-2 * calcActivityVolume());
		int desiredRank = (int)Math.round(desiredRankDouble);
		
		BCMAdNetwork.debugPrint(BCMAdNetwork.DEBUG_MODULE_MYAGENTINFO, "activityVolume = " + 
				calcActivityVolume() + " desired UCS rank double = " + desiredRankDouble + "\tdesired UCS rank = " + desiredRank);
		return myUCSBidInfo.generateNewUCSBid(desiredRank);
	}
	
	public CampaignData getPendingCampaign() {
		return pendingCampaign;
	}

	public void setPendingCampaign(CampaignData pendingCampaign, CampaignOpportunityMessage com) {
		this.pendingCampaign = pendingCampaign;
		this.pendingCom = com;
	}
		
	public CampaignOpportunityMessage getPendingCOM() {
		return pendingCom;
	}
	
	public void addQualityRating(double qualityRating) {
		qualityRatings.add(qualityRating);
		
		// The first rating seeds the EMA; ratings 1.0 then 0.5 give 1.0*0.6 + 0.5*0.4 = 0.8.
		if (qualityRatings.size() == 1) {
			qualityRatingEMA = qualityRating;
		}
		else {
			qualityRatingEMA = 
					qualityRatingEMA *(1-QUALITY_RATING_MOVING_AVERAGE_CONST) + 
					qualityRating * QUALITY_RATING_MOVING_AVERAGE_CONST;
		}
	}
	
	public double getCurrQualityRating() {
		// Before any rating is recorded, the rating counts as 1.
		if (qualityRatings.size() == 0) {
			return 1;
		}
		
		return qualityRatings.get(qualityRatings.size() - 1); 
	}
	
	public double getQualityRatingEMA() {
		if (qualityRatings.size() == 0) {
			return 1;
		}
		else {
			return qualityRatingEMA;
		}
	}
	
	/**
	 * Result is 1000 times the value between the bounds, truncated to long. Example: bounds 10 and
	 * 20, epsilon 0.25, rating 1 gives factor 0.799, epsilon 0.19975, bid 11997.
	 */
	public long generateNewCampaignBid(double lowerBound, double upperBound) {
		BCMAdNetwork.debugPrint(BCMAdNetwork.DEBUG_MODULE_MYAGENTINFO,
				"campaignBidEpsilon = " + campaignBidEpsilon);
		
		double epsilon = campaignBidEpsilon;
		epsilon *= genQualityRatingFactorForCampaignBid();	//correct epsilon bid according to QR
		// Clamping keeps the bid inside [lowerBound, upperBound] in thousandths.
		epsilon = Math.max(0,epsilon);
		epsilon = Math.min(1,epsilon);
		
		BCMAdNetwork.debugPrint(BCMAdNetwork.DEBUG_MODULE_MYAGENTINFO, 
				"epsilon = " + epsilon);
		
		return (long) (1000 * ((1-epsilon)*lowerBound + epsilon*upperBound));
	}
	
	public void updateCampaignBidEpsilon(boolean wonPrevCampaign) {
		if (wonPrevCampaign)
			campaignBidEpsilon = Math.min(1, campaignBidEpsilon * CAMPAIGN_BID_EPSILON_INCREASE_RATE);
		else {
			campaignBidEpsilon = campaignBidEpsilon / CAMPAIGN_BID_EPSILON_DECREASE_RATE;
		}
	}
	private double genQualityRatingFactorForCampaignBid() {
		// Flooring the rating at 0.7 keeps the log argument at least 1, so the factor is never
		// negative. At 0.7 the factor is 0 and the bid drops to the lower bound. It exceeds 1 only
		// above about 1.1.
		double qualityRating = Math.max(0.7, getCurrQualityRating());
		double qrFactor = 1.7 * Math.log(2*qualityRating - 0.4);
		
		BCMAdNetwork.debugPrint(BCMAdNetwork.DEBUG_MODULE_MYAGENTINFO, 
				"Quality Rating = " + qualityRating +
				", epsilon before QR correction = " + campaignBidEpsilon +
				", qrFactor = " + qrFactor);
		return qrFactor;
	}
	
	public void updateDummyBid(double lowerBoundForValidBid, double upperBoundForValidBid) {
		// Kept only to be compared with the reported cost in updateDummyCampaignBidEpsilon.
		pendingDummyCampaignBid = generateNewCampaignBid(lowerBoundForValidBid, upperBoundForValidBid);
	}
	
	public void updateDummyCampaignBidEpsilon(long costMillis) {
		// Both values are in the same thousandths units as generateNewCampaignBid. A cost of 0
		// leaves epsilon untouched. A tie counts as a loss.
		if(costMillis==0) return;//only us -> do nothing
		if (costMillis>pendingDummyCampaignBid){
			updateCampaignBidEpsilon(true);//we would win the campaign
			BCMAdNetwork.debugPrint(BCMAdNetwork.DEBUG_MODULE_MYAGENTINFO,"We would in because we bid"+
			pendingDummyCampaignBid+" and second place is "+costMillis);//increase epsilon
		}		
		else{
			updateCampaignBidEpsilon(false);//we would have lost the campaing
			BCMAdNetwork.debugPrint(BCMAdNetwork.DEBUG_MODULE_MYAGENTINFO,"We wouldn't win becuase we bid"+
					pendingDummyCampaignBid+ "and second place is"+costMillis);//decrease epsilon
		}
	}

	public int getNofDaysSinceWinningLastCampaign() {
		return nofDaysSinceWinningLastCampaign;
	}

	public void updateNofDaysSinceWinningLastCampaign(boolean didWin) {
		if (didWin) {
			// Any win resets the counter. Each call without a win adds one day.
			nofDaysSinceWinningLastCampaign = 0;
		}
		else {
			nofDaysSinceWinningLastCampaign++;
		}
		BCMAdNetwork.debugPrint(BCMAdNetwork.DEBUG_MODULE_MYAGENTINFO,
				"Number of days since winning last campaign is " + nofDaysSinceWinningLastCampaign);
	}
	
	/**
	 * Maps the id of each ongoing campaign to its rounded absolute weight.
	 */
	public HashMap<Integer, Integer> genCampaignsWeights(){
		HashMap<Integer, Integer> campMapId2Weight = new HashMap<Integer, Integer>();		
		for(CampaignData camp : getOngoingCampaigns().values()){			
			double weight= camp.calcAbsoluteWeight();
			BCMAdNetwork.debugPrint(BCMAdNetwork.DEBUG_MODULE_MYAGENTINFO, "CampData: "+ camp + " Weight = " + (int)Math.round(weight));
			// Weights are rounded to the nearest int, so weights below 0.5 map to 0.
			campMapId2Weight.put(camp.getId(),(int)Math.round(weight));
		}
		return campMapId2Weight;
	}
	/**
	 * Heuristic increase factor for a saturation level:
	 *	f(x) = e^(0.365x+0.4) - 1.08, capped at MAX_INCREASE_FACTOR_SATURATION_RATE.
	 */
	public static double saturationLevelIncreaseFactor(double saturationLevel) {			
		// Example: level 0 gives e^0.4 - 1.08 = 0.41; level 3 gives 3.38, capped to 2.
		return Math.min(Math.exp(0.365*saturationLevel + 0.4) - 1.08, MAX_INCREASE_FACTOR_SATURATION_RATE);		
	}
	public double calcNegligiblityValue() {
		// Percentage of the bank status, starting at 3% and decaying exponentially as the bank status grows.
		double percent = 3*Math.exp(-getBankStatus()/40);
		return getBankStatus()*percent/100;		
	}
	/**
	 * The function sums our total saturation averaged based on size of target segment.
	 * For each ongoing campaign whose target segment is not contradictive with the given one,
	 * we add the number of impressions to go divided by the reach for that campaign.
	 * @param targetSegment
	 */
	public double calcSelfSaturationRatePerTripletTargetSegment(Set<MarketSegment> targetSegment) {		
		double retVal = 0;
		int sizeOfTargetSegment = MarketSegment.marketSegmentSize(targetSegment);
		for (CampaignData campaign : ongoingCampaigns.values()) {
			Set<MarketSegment> currCampTargetSegment = campaign.getTargetSegment();
			int sizeOfCurrCampTargetSegment = MarketSegment.marketSegmentSize(currCampTargetSegment);
			int impsToGo = (int) campaign.impsTogo();
			int campaignReach = (int) campaign.getReachImps();
			boolean contradictive = CampaignData.areTargetSegmentsContradictive(targetSegment,
					currCampTargetSegment);
			if (!contradictive) {				
				// Example: target size 1000, campaign size 2000, 500 of 1000 reach impressions to
				// go, coefficient 1 gives 0.25. The int casts truncate fractional impressions.
				retVal += (sizeOfTargetSegment / (double) sizeOfCurrCampTargetSegment)
						* (impsToGo / (double) campaignReach)
						* campaign.getReachCoef(); //each campaign reduced by reachCoeff										
			}
		}
		return retVal;
	}
	/**
	 * Function of campaign lower bound from the total saturation level.
	 * @param totalSaturationLevel
	 */
	public double getFactorLowerBoundCampaignBidFromSaturationLevel(double totalSaturationLevel){
		// Piecewise linear: 1 below 0.5 and 8 above 2.5. In between, the slope is 3.5 through
		// (0.5, 1), so level 1.5 gives 4.5.
		double noSaturation=0.5;
		double nearFullSaturation=2.5;
		double nearFullSaturationValue=8;
		if (totalSaturationLevel<noSaturation)
			return 1;//adjusment for near zero values.
		if (totalSaturationLevel>nearFullSaturation)
			return nearFullSaturationValue;
		
		//we adjust linear to near fulll saturation value.
		return (totalSaturationLevel * ((nearFullSaturationValue-1)/(nearFullSaturation-noSaturation))) - (noSaturation*((nearFullSaturationValue-1)/(nearFullSaturation-noSaturation)) -1);//y=mx-nx0+y0, (y0=1)
	}
}
