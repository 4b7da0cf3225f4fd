/*
 * Runs the game's main screen. onCreate sends paths, device flags and build switches to the engine
 * through InputMgr and Utils, and picks a store object by AppConfig.buildType. It then places the
 * GameView in a RelativeLayout that it shares with NUSDKManager and NMALib. The lifecycle
 * callbacks forward to the engine, the store observer, NUSDKManager and NMALib in pairs: start
 * with stop, resume with pause. Keys become queued MyKeyEvents for the renderer, and gamepad
 * sticks are written into static ControllerState fields. Methods the engine calls post their UI
 * work to the main thread with runOnUiThread.
 */
package com.briverio.game;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.briverio.game.natives.Game;
import com.briverio.game.natives.InputMgr;
import com.briverio.game.natives.Utils;
import com.flurry.android.FlurryAgent;
import com.zenlelor.ads.NMALib;
import com.zenlelor.ads.NMALibDelegate;
import com.zenlelor.ads.Placement;
import com.zenlelor.iap.IAPManager;
import com.zenlelor.nusdk.alertwindow.AlertWindow;

import java.util.Map;

/**
 * The game's screen: the GameView, whose renderer runs the engine, in the layout that the ad bar and the
 * alerts share; the store of the build; the NuSDK and the ads library; the engine told of the device and of
 * the activity's life.
 */
public class GameActivity extends Activity implements NMALibDelegate {
	private static final String TAG = "GameActivity";

	private static final String FLURRY_API_KEY = "YOUR_FLURRY_API_KEY";
	private static final String FLURRY_PREFS = "ROG_FLURRY";
	private static final String FLURRY_IS_FULL = "isFull";

	static {
		// Runs when the class is first loaded, so the library is in place before onCreate makes
		// its first engine call.
		System.loadLibrary("riseofglory");
	}

	/** A controller's sticks: read by the renderer each frame; with no controller they read 0. */
	public static class ControllerState {
		public float x0_analog, y0_analog, x1_analog, y1_analog;
		public float xR_analog, yR_analog;

		/**
		 * Any non-zero axis counts as valid data, so xR 0.0 with yR -0.4 is valid, while a stick
		 * resting exactly at 0,0 reads as no data.
		 */
		public boolean isRightJoystickDataValid() {
			return xR_analog != 0 || yR_analog != 0;
		}
	}

	/**
	 * Set in onCreate; static members such as saveFlurryPrefs dereference it, so they assume an
	 * activity has been created.
	 */
	public static GameActivity selfreference = null;
	public static Handler mHandler = null;
	public static Handler mainHandler = null;

	/**
	 * onResume clears IS_PAUSED and zeroes framesAfterInterr; onPause sets IS_PAUSED.
	 */
	public static boolean IS_PAUSED = false;
	public static boolean firstLoadingEnded = false;
	public static boolean m_bPauseDraw = false;
	public static int framesAfterInterr = 0;
	public static boolean m_bMNGActivityLaunched = false;
	public static boolean isXperiaPlay = false;
	public static boolean flurry_isFull = false;

	public static String writeFolderPath = null;
	public static String apkFilePath = null;
	public static String sInternalDirectory = null;

	/**
	 * Written by onGenericMotionEvent; the right stick's axes go into both instances.
	 */
	public static final ControllerState PMControllerState = new ControllerState();
	public static final ControllerState SamsungController = new ControllerState();

	/**
	 * onCreate creates at most one of these, chosen by AppConfig.buildType, and the other stays
	 * null; that is why every lifecycle call checks for null.
	 */
	BillingActivity billingAction = null;
	AmazonIAPActivity m_pAmazonIAPInstance = null;
	GameView gameView = null;
	RelativeLayout rl = null;

	private boolean processTouchpadAsPointer = false;
	private ProgressDialog progressModal = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		selfreference = this;
		mHandler = new Handler(getMainLooper());
		mainHandler = new Handler(getMainLooper());
		ActivityUtils.init(this);

		// The folder StartupActivity unpacks the game's data into
		writeFolderPath = getApplicationInfo().dataDir;
		apkFilePath = getApplicationInfo().sourceDir;
		sInternalDirectory = getFilesDir().getAbsolutePath();
		Utils.Android_ID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		flurry_isFull = getSharedPreferences(FLURRY_PREFS, MODE_PRIVATE).getBoolean(FLURRY_IS_FULL, false);
		isXperiaPlay = Build.MODEL.startsWith("R800");

		// Every build switch and device flag reaches the engine as 0 or 1, before the GameView and
		// its renderer are created.
		InputMgr.SetBuildType(AppConfig.buildType);
		InputMgr.SetDisableMarket(AppConfig.DISABLE_MARKET ? 1 : 0);
		InputMgr.SetDisableOF(AppConfig.DISABLE_OPEN_FEINT ? 1 : 0);
		InputMgr.SetDisableMoga(AppConfig.DISABLE_MOGA ? 1 : 0);
		InputMgr.SetDisableSamsungController(AppConfig.DISABLE_SAMSUNG_CONTROLLER ? 1 : 0);
		InputMgr.SetHasNookMNGList(AppConfig.HAS_NOOK_MNG_LIST ? 1 : 0);
		InputMgr.SetIsKindleFire(isKindle() ? 1 : 0);
		InputMgr.SetIsNOOKColor(isNook() ? 1 : 0);
		InputMgr.SetIsXperiaPlay(isXperiaPlay ? 1 : 0);
		InputMgr.SetIsIconiaTab(Build.MODEL.startsWith("A500") ? 1 : 0);
		try {
			Utils.SetVersionName(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "No version name", e);
		}
		Utils.SetDUID(Utils.Android_ID);

