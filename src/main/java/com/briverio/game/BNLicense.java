/*
 * Gates each launch of GameActivity behind an authorization broadcast, and keeps a stored count of
 * grace runs for offline use. The first pass of onCreate registers a receiver and sends the
 * request. The reply goes into static fields, and four seconds later continueApp either starts the
 * game or restarts this activity with the static isRetrying flag set. That second pass shows a
 * retry-or-exit screen instead, and picks its layout from the online state recorded by the first
 * pass. The grace count lives in SharedPreferences and is read and written through loadPrefs and
 * savePrefs.
 */
package com.briverio.game;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

public class BNLicense extends Activity {

	/**
	 * Set in every onCreate; the receiver's background thread reaches continueApp through it, so
	 * it points at the newest instance.
	 */
	static BNLicense currentInstance;
	private static final String LOG_TAG = "BNLincense";

	public static int authValue;

	public static int authErrorValue;

	public static String Nook_Testing_EAN = "9781433521539";
	public static String ROG_NOOK_EAN = "2940043898203";
	public static int Nook_GraceRuns = 6;

	/**
	 * Static so it carries over from the instance that ends in continueApp into the new one it
	 * starts; true selects the retry screen in onCreate, and both buttons clear it.
	 */
	private static boolean isRetrying = false;

	public Display display;

	private Button exitButton;
	private Button retryButton;
	private ProgressBar progress;
	private TextView textView;

	private IntentFilter mBNAuthCheckIntentFilter;
	private BroadcastReceiver mBNAuthCheckReceiver = null;

