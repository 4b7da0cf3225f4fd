/*
 * Passes Amazon purchase results to the engine through Utils.PurchaseResponse, with
 * GameRenderer.cbMarketPtr on every report. A successful user-id response starts a
 * purchase-updates request, and that request reports owned SKUs as purchased and revoked SKUs as
 * refunded. Each purchase request is held by its request id until its response maps it back to a
 * SKU. The registered flag, set in onStart and cleared in onStop of the activity, gates every
 * callback.
 */
package com.briverio.game;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.briverio.game.natives.Utils;

import java.util.HashMap;
import java.util.Map;

/**
 * The game's Amazon purchases (the Amazon build), answered to the engine like BillingActivity's: once the
 * user id has arrived, what the user owns; then each purchase.
 */
public class AmazonIAPActivity extends BasePurchasingObserver {
	/**
	 * Maps the request id returned by initiatePurchaseRequest to the SKU asked for, since the
	 * purchase response carries only the request id.
	 */
	private final Map<String, String> purchaseRequests = new HashMap<String, String>();
	private boolean registered = false;

	public AmazonIAPActivity(GameActivity mainActivity) {
		super(mainActivity);
	}

	public void RegisterObserver() {
		registered = true;
		PurchasingManager.registerObserver(this);
	}

	//Responses that arrive while the game is stopped are ignored
	public void UnregisterObserver() {
		registered = false;
	}

	public void MakeRequestPurchase(String sku, int marketPtr) {
		purchaseRequests.put(PurchasingManager.initiatePurchaseRequest(sku), sku);
	}

	@Override
	public void onGetUserIdResponse(GetUserIdResponse response) {
		if (registered && response.getUserIdRequestStatus() == GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL) {
			// Offset.BEGINNING asks for every receipt from the start, not only changes, so the
			// engine is given the whole owned set.
			PurchasingManager.initiatePurchaseUpdatesRequest(Offset.BEGINNING);
		}
	}

	@Override
	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
		if (!registered || response.getPurchaseUpdatesRequestStatus()
				!= PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL) {
			return;
		}
		for (Receipt receipt : response.getReceipts()) {
			Utils.PurchaseResponse(GameRenderer.cbMarketPtr, receipt.getSku(), NDKJavaLink.CBPURCHASE_PURCHASED, 1);
		}
		for (String sku : response.getRevokedSkus()) {
			Utils.PurchaseResponse(GameRenderer.cbMarketPtr, sku, NDKJavaLink.CBPURCHASE_REFUNDED, 1);
		}
	}

	@Override
	public void onPurchaseResponse(PurchaseResponse response) {
		// The entry is removed before the registered check, so a response that arrives while
		// unregistered is dropped with its entry and is never reported later.
		String sku = purchaseRequests.remove(response.getRequestId());
		if (!registered || sku == null) {
			return;
		}
		switch (response.getPurchaseRequestStatus()) {
			case SUCCESSFUL:
			// An item already owned is reported as purchased, so the engine unlocks it as it would
			// a fresh purchase.
			case ALREADY_ENTITLED:
				Utils.PurchaseResponse(GameRenderer.cbMarketPtr, sku, NDKJavaLink.CBPURCHASE_PURCHASED, 1);
				break;
			default:
				Utils.PurchaseResponse(GameRenderer.cbMarketPtr, sku, NDKJavaLink.CBPURCHASE_FAILED, 1);
				break;
		}
	}
}
