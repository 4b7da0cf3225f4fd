package com.zenlelor.nusdk.alertwindow;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.InterstitialAd;
import com.zenlelor.nusdk.core.Config;
import com.zenlelor.nusdk.core.NuCore;
import com.zenlelor.nusdk.tapjoy.NuTapjoy;
import com.zenlelor.util.net.WebConnection;
import com.zenlelor.util.net.WebError;
import com.tapjoy.TapjoyFeaturedAppNotifier;
import com.tapjoy.TapjoyFeaturedAppObject;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @brief The class that handles the showing of ad interstitials.
 * This class handles initializing and loading ads of interstitial ad formats.
 * Currently the only supported types of interstitial ads are:
 *   - Admob Full Screen
 *   - Tapjoy Featured App Full Screen
 *
 */
public class AdInterstitials {
	/**
	 * Picks which network getAd tries first for an entry point; the other network is tried once
	 * only if the first fails.
	 */
	public static enum AdPriority {
		TJ_First,
		AdMob_First,
	}
	private static final int		ALERT_TYPE_FEATURED_APP = 5;
	private static final int		ALERT_TYPE_INTERSTITIAL = 4;

	/**
	 * The alert type of the ad that is loaded or showing: ALERT_TYPE_INTERSTITIAL,
	 * ALERT_TYPE_FEATURED_APP, or 0 when there is none.
	 */
	private static int		m_Current = 0;

	private static WebConnection	m_ResponseConn = null;
	private static Handler			m_mainHand = null;
	private static NuInterstitialAd m_inter = null;
	private static boolean			m_bAutoShow = false;
	/**
	 * Entry point ID to AdMob unit ID; an empty value means the entry is known but inactive.
	 */
	private static HashMap<Integer, String> m_ads = new HashMap<Integer, String>();
	/**
	 * Entry point ID to a marker string; only active featured-app entries are present.
	 */
	private static HashMap<Integer, String> m_featApp = new HashMap<Integer, String>();
	private static HashMap<Integer, AdPriority> m_adPrior = new HashMap<Integer, AdPriority>();
	/**
	 * While true, getAd does nothing; it is cleared by onDismissScreen or onResume.
	 */
	private static boolean			m_bShowing = false;
	private static Activity			m_mainAct = null;
	private static InterstitialCallBack		m_cb = null;
	private static String					INTERSTITIAL_FILE = "InterstitialSave.dat";
	private static String					FEATURED_APP_FILE = "FeaturedAppSave.dat";
	private static String					INTERSTITIAL_FAILED = "INTERSTITIAL.FAILED";
	private static String					INTERSTITIAL_LOADED = "INTERSTITIAL.LOADED";
	private static String					INTERSTITIAL_SHOWN = "INTERSTITIAL.SHOWN";
	private static boolean					m_bTest = false;

	/**
	 * A NuInterstitialAd is used for internal classes
	 */
	static class NuInterstitialAd extends InterstitialAd {
		int				adID = 0;
		AdPriority		priority = AdPriority.AdMob_First;

		public NuInterstitialAd(Activity activity, String adUnitId) {
			super(activity, adUnitId);
		}
	}

	/**
	 * A NuTapjoyFeaturedAppNotifier is used for internal classes.
	 */
	static class NuTapjoyFeaturedAppNotifier implements TapjoyFeaturedAppNotifier {
		int				adID = 0;
		AdPriority		priority = AdPriority.AdMob_First;

		@Override
		public void getFeaturedAppResponse(TapjoyFeaturedAppObject featuredAppObject) {
		}

		@Override
		public void getFeaturedAppResponseFailed(String error) {
		}
	}

	/**
	 * @brief InterstitialCallBack is used for notifying the developer that an ad has been downloaded (or not).
	 */
	public static interface InterstitialCallBack {
		/**
		 * Called when an ad is downloaded and ready to show.
		 * @param bSuccess true if an ad was successfully downloaded.
		 */
		void onAdDownload(boolean bSuccess);

		/**
		 * Called when the list of ad grids have been downloaded.
		 * @param bSuccess true if a list of ads was successfully downloaded.
		 */
		void onAdListPopulated(boolean bSuccess);
	}

