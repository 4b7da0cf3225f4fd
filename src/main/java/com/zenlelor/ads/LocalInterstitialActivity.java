/*
 * Full-screen activity that shows one bundled image ad from the app's assets and closes on tap.
 * Images in NMALib's local interstitials folder are decoded once into a static list shared by
 * every instance. nextAd alternates a random pick with the lowest remaining index, so each image
 * is shown once per cycle before the pool refills. startInterstitial and onDestroy set and clear a
 * static flag that blocks a second launch, and display and dismissal are reported to NMALib.
 */
package com.zenlelor.ads;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;

public class LocalInterstitialActivity extends Activity implements
		View.OnClickListener {
	private static final String DEBUG_TAG = "InterstitialActivity";

	private ImageView m_interstitialImage;
	private RelativeLayout m_mainView;
	/**
	 * Decoded images kept across activity instances, in asset listing order; indexes into this
	 * list are what nextAd returns.
	 */
	private static ArrayList<BitmapDrawable> s_localInterstitialBitmapDrawables = new ArrayList<BitmapDrawable>();

	/**
	 * Indices not yet shown in the current cycle; null until the first onCreate with a folder
	 * fills it.
	 */
	private static ArrayList<Integer> s_availableAds = null;
	/**
	 * Ads shown in the current cycle: even values take a random pick, odd values the lowest
	 * remaining index, and reaching the list size starts a new cycle.
	 */
	private static int step = 0;
	private Random randomGenerator = new Random();

	/**
	 * Screen size measured once per process; -1 means not yet measured.
	 */
	private static float deviceWidth = -1;
	private static float deviceHeight = -1;

	public static boolean s_showingInterstitial = false;

	public LocalInterstitialActivity() {

		randomGenerator.setSeed(new Date().getTime());

	}

	/**
	 * INITIALIZATION FUNCTIONS
	 **/
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Height keeps the longer side and width the shorter, so the values are in portrait terms
		// whatever the current orientation. Example: 1920x1080 gives width 1080, height 1920.
		if (deviceWidth < 0 || deviceHeight < 0) {
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);

			deviceHeight = dm.widthPixels < dm.heightPixels ? dm.heightPixels
					: dm.widthPixels;
			deviceWidth = dm.widthPixels < dm.heightPixels ? dm.widthPixels
					: dm.heightPixels;
		}

		if (NMALib.getLocalInterstitalsFolder() != null) {
			loadLocalAds();
			// If no images loaded, the pool stays empty, nextAd returns -1 and setCurrentImage
			// finishes the activity.
			if (s_availableAds == null) {
				s_availableAds = new ArrayList<Integer>();
				for (int i = 0; i < s_localInterstitialBitmapDrawables.size(); i++) {
					s_availableAds.add(i);
				}
			}
			m_mainView = new RelativeLayout(this);

			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.CENTER_IN_PARENT);

			m_interstitialImage = new ImageView(this);
			m_interstitialImage.setLayoutParams(lp);
			m_interstitialImage.setOnClickListener(this);
			setCurrentImage(nextAd());
			m_mainView.addView(m_interstitialImage);

			setContentView(m_mainView);

			// Local ads have no placement name, so display is reported with null.
			NMALib.onAdDisplay(null);
		} else {
			// Without a configured folder the activity closes at once; onDestroy still clears the
			// flag and reports a dismissal.
			finish();
		}
	}

	/**
	 * A negative index or an empty list finishes the activity, while an index past the end leaves
	 * the screen blank.
	 */
	private void setCurrentImage(final int index) {

		if (index >= 0 && s_localInterstitialBitmapDrawables != null
				&& !s_localInterstitialBitmapDrawables.isEmpty()) {
			if (index < s_localInterstitialBitmapDrawables.size()) {
				// The image is hidden while its background and size change, then shown. Scale
				// keeps the aspect ratio: on 1080x1920 a 540x800 bitmap gets min(2.0, 2.4) = 2.0,
				// so 1080x1600.
				m_mainView.post(new Runnable() {
					public void run() {
						m_interstitialImage.setVisibility(RelativeLayout.INVISIBLE);
						m_interstitialImage
								.setBackgroundDrawable(s_localInterstitialBitmapDrawables
										.get(index));
						BitmapDrawable dr = s_localInterstitialBitmapDrawables
								.get(index);
						// scale the image to fit the screen, keeping its aspect ratio
						float scale = Math.min(
								deviceWidth / dr.getBitmap().getWidth(),
								deviceHeight / dr.getBitmap().getHeight());
						m_interstitialImage.getLayoutParams().width = (int) (dr
								.getBitmap().getWidth() * scale);
						m_interstitialImage.getLayoutParams().height = (int) (dr
								.getBitmap().getHeight() * scale);
						m_interstitialImage.setVisibility(RelativeLayout.VISIBLE);
					}
				});
			}
		}
		else {
			Log.e(DEBUG_TAG, "No Ads");
			finish();
		}		
	}

	/**
	 * Decodes every .jpg or .png name, case-insensitive, only when the list is still empty. A
	 * listing failure yields no files, and a file that cannot be opened is skipped.
	 */
	private void loadLocalAds() {
		if (s_localInterstitialBitmapDrawables.isEmpty()) {
			AssetManager assetMgr = getAssets();
			// list the files of the local interstitials folder in assets
			String localInterstitialImageFiles[] = null;
			try {
				localInterstitialImageFiles = assetMgr.list(NMALib
						.getLocalInterstitalsFolder());
			}
			catch (IOException e) {
				NMALib.Log.e(DEBUG_TAG, "localInterstitialsFolder not found");
				localInterstitialImageFiles = new String[0];
			}

			for (int i = 0; i < localInterstitialImageFiles.length; i++) {
				String currentFileName = localInterstitialImageFiles[i];
				if (currentFileName.toLowerCase().endsWith(".jpg")
						|| currentFileName.toLowerCase().endsWith(".png")) {
					currentFileName = NMALib.getLocalInterstitalsFolder()
							+ "/" + currentFileName;
					InputStream inputStream = null;
					try {
						NMALib.Log.d(DEBUG_TAG, "Loading " + currentFileName);

						inputStream = getAssets().open(currentFileName);
					}
					catch (IOException e) {
						NMALib.Log.d(DEBUG_TAG, currentFileName + "not found");
					}
					if (inputStream != null) {
						s_localInterstitialBitmapDrawables
								.add((BitmapDrawable) BitmapDrawable
										.createFromStream(inputStream, null));
						// The stream is closed after decoding, and close errors are ignored.
						try { inputStream.close(); } catch (IOException e) { }
					}
				}
			}
			NMALib.Log.d(DEBUG_TAG,
					"Ads loaded: " + s_localInterstitialBitmapDrawables.size());		
		}
		else
		{
			NMALib.Log.d(DEBUG_TAG, "Aleardy loaded");
		}

	}

	/**
	 * Returns -1 when there are no images. With 3 images, step 0 takes a random index and step 1
	 * the lowest left. Step 2 takes the last one, and at step 3 the pool refills and step resets
	 * to 0.
	 */
	private int nextAd() {
		int nextAdindex = 0;

		if (s_localInterstitialBitmapDrawables == null
				|| s_localInterstitialBitmapDrawables.isEmpty()) {
			return -1;
		}

		if (step == s_localInterstitialBitmapDrawables.size()) {
			step = 0;
			s_availableAds.clear();
			for (int i = 0; i < s_localInterstitialBitmapDrawables.size(); i++) {
				s_availableAds.add(i);
			}
		}

		// alternate between a random ad and the next ad in order
		if (step % 2 == 0) {

			if (!s_availableAds.isEmpty()) {
				int nextAd = randomGenerator.nextInt(s_availableAds.size());
				nextAdindex = s_availableAds.get(nextAd);
				s_availableAds.remove(nextAd);
			}
		}
		else {

			if (!s_availableAds.isEmpty()) {
				nextAdindex = s_availableAds.get(0);
				s_availableAds.remove(0);
			}
		}

		step++;
		return nextAdindex;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * The flag stays true until onDestroy, so calls made while an ad is up do nothing; SINGLE_TOP
	 * reuses the activity if it is already on top.
	 */
	public static void startInterstitial(Activity act) {
		if (!s_showingInterstitial) {

			s_showingInterstitial = true;

			Intent intent = new Intent(act, LocalInterstitialActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			act.startActivity(intent);
		}
	}

	/**
	 * EVENT HANDLERS
	 **/

	@Override
	public void onClick(View view) {
		// Any tap on the image closes the ad.
		finish();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Cleared here so the next startInterstitial call can launch again.
		s_showingInterstitial = false;

		NMALib.onAdDismiss(null);

	}

}
