/*
 * Routes in-app purchase calls to one store-specific object chosen by AppConfig.s_iapType, and
 * passes results on to an optional ResponseDelegate. onCreate must store the Activity first,
 * because most methods here use mainActivity without a null check. Init then builds the product
 * list in PRODUCTS, creates the store object, asks it for product info and restores purchases. The
 * lifecycle methods forward to that store object, and onDestroy clears the products and flags so
 * that Init can run again. AppConfig.s_bDisableMarket makes most entry points return early, and
 * the public static callback methods forward to the delegate only when one is set.
 */
package com.zenlelor.iap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.widget.RelativeLayout;

import com.zenlelor.iap.AppConfig.Setting;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParserException;

public class IAPManager
{	
	//Lib version
	private static final String libVersion = "1.0.14";
	
	/**
	 * Receives every result this class passes on; each forwarding method below checks for a null
	 * delegate first, so results are dropped when none is set, while dialogs from showMessage
	 * still appear.
	 */
	public interface ResponseDelegate
	{
		void setIAPList(
				String[] localIds, 
				int IAPListLen, 
				int tmobileGameId,
				int tmobileMRCIndex, 
				int tmobileFullGameIndex);
		void setIAPPricesAndApplicationDesc(
				String[] prices, 
				String applicationDesc);
		void PurchaseResponse(
				String productId, 
				int state);
		void setPurchaseFailedText(
				String errorMsg);
		void callIAPWithNetworkError();
		
		void setAllIAPProductDetails(
				String[] ids,
				String[] localIds, 
				String[] prices, 
				String[] titles, 
				String[] descriptions,
				String currencyUnit, 
				String applcationDesc);
	}
	
	/**
	 * Set only by onCreate; isConnected, shouldForceServerRequest, showMessage, getIdentifier and
	 * the product loading all dereference it directly, and getAppPackageName is the one method
	 * here that checks it for null.
	 */
	static Activity mainActivity;
	
	/**
	 * Init creates at most one of these three, matching s_iapType; the GOOGLE type creates none,
	 * and onDestroy sets the matching one back to null.
	 */
	private static AmazonIAPActivity s_AmazonIAPActivity = null;
	private static TMobileIAPActivity s_TmobileIAPActivity = null;
	private static SamsungIAPActivity s_SamsungIAPActivity = null;
	/**
	 * Set at the start of Init and reset by onDestroy; while it is true, Init returns straight
	 * away.
	 */
	public static boolean s_bInitialised = false;
	/**
	 * Read by onResume: only when true does the TMOBILE store object recheck product states on
	 * resume.
	 */
	public static boolean s_bRestoreCalled = false;
	public static boolean s_bTMobileStartGameUpdate = false;
	/**
	 * Set by RequestProduct and cleared by PurchaseResponse and onDestroy; a non-null value tells
	 * PurchaseResponse that the purchase was started through this class, which decides whether a
	 * system message is shown.
	 */
	private static String s_lastProductId = null;
	private static final String DEBUG_TAG = "IAPManager";
	/**
	 * Tag and attribute names for the products XML: the tag is matched ignoring case, the
	 * attributes exactly.
	 */
	private static final String PRODUCTS_XML_PRODUCT_TAG = "product";
	private static final String PRODUCTS_XML_ID_ATTR = "id";
	private static final String PRODUCTS_XML_TYPE_ATTR = "type";
	private static final String PRODUCTS_XML_LOCAL_ID_ATTR = "localId";
	
	/**
	 * Filled in XML order by InitProductList, so a list index matches RequestProduct(int) and the
	 * arrays from getIAPList and getIAPLocalIds.
	 */
	private static ArrayList<IAPProductData> PRODUCTS = new ArrayList<IAPProductData>();
	
	
	
	
	/**
	 * Returns the live list, not a copy, so a caller that edits it changes every lookup in this
	 * class.
	 */
	public static ArrayList<IAPProductData> getProducts()
	{
		return PRODUCTS;
	}
	public static String getLibVersion()
	{
		return libVersion;
	}
	/**
	 * Serializable so that InitProductList can write the list to a private file and read it back;
	 * the fixed serialVersionUID lets one build read objects that another build wrote, as long as
	 * the fields stay compatible.
	 */
	public static class IAPProductData implements Serializable
	{
		private static final long serialVersionUID = 1L;
		
		public String id;
		public String reduced_id;
		public String title;
		public String description;
		public String price;
		public boolean isMaintained;
		/**
		 * Private, but IAPManager still reads it directly because this is a nested class.
		 */
		private String localId;
		IAPProductData(String id, String localId, String title, String description, String price, boolean maintained)
		{
			assert(id != null);
			assert(localId != null);
			this.id = id;
			// Keeps the text after the last dot, e.g. "pack.coins" gives "coins"; with no dot,
			// lastIndexOf gives -1, so the substring starts at 0 and the whole id is kept.
			this.reduced_id = id.substring(id.lastIndexOf(".") + 1);
			this.title = title;
			this.description = description;
			this.price = price;
			this.isMaintained = maintained;
			this.localId = localId;
		}
		/**
		 * Used by InitProductList, where the XML gives only id, localId and type; title,
		 * description and price stay null.
		 */
		IAPProductData(String id, String localId, boolean maintained)
		{
			this(id, localId, null, null, null, maintained);
		}
	}

