package com.zenlelor.ads;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.ViewGroup;

import com.flurry.android.FlurryAdListener;
import com.flurry.android.FlurryAdSize;
import com.flurry.android.FlurryAdType;
import com.flurry.android.FlurryAds;
import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * Flurry Ad Manager, singleton
 *
 */
public class FlurryAdManager extends ManagerBase implements FlurryAdListener
{
	private final static String DEBUG_TAG = "FlurryAdManager";
	/**
     * Flurry Application ID, read from the settings on init.
     */
    private String m_FlurryAppID = null;

	/**
	 * FlurryAds singleton instance
	 */
	private static FlurryAdManager instance = null;

	/**
	 * Type of an ad
	 */
	private enum AdType
	{
		AD_INTERSTITIAL, ///< Type - Interstitial
		AD_BANNER ///< Type - Banner
	};

	private class AdLayoutDetails
	{

		/**
		 * Context we need to display the ad
		 */
		public Context m_NeededContext;

		/**
		 * Layout needed
		 */
		public ViewGroup m_Layout;

		/**
		 * Type of this ad add
		 */
		public AdType m_AdType;

		public AdLayoutDetails( Context context, ViewGroup viewgroup, AdType type )
		{
			this.m_NeededContext = context;
			this.m_Layout = viewgroup;
			this.m_AdType = type;
		}
	};

	/**
	 * Map to allow us look up add bits an place to draw them
	 *
	 * Needed to figure out things after we have asked add space to recieve ad
	 */
	private Map< String, AdLayoutDetails > m_adDetailsForSpaces;

	/**
	 * * Constructor. Private to singleton
	 */
	private FlurryAdManager()
	{
		// Same guard as ChartBoostManager. The map exists only on the instance that claimed the
		// singleton slot, and getInstance() constructs only while that slot is empty.
		if ( null == FlurryAdManager.instance ) { // only create one instace

			m_bInitialised = false;
            m_bCachingEnabled = false; // caching disabled by default

			FlurryAdManager.instance = this;

			// Init the collections
			m_adDetailsForSpaces = new HashMap< String, AdLayoutDetails >();
		}
	}

	/**
	 * Singleton accesor
	 */
	public static FlurryAdManager getInstance()
	{
		if ( null == FlurryAdManager.instance ) {
			FlurryAdManager.instance = new FlurryAdManager();
		}

		return FlurryAdManager.instance;
	}

	public void init()
	{
		// Each early return leaves m_bInitialised false, so a later call retries. The flag is set
		// only after the session has started and this listener is registered.
		if ( !m_bInitialised ) {
			if ( NMALib.getMainActivity() == null ) {
               NMALib.Log.e( DEBUG_TAG, "AdManager's main activity is null" );
				return;
			}

			// Get the Flurry App ID
			m_FlurryAppID = NMALib.getSetting( "appID" );
			if ( null == m_FlurryAppID ) {
                NMALib.Log.e( DEBUG_TAG, "No Credentials" );
				return;
			}

            NMALib.Log.credentials( DEBUG_TAG, "Flurry App ID: " + m_FlurryAppID );

			// Init flurry ads
			FlurryAgent.onStartSession( NMALib.getMainActivity(), m_FlurryAppID );
			FlurryAds.setAdListener( this );
            NMALib.Log.d( DEBUG_TAG, "FlurryAdManager initialised" );

			// When NMALib debug is enabled, Flurry logs verbosely and serves test ads instead of
			// live ones.
			if (NMALib.isDebugEnabled()){
				FlurryAgent.setLogEnabled( true);
				FlurryAgent.setLogLevel( Log.VERBOSE );
				FlurryAds.enableTestAds( true );
			} 

			m_bInitialised = true;
		}
	}

	/* 
     * @see com.zenlelor.ads.ManagerBase#launchInterstitial(android.app.Activity, java.lang.String)
     */
    public synchronized void launchInterstitial( Activity a, String adSpace )
	{
		// Launching does not test m_bInitialised; only connectivity is checked.
		if ( !Utils.isNetworkAvailable( a ) ) {
            NMALib.Log.w( DEBUG_TAG, "No internet" );
			return;
		}

        NMALib.Log.d( DEBUG_TAG, "Flurry Launching Interstitial.Placement: " + adSpace );
		// A ready ad is shown at once. Otherwise the context and layout are stored under adSpace
		// and a fetch is started, and spaceDidReceiveAd shows the ad later. While an entry exists
		// the fetch is pending, so a repeat launch for the same space starts no second fetch.
		if ( !FlurryAds.isAdReady( adSpace ) ) {
			if ( m_adDetailsForSpaces.get( adSpace ) == null ) {
				AdLayoutDetails details = new AdLayoutDetails( a, NMALib.getAdLayout(), AdType.AD_INTERSTITIAL );
				m_adDetailsForSpaces.put( adSpace, details );
				// Fetch an ad asynchronously. spaceDidReceiveAd() or
				// spaceDidFailToReceiveAd will be called when the asynchronous
				// call
				// has is done.
				FlurryAds.fetchAd( a, adSpace, NMALib.getAdLayout(), FlurryAdSize.FULLSCREEN );
			}
		} else {
			FlurryAds.displayAd( a, adSpace, NMALib.getAdLayout() );
            NMALib.onAdDisplay(adSpace);
		}

	}

