// Stand-in for the game framework's AdxBidBundle: the agent's bids for the next day and each
// campaign's daily limit.
package tau.tac.adx.props;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import edu.umich.eecs.tac.props.Ad;
import se.sics.isl.transport.Transportable;

public class AdxBidBundle implements Transportable {

	public static class Entry {
		private final AdxQuery query;
		private final double bid;
		private final int campaignId;
		private final int weight;

		Entry(AdxQuery query, double bid, int campaignId, int weight) {
			this.query = query;
			this.bid = bid;
			this.campaignId = campaignId;
			this.weight = weight;
		}

		public AdxQuery getQuery() {
			return query;
		}

		public double getBid() {
			return bid;
		}

		public int getCampaignId() {
			return campaignId;
		}

		public int getWeight() {
			return weight;
		}
	}

	public static class DailyLimit {
		private final int impressionLimit;
		private final double budgetLimit;

		DailyLimit(int impressionLimit, double budgetLimit) {
			this.impressionLimit = impressionLimit;
			this.budgetLimit = budgetLimit;
		}

		public int getImpressionLimit() {
			return impressionLimit;
		}

		public double getBudgetLimit() {
			return budgetLimit;
		}
	}

	private final List<Entry> entries = new ArrayList<Entry>();
	private final Map<Integer, DailyLimit> dailyLimits = new TreeMap<Integer, DailyLimit>();

	/**
	 * This stub ignores the ad argument, so an entry keeps only its query, bid, campaign and
	 * weight, unlike the framework's bundle, which stores the ad with the entry.
	 */
	public void addQuery(AdxQuery query, double bid, Ad ad, int campaignId, int weight) {
		entries.add(new Entry(query, bid, campaignId, weight));
	}

	public void setCampaignDailyLimit(int campaignId, int impressionLimit, double budgetLimit) {
		dailyLimits.put(campaignId, new DailyLimit(impressionLimit, budgetLimit));
	}

	public List<Entry> getEntries() {
		return entries;
	}

	public Map<Integer, DailyLimit> getDailyLimits() {
		return dailyLimits;
	}

	@Override
	public String toString() {
		StringBuilder text = new StringBuilder("AdxBidBundle(" + entries.size() + " entries");
		for (Entry entry : entries) {
			text.append("\n  campaign " + entry.campaignId + ": " + entry.query + " bid: " + entry.bid + " weight: " + entry.weight);
		}
		for (Map.Entry<Integer, DailyLimit> limit : dailyLimits.entrySet()) {
			text.append("\n  daily limit of campaign " + limit.getKey() + ": impressions: " + limit.getValue().impressionLimit
				+ " budget: " + limit.getValue().budgetLimit);
		}
		return text.append(")").toString();
	}
}
