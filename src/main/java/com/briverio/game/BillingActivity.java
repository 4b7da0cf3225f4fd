/*
 * Connects the game to in-app billing. Initialize creates the shared service, the purchase
 * database and an observer registered with ResponseHandler, and must run before any other method.
 * Purchases start with MakeRequestPurchase, and their outcomes arrive later through the observer,
 * which passes each result to native code with Utils.PurchaseResponse and
 * GameRenderer.cbMarketPtr. restoreDatabase chooses between a server restore and replaying the
 * local database; a SharedPreferences flag records whether a server restore has ever succeeded.
 * Reaching the full-version purchase also sends an analytics event once.
 */
package com.briverio.game;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import com.android.vending.billing.BillingService;
import com.android.vending.billing.Consts;
import com.android.vending.billing.PurchaseDatabase;
import com.android.vending.billing.PurchaseObserver;
import com.android.vending.billing.ResponseHandler;
import com.flurry.android.FlurryAgent;
import com.briverio.game.natives.Utils;

import java.util.HashMap;
import java.util.Map;

public class BillingActivity {
	private static final String TAG = "BillingActivity";

	/**
	 * Static, so every instance and the observer share the service and database created by the
	 * latest Initialize.
	 */
	static BillingService mBillingService;
	public static PurchaseDatabase mPurchaseDatabase;

	Handler mHandler;

	private static final String DB_INITIALIZED = "rog_db_initialized";

	// support billing
	boolean billingSupported = false;
	int prID = 0;
	GameActivity mainActivity;

	public void Initialize(GameActivity mainActivity) {
		this.mainActivity = mainActivity;
		
		mBillingService = new BillingService();
		mBillingService.setContext(this.mainActivity);

		mHandler = new Handler();
		mBillingPurchaseObserver = new BillingPurchaseObserver(mHandler);
		mPurchaseDatabase = new PurchaseDatabase(this.mainActivity);
		// register the purchase observer
		ResponseHandler.register(mBillingPurchaseObserver);
		
		// billingSupported is set only on a true result here; the observer's onBillingSupported
		// can also set it later, and nothing here sets it back to false.
		if (!mBillingService.checkBillingSupported()) {
			Log.d(TAG, "Billing not supported");
		} else {
			billingSupported = true;
		}

	}
	
	public void RegisterObserver(){
		// Initialize already registers once; after UnregisterObserver, this must be called again
		// for callbacks to reach the game.
		ResponseHandler.register(mBillingPurchaseObserver);
	}
	
	public void UnregisterObserver(){
		ResponseHandler.unregister(mBillingPurchaseObserver);
	}

	public void CleanUp() {
		// unbind the service on destroy
		mPurchaseDatabase.close();
		mBillingService.unbind();
	}
	
	
	/**
     * Restores the purchased items, from the market server if the local
     * database isn't initialized yet or a sync is forced, otherwise locally.
     **/
    private static boolean m_bWasForcedRestore = false;
    public void restoreDatabase(boolean foceServerSync) {
    	// The forced flag is static so the observer's restore callback can tell whether the
    	// current server restore was forced.
    	m_bWasForcedRestore = foceServerSync;
        SharedPreferences prefs = mainActivity.getPreferences(Context.MODE_PRIVATE);
        boolean initialized = prefs.getBoolean(DB_INITIALIZED, false);
       
        // On first launch the flag is absent, so the server restore runs. Once it succeeds the
        // flag is saved, and later calls with false replay the local database instead.
        if ( !initialized || foceServerSync) {  // Restore the transactions from Android Market.
              mBillingService.restoreTransactions();
        } else {
              restoreLocalTransactions();//load the data from the DB
        }
    }

	/**
	 * Will submit the request to the android market
	 * server, then sync up and call billing purchase observer
	 **/
	public void MakeRequestPurchase(String sku, 
			String developerPayload,
			int marketPtr) {
		
		// A false return is only logged; the game gets no callback for it.
		if (!mBillingService.requestPurchase(sku, developerPayload)) {
			Log.d(TAG, "Requested ID is not valid");
		}
	}

	
	/**
	 * Restore the local DB but don't touch the 
	 * android market call all the observers
	 **/
	public void restoreLocalTransactions(){
		// Replays each listed SKU from the local database in this fixed order, with one native
		// callback for each SKU that is unowned, purchased, canceled or refunded.
		restoreLocalTransaction("com.vellafen.riseofglory.fullversion");
		restoreLocalTransaction("com.vellafen.riseofglory.campaign2");
		restoreLocalTransaction("com.vellafen.riseofglory.acespack1");
		restoreLocalTransaction("com.vellafen.riseofglory.acespack2");
		restoreLocalTransaction("com.vellafen.riseofglory.acespack3");
		restoreLocalTransaction("com.vellafen.riseofglory.acespack4");
		restoreLocalTransaction("com.vellafen.riseofglory.acespack5");
		restoreLocalTransaction("com.vellafen.riseofglory.acespack6");

	}
	
