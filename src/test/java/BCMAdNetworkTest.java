import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Test;

import se.sics.tasim.aw.Message;
import se.sics.tasim.aw.ScriptedGame;
import tau.tac.adx.props.AdxBidBundle;
import tau.tac.adx.report.demand.AdNetBidMessage;

/**
 * One test a job of the agent, each playing a few game-file lines through the stand-in host.
 */
public class BCMAdNetworkTest {

	static final String CATALOG = "catalog yahoo cnn";
	/** Campaign 1, days 1 to 5, reach 5882 and budget 5.882: one milli per impression. */
	static final String INITIAL = "initial 1 1 5 MALE,YOUNG 5882 1.0 1.0 5882 demand adx";
	static final String PUBLISHERS = "publisherreport yahoo 600 400 cnn 400 250";
	/** The factor a total saturation of 1.8, the rivals' fixed level before day 5, puts on the floor. */
	static final double FLOOR_FACTOR_BEFORE_DAY_5 = 1.8 * 3.5 - 0.75;
	/** The quality-rating factor on the campaign bid epsilon at a rating of 1. */
	static final double QR_FACTOR_AT_1 = 1.7 * Math.log(1.6);

	static List<Message> play(String... lines) throws Exception {
		return new ScriptedGame("BCMAdNetwork").play(new BufferedReader(new StringReader(String.join("\n", lines))));
	}

	/** What the agent sent of that type, each checked to have gone to that receiver. */
	static <T> List<T> sent(List<Message> messages, Class<T> type, String receiver) {
		List<T> sent = new ArrayList<T>();
		for (Message message : messages) {
			if (type.isInstance(message.getContent())) {
				assertEquals(receiver, message.getReceiver());
				sent.add(type.cast(message.getContent()));
			}
		}
		return sent;
	}

	static List<AdNetBidMessage> bids(List<Message> messages) {
		return sent(messages, AdNetBidMessage.class, "demand");
	}

	static List<AdxBidBundle> bundles(List<Message> messages) {
		return sent(messages, AdxBidBundle.class, "adx");
	}

	static AdNetBidMessage lastBid(List<Message> sent) {
		List<AdNetBidMessage> bids = bids(sent);
		return bids.get(bids.size() - 1);
	}

	static int entries(AdxBidBundle bundle, int campaignId) {
		int count = 0;
		for (AdxBidBundle.Entry entry : bundle.getEntries()) {
			if (entry.getCampaignId() == campaignId) {
				count++;
			}
		}
		return count;
	}

	/** The bid of the campaign's entry for a publisher's pc text ads without segments. */
	static double generalBid(AdxBidBundle bundle, int campaignId, String publisher) {
		for (AdxBidBundle.Entry entry : bundle.getEntries()) {
			if (entry.getCampaignId() == campaignId && entry.getQuery().getPublisher().equals(publisher)
					&& entry.getQuery().getMarketSegments().isEmpty() && entry.getQuery().toString().endsWith("pc, text)")) {
				return entry.getBid();
			}
		}
		throw new AssertionError("no entry for " + publisher);
	}

	/** The campaign bid in millis that generateNewCampaignBid gives for these bounds. */
	static long regularBid(double epsilon, double lowerBound, double upperBound) {
		return (long) (1000 * ((1 - epsilon) * lowerBound + epsilon * upperBound));
	}

	@Test
	public void startCreatesTheAgentByNameAndRunsSetupMessagesAndFinish() throws Exception {
		List<String> logged = new ArrayList<String>();
		Logger log = Logger.getLogger("BCMAdNetwork");
		Handler handler = new Handler() {
			public void publish(LogRecord record) {
				logged.add(record.getMessage());
			}
			public void flush() {
			}
			public void close() {
			}
		};
		log.setLevel(Level.FINE);
		log.addHandler(handler);
		try {
			List<Message> sent = play("start", CATALOG, INITIAL, "opportunity 0 2 2 8 FEMALE,OLD 2000 1 1", "status");
			assertTrue(logged.contains("AdNet BCMAdNetwork simulationSetup"));
			assertEquals(2, sent.size());
			assertEquals(2, ((AdNetBidMessage) sent.get(0).getContent()).getCampaignId());
			assertTrue(sent.get(1).getContent() instanceof AdxBidBundle);
		} finally {
			log.removeHandler(handler);
		}
	}

