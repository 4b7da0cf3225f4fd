/*
 * Routes requests from the native game code to Java services through SendCommand, which takes a
 * numeric command id plus a fixed set of string, int and float arguments. Each case reads only the
 * arguments it needs and acts on GameActivity.selfreference, its renderer, the OpenFeint helpers
 * below or the network query. SendCommand returns -1 unless a case returns its own value. The
 * OpenFeint helpers return at once while AppConfig.DISABLE_OPEN_FEINT is set, and the purchase
 * path returns at once while AppConfig.DISABLE_MARKET is set.
 */
package com.briverio.game;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.flurry.android.FlurryAgent;
import com.openfeint.api.resource.Achievement;
import com.openfeint.api.resource.Leaderboard;
import com.openfeint.api.resource.Score;
import com.openfeint.api.ui.Dashboard;
import com.openfeint.internal.OpenFeintInternal;
import com.briverio.game.natives.Utils;

import java.util.HashMap;
import java.util.Map;

public class NDKJavaLink {
	
	
	/**
	 * Command ids must match the numbers the native caller passes to SendCommand;
	 * CMD_FLURRY_EVENT, CMD_SHOW_OFGF and CMD_HIDE_OFGF have no case below, so they reach default
	 * and return -1.
	 */
	static final int CMD_INAPPPURCHASE          = 1;
	static final int CMD_OF_ACHIEVUNLOCK        = 2;
	static final int CMD_OF_LEADERBOARDPUBLISH  = 3;
	static final int CMD_OF_SHOWDASH            = 4;
	static final int CMD_OF_SHOWLEADERBOARDS    = 5;
	static final int CMD_OF_SHOWACHIEVEMENTS    = 6;
	static final int CMD_OF_LOGGEDIN            = 7;
	static final int CMD_NETWORKSTATUS          = 8;
	static final int CMD_OPENLINK               = 9;
	static final int CMD_FLURRY_EVENT           = 10;
	static final int CMD_SHOW_OFGF	            = 11;
	static final int CMD_HIDE_OFGF	            = 12;
	static final int CMD_SHOW_NAB               = 13;
	static final int CMD_HIDE_NAB               = 14;
	static final int CMD_TMOB_IAP_VALIDATE      = 15;
	static final int CMD_SHOW_MNG               = 16;
	static final int CMD_SET_KEEPSCREENON       = 17;
	static final int CMD_LAUNCH_INTERSTITIAL    = 18;
	static final int CMD_LOADING_ENDED          = 19;
	static final int CMD_INAPPPURCHASE_RESTORE  = 20;
	static final int CMD_LAUNCH_MORE_GAMES_INTERSTITIAL = 21;
	/**
	 * Purchase result codes handed to Utils.PurchaseResponse; only CBPURCHASE_FAILED is sent from
	 * this class.
	 */
	public static int CBPURCHASE_USERCANCELLED  = 0;
	public static int CBPURCHASE_FAILED         = 1;
	public static int CBPURCHASE_PURCHASED      = 2;
	public static int CBPURCHASE_REFUNDED       = 3;
	public static int CBPURCHASE_NOT_BOUGHT     = 4;
	
