/*
 * Keeps the state for an app-rating prompt in a lazily built singleton and stores it in a private
 * shared-preferences file. currentData is the working copy that getters read. Each setter changes
 * currentData and then calls saveData, which rewrites every key; restoreData reads the keys back
 * into savedData and copies them into currentData. incrementEventCount counts events and, once the
 * count reaches eventCountToPrompt, shows an AlertDialog whose buttons record the user's choice,
 * reset the count and, for yes, open the store page through sendToMarket. Failures come back as
 * NuError values and are also passed to NuCore.notifyErrorListener.
 */
package com.zenlelor.nusdk.marketrating;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.zenlelor.nusdk.core.Config;
import com.zenlelor.nusdk.core.NuBooleanCallBack;
import com.zenlelor.nusdk.core.NuCore;
import com.zenlelor.nusdk.core.NuError;
import com.zenlelor.util.LocalizedString.LocalizedStringManager;
import com.zenlelor.util.log.UtilLog;

/**
 * MarketRating counts events such as a user winning a level, so you can then prompt the user to rate your app in the market of their choice.
 * The event count and the user's choices are stored in shared preferences.
 * <p>Call <br />
 * <code>MarketRating.getInstance().incrementEventCount(activity);</code><br />
 * which shows the prompt once the count reaches the count to prompt, or call <br /><code>MarketRating.getInstance().showPrompt(activity)</code>
 * 
 */
public final class MarketRating {
    /**
     * Built on the first getInstance call; NuCore.getApplication() must already be usable then,
     * because init reads preferences.
     */
    private static MarketRating instance = null;
    /**
     * Optional veto consulted by marketRatingPromptCB; while it is null, prompts are always
     * allowed.
     */
    private NuBooleanCallBack m_MRCB = null;
    
    public static final String PREF_FILE_NAME = "PREF_FILE_MARKET_RATING";
    
    public static final String PREFKEY_WAS_RATED = "PREFKEY_WAS_RATED";
    public static final String PREFKEY_CHOSE_NO = "PREFKEY_CHOSE_NO";
    public static final String PREFKEY_CHOSE_LATER = "PREFKEY_CHOSE_LATER";
    public static final String PREFKEY_CHOSE_YES = "PREFKEY_CHOSE_YES";
    /**
     * The stored key is this string value, not the constant's name; changing any of these values
     * makes earlier saved data unreadable under the new key.
     */
    public static final String PREFKEY_EVENT_COUNT = "PREFKEY_RATING_EVENT_COUNT";
    public static final String PREFKEY_EVENTS_TO_PROMPT = "PREFKEY_EVENTS_TO_PROMPT";
    
    /**
     * savedData holds what was last written or read; currentData is what the getters return and
     * what saveData writes out.
     */
    private StateData savedData = new StateData();
    private StateData currentData = new StateData();
            
    /**
     * getStatus never returns Unknown; it only yields the other four values.
     */
    public static enum eStatus { Unknown, Normal, WasRated, ChoseNotTo, ChoseLater };

    /**
     * Set to true only when restoreData returns no error.
     */
    private boolean initialized = false;
    /**
     * A null package name and a market of Unknown mean "work it out from the activity" in
     * whichPackageName and whichMarket.
     */
    private String packNameToUse = null;
    private Config.eMarket marketToRateIn = Config.eMarket.Unknown;
    
    public PromptInfo promptInfo = new PromptInfo();
    
    /**
     * Counts open dialogs: showPrompt adds one before showing and the dismiss listener subtracts
     * one, so a second prompt is refused until the first closes.
     */
    private int promptInProgress = 0;
    
    private MarketRating(){
    }
    
    /**
     * The NuError from init is not passed on here, but restoreData has already reported any
     * failure to the error listener.
     */
    public static MarketRating getInstance() {
        if (instance == null){
            instance = new MarketRating();
            instance.init();
        }
        return instance;
    }
    
