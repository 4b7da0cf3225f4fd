package com.zenlelor.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.RelativeLayout;

import com.zenlelor.ads.http.AdManagerHttpClient;
import com.zenlelor.util.log.UtilLog;
import com.zenlelor.util.net.CrypterSession;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The front of the ads library. A game starts it with its activity, its app id, its store and a delegate; it
 * reads the ad configuration (placements, campaigns and the providers' settings) from the configuration server,
 * or the one saved last when the server cannot be reached, starts the providers' managers, and launches the
 * interstitials and "more games" of its placements, honouring their cooldowns and their campaigns'.
 *
 * The configuration:
 * {"defaultPlacement":"..", "localInterstitialsFolder":"..", "debug":false,
 *  "providers":{"chartboost":{"appID":"..","appSignature":"..","caching":true}, "flurry":{"appID":".."},
 *               "playhaven":{"token":"..","secret":".."},
 *               "samsung":{"bannerInventoryID":"..","interstitialInventoryID":"..","sellerDetail":".."}},
 *  "placements":[{"name":"..","provider":"chartboost|flurry|playhaven|samsung|local","cooldown":ms,"active":true}],
 *  "campaigns":[{"name":"..","cooldown":ms,"placements":[".."]}]}
 */
public class NMALib {
	private static final String DEBUG_TAG = "NMALib";

	/** The stores, numbered for the configuration server as the game's build types. */
	public enum Store {
		/**
		 * Picked by index from the game's build type, so the constants must keep this order.
		 */
		GOOGLE, NOOK, AMAZON, TMOBILE, SAMSUNG
	}

	/** The Java system property that sets the address of the ad configuration server. */
	public static final String CONFIG_URL_PROPERTY = "nma.config.url";

	/** The provider whose placements LocalInterstitialActivity shows from the game's assets. */
	public static final String PROVIDER_LOCAL = "local";

	private static final String PREFS_NAME = "NMALib";
	private static final String PREFS_CONFIG_KEY = "config";

	static Store s_Store = Store.GOOGLE;
	static String s_sAppID = null;
	static Handler s_mainHandler = null;

	private static Activity s_mainActivity = null;
	private static RelativeLayout s_adLayout = null;
	private static NMALibDelegate s_delegate = null;
	private static boolean s_bDebug = false;
	private static String s_localInterstitialsFolder = null;
	/**
	 * Insertion order sets the order of init and of lifecycle calls. Keys are the lower-case
	 * provider names of the configuration.
	 */
	private static final Map<String, ManagerBase> s_managers = new LinkedHashMap<String, ManagerBase>();
	private static final Map<String, JSONObject> s_providerSettings = new HashMap<String, JSONObject>();
	/**
	 * Keyed by lower-cased name, so lookups ignore case; order follows the configuration's list.
	 */
	private static final Map<String, Placement> s_placements = new LinkedHashMap<String, Placement>();
	private static final List<Campaign> s_campaigns = new ArrayList<Campaign>();
	private static Placement s_defaultPlacement = null;
	//The provider whose manager is being initialised: getSetting reads its settings
	private static String s_currentProvider = null;

	/** The library's log: credentials are printed in debug only. */
	public static class Log {
		public static void d(String tag, String msg) {
			UtilLog.d(tag, msg);
		}

		public static void w(String tag, String msg) {
			UtilLog.w(tag, msg);
		}

		public static void e(String tag, String msg) {
			UtilLog.e(tag, msg);
		}

		public static void credentials(String tag, String msg) {
			// Printed only when the configuration's "debug" is true.
			if (isDebugEnabled()) {
				UtilLog.d(tag, msg);
			}
		}
	}

	/**
	 * Starts the library: the configuration saved last at once, then the server's, off the main thread.
	 */
	public static void init(Activity activity, String appId, Store store, NMALibDelegate delegate) {
		s_mainActivity = activity;
		s_sAppID = appId;
		s_Store = store;
		s_delegate = delegate;
		s_mainHandler = new Handler(Looper.getMainLooper());
		// The managers are registered only once, even if init runs again.
		synchronized (NMALib.class) {
			if (s_managers.isEmpty()) {
				s_managers.put("chartboost", ChartBoostManager.getInstance());
				s_managers.put("flurry", FlurryAdManager.getInstance());
				s_managers.put("playhaven", PlayhavenManager.getInstance());
				s_managers.put("samsung", SamsungAdHubManager.getInstance());
			}
		}
		String saved = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(PREFS_CONFIG_KEY,
				null);
		// The saved configuration is applied at once, so ads work before the server answers or
		// without a network.
		if (saved != null) {
			parseJSONData(saved);
			initAllManagers();
		}
		// The server request runs off the main thread.
		new Thread(new ConfigRequestRunnable(AdManagerHttpClient.getInstance()), "NMALib-config").start();
	}

	public static void setAdLayout(RelativeLayout layout) {
		s_adLayout = layout;
	}

	public static RelativeLayout getAdLayout() {
		return s_adLayout;
	}

	public static Activity getMainActivity() {
		return s_mainActivity;
	}

	public static boolean isDebugEnabled() {
		return s_bDebug;
	}

	public static String getLocalInterstitalsFolder() {
		return s_localInterstitialsFolder;
	}

	public static String getCountryCode() {
		try {
			// getISO3Country throws when the locale has no three-letter code; the caller then gets
			// null.
			return Locale.getDefault().getISO3Country();
		} catch (Exception e) {
			return null;
		}
	}

	/** A setting of the provider whose manager is being initialised; null when it has none. */
	public static synchronized String getSetting(String key) {
		// Set only during initAllManagers, so outside a manager's init this returns null. Both
		// methods hold the class lock, so a call from that init re-enters it.
		JSONObject settings = s_currentProvider == null ? null : s_providerSettings.get(s_currentProvider);
		return settings == null ? null : settings.optString(key, null);
	}

	static String decryptAES(String iv, String data) {
		return CrypterSession.decryptAES(iv, data);
	}

	/** Reads the placements, campaigns and providers' settings of a configuration, and tells the delegate. */
	static void parseJSONData(String json) {
		if (json == null) {
			Log.e(DEBUG_TAG, "No configuration to read");
			return;
		}
		Map<String, Placement> placements;
		Placement defaultPlacement;
		// The whole read holds the class lock. An error partway keeps what was read up to it, and
		// the delegate is not told.
		synchronized (NMALib.class) {
			try {
				JSONObject config = new JSONObject(json);
				s_bDebug = config.optBoolean("debug", false);
				s_localInterstitialsFolder = config.optString("localInterstitialsFolder", null);
				s_providerSettings.clear();
				JSONObject providers = config.optJSONObject("providers");
				for (int i = 0; providers != null && i < providers.length(); i++) {
					String provider = providers.names().getString(i);
					// Lower-cased to match the keys of s_managers.
					s_providerSettings.put(provider.toLowerCase(), providers.getJSONObject(provider));
				}
				s_placements.clear();
				JSONArray placementList = config.optJSONArray("placements");
				for (int i = 0; placementList != null && i < placementList.length(); i++) {
					JSONObject item = placementList.getJSONObject(i);
					// "name" and "provider" are required: one placement without them makes the
					// whole configuration unreadable. A missing cooldown means none.
					Placement placement = new Placement(item.getString("name"),
							item.getString("provider").toLowerCase(), item.optInt("cooldown", 0));
					placement.setActive(item.optBoolean("active", true));
					s_placements.put(placement.getPlacementName().toLowerCase(), placement);
				}
				// A missing or unknown default name leaves no default placement.
				s_defaultPlacement = s_placements.get(config.optString("defaultPlacement", "").toLowerCase());
				s_campaigns.clear();
				JSONArray campaignList = config.optJSONArray("campaigns");
				for (int i = 0; campaignList != null && i < campaignList.length(); i++) {
					JSONObject item = campaignList.getJSONObject(i);
					Campaign campaign = new Campaign(item.getString("name"), item.optLong("cooldown", 0));
					JSONArray names = item.optJSONArray("placements");
					for (int j = 0; names != null && j < names.length(); j++) {
						// Campaign placements that name no known placement are skipped.
						Placement placement = s_placements.get(names.getString(j).toLowerCase());
						if (placement != null) {
							campaign.addPlacement(placement);
						}
					}
					s_campaigns.add(campaign);
				}
			} catch (JSONException e) {
				Log.e(DEBUG_TAG, "Unreadable configuration: " + e.getMessage());
				return;
			}
			// The delegate gets a copy, outside the lock, that later configurations leave
			// unchanged.
			placements = new LinkedHashMap<String, Placement>(s_placements);
			defaultPlacement = s_defaultPlacement;
		}
		if (s_delegate != null) {
			s_delegate.onConfigurationListLoaded(placements, defaultPlacement);
		}
	}

	static void saveLocalPlacementConfig(String json) {
		if (json != null && s_mainActivity != null) {
			s_mainActivity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
					.putString(PREFS_CONFIG_KEY, json).commit();
		}
	}

	/** Initialises the manager of each provider the configuration has settings for. */
	static synchronized void initAllManagers() {
		// Only providers with settings are initialised. "caching" defaults to false.
		for (Map.Entry<String, ManagerBase> manager : s_managers.entrySet()) {
			JSONObject settings = s_providerSettings.get(manager.getKey());
			if (settings != null) {
				// Set around init, so getSetting inside it reads this provider's settings.
				s_currentProvider = manager.getKey();
				manager.getValue().setCachingEnabled(settings.optBoolean("caching", false));
				manager.getValue().init();
				s_currentProvider = null;
			}
		}
	}

	static void cacheInterstitials() {
		for (Placement placement : activePlacements()) {
			// A placement whose provider has no manager, such as "local", is skipped.
			ManagerBase manager = s_managers.get(placement.getProvider());
			if (manager != null) {
				manager.cacheInterstitial(placement.getPlacementName());
			}
		}
	}

	static void cacheMoreApps() {
		for (Placement placement : activePlacements()) {
			ManagerBase manager = s_managers.get(placement.getProvider());
			if (manager != null) {
				manager.cacheMoreGames(placement.getPlacementName());
			}
		}
	}

	private static synchronized List<Placement> activePlacements() {
		List<Placement> active = new ArrayList<Placement>();
		for (Placement placement : s_placements.values()) {
			if (placement.isActive()) {
				active.add(placement);
			}
		}
		return active;
	}

	/** The placement of that name, or the default placement. */
	private static synchronized Placement placement(String placementName) {
		// A null or unknown name falls back to the default placement, which may itself be null.
		Placement placement = placementName == null ? null : s_placements.get(placementName.toLowerCase());
		return placement != null ? placement : s_defaultPlacement;
	}

	/**
	 * Shows an interstitial of the placement through its provider, unless the placement is inactive or it or one
	 * of its campaigns is still cooling down.
	 */
	public static void launchInterstitial(Activity activity, String placementName) {
		Placement placement = placement(placementName);
		if (placement == null || !placement.isActive()) {
			Log.w(DEBUG_TAG, "No active placement for " + placementName);
			return;
		}
		// Example: launched at 10000 with a 30000 ms cooldown, at 25000 the wait is 15000, logged
		// as 15s. A last launch time of 0 means never launched, so there is no wait.
		long wait = placement.getLastLaunchTime() + placement.getCoolDownTimeInMS() - new Date().getTime();
		if (placement.getLastLaunchTime() > 0 && wait > 0) {
			Log.d(DEBUG_TAG, "Placement " + placement.getPlacementName() + " cools down for " + wait / 1000 + "s");
			return;
		}
		synchronized (NMALib.class) {
			for (Campaign campaign : s_campaigns) {
				// Any campaign holding this placement that cannot launch yet blocks it.
				if (campaign.hasPlacemnt(placement.getPlacementName()) && !campaign.canLaunchInterstitial()) {
					return;
				}
			}
		}
		// The launch time is recorded before the provider is called, so the cooldown runs even
		// when the provider is missing or shows nothing.
		placement.onInterstitialLaunch();
		if (PROVIDER_LOCAL.equals(placement.getProvider())) {
			// Local placements are shown from the game's assets, without a manager.
			LocalInterstitialActivity.startInterstitial(activity);
			return;
		}
		ManagerBase manager = s_managers.get(placement.getProvider());
		if (manager == null) {
			Log.e(DEBUG_TAG, "No provider " + placement.getProvider() + " for " + placement.getPlacementName());
			return;
		}
		manager.launchInterstitial(activity, placement.getPlacementName());
	}

	/** Shows the "more games" of the placement's provider. */
	public static void launchMoreGames(Activity activity, String placementName) {
		// "More games" checks no cooldown or campaign and records no launch.
		Placement placement = placement(placementName);
		if (placement == null || !placement.isActive()) {
			Log.w(DEBUG_TAG, "No active placement for " + placementName);
			return;
		}
		if (PROVIDER_LOCAL.equals(placement.getProvider())) {
			LocalInterstitialActivity.startInterstitial(activity);
			return;
		}
		ManagerBase manager = s_managers.get(placement.getProvider());
		if (manager != null) {
			manager.launchMoreGames(activity, placement.getPlacementName());
		}
	}

	public static void onBannerVisibilityChange(boolean visible) {
		// The list is copied under the lock; the managers are called outside it.
		for (ManagerBase manager : initialisedManagers()) {
			manager.onBannerVisibilityChange(visible);
		}
	}

	static void onAdDisplay(String placementName) {
		if (s_delegate != null) {
			s_delegate.onInterstitialDisplay(placementName);
		}
	}

	static void onAdDismiss(String placementName) {
		if (s_delegate != null) {
			s_delegate.onInterstitialDismiss(placementName);
		}
	}

	/** A provider had no interstitial to show: for the game the interstitial is over. */
	static void onAdFailure() {
		Log.w(DEBUG_TAG, "The provider had no interstitial to show");
		// Dismissed with no placement name, so the delegate still resumes the game's audio.
		onAdDismiss(null);
	}

	private static synchronized List<ManagerBase> initialisedManagers() {
		List<ManagerBase> managers = new ArrayList<ManagerBase>();
		for (ManagerBase manager : s_managers.values()) {
			if (manager.isInitialised()) {
				managers.add(manager);
			}
		}
		return managers;
	}

	public static void onStart() {
		for (ManagerBase manager : initialisedManagers()) {
			manager.onStart();
		}
	}

	public static void onResume() {
		for (ManagerBase manager : initialisedManagers()) {
			manager.onResume();
		}
	}

	public static void onPause() {
		for (ManagerBase manager : initialisedManagers()) {
			manager.onPause();
		}
	}

	public static void onStop() {
		for (ManagerBase manager : initialisedManagers()) {
			manager.onStop();
		}
	}

	public static void onDestroy() {
		for (ManagerBase manager : initialisedManagers()) {
			manager.onDestroy();
		}
	}
}
