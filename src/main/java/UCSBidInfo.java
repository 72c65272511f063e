/*
 * Keeps a per-day history of bids, indexed by day in call order, and derives each new bid by
 * moving the previous one toward a desired rank. Callers alternate: generateNewUCSBid appends a
 * bid, then updateServiceLevelAndEffectiveCostOfLastBid records the observed rank and price on
 * that same last bid before the next generation. Rank and service level are linked by service
 * level = 0.9^(rank-1). The step size scales with an estimated gap to the next bidder and a smooth
 * factor that adapts to whether the rank error is shrinking.
 */
import java.util.ArrayList;
import java.util.List;

public class UCSBidInfo {
	private static final double UCS_INITIAL_BID = .20;
	private static final double UCS_REVELATION_PROBABILITY = .9;
	private static final double UCS_INTIAL_SMOOTH_CHANGE_FACTOR = .3;
	private static final double UCS_SMOOTH_SMOOTH_FACTOR = .1;
	private static final double UCS_MIN_SMOOTH_FACTOR = 0.01;
	private List<UCSBid> UCSBids;

	public UCSBidInfo() {
		UCSBids = new ArrayList<UCSBid>();
	}

	// used to init the Bid Vector with a new bid. The new bid will not have
	// valid Rank or effective Cost points
	public void addUCSBid(int desiredRank, double actualBid, double smoothFactor) {
		UCSBids.add(new UCSBid(desiredRank, actualBid, smoothFactor));
	}

	// update last bid's estimate rank and effective cost per impression
	public void updateServiceLevelAndEffectiveCostOfLastBid(
			double serviceLevel, double effectivePrice) {
		// Needs at least one bid in the list, since getLastUCSBid reads index size-1.
		getLastUCSBid().setEffectivePrice(effectivePrice);
		getLastUCSBid().setRank(calculateUCSRankFromServiceLevel(serviceLevel));
	}

	// generate a new bid, based on history and updated last bid
	public double generateNewUCSBid(int desiredRank) {
		double newBid;
		double smoothFactor;
		if (UCSBids.size() == 0) {
			newBid = UCS_INITIAL_BID;
			smoothFactor = UCS_INTIAL_SMOOTH_CHANGE_FACTOR;
		} else {
			UCSBid lastBid = getLastUCSBid();
			smoothFactor = lastBid.getSmoothChangeFactor();
			if (UCSBids.size() >= 2) {
				UCSBid bidBeforeLast = UCSBids.get(UCSBids.size() - 2);
				// If the rank error grew since the bid before, the factor shrinks by 10%,
				// otherwise it grows by 10%; for example 0.3 becomes 0.27 or 0.33.
				if (Math.abs(lastBid.getDesiredRank() - lastBid.getRank()) > Math
						.abs(bidBeforeLast.getDesiredRank()
								- bidBeforeLast.getRank()))
					smoothFactor = smoothFactor - smoothFactor
							* UCS_SMOOTH_SMOOTH_FACTOR;
				else
					smoothFactor = smoothFactor + smoothFactor
							* UCS_SMOOTH_SMOOTH_FACTOR;
				smoothFactor = Math.max(smoothFactor, UCS_MIN_SMOOTH_FACTOR);
			}
			double delta = calculateDeltaBetweenMyActualAndNextBidderActual();
			BCMAdNetwork.debugPrint(BCMAdNetwork.DEBUG_MODULE_UCSBIDINFO, "UCS BID: Delta = " + delta);
			newBid = lastBid.getActualBid();
			// A rank number worse than desired raises the bid; for example bid 0.2, rank 3,
			// desired 1, delta 0.05 and factor 0.3 give 0.2 + 2*0.05*0.3 = 0.23.
			newBid += (lastBid.getRank() - desiredRank) * delta * smoothFactor;
		}
		newBid = Math.max(0, newBid);
		// Adding the smallest double only changes the value when it was clamped to zero.
		newBid += Double.MIN_VALUE; // keep the bid strictly positive
		addUCSBid(desiredRank, newBid, smoothFactor);
		return newBid;
	}

	// gap between our bid and the next bidder's estimated bid, capped by an
	// even share of our bid over the ranks below us
	private double calculateDeltaBetweenMyActualAndNextBidderActual() {
		UCSBid lastBid = getLastUCSBid();
		// Undoes the 0.9^(rank-1) discount; for example price 0.162 at rank 3 gives 0.162 / 0.81 =
		// 0.2.
		double nextBiddersActual = lastBid.geteffectivePrice()
				/ Math.pow(UCS_REVELATION_PROBABILITY,
						lastBid.getRank() - 1);
		double delta = lastBid.getActualBid() - nextBiddersActual;
		// For example bid 0.24 at rank 3 shares as 0.24 / 6 = 0.04.
		double averageDelta = lastBid.getActualBid()
				/ (9 - lastBid.getRank());
		return Math.min(delta, averageDelta);
	}

	public int getUCSRankByDay(int day) {
		return UCSBids.get(day).getRank();
	}

	private UCSBid getLastUCSBid() {
		return UCSBids.get(UCSBids.size() - 1);
	}

	private int calculateUCSRankFromServiceLevel(double serviceLevel) {
		// Inverse of calcServiceLevel: level 0.81 gives log ratio 2, so rank 3; rounding snaps
		// levels between ranks to the nearest one.
		return (int) Math.round(Math.log10(serviceLevel)
				/ Math.log10(UCS_REVELATION_PROBABILITY))
				+ 1;
	}

	public double calcServiceLevel(int day) {
		return Math.pow(UCS_REVELATION_PROBABILITY, getUCSRankByDay(day) - 1);
	}

	public String getUCSBidStringByDay(int day) {
		// Past the end this returns null, while getUCSRankByDay lets the list throw.
		if (day >= UCSBids.size())
			return null;
		return UCSBids.get(day).toString();
	}

	private class UCSBid {
		private double actualBid;
		private double effectivePrice;
		private double smoothChangeFactor;
		private int rank;
		private int desiredRank;

		public UCSBid(int desiredRank, double actualBid,
				double smoothChangeFactor) {
			this.desiredRank = desiredRank;
			this.actualBid = actualBid;
			this.smoothChangeFactor = smoothChangeFactor;
			// Until updated, price equals the bid and rank is 1, so the delta works out to zero
			// and the next bid repeats this one.
			this.effectivePrice = actualBid;
			this.rank = 1;
		}

		public int getDesiredRank() {
			return desiredRank;
		}

		public void setEffectivePrice(double effectivePrice) {
			this.effectivePrice = effectivePrice;
		}

		public void setRank(int Rank) {
			this.rank = Rank;
		}

		public double getActualBid() {
			return actualBid;
		}

		public double geteffectivePrice() {
			return effectivePrice;
		}

		public int getRank() {
			return rank;
		}

		@Override
		public String toString() {
			return "UCSBid [actualBid=" + actualBid + ", effectivePrice="
					+ effectivePrice + ", smoothChangeFactor="
					+ smoothChangeFactor + ", Rank=" + rank + ", desiredRank="
					+ desiredRank + "]";
		}

		public double getSmoothChangeFactor() {
			return smoothChangeFactor;
		}
	}
}
