package com.zenlelor.iap;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.zenlelor.iap.samsung.helper.SamsungIapHelper;
import com.zenlelor.iap.samsung.vo.ErrorVO;
import com.zenlelor.iap.samsung.vo.InBoxVO;
import com.zenlelor.iap.samsung.vo.ItemVO;
import com.zenlelor.iap.samsung.vo.PurchaseVO;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Queue;

/**
 * Bridges IAPManager requests to SamsungIapHelper and runs one IAPAction at a time. Every path
 * that ends an action must set s_CurrentAction to null and call checkRequestQueue, or every queued
 * action waits forever. The queue, the current action and the install flag are static, so they are
 * shared by all instances.
 */
public class SamsungIAPActivity implements SamsungIapHelper.OnInitIapListener, SamsungIapHelper.OnGetInboxListListener, SamsungIapHelper.OnGetItemListListener, SamsungIapHelper.OnPurchaseFinishedListener
{
	enum RequestType
	{
		RequestType_None,
		RequestType_PurchaseProduct,
		RequestType_GetAllItems,
		RequestType_GetPurchasedItems,
	};
	
	private static final String				TAG	= SamsungIAPActivity.class.getSimpleName();

	private static final String IAP_ACTION_PARAM_KEY_ITEM_ID = "item.id";
	private static final String IAP_ACTION_PARAM_KEY_FORCE_IAP_INSTALL = "forceinstall";
	/**
	 * Each product id is a key in this file holding its state as an int.
	 */
	private static final String IAP_SAMSUNG_PREFS = "IAP_SAMSUNG";
	
	//This is the queue where all the iap request are placed. In one moment, can be handled only one request
	//If another comes before the first ends, it will be placed in this queue
	private static Queue<IAPAction> s_IAPRequestQueue = new LinkedList<IAPAction>();
	//This variable holds the current action being executed
	private static IAPAction s_CurrentAction = null;
	
	//Set while waiting for the user to install the Samsung IAP package
	private static boolean s_bWaitingForIapInstall = false;
	
	//This is the samsung item type.
	private String			mItemType			= "10";
	
	// Adapter
	private String[]						m_pIAPPrices = null;				// Prices list
	private String[]						m_pIAPProductNames = null;			// Product names
	private String[]						m_pIAPDesc = null;						// Product descriptions
	private String[]						m_pIAPIids = null;						// Iapids list
	private String						m_pIAPCurrencyUnit = null;			// Currency
	/**
	 * Indexed like m_pIAPIids: 1 means purchased, 0 not.
	 */
	private int[]							m_pProducstState = null;				// Purchase state per product
	// Iap samsung
	static private Activity						mainActivity		= null;				// Context of current activity : this
	private String				mItemGroupId		= null;				// Samsung specific
	private String					mItemId			= null;				// Samsung specific
	private SamsungIapHelper				mSamsungIapHelper	= null;				// iap samsung helper
	// Samsung satuses
	private ArrayList<ItemVO>	mItemVOList			= new ArrayList<ItemVO>();			// List of items provided by the app - are "fetched" when the app is initialized
	private ArrayList<InBoxVO>	mInboxVOList		= new ArrayList<InBoxVO>();		// List of purchased items (per user - fetched when we need to see who has what)
	
	/**
	 * Passed to SamsungIapHelper.getInstance; development builds set it to 1.
	 */
	private int mIapMode = 0;
	
	//Init function
	public void Initialize(Activity act)
	{
		if ( AppConfig.isDebugEnabled() )
		{
			Log.d( TAG, "Initialize()" );
		}
		
		// This must be set before loadPrefs, which opens SharedPreferences through it.
		mainActivity = act;
		
		mItemGroupId = AppConfig.getSetting( AppConfig.Setting.ID.SAMSUNG_GROUPID );
		// Without a group id, IAP is disabled, and the helper and arrays stay null.
		if ( mItemGroupId == null )
		{
			Log.e( TAG, "Setting not found for samsung group id.Disabling iap.." );
			IAPManager.disableIAP();
			return;
		}
		
		//Development builds use IAP mode 1
		if ( AppConfig.s_bDevelopementBuild )
		{
			mIapMode = 1;	
		}
		
		m_pIAPIids = IAPManager.getIAPList();
		// Returns before the helper is created, so mSamsungIapHelper stays null.
		if ( m_pIAPIids == null )
		{
			AppConfig.s_bDisableMarket = true;
			return;
		}
		
		// loadPrefs needs m_pIAPIids and sizes m_pProducstState from it.
		loadPrefs();
		
		//Prices, descriptions and product names are filled in when the item list is fetched from Samsung.
		//m_pIAPIids, m_pIAPPrices, m_pIAPDesc and m_pIAPProductNames always have the same number of elements.
		m_pIAPPrices = new String[m_pIAPIids.length];
		
		m_pIAPDesc = new String[m_pIAPIids.length];
		
		//The product name - updated from Samsung when the item list is fetched
		m_pIAPProductNames = new String[m_pIAPIids.length];
		
		mSamsungIapHelper = SamsungIapHelper.getInstance( mainActivity, mIapMode );
		
		// Callback when Samsung is initialized
		mSamsungIapHelper.setOnInitIapListener(this);
		
		// Callback once item list has been received
		mSamsungIapHelper.setOnGetItemListListener(this);

		// Callback once purchase report has been received to tell us what is currently purchased per customer
		mSamsungIapHelper.setOnGetInboxListListener(this);
		
		// Callback when purchase finishes
		mSamsungIapHelper.setPurchaseFinishedListener(this);
	}
	
