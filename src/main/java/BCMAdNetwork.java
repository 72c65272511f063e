/*
 * Reacts to simulation messages, which messageReceived dispatches by payload type. Its own
 * campaigns, bids and ratings are kept in myInfo, and one record per rival winner is kept in
 * rivalAgents. A campaign opportunity sets a pending campaign and sends a campaign bid, bounded by
 * reach and quality rating, together with a UCS bid to the demand agent. The next daily
 * notification resolves that pending campaign as won or as a rival's and tunes the bid ratios.
 * Campaign reports refresh per-campaign stats, and each SimulationStatus builds the next day's bid
 * bundle for the AdX agent before advancing the static day counter.
 */
import edu.umich.eecs.tac.props.Ad;
import edu.umich.eecs.tac.props.BankStatus;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import se.sics.isl.transport.Transportable;
import se.sics.tasim.aw.Agent;
import se.sics.tasim.aw.Message;
import se.sics.tasim.props.SimulationStatus;
import se.sics.tasim.props.StartInfo;

import tau.tac.adx.ads.properties.AdType;
import tau.tac.adx.demand.CampaignStats;
import tau.tac.adx.devices.Device;
import tau.tac.adx.props.AdxBidBundle;
import tau.tac.adx.props.AdxQuery;
import tau.tac.adx.props.PublisherCatalog;
import tau.tac.adx.props.PublisherCatalogEntry;
import tau.tac.adx.report.adn.AdNetworkReport;
import tau.tac.adx.report.adn.MarketSegment;
import tau.tac.adx.report.demand.AdNetBidMessage;
import tau.tac.adx.report.demand.AdNetworkDailyNotification;
import tau.tac.adx.report.demand.CampaignOpportunityMessage;
import tau.tac.adx.report.demand.CampaignReport;
import tau.tac.adx.report.demand.CampaignReportKey;
import tau.tac.adx.report.demand.InitialCampaignMessage;
import tau.tac.adx.report.demand.campaign.auction.CampaignAuctionReport;
import tau.tac.adx.report.publisher.AdxPublisherReport;
import tau.tac.adx.report.publisher.AdxPublisherReportEntry;

/**
 * The day counter is static, so every instance in one JVM shares it, and anonymous rival campaigns
 * read it through getCurrentDay.
 */
public class BCMAdNetwork extends Agent {
	
	/**
	 * Budgets and costs arrive in millis: dividing by this gives the budget unit, and multiplying
	 * turns a bid back into millis, e.g. 1.5 becomes 1500.
	 */
	private final static double CONVERT_MILLIES = 1000.0;
	private final static double R_CAMPAIGN_MAX = 0.001; // the upper bar for any campaign bid, will try to reach that
	private final static double R_CAMPAIGN_MIN = 0.0001; // the minimum for still profitable campaign bid - should not be lower
	/**
	 * Fixed rival saturation used instead of the computed rival sum while the day is below 5, both
	 * in the campaign bid and in the bid bundle.
	 */
	private final static double SATURATION_RATE_FIRST_5_DAYS_RIVALS = 1.8;

	private StartInfo startInfo;
	private String demandAgentAddress;
	private String adxAgentAddress;
	private final Logger log = Logger.getLogger(BCMAdNetwork.class.getName());
	/**
	 * Every campaign report received is appended here, and simulationFinished clears them.
	 */
	private final Queue<CampaignReport> campaignReports;
	private InitialCampaignMessage initialCampaignMessage;
	private AdNetworkDailyNotification adNetworkDailyNotification;
	private AdxBidBundle bidBundle;
	/**
	 * Reset to 0 at setup and on the initial campaign, overwritten by each opportunity's day, and
	 * incremented after each SimulationStatus.
	 */
	private static int currentDay;
	/**
	 * handleSimulationStatus compares this with currentDay to decide whether a UCS bid still has
	 * to be sent that day.
	 */
	private int dayOfLastCampaignOpportunityBid = 0;
	/**
	 * Set when the campaign bid was forced to the upper bar, so the following daily notification
	 * skips the regular bid-ratio adjustment.
	 */
	private boolean lastCampaignBidWasMax = false;

	private MyAgentInfo myInfo;
	private List<RivalAgentInfo> rivalAgents;

	public BCMAdNetwork() {
		super();
		rivalAgents = new LinkedList<RivalAgentInfo>();

		campaignReports = new LinkedList<CampaignReport>();
		myInfo = new MyAgentInfo();
	}

