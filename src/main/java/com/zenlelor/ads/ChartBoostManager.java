/*
 * Wraps the Chartboost SDK behind the ManagerBase ad calls as a lazily created single instance,
 * and also serves as the SDK's delegate. Nothing reaches the SDK until init() finds the main
 * activity and reads both credentials from NMALib settings. Until then, cache and launch calls are
 * dropped with a warning, and launches also need a network. Each SDK callback is logged and
 * forwarded to an optional outside delegate; yes/no questions answer true when none is set. Show,
 * dismiss and URL-failure events are also reported to NMALib.
 */
package com.zenlelor.ads;

import android.app.Activity;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;


/**
 * ChartBoost Ad Manager, singleton
 *
 */
public class ChartBoostManager extends ManagerBase implements ChartboostDelegate
{

    private static final String DEBUG_TAG = "ChartBoostManager";

    /**
     * ChartBoost credentials
     */
    private String m_chartBoostAppID = null;
    /**
     * Both credentials are filled only by init(); a null means the setting was missing, and init()
     * then returns before touching the SDK.
     */
    private String m_chartBoostAppSignature = null;

    /**
     * Reference to the ChartBoost object.
     */
    private Chartboost m_ChartBoost;

    /**
     * Singleton instance
     */
    private static ChartBoostManager instance = null;

    /**
     * Delegate for chartboost (if any)
     */
    private ChartboostDelegate m_ChartBoostDelegate;

    /**
     * getInstance() only constructs when instance is null, so on that path the guard always passes
     * and the shared SDK object, the cleared delegate and both false flags are set once. Caching
     * starts off, so the cache methods do nothing until caching is enabled elsewhere.
     */
    private ChartBoostManager()
    {
        if ( null == instance ) {
            instance = this;
            m_ChartBoost = Chartboost.sharedChartboost();
            m_ChartBoostDelegate = null;
            m_bInitialised = false; // init at some point later
            m_bCachingEnabled = false; // by default cache manually
        }
    }

    /**
     * Singleton accessor
     * @return - returns a reference to the only intance
     */
    public static ChartBoostManager getInstance()
    {
        // The constructor also assigns instance itself, so this assignment stores the same object.
        if ( null == instance ) {
            instance = new ChartBoostManager();
        }
        return instance;
    }

    /**
     * By default, chartboost does not initialise itsef till needed
     * So, have to maual call this method
     */
    public void init()
    {
        // Safe to call repeatedly. When the activity or a credential is missing, m_bInitialised
        // stays false and a later call retries the whole setup.
        if ( !m_bInitialised ) { // was not initialised before
        	if ( null == NMALib.getMainActivity() ) {
    			NMALib.Log.e( DEBUG_TAG, "AdManager's main activity is null" );
    			return;
    		}
            m_chartBoostAppID = NMALib.getSetting( "appID" );
            m_chartBoostAppSignature = NMALib.getSetting( "appSignature" );

            // Either credential missing aborts, so the SDK is never started with half a pair.
            if ( ( null == m_chartBoostAppID ) || ( null == m_chartBoostAppSignature ) ) {
                NMALib.Log.e( DEBUG_TAG, "No Credentials" );
                return;
            }

            NMALib.Log.credentials( DEBUG_TAG, "CharBoost App ID: " + m_chartBoostAppID );
            NMALib.Log.credentials( DEBUG_TAG, "CharBoost App Signature: " + m_chartBoostAppSignature );

            // Passing this as the delegate routes every SDK callback into the should/did methods
            // below, which then consult m_ChartBoostDelegate. The session is started only after
            // onCreate has registered the activity and credentials.
            m_ChartBoost.onCreate( NMALib.getMainActivity(), m_chartBoostAppID, m_chartBoostAppSignature, this );
            m_ChartBoost.startSession();

            m_ChartBoost.setImpressionsUseActivities( true );

            // Set last, so the flag is only true once every SDK call above has returned; it gates
            // all cache and launch methods.
            m_bInitialised = true;

            NMALib.Log.d( DEBUG_TAG, "CharboostManager initialised" );
        }
    }

