package com.zenlelor.iap;

import android.app.Activity;
import android.content.Context;
import android.widget.RelativeLayout;

import com.zenlelor.host.TMobilePortal;

import java.io.DataOutputStream;
import java.io.ObjectOutputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** For the IAP tests: a game's response delegate that records what it hears, and an earlier install's files. */
class IAPTestSupport implements IAPManager.ResponseDelegate {

	/** The purchase responses heard, as "productId state". */
	final List<String> purchases = new CopyOnWriteArrayList<String>();
	/**
	 * Null until the library reports prices. The tests wait on it from their own thread.
	 */
	volatile String[] prices;

	/**
	 * Writes the settings and products an earlier install for another store left, as the library saves them: the
	 * library then keeps to that store.
	 */
	static void earlierInstall(Activity activity, Map<String, String> settings, String... productIds)
			throws Exception {
		// Settings are written as bare key and value UTF pairs, with no count before them. Map.of
		// has no set iteration order, so no pair may depend on its place.
		try (DataOutputStream out = new DataOutputStream(
				activity.openFileOutput(AppConfig.IAP_SAVED_SETTINGS_FILE + ".xml", Context.MODE_PRIVATE))) {
			for (Map.Entry<String, String> setting : settings.entrySet()) {
				out.writeUTF(setting.getKey());
				out.writeUTF(setting.getValue());
			}
		}
		// A count, then one serialised IAPProductData per id in the order given. Each local id is
		// the product id with "game." before it.
		try (ObjectOutputStream out = new ObjectOutputStream(
				activity.openFileOutput("iap_products.xml", Context.MODE_PRIVATE))) {
			out.writeInt(productIds.length);
			for (String id : productIds) {
				out.writeObject(new IAPManager.IAPProductData(id, "game." + id, true));
			}
		}
	}

	/** A stand-in T-Mobile portal that knows the T-Mobile products' prices; the library is pointed at it. */
	static TMobilePortal tMobilePortal() throws Exception {
		TMobilePortal portal = new TMobilePortal("TMO_SALT_PLACEHOLDER");
		// Set before returning, so a library started afterwards uses this portal.
		System.setProperty("tmobile.portal.url", portal.url(""));
		portal.setPrice("tmo.mrc", "4.99");
		portal.setPrice("tmo.full", "9.99");
		portal.setPrice("tmo.pack1", "0.99");
		return portal;
	}

	/** An earlier T-Mobile install: its subscription (MRC) product first, then the full game. */
	static void earlierTMobileInstall(Activity activity) throws Exception {
		// The indexes follow the product order: mrc at 0 and full at 1. pack1 is neither.
		earlierInstall(activity, Map.of("iap.type", "TMOBILE", "use.system.alert", "TRUE", "tmobile.gameid", "77",
				"tmobile.mrc.index", "0", "tmobile.fullgame.index", "1"), "tmo.mrc", "tmo.full", "tmo.pack1");
	}

	/** Starts the library as a game does: onCreate, its delegate, Init, and onStart with the game's layout. */
	void startLibrary(Activity activity) {
		IAPManager.onCreate(activity);
		IAPManager.setResponseDelegate(this);
		IAPManager.Init(false);
		RelativeLayout layout = new RelativeLayout(activity);
		// The layout is made the content view before onStart is given it.
		activity.setContentView(layout);
		IAPManager.onStart(layout);
	}

	/**
	 * Left empty: the tests check only prices and purchase responses.
	 */
	public void setIAPList(String[] localIds, int IAPListLen, int tmobileGameId, int tmobileMRCIndex,
			int tmobileFullGameIndex) {
	}

	public void setIAPPricesAndApplicationDesc(String[] prices, String applicationDesc) {
		this.prices = prices;
	}

	public void PurchaseResponse(String productId, int state) {
		purchases.add(productId + " " + state);
	}

	public void setPurchaseFailedText(String errorMsg) {
	}

	public void callIAPWithNetworkError() {
	}

	public void setAllIAPProductDetails(String[] ids, String[] localIds, String[] prices, String[] titles,
			String[] descriptions, String currencyUnit, String applcationDesc) {
	}
}
