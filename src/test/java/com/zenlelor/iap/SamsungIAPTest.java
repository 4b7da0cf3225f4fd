package com.zenlelor.iap;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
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

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SamsungIAPTest {

	private static final String FULL_VERSION = "000000100001";

	/** The Samsung IAP app's service, as the test plays it: the item group holds the full version, not bought. */
	private static final IAPConnector.Stub SERVICE = new IAPConnector.Stub() {
		public Bundle init(int mode) {
			return status(0);
		}

		public Bundle getItemList(int mode, String packageName, String itemGroupId, int startNum, int endNum,
				String itemType) {
			Bundle result = status(0);
			try {
				result.putStringArrayList("RESULT_LIST", new ArrayList<String>(List.of(new JSONObject()
						.put("mItemId", FULL_VERSION).put("mItemName", "Full version").put("mItemPrice", 4.99)
						.put("mCurrencyUnit", "$").put("mItemDesc", "The whole campaign").toString())));
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			return result;
		}

		public Bundle getItemsInbox(String packageName, String itemGroupId, int startNum, int endNum,
				String startDate, String endDate) {
			Bundle result = status(0);
			result.putStringArrayList("RESULT_LIST", new ArrayList<String>());
			return result;
		}
	};

	private static Bundle status(int code) {
		Bundle bundle = new Bundle();
		bundle.putInt("STATUS_CODE", code);
		return bundle;
	}

	/** The app's account or payment screen was started for a result with the request code. */
	private static Intent screen(Activity activity, int requestCode) throws Exception {
		NuTestSupport.waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(requestCode, started.requestCode);
		return started.intent;
	}

	@Test
	public void withoutTheAppAPurchaseIsCancelledAndWithItsScreensPlayedItIsPurchased() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		IAPTestSupport game = new IAPTestSupport();
		game.startLibrary(activity);
		assertEquals(AppConfig.IAPType.SAMSUNG, IAPManager.getIAPType());

		IAPManager.RequestProduct(FULL_VERSION);
		NuTestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(activity.getString(IAPManager.getIdentifier("msg_iap_is_not_installed", "string")),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(List.of(FULL_VERSION + " 0"), game.purchases);

		// The user installs the genuine Samsung IAP app and comes back to the game.
		PackageInfo app = new PackageInfo();
		app.packageName = "com.sec.android.iap";
		app.applicationInfo = new ApplicationInfo();
		app.applicationInfo.packageName = app.packageName;
		app.signatures = new Signature[] { new Signature(new byte[] { 0, 11, -3, 5, 14, -3, 14 }) };
		shadowOf(activity.getPackageManager()).installPackage(app);
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.sec.android.iap.service.iapService").setPackage(app.packageName),
				new ComponentName(app.packageName, "com.sec.android.iap.service.IAPService"), SERVICE);
		IAPManager.onResume();
		assertEquals("com.sec.android.iap.activity.AccountActivity", screen(activity, 2).getComponent().getClassName());
		IAPManager.onActivityResult(2, Activity.RESULT_OK, null); // the restore's account check

		NuTestSupport.waitFor(() -> activity.getPreferences(0).getInt(IAPManager.SP_KEY_VERSION_CODE, 0) != 0);
		game.purchases.clear();
		IAPManager.RequestProduct(FULL_VERSION);
		screen(activity, 2);
		IAPManager.onActivityResult(2, Activity.RESULT_OK, null);
		Intent payment = screen(activity, 1);
		assertEquals(FULL_VERSION, payment.getStringExtra("ITEM_ID"));
		IAPManager.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("STATUS_CODE", 0)
				.putExtra("ITEM_ID", FULL_VERSION).putExtra("RESULT_OBJECT", new JSONObject()
						.put("mItemId", FULL_VERSION).put("mPaymentId", "PAY-1").put("mPurchaseId", "PUR-1").toString()));
		NuTestSupport.waitFor(() -> game.purchases.contains(FULL_VERSION + " 2"));
		assertEquals(1, activity.getSharedPreferences("IAP_SAMSUNG", Activity.MODE_PRIVATE).getInt(FULL_VERSION, 0));
		assertEquals(List.of(FULL_VERSION + " 2"), game.purchases);
	}
}
