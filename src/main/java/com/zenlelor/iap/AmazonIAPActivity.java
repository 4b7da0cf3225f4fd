/*
 * Connects the game to Amazon In-App Purchasing and reports the results to IAPManager. Requests go
 * out through PurchasingManager. Their responses come back to the inner PurchaseObserver, which
 * turns them into IAPManager calls. Every callback returns early while mObserverRegistered is
 * false. Purchases are matched to their product through mPurchaseRequests, keyed by request id. A
 * successful user-id response starts a full purchase-history request, which restores purchases.
 */
package com.zenlelor.iap;

import android.app.Activity;
import android.util.Log;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * The Amazon store of the library: Amazon In-App Purchasing, reporting through IAPManager.
 */
public class AmazonIAPActivity
{
	private static final String TAG = AmazonIAPActivity.class.getSimpleName();

	/**
	 * Given to PurchasingManager by RegisterObserver; as an inner class it reads and writes the
	 * outer fields.
	 */
	private final PurchaseObserver mObserver;
	//The product of each purchase request in progress
	private final Map<String, String> mPurchaseRequests = new HashMap<String, String>();
	private boolean mObserverRegistered = false;
	/**
	 * Set only by a successful user-id response; here it is used only in the purchase-updates
	 * failure log.
	 */
	private String mUserId = null;

	public AmazonIAPActivity(Activity act)
	{
		mObserver = new PurchaseObserver(act);
	}

	/**
	 * Responses reach only a registered observer, so call this before any initiate request whose
	 * answer is wanted.
	 */
	public void RegisterObserver()
	{
		mObserverRegistered = true;
		PurchasingManager.registerObserver(mObserver);
	}

	//Responses that arrive while the activity is stopped are ignored
	public void UnregisterObserver()
	{
		// Only the flag is cleared; the observer stays known to PurchasingManager, and
		// RegisterObserver later just registers it again.
		mObserverRegistered = false;
	}

	//The user id comes first; the purchases of that user are restored once it has arrived
	public void InitiateGetUserIdRequest()
	{
		PurchasingManager.initiateGetUserIdRequest();
	}

	public void checkProductsState()
	{
		// Offset.BEGINNING asks for the whole purchase history; the answer arrives in
		// onPurchaseUpdatesResponse.
		PurchasingManager.initiatePurchaseUpdatesRequest(Offset.BEGINNING);
	}

	public void getPricingInfo()
	{
		// The HashSet drops duplicate ids; the answer arrives in onItemDataResponse.
		PurchasingManager.initiateItemDataRequest(new HashSet<String>(Arrays.asList(IAPManager.getIAPList())));
	}

	public void MakeRequestPurchase(String productId)
	{
		// The returned request id comes back in the response, so the map lets onPurchaseResponse
		// find the product. For example, request id "r1" maps to "gem_pack".
		mPurchaseRequests.put(PurchasingManager.initiatePurchaseRequest(productId), productId);
	}

	private class PurchaseObserver extends BasePurchasingObserver
	{
		PurchaseObserver(Activity act)
		{
			super(act);
		}

		@Override
		public void onGetUserIdResponse(GetUserIdResponse response)
		{
			if (!mObserverRegistered)
			{
				return;
			}
			if (response.getUserIdRequestStatus() == GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL)
			{
				mUserId = response.getUserId();
				checkProductsState();
			}
			else
			{
				Log.w(TAG, "No Amazon user id");
			}
		}

		@Override
		public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response)
		{
			if (!mObserverRegistered)
			{
				return;
			}
			// On failure it returns before onRestoreSucceded, so IAPManager hears no restore
			// result.
			if (response.getPurchaseUpdatesRequestStatus() != PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL)
			{
				Log.w(TAG, "Purchase updates failed for user " + mUserId);
				return;
			}
			for (Receipt receipt : response.getReceipts())
			{
				IAPManager.PurchaseResponse(receipt.getSku(), IAPManager.CBPURCHASE_PURCHASED);
			}
			for (String sku : response.getRevokedSkus())
			{
				// Revoked SKUs are reported after the receipts, and onRestoreSucceded only after
				// both loops.
				IAPManager.PurchaseResponse(sku, IAPManager.CBPURCHASE_REFUNDED);
			}
			IAPManager.onRestoreSucceded();
		}

		@Override
		public void onItemDataResponse(ItemDataResponse response)
		{
			if (!mObserverRegistered)
			{
				return;
			}
			String[] ids = IAPManager.getIAPList();
			// The arrays follow the order of ids, so index i of each array belongs to ids[i]. A
			// SKU missing from the response keeps null. For example, ids {a, b} with only b
			// answered gives prices {null, "0.99"}.
			String[] prices = new String[ids.length];
			String[] titles = new String[ids.length];
			String[] descriptions = new String[ids.length];
			Map<String, Item> items = response.getItemData();
			for (int i = 0; i < ids.length; i++)
			{
				Item item = items.get(ids[i]);
				if (item != null)
				{
					prices[i] = item.getPrice();
					titles[i] = item.getTitle();
					descriptions[i] = item.getDescription();
				}
			}
			IAPManager.setAllIAPProductDetails(ids, IAPManager.getIAPLocalIds(), prices, titles, descriptions, null, null);
			IAPManager.setIAPPricesAndApplicationDesc(prices, null);
		}

		@Override
		public void onPurchaseResponse(PurchaseResponse response)
		{
			// The entry is removed before the registration check, so an ignored response still
			// leaves no entry behind. A null productId means the id was not recorded by
			// MakeRequestPurchase or was already answered.
			String productId = mPurchaseRequests.remove(response.getRequestId());
			if (!mObserverRegistered || productId == null)
			{
				return;
			}
			switch (response.getPurchaseRequestStatus())
			{
				case SUCCESSFUL:
				// An item already owned is reported as purchased; any other status is reported as
				// failed.
				case ALREADY_ENTITLED:
					IAPManager.PurchaseResponse(productId, IAPManager.CBPURCHASE_PURCHASED);
					break;
				default:
					IAPManager.PurchaseResponse(productId, IAPManager.CBPURCHASE_FAILED);
					break;
			}
		}
	}
}
