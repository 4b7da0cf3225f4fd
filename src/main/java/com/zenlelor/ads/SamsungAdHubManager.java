/*
 * Manages Samsung AdHub banner and interstitial ads through one shared instance. init reads the
 * inventory and seller settings from NMALib, sizes a banner from the screen's shorter side in
 * density-independent pixels, and leaves the banner stopped. The banner is added to NMALib's ad
 * layout only when an ad arrives. onBannerVisibilityChange starts or stops the banner and records
 * adsVisible, which onPause, onResume and onDestroy check so that lifecycle events only touch a
 * banner that was showing. Interstitials are created per launch with this instance as listener,
 * and its callbacks report display and dismissal back to NMALib. launchMoreGames opens the
 * seller's Samsung Apps page and falls back to an interstitial.
 */
package com.zenlelor.ads;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.Display;
import android.widget.RelativeLayout;

import com.sec.android.ad.AdHubInterstitial;
import com.sec.android.ad.AdHubView;
import com.sec.android.ad.AdInterstitialListener;
import com.sec.android.ad.AdNotificationListener;
import com.sec.android.ad.info.AdSize;

public class SamsungAdHubManager extends ManagerBase implements AdInterstitialListener {

    // Constants
    private final static String DEBUG_TAG = "AdHubManager";	
    
	// Seller account IDs
	private static String interstitialInventoryID = null;
	/**
	 * Stays null until init reads it; while null, no banner view is created and every banner
	 * method finds adhubBannerView null.
	 */
	private static String bannersIntventoryID = null;
	/**
	 * Appended to the samsungapps SellerDetail URI in launchMoreGames; when null, that method goes
	 * straight to an interstitial.
	 */
	private static String samsungSellerDetail = null;
	
	// Singleton
	private static SamsungAdHubManager instance = null;
	
	// Status variables
	private static boolean adsVisible = false;
	/**
	 * Created only in init, and only when a banner inventory ID and a main activity both exist, so
	 * every other method null-checks it before use.
	 */
	private AdHubView adhubBannerView = null;			
	
	/**
	 * Only the first construction resets the ManagerBase flags and registers itself as the
	 * instance; getInstance is the only place that constructs it.
	 */
	private SamsungAdHubManager() {
		if(instance == null)
		{	
			m_bInitialised = false;
			m_bCachingEnabled = false;
			instance = this;
		}
	}
	
	/**
	 * Lazily creates the shared instance on the first call; later calls return the same object.
	 */
	public static SamsungAdHubManager getInstance() {
		if(instance==null)
	    {
	        instance = new SamsungAdHubManager();
	    }
	    return instance;
	}	
	
