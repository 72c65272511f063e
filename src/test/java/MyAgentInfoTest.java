/*
 * Checks MyAgentInfo's campaign bid: epsilon changes after wins, losses and dummy costs, the
 * quality rating average and factor, the two saturation factors and self saturation. bidFor passes
 * an epsilon through BCMAdNetworkTest.regularBid between the bounds 10 and 20 at a rating of 1, so
 * each expected bid depends on the epsilon alone.
 */
import static org.junit.Assert.assertEquals;

import java.util.EnumSet;

import org.junit.Test;

import tau.tac.adx.report.demand.InitialCampaignMessage;

import static tau.tac.adx.report.adn.MarketSegment.*;

public class MyAgentInfoTest {

	/**
	 * A fresh MyAgentInfo for each test, so every test starts from epsilon 0.25 and no ratings.
	 */
	private final MyAgentInfo info = new MyAgentInfo();

	/** The bid between 10 and 20 for this campaign bid epsilon, at a quality rating of 1. */
	private static long bidFor(double campaignBidEpsilon) {
		return BCMAdNetworkTest.regularBid(campaignBidEpsilon * BCMAdNetworkTest.QR_FACTOR_AT_1, 10, 20);
	}

	@Test
	public void campaignBidMovesTheEpsilonByTheQualityRatingFactorWithinTheBounds() {
		// epsilon 0.25 times 1.7 ln(1.6) at a rating of 1
		assertEquals(11997, info.generateNewCampaignBid(10, 20));
		info.addQualityRating(0.5); // floored at 0.7, where the factor is 0
		// With the factor at 0, the bid falls to the lower bound, 10000.
		assertEquals(10000, info.generateNewCampaignBid(10, 20));
		info.addQualityRating(6);
		// At a rating of 6, the test expects exactly the upper bound, 20000.
		assertEquals(20000, info.generateNewCampaignBid(10, 20));
	}

	@Test
	public void campaignBidEpsilonGrowsAfterAWinUpToOneAndHalvesAfterALoss() {
		info.updateCampaignBidEpsilon(true);
		// A win multiplies 0.25 by 1.3, giving 0.325.
		assertEquals(bidFor(0.325), info.generateNewCampaignBid(10, 20));
		for (int i = 0; i < 5; i++) {
			// Five more wins reach 0.325 × 1.3^5 = 1.207, which is capped at 1.
			info.updateCampaignBidEpsilon(true);
		}
		assertEquals(bidFor(1), info.generateNewCampaignBid(10, 20));
		info.updateCampaignBidEpsilon(false);
		assertEquals(bidFor(0.5), info.generateNewCampaignBid(10, 20));
	}

	@Test
	public void dummyBidEpsilonRisesForAHigherCostFallsOnATieAndIgnoresZero() {
		// The dummy bid recorded for these bounds is 11997.
		info.updateDummyBid(10, 20); // 11997
		info.updateDummyCampaignBidEpsilon(0);
		assertEquals(11997, info.generateNewCampaignBid(10, 20));
		// A cost one milli above the dummy bid raises the epsilon by 1.3, from 0.25 to 0.325.
		info.updateDummyCampaignBidEpsilon(11998);
		assertEquals(bidFor(0.325), info.generateNewCampaignBid(10, 20));
		// A cost equal to the dummy bid halves 0.325 to 0.1625.
		info.updateDummyCampaignBidEpsilon(11997);
		assertEquals(bidFor(0.1625), info.generateNewCampaignBid(10, 20));
	}

	@Test
	public void qualityRatingAverageStartsAtTheFirstRatingAndWeighsTheNewestByFourTenths() {
		// Before any rating, the average reads 1.
		assertEquals(1, info.getQualityRatingEMA(), 0);
		info.addQualityRating(1.0);
		info.addQualityRating(0.5);
		// 0.6 × 1.0 + 0.4 × 0.5 = 0.8.
		assertEquals(0.8, info.getQualityRatingEMA(), 1e-9);
		assertEquals(0.5, info.getCurrQualityRating(), 0);
	}

	@Test
	public void saturationIncreaseFactorIsCappedAtTwo() {
		// At 0 the factor is e^0.4 - 1.08, about 0.412.
		assertEquals(Math.exp(0.4) - 1.08, MyAgentInfo.saturationLevelIncreaseFactor(0), 1e-9);
		assertEquals(2, MyAgentInfo.saturationLevelIncreaseFactor(3), 0);
	}

	@Test
	public void lowerBoundFactorIsOneThenLinearThenEight() {
		// The three expected values fit saturation × 3.5 - 0.75 kept between 1 and 8: 0.65 becomes
		// 1, 1.5 gives 4.5, and 9.75 becomes 8.
		assertEquals(1, info.getFactorLowerBoundCampaignBidFromSaturationLevel(0.4), 0);
		assertEquals(4.5, info.getFactorLowerBoundCampaignBidFromSaturationLevel(1.5), 1e-9);
		assertEquals(8, info.getFactorLowerBoundCampaignBidFromSaturationLevel(3), 0);
	}

	@Test
	public void selfSaturationCountsOnlyCampaignsThatAreNotContradictive() {
		new MyPublisherInfo();
		info.addCampaign(new CampaignData(new InitialCampaignMessage(1, 1, 5, EnumSet.of(MALE, YOUNG), 1000, 1, 1, 1000, "d", "a")));
		// Campaign 2's FEMALE contradicts the MALE triplet, so only campaign 1 counts.
		info.addCampaign(new CampaignData(new InitialCampaignMessage(2, 1, 5, EnumSet.of(FEMALE), 1000, 1, 1, 1000, "d", "a")));
		// all of campaign 1's reach to go, at the initial campaign's coefficient 0.5
		assertEquals(1836.0 / 2353 * 0.5, info.calcSelfSaturationRatePerTripletTargetSegment(EnumSet.of(MALE, YOUNG, LOW_INCOME)), 1e-9);
	}
}