	/**
	 * Linear scan that lowercases both sides, so "Pack.Coins" matches "pack.coins"; returns the
	 * first match, or null when none matches; id must not be null.
	 */
	static public IAPProductData getProductById(String id)
	{
		if(PRODUCTS != null)
		{
			for(int i = 0; i < PRODUCTS.size(); i++)
			{
				if(PRODUCTS.get(i).id.toLowerCase().equals(id.toLowerCase()))
				{
					return PRODUCTS.get(i);
				}
			}
		}
		else if (AppConfig.isDebugEnabled()) 
		{
			Log.w(DEBUG_TAG, "Product list is null");
		}

		return null;
	}
	/**
	 * Same scan as getProductById, but by localId with equalsIgnoreCase; a null argument is logged
	 * and gives null.
	 */
	static public IAPProductData getProductBylocalId(String localId)
	{
		if(localId != null)
		{

			if (AppConfig.isDebugEnabled()) 
			{
				Log.d(DEBUG_TAG,"Geting product for "+localId);
			}


			if(PRODUCTS != null)
			{
				for(int i = 0; i < PRODUCTS.size(); i++)
				{
					if(PRODUCTS.get(i).localId==null)
					{
						Log.e(DEBUG_TAG,"Iap products are not configured correctly.Please add localid");
					}

					if(PRODUCTS.get(i).localId.equalsIgnoreCase(localId))
					{

						return PRODUCTS.get(i);
					}
				}

				if (AppConfig.isDebugEnabled()) 
				{
					Log.w(DEBUG_TAG, "No product found for "+localId);
				}

			}
			else if (AppConfig.isDebugEnabled()) 
			{
				Log.w(DEBUG_TAG, "Product list is null");
			}
		}
		else
		{
			Log.e(DEBUG_TAG, "getProductBylocalId - localId must not be null");
		}
		return null;
	}
	/**
	 * The id must belong to a loaded product, because the lookup result is dereferenced without a
	 * check.
	 */
	static public String getLocalIdbyId(String id)
	{
		return getProductById(id).localId;
	}
	/**
	 * The localId must belong to a loaded product, for the same reason as getLocalIdbyId.
	 */
	static public String getIdbyLocalId(String localId)
	{
		return getProductBylocalId(localId).id;
	}
	/**
	 * State codes passed to PurchaseResponse: PURCHASED (2) gives a success dialog; FAILED (1),
	 * NO_ACCOUNT_SET (5) and NOT_BOUGHT (6) give a failure dialog; the other states show none.
	 */
	public static final int CBPURCHASE_USERCANCELLED 	= 0;
	public static final int CBPURCHASE_FAILED 		= 1;
	public static final int CBPURCHASE_PURCHASED 		= 2;
	public static final int CBPURCHASE_REFUNDED 		= 3;
	public static final int CBPURCHASE_MRC_DEMO		= 4;
	public static final int CBPURCHASE_NO_ACCOUNT_SET	= 5;
	public static final int CBPURCHASE_NOT_BOUGHT		= 6;
	public static boolean isDevelopementBuild()
	{
		return AppConfig.s_bDevelopementBuild;
	}
	/**
	 * Tries Wi-Fi first and then mobile data, each in its own try, because getNetworkInfo returns
	 * null for a type the device lacks; an exception from either lookup counts as not connected.
	 */
	private static boolean isConnected()
	{

		ConnectivityManager connec = (ConnectivityManager)mainActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean connected = false;
		try
		{
			if (connec.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnectedOrConnecting())
			{
				return true;
			}
		}
		catch(Exception e)
		{
			if (AppConfig.isDebugEnabled()) 
			{
				e.printStackTrace();
			}

		}
		try
		{
			connected = connec.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnectedOrConnecting();
		}
		catch(Exception e)
		{
			if (AppConfig.isDebugEnabled()) 
			{
				e.printStackTrace();
			}
		}
		if (connected)
		{
			return true;
		}
		return false;
	}
	public static void onCreate(Activity act)
	{
		if (AppConfig.isDebugEnabled()) 
		{
			Log.d(DEBUG_TAG, "onCreate()");
		}
		// Must run before Init, which passes this Activity to AppConfig.Setup and to the store
		// objects.
		mainActivity = act;
	}
	public static void setDebugEnabled(boolean enabled)
	{
		AppConfig.setDebugEnabled(enabled);
	}
	/**
	 * IAPManager.Init()
	 * Initialises the library; further calls have no effect until onDestroy().
	 * @param developementEnabled : passed to AppConfig.setDevelopementMode.
	 */
	public static void Init(boolean developementEnabled)
	{
		if (s_bInitialised) 
		{
			if (AppConfig.isDebugEnabled()) 
			{
				Log.d(DEBUG_TAG, "IapManager already initialised");
			}
			
			return;
		}
		// Set before any loading, so a second call returns early even if the work below fails.
		s_bInitialised = true;
		AppConfig.setDevelopementMode(developementEnabled);
		// Runs even when the market is disabled, so the delegate still gets the product list;
		// InitProductList can itself set s_bDisableMarket, and the check just below then sees it.
		InitProductData();
		if (AppConfig.isDebugEnabled()) 
		{
			Log.d(DEBUG_TAG, "Init()");
		}
		
		if (AppConfig.s_bDisableMarket) 
		{
			return;
		}
		
		if(AppConfig.s_iapType == AppConfig.IAPType.GOOGLE)
		{
			//Nothing to set up for Google
		}
		else if(AppConfig.s_iapType == AppConfig.IAPType.AMAZON)
		{
			s_AmazonIAPActivity = new AmazonIAPActivity(mainActivity);
			if (s_AmazonIAPActivity != null) 
			{
				s_AmazonIAPActivity.RegisterObserver();
			}
		}
		else if(AppConfig.s_iapType == AppConfig.IAPType.TMOBILE)
		{
			s_TmobileIAPActivity = new TMobileIAPActivity();
			if (s_TmobileIAPActivity != null) 
			{
				s_TmobileIAPActivity.Initialize(mainActivity);
			}
		}
		else if(AppConfig.s_iapType == AppConfig.IAPType.SAMSUNG)
		{
			s_SamsungIAPActivity = new SamsungIAPActivity();
			if (s_SamsungIAPActivity != null) 
			{
				s_SamsungIAPActivity.Initialize(mainActivity);
			}
		}
		
		// Comes after the store object is created, because initProductInfos and
		// restorePurchaseData call it without a null check.
		initProductInfos();
		restorePurchaseData();
		return;
	}
	/**IAPManager.onStart()
	 * @param rl : The relative layout handed to the T-Mobile implementation
	 */
	public static void onStart(RelativeLayout rl)
	{
		if (AppConfig.isDebugEnabled()) 
		{
			Log.d(DEBUG_TAG, "onStart()");
		}
		
		// onStart re-registers the AMAZON observer, and onStop unregisters it.
		if (AppConfig.s_bDisableMarket) 
		{
			return;
		}
		
		if(AppConfig.s_iapType == AppConfig.IAPType.GOOGLE)
		{
			//Nothing to do for Google
		}
		else if(AppConfig.s_iapType == AppConfig.IAPType.AMAZON)
		{
			if (s_AmazonIAPActivity != null) 
			{
				s_AmazonIAPActivity.RegisterObserver();
			}
		}
		else if(AppConfig.s_iapType == AppConfig.IAPType.TMOBILE)
		{
			if (s_TmobileIAPActivity != null) 
			{
				s_TmobileIAPActivity.setMainLayout(rl);
			}
		}
	}
	public static void onStop()
	{
		if (AppConfig.isDebugEnabled()) 
		{
			Log.d(DEBUG_TAG, "onStop()");
		}
		
		if (AppConfig.s_bDisableMarket) 
		{
			return;
		}
		
		if(AppConfig.s_iapType == AppConfig.IAPType.GOOGLE)
		{
			//Nothing to do for Google
		}
		else if(AppConfig.s_iapType == AppConfig.IAPType.AMAZON)
		{
			if (s_AmazonIAPActivity != null) 
			{
				s_AmazonIAPActivity.UnregisterObserver();
			}
		}
		else if(AppConfig.s_iapType == AppConfig.IAPType.TMOBILE)
		{
		}
	}