    public Object clone() throws CloneNotSupportedException {
        //no clone
        throw new CloneNotSupportedException();
    }
    /**
     * This function 'configures' things before you can use showPrompt() or sendToMarket
     * packNameToUse will be used instead of the activity's package name,
     * marketToRateIn will be used instead of detecting what store a user
     * may have downloaded the application from.
     * If you do not have special configuration needs pass in null and
     * Unknown, this is the default setting.
     * @param packNameToUse the packageName to use else if null it will pull it from the Activity
     * @param marketToRateIn configure this otherwise it will determin if from Amazon or Google
     * @return the error from restoring the saved data, or null
     */
    public NuError init(String packageNameToUse, Config.eMarket marketToRateIn){
        // Stores the overrides and then re-reads preferences, which replaces currentData with the
        // saved values.
        packNameToUse = packageNameToUse;
        this.marketToRateIn = marketToRateIn;
        return init();
    }
    
    public NuError init(){
        NuError error = restoreData();
        if (error == null){
            initialized = true;
        }else{
            return error;
        }
        return null;
    }
    
    public void setPackageNameToUse(String packageName){
        packNameToUse = packageName;
    }
    public void setMarketToRateIn(Config.eMarket whichMarket){
        marketToRateIn = whichMarket;
    }
    public void setPromptInfo(PromptInfo info){
        promptInfo = info;
    }
    
    /**
     * Get the result of the user function.
     * @return True if you should display. user takes 
     * priority if you set it to false.
     */
    protected boolean marketRatingPromptCB(){
        // A callback that returns false suppresses the dialog, and showPrompt then returns null
        // without error.
        if(m_MRCB != null){
            return m_MRCB.invoke();
        }else{
            return true;
        }
    }
    
    public void setMarketRatingPromptCallback(NuBooleanCallBack cb){
        m_MRCB = cb;
    }   
    
    /**
     * 
     * @param activity - This is the activity that the prompt is spawned from.
     */
    public NuError showPrompt(Activity activity){
        NuError returnError = null;
        // A refused prompt is both reported to the listener and returned.
        if(promptInProgress > 0){
            // Already a prompt
            returnError = new MarketRatingErrors.PromptAlreadyInProgress();
            NuCore.notifyErrorListener(returnError);
        }else if(marketRatingPromptCB() == true){
            // Counted before show so that a call made before the dismiss callback still sees the
            // dialog as open.
            promptInProgress += 1;
            AlertDialog alert = new AlertDialog.Builder(activity).create();
            alert.setTitle(LocalizedStringManager.getLocalizedString(promptInfo.title));
            alert.setMessage(LocalizedStringManager.getLocalizedString(promptInfo.messageText));
            // Each button gets its own listener holding the activity; onClick tells the buttons
            // apart by the which argument.
            alert.setButton(AlertDialog.BUTTON_POSITIVE, LocalizedStringManager.getLocalizedString(promptInfo.buttonYesCaption), new PromptDialogOnClickListener(activity));
            if(promptInfo.showButtonLater){
                alert.setButton(AlertDialog.BUTTON_NEUTRAL, LocalizedStringManager.getLocalizedString(promptInfo.buttonLaterCaption), new PromptDialogOnClickListener(activity));
            }
            alert.setButton(AlertDialog.BUTTON_NEGATIVE, LocalizedStringManager.getLocalizedString(promptInfo.buttonNoCaption), new PromptDialogOnClickListener(activity));
            // Closing by any means, whether a button or a cancel, runs this listener and frees the
            // prompt slot.
            alert.setOnDismissListener(new PromptDialogOnDismissListener(this));
            alert.show();
        }
        return returnError;
    }

    public boolean shouldPrompt(){
        eStatus status = getStatus();
        // Example: count 3 with threshold 3 and status Normal gives true; the same numbers after a
        // "later" choice give false, because the status is then ChoseLater.
        if(status == eStatus.Normal && currentData.eventCount >= currentData.eventCountToPrompt){
            return true;
        }
        return false;
    }
    
    public NuError sendToMarket(Activity activity){
        String packName = whichPackageName(activity);
        Config.eMarket market = whichMarket(activity);
        return sendToMarket(activity, packName, market);
    }
    /**
     * Unlike the three-argument form, this checks for Unknown itself and returns an InvalidMarket
     * with no message.
     */
    public NuError sendToMarket(Activity activity, String packName){
        Config.eMarket market = whichMarket(activity);
        NuError e;
        if(market == Config.eMarket.Unknown){
            e = new MarketRatingErrors.InvalidMarket();
            NuCore.notifyErrorListener(e);
            return e;
        } else {
            e = sendToMarket(activity, packName, market);
        }
        return e;
    }
    public NuError sendToMarket(Activity activity, Config.eMarket market){
        String packName = whichPackageName(activity);
        return sendToMarket(activity, packName, market);
    }
    
