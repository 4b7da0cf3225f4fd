package com.zenlelor.iap.samsung.vo;

/**
 * The status of a request to the Samsung IAP service: 0 for success.
 */
public class ErrorVO
{
	/**
	 * 0 means success. SamsungIapHelper uses -1001 for a needed upgrade and -1002 for any other
	 * failure.
	 */
	private final int mErrorCode;
	private final String mErrorString;

	public ErrorVO( int _errorCode, String _errorString )
	{
		mErrorCode = _errorCode;
		mErrorString = _errorString;
	}

	public int getErrorCode()
	{
		return mErrorCode;
	}

	public String getErrorString()
	{
		return mErrorString;
	}
}
