// Stand-in for the Android Market in-app billing v1 sample (com.android.vending.billing).
// It stands in for the store, which answers unpaid: billing is supported, a purchase request answers
// RESULT_USER_CANCELED and a restore answers RESULT_OK with nothing bought. Only a test's own call to
// markPaidForTest makes an item's purchase answer RESULT_OK and a PURCHASED state change, stored in the
// PurchaseDatabase, and a restore hands on that state change first (one order per item).
package com.android.vending.billing;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.util.HashSet;
import java.util.Set;

public class BillingService extends Service {
	private static final Set<String> paidForTest = new HashSet<String>();

	private Context mContext;

	public class RequestPurchase {
		public final String mProductId;

		public RequestPurchase(String itemId) {
			mProductId = itemId;
		}
	}

	public class RestoreTransactions {
	}

	/** For tests only: the store takes this item as paid from now on. */
	public static synchronized void markPaidForTest(String productId) {
		paidForTest.add(productId);
	}

	private static synchronized boolean isPaid(String productId) {
		return paidForTest.contains(productId);
	}

	public void setContext(Context context) {
		mContext = context;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public boolean checkBillingSupported() {
		ResponseHandler.checkBillingSupportedResponse(true);
		return true;
	}

	public boolean requestPurchase(String productId, String developerPayload) {
		RequestPurchase request = new RequestPurchase(productId);
		if (!isPaid(productId)) {
			ResponseHandler.responseCodeReceived(request, Consts.ResponseCode.RESULT_USER_CANCELED);
			return true;
		}
		ResponseHandler.responseCodeReceived(request, Consts.ResponseCode.RESULT_OK);
		purchased(productId, developerPayload);
		return true;
	}

	private void purchased(String productId, String developerPayload) {
		ResponseHandler.purchaseResponse(mContext, Consts.PurchaseState.PURCHASED, productId, "order." + productId,
				System.currentTimeMillis(), developerPayload);
	}

	public boolean restoreTransactions() {
		synchronized (BillingService.class) {
			for (String productId : paidForTest) {
				purchased(productId, null);
			}
		}
		ResponseHandler.responseCodeReceived(new RestoreTransactions(), Consts.ResponseCode.RESULT_OK);
		return true;
	}

	/**
	 * Does nothing here. The sample's unbind unbinds from the Market billing service.
	 */
	public void unbind() {
	}
}