	//Takes the next queued action, if any, and executes it.
	public void checkRequestQueue()
	{
		// Only one action is polled. The next one starts when that action ends and calls this
		// again.
		if ( ( s_IAPRequestQueue != null ) && ( !s_IAPRequestQueue.isEmpty() ) )
		{
			executeIAPAction( s_IAPRequestQueue.poll() );
		}
	}
	
	//This function is the only way this executes the requesst to iap
	public void executeIAPAction(IAPAction action)
	{
		//Check if a force redirect to iap dialog is needed
		boolean bForceIapInstall;
		// A missing key means false. A present value is cast to boolean, so it must be stored as a
		// Boolean.
		if (action.getExtraParam(IAP_ACTION_PARAM_KEY_FORCE_IAP_INSTALL) == null)
		{
			bForceIapInstall = false;
		} 
		else
		{
			bForceIapInstall = (boolean) action.getExtraParam(IAP_ACTION_PARAM_KEY_FORCE_IAP_INSTALL);
		}
		
		//If the current action is null, set it to the IapAction send as parameter to this function and make the request to iap
		if ( s_CurrentAction == null )
		{
			s_CurrentAction = action;
			switch ( s_CurrentAction.getType() )
			{
				case GetItems:
					if ( AppConfig.isDebugEnabled() )
					{
						Log.e( TAG, "Getting item list" );
					}
					startIAPCheck(bForceIapInstall);
					break;
				case Restore:
					if ( AppConfig.isDebugEnabled() )
					{
						Log.e( TAG, "Getting purchase hystory" );
					}
					startIAPCheck(bForceIapInstall);
					break;
				case Purchase:
					if ( action.getExtraParam(IAP_ACTION_PARAM_KEY_ITEM_ID) == null )
					{
						if ( AppConfig.isDebugEnabled() )
						{
							Log.e( TAG, "Purchase item: Error: No item id" );
						}
						//In this case, the purchase cannot be made .This case should not happen
						checkRequestQueue();
						break;
					}
					
					// Select item we wish to purchase
					mItemId = (String) action.getExtraParam(IAP_ACTION_PARAM_KEY_ITEM_ID);
					
					if ( AppConfig.isDebugEnabled() )
					{
						Log.e( TAG, "Purchase item: " + mItemId );
					}
					
					//Check first if there are valid product data
					if ( m_pIAPIids == null || m_pProducstState == null )
					{
						if ( AppConfig.isDebugEnabled() )
						{
							Log.e( TAG, "m_pIAPIids || m_pProducstState null.Canceling purchase" );
						}
						//If a purchase is the current action, report the failed purchase.
						if ( ( s_CurrentAction.getType() == IAPAction.Type.Purchase )
								&& ( s_CurrentAction.getExtraParam(IAP_ACTION_PARAM_KEY_ITEM_ID) != null ) )
						{
							IAPManager.PurchaseResponse( (String)s_CurrentAction.getExtraParam(IAP_ACTION_PARAM_KEY_ITEM_ID), 1 );
						}
						// We are done with this request - set it to null so we can handle the next request
						s_CurrentAction = null;
						checkRequestQueue();
						break;
					}
					
					//Get the product info about the current item being purchsaed
					boolean bAlreadyPurchased = false;
					IAPManager.IAPProductData prod = IAPManager.getProductById(mItemId);
					// Only maintained products are blocked when stored as 1. Other products can be
					// bought again.
					if ( prod.isMaintained && m_pProducstState[getProductIndex(mItemId)] == 1 )
					{
						bAlreadyPurchased = true;
					}
					
					if ( !bAlreadyPurchased )
					{
						//If item has not been purchased yet, go ahead and open iap dialog/website
						startIAPCheck(bForceIapInstall);
					}
					else
					{
						if ( AppConfig.isDebugEnabled() )
						{
							Log.w( TAG, "item " + mItemId + "owned.Canceling purchase" );
						}
						
						// we want to show an inform toast in this case
						mSamsungIapHelper.showIapDialog( mainActivity, mainActivity.getString( IAPManager.getIdentifier("in_app_purchase", "string") ),
								mainActivity.getString( IAPManager.getIdentifier("msg_item_owned", "string") ), false, null );
						
						// We canceled this request cause item is already purchased. Set the current action value to null
						s_CurrentAction = null;
						
						//Continue with the other requests after canceling this one
						checkRequestQueue();
					}
					break;
				default:
					checkRequestQueue();
					break;
			}
		}
		else
		{
			//If s_CurrentAction is not null, it means there is an action already in prog executed
			//Place the action in the queue. This queue will be processed when s_CurrentAction is null
			s_IAPRequestQueue.add( action );
		}
	}

