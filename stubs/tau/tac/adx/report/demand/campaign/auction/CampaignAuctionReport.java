// Stand-in for the game framework's CampaignAuctionReport, a message whose values the agent does not read.
package tau.tac.adx.report.demand.campaign.auction;

import se.sics.isl.transport.Transportable;

public class CampaignAuctionReport implements Transportable {
}
