/*
 * Runs one process-wide banner ad slot. A background thread downloads a JSON list of ad entries
 * from the AdBar server URL, then cycles through them. Each entry is shown in a RelativeLayout
 * placed inside the caller's layout, as an AdMob view, a Tapjoy display ad or a WebView loaded
 * with the entry's HTML. All state is held in static fields shared by the caller's thread, the ad
 * thread and the UI thread, and view changes are posted through handlers or runOnUiThread. init or
 * initWithOverride must run before start; stop ends the loop, after which the ad thread calls
 * reset.
 */
package com.zenlelor.nusdk.adbar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.zenlelor.nusdk.core.Config;
import com.zenlelor.nusdk.core.NuCore;
import com.zenlelor.nusdk.core.NuError;
import com.zenlelor.nusdk.tapjoy.NuTapjoy;
import com.zenlelor.util.Utils;
import com.zenlelor.util.log.UtilLog;
import com.zenlelor.util.net.WebConnection;
import com.zenlelor.util.net.WebError;
import com.tapjoy.TapjoyDisplayAdNotifier;

import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Holds only static members; the private constructor prevents instances.
 */
public final class AdBar {

    private AdBar() {

    }

    /**
     * Bit flags combined with OR for setPosition: one vertical flag (TOP or BOTTOM) plus at most
     * one horizontal flag, where neither LEFT nor RIGHT means centred. For example BOTTOM|RIGHT is
     * 2|8 = 10.
     */
    public static class AdAlign {

        public static final int TOP = 1;
        public static final int BOTTOM = 2;
        public static final int LEFT = 4;
        public static final int RIGHT = 8;
    }

    /*
     * Private static fields
     */
    private static final int ADBAR_STATE_DOWNLOADING = 0;
    /**
     * The ad thread's loop has two states. DOWNLOADING (0) does the one-time setup and the first
     * config fetch, then switches to RUN, which repeats until the loop is stopped.
     */
    private static final int ADBAR_STATE_RUN = 1;
    /**
     * Source ids found in each entry's adid. loadAd maps 3 to AdMob, ids of 100 and above to the
     * web view, and 4 to 99 to Tapjoy; any other id, 2 included, loads nothing.
     */
    private static final int AD_AdMob = 3;
    private static final int AD_TapJoy = 4;
    private static final int AD_Namco = 100;
    private static final String AD_ERROR_KEY = "x-nad-error";
    private static final String AD_GTO_KEY = "x-nad-gto";
    private static final String AD_LUAD_KEY = "x-nad-luad";
    private static final String AD_SOURCE_KEY = "x-nad-adsource";
    private static final String AD_SESSION_ID_KEY = "x-nad-sessionid";
    private static final String AD_TIMEOUT_KEY = "x-nad-timeout";
    /**
     * Banner size in unscaled units. init sets 320x50, and setSize, clampX and clampY multiply by
     * nPhoneDensity, so density 2 gives 640x100 pixels.
     */
    private static int MAX_HEIGHT = 50;
    private static int MAX_WIDTH;
    // 10 seconds;
    private static final int AD_DEFAULT_REFRESH_TIME = 10000;
    private static final int AD_iAd = 2;
    /*
     * Private static variables
     */
    private static Object userListenerLock = new Object();
    /**
     * The caller's layout that hosts adLayout; reload can swap it for another one.
     */
    private static RelativeLayout parentLayout;
    private static AdView googleAdMobView = null;
    private static AdRequest adRequest = null;
    private static View tjAdView = null;
    /**
     * Container added to parentLayout; addViewToScreen clears it before attaching the view for the
     * current ad.
     */
    private static AdLayout adLayout;
    private static WebView namcoCrossView = null;
    private static String strServerUrl = "";
    private static String strLoadedResponse = "";
    /**
     * Source of the ad being shown, or -1 when none is loaded; refreshVisibility always hides the
     * bar while it is -1.
     */
    private static int nLoadedAdType = -1;
    private static boolean bMustReloadServerConfig = true;
    private static int nErrorID = -1;
    private static int nLuad = 0;
    private static long lServerGTO = 0;
    /**
     * Time of the last successful config fetch (set in getPageBody); the RUN loop measures GTO
     * expiry from here.
     */
    private static long lGTOStartTime = System.currentTimeMillis();
    /**
     * Client GTO in milliseconds. -1 makes the RUN loop fall back to lServerGTO, and 0 (the value
     * after reset) fails the tmpGTO > 0 check, so no GTO reload happens.
     */
    private static long lClientGTO = 0;
    private static boolean bEnableGTO = false;
    /**
     * adID, adHtml and adTimeout are parallel arrays built by downloadServerConfig: index i in
     * each describes the same JSON entry, and nCurrentAdIndex points into all three.
     */
    private static Integer[] adID = null;
    private static String[] adHtml = null;
    private static Integer[] adTimeout = null;
    /**
     * -1 means no ad has been shown yet, which makes the next RUN tick rotate at once.
     */
    private static int nCurrentAdIndex = -1;
    /**
     * Milliseconds the current ad stays up: the entry's timeout times 1000, plus any load lag
     * added by stopCountingServerLag.
     */
    private static int nAdRefresh = 0;
    /**
     * Start time of the current ad. Failure callbacks set it to 0, so the elapsed time exceeds
     * nAdRefresh and the next tick rotates.
     */
    private static long lAdStart = 0;
    /**
     * While non-zero, holds the time an ad load began; the RUN loop idles until
     * stopCountingServerLag sets it back to 0.
     */
    private static long lAdLag = 0;
    /**
     * Set once any ad view has been attached; after that, config errors no longer call
     * disableAd(true).
     */
    private static boolean bLoadedAtLeastOnce = false;
    private static boolean bVisible = false;
    private static boolean bDisable = false;
    private static boolean bLoadConfigError = false;
    private static int nCurrentAdRule = 12;
    private static boolean bPauseAd = false;
    private static Thread adThread = null;
    private static boolean bAdvertAlive = true;
    /**
     * When true, the AdMob view is attached in onReceiveAd when an ad arrives instead of straight
     * away in addViewToScreen.
     */
    private static boolean bWaitForAdMobCompletion = false;
    private static boolean isEncryptionEnabled = false;
    private static WebConnection webConnection = null;
    private static WebConnection webConnectionForEvents = null;
    private static int m_nXOffset = 0;
    private static int m_nYOffset = 0;
    private static boolean bUseRelativePosition = true;
    private static boolean bDownloadedServerConfig = false;
    private static float nPhoneDensity = 1;
    private static String strServerResponse = null;
    private static Map<String, List<String>> mapServerHeaders = null;
    private static String strEncryptionKey = "";
    private static boolean bInitNamcoAd = false;
    private static boolean bInitAdMob = false;
    private static String m_adMobID = "";
    /**
     * Bound to the thread that loads this class; reset replaces it with a main-looper handler.
     */
    private static Handler mHandler = new Handler();
    private static Activity parentActivity = null;
    private static int m_nAdBarState = ADBAR_STATE_DOWNLOADING;
    /**
     * Set by stop so that the ad thread calls reset after leaving its loop.
     */
    private static boolean m_bKillAdBar = false;