	//Loads the locally stored purchase state of each product
	public void loadPrefs()
	{
		if ( AppConfig.isDebugEnabled() )
		{
			Log.d( TAG, "Loading IAP Purchase Data" );
		}
		
		SharedPreferences settings = mainActivity.getSharedPreferences( IAP_SAMSUNG_PREFS, Activity.MODE_PRIVATE );
		if ( settings == null || m_pIAPIids == null )
		{
			return;
		}
		
		// Allocated only once, with the length of m_pIAPIids at that time.
		if ( m_pProducstState == null )
		{
			m_pProducstState = new int[m_pIAPIids.length];
		}
		for ( int i = 0; i < m_pIAPIids.length; i++ )
		{
			// Ids never stored read as 0, not purchased.
			m_pProducstState[i] = settings.getInt( m_pIAPIids[i], 0 );
		}
	}
	
	//Stores the purchase state of each product locally
	public void savePrefs()
	{
		if ( AppConfig.isDebugEnabled() )
		{
			Log.d( TAG, "Savind IAP Purchase data" );
		}
		
		SharedPreferences settings = mainActivity.getSharedPreferences( IAP_SAMSUNG_PREFS, Activity.MODE_PRIVATE );
		if ( settings != null )
		{
			SharedPreferences.Editor spEdit = settings.edit();
			if ( m_pIAPIids != null )
			{
				for ( int i = 0; i < m_pIAPIids.length; i++ )
				{
					// m_pProducstState must have at least as many entries as m_pIAPIids.
					spEdit.putInt( m_pIAPIids[i], m_pProducstState[i] );
				}
			}
			// commit writes synchronously on the calling thread.
			spEdit.commit();
		}
	}
	
	//This is a helper function that returns the array index of the product being purchased
	private int getProductIndex( String _id )
	{
		// With ids {"a","b"}, "b" gives 1 and "c" gives -1.
		int iapId = -1;
		for ( int i = 0; i < m_pIAPIids.length; i++ )
		{
			if ( _id.equals( m_pIAPIids[i] ) )
			{
				iapId = i;
				break;
			}
		}
		return iapId;
	}
	
	void onResume()
	{
		//The Samsung IAP REDIRECTION will put the samsung activity in a wait mode
		//Once the activity is back in foreground, iap check is re-executed
		if ( s_bWaitingForIapInstall )
		{
			if ( ( mainActivity != null ) && ( mSamsungIapHelper != null ) )
			{
				//Only go on once the samsung iap is installed and valid
				if ( mSamsungIapHelper.isInstalledIapPackage( mainActivity )
						&& mSamsungIapHelper.isValidIapPackage( mainActivity ) )
				{
					//Clear the request queue and ignore what was there before.Put on new requests
					s_IAPRequestQueue.clear();
					// GetItems is queued before Restore so product data arrives first. Anything
					// queued earlier is discarded.
					IAPAction iapActionList = new IAPAction( IAPAction.Type.GetItems, null );
					IAPAction iapActionRestore = new IAPAction( IAPAction.Type.Restore, null );
					s_IAPRequestQueue.add( iapActionList );
					s_IAPRequestQueue.add( iapActionRestore );
					// Cleared so checkRequestQueue starts GetItems at once. The flag stays set
					// until the package is installed and valid, so each resume checks again.
					s_CurrentAction = null;
					checkRequestQueue();
					//Reset the flag
					s_bWaitingForIapInstall = false;
				}
			}
			else
			{
				//No activity or helper available: fail the current purchase and drop the queue
				if(( s_CurrentAction.getType() == IAPAction.Type.Purchase )
						&& ( s_CurrentAction.getExtraParam(IAP_ACTION_PARAM_KEY_ITEM_ID) != null ))
				{
					IAPManager.PurchaseResponse( (String)s_CurrentAction.getExtraParam(IAP_ACTION_PARAM_KEY_ITEM_ID), 1 );
				}
				s_CurrentAction = null;
				s_IAPRequestQueue.clear();
			}
		}
	}
	