    /**
     * Unknown, Tmobile and Vcast are rejected; any other market builds its URI by appending the
     * package name straight onto getUrlForRating().
     */
    public NuError sendToMarket(Activity activity, String packageName, Config.eMarket market){
        NuError err = null;
        if(market == Config.eMarket.Unknown){
            err = new MarketRatingErrors.InvalidMarket("");
        } else if (market == Config.eMarket.Tmobile){
            err = new MarketRatingErrors.NotImplemented("Tmobile market is not implemented");
        } else if (market == Config.eMarket.Vcast){
            err = new MarketRatingErrors.NotImplemented("Vcast market is not implemented");
        } else {
            String q = market.getUrlForRating();
            Uri uri = Uri.parse(q + packageName);
            UtilLog.d("MARKET_RATING", "Sending to market : " + uri.toString());
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // Opens the store screen in its own task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
            // wasRated becomes true once the intent is started, whether or not the user actually
            // rates, so later incrementEventCount calls return AlreadyRated.
            err = this.setWasRated(true);
        }
        // Called even when err is null, that is, on success.
        NuCore.notifyErrorListener(err);
        return err;
    }
    
    public String whichPackageName(Activity activity){
        if (packNameToUse != null){
            return packNameToUse;
        }
        return activity.getPackageName();
    }
    
    /**
     * An explicit market set through init or setMarketToRateIn wins over detection.
     */
    public Config.eMarket whichMarket(Activity activity){
        if (marketToRateIn != Config.eMarket.Unknown){
            return marketToRateIn;
        }
        return detectInstallMarket(activity);
    }

    public static Config.eMarket detectInstallMarket(Activity activity){
        Config.eMarket market = Config.eMarket.Unknown;
        PackageManager pm = activity.getPackageManager();
        String installSource = pm.getInstallerPackageName(activity.getPackageName());
        // A null installer name gives Unknown without notifying anyone.
        if(installSource != null){
            // Matches only these three spellings, so a mixed case such as "gOOgle" falls through
            // to the unsupported branch.
            if(installSource.contains("google") ||
               installSource.contains("Google") ||
               installSource.contains("GOOGLE")){
                market = Config.eMarket.Google;
            } else if (installSource.contains("amazon") ||
                    installSource.contains("Amazon") ||
                    installSource.contains("AMAZON")){
                 market = Config.eMarket.Amazon;
            }else {
                // Any other installer is reported as unsupported and still returns Unknown.
                NuCore.notifyErrorListener(new MarketRatingErrors.InvalidMarket("The market this application was download from is not supported."));
            }
        }
        
        return market;
    }
    
    /**
     * Copies the defaults of a fresh StateData, all false, into the four choice flags and leaves
     * both counts untouched.
     */
    public NuError resetUserChoice(){
        StateData data = new StateData();
        currentData.wasRated = data.wasRated;
        currentData.choseLater = data.choseLater;
        currentData.choseNo = data.choseNo;
        currentData.choseYes = data.choseYes;
        return saveData();
    }
    
    /**
     * Clearing and re-reading leaves currentData at the StateData defaults: count 0, threshold 3
     * and no choices.
     */
    public NuError resetData(){
        wipeSavedData();
        return restoreData();
    }
    
    /**
     * Wipes the stored data completely
     */
    public void wipeSavedData(){
        SharedPreferences pref = NuCore.getApplication().getSharedPreferences(PREF_FILE_NAME, Activity.MODE_PRIVATE);
        // commit writes synchronously; its boolean result is not checked here.
        pref.edit().clear().commit();
    }
    