	/**
	 * @brief Used to set the activity for the current main window.
	 * @param mainAct The activity of the current main window.
	 * @param cb The callback that will get called once we've downloaded an ad.
	 * @param bTest If its a test ad or not. <br>
	 * Platform: Android
	 */
	public static void init(Activity mainAct, InterstitialCallBack cb, boolean bTest) {
		m_mainAct = mainAct;
		// One looper runs both the ad list downloads and the event reports, so the shared
		// m_ResponseConn never serves two requests at once.
		HandlerThread worker = new HandlerThread("AdInterstitials"); // the server requests block: off the UI thread
		worker.start();
		m_mainHand = new Handler(worker.getLooper());
		m_ResponseConn = new WebConnection();
		m_cb = cb;
		m_bTest = bTest;
	}

	/**
	 * @brief Used to set the Priority of the network for the entry points with an ID assigned to them.
	 * @param entryPoint The ID of the location where the ad is going to be loaded from.
	 * @param adPrior The enum of the network for which ads should be loaded first.
	 * Platform: Android
	 */
	public static void setPriority(int entryPoint, AdPriority adPrior) {
		m_adPrior.put(entryPoint, adPrior);
	}

	/**
	 * @brief Used to get the Priority of the network for the entry points with an ID assigned to them.
	 * @param entryPoint The ID of the location where the ad is going to be loaded from.
	 * Platform: Android
	 * @return The priority of the network for the selected location.
	 */
	public static AdPriority getPriority(int entryPoint) {
		return m_adPrior.get(entryPoint);
	}

	/**
	 * Manages getting the interstitial ads from our servers
	 * @param interType The type of ad from which to query
	 * @return True if success
	 */
	private static boolean getInterAds(int interType) {
		boolean bRtn = false;

		// Blocks until the server answers; this must only run on the worker thread.
		String strURL = NuCore.Servers.getServerUrl(NuCore.getSdrKeyForModuleId(Config.eNuModule.AlertWindow));
		strURL += "?type=" + interType;

		m_ResponseConn.addUniteInitHeader();
		m_ResponseConn.enableEncryption(true);
		m_ResponseConn.setEncryptionKey(NuCore.getGameKey());
		m_ResponseConn.sendRequest(strURL);
		m_ResponseConn.waitForServerResponse();
		if(m_ResponseConn.getError() == WebError.NO_ERROR) {
			String response = m_ResponseConn.getResponseBody();
			// An empty body keeps the current ads for this type untouched.
			if(response.equalsIgnoreCase("") == false) {
				// Clearing first means entries dropped by the server do not linger.
				clearAds(interType);

				JSONArray jsonArray = null;
				boolean	bFailed = false;
				try {
					jsonArray = new JSONArray(response);
					for(int i = 0; i < jsonArray.length(); i++) {
						JSONObject json = jsonArray.getJSONObject(i);
						parseJSON(interType, json);
					}
				}
				catch (JSONException e) {
					bFailed = true;
					e.printStackTrace();
				}

				// A partial parse is wiped rather than saved, so the file on disk always holds a
				// complete list.
				if(bFailed == false)
					saveAds(interType, jsonArray);
				else
					clearAds(interType);

				// if we get here, we are a success
				if(bFailed == false)
					bRtn = true;
			} // end if
		} else
			NuCore.notifyErrorListener(new AdInterstitialsErrors.NetworkConnection("Connection Error: " + m_ResponseConn.getError()));

		return bRtn;
	}

	/**
	 * @brief Used to refresh the list of ad grids to download
	 * The download is posted to the module's worker thread, so this does not need to be called on the UI message queue.
	 */
	public static void updateAds() {
		// init must have run first; all three fields are set only there.
		if(m_ResponseConn == null || m_mainHand == null || m_cb == null) {
			NuCore.notifyErrorListener(new AdInterstitialsErrors.Initialize("Module was not initialized successfully before update call"));
			return;
		}

		m_mainHand.post(new Runnable() {
			public void run() {
				// This is only reported; both downloads are still attempted.
				if(NuCore.isInitSuccessfull() == false)
					NuCore.notifyErrorListener(new AdInterstitialsErrors.CoreNotInitialized("Core Not Ready, Before Use"));

				boolean bSuccess = false;
				// |= does not short-circuit, so both types are fetched even if the first succeeds,
				// and the list counts as populated if either one does.
				bSuccess |= getInterAds(ALERT_TYPE_FEATURED_APP);
				bSuccess |= getInterAds(ALERT_TYPE_INTERSTITIAL);

				if(bSuccess == true)
					m_cb.onAdListPopulated(true);
				else {
					m_cb.onAdListPopulated(false);
				}
			} // end run
		});
	}