	//Used to load a local list of purchases, to pass to IAPManager
	//Called from restoreDatabase with the local request type
	public void checkProductsState()
	{
		//Check if there are any valid product information
		if ( ( m_pIAPIids == null ) || ( m_pProducstState == null ) )
		{
			if ( AppConfig.isDebugEnabled() )
			{
				Log.e( TAG, "CheckProductsState - Local Purchase Restore failed" );
			}
			return;
		}
		
		// Iterate through the list of IAP's and restore the status. 
		for ( int i = 0; i < m_pIAPIids.length; i++ )
		{
			// Ids with no product data are skipped.
			IAPManager.IAPProductData product = IAPManager.getProductById( m_pIAPIids[i] );
			
			if ( product == null )
			{
				if ( AppConfig.isDebugEnabled() )
				{
					Log.w( TAG, "CheckProductsState - Could not get procuct for id: " + m_pIAPIids[i] );
				}
				continue;
			}
			if ( product.isMaintained && m_pProducstState[i] == 1 )
			{
				// Only maintained products stored as 1 are reported, with code 2.
				IAPManager.PurchaseResponse( m_pIAPIids[i], 2 );
			}
		}
	}
	//Requests the list of items from the server
	public void initProductInfos()
	{
		//Call executeIap function and get the list of items
		executeIAPAction( new IAPAction( IAPAction.Type.GetItems, null ) );
	}
	
	//Called from the app code
	public void restoreDatabase( IAPManager.RestoreRequestType requestType)
	{
		//A local restore only re-sends the stored purchase states
		if ( requestType == IAPManager.RestoreRequestType.LOCAL )
		{
			checkProductsState();
		}
		else
		{
			//Redirect into the samsung app so it can get the latest purchases made online
			//If requestType is set to be "RestoreRequestType.FORCED_BY_USER", we need to send
			//to startIAPCheck the value of the forceinstall parameter as TRUE
			IAPAction iapAction = new IAPAction( IAPAction.Type.Restore, null );
			// Only FORCED_BY_USER sets the force flag. Other non-LOCAL restores run without it, so
			// a missing shop just drops the action.
			if (requestType == IAPManager.RestoreRequestType.FORCED_BY_USER)
			{
				iapAction.putExtraParam(IAP_ACTION_PARAM_KEY_FORCE_IAP_INSTALL, true);
			}
			
			executeIAPAction( iapAction );
		}
	}
	
	//Called from the app code to make a purchase requested by user
	public void makeRequestPurchase(String _id)
	{
		HashMap<String, Object> iapAdditionalParams = new HashMap<String, Object>(); 
		iapAdditionalParams.put(IAP_ACTION_PARAM_KEY_ITEM_ID, _id);
		// Purchases always force the install prompt, so a missing shop ends the purchase with code
		// 0 instead of silently dropping it.
		iapAdditionalParams.put(IAP_ACTION_PARAM_KEY_FORCE_IAP_INSTALL, true);
		executeIAPAction( new IAPAction( IAPAction.Type.Purchase, iapAdditionalParams ) );
	}

	public void getPricingInfo()
	{
		if ( AppConfig.isDebugEnabled() )
		{
			Log.v( TAG, "getPricingInfo()" );
		}
		// Entries stay null until the item list has been received.
		IAPManager.setIAPPricesAndApplicationDesc(m_pIAPPrices, null);
	}
	