		// Only the Google and Amazon build types get a store object here; other build types leave
		// both fields null.
		if (AppConfig.buildType == AppConfig.BUILD_TYPE_GOOGLE) {
			billingAction = new BillingActivity();
			billingAction.Initialize(this);
		} else if (AppConfig.buildType == AppConfig.BUILD_TYPE_AMAZON_IAP) {
			m_pAmazonIAPInstance = new AmazonIAPActivity(this);
		}

		gameView = new GameView(this);
		rl = new RelativeLayout(this);
		// The GameView fills the layout, and the same RelativeLayout goes to NMALib and
		// NUSDKManager.onResume, so their views sit over the game.
		rl.addView(gameView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		setContentView(rl);

		NUSDKManager.initNUSDKManager(this);
		NUSDKManager.onCreate();

		// The layout is set before init because init can start the providers' managers at once
		// from the saved configuration.
		NMALib.setAdLayout(rl);
		// The build type is used as an index into Store, whose order matches the build type
		// numbers: a build type of 2 selects AMAZON, and a value outside 0 to 4 throws an index
		// exception.
		NMALib.init(this, getPackageName(), NMALib.Store.values()[AppConfig.buildType], this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		NUSDKManager.onStart();
		FlurryAgent.onStartSession(this, FLURRY_API_KEY);
		FlurryUtils.flurryReportStoreAndVersion(this);
		// Observers are registered here and unregistered in onStop, and AmazonIAPActivity drops
		// responses while unregistered.
		if (billingAction != null) {
			billingAction.RegisterObserver();
		}
		if (m_pAmazonIAPInstance != null) {
			m_pAmazonIAPInstance.RegisterObserver();
		}
		NMALib.onStart();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		NUSDKManager.onRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		IS_PAUSED = false;
		framesAfterInterr = 0;
		// The engine is told only once the renderer has set lib_loaded; a resume that comes
		// earlier skips this call.
		if (GameRenderer.lib_loaded) {
			Game.Resume();
		}
		gameView.onResume();
		NUSDKManager.onResume(rl);
		NMALib.onResume();
		if (AppConfig.buildType == AppConfig.BUILD_TYPE_SAMSUNG) {
			IAPManager.onResume();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		IS_PAUSED = true;
		if (GameRenderer.lib_loaded) {
			Game.Pause();
		}
		// Pauses the GL rendering thread after the engine itself has been paused.
		gameView.onPause();
		NUSDKManager.onPause();
		NMALib.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (billingAction != null) {
			billingAction.UnregisterObserver();
		}
		if (m_pAmazonIAPInstance != null) {
			m_pAmazonIAPInstance.UnregisterObserver();
		}
		NMALib.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		NUSDKManager.onDestroy();
		NMALib.onDestroy();
		if (billingAction != null) {
			billingAction.CleanUp();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the Samsung build's IAP library receives activity results.
		if (AppConfig.buildType == AppConfig.BUILD_TYPE_SAMSUNG) {
			IAPManager.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Sends 1 when the hardware keyboard is hidden, and 0 when it is exposed or undefined.
		InputMgr.ChangeKeyboardHidden(newConfig.keyboardHidden == Configuration.KEYBOARDHIDDEN_YES ? 1 : 0);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys go to the platform so the system volume still changes; every other key is
		// consumed by returning true, even while an alert shows.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			return super.onKeyDown(keyCode, event);
		}
		if (!AlertWindow.alertWindowIsShown()) {
			gameView.mRenderer.queueKeyEvent(new MyKeyEvent(keyCode, KeyEvent.ACTION_DOWN));
		}
		return true;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			return super.onKeyUp(keyCode, event);
		}
		// While an alert is showing, only Back is acted on, and the alert handles it; other key
		// releases are swallowed.
		if (AlertWindow.alertWindowIsShown()) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				AlertWindow.handleBackButton();
			}
		} else {
			gameView.mRenderer.queueKeyEvent(new MyKeyEvent(keyCode, KeyEvent.ACTION_UP));
		}
		return true;
	}

	/** A gamepad's sticks, as Android delivers them, into the states the renderer reads each frame. */
	@Override
	public boolean onGenericMotionEvent(MotionEvent event) {
		// The event is taken only if every bit of SOURCE_JOYSTICK is in its source; other motion
		// events go to the platform.
		if ((event.getSource() & InputDevice.SOURCE_JOYSTICK) != InputDevice.SOURCE_JOYSTICK) {
			return super.onGenericMotionEvent(event);
		}
		PMControllerState.x0_analog = event.getAxisValue(MotionEvent.AXIS_X);
		PMControllerState.y0_analog = event.getAxisValue(MotionEvent.AXIS_Y);
		// The Z and RZ axes feed both states, so readers of either object see the same right
		// stick.
		PMControllerState.x1_analog = SamsungController.xR_analog = event.getAxisValue(MotionEvent.AXIS_Z);
		PMControllerState.y1_analog = SamsungController.yR_analog = event.getAxisValue(MotionEvent.AXIS_RZ);
		return true;
	}

