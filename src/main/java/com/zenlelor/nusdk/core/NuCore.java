package com.zenlelor.nusdk.core;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.widget.RelativeLayout;

import com.zenlelor.util.LocalizedString.LocalizedStringManager;
import com.zenlelor.util.Utils;
import com.zenlelor.util.log.UtilLog;
import com.zenlelor.util.net.WebConnection;
import com.zenlelor.util.net.WebError;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.cookie.Cookie;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The NuSDK core: keeps the game's configuration, the application and the listener, initialises the SDK
 * against the Unite init server (session, game id and the directory of module servers), and passes errors
 * and events to the listener.
 */
public class NuCore {

	/** The Java system property that sets the Unite init server's address. */
	public static final String INIT_URL_PROPERTY = "nusdk.init.url";
	/**
	 * This is used when the nusdk.init.url property is not set.
	 */
	private static final String DEFAULT_INIT_URL = "http://unite.example/unite/index.php/api/init";

	/** The file of the SDK's own localized strings. */
	private static final String NU_STRINGS_FILE = "nusdk_strings.xml";

	private static final int GAME_KEY_LENGTH = 16;

	/** The game's configuration as given to init. */
	public static class ConfigInfo {
		public final Class<?> MAIN_CLASS;
		public final int MAIN_ICON;
		public final String APP_VERSION;
		public final String GAME_KEY;
		public final Config.eMarket MARKET;

		public ConfigInfo(Class<?> mainClass, int mainIcon, String appVersion, String gameKey,
				Config.eMarket market) {
			MAIN_CLASS = mainClass;
			MAIN_ICON = mainIcon;
			APP_VERSION = appVersion;
			GAME_KEY = gameKey;
			MARKET = market;
		}
	}

	/** The directory of module servers from the init server, by key (eNuModule names and others). */
	public static class Servers {
		private static final Map<String, String> directory = new HashMap<String, String>();

		public static synchronized String getServerUrl(String key) {
			return directory.get(key);
		}

		/**
		 * The whole directory is replaced, not merged; keys from an earlier init are gone.
		 */
		static synchronized void set(Map<String, String> servers) {
			directory.clear();
			directory.putAll(servers);
		}
	}

	/**
	 * These flags are read across threads; see initSuccessful below.
	 */
	private static volatile boolean initSuccessful = false;
	private static volatile boolean inApplication = false;
	private static volatile boolean pushClickPending = false;
	private static boolean nuStringsLoaded = false;
	private static ConfigInfo configInfo = null;
	private static Context application = null;
	private static NuListener listener = null;
	private static NuCallBack pushCallback = null;
	private static String sessionId = null;
	private static long gameId = 0;
	private static String adMobId = null;
	private static boolean testMode = false;

	/**
	 * inApplication is true after create, start, restart or resume, and false after pause or
	 * destroy.
	 */
	public static void onCreate(Activity activity) {
		application = activity.getApplicationContext();
		inApplication = true;
	}

	public static void onStart(Activity activity) {
		inApplication = true;
	}

	public static void onRestart(Activity activity) {
		inApplication = true;
	}

	public static void onResume(Activity activity, RelativeLayout layout) {
		inApplication = true;
	}

	public static void onPause(Activity activity) {
		inApplication = false;
	}

	public static void onDestroy(Activity activity) {
		inApplication = false;
	}

	/**
	 * Keeps the configuration and the listener, then contacts the init server off the main thread. On success
	 * the listener gets CoreEvents.CoreInitSuccess; on failure a CoreErrors error.
	 */
	public static void init(ConfigInfo config, final Activity activity, NuListener nuListener) {
		configInfo = config;
		listener = nuListener;
		application = activity.getApplicationContext();
		// This is reset so the core does not report initialised while a new init is running.
		initSuccessful = false;
		// keys and values are parallel; values[i] is sent under keys[i]. For example,
		// values[resolution] is "1280x720" for a 1280 by 720 screen, and the market name goes
		// under values[carrier_id].
		final String[] keys = { "type", "values[game_id]", "values[os_name]", "values[os_ver]",
				"values[resolution]", "values[carrier_id]", "values[platform_id]", "values[lang]",
				"values[model]", "values[app_ver]", "values[manufacturer]", "values[unite_ver]", "values[udid]" };
		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		final String[] values = { "UNITE.INIT", "", "android", Utils.getOSVersion(),
				metrics.widthPixels + "x" + metrics.heightPixels, config.MARKET.name(), "", Utils.getLocale(),
				Build.MODEL, config.APP_VERSION, Utils.getManufacturer(), "2.0", Utils.getUDID(activity) };
		Thread thread = new Thread(new Runnable() {
			public void run() {
				try {
					if (!Utils.isNetworkAvailable(application)) {
						notifyErrorListener(new CoreErrors.NetworkUnavailable("No network for the init server."));
						return;
					}
					contactInitServer(keys, values);
				} catch (Exception e) {
					// This also catches a JSONException from a response without game_id or
					// servers.
					CoreErrors.InternalException error = new CoreErrors.InternalException(e.toString());
					error.e = e;
					notifyErrorListener(error);
				}
			}
		}, "NuCore-init");
		// As a daemon thread, a pending init does not keep the process alive.
		thread.setDaemon(true);
		thread.start();
	}