	@Override
	protected void messageReceived(Message message) {
		final Transportable content = message.getContent();
		try {


			// Dispatch goes by payload type, and a type that matches no branch is only printed.
			if (content instanceof InitialCampaignMessage) {
				handleInitialCampaignMessage((InitialCampaignMessage) content);
			} else if (content instanceof CampaignOpportunityMessage) {
				handleCampaignOpportunityMessage((CampaignOpportunityMessage) content);
			} else if (content instanceof CampaignReport) {
				handleCampaignReport((CampaignReport) content);
			} else if (content instanceof AdNetworkDailyNotification) {
				handleAdNetworkDailyNotification((AdNetworkDailyNotification) content);
			} else if (content instanceof AdxPublisherReport) {
				handleAdxPublisherReport((AdxPublisherReport) content);
			} else if (content instanceof SimulationStatus) {
				handleSimulationStatus((SimulationStatus) content);
			} else if (content instanceof PublisherCatalog) {
				handlePublisherCatalog((PublisherCatalog) content);
			} else if (content instanceof AdNetworkReport) {
				handleAdNetworkReport((AdNetworkReport) content);
			} else if (content instanceof StartInfo) {
				handleStartInfo((StartInfo) content);
			} else if (content instanceof BankStatus) {
				handleBankStatus((BankStatus) content);
			} else if (content instanceof CampaignAuctionReport) {
				handleCampaignAuctionReport((CampaignAuctionReport) content);
			} else {

				debugPrint(DEBUG_MODULE_NATIVE_MESSAGE, "UNKNOWN Message Received: " + content);
			}
		} catch (NullPointerException e) {
			// A NullPointerException in any handler is logged and the message dropped, while state
			// changed before the throw stays in place.
			this.log.log(Level.SEVERE, "Exception thrown while trying to parse message of type " + content.getClass()
				+ " : " + e);
			e.printStackTrace();
			return;
		}
	}

	protected void handleStartInfo(StartInfo startInfo) {
		this.startInfo = startInfo;
	}

	private void handleCampaignAuctionReport(CampaignAuctionReport content) {
	}

	private void handleBankStatus(BankStatus content) {
		debugPrint(DEBUG_MODULE_NATIVE_MESSAGE, content.toString());
		myInfo.setBankStatus(content.getAccountBalance());
	}

	private void handlePublisherCatalog(PublisherCatalog publisherCatalog) {
		// The catalog goes to the publisher info, which handleAdxPublisherReport later extends
		// with daily impression counts.
		myInfo.getMyPublisherInfo().updatePublisherInfo(publisherCatalog);
	}

	private void handleInitialCampaignMessage(InitialCampaignMessage campaignMessage) {
		debugPrint(DEBUG_MODULE_NATIVE_MESSAGE, campaignMessage.toString());
		initialCampaignMessage = campaignMessage;
		// Both send paths use these addresses, so they must be set before any bid goes out.
		demandAgentAddress = campaignMessage.getDemandAgentAddress();
		adxAgentAddress = campaignMessage.getAdxAgentAddress();

		CampaignData campaignData = new CampaignData(initialCampaignMessage);
		// The budget is given in millis, e.g. 5000 becomes 5.0.
		campaignData.setBudget(initialCampaignMessage.getBudgetMillis()/CONVERT_MILLIES);
		currentDay = 0;

		/* add campaign to allocated campaigns */
		debugPrint(DEBUG_MODULE_NATIVE_MESSAGE, "Allocated campaign - " + campaignData);
		myInfo.addCampaign(campaignData);
	}

