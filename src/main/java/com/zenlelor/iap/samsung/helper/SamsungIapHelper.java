/*
 * Works with Samsung's in-app purchase app: it checks that the app is installed and signed as
 * expected, binds its service, and calls it for init, item list and inbox. The service calls run
 * on a background thread through runTask. Each result is posted back through mHandler to the main
 * thread and its listener. A purchase goes through startPurchase, which records the item id, then
 * the payment screen's result, then verifyPurchaseResult, which checks that id. bindIapService
 * must have connected before the safe calls; otherwise the call on the null connector throws, and
 * the task ends with IAP_ERROR_COMMON. One shared instance is kept per mode, and stopRunningTask
 * tears down the thread, the binding and the dialog.
 */
package com.zenlelor.iap.samsung.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.sec.android.iap.IAPConnector;
import com.zenlelor.iap.IAPManager;
import com.zenlelor.iap.samsung.vo.ErrorVO;
import com.zenlelor.iap.samsung.vo.InBoxVO;
import com.zenlelor.iap.samsung.vo.ItemVO;
import com.zenlelor.iap.samsung.vo.PurchaseVO;

import java.util.ArrayList;

/**
 * The game's client for Samsung's in-app purchase service, the Samsung IAP app: its package is checked, its
 * service bound by intent and its account and payment screens started for results. Every request ends in its
 * listener, on the main thread, failures included.
 */
public class SamsungIapHelper
{
	private static final String TAG = SamsungIapHelper.class.getSimpleName();

	/**
	 * Used as the service intent's package, the account and payment components' package, and in
	 * the Samsung Apps detail URI.
	 */
	public static final String IAP_PACKAGE_NAME = "com.sec.android.iap";
	private static final String IAP_SERVICE_NAME = "com.sec.android.iap.service.iapService";
	private static final String ACCOUNT_ACTIVITY_NAME = "com.sec.android.iap.activity.AccountActivity";
	private static final String PAYMENT_ACTIVITY_NAME = "com.sec.android.iap.activity.PaymentMethodListActivity";
	private static final String IAP_PRODUCT_DETAIL_URI = "samsungapps://ProductDetail/" + IAP_PACKAGE_NAME;

	/** The hash of the certificate the genuine Samsung IAP app is signed with. */
	private static final int IAP_SIGNATURE_HASHCODE = 0x7a7eaf4b;

	/** The request code SamsungIAPActivity expects for the account screen; the payment screen's is given. */
	public static final int REQUEST_CODE_IS_ACCOUNT_CERTIFICATION = 2;

	private static final int IAP_ERROR_NONE = 0;
	/**
	 * safeInitIap answers this status with the upgrade dialog.
	 */
	private static final int IAP_ERROR_NEED_APP_UPGRADE = -1001;
	/**
	 * Used for local failures: a failed bind, an exception in a service call, or a result bundle
	 * without STATUS_CODE.
	 */
	private static final int IAP_ERROR_COMMON = -1002;

	public interface OnInitIapListener
	{
		void onSucceedInitIap();
	}

	public interface OnGetItemListListener
	{
		void onFinishedGetItemList( boolean _result, ErrorVO _error, ArrayList<ItemVO> _itemList );
	}

	public interface OnGetInboxListListener
	{
		void OnFinishedGetInboxList( boolean _result, ErrorVO _error, ArrayList<InBoxVO> _inboxList );
	}

	public interface OnPurchaseFinishedListener
	{
		void OnFinishedPurchase( boolean _success, String _itemId );
	}

	public interface OnIapBindListener
	{
		void onBindIapFinished( int _errorCode );
	}

	/**
	 * Replaced when a different mode is asked for. The new instance starts without the old one's
	 * listeners, connector or binding.
	 */
	private static SamsungIapHelper mInstance = null;

	private final Context mContext;
	private final int mMode;
	private final Handler mHandler;
	private IAPConnector mIapConnector = null;
	private ServiceConnection mServiceConn = null;
	private ProgressDialog mProgressDialog = null;
	/**
	 * The thread whose result is still wanted; runTask and the posted callback compare against it.
	 */
	private Thread mRunningTask = null;
	/**
	 * Set by startPurchase; checked and cleared by verifyPurchaseResult.
	 */
	private String mPurchasingItemId = null;

	private OnInitIapListener mOnInitIapListener = null;
	private OnGetItemListListener mOnGetItemListListener = null;
	private OnGetInboxListListener mOnGetInboxListListener = null;
	private OnPurchaseFinishedListener mOnPurchaseFinishedListener = null;

	private SamsungIapHelper( Context _context, int _mode )
	{
		// The application context keeps the static instance from holding the activity; binding and
		// unbinding both use it.
		mContext = _context.getApplicationContext();
		mMode = _mode;
		mHandler = new Handler( _context.getMainLooper() );
	}

