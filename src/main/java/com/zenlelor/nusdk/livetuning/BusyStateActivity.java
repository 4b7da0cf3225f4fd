/*
 * Drives a full-screen progress screen for an update flow that checks, downloads and installs
 * content. It exposes the screen through static methods, so other code can steer it without
 * holding the activity. Callers store texts, orientation and a table of view IDs with init, then
 * startBusyActivity launches the screen, and onCreate finds each configured view and caches it in
 * a static field. Later calls such as startProgress, setMaxProgress, increment,
 * startChooseLocation, complete, incomplete and cancel post work to one shared Handler, which
 * switches visibility and text and reports state and progress to LiveTuningUpdateManager.listener.
 * Button clicks and the back key report back through the volatile flags and the BusyStateListener,
 * and stop drops the cached views and finishes the activity.
 */
package com.zenlelor.nusdk.livetuning;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenlelor.nusdk.core.NuCore;
import com.zenlelor.util.LocalizedString.LocalizedStringManager;
import com.zenlelor.util.log.UtilLog;
import com.zenlelor.util.notification.NotificationUtil;

/**
 * All state is static, so only one busy screen is tracked at a time; a second instance would
 * overwrite busyActivity and the cached views in its own onCreate.
 */
public class BusyStateActivity extends Activity{
	
	/**
	 * Holds the layout and view resource IDs for the busy screen; onCreate reads them to set the
	 * content view and find each widget, and an ID that finds no view, or a view of the wrong
	 * type, leaves the matching widget null.
	 */
	public static class BusyStateConfigInfo 
	{		
		private int BS_LAYOUT					=	0;
		private int BS_TITLE					=	0;
		private int BS_ICON						=	0;
		private int BS_INFO_TEXT				=	0;
		private int BS_PROGRESS					=	0;
		private int BS_INSTALL_LAYOUT			=	0;
		private int BS_BUTTON_INTERNAL			=	0;
		private int BS_BUTTON_EXTERNAL			=	0;
		private int BS_BUTTON_CONFIRM			=	0;
		private int BS_PROGRESS_TEXT			=	0;
		private int BS_ACTION_TEXT				=	0;
		
		/**
		 * Arguments are not in field order: the image view ID comes sixth, after the progress text
		 * ID, and the three button IDs come last.
		 */
		public BusyStateConfigInfo(
				int mainLayoutID, int titleTextViewID, int infoTextViewID, int actionTextViewID, int progressTextViewID, int imageViewID, int progressBarID, int installLinearLayoutID, int installInternalButtonID, int installExternalButtonID, int confirmButtonID)
		{
			this.BS_LAYOUT					=	mainLayoutID;
			this.BS_TITLE					=	titleTextViewID;
			this.BS_ICON					=	imageViewID;
			this.BS_INFO_TEXT				=	infoTextViewID;
			this.BS_PROGRESS				=	progressBarID;
			this.BS_INSTALL_LAYOUT			=	installLinearLayoutID;		
			this.BS_BUTTON_INTERNAL			=	installInternalButtonID;
			this.BS_BUTTON_EXTERNAL			=	installExternalButtonID;	
			this.BS_BUTTON_CONFIRM			=	confirmButtonID;
			this.BS_PROGRESS_TEXT			=	progressTextViewID;
			this.BS_ACTION_TEXT				=	actionTextViewID;	
		}		
	}
	
	/**
	 * Null until init runs; while it is null, onCreate sets no content view and the cached view
	 * fields keep whatever they held before.
	 */
	private static BusyStateConfigInfo busyConfig = null;

	private static String strTitle = "";
	private static String strInfoText = "";
	private static String strProgressText = "";
	private static String strActionText = "";
	/**
	 * A max of 0 means the total is not known yet: onCreate then shows the wait text, and update
	 * leaves the progress text alone.
	 */
	private static long nMaxProgress = 0;
	private static long nCurrProgress = 0;
	/**
	 * Amount that increment adds on each call; reset puts it back to 1.
	 */
	private static long nStep = 1;
	/**
	 * Created during class initialisation, so posted runnables run on the Looper of the thread
	 * that first loaded this class; the screen-state methods below post through it.
	 */
	private static Handler mHandler = new Handler();
	/**
	 * Set in onCreate and read by the static view helpers, the Wi-Fi dialog and stop; null until
	 * the first onCreate.
	 */
	private static BusyStateActivity busyActivity = null;
	
	/**
	 * Receives onCancel from a back-key cancel and onClose from the confirm button; stop clears
	 * it.
	 */
	private static BusyStateListener listener = null;
	
	/**
	 * Read when a posted error runnable runs, not when it is posted, so a setErrorMessage call in
	 * between changes the text shown.
	 */
	private static String strErrorMessage = "";
	private static int nOrientation = 0; // 0 is landscape
	