	private void handleCampaignOpportunityMessage(CampaignOpportunityMessage com) {
		currentDay = com.getDay();

		dayOfLastCampaignOpportunityBid = currentDay;
		
		myInfo.setPendingCampaign(new CampaignData(com), com);

		debugPrint(DEBUG_MODULE_NATIVE_MESSAGE, "Campaign opportunity - " + myInfo.getPendingCampaign());

		// Worked example: reach 10000 and quality 1.0 give a lower bound of 10000*0.0001/1.0 =
		// 1.0, and quality 0.5 doubles it to 2.0. The upper bound below multiplies by quality
		// instead, giving 10.0 and 5.0.
		double lowerBoundForValidBid = (com.getReachImps() * R_CAMPAIGN_MIN) / myInfo.getCurrQualityRating();
		
		double trueUpperBoundForValidBid = com.getReachImps() * R_CAMPAIGN_MAX * myInfo.getCurrQualityRating();

		// The usable upper bound takes the smaller of the averaged and current quality, so a
		// rating that has just risen does not lift it. The true bound above is kept for the
		// max-bid case.
		double upperBoundForValidBid = com.getReachImps() * R_CAMPAIGN_MAX * Math.min(myInfo.getQualityRatingEMA(), myInfo.getCurrQualityRating());

		debugPrint(DEBUG_MODULE_CAMPAIGN_OPPORTUNITY, "Campaign Opportunity lower bound bid- " + lowerBoundForValidBid);
		debugPrint(DEBUG_MODULE_CAMPAIGN_OPPORTUNITY, "Campaign Opportunity upper bound bid- " + upperBoundForValidBid);
		
		// Saturation is weighted over the target segment's sub-segments, once over the rivals and
		// once over this agent's own campaigns.
		double saturationLevelRivals = sumSaturationRatePerTargetSegment(myInfo.getPendingCampaign().getTargetSegment(), true);
		double saturationLevelSelf = sumSaturationRatePerTargetSegment(myInfo.getPendingCampaign().getTargetSegment(), false);
		if (currentDay < 5)
		{
			saturationLevelRivals = SATURATION_RATE_FIRST_5_DAYS_RIVALS;
		}
		double totalSaturationLevel = saturationLevelRivals + saturationLevelSelf;
		// The combined saturation yields a factor that scales the lower bound before the bid is
		// chosen.
		double lowerBoundFixFactorFromSaturationLevel = myInfo.getFactorLowerBoundCampaignBidFromSaturationLevel(totalSaturationLevel); 
		lowerBoundForValidBid = lowerBoundForValidBid * lowerBoundFixFactorFromSaturationLevel;
		
		long cmpBid;
		// On days 3 to 5, while the campaign that started on day 1 still has impressions to go,
		// the bid sits just above the lower bound and the dummy bidder is updated instead of the
		// regular one.
		if (isFirstCampaignFailing(currentDay)) // important - make sure the campaign won't fail!
		{
			// Converted to millis plus one, e.g. a lower bound of 1.0 gives 1001.
			cmpBid = (long) (lowerBoundForValidBid * CONVERT_MILLIES + 1.0);
			// triggering the special dummy reach campaign bidder
			myInfo.updateDummyBid(lowerBoundForValidBid,upperBoundForValidBid);
		}
		else // regular campaign trigger
		{
			// The regular bid is floored at the same lower bound plus one milli.
			cmpBid = Math.max(myInfo.generateNewCampaignBid(lowerBoundForValidBid, upperBoundForValidBid), (long) (lowerBoundForValidBid * CONVERT_MILLIES + 1.0));
		}
		lastCampaignBidWasMax = false;
		
		// Converted back to the budget unit for the comparison against the negligibility value.
		double cmpBidThousands = cmpBid / CONVERT_MILLIES;
		debugPrint(DEBUG_MODULE_CAMPAIGN_OPPORTUNITY, "cmpBidThousands = " + cmpBidThousands + ", getBankStatus = " + myInfo.getBankStatus());
		
		// bid the upper bar for negligible bids, a low current quality rating
		// or campaigns ending before day 6
		if (cmpBidThousands < myInfo.calcNegligiblityValue() || myInfo.getCurrQualityRating() < 0.35 || com.getDayEnd() < 6) 
		{
			// The true upper bound is sent, e.g. 10.0 becomes 10000 millis. The flag then stops
			// the next notification from tuning the bid ratio.
			cmpBid = (long) (trueUpperBoundForValidBid * CONVERT_MILLIES);
			lastCampaignBidWasMax = true;
			debugPrint(DEBUG_MODULE_CAMPAIGN_OPPORTUNITY, "Bid is Max!!! cmpBid(millies) = " + cmpBid);
		}

		// A new UCS bid is generated on each opportunity and multiplied by 1.5 through day 5, e.g.
		// 0.2 becomes 0.3.
		double ucsBid = myInfo.generateNewUCSBid();
		if (currentDay  <= 5)
		{
			ucsBid = ucsBid * 1.5;
		}

		if (currentDay == 0) {
			debugPrint(DEBUG_MODULE_UCSBIDINFO, "UCS BID: Initial UCS bid is "+myInfo.getUCSBidInfo().getUCSBidStringByDay(currentDay));
		} else {
			debugPrint(DEBUG_MODULE_UCSBIDINFO, "UCS BID: Adjusting ucs bid: Previous bid: "+myInfo.getUCSBidInfo().getUCSBidStringByDay(currentDay - 1));
			debugPrint(DEBUG_MODULE_UCSBIDINFO, "UCS BID: Current UCS Bid: "+myInfo.getUCSBidInfo().getUCSBidStringByDay(currentDay));
		}
		
		// The campaign bid is in millis, while the UCS bid is passed on as generated.
		AdNetBidMessage bids = new AdNetBidMessage(ucsBid, myInfo.getPendingCampaign().getId(), cmpBid);
		sendMessage(demandAgentAddress, bids);
	}

