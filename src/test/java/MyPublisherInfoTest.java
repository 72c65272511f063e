/*
 * Checks MyPublisherInfo's per-publisher statistics, target segment probabilities, daily
 * impression counts and popularity. A day with no count reads -1 and counts as no impressions in
 * the sums. Popularity tests set the agent's static day through CampaignDataTest.setCurrentDay.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.EnumSet;

import org.junit.Test;

import static tau.tac.adx.report.adn.MarketSegment.*;

public class MyPublisherInfoTest {

	private final MyPublisherInfo info = new MyPublisherInfo();

	@Test
	public void statisticsComeFromTheNameInAnyCase() {
		// A capitalized name still finds the publisher's statistics.
		MyPublisherInfo.Publisher yahoo = info.new Publisher("Yahoo");
		assertEquals(0.46, yahoo.getYoungFactor(), 0);
		assertEquals(0.80, yahoo.getlowIncomeFactor(), 0);
		assertEquals(0.496, yahoo.getMaleFactor(), 0);
		assertEquals(0.160, yahoo.getPopularity(), 0);
	}

	@Test
	public void unknownNamesHaveNoStatisticsAndNoImpressions() {
		assertEquals(0, info.new Publisher("Best Buy").getMaleFactor(), 0);
		info.addPublisher("yahoo", 40, 100);
		// A publisher registered as "yahoo" is not found under "Yahoo".
		assertNull(info.getPublisher("Yahoo"));
		// cnn was never added, so it reads -1.
		assertEquals(-1, info.getNofAllImpressions("cnn", 0));
	}

	@Test
	public void probabilityOfATargetSegmentMultipliesThePublishersFactors() {
		info.addPublisher("yahoo", 40, 100);
		// FEMALE, OLD and HIGH_INCOME take the complement of each factor: 0.504 × 0.54 × 0.20,
		// about 0.0544.
		assertEquals((1 - 0.496) * (1 - 0.46) * (1 - 0.80),
			info.getProbOfTargetSegmentPerPublisher(EnumSet.of(FEMALE, OLD, HIGH_INCOME), "yahoo"), 1e-9);
		// A segment naming one category uses only that category's factor.
		assertEquals(0.46, info.getProbOfTargetSegmentPerPublisher(EnumSet.of(YOUNG), "yahoo"), 1e-9);
	}

	@Test
	public void popularityIsTheAverageShareOfAllImpressionsWeighingTheLastDayByFourTenths() throws Exception {
		info.addPublisher("yahoo", 40, 100);
		info.addPublisher("cnn", 40, 100);
		info.getPublisher("yahoo").addNofAllImpressions(1, 300);
		info.getPublisher("cnn").addNofAllImpressions(1, 100);
		CampaignDataTest.setCurrentDay(2);
		// Equal registration figures give yahoo a share of 0.5, weighted 0.6; day 1's 300 of 400,
		// which is 0.75, is weighted 0.4.
		assertEquals(0.5 * 0.6 + 0.75 * 0.4, info.getAggregateProbOfPublisher("yahoo"), 1e-9);
	}

	@Test
	public void aMissingDayGivesMinusOneAndCountsAsNoImpressions() throws Exception {
		info.addPublisher("yahoo", 40, 100);
		info.addPublisher("cnn", 40, 50);
		info.getPublisher("yahoo").addNofAllImpressions(1, 300);
		assertEquals(-1, info.getNofAllImpressions("cnn", 1));
		assertEquals(-1, info.getNofTextImpressions("yahoo", 1));
		// The day's total is yahoo's 300, since cnn's missing day adds nothing.
		assertEquals(300, info.getGeneralNofImpressionsForDay(1));
		CampaignDataTest.setCurrentDay(2);
		// cnn's 50 of the registered 150, weighted 0.6; its missing day 1 counts as 0 for the 0.4
		// weight.
		assertEquals(50.0 / 150 * 0.6, info.getAggregateProbOfPublisher("cnn"), 1e-9);
	}
}
