package com.zenlelor.iap.samsung.vo;

/**
 * The result of a payment, as the Samsung IAP payment screen returns it.
 */
public class PurchaseVO extends BaseVO
{
	public PurchaseVO( String _jsonString )
	{
		super( _jsonString );
	}

	public String getPaymentId()
	{
		// A missing payment id gives null, and verifyPurchaseResult treats it as invalid.
		return json.optString( "mPaymentId", null );
	}
}