    /* (non-Javadoc)
     * @see com.zenlelor.ads.ManagerBase#cacheInterstitial(java.lang.String)
     */
    public void cacheInterstitial( String adSpace )
    {
        // Two gates in order: with caching disabled the call returns silently without a log; with
        // caching enabled but init() not yet done it logs and returns.
        if ( isCachingEnabled() ) {
            if ( !m_bInitialised ) {
                NMALib.Log.w( DEBUG_TAG, "Not caching interstitial:" + adSpace );
                NMALib.Log.w( DEBUG_TAG, "Not initialised" );
                return;
            }

            NMALib.Log.d( DEBUG_TAG, "Caching ChartBoost Interstitial.Placement: " + adSpace );
            m_ChartBoost.cacheInterstitial( adSpace );
        }
    }

    /* (non-Javadoc)
     * @see com.zenlelor.ads.ManagerBase#cacheMoreGames(java.lang.String)
     */
    public void cacheMoreGames( String adSpace )
    {
        // adSpace is not passed on, because cacheMoreApps() takes no placement.
        if ( isCachingEnabled() ) {
            if ( !m_bInitialised ) {
                NMALib.Log.w( DEBUG_TAG, "Not caching More Apps" );
                NMALib.Log.w( DEBUG_TAG, "Not initialised" );
                return;
            }

            NMALib.Log.d( DEBUG_TAG, "Caching ChartBoost More Apps" );
            m_ChartBoost.cacheMoreApps();
        }
    }

    /* (non-Javadoc)
     * @see com.zenlelor.ads.ManagerBase#launchInterstitial(android.app.Activity, java.lang.String)
     */
    public void launchInterstitial( Activity a, String adSpace )
    {
        // Launching ignores the caching flag. The init check comes first, so the network check on
        // the given activity only runs once the SDK is set up.
        if ( !m_bInitialised ) {
            NMALib.Log.w( DEBUG_TAG, "Not launching interstitial:" + adSpace );
            NMALib.Log.w( DEBUG_TAG, "Not initialised" );
            return;
        }

        // When Utils.isNetworkAvailable reports no network, the show call is skipped and nothing
        // is reported to NMALib.
        if ( !Utils.isNetworkAvailable( a ) ) {
            NMALib.Log.w( DEBUG_TAG, "Not launching interstitial:" + adSpace );
            NMALib.Log.w( DEBUG_TAG, "No internet" );
            return;
        }

        NMALib.Log.d( DEBUG_TAG, "Launching ChartBoost Interstitial.Placement: " + adSpace );
        m_ChartBoost.showInterstitial( adSpace );

    }

    /* (non-Javadoc)
     * @see com.zenlelor.ads.ManagerBase#launchMoreGames(android.app.Activity, java.lang.String)
     */
    public void launchMoreGames( Activity a, String adSpace )
    {
        if ( !m_bInitialised ) {
            NMALib.Log.w( DEBUG_TAG, "Not launching more games" + adSpace );
            NMALib.Log.w( DEBUG_TAG, "Not initialised" );
            return;
        }

        if ( !Utils.isNetworkAvailable( a ) ) {
            NMALib.Log.w( DEBUG_TAG, "Not launching more games:" + adSpace );
            NMALib.Log.w( DEBUG_TAG, "No internet" );
            return;
        }

        // adSpace appears only in the warning logs; showMoreApps() takes no placement.
        NMALib.Log.d( DEBUG_TAG, "Launching ChartBoost More Games Widget.Placement does not matter for this add provider" );
        m_ChartBoost.showMoreApps();
    }

    /**
     * Forwards to the SDK with the main activity whether or not init() has succeeded; only
     * onStart, onStop and onDestroy reach the SDK, while onPause and onResume just log.
     */
    public void onStart()
    {
        NMALib.Log.d( DEBUG_TAG, "OnStart()" );
        m_ChartBoost.onStart( NMALib.getMainActivity() );
    }

    public void onStop()
    {
        NMALib.Log.d( DEBUG_TAG, "onStop()" );
        m_ChartBoost.onStop( NMALib.getMainActivity() );
    }

    public void onDestroy()
    {
        NMALib.Log.d( DEBUG_TAG, "onDestroy()" );
        m_ChartBoost.onDestroy( NMALib.getMainActivity() );
    }