	//Checks the Samsung IAP package and starts the current action
	private void startIAPCheck(boolean force_iap_install)
	{
		Log.e("iaptrace", "startIAPCheck" + force_iap_install);
		
		//The current action is null  
		if ( s_CurrentAction == null )
		{
			if ( AppConfig.isDebugEnabled() )
			{
				Log.e(TAG, "No action in iapcheck");
			}
		}
		
		// Installed is checked before valid. GetItems binds the service directly. Restore and
		// Purchase first open the Samsung account activity, and continue in onActivityResult under
		// request code 2.
		if ( mSamsungIapHelper.isInstalledIapPackage( mainActivity ) )
		{
			if( mSamsungIapHelper.isValidIapPackage( mainActivity) )
			{
				//If everything is ok, send a request to the samsung server.
				switch ( s_CurrentAction.getType() )
				{
					case GetItems:
						getItemListService();
						break;
					case Restore:
					case Purchase:
						//The Samsung account has to be checked first
						mSamsungIapHelper.showProgressDialog( mainActivity );
						mSamsungIapHelper.startAccountActivity( mainActivity );
						break;
					default:
						Log.i( TAG, "ERROR! Samsung IAP. Current Request not set." );
						break;	
				}
			}
			else
			{
				//Samsung Iap service is not valid - Display dialog and cancel the current request
				mSamsungIapHelper.showIapDialog( mainActivity,
						mainActivity.getString( IAPManager.getIdentifier("in_app_purchase", "string") ),
						mainActivity.getString( IAPManager.getIdentifier("invalid_iap_package", "string") ), false, null );
				
				// If the purchase is the current action, report the failed purchase
				if ( ( s_CurrentAction.getType() == IAPAction.Type.Purchase ) 
						&& ( s_CurrentAction.getExtraParam(IAP_ACTION_PARAM_KEY_ITEM_ID)) != null )
				{
					IAPManager.PurchaseResponse( (String)s_CurrentAction.getExtraParam(IAP_ACTION_PARAM_KEY_ITEM_ID), 1 );
				}
				
				//The current action was canceled.Clear all the queue
				s_IAPRequestQueue.clear();
				s_CurrentAction = null;
				
				if ( AppConfig.isDebugEnabled() )
				{
					Log.d( TAG, "Invalid IAP Package!!" );
				}
			}
		}
		else
		{
			if ( force_iap_install )
			{
				//Notify the user the samsung shop must be installed
				mSamsungIapHelper.installIapPackage(mainActivity);
				
				if (( s_CurrentAction.getType() == IAPAction.Type.Purchase ) && ( s_CurrentAction.getExtraParam(IAP_ACTION_PARAM_KEY_ITEM_ID) != null ))
				{
					IAPManager.PurchaseResponse( (String)s_CurrentAction.getExtraParam(IAP_ACTION_PARAM_KEY_ITEM_ID), 0 );
				}
				
				s_IAPRequestQueue.clear();
				s_CurrentAction = null;
				
				// When the app resumes, check again if the shop is installed
				s_bWaitingForIapInstall = true;
			}
			else
			{
				//Shop not installed and no install forced: drop this action and go on with the queue
				s_CurrentAction = null;
				checkRequestQueue();
			}
		}
	}
	
	public void getItemListService()
	{
		SamsungIapHelper.OnIapBindListener iapBindListener = new SamsungIapHelper.OnIapBindListener()
		{
			@Override
			public void onBindIapFinished( int error_code)
			{
				if ( error_code == 0 )
				{
					//Connected to iap service provider and make a request for iap list
					mSamsungIapHelper.safeGetItemList( mainActivity,
							mItemGroupId, 1, // startNum
							15, // endNum
							mItemType );
				} 
				else
				{
					//Hide progress dialog
					mSamsungIapHelper.dismissProgressDialog();
					
					mSamsungIapHelper.showIapDialog( mainActivity,
							mainActivity.getString( IAPManager.getIdentifier("in_app_purchase", "string") ),

							mainActivity.getString( IAPManager.getIdentifier("msg_iap_service_bind_failed", "string") ), false, null );
					// We are done with this request - set it to null so we can handle the next request
					s_CurrentAction = null;
					
					checkRequestQueue();
				}
			}
		};
		mSamsungIapHelper.bindIapService( iapBindListener );
	}

	public void getItemInboxListService()
	{
		// Callback once service is bound
		SamsungIapHelper.OnIapBindListener iapBindListener = new SamsungIapHelper.OnIapBindListener()
		{
			@Override
			public void onBindIapFinished( int error_code)
			{
				if ( error_code == 0 )
				{
					// Send inbox request
					mSamsungIapHelper.safeInitIap( mainActivity );
				} 
				else
				{
					// Bind failed
					mSamsungIapHelper.dismissProgressDialog();
					
					mSamsungIapHelper.showIapDialog( mainActivity,
							mainActivity.getString( IAPManager.getIdentifier("in_app_purchase", "string") ),
							mainActivity.getString( IAPManager.getIdentifier("msg_iap_service_bind_failed", "string") ), false, null );
					
					// We are done with this request - set it to null so we can handle the next request
					s_CurrentAction = null;
					
					checkRequestQueue();
				}
			}
		};
		// Bind iap Service
		mSamsungIapHelper.bindIapService( iapBindListener );
	}

	public void bindIapService()
	{
		// Callback once service is bound
		SamsungIapHelper.OnIapBindListener iapBindListener = new SamsungIapHelper.OnIapBindListener()
		{
			@Override
			public void onBindIapFinished( int error_code)
			{
				if ( error_code == 0 )
				{
					// Send initIAP request to service	
					mSamsungIapHelper.safeInitIap( mainActivity );
				} 
				else
				{
					// Bind failed
					mSamsungIapHelper.dismissProgressDialog();
					
					mSamsungIapHelper.showIapDialog( mainActivity,
							mainActivity.getString( IAPManager.getIdentifier("in_app_purchase", "string") ),
							mainActivity.getString( IAPManager.getIdentifier("msg_iap_service_bind_failed", "string") ), false, null );
					// We are done with this request - set it to null so we can handle the next request
					s_CurrentAction = null;
					
					checkRequestQueue();
				}
			}
		};
		// Bind iap Service
		mSamsungIapHelper.bindIapService( iapBindListener );
	}
	
