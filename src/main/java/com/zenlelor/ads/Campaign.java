/*
 * Groups ad placements into a named campaign and decides whether the campaign may show another
 * interstitial. Placements are matched by name without regard to case, and addPlacement keeps
 * those names unique. canLaunchInterstitial applies one cooldown across all placements, counted
 * from the most recent launch of any of them.
 */
package com.zenlelor.ads;

import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class Campaign {

	private final static String DEBUG_TAG = "NMA >> Campaign";

	private long m_iCooldownTime;
	private String m_sCampaignName;

	/**
	 * Kept unique by lowercase name through addPlacement, not by the set's own equality.
	 */
	private Set<Placement> m_Placements;

	private Campaign() {
	}

	public Campaign(final String campaignName, final long campaignCooldownTime) {
		this.m_sCampaignName = campaignName;
		this.m_iCooldownTime = campaignCooldownTime;
		this.m_Placements = new HashSet<Placement>();
	}

	public String getCampaignName() {
		return m_sCampaignName;
	}

	public long getCampaignCooldown() {
		return m_iCooldownTime;
	}

	/**
	 * Linear case-insensitive scan; a null name throws NullPointerException.
	 */
	public boolean hasPlacemnt(String placementName) {
		Iterator<Placement> it = this.m_Placements.iterator();
		while (it.hasNext()) {
			Placement currentPlacement = it.next();
			if (currentPlacement.getPlacementName().toLowerCase().equals(placementName.toLowerCase())) {
				return true;
			}
		}
		return false;
	}

	public Placement getPlacement(String placementName) {
		Iterator<Placement> it = this.m_Placements.iterator();
		while (it.hasNext()) {
			Placement currentPlacement = it.next();
			if (currentPlacement.getPlacementName().toLowerCase().equals(placementName.toLowerCase())) {
				return currentPlacement;
			}
		}
		return null;
	}

	/**
	 * Rejects, logs and returns false when a placement with the same name ignoring case already
	 * exists.
	 */
	public boolean addPlacement(Placement placement) {
		Iterator<Placement> it = this.m_Placements.iterator();
		while (it.hasNext()) {
			Placement currentPlacement = it.next();
			if (currentPlacement.getPlacementName().toLowerCase().equals(placement.getPlacementName().toLowerCase())) {
				NMALib.Log.w(DEBUG_TAG, "Cannot add \"" + placement.getPlacementName() + "\" to the \"" + this.getCampaignName() + "\" campaign.Duplicate placement");
				return false;
			}
		}
		this.m_Placements.add(placement);
		return true;
	}

	/**
	 * Cooldown 30000 ms, latest launch at 100000, now 110000: 30000 - 110000 + 100000 = 20000 > 0,
	 * so false and "20s still need(s) to pass".
	 */
	public boolean canLaunchInterstitial() {
		//Retrieve the latest interstitial launch event
		long iLastCampaignInterstitialLaunchEvent = 0;
		// With no placements or no launches the latest stays 0, so the result is true unless the
		// cooldown exceeds the current epoch time.
		Iterator<Placement> it = m_Placements.iterator();
		while (it.hasNext()) {
			Placement currentPlacement = it.next();
			if (currentPlacement.getLastLaunchTime() > iLastCampaignInterstitialLaunchEvent) {
				iLastCampaignInterstitialLaunchEvent = currentPlacement.getLastLaunchTime();
			}
		}

		//Calculate whether the cooldown time is over
		long iCurrentTime = (new Date()).getTime();
		// Equals last launch plus cooldown minus now, in milliseconds.
		long iTimeNedeedToPass = this.m_iCooldownTime - iCurrentTime + iLastCampaignInterstitialLaunchEvent;
		if (iTimeNedeedToPass > 0) {
			NMALib.Log.d(DEBUG_TAG, "Campaign " + this.m_sCampaignName + " has a cooldown time of " + (this.m_iCooldownTime / 1000) + "s. " + (iTimeNedeedToPass / 1000) + "s still need(s) to pass");
			return false;
		}

		return true;
	}

}