	@Test
	public void campaignOpportunityIsBidBetweenFloorAndCeilingWithTheUcsBidRaisedByHalfUntilDay5() throws Exception {
		AdNetBidMessage bid = lastBid(play(CATALOG, INITIAL, "opportunity 0 2 2 8 FEMALE,OLD 2000 1 1"));
		assertEquals(2, bid.getCampaignId());
		// reach 2000: floor 0.2 times the saturation factor, ceiling 2.0
		double floor = 0.2 * FLOOR_FACTOR_BEFORE_DAY_5;
		assertEquals(regularBid(0.25 * QR_FACTOR_AT_1, floor, 2.0), bid.getCampaignBidMillis(), 1);
		assertTrue(bid.getCampaignBidMillis() > floor * 1000 && bid.getCampaignBidMillis() < 2000);
		assertEquals(0.3, bid.getUcsBid(), 1e-9);

		assertEquals(0.2, lastBid(play(CATALOG, INITIAL, "opportunity 6 2 8 14 FEMALE,OLD 2000 1 1")).getUcsBid(), 1e-9);
	}

	@Test
	public void firstCampaignLaggingOnDays3To5GetsTheFloorPlusOneAndItsCostTunesTheDummyEpsilon() throws Exception {
		// From day 5 the rivals' saturation is their own: none here, so the floor is 0.2.
		String[] days0To5 = { CATALOG, INITIAL, "status", "status", "status", "status", "status",
			"opportunity 5 4 7 12 FEMALE,OLD 2000 1 1" };
		assertEquals(201, lastBid(play(days0To5)).getCampaignBidMillis());

		// The dummy bid for those bounds is 559; won at 500, a lower cost, the agent would have
		// lost, so the epsilon halves (the regular update would raise it for a win). Day 6's bid,
		// for a segment that no campaign saturates, shows it.
		List<String> game = new ArrayList<String>(List.of(days0To5));
		game.addAll(List.of("status", "notification 4 BCMAdNetwork 500 1.0 0.2 1.0", "opportunity 6 5 8 14 MALE,OLD 1000 1 1"));
		assertEquals(regularBid(0.125 * QR_FACTOR_AT_1, 0.1, 1.0), lastBid(play(game.toArray(new String[0]))).getCampaignBidMillis());
	}

	@Test
	public void maximumBidForALowQualityScoreOrACampaignEndingBeforeDay6() throws Exception {
		// the maximum is the reach times 0.001 times the current quality rating, in millis
		assertEquals(2000, lastBid(play(CATALOG, INITIAL, "opportunity 0 2 2 5 FEMALE,OLD 2000 1 1")).getCampaignBidMillis());
		assertEquals(1000, lastBid(play(CATALOG, INITIAL, "opportunity 0 2 2 8 FEMALE,OLD 2000 1 1", "status",
			"notification 2 rival1 0 0.9 0.2 0.25", "opportunity 1 3 3 10 FEMALE,OLD 4000 1 1")).getCampaignBidMillis());
	}

	@Test
	public void wonCampaignIsBidForFromItsStartDayWithItsBudgetTakenFromTheCost() throws Exception {
		List<AdxBidBundle> bundles = bundles(play(CATALOG, INITIAL, "opportunity 0 2 3 8 FEMALE,OLD 2000 1 1", "status",
			"notification 2 BCMAdNetwork 1500 0.9 0.2 1.0", PUBLISHERS, "status", PUBLISHERS, "status"));
		assertEquals(0, entries(bundles.get(1), 2)); // bidding for day 2
		// bidding for day 3: two triplets on four device and ad types at both publishers; none
		// without segments, since the last UCS rank, never reported, counts as 1
		assertEquals(16, entries(bundles.get(2), 2));
		assertEquals(3.0, bundles.get(2).getDailyLimits().get(2).getBudgetLimit(), 1e-9); // twice the cost
	}

