/*
 * Talks to a carrier billing portal over plain HTTP. It fetches prices and buy URLs, buys items,
 * and checks which of eight items the phone line owns. Ownership is mirrored into a static boolean
 * array that is saved in SharedPreferences, and each result is reported to native code through
 * Utils.PurchaseResponse. Every request signs its query with an MD5 hex digest of the same
 * parameters followed by tmo_salt. The MSISDN is added to both the query and the signature only
 * when one is known. pricing() must fill the buy URLs before purchase() has a real address, and
 * purchase() first runs validate() through testPurchase() to recover an item the line already
 * owns.
 */
package com.briverio.game;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.briverio.game.natives.Utils;
import com.zenlelor.iap.TMobileIAPActivity;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Holds only static members, so every caller shares the HTTP client, the busy flags, the price and
 * URL fields, and the ownership array.
 */
public class ROG_OTP {
	
	/**
	 * Names the preferences file. Keys ROG_0 to ROG_7 hold the ownership flags for indexes 0 to 7,
	 * written by savePurch() and read by loadPurchData().
	 */
	private static String ROG_TMOB_PREFS = "ROG_PREFS";
	private static String ROG_TMOB_IAP0_KEY = "ROG_0";
	private static String ROG_TMOB_IAP1_KEY = "ROG_1";
	private static String ROG_TMOB_IAP2_KEY = "ROG_2";
	private static String ROG_TMOB_IAP3_KEY = "ROG_3";
	private static String ROG_TMOB_IAP4_KEY = "ROG_4";
	private static String ROG_TMOB_IAP5_KEY = "ROG_5";
	private static String ROG_TMOB_IAP6_KEY = "ROG_6";
	private static String ROG_TMOB_IAP7_KEY = "ROG_7";
	/**
	 * Number of purchasable items. The ownership array, google_IAPs and the iid, iid1 to iid7
	 * response keys all use indexes 0 to 7 in the same item order.
	 */
	private static int ROG_TMOB_IAP_NB = 8;
	/**
	 * Index 0 is the full version, 1 is the second campaign, and 2 to 7 are AP1 to AP6. An entry
	 * is true while the item counts as owned.
	 */
	private static boolean[] rog_tmob_itemBought = new boolean[ROG_TMOB_IAP_NB];
	
	private static final String TAG="ROG_OTP";
	private static final boolean DEBUG_OTP = true;

	/**
	 * Appended to "iid" or "iid"+n to build the exact lines a validate response must contain. For
	 * example, "iid3=valid" marks index 3 (AP2) as owned.
	 */
	static final String valid = "=valid";
	
	public static boolean USE_HC_MSISDN = true; //use a hard-coded MSISDN instead of the device line number
	public static boolean USE_HC_MSISDN_1 = false;
	public static boolean USE_HC_MSISDN_2 = false;
	public static boolean USE_HC_MSISDN_3 = true;
	public static String HC_MSISDN1 = "15550100001";
	public static String HC_MSISDN2 = "15550100002";
	public static String HC_MSISDN3 = "15550100003";
	/**
	 * Returns the first enabled number in the order 1, 2, 3. It returns "" when USE_HC_MSISDN is
	 * off or no sub-flag is set, and callers then leave MSISDN out of both query and signature.
	 * With the flags as set here (false, false, true) it returns HC_MSISDN3.
	 */
	public static String getHCMSISDN()
	{
		String temp = "";
		if(USE_HC_MSISDN)
		{
			if(USE_HC_MSISDN_1)
			{
				temp = HC_MSISDN1;
			}
			else if (USE_HC_MSISDN_2)
			{
				temp = HC_MSISDN2;
			}
			else if (USE_HC_MSISDN_3)
			{
				temp = HC_MSISDN3;
			}
		}
		return temp;
	}
	
	//The portal, from the IAP library's setting
	static final String url_tmobile_3pg = System.getProperty(TMobileIAPActivity.PORTAL_URL_PROPERTY, "http://billing.example");
	//Get Pricing URL
	static final  String url_tmobile_3pg_price = url_tmobile_3pg + "/portal/client/price_iap.php";
	//Validate URL
	static final  String url_tmobile_3pg_validate = url_tmobile_3pg + "/portal/client/validate_iap/";
	
	/**
	 * Prefix of the keys in the validate response. testPurchase() also uses a parameter named iid,
	 * which hides this field there, so that method reaches it as ROG_OTP.iid.
	 */
	static final String iid = "iid";
	
	static String buyFull = "";
	static String buyCamp2 = "";
	static String buyAP1 = "";
	static String buyAP2 = "";
	static String buyAP3 = "";
	static String buyAP4 = "";
	static String buyAP5 = "";
	static String buyAP6 = "";
	
	/**
	 * Price text taken from after the first '=' on each pricing line. Public, so other classes can
	 * read it for display.
	 */
	public static String priceFull = "";
	public static String priceCamp2 = "";
	public static String priceAP1 = "";
	public static String priceAP2 = "";
	public static String priceAP3 = "";
	public static String priceAP4 = "";
	public static String priceAP5 = "";
	public static String priceAP6 = "";

	/**
	 * True only when all sixteen price and URL strings are non-empty, meaning the last pricing()
	 * call received at least eight lines, each with a non-empty price and URL.
	 */
	public static boolean isPurchaseReady()
	{
		return (buyFull.length() > 0 &&
				buyCamp2.length() > 0 &&
				buyAP1.length() > 0 &&
				buyAP2.length() > 0 &&
				buyAP3.length() > 0 &&
				buyAP4.length() > 0 &&
				buyAP5.length() > 0 &&
				buyAP6.length() > 0 &&
				priceFull.length() > 0 &&
				priceCamp2.length() > 0 &&
				priceAP1.length() > 0 &&
				priceAP2.length() > 0 &&
				priceAP3.length() > 0 &&
				priceAP4.length() > 0 &&
				priceAP5.length() > 0 &&
				priceAP6.length() > 0);
	}
	
