/*
 * Runs in-app purchases against a carrier billing portal over plain HTTP and reports the results
 * through IAPManager callbacks. Each request is a GET whose query is signed with an MD5 hex digest
 * of the same parameters plus a salt; the plain-text reply is cut into tokens or searched for
 * status words. Initialize must run first: it caches product ids and indexes from IAPManager and
 * loads the saved purchase state from SharedPreferences. Pricing, description and purchase
 * requests show an overlay through a Handler, and its busy flag blocks new requests until
 * processOkPressed removes the overlay. checkProductsState validates every product, and
 * ValidateMRC uses its outcome and the saved grace-run counter to decide whether the game may
 * start.
 */
package com.zenlelor.iap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URI;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.http.HttpResponse;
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
 * Mixes instance state (per-product URLs and prices, product states, overlay views) with static
 * state (HTTP client, request object, indexes, flags, saved purchase values), so every instance
 * shares the static half.
 */
public class TMobileIAPActivity 
{
	/**
	 * Log tag for every Log.d call in this class, including the error logs that are written even
	 * with debug off.
	 */
	private static final String TAG = "FMK_3PG";

	/**
	 * Set by Initialize and needed by nearly every method here: for system services,
	 * SharedPreferences, startActivity and building the overlay views.
	 */
	private static Activity m_pMainActivity;

	//Server endpoints, on the portal that the Java system property tmobile.portal.url names
	public static final String PORTAL_URL_PROPERTY = "tmobile.portal.url";
	/**
	 * Read once when the class loads; because the field is static final, setting the system
	 * property after that has no effect on any of the URLs below.
	 */
	static final String url_tmobile_3pg = System.getProperty(PORTAL_URL_PROPERTY, "http://billing.example");
	/**
	 * Used by both getAllTMobileInfo and getGameDescription, so those two get replies with the
	 * same token layout.
	 */
	static final String url_tmobile_3pg_price = url_tmobile_3pg + "/portal/client/price.php";
	/**
	 * Used by getPricingInfo, whose reply holds only price and URL pairs.
	 */
	static final String url_tmobile_3pg_price_iap = url_tmobile_3pg + "/portal/client/price_iap.php";
	/**
	 * checkProductsState appends "?iid=..." right after the trailing slash.
	 */
	static final String url_tmobile_3pg_validate = url_tmobile_3pg + "/portal/client/validate/";
	static final String url_tmobile_3pg_validate_iap = url_tmobile_3pg + "/portal/client/validate_iap/";
	/**
	 * Appended last to every string passed to md5 for the sig parameter; the signature matches
	 * only if the portal adds the same string in the same place.
	 */
	static final String tmo_salt = "TMO_SALT_PLACEHOLDER";
	
	/**
	 * Per-product states kept in m_pProducstState and saved under each product id; they differ
	 * from the callback codes 2 (purchased) and 3 (not purchased) sent to IAPManager.
	 */
	private static final int IAP_NOT_BOUGHT = 0;
	private static final int IAP_BOUGHT = 1;
	
	/**
	 * Index-aligned with m_pIAPIids; stays null until loadPrefs runs with a non-null id list, and
	 * savePrefs reads it without a null check.
	 */
	private int[] m_pProducstState = null; 
	
	private static final String connectingText = "Connecting to T-Mobile Network...";
	private static final String noNetText = "Please make sure you are connected to the T-Mobile Network and have wireless service.";
	/**
	 * This text and the next are handed to VerifyScreenActivity by startMrcScreen.
	 */
	private static final String MRCVerifyText = "Retrieving information...Please make sure you are connected to the T-Mobile Network and have wireless service.";
	private static final String MRCErrorText = "Please make sure you are connected to the T-Mobile Network and have wireless service. Subscription verification requires network coverage. Please enjoy this demo until coverage returns.";
	private static final String purchaseFailedText = "Purchase failed!";
	private static final String purchaseSuccessText = "Purchase successful! Thank you for the purchase!";
	
	/**
	 * Offline launches allowed after the MRC product is confirmed. Trace in ValidateMRC with the
	 * network down: 3 → start, 2 → start, 1 → start, 0 → retry screen, so three launches pass.
	 */
	private static final int TOTAL_GRACE_RUN_NUMBER = 3;
	
	/**
	 * Product states are stored in this same file under their product id strings, so an id equal
	 * to one of the keys below would overwrite that value.
	 */
	private static String FMK_TMOB_PREFS = "FMK_PREFS";
	private static String FMK_TMOB_IAP_FULL_KEY = "FMK_FULL";
	private static String FMK_TMOB_IAP_FULL_OTP_KEY = "FMK_FULL_OTP";
	private static String FMK_TMOB_MRC_GRACE_RUN_KEY = "FMK_FULL_MRC_GRACE_RUN";
	
	//Debug section.
	//Should NOT show system screens while testing
	public static boolean	DISABLE_SYSTEM_SCREENS = true;
	//Should use special HC_MSISDN number instead of LineNumber while testing
	public static boolean	USE_HC_MSISDN = false;
	/**
	 * getHCMSISDN checks these three flags in order and uses the first one that is true; they
	 * matter only when USE_HC_MSISDN is true.
	 */
	public static boolean	USE_HC_MSISDN_1 = false;
	public static boolean	USE_HC_MSISDN_2 = false;
	public static boolean	USE_HC_MSISDN_3 = true;
	public static String	HC_MSISDN1 = "15550100001";
	public static String	HC_MSISDN2 = "15550100002";
	public static String	HC_MSISDN3 = "15550100003";
	
	/**
	 * Created once by initConnection and reused for all later requests.
	 */
	static DefaultHttpClient mHTTPClient = null;
	/**
	 * One request object shared by all request methods; each sets its URI just before execute.
	 */
	static HttpGet getRequest = new HttpGet();

	/**
	 * Index into m_pIAPIids, -1 when there is no such product; the MRC product is listed first in
	 * pricing queries and replies, apart from the others.
	 */
	static int m_nMRCIAPIndex = -1;
	static int m_nFullGameIAPIndex = -1;
	static String m_pMRCIid = null;
	/**
	 * Product ids from IAPManager.getIAPList; their order fixes the indexes of the price, URL and
	 * state arrays and the numeric suffixes in query strings.
	 */
	static String[] m_pIAPIids = null;
	/**
	 * Filled from portal replies by setPricingInfo or setAllInfo; MakeRequestPurchase takes the
	 * purchase URL from here, so pricing must be loaded before a purchase.
	 */
	private String[] m_pIAPURLs;
	private String[] m_pIAPPrices;
	/**
	 * A value of one character or less after parsing is treated as a failed reply.
	 */
	private String m_pApplicationDesc = null;
	
	/**
	 * True while ValidateMRC runs; checkProductsState reads it to apply the grace-run fallback on
	 * a network error.
	 */
	static boolean m_bInConnection_ValidateMRC = false;
	static boolean m_bInConnection_Validate = false;
	/**
	 * While true, checkProductsState sends no PurchaseResponse callbacks, because
	 * checkAlreadyBought runs it inside a purchase.
	 */
	static boolean m_bInConnection_Purchase = false;
	static boolean m_bInConnection_Pricing = false;
	static boolean m_bInConnection_GameDesc = false;
	static boolean m_bInConnection_AllInfo = false;
	
	/**
	 * Saved copies of the full-game OTP flag and the MRC grace-run counter; -1 means no confirmed
	 * MRC subscription.
	 */
	static boolean fmk_tmob_bought_otp_full = false;
	static int fmk_tmob_mrcGraceRun = -1;
	
	/**
	 * Query key for product ids; validation strings number the later ones as iid1, iid2 and so on.
	 */
	static final String iid = "iid";
	
	static final String valid = "=valid";
	
	/**
	 * True only when the last checkProductsState got no reply; ValidateMRC reads it right after
	 * that call.
	 */
	private static boolean m_bNetworkErrorOnValidate = false;
	
	/**
	 * ValidateMRC calls finish or setSecondScreen on this on every path, so it must point to the
	 * live verify screen by then.
	 */
	static VerifyScreenActivity verifyActivity = null;
	/**
	 * Sent as game_id and signed in every pricing and purchase request.
	 */
	private int m_pTMobileGameId = -1;
	
	//Set while the progress screen is shown; blocks new requests
	private static boolean m_bManagerBusy = false;
	