	@Test
	public void lostCampaignGoesToARivalWhoseSaturationRaisesTheNextFloor() throws Exception {
		// Campaign 2 (days 8 to 14, reach coefficient 0.8) is lost on day 7: with all of its days
		// still to go, it saturates the rival's FEMALE,OLD triplets by 0.8 times their share.
		List<Message> sent = play(CATALOG, INITIAL, "status", "status", "status", "status", "status", "status",
			"opportunity 6 2 8 14 FEMALE,OLD 15725 1 1", "status", "notification 2 rival1 0 0.9 0.2 1.0",
			"opportunity 7 3 9 15 FEMALE,OLD 2000 1 1");
		double saturation = 0.8 * (2401.0 * 2401 + 407.0 * 407) / (2808.0 * 2808);
		double floor = 0.2 * (saturation * 3.5 - 0.75);
		assertTrue(floor > 0.2);
		assertEquals(regularBid(0.125 * QR_FACTOR_AT_1, floor, 2.0), lastBid(sent).getCampaignBidMillis(), 1);
	}

	@Test
	public void qualityScoreLowersTheNextCeilingAndRaisesTheFloor() throws Exception {
		List<Message> sent = play(CATALOG, INITIAL, "opportunity 0 2 2 8 FEMALE,OLD 2000 1 1", "status",
			"notification 2 rival1 0 0.9 0.2 0.8", "opportunity 1 3 3 10 MALE,OLD 20000 1 1");
		double floor = 2.0 / 0.8 * FLOOR_FACTOR_BEFORE_DAY_5;
		double epsilon = 0.125 * 1.7 * Math.log(2 * 0.8 - 0.4);
		assertEquals(regularBid(epsilon, floor, 20.0 * 0.8), lastBid(sent).getCampaignBidMillis(), 1);
	}

	@Test
	public void endOfDaySendsTheUcsBidAloneAndABundleForEveryOngoingCampaign() throws Exception {
		List<Message> sent = play(CATALOG, INITIAL, "opportunity 0 2 2 8 FEMALE,OLD 2000 1 1", "status",
			"notification 2 BCMAdNetwork 1500 0.9 0.2 1.0", "campaignreport 1 1000 200 1.0 2 0 0 0", PUBLISHERS, "status");
		AdNetBidMessage ucsOnly = lastBid(sent);
		assertEquals(0, ucsOnly.getCampaignId());
		assertEquals(0, ucsOnly.getCampaignBidMillis());

		AdxBidBundle bundle = bundles(sent).get(1);
		// per publisher: two triplets and the general segment, each on four device and ad types
		assertEquals(24, entries(bundle, 1));
		assertEquals(24, entries(bundle, 2));
		assertEquals(48, bundle.getEntries().size());
		AdxBidBundle.DailyLimit first = bundle.getDailyLimits().get(1);
		assertEquals(11175 - 1000, first.getImpressionLimit());
		assertEquals(0.75 * 5.882 - 1.0, first.getBudgetLimit(), 1e-9);
		assertEquals(3800, bundle.getDailyLimits().get(2).getImpressionLimit());
	}

	@Test
	public void campaignReportUpdatesStatsAndTakesCampaignsAtTheirProfitableReachOut() throws Exception {
		List<AdxBidBundle> bundles = bundles(play(CATALOG, INITIAL, "opportunity 0 2 2 8 FEMALE,OLD 2000 1 1", "status",
			"notification 2 BCMAdNetwork 1500 0.9 0.2 1.0", "campaignreport 1 11175 0 4.0", PUBLISHERS, "status",
			"campaignreport 1 11300 0 4.1 2 400 0 0.3", PUBLISHERS, "status"));
		assertEquals(24, entries(bundles.get(0), 1));
		assertEquals(0, entries(bundles.get(1), 1));
		assertFalse(bundles.get(1).getDailyLimits().containsKey(1));
		// a past campaign in a report is skipped, and the next entry still counts
		AdxBidBundle.DailyLimit second = bundles.get(2).getDailyLimits().get(2);
		assertEquals(3800 - 400, second.getImpressionLimit());
		assertEquals(2 * 1.5 - 0.3, second.getBudgetLimit(), 1e-9);
	}