	/**
	 * Widget references cached by onCreate; each is null when its ID finds no view of the expected
	 * type, and each use below checks for null first.
	 */
	private static TextView tvTitle = null;
	private static ImageView ivIcon = null;
	private static TextView tvInfoText = null;
	private static ProgressBar pbProgress = null;
	private static LinearLayout llHorizontalLayout = null;
	private static Button bButtonInternal = null;
	private static Button bButtonExternal = null;
	private static Button bButtonConfirm = null;
	private static TextView tvProgressText = null;
	private static TextView tvActionText = null;
	
	/**
	 * Starts true and is cleared only by startProgress when a download begins in the CHECK_UPDATES
	 * state; while it stays true, startProgress(false) does not show the action text.
	 */
	private static boolean mandatoryUpdate = true;
	
	/**
	 * Set to 1 by the internal button or 2 by the external button, and only while it is still 0,
	 * so the first choice wins until other code sets it back; volatile, so other threads see the
	 * write.
	 */
	public static volatile int locationSet = 0;
	/**
	 * Set true by the confirm button and false by cancel().
	 */
	public static volatile boolean confirmOK = false;
	
	/**
	 * While false, the confirm button checks whether external storage is mounted instead of
	 * calling onClose.
	 */
	public static boolean m_bSDCardOK = true;
	
	/**
	 * Set by a back-key cancel and cleared again in onCreate.
	 */
	public static boolean m_bCancelPressed = false;
	
	public enum eNLTStates
	{
		CHECK_UPDATES,
		DOWNLOAD,
		INSTALL,
		HALTED,
		ERROR,
		COMPLETE
	}
	
	/**
	 * Starts at CHECK_UPDATES; onCreate forces DOWNLOAD without reporting it, and setState changes
	 * it and reports the change.
	 */
	private static eNLTStates m_State = eNLTStates.CHECK_UPDATES;
	