	/**
	 * Must run before any other method here. new Handler() binds to the calling thread's Looper,
	 * so every overlay runnable later runs on that thread, which must be the UI thread for the
	 * view calls to work.
	 */
	void Initialize(Activity act)
	{
		m_pMainActivity = act;
		layoutHandler = new Handler();
		
		// Indexes are cached here, so later changes in IAPManager are not seen.
		m_nMRCIAPIndex = IAPManager.getMRCIAPIndex();
		m_nFullGameIAPIndex = IAPManager.getFullGameIAPIndex();
		m_pTMobileGameId = IAPManager.getTMobileGameId();
		
		m_pIAPIids = IAPManager.getIAPList();
		if(	m_pIAPIids == null)
		{
			// With no product list the market is disabled and the URL, price and state arrays are
			// never allocated.
			AppConfig.s_bDisableMarket = true;
		}
		else
		{
			// Runs before the arrays below exist; loadPrefs allocates m_pProducstState itself.
			loadPrefs();
			
			// Entries start null, so isPurchaseReady stays false until a pricing reply fills them.
			m_pIAPURLs = new String[m_pIAPIids.length];
			m_pIAPPrices = new String[m_pIAPIids.length];
		}
		
	}
	
	/**
	 * With an MRC product, hands the texts and this manager to VerifyScreenActivity through its
	 * static fields and starts that screen; without one, it validates at once.
	 */
	public void startMrcScreen()
	{
		if (AppConfig.isDebugEnabled())
		{
			Log.d(TAG, "startMrcScreen()");
		}
		if(m_nMRCIAPIndex != -1)
		{
			if (AppConfig.isDebugEnabled())
			{
				Log.d(TAG, "startMrcScreen() mrcIndex != -1");
			}
			// Set before the activity starts so the screen can read them when it is created.
			VerifyScreenActivity.m_pVerifyingString = MRCVerifyText;
			VerifyScreenActivity.m_pRetryString = MRCErrorText;		
			VerifyScreenActivity.m_pTMobileManager = this;
			// A new thread waits about one second and then starts the verify screen from the main
			// activity.
			new Thread(new Runnable()
				{
					public void run()
					{
						try{Thread.sleep(1000);}catch(Exception ex){}
						Intent intent = new Intent(m_pMainActivity, VerifyScreenActivity.class);
						if (AppConfig.isDebugEnabled())
						{
							Log.d(TAG, "StartActivity Verify!");
						}
						m_pMainActivity.startActivity(intent);
					}
				}).start();
		}
		else
		{
			// No MRC product: ValidateMRC takes its last branch and calls verifyActivity.finish,
			// so verifyActivity must be set here as well.
			ValidateMRC();
		}
	}
	
	/**
	 * Reloads the saved state, validates all products over the network, then either starts the
	 * game, spends one grace run, or asks the verify screen for its retry view.
	 */
	public void ValidateMRC()
	{
		if (AppConfig.isDebugEnabled())
		{
			Log.d(TAG, "ValidateMRC()");
		}
		// Set before checkProductsState so its network-error branch decides the MRC state from the
		// grace-run count.
		m_bInConnection_ValidateMRC = true;
		
		// Reloads so the grace counter and OTP flag reflect what is stored before the check
		// changes them.
		loadPrefs();
		checkProductsState();	
		// The offline fallback applies only to an MRC game whose check got no reply; any reply,
		// whatever its content, goes to the last branch.
		if(m_nMRCIAPIndex != -1 && m_bNetworkErrorOnValidate)
		{
			if (AppConfig.isDebugEnabled())
			{
				Log.d(TAG, "ValidateMRC()  MRC present");
			}
			//Validation failed on the network -> fall back to the saved state
			if(fmk_tmob_bought_otp_full)
			{
				if (AppConfig.isDebugEnabled())
				{
					Log.d(TAG, "ValidateMRC()  fmk_tmob_bought_otp_full => PurchaseReseponse(PURCHASED)");
				}
				verifyActivity.finish();
				IAPManager.s_bTMobileStartGameUpdate = true;
				m_bInConnection_ValidateMRC = false;
				return;
			}
			else
			{
				// Counter -1 (never confirmed) or 0 (used up) skips this branch and shows the
				// retry screen.
				if(fmk_tmob_mrcGraceRun > 0)
				{
					//Use Grace Run (Offline check)
					if (AppConfig.isDebugEnabled())
					{
						Log.d(TAG, "ValidateMRC()  fmk_tmob_mrcGraceRun > 0 => PurchaseReseponse(PURCHASED) : GR="+fmk_tmob_mrcGraceRun);
					}
					// Decremented before saving, so the spent launch is remembered even if the app
					// is stopped. Example: stored 2 becomes 1.
					--fmk_tmob_mrcGraceRun;
					savePrefs();
					verifyActivity.finish();
					
					//Do not wait the server response on receiving items
					IAPManager.s_bTMobileStartGameUpdate = true;
					m_bInConnection_ValidateMRC = false;
					return;
				}
				else
				{
					if (AppConfig.isDebugEnabled())
					{
						Log.d(TAG, "ValidateMRC()  setSecondScreen()");
					}
					savePrefs();
					verifyActivity.setSecondScreen();
				}
			}
		}
		else
		{
			// checkProductsState has already reported each product's state by now, so the game
			// starts whatever the portal said.
			verifyActivity.finish();
			//Validation done -> ready to start the game
			//Do not wait the server response on receiving items
			IAPManager.s_bTMobileStartGameUpdate = true;
		}
		// Every early return above clears this flag too, so it never stays set after ValidateMRC
		// returns.
		m_bInConnection_ValidateMRC = false;
	}
	
	
	/**
	 * Asks the price endpoint for prices, the description and purchase URLs in one reply, parses
	 * them with setAllInfo and passes prices and description to IAPManager. A call made while the
	 * overlay is up or while this request is running does nothing.
	 */
	public void getAllTMobileInfo()
	{
		// The busy flag is set by the runnable that startProgressScreen posts and cleared by
		// processOkPressed's runnable, so it blocks calls only once the Handler has shown the
		// overlay.
		if(!m_bManagerBusy)
		{
		if (AppConfig.isDebugEnabled())
		{
			Log.d(TAG, "################################################################");		
			Log.d(TAG, "###########     getAllTMobileInfo()    ###################################");
			Log.d(TAG, "################################################################");
		}

		if(!m_bInConnection_AllInfo)
		{
			//Show the progress screen
			startProgressScreen();
		
			m_bInConnection_AllInfo = true;

			String out = "";
			String phonenum = "";
						
			String sig;
			
			String request_url = url_tmobile_3pg_price;
			// Example with ids {a,b,c}, MRC index 1 and game id 7:
			// "?game_id=7&iid_mrc=b&iid_otp=a&iid_otp1=c".
			request_url = request_url + "?game_id=" + Integer.toString(m_pTMobileGameId) +
										getPricingIAPListAsString();			
			try  {      
				// Any exception leaves phonenum empty, and getLine1Number may return null; both
				// cases take the unsigned-MSISDN branch below.
				TelephonyManager mTelephonyManager = (TelephonyManager)m_pMainActivity.getSystemService( Context.TELEPHONY_SERVICE );              
				if (USE_HC_MSISDN == false)              
					phonenum = mTelephonyManager.getLine1Number();            
				else              
					phonenum = getHCMSISDN();      
			} 
			catch (Exception e) {          
				e.printStackTrace();      
			} 

			if (phonenum != null && !phonenum.equalsIgnoreCase("")) 
			{
				// The signed text is the query without its "?" plus MSISDN, then the salt, e.g.
				// md5("game_id=7&iid_mrc=b&iid_otp=a&iid_otp1=c&MSISDN=<number>" + salt).
				sig = md5("game_id=" + Integer.toString(m_pTMobileGameId) +
						getPricingIAPListAsString() +
						"&MSISDN=" + phonenum +  
						tmo_salt);
				request_url = request_url + "&MSISDN=" + phonenum + "&sig=" + sig;
			}
			else 
			{	
				//No MSISDN: sign without it
				sig = md5("game_id=" + Integer.toString(m_pTMobileGameId) + 
						getPricingIAPListAsString() +
						tmo_salt);
				request_url = request_url + "&sig=" + sig;
			}

			if (AppConfig.isDebugEnabled())
			{
				Log.d(TAG, "#########    getAllTMobileInfo(): request_url = " + request_url + "#######################");			
			}
			initConnection();

			try {	
				// Get URI and connect
				getRequest.setURI(new URI(request_url));


				// Runs synchronously on the calling thread and can block for up to the 10-second
				// connect and read timeouts set in initConnection.
				HttpResponse resp = mHTTPClient.execute(getRequest);

				if (AppConfig.isDebugEnabled())
				{
					Log.d(TAG, "#########    getAllTMobileInfo(): resp.getStatusLine().getStatusCode() = " + resp.getStatusLine().getStatusCode());			
				}				
				// Any status other than 200 leaves out empty, which is handled as a network error.
				if (resp.getStatusLine().getStatusCode() == 200) {
					InputStream in = resp.getEntity().getContent();

					// The loop stops when the buffer is full, because read then asks for 0 bytes
					// and returns 0, so a reply over 2048 bytes is cut to its first 2048.
					byte[] data = new byte[2048];
					int offset = 0, readlen = 0;

					while((readlen = in.read(data,offset,data.length-offset))>0) offset+=readlen;

					out = "";
					// Each byte becomes one char, so the reply is read as single-byte text.
					for(int j=0;j<offset;j++)
					{
						out += (char)data[j];
					}
				}
			} catch(Exception e) {
				// An exception also leaves out empty and ends in the network-error branch.
				Log.d(TAG, "HTTP e:"+e.toString());

			}

			if (AppConfig.isDebugEnabled())
			{
				Log.d(TAG, "#########    getAllTMobileInfo(): out = " + out + "#############");	
			}
			if(out.length() == 0) 
			{
				if (AppConfig.isDebugEnabled())
				{
					Log.d(TAG, "#########    getAllTMobileInfo(): NETWORK ERROR");
				}
				//Show the network error message
				if(!DISABLE_SYSTEM_SCREENS)
				{
					// The error screen shows the Ok button; the overlay stays up until the user
					// taps it.
					setNetworkErrorScreen();
				}
				else
				{
					// With system screens off the overlay is removed right away and only the
					// callback reports the error.
					processOkPressed();
				}
				//Return callback
				IAPManager.callIAPWithNetworkError();
			} 
			else if(out.contains("Failure")) 
			{
				if (AppConfig.isDebugEnabled())
				{
					Log.d(TAG, "#########    getAllTMobileInfo(): Failed");
				}
				//Show the network error message
				if(!DISABLE_SYSTEM_SCREENS)
				{
					setNetworkErrorScreen();
				}
				else
				{
					processOkPressed();
				}
				//Return callback
				IAPManager.callIAPWithNetworkError();
			} 
			else 
			{
				if (AppConfig.isDebugEnabled())
				{
					Log.d(TAG, "#########    getAllTMobileInfo(): Successful");
				}
				//Make generic response parsing
		        String[] tmo_res_values = null;
				tmo_res_values = ONLINE_parseResponseValues(out);
				setAllInfo(tmo_res_values);
				
				// A null description skips this check and counts as success.
				if(m_pApplicationDesc != null && m_pApplicationDesc.length() <= 1) //Parsing failed
				{
					//Show the network error message
					if(!DISABLE_SYSTEM_SCREENS)
					{
						setNetworkErrorScreen();
					}
					else
					{
						processOkPressed();
					}
					//Return callback
					IAPManager.callIAPWithNetworkError();
				}
				else  
				{
					//Close the progress screen
					processOkPressed();	
					
					IAPManager.setIAPPricesAndApplicationDesc(m_pIAPPrices, m_pApplicationDesc);
				}
			}
			// Cleared on every branch that returns normally; an exception thrown outside the try
			// blocks would leave it set and block later calls.
			m_bInConnection_AllInfo = false;
		}
		}
	}