	/**
	 * @param _mode 0 for commercial purchases, 1 for the service's test mode
	 */
	public static SamsungIapHelper getInstance( Activity _activity, int _mode )
	{
		if ( mInstance == null || mInstance.mMode != _mode )
		{
			mInstance = new SamsungIapHelper( _activity, _mode );
		}
		return mInstance;
	}

	public void setOnInitIapListener( OnInitIapListener _listener )
	{
		mOnInitIapListener = _listener;
	}

	public void setOnGetItemListListener( OnGetItemListListener _listener )
	{
		mOnGetItemListListener = _listener;
	}

	public void setOnGetInboxListListener( OnGetInboxListListener _listener )
	{
		mOnGetInboxListListener = _listener;
	}

	public void setPurchaseFinishedListener( OnPurchaseFinishedListener _listener )
	{
		mOnPurchaseFinishedListener = _listener;
	}

	public boolean isInstalledIapPackage( Context _context )
	{
		try
		{
			// Throws NameNotFoundException when the package is absent, which gives false.
			_context.getPackageManager().getApplicationInfo( IAP_PACKAGE_NAME, 0 );
			return true;
		}
		catch ( PackageManager.NameNotFoundException e )
		{
			return false;
		}
	}

	public boolean isValidIapPackage( Context _context )
	{
		try
		{
			PackageInfo info = _context.getPackageManager().getPackageInfo( IAP_PACKAGE_NAME,
					PackageManager.GET_SIGNATURES );
			// Only the first signature is compared. The result is true only when the package
			// exists, has at least one signature and that signature's hash equals the constant.
			return info.signatures != null && info.signatures.length > 0
					&& info.signatures[0].hashCode() == IAP_SIGNATURE_HASHCODE;
		}
		catch ( PackageManager.NameNotFoundException e )
		{
			return false;
		}
	}

	/** Tells the user the Samsung IAP app is needed, and opens its page in Samsung Apps on OK. */
	public void installIapPackage( final Activity _activity )
	{
		showIapDialog( _activity, string( _activity, "in_app_purchase" ), string( _activity, "msg_iap_is_not_installed" ),
				false, new Runnable()
				{
					public void run()
					{
						openUri( _activity, IAP_PRODUCT_DETAIL_URI );
					}
				} );
	}