	/**
	 * Once a call gets past the credential check, it sets m_bInitialised, and later calls do
	 * nothing.
	 */
	public void init()
	{
		// Make sure this function is not executed twice
		if( m_bInitialised==false )
		{
			// obtain id's	
			bannersIntventoryID = NMALib.getSetting("bannerInventoryID");
	        interstitialInventoryID = NMALib.getSetting("interstitialInventoryID");     	
	        samsungSellerDetail = NMALib.getSetting("sellerDetail");
	        
	        // Check that we have at least one credential
	        if( interstitialInventoryID==null && bannersIntventoryID==null )
	        {	        	
	        	// m_bInitialised is not set on this path, so a later init call reads the settings
	        	// again.
	        	NMALib.Log.e(DEBUG_TAG, "No Credentials");
	        }
	        else // do initialisation
	        {	        	
	        	NMALib.Log.credentials( DEBUG_TAG, "Banners' inventory ID :" + bannersIntventoryID);
	        	NMALib.Log.credentials( DEBUG_TAG, "Interstitial's inventory ID :" + interstitialInventoryID);
	        	NMALib.Log.credentials( DEBUG_TAG, "Seller detail:" + samsungSellerDetail);
	        			
	        	// Define an advertisement layout
	    		final RelativeLayout.LayoutParams lp =
	                new RelativeLayout.LayoutParams(
	                	RelativeLayout.LayoutParams.WRAP_CONTENT, 
	                	RelativeLayout.LayoutParams.WRAP_CONTENT);      		
	    		
	    		// Create the banner ad view
	    		if( bannersIntventoryID!=null && NMALib.getMainActivity()!=null )
	    		{
	    			// Initialise  the view
	    			AdSize adSize = AdSize.BANNER;
	    			
		    		// Select correct banner size
		            // Retrieve the screen width and height
		            DisplayMetrics dm = new DisplayMetrics();
		            final Display d = NMALib.getMainActivity().getWindowManager().getDefaultDisplay();
		            d.getMetrics(dm);

		            // Converts pixels to density-independent units, e.g. 1080 px at density 3.0
		            // gives 360.
		            float width = dm.widthPixels / dm.density;
		            float height = dm.heightPixels / dm.density;
		            
		            // The thresholds below compare the shorter side. A 1280x800 dp tablet uses
		            // 800, passes both 480 and 728, and ends on TABLET_728x90, while a 360 dp
		            // phone keeps BANNER.
		            NMALib.Log.d( DEBUG_TAG, "Width: " + width + " Height: " + height );
		            
		            // Use the shorter side of the screen
		            if( !(width < height) )
		            	width = height;
		            
		            // Larger banner?
		            if( width >= 480 )
		            	adSize = AdSize.TABLET_480x60;
		            
		            // Super large banner?
		            if( width >= 728 )
		            	adSize = AdSize.TABLET_728x90;

		            // Status
		            NMALib.Log.d( DEBUG_TAG, "AdSize:" + adSize.toString() );


		            // Create and assign ad view
					adhubBannerView = new AdHubView(NMALib.getMainActivity());
		            adhubBannerView.setLayoutParams(lp);	
		            
		            // Initialise the banner
		            adhubBannerView.init( NMALib.getMainActivity(), bannersIntventoryID, adSize);
	
		            // Keep the banner stopped until it is shown
		            adhubBannerView.stopAd();
		            	            
		            // Assign a banner callback listener
		            adhubBannerView.setListener(new AdNotificationListener(){
		            	
		                // Every received ad re-attaches the view to the ad layout, so the first ad
		                // is what puts the banner on screen.
		                @Override
		                public void onAdReceived(AdHubView view)
		                {
		                    adBannerViewToAdLayout();
		                }

		                // Failures are only logged, and the view keeps whatever parent it already
		                // has.
		                @Override
		                public void onAdFailed(AdHubView view, Exception e)
		                {
		                    NMALib.Log.w( DEBUG_TAG, "Banner Ad Failed");
		                    if( e!=null )
		                    {
		                    	if( e.getMessage()!=null )
		                    		NMALib.Log.w(DEBUG_TAG, "Samsung (Banner) Ad failed." + "Exception : " +e.getMessage());
		                    	e.printStackTrace();
		                    }
		                }
		            });
	    		}	    			
	    		
	            // Awake and ready
		        m_bInitialised = true;
		        
		        NMALib.Log.d( DEBUG_TAG, "AdHubManager initialised");
	        }
		}
	}
	
	/**
	 * Acts only when the banner was made visible through onBannerVisibilityChange. It stops the
	 * ad, then blocks the calling thread for one second before requesting garbage collection.
	 */
	public void onPause()
	{
		NMALib.Log.d( DEBUG_TAG, "onPause - AdsVisible:"+adsVisible);
		
        if( adsVisible  && adhubBannerView!=null)
        {
            // Stopping the Ad stops refresh
            adhubBannerView.stopAd();
              
            try{
                Thread.sleep(1000);
            }catch(InterruptedException e){
                e.printStackTrace();
            }                 

            System.gc();
        }
	}
	
	/**
	 * Restarts the banner only if it was visible before the pause, the same condition onPause
	 * uses. A hidden banner stays stopped until onBannerVisibilityChange(true).
	 */
	public void onResume()
	{
		NMALib.Log.d( DEBUG_TAG, "onResume - AdsVisible:"+adsVisible);
		
        if( adsVisible && adhubBannerView!=null ){    
        	//Starting the Ad causes a new Ad to be requested, and created again.
        	adhubBannerView.startAd();
        }	
	}
    
	/**
	 * Posts the reparenting to the ad layout's message queue, so the view changes run on that
	 * view's thread. Nothing happens if the banner or the layout is missing.
	 */
	public void adBannerViewToAdLayout()
	{
		if( adhubBannerView!=null && NMALib.getAdLayout()!=null )
		{
			NMALib.getAdLayout().post(new Runnable()
	        {
	        	public void run()
	            {
	        		// A view can have only one parent, so it is detached from any earlier layout
	        		// before being added. The cast assumes that parent is a RelativeLayout.
	        		if( adhubBannerView.getParent() != null )
	                {	                	
	                    RelativeLayout parentLayout = (RelativeLayout) adhubBannerView.getParent();
	                    parentLayout.removeView(adhubBannerView);
	                }
	        		
	        		NMALib.getAdLayout().addView(adhubBannerView);
	            }
	        });
		}
	}
	    
	/**
	 * Builds a new AdHubInterstitial on every call and runs it on the activity's UI thread. This
	 * manager is the listener, so the interstitial callbacks further down report the outcome.
	 */
	public void launchInterstitial(final Activity activity, final String placementName)
	{
		if( interstitialInventoryID==null )
		{
			NMALib.Log.w(DEBUG_TAG, "Interstitials : No inventory id was set up");
		}
		else
		{
	        activity.runOnUiThread(new Runnable(){
	            public void run(){
	            	// Status
	            	NMALib.Log.d( DEBUG_TAG, "Launching AdHubManager Interstitial");
	            	
	            	// Launch an interstitial ad
	        	AdHubInterstitial adHubInterstitial = new AdHubInterstitial(activity, interstitialInventoryID);
	        	adHubInterstitial.setListener(SamsungAdHubManager.getInstance());
	        	adHubInterstitial.startAd();
	            }	            
	        });			
		}
	}

