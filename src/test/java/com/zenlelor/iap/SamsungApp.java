package com.zenlelor.iap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;

import com.sec.android.iap.IAPConnector;
import com.zenlelor.nusdk.NuTestSupport;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * The Samsung IAP app as a test plays it: the user installs the genuine app, whose service lists the item group's
 * items (each a product of the game) and the items the user bought; the test answers its screens.
 */
public class SamsungApp {
	/**
	 * The package name the test installs and binds the stub service under; the library under test
	 * looks the app up by it.
	 */
	public static final String PACKAGE = "com.sec.android.iap";

	/** Installs the app; its inbox lists the items bought. */
	public static void install(Activity activity, final List<String> items, final List<String> bought) {
		// Both package name fields are set so the package manager lists the app under PACKAGE,
		// carrying the signature below.
		PackageInfo app = new PackageInfo();
		app.packageName = PACKAGE;
		app.applicationInfo = new ApplicationInfo();
		app.applicationInfo.packageName = PACKAGE;
		// A certificate whose hash is the genuine app's.
		app.signatures = new Signature[] { new Signature(new byte[] { 0, 11, -3, 5, 14, -3, 14 }) };
		shadowOf(activity.getPackageManager()).installPackage(app);
		// A bind with this action and package gets the stub below, which answers init, item list
		// and inbox requests.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.sec.android.iap.service.iapService").setPackage(PACKAGE),
				new ComponentName(PACKAGE, "com.sec.android.iap.service.IAPService"), new IAPConnector.Stub() {
					// init reports success with an empty result list.
					public Bundle init(int mode) {
						return answer(new ArrayList<String>());
					}

					public Bundle getItemList(int mode, String packageName, String itemGroupId, int startNum,
							int endNum, String itemType) {
						return answer(items);
					}

					public Bundle getItemsInbox(String packageName, String itemGroupId, int startNum, int endNum,
							String startDate, String endDate) {
						return answer(bought);
					}
				});
	}

	/**
	 * Every answer has STATUS_CODE 0. Each id becomes one JSON string in RESULT_LIST; id "X" gives
	 * name "Item X", price 4.99, unit "$". An empty id list gives an empty RESULT_LIST, still with
	 * status 0.
	 */
	private static Bundle answer(List<String> itemIds) {
		ArrayList<String> list = new ArrayList<String>();
		try {
			for (String id : itemIds) {
				list.add(new JSONObject().put("mItemId", id).put("mItemName", "Item " + id).put("mItemPrice", 4.99)
						.put("mCurrencyUnit", "$").put("mItemDesc", "An item of the game").toString());
			}
		} catch (JSONException e) {
			// put throws only for a null name or a non-finite double, and these literals are
			// neither; the wrap just satisfies the checked signature.
			throw new IllegalStateException(e);
		}
		Bundle bundle = new Bundle();
		bundle.putInt("STATUS_CODE", 0);
		bundle.putStringArrayList("RESULT_LIST", list);
		return bundle;
	}

	/** The payment screen's result: the user paid for the item. */
	public static Intent paid(String itemId) throws JSONException {
		// Item "X" gives payment id "PAY-X"; the purchase id is always "PUR-1".
		return new Intent().putExtra("STATUS_CODE", 0).putExtra("ITEM_ID", itemId).putExtra("RESULT_OBJECT",
				new JSONObject().put("mItemId", itemId).put("mPaymentId", "PAY-" + itemId).put("mPurchaseId", "PUR-1")
						.toString());
	}

	/** The app's account (2) or payment (1) screen, once the activity has started it for a result. */
	public static Intent screen(Activity activity, int requestCode) throws Exception {
		// The library starts the screen only after the looper runs, so this waits. The started
		// intent is then taken off the queue; a wrong request code fails with both codes named.
		NuTestSupport.waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		if (started.requestCode != requestCode) {
			throw new AssertionError("request code " + started.requestCode + ", not " + requestCode);
		}
		return started.intent;
	}
}
