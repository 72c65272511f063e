/*
 * Checks CampaignData's segment helpers, reach coefficient, day counting, imps to go, bid bundle
 * epsilon and activity weights, and holds the builders that other tests use. setCurrentDay writes
 * BCMAdNetwork's static currentDay through reflection, so the day stays set after a test ends;
 * every test that depends on it sets it first.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.EnumSet;
import java.util.Set;

import org.junit.Test;

import tau.tac.adx.demand.CampaignStats;
import tau.tac.adx.report.adn.MarketSegment;
import tau.tac.adx.report.demand.CampaignOpportunityMessage;

import static tau.tac.adx.report.adn.MarketSegment.*;

public class CampaignDataTest {

	/** A campaign from an opportunity, with no publishers and so no queries. */
	static CampaignData campaign(int id, long dayStart, long dayEnd, Set<MarketSegment> segment, long reach) {
		// The instance is thrown away; only the constructor's effect is wanted before a campaign
		// is built.
		new MyPublisherInfo();
		// The opportunity is sent on day 0, with 1 for its two trailing values.
		return new CampaignData(new CampaignOpportunityMessage(0, id, dayStart, dayEnd, segment, reach, 1, 1));
	}

	static CampaignData campaignWon(long targetedImps, long reach) {
		// Every won campaign is id 1, runs days 1 to 10 and targets MALE.
		CampaignData campaign = campaign(1, 1, 10, EnumSet.of(MALE), reach);
		// The stats hold only the targeted imps won; the other two values are 0.
		campaign.setStats(new CampaignStats(targetedImps, 0, 0));
		return campaign;
	}

	/** Sets the agent's day, which only the game's messages move otherwise. */
	static void setCurrentDay(int day) throws Exception {
		Field currentDay = BCMAdNetwork.class.getDeclaredField("currentDay");
		currentDay.setAccessible(true);
		// The field is static, so no instance is passed.
		currentDay.setInt(null, day);
	}

	@Test
	public void subTargetSegmentsAddOneSegmentOfEachMissingCategory() {
		// MALE leaves age and income open, giving 2 × 2 = 4 triplets, while a full triplet yields
		// only itself.
		assertEquals(Set.of(EnumSet.of(MALE, YOUNG, LOW_INCOME), EnumSet.of(MALE, YOUNG, HIGH_INCOME),
			EnumSet.of(MALE, OLD, LOW_INCOME), EnumSet.of(MALE, OLD, HIGH_INCOME)),
			CampaignData.generateSubTargetSegements(EnumSet.of(MALE)));
		assertEquals(Set.of(EnumSet.of(FEMALE, OLD, LOW_INCOME)),
			CampaignData.generateSubTargetSegements(EnumSet.of(FEMALE, OLD, LOW_INCOME)));
		// Two values in each of three categories make 2 × 2 × 2 = 8 triplets.
		assertEquals(8, CampaignData.getAllTripleTargetSegments().size());
	}

	@Test
	public void contradictiveSegmentsHaveNoIntersectionAndOthersTheirUnion() {
		assertTrue(CampaignData.areTargetSegmentsContradictive(EnumSet.of(YOUNG, MALE), EnumSet.of(FEMALE)));
		assertTrue(CampaignData.areTargetSegmentsContradictive(EnumSet.of(HIGH_INCOME), EnumSet.of(OLD, LOW_INCOME)));
		// MALE,FEMALE and YOUNG can share a triplet, such as MALE,YOUNG,LOW_INCOME, so they are
		// not contradictive.
		assertFalse(CampaignData.areTargetSegmentsContradictive(EnumSet.of(MALE, FEMALE), EnumSet.of(YOUNG)));
		assertNull(CampaignData.getIntersectingTargetSegment(EnumSet.of(OLD), EnumSet.of(YOUNG)));
		assertEquals(EnumSet.of(MALE, OLD, LOW_INCOME),
			CampaignData.getIntersectingTargetSegment(EnumSet.of(MALE, OLD), EnumSet.of(OLD, LOW_INCOME)));
	}

	@Test
	public void reachCoefficientIsTheKnownOneNearestTheOpportunitysReachPerUserAndDay() {
		// FEMALE,OLD has 2808 users: 2246 over 4 days is 0.2 a user and day
		assertEquals(0.2, campaign(2, 2, 5, EnumSet.of(FEMALE, OLD), 2246).getReachCoef(), 0);
		// 8986 over 2808 users and 4 days is 0.8001 a user and day.
		assertEquals(0.8, campaign(2, 2, 5, EnumSet.of(FEMALE, OLD), 8986).getReachCoef(), 0);
		// 3000 gives about 0.267 a user and day, and the test expects 0.0 rather than a known
		// coefficient.
		assertEquals(0.0, campaign(2, 2, 5, EnumSet.of(FEMALE, OLD), 3000).getReachCoef(), 0);
	}

	@Test
	public void relativeDaysToGoCountTheDayItselfAndStopAtZero() {
		CampaignData campaign = campaign(2, 3, 7, EnumSet.of(MALE), 1000);
		// Days 3 to 7, both counted, make 5.
		assertEquals(5, campaign.getDuration());
		// On day 5, days 5, 6 and 7 remain: 3 of 5 is 0.6.
		assertEquals(0.6, campaign.getRelativeDaysToGo(5), 1e-9);
		assertEquals(0.0, campaign.getRelativeDaysToGo(10), 0);
	}

	@Test
	public void impsToGoStopAtTheReachAndProfitableImpsAtNineteenTenthsOfIt() {
		CampaignData campaign = campaignWon(1200, 1000);
		// 1200 imps won already exceed the reach of 1000, so nothing is left to go.
		assertEquals(0, campaign.impsTogo());
		// 1.9 × 1000 = 1900, less the 1200 won, leaves 700.
		assertEquals(1900 - 1200, campaign.profitableImpsTogo());
	}

	@Test
	public void bidBundleEpsilonFallsAheadOfScheduleAndRisesBehindIt() throws Exception {
		setCurrentDay(4); // three of ten days bid on: a reach of 1000 is on schedule at 300
		CampaignData ahead = campaignWon(400, 1000);
		ahead.updateEpsilonForBidBundle();
		// Starting from 0.55, 400 imps against a schedule of 300 scales the epsilon by 0.85.
		assertEquals(0.55 * 0.85, ahead.getEpsilonForBidBundle(), 1e-9);
		CampaignData behind = campaignWon(200, 1000);
		behind.updateEpsilonForBidBundle();
		// 200 imps, short of 300, scales it by 1.2 instead.
		assertEquals(0.55 * 1.2, behind.getEpsilonForBidBundle(), 1e-9);
		// the epsilons are weighted by the imps won under each: 200 at 0.55, 100 at 0.66
		behind.setStats(new CampaignStats(300, 0, 0));
		behind.updateEpsilonForBidBundle();
		assertEquals((200 * 0.55 + 100 * 0.66) / 300 * 1.2, behind.getEpsilonForBidBundle(), 1e-9);
	}

	@Test
	public void bidBundleEpsilonWithNoImpsWonRisesFromTheLastOneUpToOne() throws Exception {
		setCurrentDay(4);
		CampaignData campaign = campaignWon(0, 1000);
		campaign.updateEpsilonForBidBundle();
		// 0.55 × 1.33 = 0.7315; two more updates give 0.973 and then 1.294, which is capped at
		// 1.0.
		assertEquals(0.55 * 1.33, campaign.getEpsilonForBidBundle(), 1e-9);
		campaign.updateEpsilonForBidBundle();
		campaign.updateEpsilonForBidBundle();
		assertEquals(1.0, campaign.getEpsilonForBidBundle(), 0);
	}

	@Test
	public void activityVolumeAndAbsoluteWeightGrowAsDaysPassAndEndBeforeTomorrow() throws Exception {
		setCurrentDay(4); // tomorrow, day 5, leaves 6 of 10 days
		CampaignData campaign = campaignWon(500, 1000);
		// Days to go 0.6 and half the reach won: sqrt((1 - 0.36) × 0.5) = sqrt(0.32), about 0.566.
		assertEquals(Math.sqrt((1 - 0.6 * 0.6) * 0.5), campaign.calcActivityVolume(), 1e-9);
		// no imps won: the whole profitable ERR is still to reach
		assertEquals(0.4 * 0.4 * 1000, campaignWon(0, 1000).calcAbsoluteWeight(), 1e-9);
		// Tomorrow, day 11, is past the end on day 10, so both values drop to 0.
		setCurrentDay(10);
		assertEquals(0, campaign.calcActivityVolume(), 0);
		assertEquals(0, campaign.calcAbsoluteWeight(), 0);
	}
}