	/**
	 * Only days 3 to 5 are checked. If several ongoing campaigns start on day 1, the last one met
	 * in the iteration is used. When no such campaign exists, or it has no impressions to go, the
	 * result is false.
	 */
	private boolean isFirstCampaignFailing(int day) {
		if (day >= 3 && day <= 5) {
			CampaignData firstCamp = null;
			for (CampaignData c : myInfo.getOngoingCampaigns().values()) {
				if (c.getDayStart() == 1) {
					firstCamp = c;
				}
			}
			if (firstCamp != null && firstCamp.impsTogo() > 0) {
				return true;
			}
			return false;
		} else {
			return false;
		}
	}

	/**
	 * A pending campaign counts as won only when its id matches the notification and the cost is
	 * non-zero; otherwise it is credited to the named winner as a rival campaign.
	 */
	private void handleAdNetworkDailyNotification(AdNetworkDailyNotification notificationMessage) {
		boolean wonLastCampaign = false;
		adNetworkDailyNotification = notificationMessage;
		debugPrint(DEBUG_MODULE_NATIVE_MESSAGE, "Daily notification for campaign " + adNetworkDailyNotification.getCampaignId());

		String campaignAllocatedTo = " allocated to " + notificationMessage.getWinner();

		if (myInfo.getPendingCampaign() != null) // can be null after the last campaign =(
		{
			// A matching id with a cost of zero falls into the lost branch.
			if ((myInfo.getPendingCampaign().getId() == adNetworkDailyNotification.getCampaignId())
				&& (notificationMessage.getCostMillis() != 0)) {
				// The winning cost becomes the budget, e.g. 4200 millis gives 4.2.
				myInfo.getPendingCampaign().setBudget(notificationMessage.getCostMillis()/ CONVERT_MILLIES);
				myInfo.addCampaign(myInfo.getPendingCampaign());
				// only campaigns that we have won are deemed "active" and are
				// allowed to bid

				wonLastCampaign = true;
				campaignAllocatedTo = "WON at cost (millis)" + notificationMessage.getCostMillis();
			} else //campaign is allocated to rival agent or a dummy reach campaign and must be added
			{//campaign lost
				// A rival winner is created on first sight and appended to rivalAgents, so the
				// same name is reused for later campaigns.
				RivalAgentInfo winningAgent = getRivalAgent(notificationMessage.getWinner());

				// winningAgent may be null
				if (winningAgent == null) {
					//winning agent does not exist
					winningAgent = new RivalAgentInfo(notificationMessage.getWinner());
					rivalAgents.add(winningAgent);
				} 

				//ACT: Add campaign to campaign list of allocated rival agent
				winningAgent.addCampaign(new CampaignData(myInfo.getPendingCOM()) {
					// A rival's remaining impressions are estimated linearly from the share of
					// days left, e.g. half the days left on a reach of 10000 gives 5000.
					@Override
					public long impsTogo() {
						// need to override impsTogo() to deal with rival agents
						// which have relative number of impressions
						double campRelativeDaysToGo = getRelativeDaysToGo(BCMAdNetwork.getCurrentDay());
						return (long) (campRelativeDaysToGo * getReachImps());
					}
				});
				wonLastCampaign = false;
			}
			
			// IMPORTANT: update the number of days since the agent last won a campaign 
			myInfo.updateNofDaysSinceWinningLastCampaign(wonLastCampaign);
			
		}

		// Clearing the pending campaign means a notification that arrives without a new
		// opportunity skips the win/loss branch.
		myInfo.setPendingCampaign(null, null);

		// When the first campaign was failing one day earlier, the cost tunes the dummy bid
		// epsilon and the regular ratio is left alone.
		if (isFirstCampaignFailing(currentDay - 1)) {
			myInfo.updateDummyCampaignBidEpsilon(notificationMessage.getCostMillis());
		}
		else if (!lastCampaignBidWasMax) { // in case the last campaign was shot at max - don't adjust the campaign bid ratio
		
			// IMPORTANT: adjust the campaign bid ratio
			myInfo.updateCampaignBidEpsilon(wonLastCampaign);
		
		}
		
		debugPrint(DEBUG_MODULE_NATIVE_MESSAGE, campaignAllocatedTo + ".");

		debugPrint(DEBUG_MODULE_NATIVE_MESSAGE, "UCS Level set to " + notificationMessage.getServiceLevel() + " at price "
			+ notificationMessage.getPrice() + " Quality Score is: " + notificationMessage.getQualityScore());

		// The service level and price of the last UCS bid are kept in the UCS bid info.
		myInfo.getUCSBidInfo().updateServiceLevelAndEffectiveCostOfLastBid(notificationMessage.getServiceLevel(),
			notificationMessage.getPrice());

		// The quality score is added to the ratings that myInfo keeps.
		myInfo.addQualityRating(notificationMessage.getQualityScore());
	}
	
