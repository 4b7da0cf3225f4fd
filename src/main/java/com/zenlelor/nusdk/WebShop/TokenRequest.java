package com.zenlelor.nusdk.WebShop;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

import com.zenlelor.nusdk.core.NuCore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * TokenRequest Class
 *
 * This class manages the sending and receiving of token requests to the server.
 *
 * HOW-TO:
 * - Upon startup of your app, call initToken() to set up the minimum data needed to use
 *   token related features.
 * - To initialize an account with tokens, call sendTokenInitRequest(). If this function
 *   succeeds, it sets the initialized flag so you no longer need to call this
 *   function.
 * - To check for updates to the current balance of tokens, call sendTokenBalanceRequest()
 */
public class TokenRequest
{
	/**
	 * Preference file and key for the one-time init flag; both must stay unchanged, or installed
	 * apps will send the init request again.
	 */
	private static final String Token_Save = "NUSDKTokS";
	private static String TOKEN_SALT = "";
	private static int WALLET_ID = 0;
	private static String INIT_OFFER = ""; //offer number for initial token request
	private static String DEC_OFFER = ""; //offer number for token decrementation
	private static Activity context = null;
	private static WebShop m_WS = null; //web requests

	/**
	 * Balance stays 0 unless a server response was parsed.
	 */
	public static class TokenResponse extends WebShop.WebResponse
	{
		public int balance;

		public TokenResponse() {
			balance = 0;
		}
	}

	/*
	Returns true if we have already successfully sent a initial token request.
	*/
	static boolean isTokenInitDone() {
		// context is set only by initToken, so calling this earlier throws a NullPointerException.
		SharedPreferences settings = context.getSharedPreferences(Token_Save, 0);
		return settings.getBoolean("TKID", false);
	}

	/*
	Marks the initial token request as done which causes it to not be sent again in the future.
	*/
	static void setTokenInitDone() {
		SharedPreferences settings = context.getSharedPreferences(Token_Save, 0);
		SharedPreferences.Editor ed = settings.edit();
		ed.putBoolean("TKID", true);
		// commit writes synchronously, so the flag is stored before this returns.
		ed.commit();
	}

	/*
	Strips the offer ID from the original http url
	@param src String base url without &sig= appended
	@return String offer id
	*/
	static String getOfferID(String src) {
		int start, end;
		String temp = new String(src);
		// If the URL has no offer_id key, the init offer is returned.
		String ret = INIT_OFFER;

		start = temp.indexOf("&offer_id=");
		if (start < 0)
			return ret;
		// Skip the 10 characters of "&offer_id=". For "?a=1&offer_id=77&b=2" the value starts at
		// "77" and ends before "&b".
		start += 10;
		end = temp.indexOf('&', start);
		if (end < 0)
			end = temp.length();
		ret = temp.substring(start, end);

		return ret;
	}
	/*
	Combines the sub URL into the main URL does not append &sig=
	*/
	static String buildRequestBase() {
        String mURL = null;

		if (m_WS != null) {
			mURL = m_WS.buildRequestBase();
        }

        return mURL;
	}
	
	/*
	Returns the URL for requesting the server. Because this routine may have to
	wait until the SDK has been successfully initialized, DO NOT call from
	the UI thread.
	*/
	static String requestTokenServer(String id) {
		// Spins on the calling thread for as long as NuCore reports init not done.
		while (!NuCore.isInitSuccessfull()) {
			//Wait
		}
		return NuCore.Servers.getServerUrl(id);
	}
	
	/*
	Initializes the token system so that you can send token requests
	*/
	static void initToken(Activity mainActivity, String salt, int walletID, String initID, String decrementID) {
		TOKEN_SALT = salt;
		WALLET_ID = walletID;
		INIT_OFFER = initID;
		DEC_OFFER = decrementID;

		context = mainActivity;
		// This is the same singleton the app uses, so token requests share its
		// one-request-at-a-time flag and queue.
		m_WS = WebShop.getInstance();
	}
	
	/*
	Initializes the player with tokens from the server. Remember to only call this once
	for every account. You can check this with the isTokenInitDone() function. If the
	initial token request succeeds, it automatically marks it as done so you don't have
	to do it manually.
	*/
	public static void sendTokenInitRequest(int amount) throws JSONException
	{
		String server = requestTokenServer("ProcOffer");
		// Seconds; sendHTTPRequest turns this into 15000 ms.
		float fTO = 15.0f;
		String url = server;
		url += buildRequestBase();
		// The receipt value is the device ID appended below. Without a TelephonyManager it stays
		// empty.
		url += "&offer_id=" + INIT_OFFER + "&amount=" + amount + "&receipt=";
		TelephonyManager tMgr =(TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		if (tMgr != null)
			url += tMgr.getDeviceId();
		// The signature covers the values in append order, so every parameter must be added before
		// signing.
		JSONArray jArray = m_WS.sendHTTPRequest(WebShop.signUrl(url, TOKEN_SALT), fTO);

		// null covers failure, an empty reply and a queued request. In those cases the flag stays
		// unset and the init request can be sent again.
		if (jArray != null) {
			JSONObject jObj = jArray.getJSONObject(0);
			boolean result = jObj.getBoolean("result");

			if (result)
				setTokenInitDone(); //only set this that it was a success
		}
	}
	
	/*
	Checks for updates to the current balance of tokens for your account.
	@return TokenResponse with the result and the amount of tokens on the account.
	*/
	public static TokenResponse sendTokenBalanceRequest() throws JSONException
	{
		String server = requestTokenServer("RequestWallet");
		float fTO = 15.0f;
		TokenResponse ret = new TokenResponse();
		String url = server;
		url += buildRequestBase();
		JSONArray jArray = m_WS.sendHTTPRequest(WebShop.signUrl(url, TOKEN_SALT), fTO);
		JSONObject jObj = null;

		ret.result = false;
		ret.balance = 0;
		
		if (jArray != null) {
			jObj = jArray.getJSONObject(0);
			boolean result = jObj.getBoolean("result");
			JSONObject balance = jObj.getJSONObject("balance");
			// Balances are keyed by the wallet ID as a decimal string, for example wallet 3 reads
			// key "3".
			int bal = balance.getInt(""+WALLET_ID);

			ret.result = result;
			ret.balance = bal;
			// Updates the cached count returned by Wallet.getTokens.
			WebShop.Wallet.m_nTokens = bal;
		}

		return ret;
	}
	
	/*
	Deducts tokens from the account immediately.
	@param decAmt int amount of tokens to remove from the account
	@return TokenResponse with the result and the amount of tokens on the account.
	*/
	public static TokenResponse sendTokenDecrementRequest(int decAmt) throws JSONException
	{
		String server = requestTokenServer("ProcOffer");
		JSONObject jObj = null;
		TokenResponse ret = new TokenResponse();
		float fTO = 15.0f;
		String url = server;
		url += buildRequestBase();
		url += "&offer_id=" + DEC_OFFER + "&amount=" + decAmt;
		JSONArray jArray = m_WS.sendHTTPRequest(WebShop.signUrl(url, TOKEN_SALT), fTO);

		ret.result = false;
		ret.balance = 0;
		
		if (jArray != null) {
			jObj = jArray.getJSONObject(0);
			boolean result = jObj.getBoolean("result");
			JSONObject balance = jObj.getJSONObject("balance");
			int bal = balance.getInt(""+WALLET_ID);

			ret.result = result;
			ret.balance = bal;
			// The server balance replaces the local count that Wallet.decrementTokens already
			// reduced.
			WebShop.Wallet.m_nTokens = bal;
		}

		return ret;
	}
	
}
