// Stand-in for Amazon In-App Purchasing v1 (com.amazon.inapp.purchasing): the observer of the store's responses.
package com.amazon.inapp.purchasing;

public interface PurchasingObserver {
	void onGetUserIdResponse(GetUserIdResponse response);

	void onItemDataResponse(ItemDataResponse response);

	void onPurchaseResponse(PurchaseResponse response);

	void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response);
}
