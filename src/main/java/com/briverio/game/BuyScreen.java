/*
 * Shows a buy screen and, five seconds after it comes to the front, opens the market search for
 * the game and finishes. Pausing or pressing Back ends the screen without opening the market.
 */
package com.briverio.game;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.Timer;
import java.util.TimerTask;

public class BuyScreen extends Activity {

	static final String BUY_URL = "market://search?q=pname:com.vellafen.riseofglory";

	public Bundle mGameBundle;

	public static boolean finishOnResume = false;

	private Timer mTimer;
	private TimerTask mTask;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		setContentView(ActivityUtils.getIdentifier("buyscreen", "layout"));

		mTask = new TimerTask() {

			public void run() {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri
						.parse(BUY_URL)));
				finish();
			}
		};

		mTimer = new Timer();
		try {
			mTimer.schedule(mTask, 5000);
		} catch (Exception e) {
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mTimer != null) {
			// This cancels onCreate's timer, and a cancelled Timer cannot schedule again, so a new
			// Timer and task replace it and only one launch stays pending.
			mTimer.cancel();
		}
		mTask = new TimerTask() {

			public void run() {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri
						.parse(BUY_URL)));
				finish();
			}
		};

		mTimer = new Timer();
		try {
			mTimer.schedule(mTask, 5000);
		} catch (Exception e) {
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mTimer != null) {
			mTimer.cancel();
		}
		finish();
	}

	@Override
	public boolean onKeyDown(int iKeyCode, android.view.KeyEvent event) {
		switch (iKeyCode) {
		case KeyEvent.KEYCODE_BACK: // Back Key
			finish();
			break;
		}
		// Returns true for every key, so keys other than Back are consumed and do nothing.
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		super.onTouchEvent(event);
		return true;

	}
}
