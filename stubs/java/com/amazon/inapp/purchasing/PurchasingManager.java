// Stand-in for Amazon In-App Purchasing v1 (com.amazon.inapp.purchasing): a store that answers unpaid. It gives
// a user id; a purchase answers FAILED and purchase updates find nothing bought, unless a test's own call to
// markPaidForTest has made the SKU paid; item data answers those of the asked SKUs that its catalogue, filled by
// its caller through addItem, holds. Each response reaches the registered observer on the main thread.
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class PurchasingManager {
	private static final String USER_ID = "stand-in-user";
	private static final Set<String> paidForTest = new HashSet<String>();
	private static final Map<String, Item> catalogue = new HashMap<String, Item>();
	private static PurchasingObserver observer;

	private PurchasingManager() {
	}

	/** For tests only: the store takes the SKU as paid from now on. */
	public static synchronized void markPaidForTest(String sku) {
		paidForTest.add(sku);
	}

	/** The store offers the item from now on. */
	public static synchronized void addItem(String sku, String price, String title, String description) {
		catalogue.put(sku, new Item(price, title, description));
	}

	/**
	 * Only stores the observer. The real v1 manager also calls the observer's onSdkAvailable once
	 * the store is ready.
	 */
	public static synchronized void registerObserver(PurchasingObserver purchasingObserver) {
		observer = purchasingObserver;
	}

	public static String initiateGetUserIdRequest() {
		final String requestId = requestId();
		deliver(new Runnable() {
			public void run() {
				observer.onGetUserIdResponse(
						new GetUserIdResponse(GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL, USER_ID));
			}
		});
		return requestId;
	}

	/** Answers the items of its catalogue among the SKUs. */
	public static String initiateItemDataRequest(Set<String> skus) {
		final Map<String, Item> items = new HashMap<String, Item>();
		synchronized (PurchasingManager.class) {
			for (String sku : skus) {
				if (catalogue.containsKey(sku)) {
					items.put(sku, catalogue.get(sku));
				}
			}
		}
		deliver(new Runnable() {
			public void run() {
				observer.onItemDataResponse(new ItemDataResponse(items));
			}
		});
		return requestId();
	}

	public static String initiatePurchaseRequest(final String sku) {
		final String requestId = requestId();
		final boolean paid = isPaid(sku);
		deliver(new Runnable() {
			public void run() {
				observer.onPurchaseResponse(new PurchaseResponse(requestId, paid
						? PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL
						: PurchaseResponse.PurchaseRequestStatus.FAILED));
			}
		});
		return requestId;
	}

	public static String initiatePurchaseUpdatesRequest(Offset offset) {
		final Set<Receipt> receipts = new HashSet<Receipt>();
		synchronized (PurchasingManager.class) {
			for (String sku : paidForTest) {
				receipts.add(new Receipt(sku));
			}
		}
		deliver(new Runnable() {
			public void run() {
				observer.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(
						PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL, receipts, new HashSet<String>()));
			}
		});
		return requestId();
	}

	private static synchronized boolean isPaid(String sku) {
		return paidForTest.contains(sku);
	}

	private static String requestId() {
		return UUID.randomUUID().toString();
	}

	private static synchronized void deliver(final Runnable response) {
		if (observer == null) {
			throw new IllegalStateException("No purchasing observer registered");
		}
		new Handler(Looper.getMainLooper()).post(response);
	}
}