    /**
     * Applies the current alignment again whenever its size changes, so margins that depend on the
     * parent's size stay correct.
     */
    public static class AdLayout extends RelativeLayout {

        Context con = null;

        public AdLayout(Context c) {
            super(c);
            con = c;
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            resetPosition();
        }
    }

    /**
     * Event types that sendEventToServer turns into the type query parameter.
     */
    private static class AdEventCode {

        private static final int SHOW = 1;
        private static final int CLICK = 2;
        private static final int ERROR = 3;
    }

    /**
     * Filled by initAdMob; checkAdMobConfiguration throws when it is empty while an AdMob view
     * exists.
     */
    private static class AdMobInfo {

        private static String UNIT_ID = null;
    }

    /**
     * Initializes the AdBar with an override for the AdMob Unit Id.
     *
     * @param Activity Activity which is used by the AdBar to operate.
     * @param RelativeLayout the layout in which the ad will be displayed
     * @param adMobID the admob id used to display admob ads.
     * @return Error string if needed; null otherwise
     */
    public static NuError initWithOverride(final Activity p_activity,
            final RelativeLayout p_adBarLayout, final String p_adMobID) {
        // Starts from the SDK-wide AdMob id; a non-null, non-empty override replaces it.
        m_adMobID = NuCore.getAdMobID();
        if (p_adMobID != null && p_adMobID.length() > 0) {
            m_adMobID = p_adMobID;
        }
        // Uses the AdBar module's server URL, phone density scaling, and NuCore's test-mode flag.
        return init(p_activity, p_adBarLayout,
                NuCore.getServerUrl(
                NuCore.getSdrKeyForModuleId(Config.eNuModule.AdBar)), true,
                NuCore.isTestMode());
    }

    /**
     * Initializes the AdBar.
     *
     * @param Activity Activity which is used by the AdBar to operate.
     * @param RelativeLayout the layout in which the ad will be displayed
     * @return Error string if needed; null otherwise
     */
    public static NuError init(final Activity p_activity,
            final RelativeLayout p_adBarLayout) {
        // Same path as initWithOverride but with no override id.
        m_adMobID = NuCore.getAdMobID();
        return init(p_activity, p_adBarLayout,
                NuCore.getServerUrl(
                NuCore.getSdrKeyForModuleId(Config.eNuModule.AdBar)), true,
                NuCore.isTestMode());
    }

    /**
     * reset runs first so that no state from an earlier session remains. Each failed check
     * replaces errTmp, so only the last problem found is reported; it is both sent to the error
     * listener and returned. On success the bar is sized, placed at the bottom and hidden, the ad
     * sources are flagged for creation, and encryption is enabled with the game key.
     */
    private static NuError init(final Activity p_activity, final RelativeLayout p_adBarLayout,
            final String p_adbarUrlLive, final boolean usePhoneAutoDensity,
            final boolean setTestMode) {
        reset();

        AdBarErrors.Initialize errTmp = null;
        UtilLog.d("NAB_DEBUG",
                "Initializing with url=" + p_adbarUrlLive + ", align=BOTTOM (Default), use auto denisity="
                + usePhoneAutoDensity);
        if (p_activity == null) {
            errTmp = new AdBarErrors.Initialize(
                    "AdBar.init : Activity is null.");
        }
        parentActivity = p_activity;

        // A new container is made on each init, using the caller layout's context.
        adLayout = new AdLayout(p_adBarLayout.getContext());
        adLayout.setBackgroundDrawable(null);

        if (p_adBarLayout == null) {
            errTmp = new AdBarErrors.Initialize(
                    "AdBar.init : Layout is null.");
        }
        parentLayout = p_adBarLayout;

        if (p_adbarUrlLive == null) {
            errTmp = new AdBarErrors.Initialize(
                    "AdBar.init : URL is null.");
        } else if (p_adbarUrlLive.length() <= 0) {
            errTmp = new AdBarErrors.Initialize(
                    "AdBar.init : URL is empty.");
        }
        strServerUrl = p_adbarUrlLive;

        MAX_WIDTH = 320;
        MAX_HEIGHT = 50;

        // Without auto density, 1 is written into the density of the display metrics object
        // returned by the context's resources, so banner sizes are used as raw pixels.
        if (!usePhoneAutoDensity) {
            nPhoneDensity = 1;
            adLayout.getContext().getResources().getDisplayMetrics().density =
                    nPhoneDensity;
        } else {
            nPhoneDensity =
                    adLayout.getContext().getResources().getDisplayMetrics().density;
        }
        // Adds adLayout to parentLayout with BOTTOM alignment; it stays hidden until the RUN loop
        // shows it.
        setAdProperties(AdAlign.BOTTOM);
        adLayout.setVisibility(View.INVISIBLE);

        // These two calls only set flags and the unit id; initializeObjects creates the actual
        // views later on the ad thread.
        initNamcoAd();
        initAdMob(setTestMode);
        // A null game key leaves encryption off (see enableEncryption).
        enableEncryption(NuCore.getGameKey());
        if (errTmp != null) {
            NuCore.notifyErrorListener(errTmp);
        }
        return errTmp;
    }

    /**
     * The flag is read by initializeObjects to decide whether to build the web view.
     */
    private static void initNamcoAd() {
        bInitNamcoAd = true;

    }

    /**
     * Reads the unit id from NuCore again and builds a new AdRequest; initializeObjects calls it
     * again before the AdMob view is created.
     */
    private static void initAdMob(final boolean bTest) {
        bInitAdMob = true;
        m_adMobID = NuCore.getAdMobID();
        if (m_adMobID == null) {
        }
        AdMobInfo.UNIT_ID = m_adMobID;
        adRequest = new AdRequest();
    }

    /***
     * This method is used to enable encryption for the AdBar. An encryption
     * key is necessary for enabling it. The key is used with a length of 16
     * characters (if it's shorter, it is padded with zeros; if it's longer,
     * it is cut to 16 characters).
     *
     * @param strKey The key used for encryption.
     */
    public static void enableEncryption(final String strKey) {

        // Null and empty keys are both reported, but only null leaves encryption off; an empty key
        // still turns it on.
        if (strKey == null) {
            NuCore.notifyErrorListener(
                    new AdBarErrors.InvalidParameter(
                    "AdBar.enableEncryption : Key is null."));

        } else if (strKey.length() <= 0) {
            NuCore.notifyErrorListener(
                    new AdBarErrors.InvalidParameter(
                    "AdBar.enableEncryption : Key is empty."));
        }

        // Only the key string is stored here; initializeEncryption cuts or pads it to 16
        // characters and gives it to the connections when the ad thread builds them.
        strEncryptionKey = strKey;
        isEncryptionEnabled = strKey != null;
    }

    /**
     * This method disables the encryption which was enabled previously. If the
     * encryption is disabled, the AdBar will not send and receive encrypted
     * data.
     */
    public static void disableEncryption() {
        // Also turns off encryption on connections that already exist. getPageBody and
        // sendEventToServer read the flag again for each request.
        isEncryptionEnabled = false;
        if (webConnection != null) {
            webConnection.enableEncryption(false);
        }
        if (webConnectionForEvents != null) {
            webConnectionForEvents.enableEncryption(false);
        }
    }