	/**
	 * Sends the same signed request to the same endpoint as getAllTMobileInfo but keeps only the
	 * description, reporting prices as null.
	 */
	public void getGameDescription()
	{
		if(!m_bManagerBusy)
		{
		if (AppConfig.isDebugEnabled())
		{
			Log.d(TAG, "################################################################");		
			Log.d(TAG, "###########     getGameDescription()    ###################################");
			Log.d(TAG, "################################################################");
		}

		if(!m_bInConnection_GameDesc)
		{
			//Show the progress screen
			startProgressScreen();
		
			m_bInConnection_GameDesc = true;

			String out = "";
			String phonenum = "";
						
			String sig;
			
			// Same endpoint and signature as getAllTMobileInfo, so setGameDescriptionInfo finds
			// the description where setAllInfo does.
			String request_url = url_tmobile_3pg_price;
			request_url = request_url + "?game_id=" + Integer.toString(m_pTMobileGameId) + 
									getPricingIAPListAsString();			
			try  {      
				TelephonyManager mTelephonyManager = (TelephonyManager)m_pMainActivity.getSystemService( Context.TELEPHONY_SERVICE );              
				if (USE_HC_MSISDN == false)              
					phonenum = mTelephonyManager.getLine1Number();            
				else              
					phonenum = getHCMSISDN();      
			} 
			catch (Exception e) {          
				e.printStackTrace();      
			} 

			if (phonenum != null && !phonenum.equalsIgnoreCase("")) 
			{
				sig = md5("game_id=" + Integer.toString(m_pTMobileGameId) +
						getPricingIAPListAsString() + 
						"&MSISDN=" + phonenum + 
						tmo_salt);
				request_url = request_url + "&MSISDN=" + phonenum + "&sig=" + sig;
			}
			else 
			{	
				//No MSISDN: sign without it
				sig = md5("game_id=" + Integer.toString(m_pTMobileGameId) + 
						getPricingIAPListAsString() +
						tmo_salt);
				request_url = request_url + "&sig=" + sig;
			}

			if (AppConfig.isDebugEnabled())
			{
				Log.d(TAG, "#########    getGameDescription(): request_url = " + request_url + "#######################");			
			}
			initConnection();

			try {	
				// Get URI and connect
				getRequest.setURI(new URI(request_url));


				HttpResponse resp = mHTTPClient.execute(getRequest);

				if (AppConfig.isDebugEnabled())
				{
					Log.d(TAG, "#########    getGameDescription(): resp.getStatusLine().getStatusCode() = " + resp.getStatusLine().getStatusCode());			
				}				
				if (resp.getStatusLine().getStatusCode() == 200) {
					InputStream in = resp.getEntity().getContent();

					byte[] data = new byte[2048];
					int offset = 0, readlen = 0;


					while((readlen = in.read(data,offset,data.length-offset))>0) offset+=readlen;

					out = "";
					for(int j=0;j<offset;j++)
					{
						out += (char)data[j];
					}
				}
			} catch(Exception e) {
				Log.d(TAG, "HTTP e:"+e.toString());

			}

			if (AppConfig.isDebugEnabled())
			{
				Log.d(TAG, "#########    getGameDescription(): out = " + out + "#############");	
			}
			if(out.length() == 0) 
			{
				if (AppConfig.isDebugEnabled())
				{
					Log.d(TAG, "#########    getGameDescription(): NETWORK ERROR");
				}
				//Show the network error message
				if(!DISABLE_SYSTEM_SCREENS)
				{
					setNetworkErrorScreen();
				}
				else
				{
					processOkPressed();
				}
				//Return callback
				IAPManager.callIAPWithNetworkError();
			} 
			else if(out.contains("Failure")) 
			{
				if (AppConfig.isDebugEnabled())
				{
					Log.d(TAG, "#########    getGameDescription(): Failed");
				}
				//Show the network error message
				if(!DISABLE_SYSTEM_SCREENS)
				{
					setNetworkErrorScreen();
				}
				else
				{
					processOkPressed();
				}
				//Return callback
				IAPManager.callIAPWithNetworkError();
			} 
			else 
			{
				if (AppConfig.isDebugEnabled())
				{
					Log.d(TAG, "#########    getGameDescription(): Successful");
				}
				//Make generic response parsing
		        String[] tmo_res_values = null;
				tmo_res_values = ONLINE_parseResponseValues(out);
				// Reads only the description; the prices and URLs in the reply are ignored.
				setGameDescriptionInfo(tmo_res_values);
				
				if(m_pApplicationDesc != null && m_pApplicationDesc.length() <= 1) //Parsing failed
				{
					//Show the network error message
					if(!DISABLE_SYSTEM_SCREENS)
					{
						setNetworkErrorScreen();
					}
					else
					{
						processOkPressed();
					}
					//Return callback
					IAPManager.callIAPWithNetworkError();
				}
				else  
				{
					//Close the progress screen
					processOkPressed();	
					
					IAPManager.setIAPPricesAndApplicationDesc(null, m_pApplicationDesc);
				}
			}
			m_bInConnection_GameDesc = false;
		}
		}
	}
	
	
	/**
	 * Asks the price_iap endpoint for one price and URL per product; success requires every
	 * product to get both.
	 */
	public void getPricingInfo()
	{
		if(!m_bManagerBusy)
		{
		if (AppConfig.isDebugEnabled())
		{
			Log.d(TAG, "################################################################");		
			Log.d(TAG, "###########     getPricingInfo()    ###################################");
			Log.d(TAG, "################################################################");
		}
		
		if(!m_bInConnection_Pricing)
		{
			//Show the progress screen
			startProgressScreen();
		
			m_bInConnection_Pricing = true;
			String out = "";
			String phonenum = "";
			String sig;


			// Same query and signature as the other pricing calls; only the endpoint differs.
			String request_url = url_tmobile_3pg_price_iap;
			request_url = request_url + "?game_id=" + Integer.toString(m_pTMobileGameId) + 
									getPricingIAPListAsString();			
			try  {      
				TelephonyManager mTelephonyManager = (TelephonyManager)m_pMainActivity.getSystemService( Context.TELEPHONY_SERVICE );              
				if (USE_HC_MSISDN == false)              
					phonenum = mTelephonyManager.getLine1Number();            
				else              
					phonenum = getHCMSISDN();      
			} 
			catch (Exception e) {          
				e.printStackTrace();      
			} 

			if (phonenum != null && !phonenum.equalsIgnoreCase("")) 
			{
				sig = md5("game_id=" + Integer.toString(m_pTMobileGameId) +
						getPricingIAPListAsString() + 
						"&MSISDN=" + phonenum + 
						tmo_salt);
				request_url = request_url + "&MSISDN=" + phonenum + "&sig=" + sig;
			}
			else 
			{	
				//No MSISDN: sign without it
				sig = md5("game_id=" + Integer.toString(m_pTMobileGameId) + 
						getPricingIAPListAsString() +
						tmo_salt);
				request_url = request_url + "&sig=" + sig;
			}

			if (AppConfig.isDebugEnabled())
			{
				Log.d(TAG,"#########    pricing(): request_url = " + request_url + "#######################");
			}
			initConnection();

			try {	
				// Get URI and connect
				getRequest.setURI(new URI(request_url));

				HttpResponse resp = mHTTPClient.execute(getRequest);
				if (AppConfig.isDebugEnabled())
				{
					Log.d(TAG,"#########    pricing(): resp.getStatusLine().getStatusCode() = " + resp.getStatusLine().getStatusCode());
				}				
				if (resp.getStatusLine().getStatusCode() == 200) {
					InputStream in = resp.getEntity().getContent();

					byte[] data = new byte[2048];
					int offset = 0, readlen = 0;


					while((readlen = in.read(data,offset,data.length-offset))>0) offset+=readlen;

					out = "";
					for(int j=0;j<offset;j++)
					{
						out += (char)data[j];
					}
				}
			} catch(Exception e) {
				Log.d(TAG, "HTTP e:"+e.toString());

			}

			if (AppConfig.isDebugEnabled())
			{
				Log.d(TAG,"#########    pricing(): out = " + out + "#############"); 
			}
			if(out.length() == 0) // empty response: network or portal error
			{
				if (AppConfig.isDebugEnabled())
				{
					Log.d(TAG,"#########    pricing(): NETWORK ERROR"); 
				}
				//Show the network error message
				if(!DISABLE_SYSTEM_SCREENS)
				{
					setNetworkErrorScreen();
				}
				else
				{
					processOkPressed();
				}
				//Return callback
				IAPManager.callIAPWithNetworkError();
			} 
			else if(out.contains("Failure")) 
			{
				if (AppConfig.isDebugEnabled())
				{
					Log.d(TAG,"#########    pricing(): Failed"); 
				}
				//Show the network error message
				if(!DISABLE_SYSTEM_SCREENS)
				{
					setNetworkErrorScreen();
				}
				else
				{
					processOkPressed();
				}
				//Return callback
				IAPManager.callIAPWithNetworkError();
			} 
			else 
			{
				if (AppConfig.isDebugEnabled())
				{
					Log.d(TAG,"#########    pricing(): Successful"); 
				}
				//Make generic response parsing
		        String[] tmo_res_values = null;
				tmo_res_values = ONLINE_parseResponseValues(out);
				// Reads price and URL pairs starting at token 0, MRC product first.
				setPricingInfo(tmo_res_values);

				

				if (AppConfig.isDebugEnabled())
				{
				for(int t=0; t<m_pIAPURLs.length; t++)
				{
					Log.d(TAG,"m_pIAPURLs[" + t + "]" + "= " + m_pIAPURLs[t] + "\n");
				}
				for(int t=0; t<m_pIAPPrices.length; t++)
				{
					Log.d(TAG,"m_pIAPPrices[" + t + "]" + "= " + m_pIAPPrices[t] + "\n");
				}
				}
				
				// Any product left without a URL or price makes the whole reply count as failed.
				if(!isPurchaseReady()) //Parsing failed
				{
					if (AppConfig.isDebugEnabled())
					{
						Log.d(TAG,"#########    pricing(): if (!isPurchaseReady())"); 
					}
					//Show the network error message
					if(!DISABLE_SYSTEM_SCREENS)
					{
						setNetworkErrorScreen();
					}
					else
					{
						processOkPressed();
					}
					//Return callback
					IAPManager.callIAPWithNetworkError();
				}
				else  
				{
					//Close the progress screen
					processOkPressed();	
					
					IAPManager.setIAPPricesAndApplicationDesc(m_pIAPPrices, null);
				}
			}
			m_bInConnection_Pricing = false;
		}
		}
	}
	