	/**
	 * Brings this agent's ongoing-campaign status and every rival's to currentDay. It runs after
	 * each campaign report.
	 */
	private void updateCampaignsStatusForEachAgent() {
		myInfo.updateOngoingCampaignsStatus(currentDay);
		
		for (AbstractAgentInfo agent : rivalAgents) {
			agent.updateOngoingCampaignsStatus(currentDay);
		}
	}

	private void handleSimulationStatus(SimulationStatus simulationStatus) {

		debugPrint(DEBUG_MODULE_NATIVE_MESSAGE, "Simulation Status Received");
		// A day without an opportunity has sent no UCS bid yet, so one is attached to a bid for
		// campaign id 0 with a campaign bid of 0.
		if (dayOfLastCampaignOpportunityBid < currentDay) {
			// need to submit campaign bid just for SLI transmission
			debugPrint(DEBUG_MODULE_UCSBIDINFO, "Piggybacking the UCS Bid on a dummy campaign bid");
			double ucsBid = myInfo.generateNewUCSBid();

			debugPrint(DEBUG_MODULE_UCSBIDINFO, "UCS BID: Adjusting ucs bid: Previous bid: "+myInfo.getUCSBidInfo().getUCSBidStringByDay(currentDay -1));
			debugPrint(DEBUG_MODULE_UCSBIDINFO, "UCS BID: Current UCS Bid: "+myInfo.getUCSBidInfo().getUCSBidStringByDay(currentDay));

			AdNetBidMessage bids = new AdNetBidMessage(ucsBid, 0, 0L);
			sendMessage(demandAgentAddress, bids);
		}
		// The bundle is built before the counter advances, so it targets currentDay + 1.
		sendBidAndAds();
		debugPrint(DEBUG_MODULE_NATIVE_MESSAGE, "Day " + currentDay + " ended.");
		currentDay++;

	}

