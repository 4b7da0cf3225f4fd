// Stand-in for the Android Market in-app billing v1 sample (com.android.vending.billing).
package com.android.vending.billing;

public class Consts {
	/**
	 * The sample also has five error codes.
	 */
	public enum ResponseCode {
		RESULT_OK, RESULT_USER_CANCELED
	}

	public enum PurchaseState {
		PURCHASED, CANCELED, REFUNDED;

		public static PurchaseState valueOf(int index) {
			PurchaseState[] values = PurchaseState.values();
			if (index < 0 || index >= values.length) {
				return CANCELED;
			}
			return values[index];
		}
	}
}