	/**
	 * Checks whether the product is already valid on the portal, and otherwise calls its purchase
	 * URL and reports 2 (purchased) or 1 (failed) through IAPManager.PurchaseResponse, saving the
	 * new state.
	 */
	public void MakeRequestPurchase(String productId) 
	{
		if(!m_bManagerBusy)
		{
		//Load current state
		loadPrefs();
		
		if (AppConfig.isDebugEnabled())
		{
			Log.d(TAG, "################################################################");		
			Log.d(TAG, "###########     purchase() iid = " + productId);
			Log.d(TAG, "################################################################");
		}
		
		if(!m_bInConnection_Purchase)
		{
			//Show the progress screen
			startProgressScreen();
			
			m_bInConnection_Purchase = true;
		
			int iapId = 0;
			// An id not in the list leaves iapId at 0, so the first product's entry is used.
			for(int i=0; i < m_pIAPIids.length; i++)
			{
				if(productId.equals(m_pIAPIids[i]))
				{
					iapId = i;
					break;
				}
			}
			
			// Runs a full validation with the purchase flag set, so no per-product callbacks fire;
			// only this product's status line decides.
			if(checkAlreadyBought(iapId))
			{
				if (AppConfig.isDebugEnabled())
				{
					Log.d(TAG, "###########     purchase() testPurchase(iid) == true => RETURN (Purchase Recovered)");
				}
				
				//Purchase finished
				m_bInConnection_Purchase = false;
				
				if(!DISABLE_SYSTEM_SCREENS)
				{
					setPurchaseSuccesScreen();
				}
				else
				{
					processOkPressed();
				}
						
				//Return the callback (purchased)
				IAPManager.PurchaseResponse(productId, 2);
				
				// Marked and saved even though no purchase request was sent; the purchase flag was
				// already cleared above.
				m_pProducstState[iapId] = IAP_BOUGHT;
				
				savePrefs();
				
				return;
			}
			
			
			String out = "";
			String phonenum = "";

			// Purchase URL parsed from an earlier pricing reply.
			String request_url = m_pIAPURLs[iapId];
			try  {      
				TelephonyManager mTelephonyManager = (TelephonyManager)m_pMainActivity.getSystemService( Context.TELEPHONY_SERVICE );              
				if (USE_HC_MSISDN == false)              
					phonenum = mTelephonyManager.getLine1Number();            
				else              
					phonenum = getHCMSISDN();      
			} 
			catch (Exception e) {          
				e.printStackTrace();      
			} 
			
			String sig;
					
			// Example with game id 7 and id "a": URL "<url>?game_id=7&iid=a", signed over
			// "game_id=7&iid=a&MSISDN=<number>" plus the salt.
			request_url = request_url + 
					"?game_id=" + Integer.toString(m_pTMobileGameId) + 
					"&" + iid + "=" + productId;
					
			if (phonenum != null && !phonenum.equalsIgnoreCase("")) 
			{
				sig = md5("game_id=" + Integer.toString(m_pTMobileGameId) + 
						"&iid=" + productId +  
						"&MSISDN=" + phonenum + 
						tmo_salt);
				request_url = request_url + "&MSISDN=" + phonenum + "&sig=" + sig;
			}
			else 
			{	
				//No MSISDN: sign without it
				sig = md5("game_id=" + Integer.toString(m_pTMobileGameId) + 
						"&iid=" + productId + 
						tmo_salt);
				request_url = request_url + "&sig=" + sig;
			}

			if (AppConfig.isDebugEnabled())
			{
				Log.d(TAG, "###########     purchase() request_url = " + request_url + "###########");
			}
			initConnection();

			try {	
				// Get URI and connect
				getRequest.setURI(new URI(request_url));

				HttpResponse resp = mHTTPClient.execute(getRequest);
				if (AppConfig.isDebugEnabled())
				{
					Log.d(TAG,"#########    purchase(): resp.getStatusLine().getStatusCode() = " + resp.getStatusLine().getStatusCode());
				}
				if (resp.getStatusLine().getStatusCode() == 200) {
					InputStream in = resp.getEntity().getContent();

					byte[] data = new byte[2048];
					int offset = 0, readlen = 0;


					while((readlen = in.read(data,offset,data.length-offset))>0) offset+=readlen;

					out = "";
					for(int j=0;j<offset;j++)
					{
						out += (char)data[j];
					}
				}
			} catch(Exception e) {
				Log.d(TAG, "HTTP e:"+e.toString());

			}

			if (AppConfig.isDebugEnabled())
			{
				Log.d(TAG,"#########    purchase(): out = " + out + "#############");
			}
 
			// No reply reports both a network error and a failed purchase (code 1).
			if(out.length() == 0) // empty response: network or portal error
			{
				if (AppConfig.isDebugEnabled())
				{
					Log.d(TAG, "#########    purchase(): NETWORK ERROR : Purchase Failed");
				}

				//Show the network error message
				if(!DISABLE_SYSTEM_SCREENS)
				{
					setNetworkErrorScreen();
				}
				else
				{
					processOkPressed();
				}
				//Return callback
				IAPManager.callIAPWithNetworkError();			
			
				IAPManager.PurchaseResponse(productId, 1);
			} 
			
			else if(out.contains("Failure")) 
			{
				if (AppConfig.isDebugEnabled())
				{
					Log.d(TAG, "#########    purchase(): Purchase Failed");
				}
		
				if(!DISABLE_SYSTEM_SCREENS)
				{
					setPurchaseFailedScreen(out);
				}
				else
				{
					sendPurchaseFailedText(out);
					processOkPressed();
				}
		
				//Return the callback (failed)
				IAPManager.PurchaseResponse(productId, 1);
			} 
			else if(out.contains("Success")) 
			{
				if(!DISABLE_SYSTEM_SCREENS)
				{
					setPurchaseSuccesScreen();
				}
				else
				{
					processOkPressed();
				}	
				
				//Return the callback (purchased)
				IAPManager.PurchaseResponse(productId, 2);
				
				//Remember the purchased state
				m_pProducstState[iapId] = IAP_BOUGHT;
				
				// An MRC purchase resets the grace counter to 3 and a full-game purchase sets the
				// OTP flag; both are written by the savePrefs below.
				if(iapId == m_nMRCIAPIndex)
					fmk_tmob_mrcGraceRun = TOTAL_GRACE_RUN_NUMBER;
				else if(iapId == m_nFullGameIAPIndex)
					fmk_tmob_bought_otp_full = true;
				
			} 			
			else if(out.contains("Pending")) 
			{
				if(!DISABLE_SYSTEM_SCREENS)
				{
					setPurchaseFailedScreen(out);
				}
				else
				{
					sendPurchaseFailedText(out);
					processOkPressed();
				}
				
				//Return the callback (failed)
				IAPManager.PurchaseResponse(productId, 1);
			} 
			
			//Save the current state
			savePrefs();
			
			//Purchase finished
			m_bInConnection_Purchase = false;
		}
		}
	}
	
