package com.zenlelor.iap.samsung.vo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fields that the Samsung IAP service's item JSON objects share.
 */
public class BaseVO
{
	protected JSONObject json;
	private String mItemId;

	public BaseVO( String _jsonString )
	{
		try
		{
			// Unparsable JSON gives an empty object, so the getters return their defaults instead
			// of throwing.
			json = new JSONObject( _jsonString );
		}
		catch ( JSONException e )
		{
			json = new JSONObject();
		}
		// A missing item id gives null.
		mItemId = json.optString( "mItemId", null );
	}

	public String getItemId()
	{
		return mItemId;
	}
}