	@Test
	public void publisherReportScalesQueriesWithoutSegmentsByTheTargetShareFromDay1() throws Exception {
		List<AdxBidBundle> bundles = bundles(play(CATALOG, INITIAL, "opportunity 0 2 2 8 FEMALE,OLD 2000 1 1", "status",
			"notification 2 rival1 0 0.81 0.2 1.0", PUBLISHERS, "status"));
		// epsilon 0.55 times one milli per impression, times P(MALE) P(YOUNG) at each publisher
		assertEquals(0.55, generalBid(bundles.get(0), 1, "yahoo"), 1e-9);
		assertEquals(0.55, generalBid(bundles.get(0), 1, "cnn"), 1e-9);
		assertEquals(0.55 * 0.496 * 0.46, generalBid(bundles.get(1), 1, "yahoo"), 1e-9);
		assertEquals(0.55 * 0.486 * 0.43, generalBid(bundles.get(1), 1, "cnn"), 1e-9);

		// a publisher without impressions, or a day without a report, still gets the probabilities
		bundles = bundles(play(CATALOG, INITIAL, "opportunity 0 2 2 8 FEMALE,OLD 2000 1 1", "status",
			"notification 2 rival1 0 0.81 0.2 1.0", "publisherreport yahoo 600 400 cnn 0 0", "status"));
		assertEquals(0.55 * 0.486 * 0.43, generalBid(bundles.get(1), 1, "cnn"), 1e-9);
		bundles = bundles(play(CATALOG, INITIAL, "opportunity 0 2 2 8 FEMALE,OLD 2000 1 1", "status",
			"notification 2 rival1 0 0.81 0.2 1.0", "status"));
		assertEquals(0.55 * 0.496 * 0.46, generalBid(bundles.get(1), 1, "yahoo"), 1e-9);
	}

	@Test
	public void bankBalanceDecidesTheNegligibleBid() throws Exception {
		// reach 500: the regular bid is about 0.32, below the negligible 0.44 of a balance of 40
		long regular = regularBid(0.25 * QR_FACTOR_AT_1, 0.05 * FLOOR_FACTOR_BEFORE_DAY_5, 0.5);
		assertEquals(regular, lastBid(play(CATALOG, INITIAL, "bank 1", "opportunity 0 2 2 8 FEMALE,OLD 500 1 1")).getCampaignBidMillis(), 1);
		assertEquals(500, lastBid(play(CATALOG, INITIAL, "bank 40", "opportunity 0 2 2 8 FEMALE,OLD 500 1 1")).getCampaignBidMillis());
	}

	@Test
	public void startInfoAndReportsWithoutValuesChangeNoBid() throws Exception {
		String[] game = { CATALOG, INITIAL, "opportunity 0 2 2 8 FEMALE,OLD 2000 1 1", "status" };
		String[] withReports = { "start", CATALOG, INITIAL, "adnetworkreport", "opportunity 0 2 2 8 FEMALE,OLD 2000 1 1",
			"auctionreport", "status" };
		List<Message> plain = play(game);
		List<Message> reported = play(withReports);
		assertEquals(String.valueOf(bids(plain)), String.valueOf(bids(reported)));
		assertEquals(String.valueOf(bundles(plain)), String.valueOf(bundles(reported)));
	}

	@Test
	public void debugPrintPrintsOnlyTheSetModulesWithEveryLinePrefixedByTheDay() {
		PrintStream out = System.out;
		int level = BCMAdNetwork.debugLevel;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			BCMAdNetwork.debugLevel = BCMAdNetwork.DEBUG_MODULE_BID_BUNDLE | BCMAdNetwork.DEBUG_MODULE_UCSBIDINFO;
			BCMAdNetwork.debugPrint(BCMAdNetwork.DEBUG_MODULE_NATIVE_MESSAGE, "hidden");
			BCMAdNetwork.debugPrint(BCMAdNetwork.DEBUG_MODULE_BID_BUNDLE, "one\ntwo");
		} finally {
			System.setOut(out);
			BCMAdNetwork.debugLevel = level;
		}
		String day = "Day " + BCMAdNetwork.getCurrentDay() + ": ";
		assertEquals(day + "one\n" + day + "two" + System.lineSeparator(), printed.toString());
	}
}
