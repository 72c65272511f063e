/*
 * Estimates how saturated a rival keeps a target segment by summing over the ongoing campaigns it
 * inherits from AbstractAgentInfo. Each campaign whose segment does not contradict the given one
 * adds a weight: the size ratio times its relative days to go, measured from the day after the
 * current day, times its reach coefficient.
 */
import java.util.Set;

import tau.tac.adx.report.adn.MarketSegment;

public class RivalAgentInfo extends AbstractAgentInfo {
    private String name;
    
    public RivalAgentInfo(String name) {
        super();
        this.name = name;
    }
    
    public String getName() {
        return name;
    }
    
    /**
     * Returns 0 when the rival has no ongoing campaigns or all of them contradict targetSegment.
     */
    public double calcRivalSaturationRatePerTripletTargetSegment(Set<MarketSegment> targetSegment) {        
        double retVal = 0;
        int sizeOfTargetSegment = MarketSegment.marketSegmentSize(targetSegment);
        // The day is read once, so every campaign is measured from the same day.
        int currentDay = BCMAdNetwork.getCurrentDay();
        for (CampaignData campaign : ongoingCampaigns.values()) {
            Set<MarketSegment> currCampTargetSegment = campaign.getTargetSegment();
            // The ratio is taken in double, so integer sizes do not truncate: sizes 1000 and 4000
            // give 0.25, not 0.
            int sizeOfCurrCampTargetSegment = MarketSegment.marketSegmentSize(currCampTargetSegment);
            boolean contradictive = CampaignData.areTargetSegmentsContradictive(targetSegment,
                    currCampTargetSegment);
            if (!contradictive) {
                //weighted by the campaign's relative days to go from the next day
                retVal += (sizeOfTargetSegment / (double) sizeOfCurrCampTargetSegment) *
                            campaign.getRelativeDaysToGo(currentDay+1) * campaign.getReachCoef();
            }
        }
        return retVal;
    }
}