    @Override
    public void launchMoreGames( Activity a, String adSpace )
    {
        // More games reuses the interstitial path with the given adSpace.
        launchInterstitial( a, adSpace );
    }


    /*
     * @see com.flurry.android.FlurryAdListener#shouldDisplayAd(java.lang.String, com.flurry.android.FlurryAdType)
     */
	@Override
	public boolean shouldDisplayAd( String adSpace, FlurryAdType type )
	{
        NMALib.Log.d( DEBUG_TAG, "shouldDisplayAd true" );
		// Every ad Flurry offers is allowed to display, whatever its space or type.
		return true;
	}

	@Override
	public void onAdClosed( String adSpace )
	{
        NMALib.onAdDismiss(adSpace);
        NMALib.Log.d( DEBUG_TAG, "Ad closed." + adSpace );
	}

    // Empty methods to comply with FlurryAdListener interface
    public void onAdOpened(String adSpace) {
    }

    public void onApplicationExit( String adSpace )
	{
        NMALib.Log.d( DEBUG_TAG, "onApplicationExit " + adSpace );
	}
	
    public void onVideoCompleted( String adSpace )
	{
	}

	public void onRenderFailed( String adSpace )
	{
        NMALib.Log.d( DEBUG_TAG, "onRenderFailed " + adSpace );
	}

	/**
	 * Synchronized with launchInterstitial, which fills the map. The entry is removed whether or
	 * not it existed, so the next launch for this space can fetch again. An ad received with no
	 * stored entry is not shown.
	 */
	public synchronized void spaceDidReceiveAd( String adSpace )
	{
        NMALib.Log.d( DEBUG_TAG, "didrecieveAd. Ad Space:" + adSpace );
		AdLayoutDetails details = m_adDetailsForSpaces.get( adSpace );
		if ( details != null ) {
			FlurryAds.displayAd( details.m_NeededContext, adSpace, details.m_Layout );
            NMALib.onAdDisplay(adSpace);
		}
        m_adDetailsForSpaces.remove( adSpace );
	}

	/**
	 * Dropping the pending entry lets the next launch for this space start a fresh fetch.
	 */
	public synchronized void spaceDidFailToReceiveAd( String adSpace )
	{
        NMALib.Log.w( DEBUG_TAG, "Failed to reciece add for " + adSpace );
		m_adDetailsForSpaces.remove( adSpace );
	}

	public void onAdClicked( String adSpace )
	{
        NMALib.Log.w( DEBUG_TAG, "Ad Clicked. " + adSpace );
	}

	public void onStart()
	{
        NMALib.Log.d( DEBUG_TAG, "onStart" );
	}

	public void onStop()
	{
        NMALib.Log.d( DEBUG_TAG, "onStop" );
    }

	public void onPause()
	{
        NMALib.Log.d( DEBUG_TAG, "onPause" );
	}

	public void onResume()
	{
        NMALib.Log.d( DEBUG_TAG, "onResume" );
	}

	public void onDestroy()
	{
        NMALib.Log.d( DEBUG_TAG, "onDestroy" );

	}

	public void onBannerVisibilityChange( boolean abVisible )
	{
        NMALib.Log.d( DEBUG_TAG, "onBannerVisibilityChange " + abVisible );
	}

	public void adBannerViewToAdLayout()
	{
        NMALib.Log.d( DEBUG_TAG, "adBannerViewToAdLayout" );
	}

    @Override
    public void cacheInterstitial( String adSpace )
    {
        // Caching is not implemented for Flurry
        NMALib.Log.e( DEBUG_TAG, "Caching not supported yet" );
    }

    @Override
    public void cacheMoreGames( String adSpace )
    {
        // Caching is not implemented for Flurry
        NMALib.Log.e( DEBUG_TAG, "Caching not supported yet" );
    }
}
