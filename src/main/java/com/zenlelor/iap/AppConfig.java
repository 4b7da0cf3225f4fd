/*
 * Loads in-app purchase settings from a bundled XML resource, compares them with a copy saved
 * earlier in app-private storage, and exposes the chosen values through static fields and
 * getSetting. Setup must run first. It parses the resource into one table and reads the saved copy
 * into a second. From their iap.type values it decides which table later lookups use, and it saves
 * the resource table when the types agree or no saved type exists. It then fills s_iapType,
 * s_bDisableMarket and s_bUseSystemMsg. CleanUp empties both tables and lets Setup run again.
 */
package com.zenlelor.iap;

import android.app.Activity;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Hashtable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AppConfig {

    private static final String TAG = "AppConfig";

    private static final String SETTINGS_ENTRY_TAG = "entry";
    private static final String SETTINGS_KEY_ATT = "key";
    private static final String SETTINGS_VALUE_ATT = "value";

    static final String IAP_RES_PRODUCTS_FILE_NAME = "iap_products";
    static final String IAP_RES_SETTINGS_FILE_NAME = "iap_settings";
    static final String IAP_PRODUCTS_FILE_EXTENSTION = "xml";
    static final String IAP_SETTINGS_FILE_EXTENSTION = "xml";

    public static class Setting {

        public enum ID {
            IAP_TYPE ("iap.type"),  
            DISABLE_MARKET ("disable.market"),
            USE_SYSTEM_MSG( "use.system.alert"),
            GOOGLE_PUBLIC_KEY( "google.public.key"),
            SAMSUNG_GROUPID( "samsung.item.groupId" ),
            TMOBILE_GAMEID( "tmobile.gameid" ),
            TMOBILE_MRC_INDEX( "tmobile.mrc.index" ),
            TMOBILE_FULLGAME_INDEX("tmobile.fullgame.index"),
            ;

            /**
             * Each ID's key is the exact, case-sensitive string matched against an entry's key
             * attribute and used as the lookup key in both tables.
             */
            public String key;

            ID(String key) {
                this.key = key;
            }
        } 
    };

    /**
     * Constant names must match the iap.type value exactly, because Setup converts it with
     * valueOf, which is case-sensitive and throws IllegalArgumentException for any other text.
     */
    public static enum IAPType {
        UNDEFINED,
        NOOK,
        GOOGLE,
        AMAZON,
        BDA,
        TMOBILE,
        SAMSUNG
    }

    public static boolean   s_bDisableMarket    = false;
    private static boolean  s_bDebugging        = false;
    public static boolean   s_bDevelopementBuild        = false;
    public static boolean   s_bUseSystemMsg		= true;
    public static IAPType   s_iapType           = IAPType.UNDEFINED;

    /**
     * Entries parsed from the bundled settings resource; this is also the only table that
     * saveSettings writes out.
     */
    private static Hashtable<String, String> s_SettingsDictionary = new Hashtable<String, String>();
    /**
     * Entries read back from the private file; getSetting consults them instead of the resource
     * table only when the two iap.type values differ.
     */
    private static Hashtable<String, String> s_PreviouslySavedSettingsDictionary = new Hashtable<String, String>();

    /**
     * Chooses which table getSetting(Setting.ID) reads; Setup sets it, and CleanUp resets it to
     * the resource table.
     */
    private static boolean s_bUseRes = true;
    private static boolean s_bUpdateFromWrongStoreDetected = false;
    
    /**
     * Blocks repeat calls to Setup, and until it is set, getSetting(Setting.ID) returns null for
     * every ID.
     */
    private static boolean s_bSetupCalled = false;

    static final String IAP_SAVED_SETTINGS_FILE = "iap_settings";

    public static boolean isDebugEnabled() {
        return s_bDebugging;
    }
    
    public static void setDebugEnabled(boolean bEnabled)
    {
        s_bDebugging = bEnabled;
    }

    static void setDevelopementMode(boolean enabled) {
        s_bDevelopementBuild = enabled;
    }

    public static boolean updateFromWrongStoreDetedted() {
        return s_bUpdateFromWrongStoreDetected;
    }

    /**
     * Returns null both for a missing key and for a null table, so callers cannot tell those cases
     * apart.
     */
    private static String getSetting(Hashtable<String, String> dictionary, Setting.ID settingID) {

        if (dictionary != null && dictionary.containsKey(settingID.key)) {
            return dictionary.get(settingID.key);
        }

        return null;
    }

    public static String getSetting(Setting.ID settingID) {

        if (!s_bSetupCalled) {
            Log.w(TAG, "Setup not called");
            return null;
        }

        return s_bUseRes ? getSetting(s_SettingsDictionary, settingID) : getSetting(s_PreviouslySavedSettingsDictionary, settingID);
    }

    public static void ReadSettings(Activity act) {

        // A zero id from IAPManager.getIdentifier means the resource is missing, and the table is
        // left unchanged.
        int settingsFileID = IAPManager.getIdentifier(AppConfig.IAP_RES_SETTINGS_FILE_NAME, AppConfig.IAP_SETTINGS_FILE_EXTENSTION);

        if (settingsFileID == 0) {
            Log.e(TAG, AppConfig.IAP_RES_SETTINGS_FILE_NAME + ".xml not found");
            return;
        }

        XmlResourceParser settingsDataXML = act.getResources().getXml(settingsFileID);

        try {

            while (true) {

                int next = settingsDataXML.next();
                if (next == XmlPullParser.END_DOCUMENT) {
                    break;
                }

                switch (next) {
                case XmlPullParser.COMMENT:
                    break;
                case XmlPullParser.CDSECT:
                    break;
                case XmlPullParser.END_TAG:
                    break;
                case XmlPullParser.IGNORABLE_WHITESPACE:
                    break;
                case XmlPullParser.START_TAG:
                    // The element name is matched ignoring case, but attribute names are matched
                    // exactly, so <Entry key=...> is read while KEY= is ignored.
                    if (settingsDataXML.getName().equalsIgnoreCase(SETTINGS_ENTRY_TAG)) {

                        String key = null;
                        String value = null;

                        for (int i = 0; i < settingsDataXML.getAttributeCount(); i++) {
                            String attrname = settingsDataXML.getAttributeName(i);
                            String attrvalue = settingsDataXML.getAttributeValue(i);

                            if (attrname.equals(SETTINGS_KEY_ATT)) {
                                key = attrvalue;
                            }
                            else if (attrname.equals(SETTINGS_VALUE_ATT)) {
                                value = attrvalue;
                            }

                        }

                        // An entry that lacks either attribute is skipped, and a later entry with
                        // the same key overwrites the earlier one.
                        if (key != null && value != null) {
                            AppConfig.s_SettingsDictionary.put(key, value);
                        }
                    }
                    break;
                }// end switch

            }// end while

        }
        catch (XmlPullParserException e) {
        }
        catch (IOException e) {
        }
    }

    /**
     * Writes each resource entry as two writeUTF strings, key then value, in Hashtable iteration
     * order. Despite the .xml suffix, the file holds this binary format, which
     * ReadPreviouslySavedSettings reads back. MODE_PRIVATE replaces any earlier file. Returns
     * false on any IOException and true otherwise.
     */
    public static boolean saveSettings(Activity act) {
        try {
            
            DataOutputStream dos = new DataOutputStream(act.openFileOutput(IAP_SAVED_SETTINGS_FILE + ".xml", Context.MODE_PRIVATE));
            
            for (String key : s_SettingsDictionary.keySet()) {
                dos.writeUTF(key);
                dos.writeUTF(s_SettingsDictionary.get(key));
            }

            dos.close();

        }
        catch (IOException e) {
            if (isDebugEnabled()) {
                Log.w(TAG, "Exception when saving settings");
                e.printStackTrace();
            }

            return false;
        }

        return true;
    }
    
    public static void ReadPreviouslySavedSettings(Activity act) {
        
        try {
            DataInputStream dis = new DataInputStream(act.openFileInput(IAP_SAVED_SETTINGS_FILE + ".xml"));

            if (isDebugEnabled()) {
                Log.d(TAG, "Reading preaviously saved settings");
            }

            // Reading stops when the file runs out: readUTF then throws EOFException, which the
            // IOException handler below catches.
            while (true) {
                String key = dis.readUTF();
                String value = dis.readUTF();
                boolean success = (key != null && value != null); 
                
                if(success) {
                    AppConfig.s_PreviouslySavedSettingsDictionary.put(key, value);
                    
                    if (isDebugEnabled()) {
                        Log.d(TAG, "key: " + key + " value: " + value);
                    }
                }
                else {
                    break;
                }
            }
            
            dis.close();
        } 
        catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Example: the resource says GOOGLE and the saved file says AMAZON. Then s_bUseRes becomes
     * false, the wrong-store flag is set and nothing is saved, so every later lookup, s_iapType
     * included, comes from the saved table and yields AMAZON. If both say GOOGLE, or no saved type
     * exists, the resource table is used and written to the file.
     */
    public static void Setup(Activity act) {
        
        if(s_bSetupCalled) {
            if (AppConfig.isDebugEnabled()) {
                Log.e(TAG, "Setup already called");
            }
            return;
        }
        
        // Set before any reading, so a second call returns at once even when this call exits early
        // below.
        s_bSetupCalled = true;

        ReadSettings(act);
        ReadPreviouslySavedSettings(act);

        // Validate IAP type
        String iapSettingStrInResFile = getSetting(s_SettingsDictionary, Setting.ID.IAP_TYPE);
        String iapSettingStrInLocalFile = getSetting(s_PreviouslySavedSettingsDictionary, Setting.ID.IAP_TYPE);
        
        IAPType iapSettingInResFile = iapSettingStrInResFile == null ? IAPType.UNDEFINED : IAPType.valueOf(iapSettingStrInResFile);
        IAPType iapSettingInLocalFile = iapSettingStrInLocalFile == null ? IAPType.UNDEFINED : IAPType.valueOf(iapSettingStrInLocalFile);

        boolean saveNewSettings = true;

        // With no iap.type in the resource, the market is disabled and Setup stops here: nothing
        // is saved, and s_iapType and s_bUseSystemMsg keep their current values.
        if (iapSettingInResFile == IAPType.UNDEFINED) {
            Log.e(TAG, "IAP Setting not found.Use disable market setting.If your setting is set to NONE,please update the file and specify the store");
            Log.e(TAG, "IApManager - Market disabled");
            s_bDisableMarket = true;
            return;
        }
        else if (iapSettingInLocalFile == IAPType.UNDEFINED) {
            s_bUseRes = true;
        }
        else {
            if (iapSettingInLocalFile == iapSettingInResFile) {
                s_bUseRes = true;
            }
            else {
                s_bUseRes = false;
                s_bUpdateFromWrongStoreDetected = true;
                // The saved copy is left as it is, so the next Setup makes the same comparison
                // against it.
                saveNewSettings = false;
            }

        }
        
        if (saveNewSettings) {
            AppConfig.saveSettings(act);
        }
        
        // From here on, reads go through s_bUseRes, so these values come from whichever table was
        // chosen above.
        String iapTypeSetting = getSetting(Setting.ID.IAP_TYPE);
        if(iapTypeSetting==null)
        {
          Log.w(AppConfig.class.getSimpleName(), "iap.type setting not found");
        }
        else
        {
          s_iapType = IAPType.valueOf(iapTypeSetting);
        }
        
        String disableMarketSetting = getSetting(Setting.ID.DISABLE_MARKET);
        if(disableMarketSetting==null)
        {
          Log.w(AppConfig.class.getSimpleName(), "disable.market setting not found");
        }
        else
        {
          // Only a case-insensitive TRUE enables the setting; any other text disables it.
          s_bDisableMarket = disableMarketSetting.equalsIgnoreCase("TRUE");
        }
        
        String alertSetting = getSetting(Setting.ID.USE_SYSTEM_MSG);
        if(alertSetting==null)
        {
          Log.w(AppConfig.class.getSimpleName(), "use.system.alert setting not found");
        }
        else
        {
          s_bUseSystemMsg = alertSetting.equalsIgnoreCase("TRUE");
        }
    }

    /**
     * Leaves s_iapType, s_bDisableMarket and s_bUseSystemMsg at their current values and does not
     * touch the saved file on disk.
     */
    public static void CleanUp() {
        s_SettingsDictionary.clear();
        s_PreviouslySavedSettingsDictionary.clear();
        s_bUseRes = true;
        s_bUpdateFromWrongStoreDetected = false;
        
        s_bSetupCalled = false;
    }

}