	/**
	 * Appended at the very end of every signed string, after the MSISDN when one is present. It
	 * goes into the hash only and is never sent in a query.
	 */
	static String tmo_salt = "SALT_PLACEHOLDER";
	/**
	 * Carrier item ids. Validate and pricing send them in this order as iid/iid_otp, then
	 * iid1/iid_otp1 through iid7/iid_otp7.
	 */
	static String TMOBILE_OTP_IID_FULL = "puzzlequest2_tmo_android_unlk_all";
	static String TMOBILE_OTP_IID_CAMP2 = "puzzlequest2_tmo_android_unlk_assn";
	static String TMOBILE_OTP_IID_AP1 = "puzzlequest2_tmo_android_unlk_barb";
	static String TMOBILE_OTP_IID_AP2 = "puzzlequest2_tmo_android_unlk_sorc";
	static String TMOBILE_OTP_IID_AP3 = "puzzlequest2_tmo_android_unlk_temp";
	static String TMOBILE_OTP_IID_AP4 = "com.vellafen.riseofglory.acespack4";
	static String TMOBILE_OTP_IID_AP5 = "com.vellafen.riseofglory.acespack5";
	static String TMOBILE_OTP_IID_AP6 = "com.vellafen.riseofglory.acespack6";
	//Google product ids, same order as the T-Mobile ids
	
	static String GOOGLE_IAP_FULL = "com.vellafen.riseofglory.fullversion";
	static String GOOGLE_IAP_CAMP2 = "com.vellafen.riseofglory.campaign2";
	static String GOOGLE_IAP_AP1 = "com.vellafen.riseofglory.acespack1";
	static String GOOGLE_IAP_AP2 = "com.vellafen.riseofglory.acespack2";
	static String GOOGLE_IAP_AP3 = "com.vellafen.riseofglory.acespack3";
	static String GOOGLE_IAP_AP4 = "com.vellafen.riseofglory.acespack4";
	static String GOOGLE_IAP_AP5 = "com.vellafen.riseofglory.acespack5";
	static String GOOGLE_IAP_AP6 = "com.vellafen.riseofglory.acespack6";
	/**
	 * Same index order as the ownership array, so the refund loops can turn an index straight into
	 * a store product id.
	 */
	static String[] google_IAPs = {GOOGLE_IAP_FULL, GOOGLE_IAP_CAMP2, GOOGLE_IAP_AP1, GOOGLE_IAP_AP2, GOOGLE_IAP_AP3, GOOGLE_IAP_AP4, GOOGLE_IAP_AP5, GOOGLE_IAP_AP6};
	
	/**
	 * Sent and signed as game_id by purchase() and pricing(), but not by validate().
	 */
	static String TMOBILE_3PG_GAME_ID = "9";
	
	/**
	 * Each flag is set when its method starts a request and cleared when that method finishes. A
	 * call that finds its flag set returns at once: validate() returns "", and the other two
	 * return without doing anything.
	 */
	static boolean m_bInConnection_Validate = false;
	static boolean m_bInConnection_Pricing = false;
	static boolean m_bInConnection_Purchase = false;
	
	static String NETWORK_ERROR = "Please make sure you are connected to the T-Mobile Network and have wireless service. Purchase verification requires network coverage.";
	
	/**
	 * Created on first use by initConnection() and then reused. getRequest is a single HttpGet
	 * shared by all three request methods, each of which overwrites its URI before executing it.
	 */
	static DefaultHttpClient mHTTPClient = null;
	static HttpGet getRequest = new HttpGet();
	
	/**
	 * Builds the client only once. Connect and read timeouts are 10 seconds each, and only the
	 * http scheme is registered, on port 80.
	 */
	static void initConnection()
	{
		if(mHTTPClient == null) {

			HttpParams params = new BasicHttpParams();

			// Set connection timeout and socket timeout
			int timeoutConnection = 10000;
			HttpConnectionParams.setConnectionTimeout(params, timeoutConnection);
			int timeoutSocket = 10000;
			HttpConnectionParams.setSoTimeout(params, timeoutSocket);

			SchemeRegistry schemeRegistry = new SchemeRegistry();
			schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

			// ThreadSafeClientConnManager lets the single client be called from more than one
			// thread.
			mHTTPClient = new DefaultHttpClient(new ThreadSafeClientConnManager(params, schemeRegistry), params);
		}
	}
	
