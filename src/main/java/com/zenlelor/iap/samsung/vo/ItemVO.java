package com.zenlelor.iap.samsung.vo;

/**
 * An item of the item group, as the Samsung IAP service lists it.
 */
public class ItemVO extends BaseVO
{
	public ItemVO( String _jsonString )
	{
		super( _jsonString );
	}

	public String getItemName()
	{
		return json.optString( "mItemName", null );
	}

	public Double getItemPrice()
	{
		// A missing or non-numeric price gives 0.0, so the result is never null.
		return json.optDouble( "mItemPrice", 0 );
	}

	public String getCurrencyUnit()
	{
		return json.optString( "mCurrencyUnit", null );
	}

	public String getItemDesc()
	{
		return json.optString( "mItemDesc", null );
	}
}
