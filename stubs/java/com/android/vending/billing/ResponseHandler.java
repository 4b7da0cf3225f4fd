// Stand-in for the Android Market in-app billing v1 sample (com.android.vending.billing).
// Keeps the registered observers and hands each response of the store to them, on their Handler.
package com.android.vending.billing;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class ResponseHandler {
	private static final List<PurchaseObserver> observers = new ArrayList<PurchaseObserver>();

	/**
	 * Keeps every observer here. The sample keeps only the last one registered.
	 */
	public static synchronized void register(PurchaseObserver observer) {
		if (!observers.contains(observer)) {
			observers.add(observer);
		}
	}

	public static synchronized void unregister(PurchaseObserver observer) {
		observers.remove(observer);
	}

	private static synchronized List<PurchaseObserver> registered() {
		return new ArrayList<PurchaseObserver>(observers);
	}

	static void checkBillingSupportedResponse(final boolean supported) {
		for (final PurchaseObserver observer : registered()) {
			observer.mHandler.post(new Runnable() {
				public void run() {
					observer.onBillingSupported(supported);
				}
			});
		}
	}

	static void responseCodeReceived(final BillingService.RequestPurchase request,
			final Consts.ResponseCode responseCode) {
		for (final PurchaseObserver observer : registered()) {
			observer.mHandler.post(new Runnable() {
				public void run() {
					observer.onRequestPurchaseResponse(request, responseCode);
				}
			});
		}
	}

	static void responseCodeReceived(final BillingService.RestoreTransactions request,
			final Consts.ResponseCode responseCode) {
		for (final PurchaseObserver observer : registered()) {
			observer.mHandler.post(new Runnable() {
				public void run() {
					observer.onRestoreTransactionsResponse(request, responseCode);
				}
			});
		}
	}

	/** Stores the purchase, then tells the observers about the state change. */
	static void purchaseResponse(Context context, final Consts.PurchaseState purchaseState,
			final String productId, String orderId, final long purchaseTime, final String developerPayload) {
		// Runs on the caller's thread here. The sample writes on a new thread.
		PurchaseDatabase db = new PurchaseDatabase(context);
		db.updatePurchase(orderId, productId, purchaseState, purchaseTime, developerPayload);
		// One order per item, as the store here makes them: a purchased or refunded order counts one.
		final int quantity = purchaseState == Consts.PurchaseState.CANCELED ? 0 : 1;
		db.close();
		for (final PurchaseObserver observer : registered()) {
			observer.mHandler.post(new Runnable() {
				public void run() {
					observer.onPurchaseStateChange(purchaseState, productId, quantity, purchaseTime,
							developerPayload);
				}
			});
		}
	}
}