	public void onActivityResult(int _requestCode, int _resultCode, Intent _intent)
	{
		switch ( _requestCode )
		{
			// Request code 2 is the account check. -1 is Activity.RESULT_OK and 0 is
			// Activity.RESULT_CANCELED.
			case 2:
				// result to request for confirmation of certification in samsung account
				if ( -1 == _resultCode )
				{
					// if authentication succeeded, continue with the current action
					switch ( s_CurrentAction.getType() )
					{
						case GetItems:
							// Send initIAP request to service
							mSamsungIapHelper.safeInitIap( mainActivity );
							break;
						case Restore:
							// Get inventory
							getItemInboxListService();
							break;
						case Purchase:
							// Semd new purchase
							bindIapService();
							break;
						default:
							Log.i( TAG,"Error! Current Request not set!" );
							break;
					}
				} 
				else if ( 0 == _resultCode )
				{
					// if authentication is failed
					mSamsungIapHelper.dismissProgressDialog();
					
					mSamsungIapHelper.showIapDialog( mainActivity,
							mainActivity.getString( IAPManager.getIdentifier("dlg_title_samsungaccount_authentication", "string") ),
							mainActivity.getString( IAPManager.getIdentifier("msg_authentication_has_been_cancelled", "string") ), false, null );
					
					if ( s_CurrentAction.getType() == IAPAction.Type.Purchase )
					{
						// Purchase item
						IAPManager.PurchaseResponse( mItemId, 1 );
					}
					// We are done with this request - set it to null so we can handle the next request
					s_CurrentAction = null;
					checkRequestQueue();
				}
				break;
			// Request code 1 is the payment result.
			case 1:
				// result to request for payment
				if ( null != _intent )
				{
					Bundle extras = _intent.getExtras();
					String ITEM_ID = "";
					String THIRD_PARTY_NAME = "";
					int STATUS_CODE = 1;
					String ERROR_STRING = "";
					if ( null != extras )
					{
						THIRD_PARTY_NAME = extras.getString( "THIRD_PARTY_NAME" );
						STATUS_CODE = extras.getInt( "STATUS_CODE" );
						ERROR_STRING = extras.getString( "ERROR_STRING" );
						ITEM_ID = extras.getString( "ITEM_ID" );
						if ( AppConfig.isDebugEnabled() )
						{
							Log.i( TAG, "Extras is: " + extras.toString() );
							Log.i( TAG, "3rdParty Name : " + THIRD_PARTY_NAME +
										"\nItemId        : " + ITEM_ID +
										"\nStatusCode    : " + STATUS_CODE +
										"\nerrorString   : " + ERROR_STRING );
						}
					} 
					else
					{
						mSamsungIapHelper.showIapDialog( mainActivity,
								mainActivity.getString( IAPManager.getIdentifier("dlg_title_payment_error", "string") ),
								mainActivity.getString( IAPManager.getIdentifier("msg_payment_was_not_processed_successfully", "string") ), false, null );
						
						if ( s_CurrentAction != null && s_CurrentAction.getType() ==  IAPAction.Type.Purchase )
						{
							IAPManager.PurchaseResponse( mItemId, 1 );
						}
						s_CurrentAction = null;
						checkRequestQueue();
						break;
					}

					// This is the only path to verification. s_CurrentAction is not cleared here,
					// so the action stays current while the purchase result is verified.
					if ( -1 == _resultCode )
					{
						if ( STATUS_CODE == 0 )
						{
							// if payment succeeded
							PurchaseVO m_PurchaseVO = new PurchaseVO( extras.getString( "RESULT_OBJECT" ) );

							mSamsungIapHelper.verifyPurchaseResult( mainActivity, m_PurchaseVO );
						} else
						{
							// if payment failed
							mSamsungIapHelper.showIapDialog( mainActivity,
									mainActivity.getString( IAPManager.getIdentifier("dlg_title_payment_error", "string") ),
									ERROR_STRING, false, null );
							
							if ( s_CurrentAction.getType() ==  IAPAction.Type.Purchase )
							{
								IAPManager.PurchaseResponse( mItemId, 1 );
							}
							
							s_CurrentAction = null;
							checkRequestQueue();
						}
					} 
					else if ( 0 == _resultCode )
					{
						mSamsungIapHelper.showIapDialog( mainActivity,
								mainActivity.getString( IAPManager.getIdentifier("dlg_title_payment_cancelled", "string") ),
								mainActivity.getString( IAPManager.getIdentifier("dlg_msg_payment_cancelled", "string") ), false, null );
						
						if ( s_CurrentAction.getType() ==  IAPAction.Type.Purchase )
						{
							// A cancelled payment is reported with 0, a failed one with 1.
							IAPManager.PurchaseResponse( mItemId, 0 );	
						}
						
						s_CurrentAction = null;
						checkRequestQueue();
					}
				}
				break;
			default:
				break;
		}
	}
	