    /**
     * Cases that need GameActivity.selfreference or its gameView assume the activity has already
     * set them. The float arguments are read by no case here.
     */
    public static int SendCommand(int cmd, String strArg, String strArg2, String strArg3, int intArg1, int intArg2, int intArg3, float floatArg, float floatArg2, float floatArg3)
    {
    	switch(cmd)
    	{
    	case CMD_OPENLINK:
    		// strArg is parsed as a URI and opened with an ACTION_VIEW intent started from the
    		// game activity.
    		GameActivity.selfreference.startActivity( new Intent(Intent.ACTION_VIEW, Uri.parse(strArg)) );
    		break;
    	case CMD_LAUNCH_INTERSTITIAL:
    		GameActivity.selfreference.LaunchAdHubInterstitial(strArg);
    		break;
    	case CMD_LOADING_ENDED:
    		// One-way latch: the first call sets the flag and later calls leave it true.
    		if(!GameActivity.firstLoadingEnded) {
    			GameActivity.firstLoadingEnded = true;
    		}
    		break;
    	case CMD_INAPPPURCHASE:
    		// Returns MakeInAppPurchase's result, which is 0 on every path.
    		return MakeInAppPurchase(intArg1, strArg);
    	case CMD_INAPPPURCHASE_RESTORE:
    		System.out.println("asofron restoreeeeee 1 ");
    		// The native callback pointer in intArg1 is stored in GameRenderer.cbMarketPtr before
    		// the restore starts. Google builds restore only when billing is supported, Samsung
    		// builds always restore, and other build types do nothing.
    		if(AppConfig.buildType == AppConfig.BUILD_TYPE_GOOGLE) {
    			if(GameActivity.selfreference.billingAction.billingSupported) {
    				System.out.println("asofron restoreeeeee 2");
    				GameRenderer.cbMarketPtr = intArg1;
    				GameActivity.selfreference.billingAction.restoreDatabase(true);
    			}
    		}
    		else if(AppConfig.buildType == AppConfig.BUILD_TYPE_SAMSUNG) {
    			GameRenderer.cbMarketPtr = intArg1;
    			IAPManagerGame.RestorePurchases();
    		}
    		break;
    	case CMD_TMOB_IAP_VALIDATE:
    		GameActivity.selfreference.gameView.mRenderer.MakeTMobValidatePrice();
    		break;
    	case CMD_SHOW_MNG: {
    		
    		// Only raises a static flag on GameRenderer; nothing is launched in this method.
    		GameRenderer.m_bLaunchMNGActivity = true;
    		break;
    	}
        case CMD_OF_ACHIEVUNLOCK:
        	// intArg1 == 1 becomes true for show_of_anim, and any other value becomes false.
        	OFUnlockAchievement(strArg, (intArg1 == 1 ? true : false));
        	break;
        case CMD_OF_LEADERBOARDPUBLISH:
        	// strArg is the leaderboard id and strArg2 the display text. A null strArg2 selects
        	// the overload that submits the score without display text.
        	if(strArg2 != null)
        		OFReportScore(intArg1, strArg2, strArg);
        	else
        		OFReportScore(intArg1, strArg);
        	break;
        case CMD_OF_SHOWDASH:
        	ShowOFDashBoard();
        	break;
        case CMD_OF_SHOWLEADERBOARDS:
        	ShowOFLeaderboard();
        	break;
        case CMD_OF_SHOWACHIEVEMENTS:
        	ShowOFAchievements();
        	break;
        case CMD_OF_LOGGEDIN:
        	// Maps the login check to 1 or 0 for the native side.
        	return (OFLoggedInStatus() ? 1 : 0);
        case CMD_NETWORKSTATUS:
        	return GetNetworkStatus();
        case CMD_SHOW_NAB:
        	GameActivity.selfreference.ShowNAB();
        	break;
        case CMD_HIDE_NAB:
        	GameActivity.selfreference.HideNAB();
        	break;
        case CMD_LAUNCH_MORE_GAMES_INTERSTITIAL:
        	GameActivity.selfreference.LaunchAdHubMoreGames(strArg);
        	break;
        case CMD_SET_KEEPSCREENON: {	        	
        	// Only 0 clears keep-screen-on; any other value, such as 2, sets it.
        	if(intArg1 == 0) {
        		System.out.println("###########################################################");
        		System.out.println("###########    setKeepScreenOn(false)    ##################");
        		System.out.println("###########################################################");
        		GameActivity.selfreference.gameView.ViewSetKeepScreenOn(false);
        	} else {      
        		System.out.println("###########################################################");
        		System.out.println("###########    setKeepScreenOn(true)    ##################");
        		System.out.println("###########################################################");
        		GameActivity.selfreference.gameView.ViewSetKeepScreenOn(true);
        	}
        	break; }
        default:
        	break;
        }
        
        // Reached by every case that ends with break, and by unknown command ids.
        return -1;
    } 
    
