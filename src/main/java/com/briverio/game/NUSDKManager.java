/*
 * Wraps the NUSDK core, the ad bar and the alert window behind static calls from the game.
 * initNUSDKManager must run first: it stores the activity and creates the single listener whose
 * main-looper Handler receives every posted task. onCreate posts NuCore initialization, and the
 * core's CoreInitSuccess event in onNotify posts the ad bar setup. The alert window methods post
 * work to the same handler and hide the ad bar while an alert is visible. When the alert closes,
 * the bar is shown again if the game had last asked for it, which is tracked in
 * m_bHasCalledShowAd.
 */
package com.briverio.game;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.widget.RelativeLayout;

import com.flurry.android.FlurryAgent;
import com.zenlelor.nusdk.adbar.AdBar;
import com.zenlelor.nusdk.alertwindow.AlertWindow;
import com.zenlelor.nusdk.alertwindow.AlertWindowListener;
import com.zenlelor.nusdk.core.Config;
import com.zenlelor.nusdk.core.CoreEvents;
import com.zenlelor.nusdk.core.NuCore;
import com.zenlelor.nusdk.core.NuError;
import com.zenlelor.nusdk.core.NuListener;
import com.zenlelor.nusdk.core.NuNotifyEvent;
import com.zenlelor.util.log.UtilLog;
import com.briverio.mnglist.MNGListActivity;

import java.io.File;
import java.util.HashMap;

public class NUSDKManager implements NuListener 
{
	/**
	 * Entry point id passed to AlertWindow.getAlerts by both JShowAlertWindow overloads.
	 */
	private static final int ROG_ENTRYPOINT_ID = 90;
	
	/**
	 * Set by initNUSDKManager and passed to every NuCore lifecycle call.
	 */
	static GameActivity m_MainObject;
	
	/**
	 * The only listener instance; its handler runs every posted task, so any method that posts
	 * fails if initNUSDKManager has not run.
	 */
	static NUSDKManager m_pListener = null;
	
	/**
	 * The four fields below keep the arguments of the last JShowNamcoBar call made while the SDK
	 * was enabled.
	 */
	public static boolean callAdvertView = false;
	public static boolean advertViewVisible = false;
	public static int namcoBarXPos = 0;
	public static int namcoBarYPos = 0;
	
	/**
	 * Becomes true inside the posted onCreate task and gates the init and show methods.
	 */
	public static boolean bNuEnabled = false;
	public static boolean bUseNLT = true;
	
	/**
	 * Last visibility the game requested, used to restore the ad bar after an alert hides.
	 */
	static boolean m_bHasCalledShowAd = false;
	
	public static boolean m_bAlertWindowInited = false;
	
	/**
	 * Activity that is finished on onDestroy or when an alert window closes.
	 */
	static public Activity tempAct = null;
	
	private Handler nuSDKHandler;
	
	public static void initNUSDKManager(GameActivity c) {
		
		// store a reference to the main activity
		m_MainObject = c;
		
		// create event listener
		m_pListener = new NUSDKManager();
		
		// Tied to the main looper, so posted tasks run on the UI thread whatever thread posts
		// them.
		m_pListener.nuSDKHandler = new Handler(c.getMainLooper());
	}
	
	public static void JInitUniteModules() {
		
		JInitNamcoBar();
	}
	
	//-----------------------------------------------------------------------------------------------------------------------------------
	// NU-Core Functions
	//-----------------------------------------------------------------------------------------------------------------------------------
	
