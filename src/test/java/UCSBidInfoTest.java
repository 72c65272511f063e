/*
 * Checks UCSBidInfo's first bid, the rank it reads from a reported service level, and the step it
 * takes toward a desired rank. The smoothing factor is read back from getUCSBidStringByDay. Each
 * test alternates generating a bid with reporting the service level and cost of that bid.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UCSBidInfoTest {

	private final UCSBidInfo info = new UCSBidInfo();

	@Test
	public void firstBidIsTheInitialBid() {
		// The first bid is 0.2 whatever rank is wanted.
		assertEquals(0.2, info.generateNewUCSBid(3), 0);
	}

	@Test
	public void rankComesFromTheServiceLevel() {
		info.generateNewUCSBid(3);
		info.updateServiceLevelAndEffectiveCostOfLastBid(0.81, 0.1);
		// A service level of 0.81 reads as rank 3, and 1.0 as rank 1.
		assertEquals(3, info.getUCSRankByDay(0));
		info.updateServiceLevelAndEffectiveCostOfLastBid(1.0, 0.1);
		assertEquals(1, info.getUCSRankByDay(0));
	}

	@Test
	public void bidRisesWhenRankedBelowTheDesiredRankAndFallsWhenAbove() {
		// rank 3 at a price of 0.081: the next bidder bid 0.1, a gap capped at 0.2 / 6
		double step = 0.2 / 6 * 0.3;
		info.generateNewUCSBid(3);
		info.updateServiceLevelAndEffectiveCostOfLastBid(0.81, 0.081);
		assertEquals(0.2 + step, info.generateNewUCSBid(2), 1e-9);
		UCSBidInfo other = new UCSBidInfo();
		other.generateNewUCSBid(3);
		other.updateServiceLevelAndEffectiveCostOfLastBid(0.81, 0.081);
		assertEquals(0.2 - 2 * step, other.generateNewUCSBid(5), 1e-9);
	}

	@Test
	public void smoothingFactorShrinksAsTheRankMissGrowsDownToAHundredth() {
		for (int desiredRank = 1; desiredRank <= 40; desiredRank++) {
			info.generateNewUCSBid(desiredRank);
			info.updateServiceLevelAndEffectiveCostOfLastBid(1.0, 0.2);
		}
		// The factor is 0.27 on day 2 and shrinks to 0.01 by day 39 as the desired rank moves
		// further from rank 1.
		assertTrue(info.getUCSBidStringByDay(2).contains("smoothChangeFactor=0.27,"));
		assertTrue(info.getUCSBidStringByDay(39).contains("smoothChangeFactor=0.01,"));
	}
}