	public static void onPause()
	{
		if (AppConfig.isDebugEnabled()) 
		{
			Log.d(DEBUG_TAG, "onPause()");
		}

	}
	public static void onResume()
	{
		if (AppConfig.isDebugEnabled()) 
		{
			Log.d(DEBUG_TAG, "onResume()");
		}
		if (AppConfig.s_bDisableMarket) 
		{
			return;
		}
		
		if(AppConfig.s_iapType == AppConfig.IAPType.GOOGLE)
		{
			//Nothing to do for Google
		}
		else if(AppConfig.s_iapType == AppConfig.IAPType.AMAZON)
		{
		}
		else if(AppConfig.s_iapType == AppConfig.IAPType.TMOBILE)
		{				
			// The TMOBILE product state is rechecked only after s_bRestoreCalled is set; SAMSUNG
			// always gets onResume.
			if(s_bRestoreCalled)
			{

				if(s_TmobileIAPActivity != null)
				{
					s_TmobileIAPActivity.checkProductsState();
				}
			}
		}
		else if(AppConfig.s_iapType == AppConfig.IAPType.SAMSUNG)
		{
			if(s_SamsungIAPActivity != null)
				s_SamsungIAPActivity.onResume();
		}
		
	}
	public static void onDestroy()
	{
		if (AppConfig.isDebugEnabled()) 
		{
			Log.d(DEBUG_TAG, "onDestroy()");
		}
		

		// Unlike the other lifecycle methods, this runs even when the market is disabled;
		// mainActivity and responseDelegate are kept.
		if(AppConfig.s_iapType == AppConfig.IAPType.GOOGLE)
		{
			//Nothing to clean up for Google
		}
		else if(AppConfig.s_iapType == AppConfig.IAPType.AMAZON)
		{
			s_AmazonIAPActivity = null;
		}
		else if(AppConfig.s_iapType == AppConfig.IAPType.TMOBILE)
		{					
			s_TmobileIAPActivity = null;
		}
		else if(AppConfig.s_iapType == AppConfig.IAPType.SAMSUNG)
		{
			if(s_SamsungIAPActivity != null)
				s_SamsungIAPActivity.Cleanup();
			s_SamsungIAPActivity = null;
		}
		
		AppConfig.CleanUp();
		PRODUCTS.clear();
		
		s_bTMobileStartGameUpdate = false;
		s_lastProductId = null;
		// Cleared last, so the next Init reloads products and creates a new store object.
		s_bInitialised = false;
		
	}
	/**
	 * Compares the version code saved by onRestoreSucceded with the installed one. It returns true
	 * when none is saved (the default 0), when the package info can't be read, or when the two
	 * differ, e.g. saved 12 with installed 13 gives true, and 13 with 13 gives false.
	 * getPreferences(0) is the Activity's own private preferences file.
	 */
	public static boolean shouldForceServerRequest()
	{
		SharedPreferences prefs = mainActivity.getPreferences(0);
		int savedVersionCode = prefs.getInt(SP_KEY_VERSION_CODE, 0);

		/* Grab the current version: */
		PackageInfo pInfo = null;
		try
		{
			pInfo = mainActivity.getPackageManager().getPackageInfo(mainActivity.getPackageName(), 0);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}

		if (pInfo != null && savedVersionCode != 0 && pInfo.versionCode == savedVersionCode)
		{ 
			/* Same version */
			return false;
		}
		
		if (AppConfig.isDebugEnabled()) 
		{
			Log.d(DEBUG_TAG, "IAP Restore Data.Version code change detected.Forcing server request");	
		}


		return true;
	}
	/**
	 * Why a restore runs: FORCED_BY_USER comes from RestorePurchases, FORCED_BY_LIB from a version
	 * change seen by shouldForceServerRequest, and LOCAL otherwise.
	 */
	enum RestoreRequestType {FORCED_BY_USER, FORCED_BY_LIB,LOCAL};
	/**
	 * Called once from Init, after the store object exists; the SAMSUNG branch checks for a
	 * version change first.
	 */
	private static void restorePurchaseData()
	{	
		if (AppConfig.isDebugEnabled()) 
		{
			Log.d(DEBUG_TAG, "restorePurchaseData()");
		}
		
		if (AppConfig.s_bDisableMarket) 
		{
			if (AppConfig.isDebugEnabled()) 
			{
				Log.d(DEBUG_TAG, "IAP Disabled");
			}
			return;
		}
		
		if(AppConfig.s_iapType == AppConfig.IAPType.GOOGLE)
		{
			//Nothing to restore for Google
		}
		else if(AppConfig.s_iapType == AppConfig.IAPType.TMOBILE)
		{
			if(s_TmobileIAPActivity != null)
			{
				if (AppConfig.isDebugEnabled()) 
				{
					Log.d(DEBUG_TAG, "tmobileIAPActivity.startMrcScreen();");
				}
				
				s_TmobileIAPActivity.startMrcScreen();
			}
		}
		else if(AppConfig.s_iapType == AppConfig.IAPType.AMAZON)
		{
			s_AmazonIAPActivity.InitiateGetUserIdRequest();
		}	
		else if(AppConfig.s_iapType == AppConfig.IAPType.SAMSUNG)
		{
			s_SamsungIAPActivity.restoreDatabase(shouldForceServerRequest()?RestoreRequestType.FORCED_BY_LIB:RestoreRequestType.LOCAL);
		}
	}
	