	/**
	 * Builds the bid bundle for the upcoming day and sends it to the AdX agent.
	 */
	protected void sendBidAndAds() {
		// A fresh bundle is made each day, and a campaign that does not bid gets no entries in it.
		bidBundle = new AdxBidBundle();

		// today is day d, bids for upcoming day d+1
		int dayBiddingFor = currentDay + 1;

		HashMap<Integer, Integer> campMapId2Weight = myInfo.genCampaignsWeights();
		for (CampaignData campaign : myInfo.getOngoingCampaigns().values()) {
			// bidding for all ongoing campaigns, will later limit the daily
			// limit

			boolean debugPrintHelper = true;
			
			// compute rBid
			double avgCmpRevenuePerImp;
			
			// The per-impression value is the remaining budget over the impressions to go, scaled
			// by 1000 to a per-thousand price. For example, budget 10, cost 2 and 4000 to go give
			// 8*1000/4000 = 2.0. Once the target is met, the profitable budget and profitable
			// count are used instead.
			if (campaign.impsTogo() > 0) {
				double dynamicBudget = (campaign.getBudget() - campaign.getStats().getCost());
				avgCmpRevenuePerImp = dynamicBudget * CONVERT_MILLIES / campaign.impsTogo();
			} else {
				double dynamicBudget = (campaign.getProfitableBudget() - campaign.getStats().getCost());
				avgCmpRevenuePerImp = dynamicBudget * CONVERT_MILLIES / campaign.profitableImpsTogo();
			}

			double upperBoundBidBundle = avgCmpRevenuePerImp;
			// rbid is that value scaled by the campaign's epsilon, while the unscaled value caps
			// each entry.
			double rbid = campaign.getEpsilonForBidBundle() * avgCmpRevenuePerImp; // initialized to average per user
			
			debugPrint(DEBUG_MODULE_BCMADNETWORK, "Campaign budget = " + campaign.getBudget() + ", Campaign Reach = " + campaign.getReachImps());
			debugPrint(DEBUG_MODULE_BCMADNETWORK, "RBID = " + rbid);

			// A campaign bids only if tomorrow lies within its days and profitable impressions
			// remain.
			if (dayBiddingFor >= campaign.getDayStart() 
					&& dayBiddingFor <= campaign.getDayEnd()
					&& campaign.profitableImpsTogo() > 0) {
				// only bid for ongoing campaigns
				// only when more impressions need to be won

				int entCount = 0;
				double maxBid = rbid;
				for (AdxQuery query : campaign.getCampaignQueries()) {

					// Queries without segments are skipped when yesterday's UCS rank was 1, and
					// none are skipped on day 0.
					double actualBid = rbid;
					// The cap is reset for each query because the mobile and video factors scale
					// it in place.
					upperBoundBidBundle = avgCmpRevenuePerImp;
					
					// skip queries without market segments when the last UCS rank was 1
					if (!(currentDay != 0 
							&& myInfo.getUCSBidInfo().getUCSRankByDay(currentDay - 1) == 1
							&& query.getMarketSegments().size() == 0)) {

						// The factor blends 1 and the coefficient by epsilon, e.g. epsilon 0.5 and
						// coefficient 2 give 1 - 0.5 + 1.0 = 1.5. The cap gets the same factor.
						if (query.getDevice() == Device.mobile) {
							double increaseBidMobileFactor = 1 - campaign.getEpsilonForBidBundle()
								+ campaign.getEpsilonForBidBundle() * campaign.getMobileCoef();
							actualBid *= increaseBidMobileFactor;
							upperBoundBidBundle *= increaseBidMobileFactor;
						}

						if (query.getAdType() == AdType.video) {
							double increaseBidVideoFactor = 1 - campaign.getEpsilonForBidBundle()
								+ campaign.getEpsilonForBidBundle() * campaign.getVideoCoef();
							actualBid *= increaseBidVideoFactor;
							upperBoundBidBundle *= increaseBidVideoFactor;
						}

						int weight;

						// Segment-free queries are scaled by the target segment's share at that
						// publisher from day 1 on, and they keep the plain campaign weight.
						if (query.getMarketSegments().size() == 0){

							if (currentDay != 0) {
								double targetSegmentShare = 
									myInfo.getMyPublisherInfo().getAnyTargetSegmentShareForPublisher(campaign.getTargetSegment(), query.getPublisher());
								actualBid *= targetSegmentShare;
								debugPrint(DEBUG_MODULE_BID_BUNDLE, "Target Segment Share =" + targetSegmentShare);
							}

							weight = campMapId2Weight.get(campaign.getId());
						
						} else {

							// Segment queries use rival saturation for the query's own segments
							// and a weight 100 times larger, e.g. 3 becomes 300.
							double saturationLevelRivals = sumRivalsSaturationRatePerTripletTargetSegment(query.getMarketSegments());
							
							weight = campMapId2Weight.get(campaign.getId()) * 100;
				
							if (currentDay < 5)
							{
								saturationLevelRivals = SATURATION_RATE_FIRST_5_DAYS_RIVALS;
							}
							
							//ACT: add bid factor to put pressure on rivals in case of saturation
							actualBid *= MyAgentInfo.saturationLevelIncreaseFactor(saturationLevelRivals);
						}
						
						if (actualBid > maxBid) {
							maxBid = actualBid;
						}
						
						// The cap is applied here, before any lag correction.
						actualBid = Math.min(actualBid, upperBoundBidBundle);
						
						// handle the case of actual number of impressions is below the targeted one according to current rate
						
						double linearImpsToGoEval = campaign.getRelativeDaysToGo(dayBiddingFor) * campaign.getReachImps(); // the impressions to go according to current rate
						
						// A campaign is lagging when the impressions still to go are at least the
						// linear share of reach for the days left.
						if (linearImpsToGoEval <= campaign.impsTogo()) // lagging from targeted linear rate. need attention.
						{
							double originalActualBid = actualBid;
							
							double relativeDaysPassed = 1.0 - campaign.getRelativeDaysToGo(dayBiddingFor);
							
							// hyper parameter!
							double attentionIncreasingRate = 4.0;
							
							if (query.getMarketSegments().size() != 0){
								// In case of segments, multiply the weight and the actualBid to handle the lag
								
								// factor has to be at least 1
								double correctionFactor = Math.max(1.0, Math.pow(2.0, attentionIncreasingRate * relativeDaysPassed));
								// The factor is 2^(4*daysPassed): for example, half the period
								// passed gives 2^2 = 4, so a weight of 300 becomes 1200 and the
								// bid is quadrupled. Segment-free queries are not corrected.
								weight = (int) (weight * correctionFactor);
								actualBid = actualBid * correctionFactor;
							}
							
							// The lag message prints once per campaign per bundle.
							if (debugPrintHelper) {
								debugPrint(DEBUG_MODULE_BID_BUNDLE, "ImpsToGo under linear rate: impsToGo = " + campaign.impsTogo() 
									+ " linearImpsEval = " + linearImpsToGoEval
									+ ". Modification: originalActualBid = " + originalActualBid + " actualBid = " + actualBid);
								debugPrintHelper = false;
							}
						}
						
						entCount++;
						// Each query that is not skipped adds one entry under the campaign id with
						// its weight.
						bidBundle.addQuery(query, actualBid, new Ad(null), campaign.getId(), weight);
					}
				}
				
				// The daily impression limit is the profitable count to go, truncated to int.
				double impressionLimit = campaign.profitableImpsTogo();
				// budget limit: twice the budget minus the cost so far
				double budgetLimit = 2 * campaign.getBudget() - campaign.getStats().getCost();
				
				// A campaign starting on day 1 gets a tighter spending limit, e.g. budget 10 and
				// cost 3 give 0.75*10 - 3 = 4.5 instead of 2*10 - 3 = 17.
				if (campaign.getDayStart() == 1)
				{
					budgetLimit = 0.75 * campaign.getBudget() - campaign.getStats().getCost(); // we'd like the campaign to end
				}
				bidBundle.setCampaignDailyLimit(campaign.getId(), (int) impressionLimit,	budgetLimit);
				debugPrint(DEBUG_MODULE_NATIVE_MESSAGE, "Updated " + entCount + " Bid Bundle entries for Campaign id " + campaign.getId());
			}
		}
				
		if (bidBundle != null) {
			debugPrint(DEBUG_MODULE_NATIVE_MESSAGE, "Sending BidBundle");
			sendMessage(adxAgentAddress, bidBundle);
		}
	}