	/**
	 * Returns the raw response body, or "" when busy, on a non-200 status, on an empty body, or on
	 * an exception. A non-empty body replaces the in-memory ownership with exactly the items the
	 * response lists, reports purchases and refunds to native code, and saves the result.
	 */
	public static String validate()
	{
		if(DEBUG_OTP)
		{
			Log.d(TAG,"################################################################");
			Log.d(TAG,"###########     validate()   ####################################");
			Log.d(TAG,"################################################################");
		}		
		
		String out = "";
		// Returning "" here looks the same as a network failure to testPurchase(), which then
		// reports the item as not owned.
		if(m_bInConnection_Validate){
			if(DEBUG_OTP)
			{
				Log.d(TAG,"###########     validate() m_bInConnection_Validate ==>> RETURN  ####################################");
			}
			return out;
		}
		m_bInConnection_Validate = true;
		
		String msisdn = "";
		
		String request_url = url_tmobile_3pg_validate;

		request_url+= "?iid="+TMOBILE_OTP_IID_FULL+
					"&iid1="+TMOBILE_OTP_IID_CAMP2+
					"&iid2="+TMOBILE_OTP_IID_AP1+
					"&iid3="+TMOBILE_OTP_IID_AP2+
					"&iid4="+TMOBILE_OTP_IID_AP3+
					"&iid5="+TMOBILE_OTP_IID_AP4+
					"&iid6="+TMOBILE_OTP_IID_AP5+
					"&iid7="+TMOBILE_OTP_IID_AP6;
		
		try {
			TelephonyManager mTelephonyManager = 
					(TelephonyManager) GameActivity.selfreference.getSystemService(Context.TELEPHONY_SERVICE); 
			
			// If the telephony lookup throws, the exception is caught and msisdn stays "".
			// getLine1Number() may also return null, which the check below handles.
			if(USE_HC_MSISDN)
			{
				msisdn = getHCMSISDN();
			}
			else
			{
				msisdn = mTelephonyManager.getLine1Number();
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}

		String sig;
		// The signed text is the query without its leading '?', followed by tmo_salt. For example,
		// with MSISDN 15550100003 it ends "&iid7=<AP6 id>&MSISDN=15550100003" plus the salt, and
		// the query gains "&MSISDN=15550100003&sig=<32 hex chars>".
		if(msisdn!=null && !msisdn.equalsIgnoreCase(""))
		{
			sig = md5("iid="+TMOBILE_OTP_IID_FULL+
					"&iid1="+TMOBILE_OTP_IID_CAMP2+
					"&iid2="+TMOBILE_OTP_IID_AP1+
					"&iid3="+TMOBILE_OTP_IID_AP2+
					"&iid4="+TMOBILE_OTP_IID_AP3+
					"&iid5="+TMOBILE_OTP_IID_AP4+
					"&iid6="+TMOBILE_OTP_IID_AP5+
					"&iid7="+TMOBILE_OTP_IID_AP6+
					"&MSISDN="+msisdn+tmo_salt);

			request_url+="&MSISDN="+msisdn+"&sig="+sig;
		}
		else
		{
			sig = md5("iid="+TMOBILE_OTP_IID_FULL+
					"&iid1="+TMOBILE_OTP_IID_CAMP2+
					"&iid2="+TMOBILE_OTP_IID_AP1+
					"&iid3="+TMOBILE_OTP_IID_AP2+
					"&iid4="+TMOBILE_OTP_IID_AP3+
					"&iid5="+TMOBILE_OTP_IID_AP4+
					"&iid6="+TMOBILE_OTP_IID_AP5+
					"&iid7="+TMOBILE_OTP_IID_AP6+
					tmo_salt);
			
			request_url+=
						"&sig="+sig;
		}
		
		Log.d(TAG,"#########    validate(): request_url = "+request_url+"#######################");

		initConnection();
		try{
			// On any status other than 200, out stays "" and neither the ownership array nor the
			// preferences change.
			getRequest.setURI(new URI(request_url));
			HttpResponse resp = mHTTPClient.execute(getRequest);
			Log.d(TAG,"#########    validate(): resp.getStatusLine().getStatusCode() = "+resp.getStatusLine().getStatusCode());
			if(resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
				InputStream in = resp.getEntity().getContent();

				// The read loop stops at end of stream, or when the 256-byte buffer is full and
				// read() is asked for 0 bytes. Any body longer than 256 bytes is cut off at that
				// point.
				byte[] data = new byte[256];
				int i = 0,size=0;
				while((i=in.read(data,size,data.length-size))>0){
					size+=i;
				}
				for(int j=0;j<size;j++)
				{
					if(Integer.toHexString(data[j]&0xff).length()==1)
						out = out + "0";
					out = out+Integer.toHexString(data[j]&0xff)+" ";
				}
				// Each byte is cast straight to a char, so the body is decoded as one character
				// per byte.
				out="";
				for(int j=0;j<size;j++){
					out = out + (char)data[j];
				}
				Log.d(TAG,"#########    validate(): out = "+out+"#############");
				
				// An empty body is treated as a network error and leaves the stored ownership
				// untouched.
				if(out.length()!=0)//!= NETWORK ERROR
				{
					// Snapshot of ownership taken before the clear, so the loop after parsing can
					// spot items that were owned before but are missing now.
					boolean[] last_itemBought = new boolean[ROG_TMOB_IAP_NB];
					for(int t=0; t< ROG_TMOB_IAP_NB; t++)
					{
						last_itemBought[t] = rog_tmob_itemBought[t];
					}
					
					// Clearing first means an item the response does not list counts as not owned,
					// even when it was owned before.
					ROG_OTP.unSetIAP();
					
					// Lines must equal a key exactly, ignoring case. A line with trailing spaces
					// or a carriage return matches nothing.
					String[] validStrings = out.split("\n");
					for(String chk : validStrings)
					{
						Log.d(TAG,"#########    validate(): chk = "+chk+"#############");
						
						// Each match reports PURCHASED with a last argument of 0, while purchase()
						// passes 1, and sets the matching index. A repeated line just reports
						// again. Key n maps to index n, so iid7 is index 7, GOOGLE_IAP_AP6.
						if (chk.equalsIgnoreCase(ROG_OTP.iid+"7"+valid))
						{
							Utils.PurchaseResponse(
									GameRenderer.cbMarketPtr,
									GOOGLE_IAP_AP6,
									NDKJavaLink.CBPURCHASE_PURCHASED,
									0);
							ROG_OTP.SetIAP(7);
						}
						else if (chk.equalsIgnoreCase(ROG_OTP.iid+"6"+valid))
						{
							Utils.PurchaseResponse(
									GameRenderer.cbMarketPtr,
									GOOGLE_IAP_AP5,
									NDKJavaLink.CBPURCHASE_PURCHASED,
									0);
							ROG_OTP.SetIAP(6);
						}
						else if (chk.equalsIgnoreCase(ROG_OTP.iid+"5"+valid))
						{
							Utils.PurchaseResponse(
									GameRenderer.cbMarketPtr,
									GOOGLE_IAP_AP4,
									NDKJavaLink.CBPURCHASE_PURCHASED,
									0);
							ROG_OTP.SetIAP(5);
						}
						else if (chk.equalsIgnoreCase(ROG_OTP.iid+"4"+valid))
						{
							Utils.PurchaseResponse(
									GameRenderer.cbMarketPtr,
									GOOGLE_IAP_AP3,
									NDKJavaLink.CBPURCHASE_PURCHASED,
									0);
							ROG_OTP.SetIAP(4);
						}
						else if (chk.equalsIgnoreCase(ROG_OTP.iid+"3"+valid))
						{
							Utils.PurchaseResponse(
									GameRenderer.cbMarketPtr,
									GOOGLE_IAP_AP2,
									NDKJavaLink.CBPURCHASE_PURCHASED,
									0);
							ROG_OTP.SetIAP(3);
						}
						else if (chk.equalsIgnoreCase(ROG_OTP.iid+"2"+valid))
						{
							Utils.PurchaseResponse(
									GameRenderer.cbMarketPtr,
									GOOGLE_IAP_AP1,
									NDKJavaLink.CBPURCHASE_PURCHASED,
									0);
							ROG_OTP.SetIAP(2);
						}
						else if (chk.equalsIgnoreCase(ROG_OTP.iid+"1"+valid))
						{
							Utils.PurchaseResponse(
									GameRenderer.cbMarketPtr,
									GOOGLE_IAP_CAMP2,
									NDKJavaLink.CBPURCHASE_PURCHASED,
									0);
							ROG_OTP.SetIAP(1);
						}
						else
						if (chk.equalsIgnoreCase(ROG_OTP.iid+valid))
						{
							Utils.PurchaseResponse(
									GameRenderer.cbMarketPtr,
									GOOGLE_IAP_FULL, //full 
									NDKJavaLink.CBPURCHASE_PURCHASED,
									0);
							ROG_OTP.SetIAP(0);
						}
					}

					// items owned before but no longer reported valid are refunded
					for(int t=0; t< ROG_TMOB_IAP_NB; t++)
					{
						// For example, if index 2 was true before and no "iid2=valid" line came
						// back, GOOGLE_IAP_AP1 is reported as REFUNDED.
						if(!rog_tmob_itemBought[t] && last_itemBought[t])
						{
							Utils.PurchaseResponse(
									GameRenderer.cbMarketPtr,
									google_IAPs[t],
									NDKJavaLink.CBPURCHASE_REFUNDED,
									0);
						}	
					}
					// Ownership is saved only after the whole response has been applied.
					ROG_OTP.savePurch();
				}
				else
				{
					Log.d(TAG,"#########    validate(): NETWORK ERROR");
				}
			}
		}catch(URISyntaxException e)
		{
			e.printStackTrace();
		}
		catch (ClientProtocolException e) {
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		m_bInConnection_Validate = false;
		return out;
	}
	
	/**
	 * Runs a full validate(), with all its callbacks and saving, then checks whether the body
	 * contains the key paired with the given carrier id. Matching here is a substring test on the
	 * whole body, not line equality. An id not among the eight gives false.
	 */
	public static boolean testPurchase(String iid)
	{

		if(DEBUG_OTP)
		{
			Log.d(TAG,"################################################################");
			Log.d(TAG,"###########     testPurchase() iid = "+iid+"");
			Log.d(TAG,"################################################################");
		}
		
		// Empty when validate() was busy or failed, which leaves ret false.
		String validation = validate();
		boolean ret = false;
		if(validation.length()!=0)
		{
			if(validation.contains(ROG_OTP.iid+"7"+valid)&&
				iid.equalsIgnoreCase(TMOBILE_OTP_IID_AP6))
				ret = true;
			if(validation.contains(ROG_OTP.iid+"6"+valid)&&
					iid.equalsIgnoreCase(TMOBILE_OTP_IID_AP5))
				ret = true;
			if(validation.contains(ROG_OTP.iid+"5"+valid)&&
					iid.equalsIgnoreCase(TMOBILE_OTP_IID_AP4))
				ret = true;
			if(validation.contains(ROG_OTP.iid+"4"+valid)&&
					iid.equalsIgnoreCase(TMOBILE_OTP_IID_AP3))
				ret = true;
			if(validation.contains(ROG_OTP.iid+"3"+valid)&&
					iid.equalsIgnoreCase(TMOBILE_OTP_IID_AP2))
				ret = true;
			if(validation.contains(ROG_OTP.iid+"2"+valid)&&
					iid.equalsIgnoreCase(TMOBILE_OTP_IID_AP1))
				ret = true;
			if(validation.contains(ROG_OTP.iid+"1"+valid)&&
					iid.equalsIgnoreCase(TMOBILE_OTP_IID_CAMP2))
				ret = true;
			if(validation.contains(ROG_OTP.iid+valid)&&
				iid.equalsIgnoreCase(TMOBILE_OTP_IID_FULL))
				ret = true;
		}
		if(DEBUG_OTP)
		{
			Log.d(TAG,"###########     testPurchase() RETURN : "+ret);
		}
		return ret;
	}
	
	/**
	 * Shared between purchase() and the posted dialog. The dialog reads them when it runs on the
	 * handler thread, so it shows whatever values they hold at that moment.
	 */
	static String AlertTitle = "";
	static String AlertBody = "";
	/**
	 * Posts to GameActivity.mHandler so the dialog is built and shown on that handler's thread.
	 * The OK listener is empty, so the button only closes the dialog.
	 */
	static void showAlert()
	{
		GameActivity.mHandler.post(new Runnable(){
			
			@Override
			public void run() {
				new AlertDialog.Builder(GameActivity.selfreference).setTitle(AlertTitle).setMessage(AlertBody).setPositiveButton("OK", new DialogInterface.OnClickListener()
		    	{
		    		@Override
		    		public void onClick(DialogInterface dialog, int whichButton) 
		    		{
		    			
		    		}
		    	}).show();
			}
		});
	}
	
	/**
	 * Shows a progress modal, tries recovery through testPurchase(), then requests the buy URL for
	 * the id and turns the response into an alert and, on success, a saved ownership flag. The
	 * modal is hidden and the busy flag cleared on both the recovery return and the normal end.
	 */
	public static void purchase(String iid)
	{
		if(DEBUG_OTP)
		{
			Log.d(TAG,"################################################################");
			Log.d(TAG,"###########     purchase() iid = "+iid);
			Log.d(TAG,"################################################################");
		}
		if(m_bInConnection_Purchase) return;
		m_bInConnection_Purchase = true;
		
		GameActivity.selfreference.showProgressModal();
		
		// The recovery path reports nothing itself. The validate() call inside testPurchase() has
		// already sent the PURCHASED callback and saved ownership.
		if(testPurchase(iid))//direct recovered...
		{
			if(DEBUG_OTP)
			{
				Log.d(TAG,"###########     purchase() testPurchase(iid) == true => RETURN (Purchase Recovered)");
			}

			m_bInConnection_Purchase = false;
			GameActivity.selfreference.hideProgressModal();

			AlertTitle = "Purchase Recovered";
			AlertBody = "You should recieve your purchase momentarily.";
			showAlert();
			return;
		}
		
		String msisdn = "";
		String request_url = "";
		// Chooses the buy URL filled by pricing(). An unknown id, or a call made before pricing()
		// succeeded, leaves the base empty, so only the query string is requested.
		if(iid.equalsIgnoreCase(TMOBILE_OTP_IID_FULL))
		{
			request_url = buyFull;
		}
		else if(iid.equalsIgnoreCase(TMOBILE_OTP_IID_CAMP2))
		{
			request_url = buyCamp2;
		}
		else if(iid.equalsIgnoreCase(TMOBILE_OTP_IID_AP1))
		{
			request_url = buyAP1;
		}
		else if(iid.equalsIgnoreCase(TMOBILE_OTP_IID_AP2))
		{
			request_url = buyAP2;
		}
		else if(iid.equalsIgnoreCase(TMOBILE_OTP_IID_AP3))
		{
			request_url = buyAP3;
		}
		else if(iid.equalsIgnoreCase(TMOBILE_OTP_IID_AP4))
		{
			request_url = buyAP4;
		}
		else if(iid.equalsIgnoreCase(TMOBILE_OTP_IID_AP5))
		{
			request_url = buyAP5;
		}
		else if(iid.equalsIgnoreCase(TMOBILE_OTP_IID_AP6))
		{
			request_url = buyAP6;
		}
		
		try {
			TelephonyManager mTelephonyManager = 
					(TelephonyManager) GameActivity.selfreference.getSystemService(Context.TELEPHONY_SERVICE); 
			if(USE_HC_MSISDN)
			{
				msisdn = getHCMSISDN();
			}
			else
			{
				msisdn = mTelephonyManager.getLine1Number();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}

		
		// The buy URL is treated as a bare address and gets its query here, starting with '?'.
		request_url += "?game_id="+TMOBILE_3PG_GAME_ID+"&iid="+iid;
		String sig;
		if(msisdn!=null && !msisdn.equalsIgnoreCase(""))
		{
			// Signs the query without its '?', then tmo_salt. For example:
			// "game_id=9&iid=<id>&MSISDN=<number>" plus the salt.
			sig = md5("game_id="+TMOBILE_3PG_GAME_ID+"&iid="+iid+"&MSISDN="+msisdn+tmo_salt);
			request_url+="&MSISDN="+msisdn+"&sig="+sig;
		}
		else
		{
			sig = md5("game_id="+TMOBILE_3PG_GAME_ID+"&iid="+iid+tmo_salt);
			request_url+="&sig="+sig;
		}
		Log.d(TAG,"###########     purchase() request_url = "+request_url+"###########");
		
		initConnection();
		try {
			String out = "";
			getRequest.setURI(new URI(request_url));
			HttpResponse resp = mHTTPClient.execute(getRequest);
			Log.d(TAG,"#########    purchase(): resp.getStatusLine().getStatusCode() = "+resp.getStatusLine().getStatusCode());
			if(resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
				InputStream in = resp.getEntity().getContent();

				// Same read-until-full loop as validate(), but with a 2048-byte buffer.
				byte[] data = new byte[2048];
				int i = 0,size=0;
				while((i=in.read(data,size,data.length-size))>0){
					size+=i;
				}
				for(int j=0;j<size;j++)
				{
					if(Integer.toHexString(data[j]&0xff).length()==1)
						out = out + "0";
					out = out+Integer.toHexString(data[j]&0xff)+" ";
				}
				out="";
				for(int j=0;j<size;j++){
					out = out + (char)data[j];
				}
				
				Log.d(TAG,"#########    purchase(): out = "+out+"#############");
				
				// Checks run in the order empty, "Failure", "Success", "Pending", using substring
				// tests, so a body that contains both "Failure" and "Success" counts as a failure.
				// A body with none of the three words leaves AlertTitle and AlertBody as they
				// were, and that alert is what is shown.
				if(out.length()==0)
				{
					AlertTitle = "Purchase Failed";
					AlertBody = "Please Check You Network Connection, And Try Your Purchase Again Later.";
					Log.d(TAG,"#########    purchase(): NETWORK ERROR : Purchase Failed");

				}
				else if(out.contains("Failure"))
				{
					AlertTitle = "Purchase Failed";
					AlertBody = "Please Try Your Purchase Again Later.";
					Log.d(TAG,"#########    purchase(): Purchase Failed");

				}
				else if(out.contains("Success"))//successful
				{
					AlertTitle = "Purchase Successful";
					AlertBody = "You should recieve your purchase momentarily.";
					Log.d(TAG,"#########    purchase(): Purchase Successful");

					// On success the index is set and saved before the callback, with a last
					// argument of 1. The full version is index 0, CAMP2 is 1, and AP1 to AP6 are 2
					// to 7.
					if(iid.equalsIgnoreCase(ROG_OTP.TMOBILE_OTP_IID_FULL))
					{
						ROG_OTP.SetIAP(0);
						ROG_OTP.savePurch();
						Utils.PurchaseResponse(
								GameRenderer.cbMarketPtr,
								GOOGLE_IAP_FULL,
								NDKJavaLink.CBPURCHASE_PURCHASED,
								1);
					}
					else if(iid.equalsIgnoreCase(ROG_OTP.TMOBILE_OTP_IID_CAMP2))
					{
						ROG_OTP.SetIAP(1);
						ROG_OTP.savePurch();
						Utils.PurchaseResponse(
								GameRenderer.cbMarketPtr,
								GOOGLE_IAP_CAMP2,
								NDKJavaLink.CBPURCHASE_PURCHASED,
								1);
					}
					else if(iid.equalsIgnoreCase(ROG_OTP.TMOBILE_OTP_IID_AP1))
					{
						ROG_OTP.SetIAP(2);
						ROG_OTP.savePurch();
						Utils.PurchaseResponse(
								GameRenderer.cbMarketPtr,
								GOOGLE_IAP_AP1,
								NDKJavaLink.CBPURCHASE_PURCHASED,
								1);
					}
					else if(iid.equalsIgnoreCase(ROG_OTP.TMOBILE_OTP_IID_AP2))
					{
						ROG_OTP.SetIAP(3);
						ROG_OTP.savePurch();
						Utils.PurchaseResponse(
								GameRenderer.cbMarketPtr,
								GOOGLE_IAP_AP2,
								NDKJavaLink.CBPURCHASE_PURCHASED,
								1);
					}
					else if(iid.equalsIgnoreCase(ROG_OTP.TMOBILE_OTP_IID_AP3))
					{
						ROG_OTP.SetIAP(4);
						ROG_OTP.savePurch();
						Utils.PurchaseResponse(
								GameRenderer.cbMarketPtr,
								GOOGLE_IAP_AP3,
								NDKJavaLink.CBPURCHASE_PURCHASED,
								1);
					}
					else if(iid.equalsIgnoreCase(ROG_OTP.TMOBILE_OTP_IID_AP4))
					{
						ROG_OTP.SetIAP(5);
						ROG_OTP.savePurch();
						Utils.PurchaseResponse(
								GameRenderer.cbMarketPtr,
								GOOGLE_IAP_AP4,
								NDKJavaLink.CBPURCHASE_PURCHASED,
								1);
					}
					else if(iid.equalsIgnoreCase(ROG_OTP.TMOBILE_OTP_IID_AP5))
					{
						ROG_OTP.SetIAP(6);
						ROG_OTP.savePurch();
						Utils.PurchaseResponse(
								GameRenderer.cbMarketPtr,
								GOOGLE_IAP_AP5,
								NDKJavaLink.CBPURCHASE_PURCHASED,
								1);
					}
					else if(iid.equalsIgnoreCase(ROG_OTP.TMOBILE_OTP_IID_AP6))
					{
						ROG_OTP.SetIAP(7);
						ROG_OTP.savePurch();
						Utils.PurchaseResponse(
								GameRenderer.cbMarketPtr,
								GOOGLE_IAP_AP6,
								NDKJavaLink.CBPURCHASE_PURCHASED, 
								1);
					}
				}
				else if(out.contains("Pending"))
				{
					AlertTitle = "Purchase Pending";
					AlertBody = "You will receive and SMS Message soon to confirm your purchase.";
					Log.d(TAG,"#########    purchase(): Purchase Pending");

				}	
				
				// Reached only for a 200 response. A non-200 status or a caught exception closes
				// the modal without any dialog.
				showAlert();
			}
		}catch(URISyntaxException e)
		{
			e.printStackTrace();
		}
		catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
			
		GameActivity.selfreference.hideProgressModal();
		m_bInConnection_Purchase = false;
	}

	/**
	 * Fetches one "<key>=<price>|<buy url>" line per item and fills the price and buy fields in
	 * item order.
	 */
	public static void pricing()
	{
		if(DEBUG_OTP)
		{
			Log.d(TAG,"################################################################");
			Log.d(TAG,"###########     pricing()    ###################################");
			Log.d(TAG,"################################################################");
		}

		// When busy, it returns before clearing, so the previous values stay in place.
		if(m_bInConnection_Pricing) return;
		
		// Clearing all sixteen fields makes isPurchaseReady() false until a successful response
		// fills them again. A failed or empty response leaves them empty.
		priceFull = "";
		buyFull = "";
		priceCamp2 = "";
		buyCamp2 = "";
		priceAP1 = "";
		buyAP1 = "";
		priceAP2 = "";
		buyAP2 = "";
		priceAP3 = "";
		buyAP3 = "";
		priceAP4 = "";
		buyAP4 = "";
		priceAP5 = "";
		buyAP5 = "";
		priceAP6 = "";
		buyAP6 = "";

		m_bInConnection_Pricing = true;

		String msisdn = "";
		
		String request_url = url_tmobile_3pg_price;
		// Parameters are game_id, then iid_otp and iid_otp1 to iid_otp7. The signature covers the
		// same text in the same order.
		request_url+="?game_id="+TMOBILE_3PG_GAME_ID;

		request_url+="&iid_otp="+TMOBILE_OTP_IID_FULL;
		request_url+="&iid_otp1="+TMOBILE_OTP_IID_CAMP2;
		request_url+="&iid_otp2="+TMOBILE_OTP_IID_AP1;
		request_url+="&iid_otp3="+TMOBILE_OTP_IID_AP2;
		request_url+="&iid_otp4="+TMOBILE_OTP_IID_AP3;
		request_url+="&iid_otp5="+TMOBILE_OTP_IID_AP4;
		request_url+="&iid_otp6="+TMOBILE_OTP_IID_AP5;
		request_url+="&iid_otp7="+TMOBILE_OTP_IID_AP6;
		
		try {
			TelephonyManager mTelephonyManager = 
					(TelephonyManager) GameActivity.selfreference.getSystemService(Context.TELEPHONY_SERVICE); 
			if(USE_HC_MSISDN)
			{
				msisdn = getHCMSISDN();
			}
			else
			{
				msisdn = mTelephonyManager.getLine1Number();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		String sig;
		if(msisdn!=null && !msisdn.equalsIgnoreCase(""))
		{	
			// Same pattern as the other requests: the query text without '?', optional MSISDN,
			// then tmo_salt.
			sig = md5("game_id="+TMOBILE_3PG_GAME_ID+
					"&iid_otp="+TMOBILE_OTP_IID_FULL+
					"&iid_otp1="+TMOBILE_OTP_IID_CAMP2+
					"&iid_otp2="+TMOBILE_OTP_IID_AP1+
					"&iid_otp3="+TMOBILE_OTP_IID_AP2+
					"&iid_otp4="+TMOBILE_OTP_IID_AP3+
					"&iid_otp5="+TMOBILE_OTP_IID_AP4+
					"&iid_otp6="+TMOBILE_OTP_IID_AP5+
					"&iid_otp7="+TMOBILE_OTP_IID_AP6+
					"&MSISDN="+msisdn+tmo_salt);
			
			request_url+="&MSISDN="+msisdn+"&sig="+sig;
		}
		else
		{
			sig = md5("game_id="+TMOBILE_3PG_GAME_ID+
					"&iid_otp="+TMOBILE_OTP_IID_FULL+
					"&iid_otp1="+TMOBILE_OTP_IID_CAMP2+
					"&iid_otp2="+TMOBILE_OTP_IID_AP1+
					"&iid_otp3="+TMOBILE_OTP_IID_AP2+
					"&iid_otp4="+TMOBILE_OTP_IID_AP3+
					"&iid_otp5="+TMOBILE_OTP_IID_AP4+
					"&iid_otp6="+TMOBILE_OTP_IID_AP5+
					"&iid_otp7="+TMOBILE_OTP_IID_AP6+tmo_salt);
			
			request_url+="&sig="+sig;
		}
		
		Log.d(TAG,"#########    pricing(): request_url = "+request_url+"#######################");
		
		initConnection();
		try {
			String out = "";
			getRequest.setURI(new URI(request_url));
			HttpResponse resp = mHTTPClient.execute(getRequest);
			Log.d(TAG,"#########    pricing(): resp.getStatusLine().getStatusCode() = "+resp.getStatusLine().getStatusCode());
			if(resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
				InputStream in = resp.getEntity().getContent();

				byte[] data = new byte[2048];
				int i = 0,size=0;
				while((i=in.read(data,size,data.length-size))>0){
					size+=i;
				}
				for(int j=0;j<size;j++)
				{
					if(Integer.toHexString(data[j]&0xff).length()==1)
						out = out + "0";
					out = out+Integer.toHexString(data[j]&0xff)+" ";
				}
				out="";
				for(int j=0;j<size;j++){
					out = out + (char)data[j];
				}
				Log.d(TAG,"#########    pricing(): out = "+out+"#############");
				if(out.length()==0)
				{
					Log.d(TAG,"#########    pricing(): NETWORK ERROR");
				}
				else if(out.contains("Failure"))
				{
					Log.d(TAG,"#########    pricing(): Failed");
				}
				else
				{
					Log.d(TAG,"#########    pricing(): Successful");
					// Counts response lines. Line n fills slot n in the order full, CAMP2, AP1 to
					// AP6. Lines past the eighth fall through the switch, and fewer lines leave
					// the later slots empty.
					int ind = 0;
					// one line per item: "<key>=<price>|<buy url>"
					String[] responseArray = out.split("\n");
					for(String response : responseArray)
					{
						Log.d(TAG,"#########    pricing(): response = "+response+"#############");
						
						String[] subResponseArray = response.split("\\|");
						String price = subResponseArray[0];
						price = price.substring(price.indexOf('=')+1);
						String url = subResponseArray[1];
						
						Log.d(TAG,"#########    pricing(): ind = "+ind+", price = "+price+", url = "+url+"#############");
						
						switch(ind)
						{
						case 0:
							priceFull = price;
							buyFull = url;
						break;
						case 1:
							priceCamp2 = price;
							buyCamp2 = url;
						break;
						case 2:
							priceAP1 = price;
							buyAP1 = url;
						break;
						case 3:
							priceAP2 = price;
							buyAP2 = url;
						break;
						case 4:
							priceAP3 = price;
							buyAP3 = url;
						break;
						case 5:
							priceAP4 = price;
							buyAP4 = url;
						break;
						case 6:
							priceAP5 = price;
							buyAP5 = url;
						break;
						case 7:
							priceAP6 = price;
							buyAP6 = url;
						break;
						}
						ind++;
					}
					// Only logs. The caller checks isPurchaseReady() itself.
					if(!ROG_OTP.isPurchaseReady()) 
					{
						Log.d(TAG,"#########    pricing(): if (!ROG_OTP.isPurchaseReady())");
					}
				}
			}
		}catch(URISyntaxException e)
		{
			e.printStackTrace();
		}
		catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		m_bInConnection_Pricing = false;
	}

	/**
	 * Hashes the platform-default byte encoding of s and returns 32 lowercase hex characters, or
	 * "" if MD5 is unavailable.
	 */
	public static final String md5(final String s) {
		try {
			// Create MD5 Hash
			MessageDigest digest = MessageDigest
					.getInstance("MD5");
			digest.update(s.getBytes());
			byte messageDigest[] = digest.digest();
			
			// Create Hex String
			StringBuffer hexString = new StringBuffer();
			for (int i=0; i<messageDigest.length; i++) {
					String h = Integer.toHexString(0xFF & messageDigest[i]);
					// Pads single-digit bytes, for example 0x0a gives "a", which becomes "0a", so
					// every byte adds exactly two characters.
					while (h.length() < 2)
						h = "0" + h;
					hexString.append(h);
			}
			return hexString.toString();
			
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Maps a store product id to its carrier id with an exact, case-sensitive match. An unknown id
	 * returns "".
	 */
	public static String getTMOBPID(String iapID)
	{
		String temp = "";
		if (iapID.compareTo(GOOGLE_IAP_FULL)==0)
			temp = TMOBILE_OTP_IID_FULL;
		else if (iapID.compareTo(GOOGLE_IAP_CAMP2)==0)
			temp = TMOBILE_OTP_IID_CAMP2;
		else if (iapID.compareTo(GOOGLE_IAP_AP1)==0)
			temp = TMOBILE_OTP_IID_AP1;
		else if (iapID.compareTo(GOOGLE_IAP_AP2)==0)
			temp = TMOBILE_OTP_IID_AP2;
		else if (iapID.compareTo(GOOGLE_IAP_AP3)==0)
			temp = TMOBILE_OTP_IID_AP3;
		else if (iapID.compareTo(GOOGLE_IAP_AP4)==0)
			temp = TMOBILE_OTP_IID_AP4;
		else if (iapID.compareTo(GOOGLE_IAP_AP5)==0)
			temp = TMOBILE_OTP_IID_AP5;
		else if (iapID.compareTo(GOOGLE_IAP_AP6)==0)
			temp = TMOBILE_OTP_IID_AP6;
		
		if(DEBUG_OTP)
		{
			Log.d(TAG,"###########     getTMOBPID()  iapID = "+iapID+"; "+" RETURN : "+temp);
		}
		
		return temp;
	}

	/**
	 * Restores the eight flags, defaulting to false, and reports every item to native code:
	 * PURCHASED if set, REFUNDED if not. Mode 0 is MODE_PRIVATE.
	 */
	public static void loadPurchData() {
		SharedPreferences settings = GameActivity.selfreference.getSharedPreferences(ROG_TMOB_PREFS, 0);
		
		if (settings != null) {
			rog_tmob_itemBought[0] = settings.getBoolean(ROG_TMOB_IAP0_KEY, false);
			rog_tmob_itemBought[1] = settings.getBoolean(ROG_TMOB_IAP1_KEY, false);
			rog_tmob_itemBought[2] = settings.getBoolean(ROG_TMOB_IAP2_KEY, false);
			rog_tmob_itemBought[3] = settings.getBoolean(ROG_TMOB_IAP3_KEY, false);
			rog_tmob_itemBought[4] = settings.getBoolean(ROG_TMOB_IAP4_KEY, false);
			rog_tmob_itemBought[5] = settings.getBoolean(ROG_TMOB_IAP5_KEY, false);
			rog_tmob_itemBought[6] = settings.getBoolean(ROG_TMOB_IAP6_KEY, false);
			rog_tmob_itemBought[7] = settings.getBoolean(ROG_TMOB_IAP7_KEY, false);
			
			for(int t=0; t< ROG_TMOB_IAP_NB; t++)
			{
				if(!rog_tmob_itemBought[t])
				{
					Utils.PurchaseResponse(
							GameRenderer.cbMarketPtr,
							google_IAPs[t],
							NDKJavaLink.CBPURCHASE_REFUNDED,
							0);
				}
				else
				{
					Utils.PurchaseResponse(
							GameRenderer.cbMarketPtr,
							google_IAPs[t],
							NDKJavaLink.CBPURCHASE_PURCHASED,
							0);
				}
			}
		}
	}

	/**
	 * Writes all eight flags in one editor and commits synchronously, so the file matches the
	 * array when this returns.
	 */
	public static void savePurch() {
		SharedPreferences settings = GameActivity.selfreference.getSharedPreferences(ROG_TMOB_PREFS, 0);
		if (settings != null) {
			SharedPreferences.Editor spEdit = settings.edit();
			spEdit.putBoolean(ROG_TMOB_IAP0_KEY, rog_tmob_itemBought[0]);
			spEdit.putBoolean(ROG_TMOB_IAP1_KEY, rog_tmob_itemBought[1]);
			spEdit.putBoolean(ROG_TMOB_IAP2_KEY, rog_tmob_itemBought[2]);
			spEdit.putBoolean(ROG_TMOB_IAP3_KEY, rog_tmob_itemBought[3]);
			spEdit.putBoolean(ROG_TMOB_IAP4_KEY, rog_tmob_itemBought[4]);
			spEdit.putBoolean(ROG_TMOB_IAP5_KEY, rog_tmob_itemBought[5]);
			spEdit.putBoolean(ROG_TMOB_IAP6_KEY, rog_tmob_itemBought[6]);
			spEdit.putBoolean(ROG_TMOB_IAP7_KEY, rog_tmob_itemBought[7]);
			spEdit.commit();
		}
	}
	
	/**
	 * Clears memory only. The preferences keep the old values until savePurch() runs.
	 */
	public static void unSetIAP() {
		for (int i=0; i< ROG_TMOB_IAP_NB; i++)
			rog_tmob_itemBought[i] = false;
	}
	
	/**
	 * Valid indexes are 0 to 7. Any other value throws ArrayIndexOutOfBoundsException.
	 */
	public static void SetIAP(int iapIndex) {
		rog_tmob_itemBought[iapIndex] = true;
	}	
}