    public void onPause()
    {
        NMALib.Log.d( DEBUG_TAG, "onPause" );
    }

    public void onResume()
    {
        NMALib.Log.d( DEBUG_TAG, "onResume" );
    }

    public void onBannerVisibilityChange( boolean abVisible )
    {
        NMALib.Log.d( DEBUG_TAG, "onBannerVisibilityChange " + abVisible );
    }

    public void adBannerViewToAdLayout()
    {
        NMALib.Log.d( DEBUG_TAG, "adBannerViewToAdLayout" );
    }

    // Chartboost delegate functions
    public boolean shouldRequestInterstitial( String placementName )
    {
        // Same pattern as the other should methods: with no delegate the answer is true; otherwise
        // the delegate decides. For example, a delegate returning false for placement "menu" makes
        // this return false, and that answer goes back to the SDK.
        boolean returnVal = true;

        if ( null == m_ChartBoostDelegate ) {
            returnVal = true;
        } else {
            returnVal = m_ChartBoostDelegate.shouldRequestInterstitial( placementName );
        }

        NMALib.Log.d( DEBUG_TAG, "shouldRequestInterstitial: " + returnVal );

        return returnVal;
    }

    public boolean shouldDisplayInterstitial( String placementName )
    {
        boolean returnVal = true;

        if ( null == m_ChartBoostDelegate ) {
            returnVal = true;
        } else {
            returnVal = m_ChartBoostDelegate.shouldDisplayInterstitial( placementName );
        }

        NMALib.Log.d( DEBUG_TAG, "shouldDisplayInterstitial: " + returnVal );

        return returnVal;
    }

    /**
     * Informational callbacks like this one only log and forward; they never touch NMALib.
     */
    public void didCacheInterstitial( String placementName )
    {
        NMALib.Log.d( DEBUG_TAG, "didCacheInterstitial: " + placementName );
        if ( null != m_ChartBoostDelegate ) {
            m_ChartBoostDelegate.didCacheInterstitial( placementName );
        }
    }

    public void didFailToLoadInterstitial( String placementName )
    {
        NMALib.Log.d( DEBUG_TAG, "didFailToLoad " + placementName );

        if ( null != m_ChartBoostDelegate ) {
            m_ChartBoostDelegate.didFailToLoadInterstitial( placementName );
        }
    }

    /**
     * Order is NMALib first, then the delegate, then a new cache request for the same placement.
     * That request goes through cacheInterstitial, so it only reaches the SDK when caching is
     * enabled and init() has run.
     */
    public void didDismissInterstitial( String placementName )
    {
        NMALib.onAdDismiss( placementName );

        NMALib.Log.d( DEBUG_TAG, "didDismissInterstitial " + placementName );

        if ( null != m_ChartBoostDelegate ) {
            m_ChartBoostDelegate.didDismissInterstitial( placementName );
        }

        // Start preloading the next interstitial after a dismiss has happened
        cacheInterstitial( placementName );
    }

    /**
     * Unlike dismiss, close does not notify NMALib or start a new cache request.
     */
    public void didCloseInterstitial( String placementName )
    {
        NMALib.Log.d( DEBUG_TAG, "didCloseInterstitial " + placementName );

        if ( null != m_ChartBoostDelegate ) {
            m_ChartBoostDelegate.didCloseInterstitial( placementName );
        }
    }

    public void didClickInterstitial( String placementName )
    {
        NMALib.Log.d( DEBUG_TAG, "didClickInterstitial " + placementName );

        if ( null != m_ChartBoostDelegate ) {
            m_ChartBoostDelegate.didClickInterstitial( placementName );
        }
    }

    public void didShowInterstitial( String placementName )
    {
        // NMALib is told about the display before the outside delegate hears of it.
        NMALib.onAdDisplay( placementName );

        NMALib.Log.d( DEBUG_TAG, "didShowInterstitial " + placementName );

        if ( null != m_ChartBoostDelegate ) {
            m_ChartBoostDelegate.didShowInterstitial( placementName );
        }
    }