	public static void onCreate() {
		
		Runnable runnable = new Runnable() {
        	public void run() {
		
				// Set before NuCore.init runs, so it reads true even if initialization later
				// reports an error.
				bNuEnabled = true;
				
				// call onCreate from NUSDK Core
				NuCore.onCreate( m_MainObject );
	
				// initialize the NUSDK Core
				String gameKey = "YOUR_NUSDK_GAME_KEY";
				
				Config.eMarket market;
				
				
				market = Config.eMarket.Google;
				
				// The init outcome arrives later as an event in onNotify.
				NuCore.init(new NuCore.ConfigInfo(GameActivity.class,
						ActivityUtils.getIdentifier("icon", "drawable"),
						"1.0.0-test",
						gameKey,
						market),
						m_MainObject,
						m_pListener);
        	}};
        	// post it on mainThread Handler
		try {      		
			// The catch covers only the post itself, not failures inside the task.
			m_pListener.nuSDKHandler.post(runnable);
			
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	public static void onStart() {
		NuCore.onStart( m_MainObject );
	}
	
	public static void onRestart() {
		NuCore.onRestart( m_MainObject );
	}
	
	public static void onPause() {
		NuCore.onPause( m_MainObject );
	}
	
	public static void onResume(RelativeLayout rl) {
		// Skipped when either the activity or the layout is null.
		if ((m_MainObject != null) && (rl != null))
			NuCore.onResume(m_MainObject, rl);
	}
	
	public static void onDestroy() {
		
		System.out.println("[NUSDKManager] onDestroy()");
		
		// The core is shut down before tempAct is finished.
		NuCore.onDestroy( m_MainObject );
		
		if (tempAct != null) {
			System.out.println("[NUSDKManager] onDestroy() -> tempAct.finish()");
			tempAct.finish();
		}
	}
	
	public static void JInitLiveTuning() {
		
		// Sets bUseNLT only when the SDK is enabled; the field already starts as true.
		if ( bNuEnabled == true ) {
			bUseNLT = true;
		}
	}
	
	public static void JInitNamcoBar() {
		if ( bNuEnabled == true ) {
			// init
			
			AdBar.init(m_MainObject, m_MainObject.rl);
			// The ad bar is attached to the activity's layout, encrypted with the core's game key,
			// placed and left hidden until JShowNamcoBar shows it.
			AdBar.enableEncryption(NuCore.getGameKey());
			AdBar.setPosition(10);
			AdBar.setAdVisible(false);
		}
	}
	
	public static boolean isNLTUpdateAvailable() {
		// Always reports no update; resumeAfterNLT below does nothing.
		return false;
	}
	
	public static void resumeAfterNLT() {
	}
	
	
	/**
	 * Uses the main activity and the default market. The public overload takes its own activity
	 * and passes the Nook market, and sets m_bAlertWindowInited after the device check instead of
	 * before.
	 */
	private static void JInitAlertWindow() {
		
		if ( bNuEnabled == true ) {
		
			m_bAlertWindowInited = true;
			
			// The please-wait indicator is enabled only on devices whose model string is exactly
			// NOOKcolor.
			if( Build.MODEL.equals( "NOOKcolor" ) )
			{
				AlertWindow.ShowPleaseWait(true);
			}
			
			AlertWindow.init( m_MainObject, true, null, null);
		}
	}
	
	public static void JInitAlertWindow(Activity t) {
		
		if ( bNuEnabled == true ) {
			
			if( Build.MODEL.equals( "NOOKcolor" ) )
			{
				AlertWindow.ShowPleaseWait(true);
			}
			
			m_bAlertWindowInited = true;
			
			AlertWindow.init( t, true, null, null, Config.eMarket.Nook);
		}
	}
	
	public static void JShowAlertWindow( ) {
		
		// Runs on the UI thread: it installs the listener, requests alerts into the main
		// activity's layout and logs a Flurry event.
		Runnable runnable = new Runnable() {
        	public void run() {
        	
        	// add an in game action listener
			AlertWindow.setInGameActionListener(new AlertWindowListener() {

				@Override
				public void onInGameActionReceived(String msg) {
					UtilLog.d("test", "InGameAction received: " + msg);
				}
	        	
				public void onAlertVisibilityChanged(boolean visible) {
					
					// A hidden alert finishes tempAct and clears it, so a later hide does not
					// finish it again.
					if (visible == false)
						if (tempAct != null) {
							tempAct.finish();
							tempAct = null;
						}
					
					if (AppConfig.buildType != AppConfig.BUILD_TYPE_NOOK && AppConfig.buildType != AppConfig.BUILD_TYPE_SAMSUNG)
					{
		        		if(visible)
		        		{
		        			// JShowNamcoBar(false) overwrites m_bHasCalledShowAd, so the saved
		        			// value is written back. If the game had shown the bar, hiding the
		        			// alert shows it again; if not, it stays hidden.
		        			boolean tmp = m_bHasCalledShowAd;
		        			JShowNamcoBar(false, 0,0,0);
		        			m_bHasCalledShowAd =  tmp;
		        		}
		        		else if(m_bHasCalledShowAd)
		        		{
		        			JShowNamcoBar(true, 0,0,0);
		        		}
					}
				}
			});
        	
        	
				AlertWindow.getAlerts(m_MainObject.rl, null, ROG_ENTRYPOINT_ID, 0, 0, true);
				
				// Flurry Event
				HashMap<String, String> flurry_MNG = new HashMap<String, String>();
				flurry_MNG.put("MNG_List", "Pressed");
				FlurryAgent.onEvent("nook_event", flurry_MNG);
			}};
        	// post it on mainThread Handler
		try {      		
			m_pListener.nuSDKHandler.post(runnable);
			
		} catch (Throwable e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Same as the other overload, but the alerts go into the caller's layout, and closing the
	 * alert hands control back through MNGListActivity.
	 */
	public static void JShowAlertWindow(final RelativeLayout mngLayout) {
		
		Runnable runnable = new Runnable() {
        	public void run() {
        	
        	// add an in game action listener
			AlertWindow.setInGameActionListener(new AlertWindowListener() {

				@Override
				public void onInGameActionReceived(String msg) {
					UtilLog.d("test", "InGameAction received: " + msg);
				}
	        	
				public void onAlertVisibilityChanged(boolean visible) {
					UtilLog.i("test", "onAlertVisibilityChanged: " + visible);
					
					if (visible == false) {
						
						// close the mnglist activity while reloading again
						MNGListActivity.instance.addPleaseWaitToScreen();
						
						// A background thread waits 1000 ms before switching activities; tempAct
						// is checked only after that wait.
						Thread d = new Thread(){
							@Override
							public void run(){
								try {
									//sleep to let the previous close event finish
									sleep(1000);
								} catch (Exception e) {}
								
								if (tempAct != null)
								{
									((MNGListActivity)tempAct).switchToMainAct();
									
								}
							}
						};
						d.start();
						
					}
					
					
					if (AppConfig.buildType != AppConfig.BUILD_TYPE_NOOK && AppConfig.buildType != AppConfig.BUILD_TYPE_SAMSUNG)
					{
		        		if(visible)
		        		{
		        			boolean tmp = m_bHasCalledShowAd;
		        			JShowNamcoBar(false, 0,0,0);
		        			m_bHasCalledShowAd =  tmp;
		        		}
		        		else if(m_bHasCalledShowAd)
		        		{
		        			JShowNamcoBar(true, 0,0,0);
		        		}
					}
					
				}
			});
        	
        	
				AlertWindow.getAlerts(mngLayout, null, ROG_ENTRYPOINT_ID, 0, 0, true);
				
				// Flurry Event
				HashMap<String, String> flurry_MNG = new HashMap<String, String>();
				flurry_MNG.put("MNG_List", "Pressed");
				FlurryAgent.onEvent("nook_event", flurry_MNG);
			}};
        	// post it on mainThread Handler
		try {      		
			m_pListener.nuSDKHandler.post(runnable);
			
		} catch (Throwable e) {
			e.printStackTrace();
		}
		
	}
	//===================================================================================================================================
	
	private static void JInitPushMessages() {
		// Does nothing in either state.
		if ( bNuEnabled == true ) { }
	}
	
	//===================================================================================================================================
	
	public static String JGetDownloadPath()
	{
		if ( bNuEnabled == true ) { }
		
		// Returns null whether or not the SDK is enabled.
		return null;
	}
	
	public static String JGetInternalPath()
	{
		Log.d("NamcoWorks", "JGetInternalPath: " + GameActivity.sInternalDirectory);
		return GameActivity.sInternalDirectory;
	}
	
	public static boolean JCreateFolder(final String path, final String name)
	{
		// Returns true only when the folder is created now. For path "/a" and name "b", an
		// existing "/a/b" gives false, as does a failed mkdirs.
		File f = new File (path + "/" + name);
		boolean result = false;
		if (!f.exists())
			result = f.mkdirs();
		
		return result;
	}
	//===================================================================================================================================
	
	
	public static void JStartNamcoBar() {
		AdBar.start();
	}
	
	public static void JSetAnchorsNamcoBar(int filter) {
		AdBar.setPosition(filter);
	}
	
	public static void JShowNamcoBar(final boolean bShow, final int posX, final int posY, int flags) {
		
		// While the SDK is disabled nothing is recorded and the bar is left untouched.
		if ( bNuEnabled == true )
		{
			// backup the settings
			m_bHasCalledShowAd = bShow;
			callAdvertView = true;
			advertViewVisible = bShow;
			namcoBarXPos = posX;
			namcoBarYPos = posY;
			
			AdBar.setAdVisible(bShow);
		}
	}
	
	//-----------------------------------------------------------------------------------------------------------------------------------
	// NuListener methods
	//-----------------------------------------------------------------------------------------------------------------------------------
	
	@Override
	public void onNotify(NuNotifyEvent event)
	{
		// On CoreInitSuccess, builds other than Nook and Samsung post the ad bar setup. Other
		// events, and these two build types, are ignored.
		if(event instanceof CoreEvents.CoreInitSuccess)
		{
			if(AppConfig.buildType != AppConfig.BUILD_TYPE_NOOK && AppConfig.buildType != AppConfig.BUILD_TYPE_SAMSUNG)
			{
				Runnable runnable = new Runnable() {
		        	public void run() {
				
				
				// Shows, starts, then hides the bar, which leaves it hidden with
				// m_bHasCalledShowAd false.
				JInitUniteModules();
				JShowNamcoBar(true, 0, 0, 0);
				JStartNamcoBar();
				JShowNamcoBar(false, 0, 0, 0);
		        	}};
		        	// post it on mainThread Handler
				try {      		
					m_pListener.nuSDKHandler.post(runnable);
					
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Core errors are ignored.
	 */
	@Override
	public void onError(NuError errorCode)
	{
		
	}
}