    /**
     * Tries the Samsung Apps seller page first and returns if that succeeds. Every other path ends
     * in launchInterstitial: no seller detail, no activity, or no app that handles the URI.
     */
    public void launchMoreGames(final Activity activity, final String placementName)
    {
		NMALib.Log.d( DEBUG_TAG, "Trying to launch more games");    	
    	if(samsungSellerDetail!=null)
    	{
    		NMALib.Log.d( DEBUG_TAG, "Trying to launch more games trough samsung apps");
    		
    		// Falls back to NMALib's main activity when the caller passes null.
    		Activity launchActivity;
    		if( activity!=null )
    			launchActivity = activity;
    		else
    			launchActivity = NMALib.getMainActivity();
    		
    		if( launchActivity!=null )
    		{
	            String URIString = "samsungapps://SellerDetail/"+samsungSellerDetail;
	            Intent moreGamesIntent = new Intent();
	            moreGamesIntent.setData(Uri.parse(URIString));
	            moreGamesIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
	            try {
	                launchActivity.startActivity(moreGamesIntent);
	        		NMALib.Log.d( DEBUG_TAG, "More games launched succesfully trough samsung apps");	            	
	                return;
	            }
	            catch (ActivityNotFoundException anf) {
	        		// ActivityNotFoundException means no installed app handles the samsungapps
	        		// scheme, and execution then falls through to the interstitial below.
	        		NMALib.Log.d( DEBUG_TAG, "moreGamesIntent was null.SamsungApps is probably not installed");	            	          
	                anf.printStackTrace();
	            } 
    		}
    	}
    	else
    		NMALib.Log.d( DEBUG_TAG, "No Seller Detail");
    	
		NMALib.Log.d( DEBUG_TAG, "Launghing interstitial instead of more games");    	
    	// The same null fallback is applied here because this line is also reached when there is
    	// no seller detail.
    	launchInterstitial(activity!=null ? activity : NMALib.getMainActivity(), placementName);    	
    }
    
    /**
     * Only logs an error, and m_bCachingEnabled stays false from the constructor.
     */
    public void cacheInterstitial(String placementName)
    {
    	NMALib.Log.e(DEBUG_TAG, "Caching not supported yet");
    }
    
    public void cacheMoreGames(String placementName)
    {
    	NMALib.Log.e(DEBUG_TAG, "Caching not supported yet");
    }
    
	/**
	 * The only method that changes adsVisible. When no banner was created at init, the flag is
	 * left unchanged.
	 */
	public void onBannerVisibilityChange(boolean visible)
	{
		if(adhubBannerView == null)
		{
			NMALib.Log.e(DEBUG_TAG, "adhubView was null");
		}
		else
		{
			NMALib.Log.d( DEBUG_TAG, "onBannerVisibilityChange(" + visible + ")");
			
			if(visible)
			{			
				adsVisible = true;
				adhubBannerView.startAd();
			}
			else
			{
				adsVisible = false;
				adhubBannerView.stopAd();
			}
		}
	}	

	/**
	 * Reports the dismissal to NMALib with a null argument.
	 */
	@Override
	public void onAdInterstitialClosed(AdHubInterstitial adhubInterstial) {
		NMALib.onAdDismiss(null);
		NMALib.Log.d(DEBUG_TAG, "Intersitial Closed");
	}

	/**
	 * Failures are only logged and NMALib is not notified, so neither onAdDisplay nor onAdDismiss
	 * is called for that launch.
	 */
	@Override
	public void onAdInterstitialFailed(AdHubInterstitial adhubInterstial, Exception e) {
		NMALib.Log.d(DEBUG_TAG, "Intersitial Failed.");
		if(e!=null && e.getMessage()!=null)
			NMALib.Log.d(DEBUG_TAG, e.getMessage());		
	}

	/**
	 * Receipt of the interstitial is reported to NMALib as its display.
	 */
	@Override
	public void onAdInterstitialReceived(AdHubInterstitial adhubInterstial) {
		NMALib.Log.d(DEBUG_TAG, "Intersitial Recieved");				
		NMALib.onAdDisplay(null);
	}

	@Override
	public void onStart() {	/* Samsung doesn't need this */ }

	@Override
	public void onStop() { /* Samsung doesn't need this */ }
	
	/**
	 * Stops the banner only if it is visible; a hidden banner was already stopped by
	 * onBannerVisibilityChange or was never started after init.
	 */
	public void onDestroy() { 
		if(adsVisible && adhubBannerView!=null)
			adhubBannerView.stopAd();
	}
}