	@Override
	public void onSucceedInitIap()
	{
		mSamsungIapHelper.dismissProgressDialog();
		if ( AppConfig.isDebugEnabled() )
		{
			Log.d( TAG, "onSucceedInitIap with m_nCurrentAction.type = " + s_CurrentAction.getType() +
					" & mItemGroupId = " + mItemGroupId + " & mItemId = " + mItemId);
		}
		switch ( s_CurrentAction.getType() )
		{
			case GetItems:
				//Nothing to do here
				break;
			case Restore:
				// Send the request to the inbox
				Date d = new Date();
				// Today's date, formatted as an eight-digit yyyyMMdd string, is the end of the
				// inbox range.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
				String today = sdf.format(d);
				
				mSamsungIapHelper.safeGetItemInboxTask(
						mainActivity,
						mItemGroupId, 
						1, 
						15, 
						"20130101", 
						today);
				break;
			case Purchase:
				//Make a new purchase
				mSamsungIapHelper.startPurchase( mainActivity, 1, mItemGroupId, mItemId );
				
				break;
			default:
				Log.i( TAG, "Error! Current Request not set!" );
				break;
		}
	}

	@Override
	public void OnFinishedGetInboxList(boolean _result, ErrorVO error, ArrayList<InBoxVO> _inboxList)
	{
		if ( AppConfig.isDebugEnabled() )
		{
			Log.i( TAG, "getInboxList has finished successfully" );
		}
		
		mSamsungIapHelper.dismissProgressDialog();
		if ( _result )
		{
			if ( error.getErrorCode() == 0 )
			{
				IAPManager.onRestoreSucceded();
				// The inbox list is replaced, not merged.
				mInboxVOList.clear();
				mInboxVOList.addAll( _inboxList );
				//Send info to IAPManager
				sendPurchaseInfoToApp();
				
				s_CurrentAction = null;
				checkRequestQueue();
			} 
			else
			{
				// if request to inbox failed
				mSamsungIapHelper.showIapDialog(
						mainActivity,
						mainActivity.getString( IAPManager.getIdentifier("in_app_purchase", "string") ),
						mainActivity.getString( IAPManager.getIdentifier("msg_failed_to_load_list_of_purchase", "string") )
									+ "\n\n" + error.getErrorString(), false, null );
				
				s_CurrentAction = null;
				checkRequestQueue();
			}
		} 
		else
		{
			// if request failed
			mSamsungIapHelper.showIapDialog( mainActivity,
					mainActivity.getString( IAPManager.getIdentifier("in_app_purchase", "string") ),
					mainActivity.getString( IAPManager.getIdentifier("msg_failed_to_load_list_of_purchase", "string") ), false, null );
			
			s_CurrentAction = null;
			checkRequestQueue();
		}
	}

	@Override
	public void onFinishedGetItemList(boolean _result, ErrorVO error, ArrayList<ItemVO> _itemList)
	{
		mSamsungIapHelper.dismissProgressDialog();

		if ( _result )
		{
			if ( error.getErrorCode() == 0 )
			{
				// The item list is replaced, not merged.
				mItemVOList.clear();
				mItemVOList.addAll(_itemList);

				// send info to app, sets iapProduct object data
				sendProductInfoToApp();
				s_CurrentAction = null;
				
				checkRequestQueue();
			} 
			else
			{
				// if request failed
				mSamsungIapHelper.showIapDialog(
						mainActivity,
						mainActivity.getString( IAPManager.getIdentifier("in_app_purchase", "string") ),
						mainActivity.getString( IAPManager.getIdentifier("msg_failed_to_load_list_of_product", "string") )
								+ "\n\n" + error.getErrorString(), false, null );
				
				s_CurrentAction = null;
				
				checkRequestQueue();
			}
		} 
		else
		{
			// if request failed
			mSamsungIapHelper.showIapDialog( mainActivity,
					mainActivity.getString( IAPManager.getIdentifier("in_app_purchase", "string") ),
					mainActivity.getString( IAPManager.getIdentifier("msg_failed_to_load_list_of_product", "string") ), false, null );
			
			s_CurrentAction = null;
			
			checkRequestQueue();
		}
	}