    public boolean shouldDisplayLoadingViewForMoreApps()
    {
        boolean returnVal = true;

        if ( null == m_ChartBoostDelegate ) {
            returnVal = true;
        } else {
            returnVal = m_ChartBoostDelegate.shouldDisplayLoadingViewForMoreApps();
        }

        NMALib.Log.d( DEBUG_TAG, "shouldDisplayLoadingViewForMoreApps: " + returnVal );

        return returnVal;
    }

    public boolean shouldRequestMoreApps()
    {
        boolean returnVal = true;

        if ( null == m_ChartBoostDelegate ) {
            returnVal = true;
        } else {
            returnVal = m_ChartBoostDelegate.shouldRequestMoreApps();
        }

        NMALib.Log.d( DEBUG_TAG, "shouldRequestMoreApps: " + returnVal );

        return returnVal;
    }

    public void didCacheMoreApps()
    {
        NMALib.Log.d( DEBUG_TAG, "didCacheMoreApps" );

        if ( null != m_ChartBoostDelegate ) {
            m_ChartBoostDelegate.didCacheMoreApps();
        }
    }

    public boolean shouldDisplayMoreApps()
    {
        boolean returnVal = true;

        if ( null == m_ChartBoostDelegate ) {
            returnVal = true;
        } else {
            returnVal = m_ChartBoostDelegate.shouldDisplayMoreApps();
        }

        NMALib.Log.d( DEBUG_TAG, "shouldDisplayMoreApps: " + returnVal );

        return returnVal;

    }

    /**
     * No recaching follows here, unlike didDismissInterstitial.
     */
    public void didDismissMoreApps()
    {
        //Null value is passed here since adspace is not actually available in this delegate function
        NMALib.onAdDismiss( null );

        NMALib.Log.d( DEBUG_TAG, "didDismissMoreApps" );

        if ( null != m_ChartBoostDelegate ) {
            m_ChartBoostDelegate.didDismissMoreApps();
        }
    }

    public void didCloseMoreApps()
    {
        NMALib.Log.d( DEBUG_TAG, "didCloseMoreApps" );

        if ( null != m_ChartBoostDelegate ) {
            m_ChartBoostDelegate.didCloseMoreApps();
        }
    }

    public void didClickMoreApps()
    {
        NMALib.Log.d( DEBUG_TAG, "didClickMoreApps" );

        if ( null != m_ChartBoostDelegate ) {
            m_ChartBoostDelegate.didClickMoreApps();
        }
    }

    public void didShowMoreApps()
    {
        NMALib.Log.d( DEBUG_TAG, "didShowMoreApps" );

        //Null value is passed here since adspace is not actually available in this delegate function
        NMALib.onAdDisplay( null );

        if ( null != m_ChartBoostDelegate ) {
            m_ChartBoostDelegate.didShowMoreApps();
        }
    }

    /**
     * Defaults to true when no delegate is set, so interstitials may be requested even in the
     * first session.
     */
    public boolean shouldRequestInterstitialsInFirstSession()
    {
        boolean returnVal = true;

        if ( null == m_ChartBoostDelegate ) {
            returnVal = true;
        } else {
            returnVal = m_ChartBoostDelegate.shouldRequestInterstitialsInFirstSession();
        }

        NMALib.Log.d( DEBUG_TAG, "shouldRequestInterstitialsInFirstSession: " + returnVal );

        return returnVal;
    }

    public void didFailToLoadMoreApps()
    {
        NMALib.Log.d( DEBUG_TAG, "didFailToLoadMoreApps" );

        if ( null != m_ChartBoostDelegate ) {
            m_ChartBoostDelegate.didFailToLoadMoreApps();
        }
    }

    /**
     * A URL failure is reported to NMALib through onAdFailure and is not forwarded to the outside
     * delegate.
     */
    public void didFailToLoadUrl(String s) {
        NMALib.onAdFailure();
        NMALib.Log.d( DEBUG_TAG, "didFailToLoadUrl " + s );
    }

    /**
     * Can be replaced or set to null at any time. Null restores the default true answers and stops
     * forwarding from the next callback on.
     */
    public void setChartboostDelegate( ChartboostDelegate cb )
    {
        m_ChartBoostDelegate = cb;
    }


}
