package com.briverio.game;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

public class FlurryUtils {
    
    /**
     * This is static, so the version is considered at most once per process, on the first call
     * made while a network is available.
     */
    private static boolean s_bFirstOnStart = true;
    private static final String SP_KEY_VERSION_CODE = "RoGVersionCodeInfo";
    
    //helper function to check if there is an active network
    public static boolean isNetworkAvailable(Activity mainActivity) {
        ConnectivityManager cm = (ConnectivityManager) mainActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // if no network is available networkInfo will be null
        return networkInfo != null;
    }
    
    public static void flurryReportStoreAndVersion(Activity mainActivity) {
        
        // check to see if the user is connected to a network
        if (!isNetworkAvailable(mainActivity)) {
            return;
        }
        
        
        //only report once per process
        if (!s_bFirstOnStart) {
            return;
        }
        // The flag is cleared only after the network check, so an offline start does not use up
        // the single attempt. A failed package lookup below does use it up.
        s_bFirstOnStart = false;
        
        
        //retrieve the lastknown version run from preference
        SharedPreferences prefs = mainActivity.getPreferences(Context.MODE_PRIVATE);
        // A value of 0 means no version has been reported yet. getPreferences is specific to the
        // activity class, so callers must pass the same activity for the stored code to be found.
        int iLastVersionCode = prefs.getInt(SP_KEY_VERSION_CODE, 0);
        
        PackageInfo pInfo = null;
        try {
            pInfo = mainActivity.getPackageManager().getPackageInfo(mainActivity.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        
        //check that the version code of the app could be retrieved
        if(pInfo == null) {
            return;
        }
        
        //skip if this version has already been reported
        if (iLastVersionCode != 0 && pInfo.versionCode == iLastVersionCode) {
            return;
        }
        
        String strStore = null;
        if (AppConfig.buildType == AppConfig.BUILD_TYPE_GOOGLE) {
            strStore = "GooglePlay";
        }
        else if (AppConfig.buildType == AppConfig.BUILD_TYPE_SAMSUNG) {
            strStore = "Samsung";
        }
        else if (AppConfig.buildType == AppConfig.BUILD_TYPE_NOOK) {
            strStore = "BarnesAndNoble";
        }
        else if (AppConfig.buildType == AppConfig.BUILD_TYPE_AMAZON_IAP) {
            strStore = "Amazon";
        }
        if (strStore == null) {
            strStore = "Other";
        }
        
        //create map that will be used to report the event
        Map<String, String> params = new HashMap<String, String>();
        
        // With version code 12 on Google Play this gives "Version Code 12GooglePlay", with no
        // separator between the parts.
        params.put("VersionCode","Version Code " + Integer.toString(pInfo.versionCode) + strStore);
        params.put("VersionName","Version Name " + pInfo.versionName + strStore);
        params.put("Store", strStore);
        
        FlurryAgent.logEvent("Version", params);
        
        // We need an Editor object to make preference changes.
        SharedPreferences.Editor editor = prefs.edit();
        // The version is recorded only after the event has been passed to FlurryAgent, so each new
        // version code is reported once.
        editor.putInt(SP_KEY_VERSION_CODE, pInfo.versionCode);

        // Commit the edits!
        editor.commit();
        
    }

}
