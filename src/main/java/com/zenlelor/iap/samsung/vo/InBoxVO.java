package com.zenlelor.iap.samsung.vo;

/**
 * An item the user bought, as the Samsung IAP service's inbox lists it.
 */
public class InBoxVO extends BaseVO
{
	/**
	 * This adds no fields beyond the shared item id.
	 */
	public InBoxVO( String _jsonString )
	{
		super( _jsonString );
	}
}