	/**
	 * Example with ids {a,b,c}: false gives "?iid=a&iid1=b&iid2=c", true gives the same without
	 * the "?", which is the form that gets signed. The list must hold at least one id.
	 */
	private String getIidsListAsString(boolean isForSig) 
	{
		String returnValue = "?" + iid + "=" + m_pIAPIids[0];

		if(isForSig)
			returnValue = iid + "=" + m_pIAPIids[0];
		
		for(int i=1; i < m_pIAPIids.length; i++)		
		{			
			returnValue += "&" + iid + (i) + "=" + m_pIAPIids[i];		
		}
		return returnValue;	
	}
	
	/**
	 * Example with ids {a,b,c} and MRC index 1: "&iid_mrc=b&iid_otp=a&iid_otp1=c"; the first
	 * non-MRC id has no number and the next ones count from 1.
	 */
	private String getPricingIAPListAsString()
	{
		String returnValue = "";
		//MRC - iid_mrc
		if(m_nMRCIAPIndex != -1)
		{
			returnValue += 	"&iid_mrc=" + m_pIAPIids[m_nMRCIAPIndex];
		}
		for(int i=0, j=0; i < m_pIAPIids.length; i++)
		{
			if(i != m_nMRCIAPIndex)
			{
				returnValue += "&iid_otp" + 
						((j > 0) ? j : "") +
						"=" + m_pIAPIids[i];
				++j;
			}
		}
		return returnValue;	
	}
	