	public void restoreLocalTransaction(String skuPurchase){
		// restore local transactions
		int purchaseState = mPurchaseDatabase.getPurchaseState(skuPurchase);

		// This purchase state is not found in the database, so the app doesn't
		// own the purchase
		if (purchaseState == -1) {
			// Unowned SKUs are reported with 0 as the last argument; every other report in this
			// class passes 1.
			Utils.PurchaseResponse(GameRenderer.cbMarketPtr,
					skuPurchase,
					NDKJavaLink.CBPURCHASE_NOT_BOUGHT, 0);
		} else {
			Consts.PurchaseState tmpPurchaseState = Consts.PurchaseState
					.valueOf(purchaseState);

			// Pass in to the result code
			if (tmpPurchaseState == Consts.PurchaseState.PURCHASED)
			{
				
				Utils.PurchaseResponse(GameRenderer.cbMarketPtr,
						skuPurchase,
						NDKJavaLink.CBPURCHASE_PURCHASED, 1);
				
				// The flag is set and saved before the event is sent, so later calls skip this
				// block while the flag stays true; the observer repeats the same block for live
				// purchases.
				if (skuPurchase.equals("com.vellafen.riseofglory.fullversion")
						&& GameActivity.flurry_isFull == false) {
					GameActivity.flurry_isFull = true;
					GameActivity.saveFlurryPrefs();

					Map<String, String> articleParams = new HashMap<String, String>();
					articleParams.put("FULL", "Google");
					// flurry
					FlurryAgent.onEvent("isFull_event", articleParams);
					System.out.println(("Send FLURRY: isFull_event -> Google"));

				}
			} else if (tmpPurchaseState == Consts.PurchaseState.CANCELED
					|| tmpPurchaseState == Consts.PurchaseState.REFUNDED) {
			
				// Canceled and refunded are both reported as refunded; any other state produces no
				// callback.
				Utils.PurchaseResponse(GameRenderer.cbMarketPtr,
						skuPurchase,
						NDKJavaLink.CBPURCHASE_REFUNDED, 1);
			}
		}
	}

	PurchaseObserver mBillingPurchaseObserver;

	/**
	 * A {@link PurchaseObserver} is used to get callbacks when Android Market
	 * sends messages to this application.
	 */
	private class BillingPurchaseObserver extends PurchaseObserver {
		public BillingPurchaseObserver(Handler handler) {
			super(mainActivity, handler);
		}

		/**
		 * Called with whether billing is supported.
		 **/
		@Override
		public void onBillingSupported(boolean supported) {

			if (supported) {
				billingSupported = true;
			} else {
				Log.d(TAG, "");
			}
		}

		@Override
		public void onPurchaseStateChange(Consts.PurchaseState purchaseState,
				String itemId, int quantity, long purchaseTime,
				String developerPayload) {

			// Called for each item whose state the market reports; purchased sends one callback,
			// canceled and refunded are both sent as refunded, and other states send nothing.
			if (purchaseState == Consts.PurchaseState.PURCHASED) {
				
				// transaction is complete, the item has been bought
				Utils.PurchaseResponse(GameRenderer.cbMarketPtr,
						itemId,
						NDKJavaLink.CBPURCHASE_PURCHASED, 1);

				// FLURRY
				if (itemId.equals("com.vellafen.riseofglory.fullversion")
						&& GameActivity.flurry_isFull == false) {
					GameActivity.flurry_isFull = true;
					GameActivity.saveFlurryPrefs();

					Map<String, String> articleParams = new HashMap<String, String>();
					articleParams.put("FULL", "Google");
					// flurry
					FlurryAgent.onEvent("isFull_event", articleParams);
					System.out.println(("Send FLURRY: isFull_event -> Google"));

				}

			} else if (purchaseState == Consts.PurchaseState.REFUNDED
					|| purchaseState == Consts.PurchaseState.CANCELED) {
				Utils.PurchaseResponse(GameRenderer.cbMarketPtr,
						itemId,
						NDKJavaLink.CBPURCHASE_REFUNDED, 1);
			}
		}

		@Override
		public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
				Consts.ResponseCode responseCode) {

			// Only RESULT_OK sets the initialized flag; any other code leaves it unset, so the
			// next restoreDatabase(false) asks the server again.
			if (responseCode == Consts.ResponseCode.RESULT_OK) {
				SharedPreferences prefs = mainActivity.getPreferences(Context.MODE_PRIVATE);
				SharedPreferences.Editor edit = prefs.edit();
				edit.putBoolean(DB_INITIALIZED, true);
				edit.commit();

				// restoreDatabase(true) sets the forced flag and restores from the server. On
				// success the flag is cleared before restoreDatabase(false) runs, which now sees
				// the initialized flag and replays locally instead of going back to the server.
				if (m_bWasForcedRestore) {
					m_bWasForcedRestore = false;
					restoreDatabase(false);
				}

			}
		}

		@Override
		public void onRequestPurchaseResponse(BillingService.RequestPurchase request,
				Consts.ResponseCode responseCode) {

			// RESULT_OK sends nothing here, because the purchased result arrives through
			// onPurchaseStateChange. A user cancel and every other code each send one callback of
			// their own type with the request's product ID.
			if (responseCode == Consts.ResponseCode.RESULT_OK) {
				// request accepted

			} else if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED) {
				//user canceled
				Utils.PurchaseResponse(GameRenderer.cbMarketPtr,
						request.mProductId,
						NDKJavaLink.CBPURCHASE_USERCANCELLED, 1);
				
			} else {
				//failed
				Utils.PurchaseResponse(GameRenderer.cbMarketPtr,
						request.mProductId,
						NDKJavaLink.CBPURCHASE_FAILED, 1);
				
			}
		}
	}

}