	public void showIapDialog( final Activity _activity, final String _title, final String _message,
			final boolean _finishActivity, final Runnable _onOk )
	{
		// Posted to the main looper, so the method may be called from any thread.
		mHandler.post( new Runnable()
		{
			public void run()
			{
				new AlertDialog.Builder( _activity ).setTitle( _title ).setMessage( _message )
						.setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener()
						{
							public void onClick( DialogInterface _dialog, int _which )
							{
								// The order is: dismiss, run _onOk, then finish the activity if
								// asked. Because the dialog is not cancelable, only OK closes it.
								_dialog.dismiss();
								if ( _onOk != null )
								{
									_onOk.run();
								}
								if ( _finishActivity )
								{
									_activity.finish();
								}
							}
						} ).setCancelable( false ).show();
			}
		} );
	}

	public void showProgressDialog( final Activity _activity )
	{
		mHandler.post( new Runnable()
		{
			public void run()
			{
				// The previous dialog is closed first, so only one shows and its reference is not
				// lost.
				dismissProgressDialog();
				mProgressDialog = ProgressDialog.show( _activity, "", string( _activity, "waiting_ing" ), true );
			}
		} );
	}

	/**
	 * Runs on the calling thread, unlike showProgressDialog, which goes through mHandler.
	 */
	public void dismissProgressDialog()
	{
		if ( mProgressDialog != null && mProgressDialog.isShowing() )
		{
			mProgressDialog.dismiss();
		}
		mProgressDialog = null;
	}

	/** Starts the Samsung account screen, whose result comes with request code 2. */
	public void startAccountActivity( Activity _activity )
	{
		Intent intent = new Intent();
		intent.setComponent( new ComponentName( IAP_PACKAGE_NAME, ACCOUNT_ACTIVITY_NAME ) );
		_activity.startActivityForResult( intent, REQUEST_CODE_IS_ACCOUNT_CERTIFICATION );
	}

	/** Starts the payment screen for the item; its result comes with the request code. */
	public void startPurchase( Activity _activity, int _requestCode, String _itemGroupId, String _itemId )
	{
		// Remembered so the payment result can be matched to the item whose payment was started.
		mPurchasingItemId = _itemId;
		Bundle bundle = new Bundle();
		// Extras the payment screen reads: the calling package, the group and the item.
		bundle.putString( "THIRD_PARTY_NAME", _activity.getPackageName() );
		bundle.putString( "ITEM_GROUP_ID", _itemGroupId );
		bundle.putString( "ITEM_ID", _itemId );
		Intent intent = new Intent();
		intent.setComponent( new ComponentName( IAP_PACKAGE_NAME, PAYMENT_ACTIVITY_NAME ) );
		intent.putExtras( bundle );
		_activity.startActivityForResult( intent, _requestCode );
	}

	/** Binds the Samsung IAP service; the listener hears 0 once it is connected, an error code otherwise. */
	public void bindIapService( final OnIapBindListener _listener )
	{
		// Already connected: success is reported at once on the calling thread and no new binding
		// is made.
		if ( mIapConnector != null )
		{
			_listener.onBindIapFinished( IAP_ERROR_NONE );
			return;
		}
		mServiceConn = new ServiceConnection()
		{
			public void onServiceConnected( ComponentName _name, IBinder _service )
			{
				// asInterface can give null, which is reported as IAP_ERROR_COMMON.
				mIapConnector = IAPConnector.Stub.asInterface( _service );
				_listener.onBindIapFinished( mIapConnector != null ? IAP_ERROR_NONE : IAP_ERROR_COMMON );
			}

			public void onServiceDisconnected( ComponentName _name )
			{
				// With the connector gone, the next bindIapService binds again.
				mIapConnector = null;
			}
		};
		Intent intent = new Intent( IAP_SERVICE_NAME );
		// The package makes the action intent resolve only inside the Samsung IAP app.
		intent.setPackage( IAP_PACKAGE_NAME );
		boolean bound;
		try
		{
			// bindService can throw SecurityException; that is treated like a refused bind.
			bound = mContext.bindService( intent, mServiceConn, Context.BIND_AUTO_CREATE );
		}
		catch ( SecurityException e )
		{
			bound = false;
		}
		if ( !bound )
		{
			// The connection is dropped, and the listener hears the error synchronously on the
			// calling thread.
			mServiceConn = null;
			_listener.onBindIapFinished( IAP_ERROR_COMMON );
		}
	}

	/** Initialises the service; on success the init listener hears it, otherwise the user is told. */
	public void safeInitIap( final Activity _activity )
	{
		runTask( new Task()
		{
			public Bundle call() throws Exception
			{
				return mIapConnector.init( mMode );
			}

			public void done( ErrorVO _error, Bundle _result )
			{
				if ( _error.getErrorCode() == IAP_ERROR_NONE )
				{
					if ( mOnInitIapListener != null )
					{
						mOnInitIapListener.onSucceedInitIap();
					}
				}
				else if ( _error.getErrorCode() == IAP_ERROR_NEED_APP_UPGRADE )
				{
					// The service's result bundle carries the upgrade URL, which is opened when
					// the user presses OK.
					final String upgradeUrl = _result.getString( "IAP_UPGRADE_URL" );
					showIapDialog( _activity, string( _activity, "in_app_purchase" ),
							string( _activity, "msg_iap_upgrade_is_requred" ), false, new Runnable()
							{
								public void run()
								{
									openUri( _activity, upgradeUrl );
								}
							} );
				}
				else
				{
					// Only this failure branch closes the progress dialog.
					dismissProgressDialog();
					showIapDialog( _activity, string( _activity, "in_app_purchase" ),
							string( _activity, "msg_failed_to_initialize_iap" ) + "\n\n" + _error.getErrorString(),
							false, null );
				}
			}
		} );
	}

	public void safeGetItemList( Activity _activity, final String _itemGroupId, final int _startNum,
			final int _endNum, final String _itemType )
	{
		runTask( new Task()
		{
			public Bundle call() throws Exception
			{
				return mIapConnector.getItemList( mMode, mContext.getPackageName(), _itemGroupId, _startNum,
						_endNum, _itemType );
			}

			public void done( ErrorVO _error, Bundle _result )
			{
				// The list is empty rather than null on failure. The flag is _result != null, so a
				// returned bundle with a nonzero STATUS_CODE gives true, and the code is then in
				// _error.
				ArrayList<ItemVO> items = new ArrayList<ItemVO>();
				for ( String json : results( _result ) )
				{
					items.add( new ItemVO( json ) );
				}
				if ( mOnGetItemListListener != null )
				{
					mOnGetItemListListener.onFinishedGetItemList( _result != null, _error, items );
				}
			}
		} );
	}

	public void safeGetItemInboxTask( Activity _activity, final String _itemGroupId, final int _startNum,
			final int _endNum, final String _startDate, final String _endDate )
	{
		runTask( new Task()
		{
			public Bundle call() throws Exception
			{
				// Unlike getItemList, the inbox call passes no mode.
				return mIapConnector.getItemsInbox( mContext.getPackageName(), _itemGroupId, _startNum, _endNum,
						_startDate, _endDate );
			}

			public void done( ErrorVO _error, Bundle _result )
			{
				ArrayList<InBoxVO> inbox = new ArrayList<InBoxVO>();
				for ( String json : results( _result ) )
				{
					inbox.add( new InBoxVO( json ) );
				}
				if ( mOnGetInboxListListener != null )
				{
					mOnGetInboxListListener.OnFinishedGetInboxList( _result != null, _error, inbox );
				}
			}
		} );
	}

	/** A payment is valid when it has a payment id and is for the item whose payment was started. */
	public void verifyPurchaseResult( Activity _activity, PurchaseVO _purchaseVO )
	{
		dismissProgressDialog();
		String paymentId = _purchaseVO.getPaymentId();
		// For example, a payment started for "item_a" is valid when the result has item id
		// "item_a" and payment id "P1". An empty payment id, or the item id "item_b", makes it
		// invalid.
		boolean valid = paymentId != null && paymentId.length() > 0 && _purchaseVO.getItemId() != null
				&& _purchaseVO.getItemId().equals( mPurchasingItemId );
		if ( valid )
		{
			showIapDialog( _activity, string( _activity, "dlg_title_payment_success" ),
					string( _activity, "dlg_msg_payment_success" ), false, null );
		}
		else
		{
			showIapDialog( _activity, string( _activity, "in_app_purchase" ), string( _activity, "msg_invalid_purchase" ),
					false, null );
		}
		// Cleared before the listener runs, so a second result for the same payment fails the
		// check.
		mPurchasingItemId = null;
		if ( mOnPurchaseFinishedListener != null )
		{
			mOnPurchaseFinishedListener.OnFinishedPurchase( valid, _purchaseVO.getItemId() );
		}
	}

	/** Stops the request in progress (its listener is not called) and unbinds the service. */
	public void stopRunningTask()
	{
		if ( mRunningTask != null )
		{
			// The thread's result is dropped when it is posted, because mRunningTask no longer
			// refers to it.
			mRunningTask.interrupt();
			mRunningTask = null;
		}
		if ( mServiceConn != null )
		{
			mContext.unbindService( mServiceConn );
			mServiceConn = null;
		}
		// Cleared even without a binding, so the next bindIapService binds again.
		mIapConnector = null;
		dismissProgressDialog();
	}

	private interface Task
	{
		Bundle call() throws Exception;

		void done( ErrorVO _error, Bundle _result );
	}

	/** Calls the service off the main thread, then ends the task on the main thread with its status. */
	private void runTask( final Task _task )
	{
		// Only one task's result is delivered at a time: starting a new task replaces
		// mRunningTask, and the older task's result is discarded.
		Thread thread = new Thread( TAG )
		{
			public void run()
			{
				final Thread self = this;
				Bundle result;
				ErrorVO error;
				try
				{
					result = _task.call();
					// A missing STATUS_CODE gives IAP_ERROR_COMMON. A null bundle throws here and
					// takes the catch path.
					error = new ErrorVO( result.getInt( "STATUS_CODE", IAP_ERROR_COMMON ), result.getString( "ERROR_STRING" ) );
				}
				catch ( Exception e )
				{
					Log.e( TAG, "IAP service request failed", e );
					// On failure, done receives a null bundle and IAP_ERROR_COMMON with the
					// exception text.
					result = null;
					error = new ErrorVO( IAP_ERROR_COMMON, e.toString() );
				}
				final Bundle finalResult = result;
				final ErrorVO finalError = error;
				mHandler.post( new Runnable()
				{
					public void run()
					{
						// This identity check drops results from tasks that were replaced or
						// stopped; done therefore runs at most once per task.
						if ( mRunningTask == self )
						{
							mRunningTask = null;
							_task.done( finalError, finalResult );
						}
					}
				} );
			}
		};
		// Set before start, so the posted check always sees this thread unless a later call has
		// replaced it.
		mRunningTask = thread;
		thread.start();
	}

	private static ArrayList<String> results( Bundle _result )
	{
		// A null bundle or a missing RESULT_LIST gives an empty list, so the callers loop without
		// null checks.
		ArrayList<String> list = _result == null ? null : _result.getStringArrayList( "RESULT_LIST" );
		return list == null ? new ArrayList<String>() : list;
	}

	private static String string( Activity _activity, String _name )
	{
		// Looks up the string resource by name through IAPManager.getIdentifier.
		return _activity.getString( IAPManager.getIdentifier( _name, "string" ) );
	}

	private static void openUri( Activity _activity, String _uri )
	{
		Intent intent = new Intent( Intent.ACTION_VIEW, Uri.parse( _uri ) );
		// NEW_TASK starts the viewer in its own task.
		intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
		_activity.startActivity( intent );
	}
}
