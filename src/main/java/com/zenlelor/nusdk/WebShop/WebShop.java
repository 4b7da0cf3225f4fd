package com.zenlelor.nusdk.WebShop;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.zenlelor.nusdk.core.NuCore;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Vector;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
Manages requesting the shop manifest which get the non-consumables, consumables and pending tokens and their receipts.
	HOW-TO:
		-	Call getPurchaseManifest() as soon as possible.  JSON parsing is done on the same thread as the request, so
			parsing additional tokens and consumables will add additional time if very large data sizes were sent.
*/
public class WebShop
{
	public static class ConsumableManifest
	{
		public int ID;
		String receipt;

		ConsumableManifest(int id, String rec)
		{
			ID = id;
			receipt = rec;
		}
		/**
		 * loadCon parses exactly this "id;receipt" form, so both must change together.
		 */
		public String toString() {
			return ID + ";" + receipt;
		}
	}

   	public static class Wallet
   	{
   		public static long getTokens()
   		{
   			// Cached count, 0 until a balance or decrement response has been parsed.
   			return m_nTokens;
   		}
   		
   		public static void decrementTokens(int decAmt) throws JSONException
   		{
   			// The local count drops first. A response then overwrites it with the server balance;
   			// a null response leaves the local value.
   			m_nTokens -= decAmt;
   			TokenRequest.sendTokenDecrementRequest(decAmt);
   		}
   		
		static int m_nTokens = 0;
   	}
   	
	public static class WebResponse
	{
		public boolean result;
		public boolean duplicate;
		
		public WebResponse()
		{
			result = false;
			duplicate = false;
		}
	}
	
	public class JRequest
	{
		public String url = "";
		public int timeOut = 0;
	}
	
	Activity context;
	ArrayList <Integer> m_NonConsumables = null; //items
 	ArrayList <TokenManifest> m_TokensToBeProcessed = null; //for acknowledging tokens
 	ArrayList <ConsumableManifest> m_Consumables = null; //for acknowledging consumables
	boolean m_bSendingRequest = false;
	boolean m_bWasLastError = false;
	JSONArray m_jArray = null;
	
	Vector<JRequest> httpRequestQueue = new Vector<JRequest>();
	
    private static WebShop inst = null;

	static final HttpGet tkGet = new HttpGet();
	static DefaultHttpClient mHTTPClient = null;
    
	protected WebShop () {
		m_bSendingRequest = false;
		m_jArray = null;
		m_bWasLastError = false;
		
		//Initialize request state and the shared HTTP client.
		httpRequestQueue = new Vector<JRequest>();
		m_NonConsumables = new ArrayList<Integer>();
		m_TokensToBeProcessed = new ArrayList<TokenManifest>();
		m_Consumables = new ArrayList<ConsumableManifest>();
       	HttpParams hParams = new BasicHttpParams();

       	HttpConnectionParams.setSoTimeout(hParams, 15000);
       	HttpConnectionParams.setConnectionTimeout(hParams, 15000);
   		
		SchemeRegistry scheme = new SchemeRegistry();
		scheme.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        scheme.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		// The constructor replaces the static client, so every request goes through the one most
		// recently built.
		mHTTPClient = new DefaultHttpClient(new ThreadSafeClientConnManager(hParams, scheme), hParams);
	}

    /**
     * Created on first call; later calls return the same instance.
     */
    public static WebShop getInstance() {
    	if (inst == null)
    		inst =  new WebShop();
        return inst;
    }
    