	private static void loadAd(int interType) {
		String loaded = "";
		if(null != m_mainAct) {
			String file = INTERSTITIAL_FILE;
			if(interType == ALERT_TYPE_FEATURED_APP)
				file = FEATURED_APP_FILE;
			try {
				// A missing file gives 0, so loaded stays "" and the JSONArray parse below throws,
				// leaving this type's ads empty.
				int len = getFileLen(file);
				if(len > 0) {
					byte[] jBuffer = new byte[len];
					FileInputStream is;
					is = m_mainAct.openFileInput(file);
					is.read(jBuffer, 0, len);
					loaded = new String(jBuffer);
					is.close();
				}
			} catch (FileNotFoundException e) {
				loaded = "";
				e.printStackTrace();
			} catch (IOException e) {
				loaded = "";
				e.printStackTrace();
			}
			clearAds(interType);
			boolean bFailed = false;
			try {
				JSONArray jsonArray = new JSONArray(loaded);
				for(int i = 0; i < jsonArray.length(); i++) {
					JSONObject json = jsonArray.getJSONObject(i);
					parseJSON(interType, json);
				}
			} catch (JSONException e) {
				bFailed = true;
				e.printStackTrace();
			}
			if(bFailed == true)
				clearAds(interType);
		}
	}

	/**
	 * @brief Loads whatever arbitrary ad grids are saved in an offline file.
	 * Call this to reset the list of ads to display.
	 */
	public static void loadAds() {
		loadAd(ALERT_TYPE_INTERSTITIAL);
		loadAd(ALERT_TYPE_FEATURED_APP);
	}

	/**
	 * @brief Used to set whether to automatically call showAd after a successful getAd download.
	 * Setting this value prior to getAd will show the downloaded add upon its successful download.
	 * @param bAuto set to true if the ad should automatically be shown once its avaliable.
	 */
	public static void setAutoShow(boolean bAuto) { m_bAutoShow = bAuto; }

	/**
	 * @brief Used to get the current setting for whether to automatically call showAd after a successful getAd download.
	 * @return get the current setting for an autoshow.
	 */
	public static boolean getAutoShow() { return m_bAutoShow; }

	/**
	 * This is used to SHOW the downloaded ad.
	 * The ad first has to be downloaded before we can show it with a getAd call.
	 */
	public static void showAd() {
		// m_Current is set only by a load callback, so calling this before a download has finished
		// does nothing.
		if(m_Current == ALERT_TYPE_INTERSTITIAL) { // adMob ad
			if(null != m_inter) {
				if(m_inter.isReady()) {
					m_bShowing = true;
					reportEvent(INTERSTITIAL_SHOWN, 1);
					m_inter.show();
				} else NuCore.notifyErrorListener(new AdInterstitialsErrors.AdInterstitialNotReadyToShow("Ad Not Ready Yet"));
			}
		} else if(m_Current == ALERT_TYPE_FEATURED_APP) { // tapjoy featured app
			if(NuTapjoy.isTapjoyEnabled() == false) NuTapjoy.initTapjoy(m_mainAct);

			m_bShowing = true;
			reportEvent(INTERSTITIAL_SHOWN, 1);
			NuTapjoy.getTapjoy().showFeaturedAppFullScreenAd();
		}
	}

	/**
	 * Coming back to the activity is taken as the end of a featured-app display; AdMob ads are
	 * reset in onDismissScreen instead.
	 */
	public static void onResume() {
		if(m_bShowing == true && m_Current == ALERT_TYPE_FEATURED_APP) {
			m_bShowing = false;
			m_Current = 0;
		}
	}