	/**IAPManager.onActivityResult(int, int, Intent)
	 * Forwards the activity result to the Samsung version of the lib.
	 * 
	 * @param param request code
	 * @param result Result code
	 * @param intent The activity call results intent
	 */
	public static void onActivityResult(int param, int result, Intent intent)
	{
		// Relies on Init having created the SAMSUNG object, since it is not checked for null here.
		if (!AppConfig.s_bDisableMarket && AppConfig.s_iapType == AppConfig.IAPType.SAMSUNG)
		{
			s_SamsungIAPActivity.onActivityResult(param, result, intent);
		}
	}

	/**
	 * Appends to PRODUCTS and does not clear it first, so a second run without onDestroy would
	 * duplicate entries. When AppConfig reports an update from another store, it reads the list
	 * back from the private file; otherwise it parses the bundled XML resource and then writes the
	 * result to that file for later launches.
	 */
	private static void InitProductList()
	{
		if (AppConfig.isDebugEnabled()) 
		{
			Log.d(DEBUG_TAG, "InitProductList()");
		}
		if (AppConfig.updateFromWrongStoreDetedted()) 
		{
			ObjectInputStream ois = null;
			try{
				ois = new ObjectInputStream(mainActivity.openFileInput("iap_products.xml"));
			} catch (Exception e) 
			{
				if (AppConfig.isDebugEnabled()) 
				{
					e.printStackTrace();
				}
			}

			if(ois != null)
			{
				try{
					// The file holds an int count followed by that many IAPProductData objects; a
					// ClassNotFoundException skips one entry and reading goes on, while an
					// IOException stops reading and keeps what was already read.
					int listSize = ois.readInt();
					for (int i = 0; i < listSize; i++) {
						try {
							IAPProductData prod = (IAPProductData) ois.readObject();
							PRODUCTS.add(prod);
						} catch (ClassNotFoundException e) {
							if (AppConfig.isDebugEnabled()) 
							{
								e.printStackTrace();
							}
						}
					}
					ois.close();					
				}
				catch (IOException e) 
				{
					if (AppConfig.isDebugEnabled()) 
					{
						e.printStackTrace();
					}
				}
			}
			else
			{
				// No stored list could be opened, so the list is emptied and the market is turned
				// off for the rest of the session.
				PRODUCTS.clear();
				AppConfig.s_bDisableMarket = true;
			}
		}
		else
		{
			try
			{
				String id = null;
				String type = null;
				String localId = null;
				//Look up the products xml resource
				int resId = getIdentifier("iap_products", "xml");
				// getIdentifier gives 0 for a missing resource; the method then returns before
				// writing the file, and PRODUCTS stays as it was.
				if(resId == 0)
				{
					Log.e(DEBUG_TAG, "iap_products.xml not found");
					return;
				}

				XmlResourceParser productsDataXML = mainActivity.getResources().getXml(resId);

				// Walks the pull events until END_DOCUMENT; each product start tag adds one entry,
				// and the attribute holders are reset per tag so values don't carry over from the
				// product before.
				while(true)
				{
					int eventType = productsDataXML.next();
					if(eventType != XmlResourceParser.END_DOCUMENT)
					{
						if(eventType == XmlResourceParser.START_TAG)
						{
							String NodeValue = productsDataXML.getName();
							if(NodeValue.equalsIgnoreCase(PRODUCTS_XML_PRODUCT_TAG))
							{
								id = null;
								type = null;
								localId = null;
								for(int i = 0; i < productsDataXML.getAttributeCount(); i++)
								{
									String attrname = productsDataXML.getAttributeName(i);
									String attrvalue = productsDataXML.getAttributeValue(i);

									if(attrname.equals(PRODUCTS_XML_ID_ATTR))
										id = attrvalue;
									else if(attrname.equals(PRODUCTS_XML_TYPE_ATTR))
									{
										// Only the exact values "nonmaintained" and "maintained"
										// are kept; isMaintained is true only for "maintained".
										// E.g. id "pack.coins", type "maintained", localId "COINS"
										// gives reduced_id "coins" and isMaintained true.
										if(attrvalue.equals("nonmaintained") || attrvalue.equals("maintained"))
											type = attrvalue;
									}
									else if (attrname.equals(PRODUCTS_XML_LOCAL_ID_ATTR))
									{
										localId=attrvalue;
									}
								}

								assert(id != null);
								assert(type != null);
								assert(localId != null);

								IAPProductData product = new IAPProductData(id, localId, type.equals("maintained"));
								PRODUCTS.add(product);
							}

						}

					} else
					{
						break;
					}
				}
			}catch(XmlPullParserException ex)
			{

			}catch(IOException ex)
			{

			}

			// Also reached after a parse error, which is caught silently, so whatever was parsed
			// is still written. MODE_PRIVATE replaces any earlier file; the layout is the count,
			// then each non-null product, the same layout the read branch expects.
			ObjectOutputStream oos = null;
			try{
				oos = new ObjectOutputStream(mainActivity.openFileOutput("iap_products.xml", Context.MODE_PRIVATE));
			} catch (Exception e) 
			{
				if (AppConfig.isDebugEnabled()) 
				{
					e.printStackTrace();
				}
			}

			if(oos != null)
			{
				try{
					oos.writeInt(PRODUCTS.size());
					for (int i = 0; i < PRODUCTS.size(); i++) {
						if(PRODUCTS.get(i) != null)
							oos.writeObject(PRODUCTS.get(i));
					}
				}
				catch (IOException ex) 
				{
					if (AppConfig.isDebugEnabled()) 
					{
						ex.printStackTrace();
					}
				}
				try {
					oos.close();
				} catch (IOException e) 
				{
					if (AppConfig.isDebugEnabled()) 
					{
						e.printStackTrace();
					}
				}		
			}
		}

	}