	/**
	 * Validates all products in one request and updates their saved states, the OTP flag and the
	 * grace counter. It returns the raw reply, which is "" when the call is skipped or gets no
	 * reply.
	 */
	public String checkProductsState() 
	{
		if (AppConfig.isDebugEnabled())
		{
			Log.d(TAG, "################################################################");		
			Log.d(TAG, "###########     checkProductsState()   ####################################");
			Log.d(TAG, "################################################################");
		}
		String response = "";
		
		// A nested call returns "" at once, which checkAlreadyBought reads as not bought.
		if(m_bInConnection_Validate)
		{
			if (AppConfig.isDebugEnabled())
			{
				Log.d(TAG, "###########     checkProductsState() m_bInConnection_Validate ==>> RETURN  ####################################");			
			}
			return response;
		}
		
		m_bInConnection_Validate = true;
		
		String phonenum = "";
		
		String request_url = url_tmobile_3pg_validate;
		request_url = request_url + getIidsListAsString(false);
			
		try  {      
			TelephonyManager mTelephonyManager = (TelephonyManager)m_pMainActivity.getSystemService( Context.TELEPHONY_SERVICE );              
			if (USE_HC_MSISDN == false)              
				phonenum = mTelephonyManager.getLine1Number();            
			else              
				phonenum = getHCMSISDN();      
		} 
		catch (Exception e) {          
			e.printStackTrace();      
		} 
				
		String sig;

		if (phonenum != null && !phonenum.equalsIgnoreCase("")) 
		{
			// Signed text is "iid=a&iid1=b&iid2=c&MSISDN=<number>" plus the salt; the URL carries
			// the same list after "?".
			sig = md5(getIidsListAsString(true) + 
					"&MSISDN=" + phonenum + 
					tmo_salt);
			request_url = request_url + "&MSISDN=" + phonenum + 
					"&sig=" + sig;
		}
		else 
		{	
			//No MSISDN: sign without it
			sig = md5(getIidsListAsString(true) + 
					tmo_salt);
			request_url = request_url + "&sig=" + sig;
		}

		if (AppConfig.isDebugEnabled())
		{
			Log.d(TAG, "#########    checkProductsState(): request_url = " + request_url + "#######################");			
		}
		initConnection();

		try {	
			// Get URI and connect
			getRequest.setURI(new URI(request_url));

			HttpResponse resp = mHTTPClient.execute(getRequest);
			if (AppConfig.isDebugEnabled())
			{
				Log.d(TAG, "#########    checkProductsState(): resp.getStatusLine().getStatusCode() = " + resp.getStatusLine().getStatusCode());			
			}				
			if (resp.getStatusLine().getStatusCode() == 200) {
				InputStream in = resp.getEntity().getContent();

				// Validation replies are cut at 256 bytes, since the read loop stops when the
				// buffer is full.
				byte[] data = new byte[256];
				int offset = 0, readlen = 0;

				while((readlen = in.read(data,offset,data.length-offset))>0) offset+=readlen;

				response = "";
				for(int j=0;j<offset;j++)
				{
					response += (char)data[j];
				}
			}
		} catch(Exception e) {
			Log.d(TAG, "HTTP e:"+e.toString());

		}

		if (AppConfig.isDebugEnabled())
		{
			Log.d(TAG, "#########    checkProductsState(): response = " + response + "#############");
		}
		// Reset before each check so an earlier failure does not reach ValidateMRC.
		m_bNetworkErrorOnValidate = false;
		if(response.length() == 0) // empty response: network or portal error
		{
			if (AppConfig.isDebugEnabled())
			{
				Log.d(TAG, "#########    checkProductsState(): NETWORK ERROR");
			}
			
			m_bNetworkErrorOnValidate = true;
			
			//No callback during purchase
			if(!m_bInConnection_Purchase)
			{
				IAPManager.callIAPWithNetworkError();
			
				//MRC: fall back to the grace runs
				if(m_bInConnection_ValidateMRC && m_nMRCIAPIndex != -1)
				{
					if (AppConfig.isDebugEnabled())
					{
						Log.d(TAG, "#########    checkProductsState(): NETWORK ERROR fmk_tmob_mrcGraceRun = " + fmk_tmob_mrcGraceRun);
					}
					if(fmk_tmob_mrcGraceRun > 0)
						m_pProducstState[m_nMRCIAPIndex] = IAP_BOUGHT;
					else
						m_pProducstState[m_nMRCIAPIndex] = IAP_NOT_BOUGHT;
				}
				
				//Report the saved state of all products, MRC included (2 = purchased, 3 = not purchased)
				for(int i=0; i < m_pIAPIids.length; i++)
				{
					IAPManager.PurchaseResponse(m_pIAPIids[i], (m_pProducstState[i] == IAP_BOUGHT)  ? 
							2 : 3);
				}
			}
		} 
		else 
		{			
	    	for(int i=0; i < m_pIAPIids.length; i++)
	        {
				// Lines are matched with their newline: index 0 looks for "status=valid\n" and
				// index 2 for "status=valid2\n", so "status=valid\n" cannot match a
				// "status=valid1" line.
				String tmp = "status=valid";
				if(i > 0)
					tmp += i;
				tmp += '\n';
				
				 if (AppConfig.isDebugEnabled())
				 {
					Log.d(TAG, "#########    checkProductsState(): i = " + i + ", tmp = " + tmp + "|||||");
				 }
				 
	        	// Non-MRC products: a valid line marks them bought, no line marks them not bought,
	        	// and the full-game product's OTP flag follows.
	        	if(i != m_nMRCIAPIndex)
	        	{
	        		if (AppConfig.isDebugEnabled())
	        		{
	        			Log.d(TAG, "#########    checkProductsState(): i != m_nMRCIAPIndex");
	        		}
        			if(response.contains(tmp)) 
        			{	
	        			if (AppConfig.isDebugEnabled())
	        			{
	        				Log.d(TAG, "#########    checkProductsState(): i != m_nMRCIAPIndex : response.contains(tmp)");
	        			}
	        			if(!m_bInConnection_Purchase)
	        			{
		        			if (AppConfig.isDebugEnabled())
		        			{
		        				Log.d(TAG, "#########    checkProductsState(): i != m_nMRCIAPIndex : response.contains(tmp) : (!m_bInConnection_Purchase) => PurchaseResponse(PURCHASED)");
		        			}
		        			//No callback during purchase
		        			IAPManager.PurchaseResponse(m_pIAPIids[i], 2);
	        			}
	        			m_pProducstState[i] = IAP_BOUGHT;
	        			
	        			if(i == m_nFullGameIAPIndex)
		        		{
		        			if (AppConfig.isDebugEnabled())
		        			{
		        				Log.d(TAG, "#########    checkProductsState(): i != m_nMRCIAPIndex : response.contains(tmp) : fmk_tmob_bought_otp_full = true;");
		        			}
		        			fmk_tmob_bought_otp_full = true;
		        		}
        			}        			
        			else 
        			{		
        				if (AppConfig.isDebugEnabled())
	        			{
	        				Log.d(TAG, "#########    checkProductsState(): i != m_nMRCIAPIndex : NOT (response.contains(tmp))");
	        			}        				
	        			if(!m_bInConnection_Purchase)
	        			{
		        			if (AppConfig.isDebugEnabled())
		        			{
		        				Log.d(TAG, "#########    checkProductsState(): i != m_nMRCIAPIndex : NOT (response.contains(tmp)) : (!m_bInConnection_Purchase) => PurchaseResponse(REFUNDED)");
		        			}
		        			//No callback during purchase
		        			IAPManager.PurchaseResponse(m_pIAPIids[i], 3);
	        			}
	        			m_pProducstState[i] = IAP_NOT_BOUGHT;
	        			
	        			if(i == m_nFullGameIAPIndex)
	        				fmk_tmob_bought_otp_full = false;
        			}        			
	        	}
	        	else
	        	{
	        		if (AppConfig.isDebugEnabled())
        			{
        				Log.d(TAG, "#########    checkProductsState(): NOT i != m_nMRCIAPIndex :");
        			}
	        		// MRC product: a valid line resets the grace counter to 3, no line sets it to
	        		// -1 so no offline launches remain.
	        		if(response.contains(tmp))
        			{
	        			if (AppConfig.isDebugEnabled())
	        			{
	        				Log.d(TAG, "#########    checkProductsState(): NOT i != m_nMRCIAPIndex : response.contains(tmp) => fmk_tmob_mrcGraceRun = TOTAL_GRACE_RUN_NUMBER;");
	        			}
	        			if(!m_bInConnection_Purchase)
	        			{
		        			if (AppConfig.isDebugEnabled())
		        			{
		        				Log.d(TAG, "#########    checkProductsState(): NOT i != m_nMRCIAPIndex : PurchaseResponse(PURCHASED)");
		        			}
		        			IAPManager.PurchaseResponse(m_pIAPIids[m_nMRCIAPIndex], 2);
	        			}
	        			m_pProducstState[i] = IAP_BOUGHT;
	        			
	        			if (AppConfig.isDebugEnabled())
	        			{
	        				Log.d(TAG, "#########    checkProductsState(): NOT i != m_nMRCIAPIndex : fmk_tmob_mrcGraceRun = TOTAL_GRACE_RUN_NUMBER;");
	        			}
	        			fmk_tmob_mrcGraceRun = TOTAL_GRACE_RUN_NUMBER;
        			}
        			else
        			{
	        			if(!m_bInConnection_Purchase)
	        			{
		        			if (AppConfig.isDebugEnabled())
		        			{
		        				Log.d(TAG, "#########    checkProductsState(): NOT i != m_nMRCIAPIndex : PurchaseResponse(REFUNDED)");
		        			}
		        			IAPManager.PurchaseResponse(m_pIAPIids[m_nMRCIAPIndex], 3);
	        			}
	        			m_pProducstState[i] = IAP_NOT_BOUGHT;

	        			if (AppConfig.isDebugEnabled())
	        			{
	        				Log.d(TAG, "#########    checkProductsState(): NOT i != m_nMRCIAPIndex : fmk_tmob_mrcGraceRun = -1;");
	        			}
	        			fmk_tmob_mrcGraceRun = -1;
        			}
	        	}
	        }	
		}
		
		//Write save data back
		savePrefs();
		
		//Validation finished
		m_bInConnection_Validate = false;
		
		// Callers get the untrimmed reply text; checkAlreadyBought searches it again.
		return response;
	}
	
	/**
	 * Creates the shared client once with 10-second connect and read timeouts. Only the "http"
	 * scheme on port 80 is registered, so an https URL cannot be executed by this client.
	 */
	void initConnection()
	{
		if(mHTTPClient == null)
		{
			HttpParams params = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(params, 10000);
			HttpConnectionParams.setSoTimeout(params, 10000);
			
			SchemeRegistry sr = new SchemeRegistry();
			sr.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			mHTTPClient = new DefaultHttpClient(new ThreadSafeClientConnManager(params, sr), params);
		}
	}
	