	// State Variables
	public static boolean m_bIsOnline = false;
	/**
	 * Runs still allowed without authorization while offline; each success refills it to
	 * Nook_GraceRuns, so with 6 the player gets six offline launches before the retry screen
	 * appears.
	 */
	public static int m_nGraceRuns = 0;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		currentInstance = this;
		loadPrefs(getApplication());
		// m_bIsOnline is only sampled here, so the retry pass reuses the value taken by the pass
		// that sent the request.
		if (false == isRetrying) {
			m_bIsOnline = isOnline();
			setContentView(ActivityUtils.getIdentifier("drmmenu", "layout"));

			progress = (ProgressBar) findViewById(ActivityUtils.getIdentifier(
					"progress_bar", "id"));
			textView = (TextView) findViewById(ActivityUtils.getIdentifier(
					"drm_menu_text", "id"));
			setupBNAuthCheckIntentReceiver();

			Intent pcIntent = new Intent(
					"com.bn.nook.intent.action.APP_AUTHORIZATION_CHECK_REQUEST");
			pcIntent.putExtra("com.bn.nook.intent.extra.APP_EAN", ROG_NOOK_EAN);
			pcIntent.putExtra("com.bn.nook.intent.extra.APP_PACKAGE",
					GameActivity.class.getPackage().getName());
			// Uses the same class name as the suffix of the response action filtered in
			// setupBNAuthCheckIntentReceiver, so the two must change together.
			pcIntent.putExtra("com.bn.nook.intent.extra.APP_CLASS",
					"GameActivity");
			this.sendBroadcast(pcIntent);

			progress.setVisibility(View.VISIBLE);
			textView.setText(getResources().getString(
					ActivityUtils.getIdentifier("drm_validating", "string")));
		} else {
			// validation failed: show the retry screen
			if (m_bIsOnline) {
				setContentView(ActivityUtils.getIdentifier("bn_retry_fail",
						"layout"));
				textView = (TextView) findViewById(ActivityUtils.getIdentifier(
						"bn_error", "id"));
			} else {
				setContentView(ActivityUtils.getIdentifier("bn_retry_no_net",
						"layout"));
				textView = (TextView) findViewById(ActivityUtils.getIdentifier(
						"retry_text", "id"));
			}

			display = getWindowManager().getDefaultDisplay();

			retryButton = (Button) findViewById(ActivityUtils.getIdentifier(
					"retry_button", "id"));
			retryButton.setVisibility(View.VISIBLE);
			retryButton.setWidth(display.getWidth() / 2);
			retryButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Clearing the flag first makes the new instance take the request branch and
					// send a fresh check.
					isRetrying = false;
					finish();
					Intent intent = new Intent(BNLicense.this, BNLicense.class);
					startActivity(intent);
				}
			});

			exitButton = (Button) findViewById(ActivityUtils.getIdentifier(
					"exit_button", "id"));
			exitButton.setVisibility(View.VISIBLE);
			exitButton.setWidth(display.getWidth() / 2);
			exitButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					isRetrying = false;
					finish();
				}
			});
		}
	}

	private void setupBNAuthCheckIntentReceiver() {
		mBNAuthCheckReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// A missing extra reads as 0, which continueApp treats like any value other than
				// 1: not authorized.
				authValue = intent.getIntExtra(
						"com.bn.nook.intent.extra.APP_AUTHORIZATION", 0);
				authErrorValue = intent
						.getIntExtra(
								"com.bn.nook.intent.extra.APP_AUTHORIZATION_FAILURE_REASON",
								0);

				Thread d = new Thread() {
					public void run() {
						try {
							sleep(4000);
						} catch (Exception e) {
						}

						// Runs on this background thread after the four-second pause; an
						// interrupted sleep is ignored and the continuation still happens.
						currentInstance.continueApp();
					}
				};
				d.start();
			}
		};
		mBNAuthCheckIntentFilter = new IntentFilter(
				"com.bn.nook.intent.action.APP_AUTHORIZATION_CHECK_RESPONSE."
						+ "GameActivity");
		// Only the request pass registers a receiver, so onDestroy must null-check before
		// unregistering.
		registerReceiver(mBNAuthCheckReceiver, mBNAuthCheckIntentFilter);
	}

	protected void continueApp() {
		Intent cIntent = null;

		// Authorized refills the grace runs and starts the game. Unauthorized while offline spends
		// one grace run (for example 3 becomes 2, saved) and starts the game, or at 0 goes to the
		// retry screen. Unauthorized while online goes straight to the retry screen.
		if (authValue == 1) {
			// authorized: reset the grace runs
			m_nGraceRuns = Nook_GraceRuns;
			savePrefs(getApplication());
			cIntent = new Intent(this, GameActivity.class);
		} else {
			// not online
			if (false == m_bIsOnline) {
				// has grace runs
				if (m_nGraceRuns > 0) {
					m_nGraceRuns--;
					savePrefs(getApplication());
					cIntent = new Intent(this, GameActivity.class);

				} else {
					isRetrying = true;
					cIntent = new Intent(this, BNLicense.class);
				}
			} else {
				isRetrying = true;
				cIntent = new Intent(this, BNLicense.class);
			}
		}

		// This instance finishes before its replacement, the game or the retry screen, is started
		// from it.
		finish();
		startActivity(cIntent);
	}

	/**
	 * Checks network type 1 first, then type 0; an exception from either lookup counts as not
	 * connected for that type.
	 */
	public boolean isOnline() {
		ConnectivityManager connec = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		try {
			if (connec.getNetworkInfo(1).isConnectedOrConnecting()) {
				return true;
			}
		} catch (Exception e) {
		}

		try {
			if (connec.getNetworkInfo(0).isConnectedOrConnecting()) {
				return true;
			}
		} catch (Exception e) {
		}

		return false;
	}

	public static void savePrefs(Context context) {
		try {
			SharedPreferences pref = context.getSharedPreferences("BN_DRM",
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();

			String drmGraceRunObfuscated = DRMLicensing.obfuscator
					.obfuscate(String.valueOf(m_nGraceRuns));

			editor.putString("GraceRunOne", drmGraceRunObfuscated);
			editor.commit();
		} catch (Exception e) {
			System.out.println(e.toString());
		}
	}

	public static void loadPrefs(Context context) {
		try {
			SharedPreferences pref = context.getSharedPreferences("BN_DRM",
					Context.MODE_PRIVATE);
			String drmGraceRunObfuscated = pref.getString("GraceRunOne", "");

			// Any exception while reading, decoding or parsing falls to the catch, which refills
			// the count to Nook_GraceRuns and saves it.
			m_nGraceRuns = Integer.valueOf(DRMLicensing.obfuscator
					.unobfuscate(drmGraceRunObfuscated));
		} catch (Exception e) {
			m_nGraceRuns = Nook_GraceRuns;
			savePrefs(currentInstance.getApplication());
		}
	}

	/**
	 * Method on Pause.
	 */
	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Method on resume.
	 */
	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Method on start.
	 */
	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * Method on destroy, called when this screen is destroyed fully.
	 */
	@Override
	protected void onDestroy() {
		// Retry-screen instances never create the receiver, and unregistering a receiver that was
		// never registered throws IllegalArgumentException.
		if (null != mBNAuthCheckReceiver) {
			unregisterReceiver(mBNAuthCheckReceiver);
		}

		super.onDestroy();
	}

	/**
	 * Method on stop, called when another intent is on the screen.
	 */
	@Override
	protected void onStop() {
		super.onStop();
	}
}