	private static void InitProductData()
	{
		// Runs before anything here reads AppConfig settings or the store type.
		AppConfig.Setup(mainActivity);

		if (AppConfig.isDebugEnabled()) 
		{
			Log.d(DEBUG_TAG, "InitProductData()");
		}
		InitProductList();
		// These product and setting logs are written even when debug is disabled.
		for(int i=0;i<PRODUCTS.size();i++)
			Log.d(DEBUG_TAG, "PRODUCTS["+i+"]="+PRODUCTS.get(i).id);
		// Integer.parseInt throws NumberFormatException if one of these settings is not a whole
		// number, which would end Init at this point.
		Log.d(DEBUG_TAG, "GAME_ID="+Integer.parseInt(AppConfig.getSetting(Setting.ID.TMOBILE_GAMEID)));
		Log.d(DEBUG_TAG, "MRC_INDEX="+Integer.parseInt(AppConfig.getSetting(Setting.ID.TMOBILE_MRC_INDEX)));
		Log.d(DEBUG_TAG, "FULL_INDEX="+Integer.parseInt(AppConfig.getSetting(Setting.ID.TMOBILE_FULLGAME_INDEX)));
		Log.d(DEBUG_TAG, "DEVELOPEMENT="+AppConfig.s_bDevelopementBuild);
		if(AppConfig.s_iapType == AppConfig.IAPType.GOOGLE){
			Log.d(DEBUG_TAG, "BUILD TYPE GOOGLE");
		}
		else if(AppConfig.s_iapType == AppConfig.IAPType.AMAZON){
			Log.d(DEBUG_TAG, "BUILD TYPE AMAZON");
		}
		else if(AppConfig.s_iapType == AppConfig.IAPType.TMOBILE){
			Log.d(DEBUG_TAG, "BUILD TYPE TMOBILE");
		}
		else if(AppConfig.s_iapType == AppConfig.IAPType.SAMSUNG){
			Log.d(DEBUG_TAG, "BUILD TYPE SAMSUNG");
		}
		// Sends the ids and count to the delegate, which must be set before Init to receive them.
		setIAPList(getIAPList(), 
				PRODUCTS.size(), 
				Integer.parseInt(AppConfig.getSetting(Setting.ID.TMOBILE_GAMEID)),
				Integer.parseInt(AppConfig.getSetting(Setting.ID.TMOBILE_MRC_INDEX)),
				Integer.parseInt(AppConfig.getSetting(Setting.ID.TMOBILE_FULLGAME_INDEX))
		);        

	}
	//Hands the product list fetch to the store in use
	private static void initProductInfos()
	{
		if (AppConfig.s_bDisableMarket) 
		{
			return;
		}
		
		// Only the SAMSUNG store fetches product info at this step.
		if(AppConfig.s_iapType == AppConfig.IAPType.SAMSUNG)
		{
			s_SamsungIAPActivity.initProductInfos();
		}
	}
	/**
	 * Returns a new array of ids in PRODUCTS order; it is empty, not null, when no products are
	 * loaded.
	 */
	public static String[] getIAPList()
	{
		if (AppConfig.isDebugEnabled()) 
		{
			Log.d(DEBUG_TAG, "getIAPList()");
		}

		IAPProductData product = null;
		String iapIDs[] = new String[PRODUCTS.size()];

		for(int i = 0; i < PRODUCTS.size(); i++)
		{
			product = PRODUCTS.get(i);
			iapIDs[i] = new String(product.id);  
		}
		return iapIDs;
		
	}
	/**
	 * Stops at the first product without a localId and then returns null for the whole list, so
	 * callers must handle null as well as a full array.
	 */
	public static String[] getIAPLocalIds()
	{
		if (AppConfig.isDebugEnabled()) 
		{
			Log.d(DEBUG_TAG, "getIAPLocalIds()");
		}
		IAPProductData product ;
		String[] iapLocalIDs = new String[PRODUCTS.size()];
		boolean ok = true;
		for(int i = 0; i < PRODUCTS.size(); i++)
		{
			product = PRODUCTS.get(i);
			if(product.localId != null)
			{
				iapLocalIDs[i] = new String(product.localId);
			}
			else
			{
				ok = false;
				if (AppConfig.isDebugEnabled()) 
				{
					Log.w(DEBUG_TAG, "IAP Local IDS not configured propperly");
				}
				break;
			}
		}
		if(!ok)
		{
			iapLocalIDs=null;
		}
		return iapLocalIDs;
	}
	/**
	 * Each of these three getters parses its setting on every call, with the same
	 * NumberFormatException case as InitProductData.
	 */
	public static int getTMobileGameId()
	{
		return Integer.parseInt(AppConfig.getSetting(Setting.ID.TMOBILE_GAMEID));
	}
	public static int getMRCIAPIndex()
	{
		return Integer.parseInt(AppConfig.getSetting(Setting.ID.TMOBILE_MRC_INDEX));
	}
	public static int getFullGameIAPIndex()
	{
		return Integer.parseInt(AppConfig.getSetting(Setting.ID.TMOBILE_FULLGAME_INDEX));
	}
	/**
	 * The user-requested restore; SAMSUNG always gets FORCED_BY_USER here, while the automatic
	 * restore in Init may use LOCAL.
	 */
	public static void RestorePurchases()
	{
		if (AppConfig.isDebugEnabled()) 
		{
			Log.d(DEBUG_TAG, "RestorePurchases()");
		}
		
		if (AppConfig.s_bDisableMarket) 
		{
			return;
		}
		
		if(AppConfig.s_iapType == AppConfig.IAPType.GOOGLE)
		{
			//Nothing to restore for Google
		}
		else if(AppConfig.s_iapType == AppConfig.IAPType.AMAZON)
		{
			s_AmazonIAPActivity.checkProductsState();
		}
		else if(AppConfig.s_iapType == AppConfig.IAPType.TMOBILE)
		{
			s_TmobileIAPActivity.checkProductsState();
		}
		else if(AppConfig.s_iapType == AppConfig.IAPType.SAMSUNG)
		{			
			s_SamsungIAPActivity.restoreDatabase(RestoreRequestType.FORCED_BY_USER);
		}
		
		
	}