	private static void getFeaturedApp(String featApp, int adID, AdPriority priority) {
		if(m_bShowing == false && null != featApp && null != m_mainAct) {
			if(NuTapjoy.isTapjoyEnabled() == false) {
				NuTapjoy.initTapjoy(m_mainAct);
			}

			NuTapjoyFeaturedAppNotifier tjNotif = new NuTapjoyFeaturedAppNotifier() {
				@Override
				public void getFeaturedAppResponse(TapjoyFeaturedAppObject featuredAppObject) {
					m_Current = ALERT_TYPE_FEATURED_APP;
					if(m_bAutoShow)
						showAd();
					else
						m_cb.onAdDownload(true);
				}

				@Override
				public void getFeaturedAppResponseFailed(String error) {
					// Fallback runs in one direction only: TJ_First goes on to AdMob, and AdMob's
					// own failure handler gives up when the priority is TJ_First, so the two calls
					// cannot loop.
					if(this.priority == AdPriority.TJ_First) {
						String adMobID = m_ads.get(adID);
						getAdMob(adMobID, adID, priority);
					} else {
						m_cb.onAdDownload(false);
						reportEvent(INTERSTITIAL_FAILED, 1);
					}
				}
			};
			tjNotif.adID = adID;
			tjNotif.priority = priority;
			NuTapjoy.getTapjoy().getFeaturedApp(tjNotif);
		}	else { // fall back to AdMob when Tapjoy comes first
			if(priority == AdPriority.TJ_First) {
				String adMobID = m_ads.get(adID);
				getAdMob(adMobID, adID, priority);
			} else m_cb.onAdDownload(false);
		}
	}