    /**
     * Start the server connection and ad loading. This method must be called
     * when the AdBar is initialized. If AdBar is already started, a
     * NuError is returned.
     *
     * @return Error string if needed; null otherwise
     */
    public static NuError start() {
        Log.d("AdBar", "NuError start");
        Log.d("AdBar", "adThread este " + adThread);
        // A new thread is created only if none exists or the previous one has finished; otherwise
        // AlreadyStarted is reported and returned.
        if (adThread == null || adThread.isAlive() == false) {
            adThread = new Thread("NuSdk.AdBar") {
                @Override
                public void run() {
                    try {
                        // Gives the ad thread a Looper of its own; Looper.loop is never called, so
                        // no messages are processed on it.
                        Looper.prepare();
                        do {
                            switch (m_nAdBarState) {
                                // Runs once per thread. It waits in 3-second steps for NuCore to
                                // finish initializing, builds connections and views, checks the
                                // configuration, and fetches the ad list if the network is up. It
                                // then moves to RUN even if the fetch failed, and RUN's empty-list
                                // branch retries.
                                case AdBar.ADBAR_STATE_DOWNLOADING:
                                    // Init Objects
                                    while (NuCore.isInitSuccessfull() == false) {
                                        try {
                                            Thread.sleep(3000);
                                        } catch (Exception ex) {
                                        }
                                    }
                                    // Blocks until the UI thread has created the ad views (see
                                    // initializeNamcoAds and initializeAdMob).
                                    initializeObjects();

                                    // VERIFY THE AD CONFIGURATION
                                    checkAdConfigurations();

                                    // DO THE NETWORKING
                                    if (Utils.isNetworkAvailable(adLayout.getContext())) {
                                        // loadServerConfig clears bDownloadedServerConfig, so the
                                        // next downloadServerConfig call fetches again.
                                        downloadServerConfig(buildUrl(strServerUrl));
                                        loadServerConfig();
                                    }

                                    m_nAdBarState = ADBAR_STATE_RUN;
                                    break;

                                // Each pass handles one tick and then sleeps: 65 ms while paused,
                                // loading or hidden, 3 s after a config error, and 250 ms
                                // otherwise.
                                case AdBar.ADBAR_STATE_RUN:

                                    if (bPauseAd == true) {
                                        try {
                                            Thread.sleep(65);
                                        } catch (Exception ex) {
                                        }
                                        break;
                                    }

                                    // When offline, the error is flagged and reported on every
                                    // tick, that is every 3 s while the network is down.
                                    if (Utils.isNetworkAvailable(adLayout.getContext()) == false) {
                                        final String errDetails = "Cannot start the AdBar because network is not available";
                                        UtilLog.i("NAB_DEBUG",
                                                "--- NO CONNECTIVITY ---");
                                        bLoadConfigError = true;
                                        NuCore.notifyErrorListener(
                                                new AdBarErrors.Network_Connection(
                                                errDetails));
                                        refreshVisibility();
                                    } else if (adID != null && adID.length != 0) {
                                        if (bLoadConfigError == true) {
                                            refreshVisibility();
                                        }
                                        bLoadConfigError = false;
                                    } else {
                                        // No ads configured: download the configuration again
                                        UtilLog.i("NAB_DEBUG",
                                                "--- BAD HEADERS ---");
                                        // Reads the URL from NuCore again and clears the
                                        // downloaded flag so that a real fetch happens.
                                        bLoadConfigError = true;
                                        strServerUrl = NuCore.getServerUrl(
                                                NuCore.getSdrKeyForModuleId(Config.eNuModule.AdBar));
                                        bDownloadedServerConfig = false;
                                        downloadServerConfig(buildUrl(strServerUrl));
                                        loadServerConfig();
                                    }
                                    // Until an ad has loaded at least once, a config error also
                                    // disables the bar; either way the loop waits 3 s before
                                    // trying again.
                                    if (bLoadConfigError == true) {
                                        if (bLoadedAtLeastOnce == false) {
                                            disableAd(true);
                                        }
                                        try {
                                            Thread.sleep(3000);
                                        } catch (Exception ex) {
                                        }
                                        break;
                                    }
                                    // A non-zero lag means an AdMob or web view load is still
                                    // pending; rotation waits for its callback.
                                    if (lAdLag != 0) {
                                        try {
                                            Thread.sleep(65);
                                        } catch (Exception ex) {
                                        }
                                        break;
                                    }
                                    // A hidden bar keeps the loop idle without rotating ads.
                                    if (bVisible == false) {
                                        try {
                                            Thread.sleep(65);
                                        } catch (Exception ex) {
                                        }
                                        break;
                                    }
                                    // REACHES HERE ONLY IF (bLoadConfigError==false &&
                                    // lAdLag==0 && bVisible==true)
                                    disableAd(false);
                                    // Posted to the UI thread because view hierarchy changes must
                                    // happen there.
                                    if (adLayout.isShown() == false) {
                                        mHandler.post(new Runnable() {
                                            public void run() {
                                                parentLayout.bringChildToFront(
                                                        adLayout);
                                            }
                                        });
                                    }
                                    // Rotates when nothing is shown yet or the current ad's time
                                    // is used up. For example, timeout 15 with an 800 ms load
                                    // gives 15800 ms. The index wraps, so with 3 entries 2 becomes
                                    // 0. If a downloaded list is shorter than the old one, a
                                    // larger index is reduced modulo its length, so 5 with 3
                                    // entries becomes 2.
                                    if (nCurrentAdIndex == -1 || (System.currentTimeMillis() - lAdStart) > nAdRefresh) {
                                        nCurrentAdIndex++;
                                        if (nCurrentAdIndex == adID.length) {
                                            nCurrentAdIndex = 0;
                                        } else {
                                            nCurrentAdIndex %=
                                                    adID.length;
                                        }
                                        runAds();
                                    } else if (bEnableGTO == true) {
                                        long tmpGTO = 0;
                                        if (lClientGTO != -1) {
                                            tmpGTO = lClientGTO;
                                        } else {
                                            tmpGTO = lServerGTO;
                                        }
                                        if (tmpGTO > 0) {
                                            if ((System.currentTimeMillis() - lGTOStartTime) > tmpGTO) {
                                                UtilLog.d("NAB_DEBUG",
                                                        "GTO expired");
                                                loadServerConfig();
                                                runAds();
                                            }
                                        }
                                    }
                                    try {
                                        Thread.sleep(250);
                                    } catch (Exception ex) {
                                    }
                                    break;
                            }
                        } while (bAdvertAlive);
                        // stop clears bAdvertAlive to end the loop and sets m_bKillAdBar, so reset
                        // runs here on the ad thread; this is why reset builds a handler on the
                        // main looper.
                        if (m_bKillAdBar) {
                            m_bKillAdBar = false;
                            reset();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        UtilLog.e("NAB_DEBUG", "AdBar FAILED: "
                                + ex.getMessage());
                    }
                }
            };
            adThread.start();
        } else {
            // Ignoring request for starting the AdBar - AdBar already created
            final AdBarErrors.AlreadyStarted errAlreadyStarted =
                    new AdBarErrors.AlreadyStarted(
                    "Ignoring request to start the AdBar.");
            NuCore.notifyErrorListener(errAlreadyStarted);
            return errAlreadyStarted;
        }
        return null;
    }

    /**
     * Stops the AdBar. In order to start it again, the {@link #start()} method
     * must be called again.
     */
    public static void stop() {
        // Only sets flags; the thread exits after finishing its current sleep or tick, while the
        // layout is hidden at once.
        bAdvertAlive = false;
        m_bKillAdBar = true;
        if (adLayout != null) {
            adLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Sets the visibility of the AdBar. This method can be called any time
     * after the {@link #init(Activity, RelativeLayout)} method is called.
     *
     * @param visible If this param is true, the AdBar will be set visible;
     * otherwise, it will be set invisible.
     */
    public static void setAdVisible(final boolean visible) {
        // bVisible is read by the RUN loop and by refreshVisibility. Showing the bar also sets
        // bWaitForAdMobCompletion, so the AdMob view is attached only after a new ad arrives.
        bVisible = visible;
        if (bVisible == true) {
            bWaitForAdMobCompletion = true;
        }
        refreshVisibility();
        // Thread handling applies only in RUN state. Clearing m_bKillAdBar here means a pending
        // stop ends the loop without calling reset; showing the bar with no thread calls start.
        if (m_nAdBarState == ADBAR_STATE_RUN) {
            m_bKillAdBar = false;
            if (visible == false) {
                if (adThread == null) {
                    bAdvertAlive = false;
                    try {
                        adThread.join();
                    } catch (Exception ex) {
                        UtilLog.d("NAB_DEBUG",
                                "Exception at adThread.join()");
                    }
                    adThread = null;
                }
                Log.d("AdBar", "Setting the AdBar to null");
            } else {
                if (adThread == null) {
                    start();
                } // else we are already started
            }
        }
    }

    /**
     * Pauses advertising for the AdBar.
     *
     * @param pause Set to true if you wish to pause advertising; set to false
     * to unpause advertising.
     */
    public static void pauseAdvert(final boolean pause) {
        // The RUN loop reads this on each tick; while paused it sleeps in 65 ms steps without
        // rotating. reload always clears it.
        bPauseAd = pause;
    }

    /**
     * Returns the visibility of the AdBar.
     *
     * @return Return true if AdBar is visible. Returns false if AdBar is
     * invisible or if called before the AdBar is initialized.
     */
    public static boolean isAdVisible() {
        // Reads the actual view visibility, which refreshVisibility updates asynchronously, so the
        // result may lag behind setAdVisible.
        if (adLayout == null
                || adLayout.getVisibility() != View.VISIBLE) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Returns the height of the AdBar.
     *
     * @return The height of the Advert. -1 is returned if this method is
     * called before the adLayout object is initialized.
     */
    public static int getAdHeight() {
        // View.getHeight is 0 until the first layout pass, so a value of 0 can appear even after
        // init.
        if (adLayout == null) {
            return -1;
        } else {
            return adLayout.getHeight();
        }
    }

    /**
     * Returns the width of the AdBar.
     *
     * @return The width of the Advert. -1 is returned if this method is called
     * before the adLayout object is initialized.
     */
    public static int getAdWidth() {
        if (adLayout == null) {
            return -1;
        } else {
            return adLayout.getWidth();
        }
    }

    /**
     * Absolute placement. The offsets are stored so that setAdProperties and resetPosition can
     * apply them again. The vertical offset becomes the top or bottom margin, and the horizontal
     * offset becomes the left or right margin, or a shift from the centre when no horizontal flag
     * is set.
     */
    public static void setPosition(int iX, int iY, int iPar) {
        bUseRelativePosition = false;
        nCurrentAdRule = iPar;
        RelativeLayout.LayoutParams lp =
                new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        m_nXOffset = iX;
        m_nYOffset = iY;
        final RelativeLayout.LayoutParams finallp;
        int nTop = 0;
        int nBottom = 0;
        int nLeft = 0;
        int nRight = 0;

        // keep the ad inside the limits of the parent layout
        iX = clampX(iX, parentLayout);
        iY = clampY(iY, parentLayout);

        // TOP wins when both vertical bits are set; with neither set, an InvalidParameter is
        // reported and layout continues without a vertical rule.
        if ((iPar & AdAlign.TOP) != 0) {
            lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            nTop = iY;
        } else if ((iPar & AdAlign.BOTTOM) != 0) {
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            nBottom = iY;
        } else {
            NuCore.notifyErrorListener(
                    new AdBarErrors.InvalidParameter(
                    "alignement code= " + iPar));
        }
        if ((iPar & AdAlign.LEFT) != 0) {
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            nLeft = iX;
        } else if ((iPar & AdAlign.RIGHT) != 0) {
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            nRight = iX;
        } else {
            // Centres with a left margin. For example, a parent 720 px wide at density 2 gives 360
            // - 640/2 + iX = 40 + iX.
            float nCenter = 0;
            if (parentLayout != null) {
                nCenter = parentLayout.getWidth() / 2.0F;
            }
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            nLeft = (int) (nCenter - (MAX_WIDTH * nPhoneDensity) / 2 + iX);
        }
        lp.setMargins(nLeft, nTop, nRight, nBottom);
        finallp = lp;
        // Posted so that the view changes run on the UI thread. setSize comes after addView
        // because it edits the params that addView installs.
        if (parentLayout != null) {
            parentLayout.post(new Runnable() {
                public void run() {
                    if (parentLayout != null && adLayout != null) {
                        parentLayout.removeView(adLayout);
                        parentLayout.addView(adLayout, finallp);
                    }
                    setSize(MAX_WIDTH, MAX_HEIGHT);
                }
            });
        }
    }

    /**
     * Moves x left just enough that x plus the scaled width fits in the parent. For example, a
     * parent 480 wide at density 1.5 (banner 480) with x = 30 gives 0. x is never increased, a
     * negative x is left as is, and a null container returns x unchanged.
     */
    private static int clampX(int x, ViewGroup containingView) {
        if (containingView != null) {
            int parentWidth = containingView.getWidth();

            if (x + MAX_WIDTH * nPhoneDensity > parentWidth) {
                x -= (x + MAX_WIDTH * nPhoneDensity - parentWidth);
            }
        }
        return x;
    }

    /**
     * Same rule vertically. For example, a parent 100 high at density 2 (banner 100) with y = 20
     * gives y = 0.
     */
    private static int clampY(int y, View containingView) {
        if (containingView != null) {
            int parentHeight = containingView.getHeight();

            if (y + MAX_HEIGHT * nPhoneDensity > parentHeight) {
                y -= (y + MAX_HEIGHT * nPhoneDensity - parentHeight);
            }
        }

        return y;
    }

    /**
     * The the position of the AdBar on the screen.
     *
     * @param align AdAlign value indicating where the Ad should be placed on
     * the screen.
     */
    public static void setPosition(final int iPar) {
        // Relative placement using layout rules only, with no margins. Unlike the absolute version
        // it changes views directly on the calling thread, and parentLayout must already be set.
        bUseRelativePosition = true;
        nCurrentAdRule = iPar;
        final RelativeLayout.LayoutParams lp =
                new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        if ((iPar & AdAlign.TOP) != 0) {
            lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        } else if ((iPar & AdAlign.BOTTOM) != 0) {
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        } else {
            NuCore.notifyErrorListener(
                    new AdBarErrors.InvalidParameter(
                    "alignement code= " + iPar));
        }
        if ((iPar & AdAlign.LEFT) != 0) {
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        } else if ((iPar & AdAlign.RIGHT) != 0) {
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        } else {
            lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        }
        // Removing the view first lets it be added back with the new params and keeps a single
        // parent.
        parentLayout.removeView(adLayout);
        parentLayout.addView(adLayout, lp);
        // Applied after addView so that it edits the params just installed.
        setSize(MAX_WIDTH, MAX_HEIGHT);
    }

    /**
     * Edits the existing layout params in place, scaling by density. For example, 320x50 at
     * density 1.5 becomes 480x75 pixels.
     */
    private static void setSize(int nWidth, int nHeight) {
        if (adLayout != null && adLayout.getLayoutParams() != null) {
            adLayout.getLayoutParams().width =
                    (int) (nWidth * nPhoneDensity);
            adLayout.getLayoutParams().height =
                    (int) (nHeight * nPhoneDensity);
        }
    }

    /**
     * Enables or disables GTO for the AdBar. GTO is disabled by default.
     *
     * @param bEnable Set to true to enable GTO; set it false to disable GTO.
     */
    public static void enableGto(boolean bEnable) {
        bEnableGTO = bEnable;
    }

    /**
     * Sets the GTO value on the client side.
     *
     * @param nSeconds The GTO value sent by server will be overwritten by this
     * value. The value you input must be in seconds.
     */
    public static void setClientGto(final int nSeconds) {
        // Converts seconds to milliseconds; the product is computed as int before being stored in
        // the long. 0 turns the GTO check off.
        lClientGTO = nSeconds * 1000;
    }

    /**
     * Reset the client side GTO value. The value set by client will be deleted.
     */
    public static void resetClientGto() {
        // -1 makes the RUN loop use lServerGTO instead.
        lClientGTO = -1;
    }

    /**
     * Reloads the AdBar into another layout. This only has an effect if the
     * AdBar is running and the layout differs from the current one.
     *
     * @param pRelativeLayout In this param, you have to pass the layout in
     * which the ad will be displayed.
     */
    public static void reload(final RelativeLayout pRelativeLayout) {
        // Always unpauses. The view moves only if the bar is running and the layout differs:
        // adLayout is taken out of its current RelativeLayout parent, and setAdProperties adds it
        // to the new one with the current alignment.
        bPauseAd = false;
        if (isRunning() && parentLayout != pRelativeLayout) {
            if (adLayout.getParent() instanceof RelativeLayout) {
                ((RelativeLayout) adLayout.getParent()).removeView(
                        adLayout);
            }
            parentLayout = pRelativeLayout;
            setAdProperties(nCurrentAdRule);
        }
    }

    /**
     * Applies the current alignment to the AdBar again.
     */
    public static void resetPosition() {
        // Also called from AdLayout.onSizeChanged, so any size change places the bar again.
        if (adLayout != null) {
            setAdProperties(nCurrentAdRule);
        }
    }

    /**
     * Returns if the AdBar is running
     *
     * @return Return true if AdBar is running; false if AdBar is stopped or
     * not started yet
     */
    public static boolean isRunning() {
        boolean rez = (adThread != null && adThread.isAlive() == true)
                ? true
                : false;
        return rez;
    }

    /**
     * A short-lived thread posts the update to parentLayout's queue, so the caller never blocks
     * and the view changes on the UI thread. The flags are read when the runnable runs, not when
     * this is called. The bar shows only with an ad loaded, bVisible true, not disabled, and no
     * config error.
     */
    private static void refreshVisibility() {
        new Thread() {
            public void run() {
                if (parentLayout != null) {
                    parentLayout.post(new Runnable() {
                        public void run() {
                            if (adLayout != null) {
                                if (nLoadedAdType == -1) {
                                    adLayout.setVisibility(View.INVISIBLE);
                                } else {
                                    adLayout.setVisibility((
                                            (bVisible && !bDisable && !bLoadConfigError))
                                            ? View.VISIBLE
                                            : View.INVISIBLE);
                                }
                            }
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * Skipped while bDownloadedServerConfig is true. It expects a JSON array of objects with
     * string fields adid, html and timeout; for example, [{"adid":"3","html":"","timeout":"30"}]
     * gives adID [3], adHtml [""] and adTimeout [30].
     */
    private static void downloadServerConfig(final String strReq) {
        if (bDownloadedServerConfig == false) {
            UtilLog.i("NAB_DEBUG",
                    "Download server configuration from server");
            strServerResponse = getPageBody(strReq);
            JSONArray jarray = null;
            UtilLog.i("NAB_DEBUG", "url: " + strReq);
            UtilLog.i("NAB_DEBUG", "StrServerResponse: "
                    + strServerResponse);
            UtilLog.i("NAB_DEBUG", "PARSED RESPONSE: ");
            try {
                jarray = new JSONArray(strServerResponse);
                adID = new Integer[jarray.length()];
                adHtml = new String[jarray.length()];
                adTimeout = new Integer[jarray.length()];
                for (int i = 0; i < jarray.length(); i++) {

                    adID[i] =
                            Integer.valueOf(jarray.getJSONObject(
                            i).getString("adid").toString());
                    adHtml[i] =
                            "" + jarray.getJSONObject(
                            i).getString("html").toString();
                    adTimeout[i] =
                            Integer.valueOf(jarray.getJSONObject(
                            i).getString("timeout").toString());
                    UtilLog.i("NAB_DEBUG", "adid: " + adID[i]
                            + " html: " + adHtml[i]
                            + " timeout: " + adTimeout[i]);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Set even when parsing failed, so the body counts as downloaded until
            // loadServerConfig clears the flag.
            bDownloadedServerConfig = true;
        }
    }

    private static void loadServerConfig() {
        UtilLog.d("NAB_DEBUG", "Load server configuration");
        strLoadedResponse = strServerResponse;
        bDownloadedServerConfig = false;
    }

    /**
     * Refreshes visibility first, then starts loading the entry at nCurrentAdIndex.
     */
    private static void runAds() {
        refreshVisibility();
        loadAd();
    }

    /**
     * Runs on mHandler's thread. It clears the container and attaches the view for nLoadedAdType,
     * and marks that an ad has loaded at least once, so later config errors no longer disable the
     * bar.
     */
    private static void addViewToScreen() {
        mHandler.post(new Runnable() {
            public void run() {
                try {
                    bLoadedAtLeastOnce = true;
                    adLayout.removeAllViews();

                    // The lag timer starts before loadAd, so the RUN loop holds rotation until
                    // onReceiveAd or onFailedToReceiveAd stops it.
                    if (nLoadedAdType == AdBar.AD_AdMob) {
                        if (bWaitForAdMobCompletion == false) {
                            adLayout.addView(googleAdMobView,
                                    new ViewGroup.LayoutParams(
                                    ViewGroup.LayoutParams.FILL_PARENT,
                                    ViewGroup.LayoutParams.FILL_PARENT));
                            UtilLog.i("NAB_DEBUG", "ADD ADMOB IN View");
                        }
                        UtilLog.i("NAB_DEBUG", "LOAD AD");
                        startCountingServerLag();
                        googleAdMobView.loadAd(adRequest);
                    } else if (nLoadedAdType == AdBar.AD_TapJoy) {
                        if (!NuTapjoy.isTapjoyEnabled()) {
                            NuTapjoy.initTapjoy(parentActivity);
                        }
                        NuTapjoy.getTapjoy().getDisplayAd(
                                new TapjoyDisplayAdNotifier() {

                                    @Override
                                    public void getDisplayAdResponse(View view) {
                                        tjAdView = view;
                                        mHandler.post(
                                                new Runnable() {
                                            public void run() {
                                                if (nLoadedAdType == AdBar.AD_TapJoy) {
                                                    adLayout.addView(
                                                            tjAdView, new ViewGroup.LayoutParams(
                                                            ViewGroup.LayoutParams.FILL_PARENT,
                                                            ViewGroup.LayoutParams.FILL_PARENT));
                                                }
                                            }
                                        });
                                    }

                                    @Override
                                    public void getDisplayAdResponseFailed(
                                            String error) {
                                        lAdStart = 0;
                                    }
                                });
                    } else if (nLoadedAdType == AdBar.AD_Namco) {
                        // short delay before adding the web view
                        try {
                            Thread.sleep(65);
                        } catch (Exception ex) {
                        }
                        adLayout.addView(namcoCrossView,
                                new ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.FILL_PARENT,
                                ViewGroup.LayoutParams.FILL_PARENT));
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Makes a synchronous request on the calling thread and returns null on any error. Headers are
     * recorded and the GTO clock is restarted only when the request succeeds; the do/while(false)
     * runs exactly once.
     */
    private static String getPageBody(final String strUrl) {
        String strBuff = null;
        try {
            webConnection.addUniteInitHeader();
            webConnection.enableEncryption(isEncryptionEnabled);

            webConnection.sendRequest(strUrl);

            do {
                webConnection.waitForServerResponse();
            } while (false);

            if (webConnection.getError() == WebError.NO_ERROR) {
                mapServerHeaders = webConnection.getResponseHeaders();
                lGTOStartTime = System.currentTimeMillis();
                strBuff = webConnection.getResponseBody();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return strBuff;
    }

    /**
     * Builds the URL from the ServerEvents module URL, the type parameter and the ad id. For
     * example, SHOW with id 3 appends "?type=NAB.AD_SHOWN&values[adid]=3". Nothing is sent when
     * the event connection has not been built, and the result callback does nothing.
     */
    private static void sendEventToServer(final int adEvent, final int adID) {

        //Build the event url
        String strUrl =
                NuCore.Servers.getServerUrl(
                NuCore.getSdrKeyForModuleId(Config.eNuModule.ServerEvents));

        if (webConnectionForEvents != null) {
            switch (adEvent) {
                case AdEventCode.SHOW:
                    strUrl += "?type=NAB.AD_SHOWN";
                    break;

                case AdEventCode.CLICK:
                    strUrl += "?type=NAB.AD_CLICKED";
                    break;
                case AdEventCode.ERROR:
                    strUrl += "?type=NAB.AD_FAILED";
                    break;
                default:
                    break;
            }

            webConnectionForEvents.enableEncryption(isEncryptionEnabled);
            webConnectionForEvents.addUniteInitHeader();

            webConnectionForEvents.sendRequest(
                    strUrl + String.format("&values[adid]=%d", adID),
                    new WebConnection.WebConnectionCallBack() {
                        public void connectionComplete(int p_WebError) {
                        }
                    });
        }

    }

    /**
     * The dispatch runs on the UI thread. Each pass of the loop reads the current entry's id and
     * every matching branch returns, so the first pass decides. For example, 150 loads the web
     * view and 57 loads Tapjoy.
     */
    private static void loadAd() {
        if (parentActivity != null && adID[nCurrentAdIndex] != null
                && adHtml[nCurrentAdIndex] != null) {
            parentActivity.runOnUiThread(new Runnable() {
                public void run() {
                    for (int i = 0; i < adID.length; i++) {
                        final int nAdSourceID = adID[nCurrentAdIndex];
                        switch (nAdSourceID) {
                            case AdBar.AD_AdMob:

                                loadAdMobConfiguration();
                                return;
                            case AdBar.AD_iAd:
                                break;
                        }
                        if (!(nAdSourceID < AdBar.AD_Namco)) { // NAMCO - CROSS - ID
                            loadNamcoBarConfiguration();
                            return;
                        }

                        if (!(nAdSourceID < AdBar.AD_TapJoy)) { // TapJoy- ID
                            loadTapJoyAd();
                            return;
                        }
                    }
                }
            });
        }
    }

    /**
     * With no AdMob view nothing changes and lAdStart keeps its old value, so the next tick tries
     * to rotate again.
     */
    private static void loadAdMobConfiguration() {
        if (googleAdMobView != null) {
            nLoadedAdType = AdBar.AD_AdMob;
            addViewToScreen();
            setAdStart();
        }
    }

    private static void loadTapJoyAd() {
        nLoadedAdType = AdBar.AD_TapJoy;
        addViewToScreen();
        setAdStart();
    }

    /**
     * Needs the web view and non-empty HTML for the current entry. It sets a session cookie on the
     * AdBar server's domain, clears the view's cache and history, and loads the HTML. The base URL
     * does not start with "http", so onPageStarted lets that first load through.
     */
    private static void loadNamcoBarConfiguration() {
        if (namcoCrossView != null && adHtml[nCurrentAdIndex] != null
                && adHtml[nCurrentAdIndex].compareTo("") != 0) {
            UtilLog.i("NAB_DEBUG", "--- load namco cross config ---");

            nLoadedAdType = AdBar.AD_Namco;

            Cookie cookieSessionId = new BasicClientCookie("UNITE_SESSID_" + NuCore.getGameId(), NuCore.getSessionId());

            CookieSyncManager.createInstance(adLayout.getContext());
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setCookie(Utils.getServerDomain(
                    NuCore.Servers.getServerUrl(NuCore.getSdrKeyForModuleId(Config.eNuModule.AdBar))),
                    cookieSessionId.getName() + "=" + cookieSessionId.getValue());

            namcoCrossView.clearCache(true);
            namcoCrossView.clearHistory();

            namcoCrossView.loadDataWithBaseURL("empty://url",
                    adHtml[nCurrentAdIndex], "text/html", "utf-8", null);
            setAdStart();
        }
    }

    /**
     * The entry's timeout is in seconds; 30 gives 30000 ms. A missing array or a null slot throws,
     * and the default of 10000 ms is used instead.
     */
    private static void setAdStart() {
        try {
            nAdRefresh = adTimeout[nCurrentAdIndex] * 1000;
        } catch (Exception e1) {
            nAdRefresh = AD_DEFAULT_REFRESH_TIME;
            e1.printStackTrace();
        }
        lAdStart = System.currentTimeMillis();
    }

    /**
     * Reuses whichever setPosition form was used last; the absolute form applies the stored
     * offsets again.
     */
    private static void setAdProperties(int iPar) {
        if (bUseRelativePosition) {
            setPosition(iPar);
        } else {
            setPosition(m_nXOffset, m_nYOffset, iPar);
        }
        adLayout.setBackgroundDrawable(null);
    }

    /**
     * Appends a query string, so the base URL is expected to have none; for example, ".../ad"
     * becomes ".../ad?ca=0&json=1".
     */
    private static String buildUrl(String strBaseUrl) {
        return strBaseUrl + "?ca=0&json=1";
    }

    /**
     * URL-encodes only when encryption is off; with encryption on the string is returned
     * unchanged.
     */
    private static String prepareStringForWeb(String str) {
        if (isEncryptionEnabled) {
            return str;
        }
        return URLEncoder.encode(str);
    }

    /**
     * A missing view is only logged; the only failure is an AdMob view with an empty unit id,
     * which throws and ends the ad thread.
     */
    private static void checkAdConfigurations() throws AdBarException {
        checkNamcoBarConfiguration();
        checkAdMobConfiguration();
    }

    private static void checkNamcoBarConfiguration() throws AdBarException {
        if (namcoCrossView == null) {
            UtilLog.w("NAB_DEBUG", "NamcoBar is disabled!");
        }
    }

    private static void checkAdMobConfiguration() throws AdBarException {
        if (googleAdMobView == null) {
            UtilLog.w("NAB_DEBUG", "AdMob is disabled!");
        } else if (AdMobInfo.UNIT_ID == null
                || AdMobInfo.UNIT_ID == "") {
            throw new AdBarException("Bad configuration for AdMob");
        }
    }

    /**
     * Returns true whenever any active network info exists, without checking whether it is
     * connected.
     */
    private static boolean isNetworkAvailable() {
        ConnectivityManager connMgr = (ConnectivityManager) adLayout.getContext().getSystemService(
                android.content.Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = connMgr.getActiveNetworkInfo();
        if (netInfo == null) {
            return false;
        }
        return true;
    }

    /**
     * Stores the flag and then updates the view asynchronously through refreshVisibility.
     */
    private static void disableAd(boolean disable) {
        bDisable = disable;
        refreshVisibility();
    }

    /**
     * Stores the start timestamp; while it is non-zero the RUN loop does not rotate.
     */
    private static void startCountingServerLag() {
        lAdLag = System.currentTimeMillis();
    }

    /**
     * Turns the start time into elapsed time and adds it to the display time, so loading does not
     * shorten an ad's time on screen. For example, start at 1000 and stop at 1800 adds 800 ms. If
     * the timer was not running, 0 is added. Setting it back to 0 releases the RUN loop.
     */
    private static void stopCountingServerLag() {
        if (lAdLag != 0) {
            lAdLag = System.currentTimeMillis() - lAdLag;
        }

        nAdRefresh += lAdLag;
        UtilLog.d("NAB_DEBUG", "adLag: " + lAdLag);
        UtilLog.d("NAB_DEBUG", "refresh: " + nAdRefresh);
        lAdLag = 0;
    }

    /**
     * Runs on the ad thread. It builds both connections, creates the web view and the AdMob view
     * on the UI thread and waits for each, applies encryption, and then copies the web view's
     * User-Agent into both connections on the UI thread. That last step needs namcoCrossView to
     * exist, which is only the case when bInitNamcoAd was set.
     */
    private static void initializeObjects() {
        webConnection = new WebConnection();
        webConnectionForEvents = new WebConnection();

        webConnection.setProtocolProperties(NuCore.getGameId() + "");
        webConnectionForEvents.setProtocolProperties(NuCore.getGameId() + "");

        if (bInitNamcoAd) {
            initializeNamcoAds();
        }

        initAdMob(true);
        UtilLog.i("NAB DEBUG", "AdMobInfo.UNIT_ID: " + AdMobInfo.UNIT_ID);

        if(bInitAdMob == true) {
            initializeAdMob();
        }
        initializeEncryption();
        String strAds = "";
        if (namcoCrossView != null) {
            strAds += "NamcoBar" + ", ";
        }
        if (googleAdMobView != null) {
            strAds += "AdMob" + "";
        }
        if (strAds.endsWith(", ")) {
            strAds = strAds.substring(0, strAds.length() - 2);
        }
        UtilLog.i("NAB_DEBUG", "*** adView Properties ***");
        UtilLog.i("NAB_DEBUG", "Enabled ads: " + strAds);

        parentActivity.runOnUiThread(new Runnable() {
            public void run() {
                webConnection.addHeader("User-Agent",
                        namcoCrossView.getSettings().getUserAgentString());
                webConnectionForEvents.addHeader("User-Agent",
                        namcoCrossView.getSettings().getUserAgentString());
            }
        });

    }

    /**
     * Posts the WebView creation and polls every 500 ms until the field is set. It must not run on
     * the thread behind mHandler, because the posted work could never run while that thread is
     * blocked here.
     */
    private static void initializeNamcoAds() {
        UtilLog.i("NAB_DEBUG", "Initializng Namco Ads");
        mHandler.post(new Runnable() {
            public void run() {
                namcoCrossView = new WebView(adLayout.getContext());
                namcoCrossView.setWebViewClient(new WebViewClient() {
                    // URLs on any host but one fixed host are loaded in this same view and
                    // reported as handled; the fixed host is left to the default handling.
                    public boolean shouldOverrideUrlLoading(WebView view,
                            String url) {
                        boolean rez = false;
                        UtilLog.d("NAB_DEBUG", "overriding url loading");
                        UtilLog.d("NAB_DEBUG", "shouldOverrideUrlLoading url=" + url);

                        Uri clicked = Uri.parse(url);

                        if (clicked.getHost().equals("www.special-host123.com") == false) {
                            rez = true;
                            view.loadUrl(url);
                        }
                        return rez;
                    }

                    @Override
                    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                        super.onReceivedError(view, errorCode, description, failingUrl);
                        UtilLog.i("NAB_DEBUG", "ERROR on receiving from server in webview: " + errorCode);
                    }

                    @Override
                    public void onPageStarted(WebView view, String url, Bitmap favicon) {
                        super.onPageStarted(view, url, favicon);
                        UtilLog.i("NAB_DEBUG", "Namco cross view - page started with url: " + url);
                        // Starts the lag timer so the RUN loop waits until onPageFinished stops
                        // it.
                        startCountingServerLag();

                        // An http(s) URL that lacks a fixed marker string is opened through an
                        // ACTION_VIEW intent, and the view reloads the current entry's HTML so the
                        // banner stays in place.
                        if (url != null && url.contains("namcowireless") == false
                                && url.startsWith("http")) {
                            UtilLog.i("NAB_DEBUG", "onPageStarted Starting intent" + url);
                            Intent i = new Intent("android.intent.action.VIEW",
                                    Uri.parse(url));
                            view.getContext().startActivity(i);
                            namcoCrossView.loadDataWithBaseURL("empty://url", adHtml[nCurrentAdIndex], "text/html", "utf-8", null);
                        }
                        UtilLog.i("NAB_DEBUG", "Replaced - page started with url: " + url);

                    }

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        super.onPageFinished(view, url);
                        UtilLog.i("NAB_DEBUG", "Namco cross view - page finished with url: " + url);
                        // Stops the lag timer and then attaches the view, so the ad's time on
                        // screen is counted from here.
                        stopCountingServerLag();
                        addViewToScreen();
                    }
                });
                // The scale is a percentage that follows density; at 1.5 it is 150.
                namcoCrossView.setInitialScale((int) (100 * nPhoneDensity));
                namcoCrossView.setVerticalScrollBarEnabled(false);
                namcoCrossView.setHorizontalScrollBarEnabled(false);
                namcoCrossView.getSettings().setLayoutAlgorithm(
                        WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
            }
        });
        
        while(namcoCrossView == null) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException ex) {
            }
        }
        
        UtilLog.d("NAB_DEBUG", "namcoCrossView is OK");
    }

    /**
     * Same pattern as initializeNamcoAds: the view is created on mHandler's thread while this
     * thread polls every 500 ms.
     */
    private static void initializeAdMob() {
        UtilLog.i("NAB_DEBUG", "Initializng Google AdMob");
        mHandler.post(new Runnable() {
            public void run() {
                googleAdMobView = new com.google.ads.AdView(parentActivity,
                        AdSize.BANNER, AdMobInfo.UNIT_ID);
                googleAdMobView.setAdListener(new AdListener() {
                    @Override
                    public void onReceiveAd(Ad ad) {
                        UtilLog.i("NAB_DEBUG", "AdMob view - onReceiveAd");
                        // Reports a SHOW event with source id 3; the view is attached here only
                        // when addViewToScreen skipped it because bWaitForAdMobCompletion was set.
                        sendEventToServer(AdEventCode.SHOW, 3);
                        stopCountingServerLag();
                        if (bWaitForAdMobCompletion) {
                            adLayout.addView(googleAdMobView, new ViewGroup.LayoutParams(
                                    ViewGroup.LayoutParams.FILL_PARENT,
                                    ViewGroup.LayoutParams.FILL_PARENT));
                            bWaitForAdMobCompletion = false;
                        }
                    }

                    @Override
                    public void onPresentScreen(Ad arg0) {
                        UtilLog.i("NAB_DEBUG", "AdMob view - onPresentScreen");
                        sendEventToServer(AdEventCode.CLICK, 3);
                    }

                    @Override
                    public void onLeaveApplication(Ad arg0) {
                        UtilLog.i("NAB_DEBUG", "AdMob view - onLeaveApplication");
                    }

                    @Override
                    public void onFailedToReceiveAd(Ad arg0, AdRequest.ErrorCode arg1) {
                        UtilLog.i("NAB_DEBUG", "AdMob view - onFailedToReceiveAd. ErrorCode: " + arg1);
                        // Reports the failure and sets lAdStart to 0 so the next RUN tick moves on
                        // to the next entry.
                        sendEventToServer(AdEventCode.ERROR, 3);
                        stopCountingServerLag();
                        lAdStart = 0;
                    }

                    @Override
                    public void onDismissScreen(Ad arg0) {
                        UtilLog.i("NAB_DEBUG", "AdMob view - onFailedToReceiveAd");
                    }
                });
            }
        });
        while(googleAdMobView == null) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException ex) {
            }
        }
        
        UtilLog.d("NAB_DEBUG", "googleAdMobView is OK");
    }

    /**
     * Makes the key exactly 16 characters: "abc" is followed by 13 zeros, and a 20-character key
     * keeps its first 16 characters.
     */
    private static void initializeEncryption() {
        webConnection.enableEncryption(isEncryptionEnabled);
        webConnectionForEvents.enableEncryption(isEncryptionEnabled);
        if (isEncryptionEnabled == true) {
            int keyLength = strEncryptionKey.length();
            if (keyLength < 16) {
                for (int i = 0; i < 16 - keyLength; i++) {
                    strEncryptionKey += "0";
                }
            } else if (keyLength > 16) {
                strEncryptionKey = strEncryptionKey.substring(0, 16);
            }
            webConnection.setEncryptionKey(strEncryptionKey);
            webConnectionForEvents.setEncryptionKey(strEncryptionKey);
        }
    }

    /**
     * Rebuilds connections and views; initializeNamcoAds blocks, so this must not run on the
     * thread behind mHandler.
     */
    private static void reInitObjectsAfterPause() {
        webConnection = new WebConnection();
        webConnectionForEvents = new WebConnection();

        webConnection.setProtocolProperties(NuCore.getGameId() + "");
        webConnectionForEvents.setProtocolProperties(NuCore.getGameId() + "");

        initializeNamcoAds();
        initAdMob(true);
    }

    /**
     * Stops and blanks the web view, closes both connections, and drops the view, connection and
     * request references.
     */
    private static void releaseObjectsAtPause() {
        if (namcoCrossView != null) {
            namcoCrossView.stopLoading();
            namcoCrossView.clearView();
            namcoCrossView.loadData("<html></html>", "text/html", "utf-8");
        }
        namcoCrossView = null;

        if (webConnection != null) {
            webConnection.stopConnection();
        }
        webConnection = null;

        if (webConnectionForEvents != null) {
            webConnectionForEvents.stopConnection();
        }
        webConnectionForEvents = null;

        googleAdMobView = null;
        adRequest = null;

    }

    private static void reset() {
        mHandler = new Handler(Looper.getMainLooper()); // the ad thread runs reset after stop
        if (webConnection != null) {
            webConnection.stopConnection();
            webConnection = null;
        }

        if (webConnectionForEvents != null) {
            webConnectionForEvents.stopConnection();
            webConnectionForEvents = null;
        }
        // Hides the bar and disables ads before the fields are cleared; the visibility change
        // itself is applied asynchronously.
        setAdVisible(false);
        disableAd(true);
        googleAdMobView = null;
        adRequest = null;
        tjAdView = null;

        if (namcoCrossView != null) {
            namcoCrossView.stopLoading();
            namcoCrossView.clearView();
            namcoCrossView.loadData("<html></html>", "text/html", "utf-8");
        }
        namcoCrossView = null;
        strServerUrl = "";
        strLoadedResponse = "";
        nLoadedAdType = -1;
        nErrorID = -1;
        nLuad = 0;
        lServerGTO = 0;
        lGTOStartTime = System.currentTimeMillis();
        lClientGTO = 0;
        bEnableGTO = false;
        nCurrentAdIndex = -1;
        nAdRefresh = 0;
        lAdStart = 0;
        lAdLag = 0;
        bVisible = false;
        bDisable = false;
        bLoadConfigError = false;
        nCurrentAdRule = 12;
        bPauseAd = false;
        // Set back to true so that a new thread's loop can run; adID, adHtml, adTimeout,
        // parentLayout, adLayout and bLoadedAtLeastOnce are not cleared.
        bAdvertAlive = true;
        isEncryptionEnabled = false;
        webConnection = null;
        webConnectionForEvents = null;
        m_nXOffset = 0;
        m_nYOffset = 0;
        bDownloadedServerConfig = false;
        // The state returns to DOWNLOADING, so the next start repeats the full setup and config
        // fetch.
        m_nAdBarState = ADBAR_STATE_DOWNLOADING;
    }
}