	/**
	 * Separate ifs rather than else-if, but s_iapType holds one value, so at most one branch runs;
	 * unlike most entry points, this one has no market-disabled check.
	 */
	public static void GetPricingInfo()
	{
		if (AppConfig.isDebugEnabled()) 
		{
			Log.d(DEBUG_TAG, "GetPricingInfo()");
		}
		
		if(AppConfig.s_iapType == AppConfig.IAPType.GOOGLE)
		{
			//Nothing to request for Google
		}
		if(AppConfig.s_iapType == AppConfig.IAPType.AMAZON)
		{
			s_AmazonIAPActivity.getPricingInfo();
		}
		if(AppConfig.s_iapType == AppConfig.IAPType.TMOBILE)
		{
			s_TmobileIAPActivity.getPricingInfo();
		}
		if(AppConfig.s_iapType == AppConfig.IAPType.SAMSUNG)
		{
			s_SamsungIAPActivity.getPricingInfo();
		}
	}
	public static void GetAllTMobileInfo()
	{
		if(AppConfig.s_iapType == AppConfig.IAPType.TMOBILE)
		{
			s_TmobileIAPActivity.getAllTMobileInfo();
		}
	}
	public static void GetTMobileGameDescription()
	{
		if(AppConfig.s_iapType == AppConfig.IAPType.TMOBILE)
		{
			s_TmobileIAPActivity.getGameDescription();
		}
	}
	/**
	 * Stores the product id before the network check, so a request with no network also leaves
	 * s_lastProductId set. On that path, the delegate gets CBPURCHASE_FAILED directly and not
	 * through PurchaseResponse, so no purchase-failed dialog is shown, only the network error
	 * dialog.
	 */
	public static void RequestProduct(String productId)
	{
		if (AppConfig.isDebugEnabled()) 
		{
			Log.d(DEBUG_TAG, "RequestProduct() : productId = " + productId);
		}

		if (AppConfig.s_bDisableMarket) 
		{
			return;
		}
		
		s_lastProductId = new String(productId);
		if(! isConnected())
		{
			if(responseDelegate != null)
				responseDelegate.PurchaseResponse(productId, CBPURCHASE_FAILED);
			callIAPWithNetworkError();
		}
		else
		{
			if(AppConfig.s_iapType == AppConfig.IAPType.GOOGLE)
			{
				//Nothing to request for Google
			}
			else 
				if(AppConfig.s_iapType == AppConfig.IAPType.AMAZON)
				{
					s_AmazonIAPActivity.MakeRequestPurchase(productId);
				}
				else 
					if(AppConfig.s_iapType == AppConfig.IAPType.TMOBILE)
					{
						s_TmobileIAPActivity.MakeRequestPurchase(productId);
					}
					else 
						if(AppConfig.s_iapType == AppConfig.IAPType.SAMSUNG)
						{
							s_SamsungIAPActivity.makeRequestPurchase(productId);
						}


		}
	}
	/**
	 * Index into PRODUCTS in XML order, e.g. 0 is the first product tag; an index out of range
	 * throws IndexOutOfBoundsException.
	 */
	public static void RequestProduct(int productIdIndex)
	{
		if (AppConfig.s_bDisableMarket) 
		{
			if (AppConfig.isDebugEnabled()) 
			{
				Log.d(DEBUG_TAG, "Market Disabled");
			}
			return;
		}

		if (AppConfig.isDebugEnabled()) 
		{
			Log.d(DEBUG_TAG, "RequestProduct() productIdIndex = " + productIdIndex);
		}
		
		
		String productId = new String(PRODUCTS.get(productIdIndex).id);	        
		RequestProduct(productId);
	}
	/**
	 * Every branch falls through to the final return, so this returns null for all store types.
	 */
	public static String GetProductOrderId(String product)
	{
		if (AppConfig.isDebugEnabled()) 
		{
			Log.d(DEBUG_TAG, "GetProductOrderId()");
		}
		
		if (AppConfig.s_bDisableMarket) 
		{
			return null;
		}
		
		if(AppConfig.s_iapType == AppConfig.IAPType.GOOGLE)
		{
			//No order id available for Google
		}
		else if(AppConfig.s_iapType == AppConfig.IAPType.AMAZON)
		{

		}
		else if(AppConfig.s_iapType == AppConfig.IAPType.TMOBILE)
		{
		}
		else if(AppConfig.s_iapType == AppConfig.IAPType.SAMSUNG)
		{
		}

		return null;
	}