    /**
     * All six keys go into one editor, so one commit either stores the full state or fails as a
     * whole.
     */
    NuError saveData(){
        NuError ret = null;
        
        SharedPreferences.Editor prefEditor = NuCore.getApplication().getSharedPreferences(PREF_FILE_NAME, Activity.MODE_PRIVATE).edit();
        
        savedData.eventCount = currentData.eventCount;
        prefEditor.putInt(PREFKEY_EVENT_COUNT, savedData.eventCount);
        
        savedData.eventCount = currentData.eventCount;
        prefEditor.putInt(PREFKEY_EVENTS_TO_PROMPT, currentData.eventCountToPrompt);
        
        savedData.choseNo = currentData.choseNo;
        prefEditor.putBoolean(PREFKEY_CHOSE_NO, savedData.choseNo);
        
        savedData.choseLater = currentData.choseLater;
        prefEditor.putBoolean(PREFKEY_CHOSE_LATER, savedData.choseLater);
        
        savedData.choseYes = currentData.choseYes;
        prefEditor.putBoolean(PREFKEY_CHOSE_YES, savedData.choseYes);
        
        savedData.wasRated = currentData.wasRated;
        prefEditor.putBoolean(PREFKEY_WAS_RATED, savedData.wasRated);
        // commit returns false when the write fails; that becomes a NoStoredData error.
        if(!prefEditor.commit()){
            ret = new MarketRatingErrors.NoStoredData("Save Data Failed to Commit");
            NuCore.notifyErrorListener(ret);
        }
        return ret;
    }
    
    NuError restoreData(){
        SharedPreferences prefs = NuCore.getApplication().getSharedPreferences(PREF_FILE_NAME, Activity.MODE_PRIVATE);
        // A fresh StateData supplies the fallbacks, so on first run the values are count 0,
        // threshold 3 and all flags false.
        savedData = new StateData();
        NuError ret = null;
        try{
            savedData.eventCount = prefs.getInt(PREFKEY_EVENT_COUNT, savedData.eventCount );
            savedData.eventCountToPrompt = prefs.getInt(PREFKEY_EVENTS_TO_PROMPT, savedData.eventCountToPrompt );
            savedData.choseNo = prefs.getBoolean(PREFKEY_CHOSE_NO, savedData.choseNo);
            savedData.choseLater = prefs.getBoolean(PREFKEY_CHOSE_LATER, savedData.choseLater);
            savedData.choseYes = prefs.getBoolean(PREFKEY_CHOSE_YES, savedData.choseYes);
            savedData.wasRated = prefs.getBoolean(PREFKEY_WAS_RATED, savedData.wasRated);
            // Copied last, so a ClassCastException from a key holding another type leaves
            // currentData as it was.
            currentData.copy(savedData);
        } catch( ClassCastException e){
            e.printStackTrace();
            ret = new MarketRatingErrors.NoStoredData("Data failed to be restored to from save. Class Cast Exception.");
            NuCore.notifyErrorListener(ret);
        }
        return ret;
    }
    
    /**
     * Every setter saves at once; the returned error comes from saveData.
     */
    public NuError setWasRated(boolean wasRated){
        currentData.wasRated = wasRated;
        return saveData();
    }    
    
    public boolean getWasRated(){
    	return currentData.wasRated;
    }
    
    public NuError setChoseYes(boolean choseYes){
        currentData.choseYes = choseYes;
        return saveData();
    }
    
    public boolean getChoseYes(){
        return currentData.choseYes;
    }
    
    public NuError setChoseLater(boolean choseLater){
        currentData.choseLater = choseLater;
        return saveData();
    }
    
    public boolean getChoseLater(){
        return currentData.choseLater;
    }
    
    public NuError setChoseNo(boolean choseNo){
        currentData.choseNo = choseNo;
        return saveData();
    }
    
    boolean getChoseNo(){
        return currentData.choseNo;
    }
    
    /**
     * Example with threshold 3: count 2 becomes 3, is saved, and the prompt shows. If the dialog
     * closes with no button press, the count is not reset, so the next call makes 4, prompts again
     * and returns EventCountExceedsCountToPrompt. A "later" choice does not block counting, but it
     * does make shouldPrompt false.
     */
    public NuError incrementEventCount(Activity activity){
        NuError err = null;
        if(currentData.choseNo){
            err =  new MarketRatingErrors.UserChoseNotToRate();
            NuCore.notifyErrorListener(err);
        } else if(getWasRated()){
            err =  new MarketRatingErrors.AlreadyRated();
            NuCore.notifyErrorListener(err);
        } else {
            currentData.eventCount += 1;
            err = saveData();
            if(err != null){
                NuCore.notifyErrorListener(err);
            } else{
                // With a null activity the count still rises and is saved, but no dialog can be
                // shown.
                if(activity != null) {
                    if (currentData.eventCount >= currentData.eventCountToPrompt){
                        // The NuError from showPrompt, for example PromptAlreadyInProgress, is not
                        // passed back to the caller.
                        showPrompt(activity);
                    }
                }
                if (currentData.eventCount > currentData.eventCountToPrompt){
                    err =  new MarketRatingErrors.EventCountExceedsCountToPrompt();
                }
                // Called even when err is null.
                NuCore.notifyErrorListener(err);
            }
        }
        return err;
    }