	/**
	 * Both the manufacturer, ignoring case, and one of two model prefixes must match; onCreate
	 * sends the result to the engine.
	 */
	public static boolean isKindle() {
		return Build.MANUFACTURER.equalsIgnoreCase("Amazon") && (Build.MODEL.startsWith("Kindle")
				|| Build.MODEL.startsWith("KF"));
	}

	public static boolean isNook() {
		return Build.MODEL.equals("NOOKcolor") || Build.MODEL.startsWith("BNTV");
	}

	/** Samsung's gamepad is read only when the build allows it; at rest its stick reads no data. */
	public static boolean hasSamsungController() {
		return !AppConfig.DISABLE_SAMSUNG_CONTROLLER;
	}

	public static boolean hasGoogleMarketDatabaseThreadIssues() {
		return false;
	}

	public static void saveFlurryPrefs() {
		// Goes through the static activity, so onCreate must have run; commit writes synchronously
		// on the calling thread.
		selfreference.getSharedPreferences(FLURRY_PREFS, MODE_PRIVATE).edit().putBoolean(FLURRY_IS_FULL,
				flurry_isFull).commit();
	}

	/** Xperia Play: whether its touchpad moves a pointer rather than acting as buttons. */
	public void setProcessToucpadAsPointer(boolean asPointer) {
		processTouchpadAsPointer = asPointer;
		Log.d(TAG, "touchpad as pointer: " + processTouchpadAsPointer);
	}

	/** Each frame: whether the device is silent, and whether another application plays music. */
	public void setSilent() {
		AudioManager audio = (AudioManager) getSystemService(AUDIO_SERVICE);
		// Any ringer mode other than normal, so silent or vibrate, reports 1.
		Utils.SetIsSilent(audio.getRingerMode() != AudioManager.RINGER_MODE_NORMAL ? 1 : 0);
		// Reports 1 while any music is active.
		Utils.SetSilent(audio.isMusicActive() ? 1 : 0);
	}

	public void quitApp() {
		// Stops and frees the engine on the calling thread; only finish is posted to the UI
		// thread, after that teardown has returned.
		Game.Stop();
		Utils.DestroyAll();
		runOnUiThread(new Runnable() {
			public void run() {
				finish();
			}
		});
	}

	public void showProgressModal() {
		runOnUiThread(new Runnable() {
			public void run() {
				// The null check keeps repeated calls from stacking dialogs; the dialog is
				// indeterminate and the user cannot cancel it.
				if (progressModal == null) {
					progressModal = ProgressDialog.show(GameActivity.this, "", "Please wait...", true, false);
				}
			}
		});
	}

	public void hideProgressModal() {
		runOnUiThread(new Runnable() {
			public void run() {
				if (progressModal != null) {
					progressModal.dismiss();
					// Cleared so the next show creates a new dialog; both methods touch
					// progressModal only on the UI thread.
					progressModal = null;
				}
			}
		});
	}

	public void ShowNAB() {
		runOnUiThread(new Runnable() {
			public void run() {
				// The bar and the ads library learn of the banner's visibility together, on the UI
				// thread.
				NUSDKManager.JShowNamcoBar(true, 0, 0, 0);
				NMALib.onBannerVisibilityChange(true);
			}
		});
	}

	public void HideNAB() {
		runOnUiThread(new Runnable() {
			public void run() {
				NUSDKManager.JShowNamcoBar(false, 0, 0, 0);
				NMALib.onBannerVisibilityChange(false);
			}
		});
	}

	/**
	 * NMALib decides whether anything shows: an unknown name falls back to the default placement,
	 * and inactive or cooling-down placements are skipped.
	 */
	public void LaunchAdHubInterstitial(final String placement) {
		runOnUiThread(new Runnable() {
			public void run() {
				NMALib.launchInterstitial(GameActivity.this, placement);
			}
		});
	}

	public void LaunchAdHubMoreGames(final String placement) {
		runOnUiThread(new Runnable() {
			public void run() {
				NMALib.launchMoreGames(GameActivity.this, placement);
			}
		});
	}

	public void onConfigurationListLoaded(Map<String, Placement> placementList, Placement defaultPlacement) {
		// Placements are only logged; launching by name needs nothing stored here.
		Log.d(TAG, placementList.size() + " ad placements");
	}

	/** The engine's audio pauses while an interstitial shows. */
	public void onInterstitialDisplay(String placementName) {
		Game.PauseAudio();
	}

	public void onInterstitialDismiss(String placementName) {
		// NMALib also calls this when a provider has no interstitial, so the audio resumes even if
		// nothing was shown.
		Game.ResumeAudio();
	}
}