	/**
	 * Each entry's stats replace those of a campaign not yet past and refresh its bid-bundle
	 * epsilon. A campaign with no profitable impressions left moves to the past, so later reports
	 * skip it.
	 */
	private void handleCampaignReport(CampaignReport campaignReport) {

		campaignReports.add(campaignReport);

		for (CampaignReportKey campaignKey : campaignReport.keys()) {
			int cmpId = campaignKey.getCampaignId();

			CampaignStats cstats = campaignReport.getCampaignReportEntry(campaignKey).getCampaignStats();

			/* Note: Campaign competition statistics are being ignored. */
			if (myInfo.isPastCampaign(cmpId)) {
				debugPrint(DEBUG_MODULE_NATIVE_MESSAGE, "Updating campaign" + cmpId + ": Campaign is Finished!");
				continue;
			}

			myInfo.getCampaign(cmpId).setStats(cstats);
			debugPrint(DEBUG_MODULE_NATIVE_MESSAGE, "Updating campaign " + cmpId + " stats: " + cstats.getTargetedImps()
				+ " tgtImps " + cstats.getOtherImps() + " nonTgtImps. Cost of imps is " + cstats.getCost()
				+ "Targeted Imps to go: " + myInfo.getCampaign(cmpId).impsTogo());
			myInfo.getCampaign(cmpId).updateEpsilonForBidBundle();
			
			// This only logs; nothing changes for a campaign that ended short.
			if (myInfo.getCampaign(cmpId).impsTogo() > 0
					&& currentDay > myInfo.getCampaign(cmpId).getDayEnd()) {
				debugPrint(DEBUG_MODULE_BCMADNETWORK, "Failed to win all targeted impressions for campaign" + cmpId);
			}
			
			if (myInfo.getCampaign(cmpId).profitableImpsTogo() == 0) {
				myInfo.moveCampaignToPast(cmpId);
			}
		}
	
		// Runs once per report, after all of its entries are applied.
		updateCampaignsStatusForEachAgent();
	}

	/**
	 * For each publisher, popularity gives the total impressions and the entry's string form gives
	 * the text impressions. The first report for a publisher adds it, and later reports append the
	 * day's counts.
	 */
	private void handleAdxPublisherReport(AdxPublisherReport adxPublisherReport) {
		debugPrint(DEBUG_MODULE_MYPUBLISHERINFO, "Publishers Report:");

		for (PublisherCatalogEntry publisherKey : adxPublisherReport.keys()) {

			AdxPublisherReportEntry entry = adxPublisherReport.getEntry(publisherKey);
			debugPrint(DEBUG_MODULE_MYPUBLISHERINFO, entry.toString());

			int allImps = entry.getPopularity();
			
			// the text impressions are parsed from the last field of the entry's string form
			String[] splittedEntryTostring = entry.toString().split(":");
			int textImps;
			try {
				textImps = Integer.parseInt(splittedEntryTostring[splittedEntryTostring.length - 1].replaceAll("\\)", "").trim());
			} catch (NumberFormatException nfe) {
				// When the last field is not a number, half the popularity is used, rounded, e.g.
				// 7 gives 4.
				textImps = (int) Math.round (entry.getPopularity() / 2.0) ;
			}

			String name = entry.getPublisherName();
			
			if (!myInfo.getMyPublisherInfo().publisherExists(entry.getPublisherName())) {
				
				myInfo.getMyPublisherInfo().addPublisher(name, textImps, allImps);	
			} else {
				// The counts are filed under the current day.
				myInfo.getMyPublisherInfo().getPublisher(name).addNofTextImpressions(getCurrentDay(), textImps);
				myInfo.getMyPublisherInfo().getPublisher(name).addNofAllImpressions(getCurrentDay(), allImps);
			}
		}
	}
	
