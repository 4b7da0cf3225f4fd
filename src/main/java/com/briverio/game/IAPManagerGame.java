package com.briverio.game;

import android.util.Log;

import com.briverio.game.natives.Utils;
import com.zenlelor.iap.IAPManager;

/**
 * The game's side of the IAP library (the Samsung build): the game's product ids to the store's, and the
 * library's answers to the engine, with the game's product ids and the engine's purchase states.
 */
public class IAPManagerGame implements IAPManager.ResponseDelegate {
	private static final String TAG = "IAPManagerGame";

	public static boolean m_bRestoreCalled = false;

	/** Starts the library on the main thread, once loading has ended. */
	public static void Init(boolean developmentMode) {
		// The delegate is set before Init, so the library's first answers reach the game.
		IAPManager.onCreate(GameActivity.selfreference);
		IAPManager.setDebugEnabled(AppConfig.DEBUG_BUILD);
		IAPManager.setResponseDelegate(new IAPManagerGame());
		IAPManager.Init(developmentMode);
		IAPManager.onStart(GameActivity.selfreference.rl);
	}

	/** A purchase of the game's product, from the GL thread. */
	public static void RequestProduct(final String sku) {
		// Posted to the main thread, so the library is called only there.
		GameActivity.mainHandler.post(new Runnable() {
			public void run() {
				IAPManager.IAPProductData product = IAPManager.getProductBylocalId(sku);
				// An unknown local id is answered as failed at once, so the engine still hears
				// back about it.
				if (product == null) {
					Utils.PurchaseResponse(GameRenderer.cbMarketPtr, sku, NDKJavaLink.CBPURCHASE_FAILED, 1);
				} else {
					IAPManager.RequestProduct(product.id);
				}
			}
		});
	}

	/** A restore of the purchases, from the engine's thread. */
	public static void RestorePurchases() {
		GameActivity.mainHandler.post(new Runnable() {
			public void run() {
				IAPManager.RestorePurchases();
			}
		});
	}

	/** The engine's purchase state for the library's. */
	static int engineState(int state) {
		// These four pass through unchanged, so their values must equal the engine's. No account
		// counts as a failure; any other state reads as not bought.
		switch (state) {
			case IAPManager.CBPURCHASE_USERCANCELLED:
			case IAPManager.CBPURCHASE_FAILED:
			case IAPManager.CBPURCHASE_PURCHASED:
			case IAPManager.CBPURCHASE_REFUNDED:
				return state;
			case IAPManager.CBPURCHASE_NO_ACCOUNT_SET:
				return NDKJavaLink.CBPURCHASE_FAILED;
			default:
				return NDKJavaLink.CBPURCHASE_NOT_BOUGHT;
		}
	}

	public void PurchaseResponse(String productId, int state) {
		// The store's product id is turned back into the game's local id before it reaches the
		// engine.
		Utils.PurchaseResponse(GameRenderer.cbMarketPtr, IAPManager.getLocalIdbyId(productId), engineState(state), 1);
	}

	public void setIAPList(String[] localIds, int IAPListLen, int tmobileGameId, int tmobileMRCIndex,
			int tmobileFullGameIndex) {
		Log.d(TAG, IAPListLen + " products");
	}

	public void setIAPPricesAndApplicationDesc(String[] prices, String applicationDesc) {
	}

	public void setPurchaseFailedText(String errorMsg) {
		Log.d(TAG, "purchase failed: " + errorMsg);
	}

	public void callIAPWithNetworkError() {
		Log.d(TAG, "network error");
	}

	public void setAllIAPProductDetails(String[] ids, String[] localIds, String[] prices, String[] titles,
			String[] descriptions, String currencyUnit, String applcationDesc) {
	}
}