	private static void getAdMob(String adMobID, int adID, AdPriority priority) {
		if(null != adMobID && adMobID.length() > 0) {
			m_inter = new NuInterstitialAd(m_mainAct, adMobID);
			m_inter.adID = adID;
			m_inter.priority = priority;
			m_inter.setAdListener(new AdListener() {
				@Override
				public void onDismissScreen(Ad ad) {
					// Callbacks from an older ad that a later getAdMob call replaced are ignored.
					if(m_inter == ad) {
						m_Current = 0;
						m_bShowing = false;
					}
				}

				@Override
				public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode errorCode) {
					if(m_inter == ad) {
						// AdMob_First falls back to the featured app once; the featured-app
						// failure handler ends the chain for this priority.
						if(m_inter.priority == AdPriority.AdMob_First) {
							String featApp = m_featApp.get(m_inter.adID);
							getFeaturedApp(featApp, m_inter.adID, m_inter.priority);
						} else {
							m_cb.onAdDownload(false);
							reportEvent(INTERSTITIAL_FAILED, 1);
						}
					}
				}

				@Override
				public void onLeaveApplication(Ad arg0) {
				}

				@Override
				public void onPresentScreen(Ad arg0) {
				}

				@Override
				public void onReceiveAd(Ad ad) {
					if(m_inter == ad) {
						m_Current = ALERT_TYPE_INTERSTITIAL;
						reportEvent(INTERSTITIAL_LOADED, 1);
						if(m_bAutoShow)
							showAd();
						else
							m_cb.onAdDownload(true);
					}
				}
			});
			AdRequest ar = new AdRequest();
			ar.setTesting(m_bTest);

			m_inter.loadAd(ar);
		} else {
			if(priority == AdPriority.AdMob_First) {
				String featApp = m_featApp.get(adID);
				getFeaturedApp(featApp, adID, priority);
			} else m_cb.onAdDownload(false);
		}
	}

	/**
	 * Call this first, nothing will be shown unless you call show
	 * @param adID entry ID where the ad appeared
	 */
	public static void getAd(int adID) {
		if(null != m_mainAct && null != m_cb)  {
			AdPriority priority = getPriority(adID);
			// An entry point with no priority set defaults to AdMob first.
			if(priority == null)
				priority = AdPriority.AdMob_First;

			String adMobID = m_ads.get(adID);
			String featApp = m_featApp.get(adID);
			// At least one network must have a non-empty source for this entry, otherwise
			// NoAdSourceProvided is reported.
			if((null != adMobID && adMobID.length() > 0) || (null != featApp && featApp.length() > 0)) {
				if(m_bShowing == false && null != m_mainAct) {
					if(priority == AdPriority.AdMob_First)
						getAdMob(adMobID, adID, priority);
					else getFeaturedApp(featApp, adID, priority);
				}
			} else {
				String error = "No Ad For: " + adID;
				NuCore.notifyErrorListener(new AdInterstitialsErrors.NoAdSourceProvided(error));
			}
		}
	}

	/**
	 * An object missing a required field is skipped as a whole. Inactive interstitials are stored
	 * as "" so getAd treats them as having no source.
	 */
	private static void parseJSON(int interType, JSONObject json) {
		boolean bFailed = false;
		int entryID = -1;
		int active = 0;
		String adMobID = "";

		try {
			entryID = json.getInt("entryPointId");
			active = json.getInt("active");
			if(interType == ALERT_TYPE_INTERSTITIAL)
				adMobID = json.getString("admobid");
		} catch (JSONException e) {
			bFailed = true;
			e.printStackTrace();
		}

		if(bFailed == false) {
			if(interType == ALERT_TYPE_INTERSTITIAL) {
				if(active != 1) adMobID = "";
				// Negative entry IDs are dropped.
				if(entryID >= 0)
					m_ads.put(entryID, adMobID);
			} else if(interType == ALERT_TYPE_FEATURED_APP) {
				if(active == 1)
					m_featApp.put(entryID, "FeaturedApp");
			}
		}
	}

	private static void saveAds(int interType, JSONArray jArray) {
		if(null != jArray && null != m_mainAct) {
			try {
				String file = INTERSTITIAL_FILE;
				if(interType == ALERT_TYPE_FEATURED_APP)
					file = FEATURED_APP_FILE;
				FileOutputStream os = m_mainAct.openFileOutput(file, Context.MODE_PRIVATE);
				String jStr = jArray.toString();
				byte[] data = jStr.getBytes();
				os.write(data, 0, data.length);
				os.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Posted to the worker looper rather than sent here, because callers run on callback threads
	 * and the request blocks.
	 */
	private static void	reportEvent(String type, int adSource) {
		if(null != m_mainHand) {
			ReportRunnable r = new ReportRunnable();
			r.m_type = type;
			r.m_adSource = adSource;
			m_mainHand.post(r);
		}
	}
	
	private static void clearAds(int interType) {
		if(interType == ALERT_TYPE_INTERSTITIAL)
			m_ads.clear();
		else if(interType == ALERT_TYPE_FEATURED_APP)
			m_featApp.clear();
	}

	/**
	 * Counts the bytes by reading the whole file 4 bytes at a time. A missing or unreadable file
	 * gives 0.
	 */
	private static int getFileLen(String file) {
		int rtn = 0;
		try {
			FileInputStream is;
			is = m_mainAct.openFileInput(file);

			int sum = 0;
			int curRead = 0;
			byte[] buffer = new byte[4];
			while(curRead >= 0) {
				curRead = is.read(buffer, 0, 4);
				if(curRead < 0) break;
				sum += curRead;
			}
			rtn = sum;
			is.close();

		} catch (FileNotFoundException e) {
			rtn = 0;
			e.printStackTrace();
		} catch (IOException e) {
			rtn = 0;
			e.printStackTrace();
		}
		return rtn;
	}

	private static class ReportRunnable implements Runnable {
		String	m_type = "";
		int	m_adSource = 0;

		public void run() {
			String strUrl = NuCore.Servers.getServerUrl(NuCore.getSdrKeyForModuleId(Config.eNuModule.ServerEvents));
			if(null != m_ResponseConn) {
				strUrl = strUrl + "?type=" + m_type;

				// add unite init headers - for encryption
				m_ResponseConn.addUniteInitHeader();

				// enable encryption
				m_ResponseConn.enableEncryption(true);

				// set encryption key
				m_ResponseConn.setEncryptionKey(NuCore.getGameKey());

			    m_ResponseConn.sendRequest(strUrl +
			            String.format("&values[interstitialSource]=%d", m_adSource));

			    // wait for response from the server
			    m_ResponseConn.waitForServerResponse();
			}
		}
	}
}