	private void handleAdNetworkReport(AdNetworkReport adnetReport) {
		debugPrint(DEBUG_MODULE_NATIVE_MESSAGE, "AdNetworkReport");
	}
	
	@Override
	protected void simulationSetup() {
		// Setup resets the day and leaves a non-null bundle before the first SimulationStatus.
		currentDay = 0;
		bidBundle = new AdxBidBundle();

		log.fine("AdNet " + getName() + " simulationSetup");
	}


	@Override
	protected void simulationFinished() {
		// Per-simulation reports are dropped here, and the bundle stays null until the next setup
		// or daily build.
		campaignReports.clear();
		bidBundle = null;
	}
	
	/**
	 * A plain sum over the known rivals, which is 0.0 when there are none.
	 */
	public  double sumRivalsSaturationRatePerTripletTargetSegment (Set<MarketSegment> targetSegment) {
		double retVal = 0.0;
		
		for (RivalAgentInfo agent : rivalAgents) {
			retVal += agent.calcRivalSaturationRatePerTripletTargetSegment(targetSegment);
		}

		return retVal;
	}
	
	/**
	 * Each sub-segment's saturation is weighted by its share of the target size, e.g. sub-segments
	 * of sizes 300 and 700 in a target of 1000 weigh 0.3 and 0.7.
	 */
	public  double sumSaturationRatePerTargetSegment (Set<MarketSegment> targetSegment, boolean perRivals) {
		double retVal = 0.0;
		// The size is widened to double so the ratio below is not integer division.
		double targetSegmentSize = MarketSegment.marketSegmentSize(targetSegment).intValue();
		
		for (Set<MarketSegment> tripletSegment : CampaignData.generateSubTargetSegements(targetSegment))
		{
			double tripletSegmentSize = MarketSegment.marketSegmentSize(tripletSegment).intValue();
			double relativeSize = tripletSegmentSize/targetSegmentSize;
			double totalSaturationLevelPerTriplet = perRivals ? sumRivalsSaturationRatePerTripletTargetSegment(tripletSegment) : myInfo.calcSelfSaturationRatePerTripletTargetSegment(tripletSegment);
			retVal += relativeSize*totalSaturationLevelPerTriplet;
		}
		
		return retVal;
	}
	
	/**
	 * Anonymous rival campaigns read this to compute their days to go.
	 */
	public static int getCurrentDay() {
		return currentDay;
	}
	
	//ACT: search the rival agents for the given name, returns null if it does not exist
	private RivalAgentInfo getRivalAgent(String name) {

		for (RivalAgentInfo rivalAgent : rivalAgents) {

			// Names are compared exactly, and the first match wins.
			if (rivalAgent.getName().equals(name)) {
				return rivalAgent; // found
			}
		}

		return null; // did not find
	}
	
	/**
	 * A bit mask of modules to print; by default every module listed below.
	 */
	public static int debugLevel = BCMAdNetwork.DEBUG_MODULE_ALL_MODULES;
	/**
	 * Each module has its own bit, so a mask can combine them, e.g. 0x01 | 0x80 prints only native
	 * messages and UCS bid info.
	 */
	public static final int DEBUG_MODULE_NATIVE_MESSAGE = 0x01;
	public static final int DEBUG_MODULE_BCMADNETWORK = 0x02;
	public static final int DEBUG_MODULE_ABSTRACTAGENTINFO = 0x04;
	public static final int DEBUG_MODULE_CAMPAIGNDATA = 0x08;
	public static final int DEBUG_MODULE_MYAGENTINFO = 0x10;
	public static final int DEBUG_MODULE_MYPUBLISHERINFO = 0x20;
	public static final int DEBUG_MODULE_RIVALAGENTINFO = 0x40;
	public static final int DEBUG_MODULE_UCSBIDINFO = 0x80;
	public static final int DEBUG_MODULE_CAMPAIGN_OPPORTUNITY = 0x100;
	public static final int DEBUG_MODULE_BID_BUNDLE = 0x200;
	/**
	 * Covers bits 0x01 to 0x8000, so every flag above is on.
	 */
	public static final int DEBUG_MODULE_ALL_MODULES = 0xffff;
	
	/**
	 * The day is prefixed to the text and to each line after a newline, and the text prints only
	 * when the level shares a bit with debugLevel.
	 */
	public static void debugPrint (int level, String str) {
		String basicFormat = "Day " + currentDay + ": ";
		
		str = str.replaceAll("\n", "\n" + basicFormat);
		
		if ((level & debugLevel) != 0) {
			System.out.println(basicFormat + str);
		}
	}
}