    /**
     * Builds an event parameter map from up to four key/value pairs and logs it to Flurry.
     * arg_count caps how many pairs are read and null keys are skipped, so arg_count 2 with arg2
     * null gives a map holding only arg1. A later pair with the same key overwrites an earlier
     * one.
     */
    public static void FlurryLogEvent(String eventId, int arg_count, String arg1, String arg2, String arg3, String arg4, String val1, String val2, String val3, String val4)
    {
    	Map<String, String> map = new HashMap<String, String>();
    	
    	if(arg_count > 0 && arg1 != null)
    		map.put(arg1, val1);
    	
    	if(arg_count > 1 && arg2 != null)
    		map.put(arg2, val2);
    	
    	if(arg_count > 2 && arg3 != null)
    		map.put(arg3, val3);
    	
    	if(arg_count > 3 && arg4 != null)
    		map.put(arg4, val4);
    	
    	FlurryAgent.logEvent(eventId, map);
    }
    
    
    /**
     * Always returns 0; the purchase outcome reaches the native side later through a callback.
     * With DISABLE_MARKET set it returns before any request, so no callback follows.
     */
    public static int MakeInAppPurchase(int marketptr, String id)
    {
    	if(AppConfig.DISABLE_MARKET)
    		return 0;
    	
    	System.out.println("[BILLING] >>>>> NDKJavaLink.Java::MakeInAppPurchase(): marketptr = " + marketptr + ", sku = " + id);
    	try {
    		GameActivity.selfreference.gameView.mRenderer.MakePurchase(id, "DEVPAYLOAD", marketptr);
    	} 
    	catch(Exception e) 
    	{
    		// A purchase that throws while starting is reported as CBPURCHASE_FAILED to the
    		// pointer held in GameRenderer.cbMarketPtr.
    		Utils.PurchaseResponse(GameRenderer.cbMarketPtr, id, CBPURCHASE_FAILED, 1);
    	}
		return 0;
    }
    
    public static void ShowOFDashBoard()
    {
    	if(AppConfig.DISABLE_OPEN_FEINT)
    		return;
    	// The next three methods each open one dashboard view, or do nothing when OpenFeint is
    	// disabled.
    	Dashboard.open();
    }
    
    public static void ShowOFAchievements()
    {
    	if(AppConfig.DISABLE_OPEN_FEINT)
    		return;
    	Dashboard.openAchievements();
    }
    
    public static void ShowOFLeaderboard()
    {
    	if(AppConfig.DISABLE_OPEN_FEINT)
    		return;
    	Dashboard.openLeaderboards();
    }
    
    public static void OFReportScore(int score, String leaderboard_id)
    {
    	if(AppConfig.DISABLE_OPEN_FEINT)
    		return;
        // Submits the score with no display text. The callbacks are empty, so the submit result is
        // not reported back.
        Score s = new Score(score, null);
        Leaderboard l = new Leaderboard(leaderboard_id);
        s.submitTo(l, new Score.SubmitToCB() {
          public void onSuccess(boolean newHighScore) { }
      
          public void onFailure(String exceptionMessage) { }
        });
    }
    
    public static void OFReportScore(int score, String str_display, String leaderboard_id)
    {
    	if(AppConfig.DISABLE_OPEN_FEINT)
    		return;
        // Like the two-argument overload, but str_display goes along with the score.
        Score s = new Score(score, str_display);
        Leaderboard l = new Leaderboard(leaderboard_id);
        s.submitTo(l, new Score.SubmitToCB() {
          public void onSuccess(boolean newHighScore) { }
      
          public void onFailure(String exceptionMessage) { }
        });
    }
        
    public static void OFUnlockAchievement(String ach_id, boolean show_of_anim)
    {
    	if(AppConfig.DISABLE_OPEN_FEINT)
    		return;

        // The unlock result is dropped because both callbacks are empty.
        Achievement a = new Achievement(ach_id);
        a.unlock(new Achievement.UnlockCB() {
          public void onSuccess(boolean newUnlock) { }
      
          public void onFailure(String exceptionMessage) { }
        });
    	
    }
    
    public static boolean OFLoggedInStatus()
    {
    	if(AppConfig.DISABLE_OPEN_FEINT)
    		return false;
    	// Returns false without touching OpenFeint when it is disabled.
    	return OpenFeintInternal.getInstance().isUserLoggedIn();
    }
    
    // 2 = Wi-Fi enabled, 1 = mobile network available, 0 = none
    public static int GetNetworkStatus()
    {
    	WifiManager wm = (WifiManager) GameView.game_context.getSystemService(Context.WIFI_SERVICE);
    	
    	// Checks only whether Wi-Fi is switched on, not whether it is connected. Otherwise any
    	// telephony network type above 0 (0 is TelephonyManager's unknown type) yields 1.
    	if(wm.isWifiEnabled()) {
    		return 2;
    	} else {
    		TelephonyManager tm = (TelephonyManager)GameView.game_context.getSystemService(Context.TELEPHONY_SERVICE);
    		if( tm.getNetworkType() > 0)
    			return 1;    		
    	}
    	return 0;
    }
}
