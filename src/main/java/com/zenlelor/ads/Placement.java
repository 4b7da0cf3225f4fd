/*
 * Holds per-placement ad settings: name, provider, cooldown in milliseconds, an active flag and
 * the wall-clock time of the last launch. The public constructor starts a placement active with
 * last launch 0, and onInterstitialLaunch stamps the current time.
 */
package com.zenlelor.ads;

import java.util.Date;

public class Placement {
	
	private Placement() {
	}
	
	/**
	 * The int cooldown is widened and stored as a long millisecond value.
	 */
	public Placement( String sPlacementName, String sProvider, int iCooldownTime )
	{
		m_bActive = true;
		m_sPlacementName = sPlacementName;
		// Stays zero until the first onInterstitialLaunch.
		m_iLastLaunchTime = 0;
		m_iCooldownTime = iCooldownTime;
		m_sProvider = sProvider;
	}
	
	public long getCoolDownTimeInMS()
	{
		return m_iCooldownTime;
	}
	
	public void setCoolDownTimeMS( long iCooldownTime )
	{
		m_iCooldownTime = iCooldownTime;
	}
	
	public long getLastLaunchTime()
	{
		return m_iLastLaunchTime;
	}
	
	void onInterstitialLaunch()
	{
		Date date = new Date();
		// Milliseconds since the epoch, the same unit as the cooldown.
		m_iLastLaunchTime = date.getTime();
	}
	
	public String getPlacementName()
	{
		return m_sPlacementName;
	}
	
	public String getProvider()
	{
		return m_sProvider;
	}
	
	public void setProvider( String sProvider )
	{
		m_sProvider = sProvider;
	}
	
	public boolean isActive() {
		return m_bActive;
	}
	
	public void setActive( boolean bActive )
	{
		m_bActive = bActive;
	}
	
	private String m_sPlacementName;
	private long m_iLastLaunchTime;
	private long m_iCooldownTime;
	private String m_sProvider;
	private boolean m_bActive;
	
};