    public NuError resetEventCount(){
        currentData.eventCount = 0;
        return saveData();
    }
    
    public int getEventCount(){
        return currentData.eventCount;
    }
    
    public NuError setEventCountToPrompt(int eventCountToPrompt){
        NuError err = null;
        currentData.eventCountToPrompt = eventCountToPrompt;
        err = saveData();
        if(err != null){
            NuCore.notifyErrorListener(err);
        } else if(eventCountToPrompt < currentData.eventCount) {
            err = new MarketRatingErrors.EventCountExceedsCountToPrompt();
            NuCore.notifyErrorListener(err);
        }
        return err;
    }
    
    public int getEventCountToPrompt(){
        return currentData.eventCountToPrompt;
    }
    
    /**
     * Order sets precedence: wasRated beats choseNo, which beats choseLater; choseYes is not
     * consulted.
     */
    public eStatus getStatus(){
        if (currentData.wasRated){
            return eStatus.WasRated;
        } else if (currentData.choseNo){
            return eStatus.ChoseNotTo;
        } else if (currentData.choseLater){
            return eStatus.ChoseLater;
        } else {
            return eStatus.Normal;
        }
    }

    /**
     * Each caption goes through LocalizedStringManager.getLocalizedString before display; the
     * BUTTON_ constants are the DialogInterface values that onClick compares.
     */
    public static class PromptInfo{
        static final int BUTTON_YES = DialogInterface.BUTTON_POSITIVE;
        static final int BUTTON_NO = DialogInterface.BUTTON_NEGATIVE;
        static final int BUTTON_LATER = DialogInterface.BUTTON_NEUTRAL;

        public String title = "Market Rating";
        public String messageText = "Would you like to rate the game?";
        
        public String buttonYesCaption = "Yes";
        public String buttonNoCaption = "No";
        
        /**
         * The neutral "later" button is added only when this is true.
         */
        public boolean showButtonLater = false;
        public String buttonLaterCaption = "Later";
    }
    
    public class PromptDialogOnClickListener implements DialogInterface.OnClickListener{
        
        Activity promptActivity = null;
        
        PromptDialogOnClickListener(Activity activity){
            promptActivity = activity;
        }
        
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Yes saves choseYes and then sendToMarket, which also sets wasRated and saves again.
            if(which == PromptInfo.BUTTON_YES){
                setChoseYes(true);
                sendToMarket(promptActivity);
            }else if (which == PromptInfo.BUTTON_NO){
                setChoseNo(true);
            }else{
                setChoseLater(true);
            }
            // Runs after every button, so a later prompt needs the full threshold of new events
            // again.
            resetEventCount();
        }
    }
    
    private class PromptDialogOnDismissListener implements DialogInterface.OnDismissListener{
        
        /**
         * The outer instance is passed in explicitly and its prompt counter is decremented through
         * it.
         */
        MarketRating parent = null;
        
        PromptDialogOnDismissListener(MarketRating parent){
            this.parent = parent;
            
        }
        
        @Override
        public void onDismiss(DialogInterface dialog) {
            parent.promptInProgress -= 1;            
        }

    }
    
    /**
     * The field defaults serve as fallbacks for restoreData and as the reset values for
     * resetUserChoice and resetData.
     */
    private static class StateData{
        public boolean wasRated = false;
        public boolean choseNo = false;
        public boolean choseLater = false;
        public boolean choseYes = false;
        public int eventCount = 0;
        public int eventCountToPrompt = 3;
        
        /**
         * Copies all six fields, including eventCountToPrompt.
         */
        public void copy(StateData from){
            wasRated = from.wasRated;
            choseNo = from.choseNo;
            choseLater = from.choseLater;
            choseYes = from.choseYes;
            eventCount = from.eventCount;
            eventCountToPrompt = from.eventCountToPrompt;
        }
    }
}
