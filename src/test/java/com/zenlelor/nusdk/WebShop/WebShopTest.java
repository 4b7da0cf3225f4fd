/*
 * Tests the web shop client against a WebShopService on the same server NuCore was initialised
 * against, with the same salt and ids on both sides. setUp keys the service's ledger by the device
 * id the telephony service reports. Each test can then fill that ledger and compare it with what
 * the client saw. The tests cover the purchase manifest and receipts, the token wallet, the shop
 * web view with its JavaScript bridge, waiting for a late core, and a request signed with a wrong
 * salt.
 */
package com.zenlelor.nusdk.WebShop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.WebView;

import com.zenlelor.host.UniteServer;
import com.zenlelor.host.WebShopService;
import com.zenlelor.nusdk.NuTestSupport;
import com.zenlelor.nusdk.core.NuCore;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebShopTest {

	/**
	 * Given to both client and service; a request signed with any other salt is refused, as the
	 * last test shows.
	 */
	private static final String SALT = "shop-salt";

	private Activity activity;
	private UniteServer server;
	private WebShopService shop;
	private WebShopService.Ledger ledger;

	@Before
	public void setUp() throws Exception {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		server = NuTestSupport.startCore(activity);
		shop = new WebShopService(server, SALT, 7, "101", "102");
		WebShop.getInstance().init(activity, SALT, 7, "101", "102");
		TelephonyManager phone = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		// String.valueOf turns a null device id into the text null, so the ledger key is never
		// null.
		ledger = shop.ledger(String.valueOf(phone.getDeviceId()));
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void theManifestBringsAndAcknowledgesTheLedgerAndReceiptsAreReported() throws Exception {
		ledger.nonConsumables.add(3);
		ledger.nonConsumables.add(5);
		// A pending grant of 50 tokens under 201, which the manifest delivers to the wallet.
		ledger.pendingToken(201, "tok-1", 50);
		ledger.pendingConsumables.put("con-1", 301);
		WebShop webShop = WebShop.getInstance();

		assertTrue(webShop.getPurchaseManifest(SALT, null).result);
		assertTrue(webShop.hasNonConsumable(3) && webShop.hasNonConsumable(5) && !webShop.hasNonConsumable(4));
		ArrayList<WebShop.ConsumableManifest> consumables = new ArrayList<WebShop.ConsumableManifest>();
		webShop.fillListWithConsumables(consumables);
		assertEquals(301, consumables.get(0).ID);
		// Fetching the manifest acknowledges what was pending, so the server empties both pending
		// collections.
		assertTrue(ledger.pendingTokens.isEmpty() && ledger.pendingConsumables.isEmpty());
		assertEquals(50, WebShop.Wallet.getTokens());

		WebShop.WebResponse first = webShop.procReceipt("rcpt-9", SALT);
		assertTrue(first.result && !first.duplicate);
		// The same receipt a second time still succeeds but comes back flagged as a duplicate.
		WebShop.WebResponse again = webShop.procReceipt("rcpt-9", SALT);
		assertTrue(again.result && again.duplicate);
	}

	@Test
	public void theTokenWalletInitsReadsAndDecrements() throws Exception {
		TokenRequest.sendTokenInitRequest(100);
		assertEquals(100, ledger.balance);
		// The init also leaves the TKID flag set in the NUSDKTokS preferences.
		assertTrue(activity.getSharedPreferences("NUSDKTokS", 0).getBoolean("TKID", false));
		assertEquals(100, TokenRequest.sendTokenBalanceRequest().balance);
		assertEquals(100, WebShop.Wallet.getTokens());

		// The decrement reaches the server ledger, and both it and the wallet then read 70, from
		// 100 minus 30.
		WebShop.Wallet.decrementTokens(30);
		assertEquals(70, ledger.balance);
		assertEquals(70, WebShop.Wallet.getTokens());
	}

	@Test
	public void theShopViewShowsTheSignedPageWhoseCallsReachTheCallBack() throws Exception {
		List<String> calls = new CopyOnWriteArrayList<String>();
		WebShopView view = new WebShopView();
		view.init(activity, new WebShopView.ShopCallBack() {
			public void onPurchase() {
				calls.add("purchase");
			}

			public void onClose() {
				calls.add("close");
			}
		}, SALT);
		view.show();
		// Runs the UI work that show posted, so the view is visible before it is checked.
		shadowOf(Looper.getMainLooper()).idle();
		WebView web = view.m_shopView;
		assertEquals(View.VISIBLE, web.getVisibility());

		// The web view's part: the page at the address, and its calls to the Android bridge.
		HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
		assertEquals(200, page.getResponseCode());
		try (InputStream in = page.getInputStream()) {
			assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("Android.purchaseCarrier()"));
		}
		// The object registered under the name Android, called directly as the page's script would
		// call it.
		WebShopView.ShopInterface bridge = (WebShopView.ShopInterface) shadowOf(web).getJavascriptInterface("Android");
		bridge.purchaseCarrier();
		bridge.closeWebView();
		// Once the main looper runs, both bridge calls have reached the callback in order and the
		// view is hidden.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("purchase", "close"), calls);
		assertEquals(View.INVISIBLE, web.getVisibility());
	}

	@Test
	public void theShopViewAskedBeforeTheCoreIsReadyWaitsForItOffTheUiThread() throws Exception {
		// Init is pointed at a path with no init handler, so NuCore reports an error and stays
		// down.
		System.setProperty(NuCore.INIT_URL_PROPERTY, server.url("/none")); // a failed init: the core is down
		NuTestSupport.initCore(activity);
		NuTestSupport.waitFor(() -> !NuTestSupport.errors.isEmpty());
		WebShopView view = new WebShopView();
		view.init(activity, null, SALT);
		view.show();
		// About 2 s later another thread points init at the right path and initialises the core
		// again, while the view is still waiting for it.
		new Thread(() -> { // the core comes up later
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
			}
			System.setProperty(NuCore.INIT_URL_PROPERTY, server.url("/init"));
			NuTestSupport.initCore(activity);
		}).start();
		shadowOf(Looper.getMainLooper()).idle();
		// Idling the looper right after show leaves the view hidden, so show did not block the UI
		// thread while waiting for the core.
		assertEquals(View.INVISIBLE, view.m_shopView.getVisibility()); // the UI thread was not held
		NuTestSupport.waitFor(() -> view.m_shopView.getVisibility() == View.VISIBLE);
	}

	@Test
	public void aRequestSignedWithAnotherSaltIsRefused() throws Exception {
		ledger.nonConsumables.add(3);
		WebShop webShop = WebShop.getInstance();
		// The server refuses the signature, so the manifest fails, the error flag is set and
		// nonconsumable 3 from the ledger is not granted.
		assertFalse(webShop.getPurchaseManifest("not-the-shop-salt", null).result);
		assertTrue(webShop.getWasLastError());
		assertFalse(webShop.hasNonConsumable(3));
		assertTrue(NuTestSupport.errors.get(0) instanceof WebShopErrors.HttpRequestError);
	}
}
