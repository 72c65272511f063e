import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Holds the information needed for a abstract agent. This is an abstract class,
 * to be extended by Publisher/Advertiser info classes.
 *
 */
public abstract class AbstractAgentInfo {

	/**
	 * Keeps track of ongoing campaigns, keyed by campaign ID.
	 */
	protected HashMap<Integer, CampaignData> ongoingCampaigns;

	/**
	 * Holds the campaign data for ended campaigns
	 */
	protected HashMap<Integer, CampaignData> pastCampaigns;

	/**
	 * Moving average's constant for the activity volume. Value is in
	 * {@code [0,1]}.
	 * 
	 * @see #calcActivityVolume()
	 */
	private static final double ACTIVITY_VOLUME_MOVING_AVERAGE_CONSTANT = 0.2;

	public AbstractAgentInfo() {
		ongoingCampaigns = new HashMap<Integer, CampaignData>();
		pastCampaigns = new HashMap<Integer, CampaignData>();
	}

	public HashMap<Integer, CampaignData> getOngoingCampaigns() {
		return ongoingCampaigns;
	}

	public void setOngoingCampaigns(HashMap<Integer, CampaignData> ongoingCampaigns) {
		this.ongoingCampaigns = ongoingCampaigns;
	}

	public HashMap<Integer, CampaignData> getPastCampaigns() {
		return pastCampaigns;
	}

	/**
	 * Moves every ongoing campaign that ended before the given day to the past
	 * campaigns.
	 * 
	 * @param currentDay
	 */
	public void updateOngoingCampaignsStatus(int currentDay) {
		// Ended IDs are collected first and removed after the loop, because removing from
		// ongoingCampaigns while iterating its values view throws ConcurrentModificationException.
		// A campaign whose last day equals currentDay stays ongoing because the test is strict.
		HashSet<Integer> removeSet = new HashSet<Integer>();

		for (CampaignData camp : ongoingCampaigns.values()) {
			if (camp.getDayEnd() < currentDay) {
				removeSet.add(camp.getId());
				pastCampaigns.put(camp.getId(), camp);
			}
		}
		for (Integer id : removeSet) {
			ongoingCampaigns.remove(id);

		}
	}

	/**
	 * @param campaignId
	 */
	public void moveCampaignToPast(int campaignId) {
		// If no ongoing campaign has this ID, nothing is added to the past campaigns and the
		// remove below does nothing.
		for (CampaignData camp : ongoingCampaigns.values()) {
			if (camp.getId() == campaignId) {
				pastCampaigns.put(camp.getId(), camp);
				break;
			}
		}
		ongoingCampaigns.remove(campaignId);
	}

	public void addCampaign(CampaignData campaign) {
		ongoingCampaigns.put(campaign.getId(), campaign);
	}

	/**
	 * @param cmpId
	 * @return the ongoing campaign with this ID, or null
	 */
	public CampaignData getCampaign(Integer cmpId) {
		return ongoingCampaigns.get(cmpId);
	}

	/**
	 * @param cmpId
	 * @return true if the campaign is among the past campaigns
	 */
	public boolean isPastCampaign(int cmpId) {

		// The int ID is autoboxed to an Integer key, so it matches the keys stored by
		// updateOngoingCampaignsStatus and moveCampaignToPast.
		if (pastCampaigns.get(cmpId) != null) {
			return true;
		}
		return false;
	}

	/**
	 * Calculates the agent's daily activity volume, using a moving average over
	 * the campaigns' activity volumes sorted in ascending order, giving higher
	 * weight to the larger ones (see
	 * {@link #ACTIVITY_VOLUME_MOVING_AVERAGE_CONSTANT}).
	 * 
	 * Only ongoing campaigns with a non-zero activity volume are included.
	 * 
	 * @return The daily activity volume, or 0 if no campaign is active.
	 */
	protected double calcActivityVolume() {
		ArrayList<Double> campVolumesList = new ArrayList<Double>();

		for (CampaignData camp : getOngoingCampaigns().values()) {
			double campActivityVol = camp.calcActivityVolume();
			// ignore inactive campaigns' activity volume
			if (campActivityVol == 0.0) {
				continue;
			}
			campVolumesList.add(campActivityVol);
		}

		// if no campaigns are active, activity volume is 0
		if (campVolumesList.size() == 0) {
			return 0.0;
		}

		// The ascending sort puts the largest volume last, so it gets weight 0.8. For example,
		// volumes 0.2, 0.5 and 0.9 give 0.2, then 0.2*0.2+0.8*0.5=0.44, then
		// 0.2*0.44+0.8*0.9=0.808.
		Collections.sort(campVolumesList);
		double totalVolume = campVolumesList.get(0);
		for (int i = 1; i < campVolumesList.size(); i++) {
			totalVolume = ACTIVITY_VOLUME_MOVING_AVERAGE_CONSTANT * totalVolume + (1 - ACTIVITY_VOLUME_MOVING_AVERAGE_CONSTANT) * campVolumesList.get(i);

		}

		return totalVolume;
	}

}