	/**
	 * True only when every product has a non-empty URL and price; an empty product list counts as
	 * ready.
	 */
	public boolean isPurchaseReady()
	{
		boolean ready = false;
		for(int i=0; i < m_pIAPURLs.length; i++)
		{
			if(m_pIAPURLs[i] == null || m_pIAPURLs[i].length() == 0 || m_pIAPPrices[i] == null || m_pIAPPrices[i].length() == 0)
				return ready;	    			
		}
		ready = true;
		return ready;
	}

	/**
	 * Returns "" when the fixed-number flag is off or none of the three sub-flags is set, which
	 * makes callers sign without MSISDN.
	 */
	public static String getHCMSISDN()
	{              
		String phonenum = "";              
		if (USE_HC_MSISDN) 
		{                  
			if (USE_HC_MSISDN_1) 
			{                      
				phonenum = HC_MSISDN1;                  
			}              
			else if (USE_HC_MSISDN_2) 
			{                      
				phonenum = HC_MSISDN2;                  
			}
			else if (USE_HC_MSISDN_3) 
			{                      
				phonenum = HC_MSISDN3;                  
			}
		}              
		
		return phonenum;  
	}
	/**
	 * Returns 32 lowercase hex characters, or "" if MD5 is not available. getBytes uses the
	 * platform default charset, so non-ASCII input depends on it.
	 */
	public static final String md5(String s)
	{
	    try 
	    {
	        // Create MD5 Hash
	        MessageDigest digest  = MessageDigest.getInstance("MD5");
	        digest.update(s.getBytes());
	        byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            
        	for (int i=0;i<messageDigest.length;i++) {
        		// Masking with 0xFF keeps negative bytes from sign-extending into "ffffff..".
        		String h = Integer.toHexString((int)messageDigest[i] & 0xFF);
	            // Pads to two digits: byte 0x0A gives "a", padded to "0a".
	            while (h.length() < 2)
	                h = "0" + h;
	            hexString.append(h);
        	}
	        return hexString.toString();	       
	    } 
	    catch (NoSuchAlgorithmException e) 
	    {
	    	e.printStackTrace();
	    }
	    
	    return "";
	}

	
	 public void loadPrefs() 
	    {
	        // Mode 0 is MODE_PRIVATE; missing keys load as false, -1 and IAP_NOT_BOUGHT.
	        SharedPreferences settings = m_pMainActivity.getSharedPreferences(FMK_TMOB_PREFS, 0);
	        if(settings != null)
	        {
	        	fmk_tmob_bought_otp_full = settings.getBoolean(FMK_TMOB_IAP_FULL_OTP_KEY, false);
	        	fmk_tmob_mrcGraceRun = settings.getInt(FMK_TMOB_MRC_GRACE_RUN_KEY, -1);
	        	
	        	if(m_pIAPIids != null)
	        	{	 
		        	// Allocated once, so later loads overwrite the same array.
		        	if(m_pProducstState == null)	        				        		
		        		m_pProducstState = new int[m_pIAPIids.length];
		        	
		        	for (int i=0; i < m_pIAPIids.length; i++)
		        	{
		        		//SKU states 
		        		m_pProducstState[i] = settings.getInt((String)m_pIAPIids[i], IAP_NOT_BOUGHT);	        		 
		        	}  
	        	}
	        }
	    }
	 
	 /**
	  * Writes the OTP flag, grace counter and every product state; commit writes synchronously.
	  * m_pProducstState must already be allocated by loadPrefs.
	  */
	 public void savePrefs()
	    {
	        SharedPreferences settings = m_pMainActivity.getSharedPreferences(FMK_TMOB_PREFS, 0);
	         
	        if(settings != null)
	        {
	            SharedPreferences.Editor spEdit = settings.edit();
	           
	        	spEdit.putBoolean(FMK_TMOB_IAP_FULL_OTP_KEY, fmk_tmob_bought_otp_full);
	        	spEdit.putInt(FMK_TMOB_MRC_GRACE_RUN_KEY, fmk_tmob_mrcGraceRun);
	        	
	        	if(m_pIAPIids != null)
	        	{	 	        	
		        	 for (int i=0; i < m_pIAPIids.length; i++)
		        	 {
		        		 spEdit.putInt((String)m_pIAPIids[i], m_pProducstState[i]);
		        	 } 
	        	}
	            
	            spEdit.commit();
	        }
	    }
	 
	 /**
	  * Builds "status=valid" plus the index (no number for 0) and searches the raw reply for it
	  * without a newline; an empty reply gives false.
	  */
	 private boolean checkAlreadyBought(int id)
		{
			String response = checkProductsState();
		  	 
		  	String tmp = "status=valid";
		  	if(id > 0)
				tmp += id;
		  	
		  	return response.contains(tmp);
		}

	 //Parsing Stuff -----------------------------------------------------------------------------------
	    private static int pricing_counter = 0;
	    /**
	     * Returns the next run of characters between tab, newline or '|' delimiters, or null when
	     * none remain. Example: "a=1|b=2\n" yields "a=1", then "b=2", then null.
	     */
	    private static String ONLINE_nextToken(String base)
	    {
	        String result = null;

	        if (base == null) return null;

	        try
	        {
	             while (pricing_counter < base.length())
	             {
					char c = base.charAt(pricing_counter++);
	                if (c != '\t' && c != '\n' && c != '|')
	                {
	                    // the first character after a terminator (token delimiter)
	                    result = "" + c;
						
	                    // now peel off any remaining characters in the token
	                    while (pricing_counter < base.length())
	                    {
							c = base.charAt(pricing_counter++);
	                        if (c != '\t' && c != '\n' && c != '|')
	                        {
	                            result += c;
	                        }
	                        else break;
	                    }
	                    break; 
	                }
	            }
	            if (AppConfig.isDebugEnabled())
	            {
	            	Log.d(TAG,"+++    NEXT_TOKEN  val=[ "+result+" ]");
	            }
	            return result;
	        }
	        catch (Exception e)
	        {
	            Log.d(TAG,"ERROR: LicenseValidation::ONLINE_nextToken e=" + e.toString());
	        }
	        return null;
	    }
	    
	    /**
	     * Makes (n*2+1)*2 slots for n products, e.g. 14 for 3. A token starting with "http" is
	     * kept whole; any other token keeps the part after its first '=', or all of it when there
	     * is no '='.
	     */
	    private static String[] ONLINE_parseResponseValues(String response)
	    {
	    	int NUM_RESPONSES = (m_pIAPIids.length*2 + 1)*2;
	        String[] response_values = new String[NUM_RESPONSES];
	        pricing_counter = 0;
			int i = 0;
	        while(i < NUM_RESPONSES)
	        {
	            try
	            {
	                String temp = ONLINE_nextToken(response);
	                int value = 0;
	                // A null token or one under four characters throws here, which ends parsing
	                // and leaves the remaining slots null.
	                if (temp.substring(0, 4).equals(new String("http")) ) value = 0;
	                else value = (temp.indexOf('=')) + 1;
	    			
	                response_values[i] = temp.substring(value);
	    			
	                if (AppConfig.isDebugEnabled())
	                {
	                	Log.d(TAG,"RESPONSE TOKEN " + i + ": " + response_values[i]);
	    			}
	            }
	            catch (Exception e)
	            {
	                break;
	            }
				i++;
	        }
	        return response_values;
	    }
	    
	    /**
	     * Reads MRC price and URL first, then a price and URL pair for each other product in id
	     * order. Example ids {a,b,c}, MRC index 1: tokens 0,1 go to b, 2,3 to a, 4,5 to c.
	     */
	    private void setPricingInfo(String[] response_tokens)
	    {
	    	if (AppConfig.isDebugEnabled())
	        {
	        	Log.d(TAG, "Setting pricing information variable from the HTTP response tokens.");
	        }
	    	
	    	int iURLPos = 0;
			//MRC - iid_mrc
	    	if(m_nMRCIAPIndex != -1)
	    	{
		    	this.m_pIAPPrices[m_nMRCIAPIndex] = response_tokens[iURLPos++];   
		    	this.m_pIAPURLs[m_nMRCIAPIndex] = response_tokens[iURLPos++];
	    	}
	    	for( int i=0; i < m_pIAPIids.length; i++)
	    	{
	    		if(i != m_nMRCIAPIndex)
	    		{
			    	this.m_pIAPPrices[i] = response_tokens[iURLPos++];   
			    	this.m_pIAPURLs[i] = response_tokens[iURLPos++];
	    		}
	    	}
	    }
	    