	/**
	 * Each invalid argument is reported to the error listener, but initialization still goes ahead
	 * with the value given.
	 */
	public void init(Activity mainContext, String tokenSalt, int tokenWalletID, String tokenInitID, String tokenDecrementID) {
		if (mainContext == null) {
			WebShopErrors.InitializeFailed error = new WebShopErrors.InitializeFailed("Passed Activity is null");
			NuCore.notifyErrorListener(error);
		}
		context = mainContext;
		if (tokenSalt == null || tokenSalt.length() <= 0) {
			WebShopErrors.InitializeFailed error = new WebShopErrors.InitializeFailed("Salt is invalid/empty/null");
			NuCore.notifyErrorListener(error);
		}
		if (tokenWalletID < 0) {
			WebShopErrors.InitializeFailed error = new WebShopErrors.InitializeFailed("Wallet ID is invalid");
			NuCore.notifyErrorListener(error);
		}
		if (tokenInitID == null || tokenInitID.length() <= 0) {
			WebShopErrors.InitializeFailed error = new WebShopErrors.InitializeFailed("Init ID is invalid/empty/null");
			NuCore.notifyErrorListener(error);
		}
		if (tokenDecrementID == null || tokenDecrementID.length() <= 0) {
			WebShopErrors.InitializeFailed error = new WebShopErrors.InitializeFailed("Decrement ID is invalid/empty/null");
			NuCore.notifyErrorListener(error);
		}

		//initialize token manager
		TokenRequest.initToken(context, tokenSalt, tokenWalletID, tokenInitID, tokenDecrementID);
	}
	