	@Override
	public void OnFinishedPurchase(boolean success, String _id)
	{
		//Store the new purchase state locally
		int iapId = getProductIndex( _id );
		// getProductIndex returns -1 for an unknown id, so such ids are reported without being
		// stored.
		if ( ( iapId >= 0 ) && ( iapId < m_pProducstState.length ) )
		{
			m_pProducstState[getProductIndex( _id )] = success ? 1 : 0;
			savePrefs();
		}
		
		// Code 2 is reported on success and 1 on failure. The local state is saved before the
		// report.
		int purchaseResponseCode = success ? 2 : 1;
		IAPManager.PurchaseResponse( _id, purchaseResponseCode );
		s_CurrentAction = null;
		
		checkRequestQueue();
	}
	
	private void sendProductInfoToApp()
	{
		for ( int i = 0; i < mItemVOList.size(); i++ )
		{
			ItemVO currentItemVO = mItemVOList.get( i );
			if ( currentItemVO != null )
			{
				int foundID = -1;
				IAPManager.IAPProductData product = null;
				for ( int k = 0; k < IAPManager.getProducts().size(); k++ )
				{
					// Ids match case-insensitively. foundID indexes IAPManager.getProducts() and
					// is then used on arrays sized from getIAPList, so both lists must share order
					// and length.
					if ( IAPManager.getProducts().get( k ).id.equalsIgnoreCase( currentItemVO.getItemId() ) )
					{
						foundID = k;
						product = IAPManager.getProducts().get( k );
						break;
					}
				}
				if ( product == null )
				{
					Log.i( TAG, "Serious error in Samsung IAP! IAP Id's are not what we expected!" );
					// Returning here skips setAllIAPProductDetails for every item, including the
					// ones already matched.
					return;
				}
				
				// The currency is taken from the first item that sets it; later items do not
				// change it.
				if ( m_pIAPCurrencyUnit == null )
				{
					m_pIAPCurrencyUnit = currentItemVO.getCurrencyUnit();
				}
				
				product.description = currentItemVO.getItemDesc();
				product.price = currentItemVO.getItemPrice().toString();
				product.title = currentItemVO.getItemName();
				
				// initialize the values
				m_pIAPPrices[foundID] = product.price;
				m_pIAPDesc[foundID] = product.description;
				m_pIAPProductNames[foundID] = product.title;
			}
		}
		
		//Now load actual item info into the application code
		IAPManager.setAllIAPProductDetails(m_pIAPIids, IAPManager.getIAPLocalIds(), m_pIAPPrices, m_pIAPProductNames, m_pIAPDesc, m_pIAPCurrencyUnit, null);
	}
	
	//Send to IAPManager all the purchases made by the customer in the past
	private void sendPurchaseInfoToApp()
	{
		//First set all the products to not purchased.
		//only the purchases available in the DB are set to purchased
		for (int i = 0; i < m_pProducstState.length; i++ )
		{
			m_pProducstState[i] = 0;
		}

		//Now go over the list of iaps and get the ones that are purchased
		for ( int i = 0; i < IAPManager.getProducts().size(); i++ )
		{
			//Check only the products marked for maintainence
			IAPManager.IAPProductData product = (IAPManager.IAPProductData) IAPManager.getProducts().get(i);
			if ( product.isMaintained )	
			{
				//Get all the inbox items and see if something is bought and is maintained.
				boolean isProductInInboxList = false;
				for ( int j = 0; j < mInboxVOList.size(); j++ )
				{
					//If the product being checked is maintained and is in the list of 
					//products being part of the iap list managed by this iap ..
					//set its state to PURCHASED
					if ( mInboxVOList.get( j ).getItemId().equalsIgnoreCase( product.id ) )
					{
						isProductInInboxList = true;
						//break from the loop as there is no need to check it further
						break;
					}
				}
				
				//Store the state found in the inbox
				int productIndex = getProductIndex(product.id);
				if ((productIndex >= 0) && (productIndex < m_pProducstState.length))
				{
					m_pProducstState[productIndex] = (isProductInInboxList ? 1 : 0);	
				}
				
				if ( isProductInInboxList )
				{
					IAPManager.PurchaseResponse( product.id, 2 );
				}
			}
		}
		
		savePrefs();
	}
	
	//Stops the running task and releases the cached data
	public void Cleanup()
	{
		// The helper is null if Initialize returned early.
		if (mSamsungIapHelper != null)
		{
			mSamsungIapHelper.stopRunningTask();	
		}
		m_pProducstState = null;
		mainActivity = null;									//Context of current activity : this
		m_pIAPPrices = null;						// Prices list
		m_pIAPProductNames = null;				// Product names
		m_pIAPDesc = null;							// Product descriptions
		m_pIAPIids = null;						// Iapids list
		m_pIAPCurrencyUnit = null;				// Currency
		mItemVOList.clear();			// List of items provided by the app - are "fetched" when the app is initialized
		mInboxVOList.clear();			// List of purchased items (per user - fetched when we need to see who has what)
		s_bWaitingForIapInstall = false;
	}
}