	    /**
	     * Skips the first n*2+1 tokens, then reads MRC price, other prices, description, MRC URL,
	     * other URLs. It indexes by m_nMRCIAPIndex without a check, so it needs an MRC product.
	     * Example n=3, MRC 1: prices b,a,c at 7–9, description at 10, URLs b,a,c at 11–13.
	     */
	    private void setAllInfo(String[] response_tokens)
	    {
	    	int iURLPos = m_pIAPIids.length*2 + 1;
			//MRC - iid_mrc
	    	this.m_pIAPPrices[m_nMRCIAPIndex] = response_tokens[iURLPos++];   
	    	for( int i=0; i < m_pIAPIids.length; i++)
	    	{
	    		if(i != m_nMRCIAPIndex)
	    		{
			    	this.m_pIAPPrices[i] = response_tokens[iURLPos++];   
	    		}
	    	}
	    	m_pApplicationDesc = response_tokens[iURLPos++];
	    	
			//MRC - iid_mrc, URLs follow the description
	    	this.m_pIAPURLs[m_nMRCIAPIndex] = response_tokens[iURLPos++];  
	    	for( int i=0; i < m_pIAPIids.length; i++)
	    	{
	    		if(i != m_nMRCIAPIndex)
	    		{
	    			this.m_pIAPURLs[i] = response_tokens[iURLPos++];
	    		}
	    	}
	    }
	    
	    /**
	     * Skips n*2+1 tokens plus one per product, landing the description at 3n+1 with or without
	     * an MRC product; for n=3 that is token 10, as in setAllInfo.
	     */
	    private void setGameDescriptionInfo(String[] response_tokens)
	    {
	    	int iURLPos = m_pIAPIids.length*2 + 1;
			//MRC - iid_mrc
	    	if(m_nMRCIAPIndex != -1)
	    	{
		    	iURLPos++;
	    	}
	    	for( int i=0; i < m_pIAPIids.length; i++)
	    	{
	    		if(i != m_nMRCIAPIndex)
	    		{
			    	iURLPos++;
	    		}
	    	}
	    	m_pApplicationDesc = response_tokens[iURLPos++];
	    }
	    
	    //------------------------------------------------------------------------------------------------	    
	    /**
		 * Reports the MRC product in the demo state.
		 */
		void setDemoGame()
		{		
		//Return callback (demo)
		IAPManager.PurchaseResponse(m_pIAPIids[m_nMRCIAPIndex], 4);
	}
		
		//UI - Messages
		private RelativeLayout mainActivityLayout = null;
		/**
		 * Must be set before any request shows the overlay, since startProgressScreen adds it to
		 * this layout.
		 */
		void setMainLayout(RelativeLayout rl)
		{
			mainActivityLayout = rl;
		}
		
		/**
		 * Overlay views are built once by the first startProgressScreen and reused each time after
		 * that.
		 */
		private RelativeLayout tmobLayout = null;
		private ProgressBar tmobProgressBar = null;
		private TextView tmobTextView = null;
		private Button tmobButton = null;

		private Handler layoutHandler = null; 
		
		/**
		 * Posts the work to the Handler, so the overlay and the busy flag appear only when the UI
		 * thread runs it; later posts to the same Handler run after this one.
		 */
		void startProgressScreen()
		{
			layoutHandler.post(new Runnable()
			{
				public void run()
				{
					m_bManagerBusy = true;
					
					if(tmobLayout == null) //Hasn't been created yet
					{
						tmobLayout = new RelativeLayout(m_pMainActivity);
						
						tmobTextView = new TextView(m_pMainActivity);
						RelativeLayout.LayoutParams viewParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, 
								LayoutParams.WRAP_CONTENT);
						tmobTextView.setGravity(Gravity.CENTER);
						// The id lets the progress bar be placed below the text with the BELOW
						// rule.
						tmobTextView.setId(2);
						viewParams.addRule(RelativeLayout.CENTER_IN_PARENT);
						
						tmobLayout.addView(tmobTextView, viewParams);
						
						tmobProgressBar = new ProgressBar(m_pMainActivity);
						viewParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, 
								LayoutParams.WRAP_CONTENT);
						viewParams.addRule(RelativeLayout.BELOW, tmobTextView.getId());
						viewParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
						
						tmobLayout.addView(tmobProgressBar, viewParams);
						
						tmobButton = new Button(m_pMainActivity);
						viewParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, 
								LayoutParams.WRAP_CONTENT);
						viewParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
						viewParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
						tmobButton.setText("Ok");
						tmobButton.setOnClickListener(new View.OnClickListener()
						{
							public void onClick(View v) 
							{
								processOkPressed();
							}
						});
						
						tmobLayout.addView(tmobButton, viewParams);
					}
					
					// Adding the layout
					RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);

					// ARGB with alpha 0x96 (150 of 255) over black, so the game shows through
					// dimmed.
					tmobLayout.setBackgroundColor(0x96000000);
					tmobLayout.setFocusable(true);
					// Added on each call; Android rejects adding a view that already has a parent,
					// so processOkPressed must have removed the overlay before the next request.
					mainActivityLayout.addView(tmobLayout, lp);
					
					tmobTextView.setText(connectingText);
					
					tmobLayout.setVisibility(View.VISIBLE);
					tmobTextView.setVisibility(View.VISIBLE);
					tmobProgressBar.setVisibility(View.VISIBLE);
					// The button stays hidden while connecting, so the user cannot close the
					// overlay mid-request.
					tmobButton.setVisibility(View.INVISIBLE);
				}
			});

		}
		
		/**
		 * Swaps the spinner for the Ok button; it is posted after startProgressScreen's runnable,
		 * so the views already exist when it runs.
		 */
		void setNetworkErrorScreen()
		{
			layoutHandler.post(new Runnable()
			{
		         public void run() 
		         {
		        	tmobProgressBar.setVisibility(View.INVISIBLE);
		 			tmobButton.setVisibility(View.VISIBLE);
		 			tmobTextView.setText(noNetText);
		         }
			});
		}
		
		void setPurchaseSuccesScreen()
		{
			layoutHandler.post(new Runnable()
			{
		         public void run() 
		         {
		        	tmobProgressBar.setVisibility(View.INVISIBLE);
		 			tmobButton.setVisibility(View.VISIBLE);
		 			tmobTextView.setText(purchaseSuccessText);
		         }
			});
		}
		
		/**
		 * The only place that clears the busy flag, both from the Ok button and directly when
		 * system screens are off.
		 */
		void processOkPressed()
		{
			layoutHandler.post(new Runnable()
			{
		         public void run() 
		         {
		        	m_bManagerBusy = false; 
		        	
		        	//Close progress screen
		        	mainActivityLayout.removeView(tmobLayout);	 			
		         }
			});
		}
		
		/**
		 * Appends whatever follows the first ':' of a "Failure" reply; e.g. "Failure:No credit"
		 * shows "Purchase failed!No credit". A "Pending" reply shows only the base text.
		 */
		void setPurchaseFailedScreen(final String out)
		{
			layoutHandler.post(new Runnable()
			{
		         public void run() 
		         {
		        	tmobProgressBar.setVisibility(View.INVISIBLE);
		 			tmobButton.setVisibility(View.VISIBLE);		
		 			
		 			String tmp = "";
					if(out.contains("Failure")) {
						int index = out.indexOf(":");
						if(index != -1)
							tmp =  out.substring(index+1);
					}
						
		 			tmobTextView.setText(purchaseFailedText + tmp);
		         }
			});
		}
		
		/**
		 * Same text extraction as setPurchaseFailedScreen, but handed to IAPManager instead of
		 * shown; a "Pending" reply passes "".
		 */
		void sendPurchaseFailedText(final String out)
		{
			String tmp = "";
			if(out.contains("Failure")) {
				int index = out.indexOf(":");
				if(index != -1)
					tmp =  out.substring(index+1);
			}
				
			IAPManager.setPurchaseFailedText(tmp);
		}
}
