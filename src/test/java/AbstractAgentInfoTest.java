/*
 * Checks, through a RivalAgentInfo named "rival1", how campaigns move from ongoing to past, how
 * the activity volume weights several campaigns, and how a rival's saturation of one triplet
 * segment is summed. Campaigns come from CampaignDataTest's builders, and the agent's day is a
 * static field that CampaignDataTest.setCurrentDay writes, so it carries over between tests and
 * each test that reads it sets it first.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.EnumSet;
import java.util.Set;

import org.junit.Test;

import static tau.tac.adx.report.adn.MarketSegment.*;

/** The rules of AbstractAgentInfo, through RivalAgentInfo, and the rival's own saturation. */
public class AbstractAgentInfoTest {

	/**
	 * JUnit builds a new test instance for each test method, so every test starts from an empty
	 * rival.
	 */
	private final RivalAgentInfo rival = new RivalAgentInfo("rival1");

	@Test
	public void endedCampaignsMoveToThePastAndOnesEndingTodayStay() {
		rival.addCampaign(CampaignDataTest.campaign(1, 1, 5, EnumSet.of(MALE), 1000));
		rival.addCampaign(CampaignDataTest.campaign(2, 1, 6, EnumSet.of(MALE), 1000));
		// On day 6, campaign 1 (ending on day 5) is expected in the past, while campaign 2, ending
		// on day 6 itself, stays ongoing.
		rival.updateOngoingCampaignsStatus(6);
		assertEquals(Set.of(2), rival.getOngoingCampaigns().keySet());
		assertTrue(rival.isPastCampaign(1));
	}

	@Test
	public void moveCampaignToPastMovesOnlyAnOngoingCampaign() {
		rival.addCampaign(CampaignDataTest.campaign(1, 1, 5, EnumSet.of(MALE), 1000));
		rival.moveCampaignToPast(1);
		// Id 7 was never added, and the test expects it to change nothing.
		rival.moveCampaignToPast(7);
		assertTrue(rival.getOngoingCampaigns().isEmpty());
		assertEquals(Set.of(1), rival.getPastCampaigns().keySet());
	}

	@Test
	public void activityVolumeWeighsTheLargerCampaignVolumeMostAndSkipsInactiveOnes() throws Exception {
		CampaignDataTest.setCurrentDay(4);
		CampaignData half = CampaignDataTest.campaignWon(500, 1000);
		// campaignWon gives every campaign id 1, so without this the two would share an id.
		half.setId(2); // the larger volume comes first by id
		CampaignData none = CampaignDataTest.campaignWon(0, 1000);
		rival.addCampaign(none);
		rival.addCampaign(half);
		// Campaign 3 ends on day 4, the current day, and the expected sum gives it no weight.
		rival.addCampaign(CampaignDataTest.campaign(3, 1, 4, EnumSet.of(MALE), 1000));
		assertEquals(0.2 * half.calcActivityVolume() + 0.8 * none.calcActivityVolume(), rival.calcActivityVolume(), 1e-9);
	}

	@Test
	public void rivalSaturationWeighsEachCampaignNotContradictiveByItsDaysLeftAndCoefficient() throws Exception {
		CampaignDataTest.setCurrentDay(9); // from day 10, 5 of campaign 1's 7 days are left
		rival.addCampaign(CampaignDataTest.campaign(1, 8, 14, EnumSet.of(FEMALE, OLD), 15725)); // coefficient 0.8
		rival.addCampaign(CampaignDataTest.campaign(2, 8, 14, EnumSet.of(MALE), 6938)); // coefficient 0.2
		// 2401 of FEMALE,OLD's 2808 users fall in the LOW_INCOME triplet; times 5/7 days left
		// times coefficient 0.8. Campaign 2 targets MALE, contradicts FEMALE and adds nothing.
		assertEquals(2401.0 / 2808 * 5 / 7 * 0.8,
			rival.calcRivalSaturationRatePerTripletTargetSegment(EnumSet.of(FEMALE, OLD, LOW_INCOME)), 1e-9);
	}
}