	private void saveNCN() {
		if (context != null)
		{
			try {
				FileOutputStream fOS = context.openFileOutput("NUNCN", 0);
				String temp = m_NonConsumables.toString();
				byte [] buffer = temp.getBytes();
				fOS.write(buffer);
				fOS.close();
				
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	private void loadNCN() {
		
		if (context != null)
		{
			try {
				FileInputStream fIS = context.openFileInput("NUNCN");
				// The first pass only counts bytes, so the second read can fill a buffer of
				// exactly that size.
				byte [] buffer = new byte[1024];				
				int curRead = fIS.read(buffer);
				int size = 0;
				
				while (curRead > 0 )
				{
					size += curRead;
					curRead = fIS.read(buffer);
				}
				
				fIS.close();
				fIS = context.openFileInput("NUNCN");
				buffer = new byte[size];
				fIS.read(buffer);
				fIS.close();
				String NCN = new String(buffer);
				// The file holds ArrayList.toString(), for example "[3, 7, 12]". Strip the
				// brackets, split on commas, then trim the spaces: 3, 7, 12.
				String NCN1 = new String(NCN.substring(1));
				String NCN2 = new String(NCN1.substring(0, NCN1.length()-1));
				TextUtils.SimpleStringSplitter Splitter = new TextUtils.SimpleStringSplitter(',');
				Splitter.setString(NCN2);
				m_NonConsumables.clear();
		        
				for (String s : Splitter) {
					m_NonConsumables.add(Integer.valueOf(s.trim()));
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			// Runs even when NUNCN is missing, because the exceptions above are caught.
			loadCon();
		}
	}
	
	//Loads saved consumables from local storage
	private void loadCon() {
		
		if (context != null)
		{
			try {
				FileInputStream fIS = context.openFileInput("NUCON");
				byte [] buffer = new byte[1024];				
				int curRead = fIS.read(buffer);
				int size = 0;
				
				while (curRead > 0 )
				{
					size += curRead;
					curRead = fIS.read(buffer);
				}
				
				fIS.close();
				// An empty file is skipped, leaving the list as it was.
				if (size > 0) {
					fIS = context.openFileInput("NUCON");
					buffer = new byte[size];
					fIS.read(buffer);
					fIS.close();
					String NCN = new String(buffer);
					String NCN1 = new String(NCN.substring(1));
					String NCN2 = new String(NCN1.substring(0, NCN1.length()-1));
					TextUtils.SimpleStringSplitter Splitter = new TextUtils.SimpleStringSplitter(',');
					Splitter.setString(NCN2);
					m_Consumables.clear();
			        
					for (String s : Splitter) {
						// Split at the first ';' only, so "5;ab;c" gives ID 5 and receipt "ab;c".
						String left = new String(s.substring(0, s.indexOf(';')));
						String right = new String(s.substring(s.indexOf(';')+1));
						m_Consumables.add(new ConsumableManifest(Integer.valueOf(left.trim()), right));
					}
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/*
	Loads local non-consumables in memory
	*/
	public void loadNonConsumables() {
		loadNCN();
	}
	
	/*
	Fills the passed in list with non-consumables owned.
	@param outList the list of non-consumables to fill
	*/
	public void fillListWithNonConsumables(ArrayList<Integer> outList) {
		// Appends; outList is not cleared first.
		outList.addAll(m_NonConsumables);
	}
	
	/*
	Returns true if a local non-consumable has been found
	*/
	public boolean hasNonConsumable(int nID) {
		return m_NonConsumables.contains(nID);
	}
	
	/*
	Sends an HTTP request to the shop manifest server.  This may take time, so do not
	call it from the UI thread.
	
	Pending tokens and consumables in the manifest are acknowledged with the server, and
	non-consumables and consumables are saved locally.

	@return WebResponse with the result of the request.
	*/	
	public WebResponse getPurchaseManifest(String salt, String savePref) throws JSONException
	{
		WebResponse ret = new WebResponse();
		String url = requestServer("ShopManifest");
		url += buildRequestBase();
		url += "&mode=2";
		url = signUrl(url, salt);
 
		// Seconds, so this allows 3,000,000 ms per timeout.
		JSONArray jArr = sendHTTPRequest(url, 3000.0f);
		if (jArr != null) {
			JSONObject jObj = jArr.getJSONObject(0);

			JSONObject jStat = jObj.getJSONObject("status_message");
			
			// Non-consumables are replaced by the manifest. Consumables are appended to whatever
			// was already loaded.
			m_NonConsumables.clear(); //clear first, we will add later
			
			//non-consumables, consumable and pending tokens are located in this object
			if (jStat.has("NCN")) {
				JSONObject ncn = jStat.getJSONObject("NCN");
				JSONArray jArray = ncn.getJSONArray("items");
				final int len = jArray.length();
				
				for (int i = 0; i < len; i++)
				{
					int curItem = jArray.getJSONObject(i).getInt("item_id");
					m_NonConsumables.add(curItem);
				}
			}
	
			//Contains token information
			if (jStat.has("UTOK")) {
				JSONObject utok = jStat.getJSONObject("UTOK");
				String sendURL = utok.getString("url");
				JSONArray jArray = utok.getJSONArray("items");
				final int len = jArray.length();
			
				for (int i = 0; i < len; i++)
				{
					String id = ""+jArray.getJSONObject(i).getInt("item_id");
					String rec = jArray.getJSONObject(i).getString("receipt");
					
					m_TokensToBeProcessed.add(new TokenManifest(Integer.valueOf(id), rec));
				}
				
				//now loop through our tokens
				for (int i = 0; i < m_TokensToBeProcessed.size(); i++)
				{
					TokenManifest curTok = m_TokensToBeProcessed.get(i);
					String sendAckURL = sendURL;
					sendAckURL += buildRequestBaseInternal(context);
					sendAckURL += "&receipt=" + curTok.receipt;
					sendAckURL = signUrl(sendAckURL, salt);
					
					sendHTTPRequest(sendAckURL, 15.0f);
				}
				
				// The list is emptied whatever the acknowledgements returned.
				m_TokensToBeProcessed.clear();
				
				//one last time, receive updated wallet values
				TokenRequest.sendTokenBalanceRequest();
			}
				
			//Contains consumable information
			if (jStat.has("UCON")) {
				JSONObject ucon = jStat.getJSONObject("UCON");
				String sendURL = ucon.getString("url");
				JSONArray jArray = ucon.getJSONArray("items");
				final int len = jArray.length();
			
				for (int i = 0; i < len; i++)
				{
					String id = ""+jArray.getJSONObject(i).getInt("item_id");
					String rec = jArray.getJSONObject(i).getString("receipt");
					
					m_Consumables.add(new ConsumableManifest(Integer.valueOf(id), rec));
				}
				
				//now loop through our consumables
				for (int i = 0; i < m_Consumables.size(); i++)
				{
					ConsumableManifest curCon = m_Consumables.get(i);
					String sendAckURL = sendURL;
					sendAckURL += buildRequestBaseInternal(context);
					sendAckURL += "&receipt=" + curCon.receipt;
					sendAckURL = signUrl(sendAckURL, salt);
					
					sendHTTPRequest(sendAckURL, 15.0f);
				}
			}
			
			//save non-consumables and consumables
			saveNCN();
			saveCon();
			
			boolean result = jObj.getBoolean("result");
			ret.result = result;
		}
		return ret;
	}
	
	
	private void saveCon() {
		if (context != null)
		{
			// With an empty list the old NUCON file is kept; only acknowledgeConsumables deletes
			// it.
			if (m_Consumables.size() > 0) {
				try {
					FileOutputStream fOS = context.openFileOutput("NUCON", 0);
					String temp = m_Consumables.toString();
					byte [] buffer = temp.getBytes();
					fOS.write(buffer);
					fOS.close();
					
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/*
	Fills the passed in list with the consumables received from the purchase manifest.

	@note call acknowledgeConsumables once they have been added into the player's data.
	*/
	public void fillListWithConsumables(ArrayList<ConsumableManifest> outList) {
		outList.addAll(m_Consumables);
	}
	
	/*
	Clears the received consumables and deletes their local save file.
	*/
	public void acknowledgeConsumables() {
		m_Consumables.clear();
		// context must be set, or this throws a NullPointerException.
		context.deleteFile("NUCON");
	}
	
	
	/*
	Sends a receipt to the server and returns the delivery result.

	@param receipt
	@param salt
	@return the result of the request and whether the receipt was a duplicate
	*/
	public WebResponse procReceipt(String receipt, String salt) throws JSONException
	{
		WebResponse ret = new WebResponse();
		String url = requestServer("ProcOffer");
		url += buildRequestBase();
		url += "&receipt=" + receipt;
		url = signUrl(url, salt);
	
		JSONArray jArr = sendHTTPRequest(url, 3000.0f);
		if (jArr != null) {
			JSONObject jObj = jArr.getJSONObject(0);
			boolean result = jObj.getBoolean("result");
			boolean duplicate = jObj.getBoolean("duplicate");	
			ret.result = result;
			ret.duplicate = duplicate;
		}
		
		return ret;
	}

    /**
     * Returns the URL for requesting the server. Because this routine may have to
     * wait until the SDK has been successfully initialized, DO NOT call from
     * the UI thread.
     */
    static String requestServer(String id) {
        while (!NuCore.isInitSuccessfull()) {
            //Wait
        }
        return NuCore.Servers.getServerUrl(id);
    }

	/*
	This builds the request base url. All convenience functions make use of this.
	*/
	static String buildRequestBase(Activity con) {
		return buildRequestBaseInternal(con);
	}
	
	String buildRequestBase() {
		return buildRequestBaseInternal(context);
	}
	
	/**
	 * Starts with '?', so the server URL it is appended to must not already have a query. With no
	 * TelephonyManager, ext_user_id is left empty.
	 */
	private static String buildRequestBaseInternal(Activity con) {
		String temp = new String();
		String ret = "";
		ret += "?app_id="; //app id
		ret += con.getPackageName();
		ret += "&app_id_type="; //app id type
		ret += "5";
		ret += "&ext_user_id="; //external user id
		TelephonyManager tMgr =(TelephonyManager)con.getSystemService(Context.TELEPHONY_SERVICE);
		if (tMgr != null)
			ret += tMgr.getDeviceId();
		ret += "&ext_user_id_type=1";
		return ret;
	}
	
	/*
	strips all the text up to the =, allows for key=value pairs and values must be
	in order given in a url.
	this code will work for every key value pair
	does not strip out initial ? which is fine for our purposes
	@param src
	@return the stripped url
	*/
	static String getValues(String src) {
		int start, end;
		String temp = new String(src);
		String ret = "";
		boolean bDone = false;

		while (!bDone)
		{
			// Collects the values in order and drops the keys. "?a=1&b=22" gives "1" then "22", so
			// "122".
			start = temp.indexOf('=');
			end = temp.indexOf('&', start);

			if (end < 0)
			{
				end = temp.length();
				bDone = true;
			}

			ret += temp.substring(start+1, end);
			// temp keeps the leading '&', so the next '=' found belongs to the following pair.
			temp = temp.substring(end);
		}

		return ret;
	}

	/*
	Adds the MD5 signature
	The signing method goes like this: The values are combined to make one string, ex: 
	param1=value1&param2=value2&param3=value3
	
	Then these values are combined to get the value we base the hash code on. (PARAMETERS NOT INCLUDED!)
	value1value2value3 + salt
	
	The signature is the MD5 hash of that string as 32 lowercase hex characters.
	
	The signature is then appended to the URL as &sig=
	@param url the http request url without &sig=
	@return the URL with a signature appended. will be ready to send.
	*/
	static String signUrl(String url, String salt)
	{
		String vals = getValues(url);
		String sig = "";
		vals += salt;
		
		try {
	   		MessageDigest md = MessageDigest.getInstance("MD5");
	   		md.reset();
	   		md.update(vals.getBytes());

	   		// Signum 1 reads the digest as positive, so a set high bit never yields a minus sign.
	   		BigInteger bi = new BigInteger(1, md.digest());
	   		//the following makes sure that the format is all 32 characters long
	   		sig = new String(bi.toString(16));
	   		
	   		// toString(16) drops leading zeros. A digest starting with byte 0x0a gives 31
	   		// characters and gets one "0" prefix.
	   		while (sig.length() < 32)
	   			sig = "0" + sig;
		} catch (NoSuchAlgorithmException e1) {
			// If MD5 is unavailable the URL still gets an empty "&sig=".
			sig = "";
			e1.printStackTrace();
		}
		
		String temp = new String();
		String ret = url;

		ret += "&sig=" + sig;
		return ret;
	}
	
	/*
	This sends an HTTP request to the server, waits for the result and returns the
	parsed response.  This is the generalized function used by other
	new token and receipt request functions. If a previous request is still sending,
	the request is queued and null is returned.

	It is recommended to use a thread to call this function so that it doesn't block
	the UI thread.
	@param url Must have a signature in it for it to work.
	@param timeOut float amount in seconds
	@return JSONArray parsed from the server response
	*/
	public JSONArray sendHTTPRequest(String url, float timeOut)
	{
		HttpParams params = new BasicHttpParams();
		// Seconds to milliseconds: 15.0f gives 15000. The params are replaced on the shared client
		// for every call.
		HttpConnectionParams.setConnectionTimeout(params, (int)(timeOut*1000));
		HttpConnectionParams.setSoTimeout(params, (int)(timeOut*1000));
		mHTTPClient.setParams(params);
		// Only one request runs at a time. Starting one discards anything queued. A busy caller
		// gets its request queued and null returned, the same as a failure.
		if (!m_bSendingRequest)
		{
			httpRequestQueue.clear();
			m_bSendingRequest = true;

			try {
				// tkGet is one static request object reused by every call.
				tkGet.setURI(new URI(url));
			} catch (java.net.URISyntaxException e) {
				e.printStackTrace();
			}

			HttpResponse response = null;
			boolean bSuccess = false;
			
			try {
				m_bWasLastError = false;
				response = mHTTPClient.execute(tkGet);
				// Only a non-200 status sets the error flag; a thrown exception leaves it false.
				if (response.getStatusLine().getStatusCode() == 200) {
					bSuccess = true;
					Log.i("DEBUGGING", "HTTPS Success");
				} else {
					m_bWasLastError = true;
					WebShopErrors.HttpRequestError error = new WebShopErrors.HttpRequestError("Connection Failed. " + url);
					NuCore.notifyErrorListener(error);

				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
	        } catch (IOException e) {
				e.printStackTrace();
			}

			if (bSuccess)
			{
				int size = (int) response.getEntity().getContentLength();
				byte [] buffer = new byte[size];
				String json = "";
		        InputStream is;

				try {
			        is = response.getEntity().getContent();
			        //read until the whole body is in the buffer
			        int total = 0;
			        int curRead;
			        // A single read may return fewer bytes than asked, so keep reading until the
			        // buffer is full or the stream ends.
			        while (total < buffer.length && (curRead = is.read(buffer, total, buffer.length - total)) > 0)
			        	total += curRead;
		        	is.close();
		       	 	json = new String(buffer);
			    } catch (IllegalStateException e1) {
					e1.printStackTrace();
				} catch (IOException e1) {
		        	e1.printStackTrace();
		        }

			    if (response != null) {
			        try {
						m_jArray = new JSONArray(json);
					} catch (JSONException e) {
						m_jArray = null;
					}
			    }
				
			    // The server may answer with a single object. Wrapping it in a one-element array
			    // lets callers always take getJSONObject(0).
			    if (m_jArray == null) {
			    	JSONObject jObj = null;
			    	
					try {
						jObj = new JSONObject(json);
					} catch (JSONException e) {
						jObj = null;
						e.printStackTrace();
					}
					
					if (jObj != null) {
				    	m_jArray = new JSONArray();
						m_jArray.put(jObj);
					}
			    }
			} else {
				m_jArray = null;
			}

			if (m_jArray != null) {
				// An empty array becomes null, so callers reading index 0 only see non-empty
				// arrays.
				if (m_jArray.length() <= 0)
					m_jArray = null;
			} else {
				WebShopErrors.HttpRequestError error = new WebShopErrors.HttpRequestError("Response was malformed or connection failed. "+ url);
				NuCore.notifyErrorListener(error);
			}

			m_bSendingRequest = false;		
			return m_jArray;
		}
		else {
			WebShopErrors.HttpRequestError error = new WebShopErrors.HttpRequestError("Previous HTTP Request is still sending. "+ url);
			NuCore.notifyErrorListener(error);
			JRequest req = new JRequest();
			req.url = url;
			// The queue stores milliseconds; processQueuedRequest divides by 1000 again.
			req.timeOut = (int)(1000*timeOut);
			httpRequestQueue.add(req);
			return null;
		}
	}

	/*
	If sendHTTPRequest returned an error, it will mark a boolean flag that
	is accessed by this function. So if getting NULL or empty data, use this
	function to make sure there's no connection
	*/
	public boolean getWasLastError() {
		return m_bWasLastError;
	}
	
	/*
	Tests a http request to see if it connects.  The response body is not read.
	Use this to test for a functional connection to the server.
	@param url Must have a signature in it for it to work.
	@param timeOut float amount in seconds
	@return true if the server answered with status 200
	*/
	public boolean testHTTPRequest(String url, float timeOut)
	{
		boolean bSuccess = true;
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, (int)(timeOut*1000));
		HttpConnectionParams.setSoTimeout(params, (int)(timeOut*1000));
		mHTTPClient.setParams(params);
		// Same single-request rule as sendHTTPRequest; only the status code is checked.
		if (!m_bSendingRequest)
		{
			httpRequestQueue.clear();
			m_bSendingRequest = true;

			try {
				tkGet.setURI(new URI(url));
			} catch (java.net.URISyntaxException e) {
				e.printStackTrace();
			}

			HttpResponse response;
			bSuccess = false;
			try {
				response = mHTTPClient.execute(tkGet);
				if (response.getStatusLine().getStatusCode() == 200)
					bSuccess = true;
			} catch (ClientProtocolException e) {
				e.printStackTrace();
	        } catch (IOException e) {
				e.printStackTrace();
			}

			m_bSendingRequest = false;
		}
		
		return bSuccess;
	}
	
	/*
	@return JSON Array of the returned information. Return null if there is nothing
	*/
	public JSONArray processQueuedRequest() {
		JSONArray array = null;
		
		// Sends the oldest queued request, one per call.
		if (httpRequestQueue.size() > 0) {
    		JRequest req = httpRequestQueue.get(0);
    		String url = req.url;
    		int nTO = req.timeOut;

			// Removed before sending, because sendHTTPRequest clears the queue once it starts.
			httpRequestQueue.remove(0);
			//queued time outs are stored in milliseconds
			array = sendHTTPRequest(url, nTO / 1000.0f);
		}
		return array;
	}
	
	private static class TokenManifest
	{
		int ID;
		String receipt;
		
		TokenManifest(int id, String rec) {
			ID = id;
			receipt = rec;
		}
		public String toString() {
			return ID + ";" + receipt;
		}
	}
}