	private static void contactInitServer(String[] keys, String[] values) throws JSONException {
		WebConnection connection = new WebConnection();
		try {
			connection.enableEncryption(true);
			connection.setEncryptionKey(getGameKey());
			connection.sendRequest(System.getProperty(INIT_URL_PROPERTY, DEFAULT_INIT_URL), keys, values);
			if (connection.waitForServerResponse(Config.CONNECTION_DEFAULT_TIMEOUT) != null) {
				return; // the Timeout has reached the listener
			}
			if (connection.getError() != WebError.NO_ERROR) {
				notifyErrorListener(new CoreErrors.Initialize(connection.getErrorMessage()));
				return;
			}
			JSONObject response;
			try {
				response = new JSONObject(connection.getResponseBody());
			} catch (JSONException e) {
				notifyErrorListener(new CoreErrors.Initialize("Unreadable init response: " + e.getMessage()));
				return;
			}
			long id = response.getLong("game_id");
			// The session cookie's name ends in the game id; for game id 42 it is SESSION_ID_NAME
			// followed by "_42".
			Cookie session = connection.getCookie(Config.SESSION_ID_NAME + "_" + id);
			if (session == null) {
				notifyErrorListener(new CoreErrors.Initialize("The init server gave no session."));
				return;
			}
			Map<String, String> servers = new HashMap<String, String>();
			JSONObject directory = response.getJSONObject("servers");
			for (Iterator<String> it = directory.keys(); it.hasNext();) {
				String key = it.next();
				servers.put(key, directory.getString(key));
			}
			// State changes only after the whole response has been read; an earlier failure leaves
			// the previous values.
			Servers.set(servers);
			gameId = id;
			sessionId = session.getValue();
			adMobId = response.optString("admob_id", null);
			testMode = response.optBoolean("test_mode", false);
		} finally {
			// The connection is stopped on every path, errors included.
			connection.stopConnection();
		}
		// This volatile is set after the session, game id and servers, so a thread that sees true
		// also sees them.
		initSuccessful = true;
		UtilLog.d(Config.TAG_CORE, "NuCore initialised, game id " + gameId);
		// The listener is copied, so a concurrent change cannot null it between the check and the
		// call.
		NuListener target = listener;
		if (target != null) {
			target.onNotify(new CoreEvents.CoreInitSuccess());
		}
		synchronized (NuCore.class) { // the push click's check and this one: only one of them sends it
			if (pushClickPending) {
				sendPushClickEventRequest();
			}
		}
	}

	/** Passes the error to the listener; null (success) is ignored. */
	public static void notifyErrorListener(NuError error) {
		NuListener target = listener;
		if (error != null && target != null) {
			target.onError(error);
		}
	}

	public static boolean isInitSuccessfull() {
		return initSuccessful;
	}

	public static ConfigInfo getConfigInfo() {
		return configInfo;
	}

	public static Context getApplication() {
		return application;
	}

	/** The configured game key as an AES key: padded with '0' or cut to 16 characters. */
	public static String getGameKey() {
		// Without a configuration or a game key there is no key.
		if (configInfo == null || configInfo.GAME_KEY == null) {
			return null;
		}
		// For example, "abc" becomes "abc0000000000000", and a 20-character key keeps its first
		// 16.
		StringBuilder key = new StringBuilder(configInfo.GAME_KEY);
		while (key.length() < GAME_KEY_LENGTH) {
			key.append('0');
		}
		return key.substring(0, GAME_KEY_LENGTH);
	}

	public static long getGameId() {
		return gameId;
	}

	public static String getSessionId() {
		return sessionId;
	}

	public static String getAdMobID() {
		return adMobId;
	}

	public static boolean isTestMode() {
		return testMode;
	}

	public static boolean isInApplication() {
		return inApplication;
	}

	/**
	 * The directory key of a module is its getName().
	 */
	public static String getSdrKeyForModuleId(Config.eNuModule module) {
		return module.getName();
	}

	public static String getServerUrl(String key) {
		return Servers.getServerUrl(key);
	}

	public static void initNUStrings(Context context) {
		LocalizedStringManager.init(context, null);
		LocalizedStringManager.loadStringFile(NU_STRINGS_FILE, null);
		nuStringsLoaded = true;
	}

	public static boolean isNUStringsLoaded() {
		return nuStringsLoaded;
	}

	public static void setPushCallback(NuCallBack callBack) {
		pushCallback = callBack;
	}

	/** A push notification was opened: the game's push callback runs, and the server hears of it once the
	 * core is initialised. */
	public static void sendPushClickEvent() {
		// The flag is set before the check, so if init finishes meanwhile, either this path or the
		// init path sends the event.
		pushClickPending = true;
		if (pushCallback != null) {
			pushCallback.invoke();
		}
		synchronized (NuCore.class) {
			// The flag is checked again under the lock, because the init path may already have
			// sent the event and cleared it.
			if (initSuccessful && pushClickPending) {
				sendPushClickEventRequest();
			}
		}
	}

	/** Sends the push-click event to the ServerEvents server now, off the calling thread. */
	public static void sendPushClickEventRequest() {
		// The flag is cleared before the URL check, so without a ServerEvents server the click is
		// dropped, not retried.
		pushClickPending = false;
		final String url = Servers.getServerUrl(getSdrKeyForModuleId(Config.eNuModule.ServerEvents));
		if (url == null) {
			return;
		}
		new Thread(new Runnable() {
			public void run() {
				WebConnection connection = new WebConnection();
				connection.enableEncryption(true);
				connection.setEncryptionKey(getGameKey());
				connection.addUniteInitHeader();
				connection.sendRequest(url + "?type=PUSH.CLICKED");
				connection.waitForServerResponse();
				connection.stopConnection();
			}
		}, "NuCore-push").start();
	}
}
