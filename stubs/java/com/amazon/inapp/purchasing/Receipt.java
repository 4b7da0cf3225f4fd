// Stand-in for Amazon In-App Purchasing v1 (com.amazon.inapp.purchasing): the receipt of a purchase.
package com.amazon.inapp.purchasing;

public class Receipt {
	private final String sku;

	Receipt(String sku) {
		this.sku = sku;
	}

	public String getSku() {
		return sku;
	}
}