	public static boolean TMobileStartGameUpdate()
	{
		// True when there is no TMOBILE object, when the MRC index setting is -1, or when the flag
		// is set; the index is parsed only when the object exists.
		return s_TmobileIAPActivity == null || getMRCIAPIndex() == -1 || s_bTMobileStartGameUpdate;
	}
	/**
	 * Key shared by shouldForceServerRequest, which reads it, and onRestoreSucceded, which writes
	 * it.
	 */
	public static final String SP_KEY_VERSION_CODE = "namco_iap_version_code";
	/**
	 * Saves the installed version code, so shouldForceServerRequest returns false until the app
	 * version changes; commit writes synchronously.
	 */
	static void onRestoreSucceded()
	{
		SharedPreferences prefs = mainActivity.getPreferences(0);
		SharedPreferences.Editor editor = prefs.edit();

		/* Grab the current version: */
		PackageInfo pInfo = null;
		try
		{
			pInfo = mainActivity.getPackageManager().getPackageInfo(mainActivity.getPackageName(), 0);
			if (pInfo != null)
			{
				editor.putInt(SP_KEY_VERSION_CODE, pInfo.versionCode);
			}
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
		//Set current version code

		editor.commit();
	}
	/**
	 * Set through setResponseDelegate; while it is null, each forwarding method does nothing
	 * beyond logging.
	 */
	private static ResponseDelegate responseDelegate = null;
	public static void setIAPList(String[] IAPListIDs, int IAPListLen, int tmobileGameId,int tmobileMRCIndex, int tmobileFullGameIndex) 		
	{
		if (AppConfig.isDebugEnabled()) 
		{
			Log.d(DEBUG_TAG, "setIAPList()");
		}
		
		if(responseDelegate != null)
		{
			responseDelegate.setIAPList(IAPListIDs, IAPListLen, tmobileGameId, tmobileMRCIndex, tmobileFullGameIndex);
		}
	}    
	public static void callIAPWithNetworkError()
	{
		if (AppConfig.isDebugEnabled()) 
		{
			Log.d(DEBUG_TAG, "callIAPWithNetworkError()");
		}
		
		// The dialog is shown whether or not a delegate is set, and regardless of
		// AppConfig.s_bUseSystemMsg.
		showMessage("NETWORK_ERROR_TITLE", "NETWORK_ERROR_CONTENT", "BUTTON_OK");
		if(responseDelegate != null)
		{
			responseDelegate.callIAPWithNetworkError();
		}
	}
	public static void setIAPPricesAndApplicationDesc(String[] prices, String applicationDesc)
	{
		if (AppConfig.isDebugEnabled()) 
		{
			Log.d(DEBUG_TAG, "setIAPPricesAndApplicationDesc()");
		}
		
		if(responseDelegate != null)
		{
			responseDelegate.setIAPPricesAndApplicationDesc(prices, applicationDesc);
		}
	}
	public static void setAllIAPProductDetails(String[] ids,String[] localIds, String[] prices, String[] titles, String[] descriptions,String currencyUnit, String applicationDesc)
	{
		if (AppConfig.isDebugEnabled()) 
		{
			Log.d(DEBUG_TAG, "setAllIAPProductDetails()");
		}
		
		if (responseDelegate != null) 
		{
			responseDelegate.setAllIAPProductDetails(ids,localIds, prices, titles, descriptions,currencyUnit, null);
		}
		else if (AppConfig.isDebugEnabled()) 
		{
			Log.d(DEBUG_TAG, "setAllIAPProductDetails() - response delegate");
		}
		
	}
	public static void PurchaseResponse(String productId, int state)
	{
		if (AppConfig.isDebugEnabled()) 
		{
			Log.d(DEBUG_TAG, "PurchaseResponse() productId = " + productId + ", state = " + state);
		}
		
		// Dialogs appear only when AppConfig.s_bUseSystemMsg is on and RequestProduct started the
		// purchase; since s_lastProductId is cleared below, a second response for the same request
		// shows no dialog.
		if(AppConfig.s_bUseSystemMsg && s_lastProductId != null)
		{
			if(state == CBPURCHASE_PURCHASED)
				showMessage("IAP_PURCHASE_SUCCESSFULL_TITLE", "IAP_PURCHASE_SUCCESSFULL_CONTENT", "BUTTON_OK");
			else if(state == CBPURCHASE_FAILED || state == CBPURCHASE_NO_ACCOUNT_SET || state == CBPURCHASE_NOT_BOUGHT)
				showMessage("IAP_PURCHASE_FAILED_TITLE", "IAP_PURCHASE_FAILED_CONTENT", "BUTTON_OK");
		}
		if(responseDelegate != null)
		{
			responseDelegate.PurchaseResponse(productId, state);
		}
		s_lastProductId = null;
	}
	public static void setPurchaseFailedText(String error)
	{
		if (AppConfig.isDebugEnabled()) 
		{
			Log.d(DEBUG_TAG, "setPurchaseFailedText()");
		}
		
		if(responseDelegate != null)
		{
			responseDelegate.setPurchaseFailedText(error);
		}
	}
	/**
	 * This is a helper fuction
	 * @param title A string which must be inside your strings_iap.xml which will correspond to the title of the message
	 * @param message A string which must be inside your strings_iap.xml which will correspond to the message
	 * @param button A string which must be inside your strings_iap.xml which will correspond to the text of the button
	 */
	public static void showMessage(String title, String message, String button)
	{
		if (AppConfig.isDebugEnabled()) 
		{
			Log.d(DEBUG_TAG, "showMessage()");
		}
		String titleS = null;
		String messageS = null;
		String buttonS = null;
		//Resolve the string resources
		int i = getIdentifier(title, "string");
		if(i != 0)
		{
			titleS = new String(mainActivity.getString(i));
		}
		else
		{
			Log.e(DEBUG_TAG, "String " + title + " not found. Make sure you added strings_iap.xml in res/values folder");
		}

		i = getIdentifier(message, "string");
		if(i != 0)
		{
			messageS = new String(mainActivity.getString(i));
		}
		else
		{
			Log.e(DEBUG_TAG, "String " + message + " not found. Make sure you added strings_iap.xml in res/values folder");
		}

		i = getIdentifier(button, "string");
		if(i != 0)
		{
			buttonS = new String(mainActivity.getString(i));
		}
		else
		{
			Log.e(DEBUG_TAG, "String " + button + " not found. Make sure you added strings_iap.xml in res/values folder");
		}

		String _title = titleS;
		String _message = messageS;
		String _button = buttonS;

		if (AppConfig.isDebugEnabled()) 
		{
			Log.d(DEBUG_TAG, "showMessage() : title = " + _title);
			Log.d(DEBUG_TAG, "showMessage() : message = " + _message);
			Log.d(DEBUG_TAG, "showMessage() : button = " + _button);
		}
		
		// display the dialog in the UI thread
		mainActivity.runOnUiThread(new IAPManagerClosure(_title, _message, _button));
	}
	/**
	 * Only sets the flag: the store objects stay in place, and later calls that check
	 * s_bDisableMarket return early.
	 */
	public static void disableIAP() {
		if (AppConfig.isDebugEnabled()) 
		{
			Log.d(DEBUG_TAG, "Disabling IAP");
		}
		AppConfig.s_bDisableMarket = true;
	}
	public static void setResponseDelegate(ResponseDelegate responseDelegate_)
	{
		IAPManager.responseDelegate = responseDelegate_;
	}
	/**
	 * Resources.getIdentifier returns 0 when no resource of that name and type exists; callers
	 * here treat 0 as not found.
	 */
	public static int getIdentifier(String name,String defType)
	{
		return mainActivity.getResources().getIdentifier(name, defType, mainActivity.getPackageName());
	}
	public static String getAppPackageName()
	{
		if(mainActivity == null)
		{
			if (AppConfig.isDebugEnabled()) 
			{
				Log.d(DEBUG_TAG, "in getAppPackageName: mainActivity = null!");
			}
			return null;
		}
		else
		{
			return mainActivity.getPackageName();
		}
	}
	/**
	 * True whenever there is an active network, connected or not; unlike isConnected, it doesn't
	 * check Wi-Fi and mobile separately.
	 */
	public static boolean isNetworkAvailable()
	{
	    ConnectivityManager connectivityManager 
	          = (ConnectivityManager) mainActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	    return activeNetworkInfo != null;
	}
	public static AppConfig.IAPType getIAPType()
	{
		return AppConfig.s_iapType;
	}
	
}