	/**
	 * Attached to every cached view, so key events that reach a focused widget land here; it
	 * consumes all of them, and back only cancels while the action text is visible.
	 */
	View.OnKeyListener busyKey = new View.OnKeyListener() 
	{					
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) 
		{
			if (event.getAction() == KeyEvent.ACTION_DOWN)
			{
				if (keyCode == KeyEvent.KEYCODE_BACK)
				{
					UtilLog.i("Pressed", "BACK");
					
					// The action text is shown only while cancelling is allowed, so its visibility
					// gates the cancel; reset() clears the stored strings and progress before
					// onCancel is sent.
					if (tvActionText != null && tvActionText.getVisibility() == View.VISIBLE)
					{
						m_bCancelPressed = true;
						reset();
						
						if (listener != null)
						{
							listener.onCancel();
						}
					}
				}
			}
			//catch all - return true
			return true;
		}
	};
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
	    UtilLog.i("CONFIG BUSY", ""+newConfig);
	    super.onConfigurationChanged(newConfig);
	}
	
	public static Activity getActivity() 
	{ 
		return busyActivity; 
	}
	
	public static String getStrProgressText() 
	{
		return strProgressText;
	}

	/**
	 * Only stores the text; reset() sets it back to empty.
	 */
	public static void setStrProgressText(String strProgressText) 
	{
		BusyStateActivity.strProgressText = strProgressText;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// Stored first, so the static helpers and posted runnables can reach this instance.
		busyActivity = this;
		
		m_bCancelPressed = false;
		
		// Assigned directly rather than through setState, so no onStateChange is sent for this
		// step.
		m_State = eNLTStates.DOWNLOAD;
		
		if (busyConfig != null)
		{		
			setContentView(busyConfig.BS_LAYOUT);
			
			// nOrientation goes straight to setRequestedOrientation, so it must be one of the
			// ActivityInfo screen orientation constants.
			setRequestedOrientation(nOrientation);
			
			// Each configured ID is looked up and type-checked; a match is cached and given
			// busyKey, and anything else stores null, so a layout may leave out any widget.
			View tempView = this.findViewById(busyConfig.BS_TITLE);
			if (tempView != null && tempView instanceof TextView) 
			{
				tvTitle = (TextView) tempView;
				tvTitle.setOnKeyListener(busyKey);
			}
			else
			{
				tvTitle = null;
			}
			
			tempView = this.findViewById(busyConfig.BS_ICON);
			if (tempView != null && tempView instanceof ImageView) 
			{
				ivIcon = (ImageView) tempView;
				ivIcon.setOnKeyListener(busyKey);
			}
			else
			{
				ivIcon = null;
			}
			
			tempView = this.findViewById(busyConfig.BS_INFO_TEXT);
			if (tempView != null && tempView instanceof TextView) 
			{
				tvInfoText = (TextView) tempView;
				tvInfoText.setOnKeyListener(busyKey);
			}
			else
			{
				tvInfoText = null;
			}
			
			tempView = this.findViewById(busyConfig.BS_PROGRESS);
			if (tempView != null && tempView instanceof ProgressBar) 
			{
				pbProgress = (ProgressBar) tempView;
				pbProgress.setOnKeyListener(busyKey);
			}
			else
			{
				pbProgress = null;
			}
			
			tempView = this.findViewById(busyConfig.BS_INSTALL_LAYOUT);
			if (tempView != null && tempView instanceof LinearLayout) 
			{
				llHorizontalLayout = (LinearLayout) tempView;
				llHorizontalLayout.setOnKeyListener(busyKey);
			}
			else
			{
				llHorizontalLayout = null;
			}
			
			tempView = this.findViewById(busyConfig.BS_BUTTON_INTERNAL);
			if (tempView != null && tempView instanceof Button) 
			{
				bButtonInternal = (Button) tempView;
				bButtonInternal.setOnKeyListener(busyKey);
			}
			else
			{
				bButtonInternal = null;
			}
			
			tempView = this.findViewById(busyConfig.BS_BUTTON_EXTERNAL);
			if (tempView != null && tempView instanceof Button) 
			{
				bButtonExternal = (Button) tempView;
				bButtonExternal.setOnKeyListener(busyKey);
			}
			else
			{
				bButtonExternal = null;
			}
			
			tempView = this.findViewById(busyConfig.BS_BUTTON_CONFIRM);
			if (tempView != null && tempView instanceof Button) 
			{
				bButtonConfirm = (Button) tempView;
				bButtonConfirm.setOnKeyListener(busyKey);
			}
			else
			{
				bButtonConfirm = null;
			}
			
			tempView = this.findViewById(busyConfig.BS_PROGRESS_TEXT);
			if (tempView != null && tempView instanceof TextView) 
			{
				tvProgressText = (TextView) tempView;
				tvProgressText.setOnKeyListener(busyKey);
			}
			else
			{
				tvProgressText = null;
			}

			tempView = this.findViewById(busyConfig.BS_ACTION_TEXT);
			if (tempView != null && tempView instanceof TextView) 
			{
				tvActionText = (TextView) tempView;
				tvActionText.setOnKeyListener(busyKey);
			}
			else
			{
				tvActionText = null;
			}
			
			// Both texts pass through LocalizedStringManager; startBusyActivity has already
			// replaced empty values with placeholder keys.
			if (tvTitle     != null) { tvTitle.setText(LocalizedStringManager.getLocalizedString(strTitle));         }
			if (tvInfoText  != null) { tvInfoText.setText(LocalizedStringManager.getLocalizedString(strInfoText));   }
			
			// These start hidden; startProgress, startChooseLocation and the finishing methods
			// show the parts each step needs.
			if (pbProgress            != null) { pbProgress.setVisibility(View.GONE);            }			
			if (llHorizontalLayout    != null) { llHorizontalLayout.setVisibility(View.GONE);    }
			if (bButtonInternal       != null) { bButtonInternal.setVisibility(View.GONE);       }
			if (bButtonExternal       != null) { bButtonExternal.setVisibility(View.GONE);       }
			if (bButtonConfirm        != null) { bButtonConfirm.setVisibility(View.GONE);        }
			
			if (tvActionText != null)
			{
				// INVISIBLE keeps its space in the layout; because it is not VISIBLE, back-key
				// cancelling stays blocked until startProgress shows it.
				tvActionText.setVisibility(View.INVISIBLE);
			}
			
			if (tvProgressText != null) 
			{
				// With no total known the text asks the user to wait; otherwise it starts at 0%
				// until update writes the KB figures.
				if (nMaxProgress == 0)
				{
					tvProgressText.setText(LocalizedStringManager.getLocalizedString("NLT_PROGRESS_WAIT"));
				}
				else
				{
					tvProgressText.setText("0%");
				}
			}

			if (tvActionText != null) { tvActionText.setText(LocalizedStringManager.getLocalizedString(strActionText)); }
			
			if (bButtonInternal != null)
			{
	            bButtonInternal.setOnClickListener(new View.OnClickListener() 
	            {
	                @Override
	                public void onClick(View v) 
	                {
	                	// Records the internal choice only if no location was picked yet; a later
	                	// click on either button is ignored.
	                	if (locationSet == 0)
	                	{
	                		locationSet = 1;
	                	}
	                }
	            });
			}
			
			if (bButtonExternal != null)
			{
	            bButtonExternal.setOnClickListener(new View.OnClickListener() 
	            {
	                @Override
	                public void onClick(View v) 
	                {
	                	// Records the external choice under the same first-click rule.
	                	if (locationSet == 0)
	                	{
	                		locationSet = 2;
	                	}
	                }
	            });
			}
			
			if (bButtonConfirm != null)
			{
	            bButtonConfirm.setOnClickListener(new View.OnClickListener() 
	            {
	                @Override
	                public void onClick(View v) 
	                {
	                	// The first click marks confirmOK; later clicks leave it true.
	                	if (!confirmOK)
	                	{
	                		confirmOK = true;
	                	}
	                	
                		// If storage was flagged bad and is now mounted, the flag is restored and
                		// the button hidden so the flow can go on; with storage fine, onClose is
                		// sent; while it is still unmounted nothing else happens.
                		if (!m_bSDCardOK && Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED))
	                	{
	                		m_bSDCardOK = true;
	                		
	                		bButtonConfirm.setVisibility(View.GONE);
	                	}
	                	else if (m_bSDCardOK && listener != null) 
	                	{
							listener.onClose();
						}
	                }
	            });
			}			
		}
		
		// Runs even when busyConfig is null, so the manager's listener always hears that the
		// screen started.
		if (LiveTuningUpdateManager.listener != null)
		{
			LiveTuningUpdateManager.listener.onStart();
		}
	}

	/**
	 * Runs after onCreate and on every return to the screen, for example coming back from the
	 * Wi-Fi settings opened by showWifiDialog, and resumes the download each time.
	 */
	protected void onResume()
	{
		super.onResume();
		
		setRequestedOrientation(nOrientation);
		
		LiveTuningUpdateManager.resumeDownload();
		
		NuCore.onResume(this, null);
	}
	
	/**
	 * Same rule as busyKey; super is not called, so when the action text is hidden the back press
	 * is swallowed and the screen stays.
	 */
	@Override
    public void onBackPressed()
    {
		UtilLog.i("Pressed", "BACK");
		
		if (tvActionText != null && tvActionText.getVisibility() == View.VISIBLE)
		{
			m_bCancelPressed = true;
			reset();
			
			if (listener != null)
			{
				listener.onCancel();
			}
		}
	}
	
	/**
	 * Returning false keeps the search key from opening search.
	 */
	@Override
    public boolean onSearchRequested()
    {
		UtilLog.i("Pressed", "SEARCH");
        return false;
    }
   
	/**
	 * Every key except back is consumed here, so it does nothing on this screen.
	 */
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		UtilLog.i("Pressed", "Keydown");
		return keyCode == KeyEvent.KEYCODE_BACK ? super.onKeyDown(keyCode, event) : true; // Back reaches onBackPressed
	}
	
	@Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		UtilLog.i("Pressed", "Keyup");
		return keyCode == KeyEvent.KEYCODE_BACK ? super.onKeyUp(keyCode, event) : true;
	}
	
	/**
	 * Returns true only when the activity exists, the ID names an ImageView and arg is a Drawable,
	 * Uri or Integer resource ID; unlike the state methods it changes the view at once instead of
	 * posting, so call it on the UI thread.
	 */
	public static boolean setImageViewImage(int nViewID, Object arg)
	{
		boolean ret = false;
		
		if (busyActivity != null)
		{
			View temp = busyActivity.findViewById(nViewID);
			
			if (temp != null && temp instanceof ImageView)
			{
				ret = true;
				
				ImageView ivTemp = (ImageView) temp;
				
				if (arg instanceof Drawable)
				{
					ivTemp.setImageDrawable((Drawable) arg);
				}
				else if (arg instanceof Uri)
				{
					ivTemp.setImageURI((Uri) arg);
				}
				else if (arg instanceof Integer)
				{
					ivTemp.setImageResource((Integer) arg);
				}
				else
				{
					ret = false;
				}
			}			
		}
		
		return ret;
	}
	
	/**
	 * Passes text through LocalizedStringManager before setting it; returns false when the
	 * activity or a TextView with that ID is missing, and changes the view at once.
	 */
	public static boolean setTextViewText(int nViewID, String text)
	{
		boolean ret = false;
		
		if (busyActivity != null)
		{
			View temp = busyActivity.findViewById(nViewID);
			
			if (temp != null && temp instanceof TextView)
			{
				ret = true;
				
				TextView tvTemp = (TextView) temp;
				
				tvTemp.setText(LocalizedStringManager.getLocalizedString(text));
			}			
		}
		
		return ret;
	}
	
	/**
	 * bGone true uses GONE, which frees the view's space; false uses INVISIBLE, which keeps it.
	 */
	public static boolean hideView(int nViewID, boolean bGone)
	{
		boolean ret = false;
		
		if (busyActivity != null)
		{
			View temp = busyActivity.findViewById(nViewID);
			
			if (temp != null)
			{
				ret = true;
				
				if (!bGone)
					temp.setVisibility(View.INVISIBLE);
				else
					temp.setVisibility(View.GONE);
			}			
		}
		
		return ret;
	}
	
	/**
	 * Returns false when the activity does not exist yet or the ID finds no view.
	 */
	public static boolean showView(int nViewID)
	{
		boolean ret = false;
		
		if (busyActivity != null)
		{
			View temp = busyActivity.findViewById(nViewID);
			
			if (temp != null)
			{
				ret = true;
				temp.setVisibility(View.VISIBLE);
			}			
		}
		
		return ret;
	}
		
	/**
	 * Only stores values; nothing is built until onCreate, so call it before startBusyActivity. A
	 * later call does not relabel a screen that was already created.
	 */
	public static void init(
			int orientation,
			String title, 
			String infoText, 
			String actionText, 
			BusyStateConfigInfo busyStateConfig)
	{		
		strTitle = title;
		strInfoText = infoText;
		strActionText = actionText;
		nOrientation = orientation;
		busyConfig = busyStateConfig;
	}
	
	/**
	 * Null or empty texts are swapped for placeholder keys in braces before the activity is
	 * started from parent; onCreate reads these fields.
	 */
	public static void startBusyActivity(Activity parent)
	{
		if (strTitle == null || strTitle.equals(""))
			strTitle = "{BusyStateTitle}";
		
		if (strInfoText == null || strInfoText.equals(""))
			strInfoText = "{BusyStateInfoText}";
		
		if (strActionText == null || strActionText.equals(""))
			strActionText = "{BusyStateActionText}";
		
		Intent intent = new Intent(parent, BusyStateActivity.class);
		parent.startActivity(intent);
	}
	
	/**
	 * Resets current progress to 0 so the new total starts from zero, reports that 0 to the
	 * manager's listener, then posts a redraw.
	 */
	public static void setMaxProgress(long max)
	{
		nCurrProgress = 0;
		nMaxProgress = max;
		
		if (LiveTuningUpdateManager.listener != null)
		{
			LiveTuningUpdateManager.listener.onProgressChange(nCurrProgress);
		}
    	
    	update();
	}
	
	public static void setStep(long step)
	{
		nStep = step;
	}
	
	/**
	 * Adds nStep; with setStep(4096), ten calls move progress by 40,960, which update shows as 40
	 * KB more.
	 */
	public static void increment()
	{
		nCurrProgress += nStep;
    	
    	if (LiveTuningUpdateManager.listener != null)
		{
    		LiveTuningUpdateManager.listener.onProgressChange(nCurrProgress);
		}
    	
    	update();
	}
	
	/**
	 * Sets an absolute value rather than adding to it, then reports it and posts a redraw.
	 */
	public static void setCurrentProgress(long currentProgress)
	{
		nCurrProgress = currentProgress;
		
		if (LiveTuningUpdateManager.listener != null)
		{
			LiveTuningUpdateManager.listener.onProgressChange(nCurrProgress);
		}
    	
    	update();
	}	
	
	/**
	 * Inserts a comma before each group of three digits counted from the right: 1234567 has length
	 * 7, so commas go before indices 1 and 4, giving 1,234,567.
	 */
	private static String commaFormat(int n)
	{
		String tmp = n + "";
		String rez = "";
		int ln = tmp.length();
		
		for (int i = 0; i < ln; ++i)
		{
			if (i > 0 && (ln - i) % 3 == 0)
				rez += ",";
			
			rez += tmp.charAt(i);
		}
		
		return rez;
	}
	
	/**
	 * Not posted; it reports to the manager's listener on the caller's thread, which is the
	 * Handler's thread when called from the runnables below.
	 */
	public static void setState(eNLTStates state)
	{
		m_State = state;
		
		if (LiveTuningUpdateManager.listener != null)
		{
			LiveTuningUpdateManager.listener.onStateChange(m_State);
		}
	}

	/**
	 * Posts a check that first pauses the download, then reaches Wi-Fi through busyActivity, so
	 * the screen must exist. Only when Wi-Fi is present but neither connected nor connecting does
	 * a dialog appear: Yes opens the Wi-Fi settings and leaves resuming to onResume, and No
	 * resumes at once.
	 */
	static void showWifiDialog()
	{
		mHandler.post(new Runnable()
		{
			public void run()
			{
				LiveTuningUpdateManager.pauseDownload();
				
				ConnectivityManager connManagr = 
	    			(ConnectivityManager)busyActivity.getSystemService(
	    					CONNECTIVITY_SERVICE);

				NetworkInfo wifiNwInfo = connManagr.getNetworkInfo(
	    			ConnectivityManager.TYPE_WIFI);
				
				// getNetworkInfo gives null on a device without Wi-Fi; then, as when Wi-Fi is
				// already up, no dialog is shown.
				if(wifiNwInfo != null && wifiNwInfo.isConnectedOrConnecting() == false)
				{
					// Offer to open the wifi settings
					
					AlertDialog.Builder builder
						= new AlertDialog.Builder(busyActivity);
			
					builder.setPositiveButton(
							LocalizedStringManager.getLocalizedString("NLT_YES"), 
							new DialogInterface.OnClickListener() 
							{
								public void onClick(DialogInterface dialog, int which)
								{
									busyActivity.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
								}
							});
		
		
	
					builder.setNegativeButton(
							LocalizedStringManager.getLocalizedString("NLT_NO"), 
							new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int which)
								{
									LiveTuningUpdateManager.resumeDownload();
									dialog.dismiss();
								}
	        				});
					
					AlertDialog alert = builder.create();
					
					alert.setTitle(LocalizedStringManager.getLocalizedString("NLT_WIFI_TITLE"));
					alert.setMessage(LocalizedStringManager.getLocalizedString("NLT_WIFI_BODY"));
					
					alert.show();
				}
			}
		
		});
		
	}
	
	/**
	 * Posted so the view changes run on the Handler's thread. It hides the location and confirm
	 * controls, sets DOWNLOAD or INSTALL with matching info text, then shows the progress bar and
	 * text.
	 */
	public static void startProgress(boolean download)
	{
		mHandler.post(new Runnable()
	    {
	        public void run()
	        {
	        	if (llHorizontalLayout    != null) { llHorizontalLayout.setVisibility(View.GONE);    }
	    		if (bButtonInternal       != null) { bButtonInternal.setVisibility(View.GONE);       }
	    		if (bButtonExternal       != null) { bButtonExternal.setVisibility(View.GONE);       }
	    		if (bButtonConfirm        != null) { bButtonConfirm.setVisibility(View.GONE);        }

	    		// A download started while still in CHECK_UPDATES counts as optional: the action
	    		// text appears, allowing back to cancel, and mandatoryUpdate is cleared so the
	    		// install step shows it as well.
	    		if (download && m_State == eNLTStates.CHECK_UPDATES)
	    		{
    				if (tvActionText != null)
    				{
    					tvActionText.setVisibility(View.VISIBLE);
    				}
	    			
	    			mandatoryUpdate = false;
	    		}
	    		
	    		if (download)
	    		{
	    			setState(eNLTStates.DOWNLOAD);
	    			if (tvInfoText != null) { tvInfoText.setText(LocalizedStringManager.getLocalizedString("NLT_DOWNLOAD")); }
	    		}
	    		else
	    		{
	    			setState(eNLTStates.INSTALL);
	    			if (tvInfoText != null) { tvInfoText.setText(LocalizedStringManager.getLocalizedString("NLT_INSTALL")); }
	    			
	    			if (!mandatoryUpdate)
    				{
	    				if (tvActionText != null)
	    				{
	    					tvActionText.setVisibility(View.VISIBLE);
	    				}
    				}
	    		}
	    		
	    		if (pbProgress != null) { pbProgress.setVisibility(View.VISIBLE); }
	    		
	    		if (tvProgressText != null) { tvProgressText.setVisibility(View.VISIBLE); }
	    	}
	    });
	}
	
	/**
	 * Figures fill the NLT_INSTALL_CHOICE format in the order memory, card, required, each shifted
	 * right by 10 and comma-formatted; memory of 52,428,800 gives 51,200. The location buttons
	 * become visible, and their clicks set locationSet.
	 */
	public static void startChooseLocation(long required, long memory, long card)
	{
		mHandler.post(new Runnable()
		{
			public void run()
			{
				setState(eNLTStates.INSTALL);
				
				if (tvInfoText != null)
				{
					String fmt = LocalizedStringManager.getLocalizedString("NLT_INSTALL_CHOICE");
					tvInfoText.setText(String.format(fmt, 
							commaFormat((int)(memory >> 10)), 
							commaFormat((int)(card >> 10)), 
							commaFormat((int)(required >> 10))));
				}
	    		if (pbProgress            != null) { pbProgress.setVisibility(View.GONE);            }
	    		if (llHorizontalLayout    != null) { llHorizontalLayout.setVisibility(View.VISIBLE);    }
	    		if (bButtonInternal       != null) { bButtonInternal.setVisibility(View.VISIBLE);       }
	    		if (bButtonExternal       != null) { bButtonExternal.setVisibility(View.VISIBLE);       }
	    		if (bButtonConfirm        != null) { bButtonConfirm.setVisibility(View.GONE);        }
	    		if (tvProgressText        != null) { tvProgressText.setVisibility(View.GONE);        }
	    	}
		});
	}
	
	/**
	 * Halts with the USB message and leaves only the confirm button visible among the controls.
	 */
	public static void startRemoveUSBDialog()
	{
		mHandler.post(new Runnable()
		{
			public void run()
			{
				setState(eNLTStates.HALTED);
				
				if (tvInfoText != null)
				{
					tvInfoText.setText(LocalizedStringManager.getLocalizedString("NLT_REMOVE_USB"));
				}
				
	    		if (pbProgress            != null) { pbProgress.setVisibility(View.GONE);            }
	    		if (llHorizontalLayout    != null) { llHorizontalLayout.setVisibility(View.GONE);    }
	    		if (bButtonInternal       != null) { bButtonInternal.setVisibility(View.GONE);       }
	    		if (bButtonExternal       != null) { bButtonExternal.setVisibility(View.GONE);       }
	    		if (bButtonConfirm        != null) { bButtonConfirm.setVisibility(View.VISIBLE);        }
	    		if (tvProgressText        != null) { tvProgressText.setVisibility(View.GONE);        }
	    	}
		});
	}
	
	/**
	 * Posts a redraw from the current counters. With current 5,242,880 and max 10,485,760 the bar
	 * gets 50, and the text reads 5,120 / 10,240 KB.
	 */
	private static void update()
	{
	    mHandler.post(new Runnable()
	    {
	        public void run()
	        {
	        	// When nMaxProgress is 0 the division is by zero in double arithmetic; with no
	        	// progress yet this yields NaN, and the int cast turns it into 0.
	        	int currProgress = (int)Math.floor((double)(100 * nCurrProgress) / nMaxProgress);
	        	int currKb = (int)(nCurrProgress >> 10);
	        	int maxKb =  (int)(nMaxProgress >> 10);
	        	
	        	// Totals under 1024 would show as 0 KB, so both are raised to 1; a max of 500 with
	        	// nothing done yet shows 1 / 1 KB.
	        	if (maxKb == 0) maxKb = 1;
	        	if (currKb == 0 && maxKb == 1) currKb = 1;
	        	
	        	String sCurrKb = commaFormat(currKb);
	        	String sMaxKb = commaFormat(maxKb);
	        	
	        	if (tvProgressText != null && nMaxProgress != 0) 
	        	{
	        		tvProgressText.setText(sCurrKb + " / " + sMaxKb + " KB");
	        	}
	        	
	    		if (pbProgress            != null) 
	    		{ 
	    			pbProgress.setMax(100); 
	    			pbProgress.setVisibility(View.VISIBLE);
	    			pbProgress.setProgress(currProgress); 
	    		}
	    	}
	    });
	}
	
	/**
	 * Shows the finished message with only the confirm button, which then sends onClose while
	 * storage is fine.
	 */
	public static void complete()
	{	
		mHandler.post(new Runnable()
		{
			public void run()
			{
				setState(eNLTStates.COMPLETE);
				
				if (tvInfoText != null)
				{
					tvInfoText.setText(LocalizedStringManager.getLocalizedString("NLT_COMPLETE") + "\n" + LocalizedStringManager.getLocalizedString("NLT_UP_TO_DATE"));
				}				
                
	    		if (pbProgress            != null) { pbProgress.setVisibility(View.GONE);            }
	    		if (llHorizontalLayout    != null) { llHorizontalLayout.setVisibility(View.GONE);    }
	    		if (bButtonInternal       != null) { bButtonInternal.setVisibility(View.GONE);       }
	    		if (bButtonExternal       != null) { bButtonExternal.setVisibility(View.GONE);       }
	    		if (bButtonConfirm        != null) { bButtonConfirm.setVisibility(View.VISIBLE);        }
	    		if (tvProgressText        != null) { tvProgressText.setVisibility(View.GONE);        }
			}
		});
	}
	
	/**
	 * Shows NLT_ABORTED above NLT_OUT_OF_MEM, filled with the required KB and then location as
	 * given; only the confirm button stays visible.
	 */
	public static void incomplete(long required, String location)
	{
		mHandler.post(new Runnable()
		{
			public void run()
			{
				setState(eNLTStates.ERROR);
				
				if (tvInfoText != null)
				{
					String sizeReq = commaFormat((int)(required >> 10));
					String loc = location;
					
					String fmt = LocalizedStringManager.getLocalizedString("NLT_OUT_OF_MEM");
					tvInfoText.setText(LocalizedStringManager.getLocalizedString("NLT_ABORTED") + "\n" + String.format(fmt, sizeReq, loc));
				}
				
	    		if (pbProgress            != null) { pbProgress.setVisibility(View.GONE);            }
	    		if (llHorizontalLayout    != null) { llHorizontalLayout.setVisibility(View.GONE);    }
	    		if (bButtonInternal       != null) { bButtonInternal.setVisibility(View.GONE);       }
	    		if (bButtonExternal       != null) { bButtonExternal.setVisibility(View.GONE);       }
	    		if (bButtonConfirm        != null) { bButtonConfirm.setVisibility(View.VISIBLE);        }
	    		if (tvProgressText        != null) { tvProgressText.setVisibility(View.GONE);        }
			}
		});
	}
	
	/**
	 * Carries the click listener into the posted run; the message is read when it runs, and an
	 * empty one is replaced by NLT_UPDATE_INTERRUPT and stored back.
	 */
	private static class CustomErrorDialogRunnable implements Runnable
	{
		public DialogInterface.OnClickListener clickListener = null;
		
		public void run()
		{
			if (strErrorMessage == null || strErrorMessage.length() == 0)
			{
	    		strErrorMessage = LocalizedStringManager.getLocalizedString("NLT_UPDATE_INTERRUPT");
			}
			
			NotificationUtil.showOKDialog(busyActivity, NuCore.getConfigInfo().MAIN_ICON, 
					LocalizedStringManager.getLocalizedString("NLT_ERROR"),
					strErrorMessage,
					clickListener);
		}
	}
	
	/**
	 * The message is stored in the shared field before posting, so a later setErrorMessage or
	 * showCustomErrorDialog before the run replaces it.
	 */
	public static void showCustomErrorDialog(String error, DialogInterface.OnClickListener clickListener)
	{
		strErrorMessage = error;
		CustomErrorDialogRunnable cedRunnable = new CustomErrorDialogRunnable();
		cedRunnable.clickListener = clickListener;
		mHandler.post(cedRunnable);
	}
	
	/**
	 * confirmOK is cleared at once on the caller's thread, while the switch to the error screen is
	 * posted; the action text is made invisible, so back no longer cancels.
	 */
	public static void cancel()
	{
		confirmOK = false;
		
		mHandler.post(new Runnable()
		{
			public void run()
			{
				setState(eNLTStates.ERROR);
				
				if (tvInfoText != null)
				{
					if (strErrorMessage == null || strErrorMessage.length() == 0)
					{
			    		strErrorMessage = LocalizedStringManager.getLocalizedString("NLT_UPDATE_INTERRUPT");
					}
					
					tvInfoText.setText(LocalizedStringManager.getLocalizedString("NLT_ERROR") + "\n" + strErrorMessage);
				}
				
	    		if (pbProgress            != null) { pbProgress.setVisibility(View.GONE);            }
	    		if (llHorizontalLayout    != null) { llHorizontalLayout.setVisibility(View.GONE);    }
	    		if (bButtonInternal       != null) { bButtonInternal.setVisibility(View.GONE);       }
	    		if (bButtonExternal       != null) { bButtonExternal.setVisibility(View.GONE);       }
	    		if (bButtonConfirm        != null) { bButtonConfirm.setVisibility(View.VISIBLE);        }
	    		if (tvProgressText        != null) { tvProgressText.setVisibility(View.GONE);        }
	    		if (tvActionText          != null) { tvActionText.setVisibility(View.INVISIBLE); }
			}
		});
	}
	
	/**
	 * Clears the stored texts and progress, drops every cached view and the listener, then
	 * finishes the activity; the catch covers busyActivity being null. busyConfig, m_State,
	 * locationSet and confirmOK keep their values.
	 */
	public static void stop()
	{
		reset();
		tvTitle = null;
		ivIcon = null;
		tvInfoText = null;
		pbProgress = null;
		llHorizontalLayout = null;
		bButtonInternal = null;
		bButtonExternal = null;
		bButtonConfirm = null;
		tvProgressText = null;
		tvActionText = null;
		listener = null;
		
		try
    	{
			busyActivity.finish();
    	} catch (Exception e) {}
	}
	
	public static void setErrorMessage(String errorMsg)
	{
		strErrorMessage = errorMsg;
	}
	
	/**
	 * Restores the default texts, progress, step, error message and orientation, and leaves the
	 * view references, listener and state untouched.
	 */
	private static void reset()
	{		
		strTitle = "";
		strInfoText = "";
		strProgressText = "";
		strActionText = "";
		nMaxProgress = 0;
		nCurrProgress = 0;
		nStep = 1;

		strErrorMessage = "";
		nOrientation = 0;
	}	
	
	/**
	 * Only one listener is held; a new call replaces the previous one.
	 */
	public static void setListener(BusyStateListener listener)
	{
		BusyStateActivity.listener = listener;
	}
}
