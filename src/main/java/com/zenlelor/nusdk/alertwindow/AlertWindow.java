/*
 * Shows server-defined alerts over a host Activity's layout, one at a time, as a modal dialog, an
 * HTML or URL web view, or a full-screen game list. getAlerts cancels any running ResponseThread
 * and starts a new one. That thread waits for NuCore init and the network, fetches a JSON array of
 * alerts for an entry point over the shared WebConnection, and passes each entry to
 * parseResponseJSON, which hands it to one of the start*Alert methods. View work is always posted
 * to m_ActivityHandler, while the worker thread polls static flags (bGotoNextAlert, bCancel,
 * bShuttingDown). Those flags are set by dialog dismissal, the skip button, AlertTimerThread,
 * hideMngView, stop and stopAll. init must run before getAlerts, because the handler, the
 * connection and the single shared AlertLayout are created there.
 */
package com.zenlelor.nusdk.alertwindow;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenlelor.nusdk.core.Config;
import com.zenlelor.nusdk.core.NuCore;
import com.zenlelor.util.JSONMessagePayload;
import com.zenlelor.util.LocalizedString.LocalizedStringManager;
import com.zenlelor.util.Utils;
import com.zenlelor.util.log.UtilLog;
import com.zenlelor.util.net.WebConnection;
import com.zenlelor.util.net.WebError;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <b>AlertWindow</b> is a built in NU-SDK window listener that supports listening to different alerts.
 */
public class AlertWindow
{
	/**
	 * The modal alert entry type.
	 */
	public static final int AT_MODAL = 1;
	/**
	 * The web view skip alert entry type.
	 */
	public static final int AT_WEBVIEW_SKIP = 2;
	/**
	 * The web view alert entry type.
	 */
	public static final int AT_WEBVIEW = 3;

	/**
	 * Type value that makes parseResponseJSON read a nested game-list object under "mng_alert"
	 * instead of the body, url and button fields.
	 */
	public static final int AT_MNG = 6;


	/**
	 * Same key text as ALERT_MDL_BUT_TYPE_KEY, but it is read from the alert's root object, while
	 * the other is read from each entry of the "buttons" array.
	 */
	private static final String ALERT_TYPE_KEY = "type";
	/**
	 * The value is read as a string and then parsed again with new JSONObject. If that parse
	 * fails, the entry is skipped by setting bGotoNextAlert.
	 */
	private static final String ALERT_MNG_KEY = "mng_alert";
	// Alert Mng keys
	private static final String ALERT_MNG_HEADER_URL = "mng_image_header";
	/**
	 * Passed unchanged to NAWMngView together with the header image URL.
	 */
	private static final String ALERT_MNG_BACKGROUND_URL = "mng_background";
	private static final String ALERT_MNG_ARRAY = "mng_array";
	/**
	 * Parsed as base-16 text, so "FF0000" gives 16711680. A missing or non-hex value leaves the
	 * colour at 0.
	 */
	private static final String ALERT_MNG_GAMES_TITLE_COLOR = "mng_games_title_color";
	/**
	 * Parsed with Integer.valueOf, so text that is not a decimal integer throws out of
	 * parseResponseJSON, and ResponseThread.run ends in reset(true).
	 */
	private static final String ALERT_MNG_BG_TYPE = "mng_bg_flag";
	/**
	 * Each game entry's fields are read with getString, so numbers sent as JSON numbers are still
	 * read as their text before Integer.valueOf.
	 */
	private static final String ALERT_MNG_GAME_TYPE = "mng_type";
	private static final String ALERT_MNG_GAME_NAME = "mng_game_name";
	private static final String ALERT_MNG_GAME_IMAGE = "mng_image";
	private static final String ALERT_MNG_GAME_TEXT = "mng_text";
	private static final String ALERT_MNG_GAME_EXTRA = "mng_info";
	// Alert buttons keys
	private static final String ALERT_BUTTONS_KEY = "buttons";
	private static final String ALERT_MDL_BUT_LABEL_KEY = "label";
	private static final String ALERT_MDL_BUT_TYPE_KEY = "type";
	// Alert Contents keys
	private static final String ALERT_BODY_KEY = "body";
	private static final String ALERT_URL_KEY = "url";
	private static final String ALERT_TITLE_KEY = "title";
	// Alert Display keys
	private static final String ALERT_TIMEOUT_KEY = "timeout";
	private static final String ALERT_BG_COLOR_KEY = "backgroundcolor";
	private static final String ALERT_WIDTH_KEY = "width";
	private static final String ALERT_HEIGHT_KEY = "height";
	private static final String ALERT_XPOS_KEY = "pos_x";
	private static final String ALERT_YPOS_KEY = "pos_y";
	// Alert datatype
	private static final int AT_BUT_POSITIVE = 1;
	private static final int AT_BUT_NEGATIVE = 2;
	private static final int AT_BUT_NEUTRAL = 3;
	// Custom protocols
	private static final String ALERT_IGA_KEY = "iga";
	/**
	 * URLs starting with this or with ALERT_MARKET_KEY are not loaded in the web view; they are
	 * handed to the owner Activity as an ACTION_VIEW intent.
	 */
	private static final String ALERT_VCAST_KEY = "vzw:";
	private static final String ALERT_MARKET_KEY = "market:";
	/**
	 * Stripped from the URL, and the rest is opened outside the app after getFinalUrl has added a
	 * scheme if it had none.
	 */
	private static final String ALERT_POPUP_KEY = "popup://";

	/**
	 * Receives visibility changes and in-game action strings; it may be null, and every call site
	 * checks it first or reports through NuCore.notifyErrorListener.
	 */
	private static AlertWindowListener inGameActionListener;

	/**
	 * Created in init on the calling thread; every view change from worker threads goes through
	 * it, so it must belong to the UI thread.
	 */
	private static Handler m_ActivityHandler = null;
	/**
	 * The MNG view's position and size, as percentages of the display, are kept here so
	 * AlertLayout.resetDim can rebuild its layout params through getMNGLayoutParams.
	 */
	private static float m_nMNGWidth;
	private static float m_nMNGHeight;
	private static float m_nMNGposX;
	private static float m_nMNGposY;
	/**
	 * Background alpha from 0 to 255, used for the loading overlay and the MNG overlay;
	 * hideMngView puts it back to 255.
	 */
	private static int m_nMNGBgAlpha = 150;
	/**
	 * -1 means no marketID parameter is added to the alert request URL; the five-argument init
	 * sets it.
	 */
	private static int m_nMNGMarketID = -1;

	/**
	 * The single container that holds the web view, the skip button, the loading indicator and any
	 * MNG view. It remembers the arguments of its last placement, so resetDim can place it again
	 * from the current display metrics.
	 */
	private static class AlertLayout extends RelativeLayout
	{
		/**
		 * Percentages of the display, written by placeAlertModuleLayout each time the container is
		 * placed.
		 */
		float x = 0, y = 0, width = 0, height = 0;
		RelativeLayout mainView = null;
		int color = 0;
		/**
		 * Rule verb that placeAlertModuleLayout passes to addRule on the container's layout
		 * params.
		 */
		int align = 0;

		public AlertLayout(Context context)
		{
			super(context);
		}

		/**
		 * If an MNG view is showing, this re-places the container full screen and re-adds the MNG
		 * view with params rebuilt from the stored m_nMNG* values. Otherwise it replays the last
		 * placeAlertModuleLayout call.
		 */
		protected void resetDim()
		{

			if (m_pMNGView != null)
			{
				// This call overwrites the stored fields with full-screen values, so a later
				// resetDim without an MNG view keeps the container full screen.
				placeAlertModuleLayout(mainView, 0, 0, 100, 100, Color.BLACK, 0);	//full screen
				RelativeLayout.LayoutParams lp = getMNGLayoutParams();
				// set alpha
				m_pMNGView.resetDim();
				// placeAlertModuleLayout has just set the background colour, so the alpha is
				// applied after it.
				m_AlertModuleLayout.getBackground().setAlpha(m_nMNGBgAlpha);
				//re-place mng view
				m_AlertModuleLayout.removeView(m_pMNGView);
				m_AlertModuleLayout.addView(m_pMNGView, lp);
			} else if (mainView != null)
			{
				placeAlertModuleLayout(this.mainView, this.x, this.y, this.width, this.height, this.color, this.align);
			}
		}
	}

	/**
	 * Used for display metrics, dialogs and intents. changeOwner replaces it, but views made in
	 * init keep the context they were created with.
	 */
	private static Activity m_OwnerActivityContext = null;
	/**
	 * Set on each getAlerts call. It decides whether the dark loading overlay is shown, whether
	 * failures end in an error dialog, and how handleBackButton behaves.
	 */
	private static boolean m_bShowLoadingBar = false;
	/**
	 * Set by handleBackButton while loading; ResponseThread.run checks it once after the response
	 * arrives, clears it and returns without showing anything.
	 */
	private static boolean m_bStopGetAlertsFunction = false;

	private static AlertLayout m_AlertModuleLayout = null;
	private static WebView m_WebView = null;
	private static AlertWindowButton m_SkipButton = null;
	private static WebConnection m_AlertResponseConn = null;
	/**
	 * True only after onPageFinished. AlertTimerThread does not start counting until it is true.
	 */
	private static boolean m_bIsLoaded = false;
	/**
	 * ResponseThread.run returns at once while this is false. It is cleared during the request and
	 * while a page loads, and set again after each alert is dispatched or a load fails.
	 */
	private static boolean m_bAcceptAlert = true;
	/**
	 * Holds the choice made by enableEncryption or disableEncryption. ResponseThread.run still
	 * switches encryption on with the game key before every request.
	 */
	private static boolean m_bIsEncryptionEnabled = false;
	/**
	 * These two counters only give each new thread a distinct name.
	 */
	private static int m_iResponseThreadCounter = 0;
	private static int m_iAlertTimerThreadCounter = 0;
	/**
	 * At most one alert timer is used; parseResponseJSON starts a new one only when this is null
	 * or no longer alive.
	 */
	private static Thread m_pAlertTimerThread = null;


	/**
	 * The worker polls this every 65 ms after showing an alert. Dismissal, skip, timeout,
	 * hideMngView, stop and stopAll set it to move to the next entry.
	 */
	private static boolean bGotoNextAlert = false;
	/**
	 * Ends both the network wait loop and the alert loop. reset() clears it, and it is cleared
	 * again once a response arrives.
	 */
	private static boolean bCancel = false;
	/**
	 * Set by stopAll together with bGotoNextAlert, so the alert loop breaks after the current
	 * entry instead of showing the rest.
	 */
	private static boolean bShuttingDown = false;

	/**
	 * The only worker that getAlerts, isUpdating and removeMainThread refer to.
	 */
	private static ResponseThread crtResponseThread = null;
	/**
	 * Set when parseResponseJSON starts an entry and cleared by reset, so it stays true between
	 * entries of one response.
	 */
	private static boolean m_bAlertVisible = false;
	private static ProgressBar m_pProgressBar = null;
	private static TextView m_pNowLoading = null;
	/**
	 * Devices whose model name contains "nook" get a text label instead of a progress spinner.
	 */
	private static boolean m_bIsNook = false;
	/**
	 * Read only when init first builds the layout, so ShowPleaseWait must be called before that.
	 */
	private static boolean m_bShowPleaseWait = false;

	static int tickCount = 0;
	static boolean pauseRotate = false;

	/**
	 * Reports the flag kept by parseResponseJSON and reset, not the container's actual visibility;
	 * alertWindowIsShown checks the view.
	 */
	public static boolean isAlertVisible()
	{
		return m_bAlertVisible;
	}

	/**
	 * Fetches and shows alerts for one getAlerts call. The constructor posts the set-up of the
	 * child view that alerts are placed in. run() then blocks on the network and afterwards loops
	 * over the response, waiting on the static flags between entries.
	 */
	private static class ResponseThread extends Thread
	{
		/**
		 * Both views are static, so every ResponseThread reuses the child view made the first
		 * time, while each constructor replaces the parent.
		 */
		private static RelativeLayout m_childView = null;
		private static RelativeLayout m_parentView = null;
		private int nEntryPoint;
		private float nX;
		private float nY;
		private ModalAlertClickHandler m_clickHandler;

		/**
		 * Runs on the caller's thread. The child view is only created later by the posted
		 * runnable, which is why run() waits for m_childView to be non-null.
		 */
		ResponseThread(float x, float y, int entrypoint, RelativeLayout mainView, ModalAlertClickHandler clickHandler)
		{
			nEntryPoint = entrypoint;
			nX = x;
			nY = y;
			m_clickHandler = clickHandler;
			// Important m_childView must be on the main view thread
			// This will make sure that all objects that we create will be added on this thread
			m_parentView = mainView;
			// Posting keeps every view creation and attachment on the handler's thread, since
			// views must not be touched from the worker.
			m_ActivityHandler.post(new Runnable()
			{
				public void run()
				{
					// The first call creates the child view. Later calls reuse it, clear what the
					// last run put in it and reset the load and accept flags.
					if (m_childView == null)
					{
						m_childView = new RelativeLayout(m_parentView.getContext());
					} else
					{
						m_bIsLoaded = false;
						m_bAcceptAlert = true;
						m_childView.removeAllViews();
					}

					// Remove the Child view from parent, if previously added
					ViewParent parentView = m_childView.getParent();
					// The child may still be attached to an earlier parent view, and adding a view
					// that already has a parent throws.
					if (parentView != null && parentView instanceof ViewGroup)
					{
						((ViewGroup) parentView).removeView(m_childView);
					}
					// And Add new child view
					m_parentView.addView(m_childView);
					// Brings the alert container above the host's other children so alerts draw on
					// top.
					m_parentView.bringChildToFront(m_childView);
				}
			});
			m_iResponseThreadCounter++;
		}

		/**
		 * Called at the end of run(). It posts the detaching of the child view and the swap of the
		 * connection, and then drops crtResponseThread right away on the worker thread.
		 */
		private void removeAllViews()
		{
			UtilLog.d("NAW_DEBUG", "ResponseThread removing all views");
			m_ActivityHandler.post(new Runnable()
			{
				public void run()
				{
					m_childView.removeAllViews();
					// Remove the Child view from parent, if previously added
					ViewParent parentView = m_childView.getParent();
					if (parentView != null && parentView instanceof ViewGroup)
					{
						((ViewGroup) parentView).removeView(m_childView);
					}
					// Stop Any in-progress AlertResponse connection (if any)
					m_AlertResponseConn.stopConnection();
					// Each later ResponseThread therefore uses a fresh connection object, and
					// headers and settings from the last request are not carried over.
					m_AlertResponseConn = new WebConnection();
				}
			});
			// When this runs on the current worker, isAlive is true for itself, so
			// removeMainThread sets bCancel and sleeps 65 ms before clearing crtResponseThread.
			removeMainThread();
		}

		@Override
		public void run()
		{
			// An alert or page still in progress from an earlier call keeps this false, so the new
			// thread exits without a request.
			if (!m_bAcceptAlert)
				return;

			// Polls once a second until NuCore is initialised and the network is up. With the
			// loading bar it does not wait but goes straight to reset(true), which shows the error
			// dialog. The returns in this loop skip removeAllViews at the end of run.
			while (!NuCore.isInitSuccessfull() || !Utils.isNetworkAvailable(m_OwnerActivityContext))
			{
				if (m_bShowLoadingBar)
				{
					reset(true);
					return;
				}

				if (AlertWindow.bCancel)
				{
					reset();
					return;
				}
				try
				{
					Thread.sleep(1000); // wait until the network connection is available
				} catch (Exception e){}
			}

			try
			{
				// Builds the loading overlay: a full-screen black container at m_nMNGBgAlpha, with
				// the skip button and web view hidden and a spinner or label shown.
				if(m_bShowLoadingBar && m_AlertModuleLayout != null)
				{
					Runnable alertRun = new Runnable()
					{
						public void run()
						{
							if (inGameActionListener != null)
								inGameActionListener.onAlertVisibilityChanged(true);

							placeAlertModuleLayout(m_childView, 0, 0, 100, 100, Color.BLACK, 0);
							m_SkipButton.setVisibility(View.INVISIBLE);
							m_WebView.setVisibility(View.INVISIBLE);

							if (m_AlertModuleLayout.getBackground() != null)
							{
								m_AlertModuleLayout.getBackground().setAlpha(m_nMNGBgAlpha);
							}
							m_AlertModuleLayout.setVisibility(View.VISIBLE);

							/* Consume all touch events */
							m_AlertModuleLayout.setOnTouchListener(new View.OnTouchListener()
							{
								public boolean onTouch(View v, MotionEvent event)
								{
									return true;
								}
							});

							if(m_pNowLoading != null)
								m_pNowLoading.setVisibility(View.VISIBLE);

							if(m_pProgressBar != null)
								m_pProgressBar.setVisibility(View.VISIBLE);
						}
					};
					m_ActivityHandler.post(alertRun);
				}

				// For entry point 5 and market ID 3, the request ends in "?awid=5&marketID=3";
				// with m_nMNGMarketID at -1, only "?awid=5" is sent.
				String strURL = NuCore.Servers.getServerUrl(NuCore.getSdrKeyForModuleId(Config.eNuModule.AlertWindow)) + "?awid=" + nEntryPoint;
				if (m_nMNGMarketID != -1)
				{
					strURL += "&marketID=" + m_nMNGMarketID;
				}

				// Clearing m_bAcceptAlert here makes any other ResponseThread that starts during
				// the request return at once.
				m_bIsLoaded = false;
				m_bAcceptAlert = false;

		    	/* Add default header (Unite header) */
		        m_AlertResponseConn.addUniteInitHeader();

		        /* Encrypt key checks. */
		        m_AlertResponseConn.enableEncryption(true);
		        m_AlertResponseConn.setEncryptionKey(NuCore.getGameKey());

				m_AlertResponseConn.sendRequest(strURL);
				UtilLog.d("NAW_DEBUG", "sendRequest: " + strURL);
				// Blocks this worker thread until the server responds or the connection fails.
				m_AlertResponseConn.waitForServerResponse();

				// Without the loading bar, reset(true) only clears the flags. With it, an error
				// dialog is shown. This return also skips removeAllViews.
				if (m_AlertResponseConn.getError() != WebError.NO_ERROR)
				{
					m_bAcceptAlert = true;
					reset(true); // the loading bar's overlay gives way to the connection error
					return;
				}

				String response = m_AlertResponseConn.getResponseBody();
				UtilLog.d("NAW_DEBUG", "receivedResponse: " + response);
				// The body must be a JSON array. Anything else throws JSONException, which the
				// catch below turns into reset(true).
				JSONArray jsonArray = new JSONArray(response);
				// Cancel and shutdown flags left over from before the request are cleared so the
				// alert loop starts fresh.
				bCancel = false;
				bShuttingDown = false;
				boolean bShowError = false;

				if (m_bShowLoadingBar)
				{
					// An empty array while loading hides the indicator and marks an error, so the
					// final reset(true) shows the connection error dialog over the overlay.
					if(jsonArray.length() == 0)
					{
						bShowError = true;
						m_bAcceptAlert = true;
						//remove Loading
						Runnable alertRun = new Runnable()
						{
							public void run()
							{
								if(m_pNowLoading != null)
									m_pNowLoading.setVisibility(View.INVISIBLE);

								if(m_pProgressBar != null)
									m_pProgressBar.setVisibility(View.INVISIBLE);
							}
						};
						m_ActivityHandler.post(alertRun);
					}

					// The back button was pressed during loading; the response is dropped, and
					// removeAllViews is skipped as well.
					if (m_bStopGetAlertsFunction)
					{
						m_bStopGetAlertsFunction = false;
						return;
					}
				}

				// Waits for the runnable posted by the constructor to create the child view.
				while (m_childView == null)
					Thread.sleep(65); // until the main thread has made the view the alerts go in

				// Shows one entry, then sleeps in 65 ms steps until something sets bGotoNextAlert.
				// Setting bCancel ends both the wait and the outer loop.
				for (int i = 0; i < jsonArray.length() && !bCancel; i++)
				{
					bGotoNextAlert = false;
					parseResponseJSON(m_childView, nX, nY, m_clickHandler, jsonArray.getJSONObject(i));
					// Set after dispatching because the entry's UI is only posted here; for web
					// alerts, onPageStarted clears it again on the UI thread.
					m_bAcceptAlert = true;
					while (!bGotoNextAlert && !bCancel)
					{
						try
						{
							Thread.sleep(65); // wait until the alert disappears
						} catch (Exception e){}
						UtilLog.d("test", "waiting for alert to dissapear");
					}
					// Only stopAll sets bShuttingDown, so a plain stop moves on to the next entry,
					// while stopAll ends the loop.
					if (bShuttingDown)
					{
						bShuttingDown = false;
						break;
					} else
					{
						UtilLog.d("test", "goto next advert");
					}
				}

				// With the loading bar, no error means the overlay is hidden; an error means the
				// dialog is shown. Without the loading bar, only the flags are reset.
				reset(bShowError);

			} catch (Exception ex)
			{
				ex.printStackTrace();
				reset(true);
			}

			// Cleanup all view
			removeAllViews();
		}

		/**
		 * bCancel is static, so this stops whichever ResponseThread is currently waiting, not only
		 * this instance.
		 */
		public void cancel()
		{
			bCancel = true;
		}

		private static void reset()
		{
			reset(false);
		}

		/**
		 * Always clears bCancel and the visible flag. Only when the loading bar is in use does it
		 * hide the overlay, or, when bShowError is true, show an error dialog whose OK button
		 * hides the overlay and reports the alert as not visible.
		 */
		private static void reset(boolean bShowError)
		{
			bCancel = false;
			m_bAlertVisible = false;
			if (m_bShowLoadingBar)
			{
				if(!bShowError)
				{
					hideView();
				}
				else
				{
					/*
					 *  there are problems with alerts download.
					 *  normaly this is a network problem.
					 */
					ModalAlertClickHandler clickHandler = new ModalAlertClickHandler()
					{
						@Override public void onModalPositive(DialogInterface dialog)
						{
							dialog.dismiss();
							hideView();
							if (inGameActionListener != null)
							{
								inGameActionListener.onAlertVisibilityChanged(false);
							}
						}
						@Override public void onModalNeutral(DialogInterface dialog)
						{
							dialog.dismiss();
						}
						@Override public void onModalNegative(DialogInterface dialog)
						{
							dialog.dismiss();
						}
					};

					// Only the positive button has a label, so onModalPositive is the one path
					// that hides the overlay from this dialog.
					startModalAlert("Error", clickHandler, "There was a problem with your Internet Connection",
										null, "OK", null, null);
				}
			}
		}
	}

	/**
	 * Hides a non-modal alert after a timeout. It polls every 100 ms until the page reports
	 * loaded, then waits the timeout, then hides the view and moves to the next entry. If
	 * m_bIsLoaded never becomes true, the first loop does not end.
	 */
	private static class AlertTimerThread extends Thread
	{
		private final long m_AlertTimeout;

		AlertTimerThread(long alertTimeout)
		{
			m_AlertTimeout = alertTimeout;

			// Counted at construction only for the thread name given in parseResponseJSON.
			m_iAlertTimerThreadCounter++;
		}

		@Override
		public void run()
		{
			while (!m_bIsLoaded)
			{
				try
				{
					Thread.sleep(100);
				} catch (InterruptedException e)
				{}

			}

			// With a 5 s timeout, m_AlertTimeout is 5000, so hiding happens between 5000 and 5100
			// ms after the load was first seen.
			long m_StartTimer = System.currentTimeMillis();
			while (System.currentTimeMillis() < m_AlertTimeout + m_StartTimer)
			{
				try
				{
					Thread.sleep(100);
				} catch (InterruptedException e)
				{}
			}

			hideView();
			bGotoNextAlert = true;
			// parseResponseJSON also checks isAlive, so a new timer can start whether or not this
			// has been reached yet.
			m_pAlertTimerThread = null;
		}
	}

	/**
	 * Tracks page loads for the timer and the accept flag, and sends special URL schemes out to
	 * other apps instead of loading them.
	 */
	private static class AlertWebViewClient extends WebViewClient
	{
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
			// A failed load lets a new request be accepted, but leaves m_bIsLoaded false, so a
			// waiting AlertTimerThread keeps waiting.
			m_bIsLoaded = false;
			m_bAcceptAlert = true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			// The listener is told true when a page starts loading and false when it finishes.
			m_bIsLoaded = false;
			m_bAcceptAlert = false;
			if(inGameActionListener != null)
				inGameActionListener.onAlertVisibilityChanged(true);
			else
				NuCore.notifyErrorListener(new AlertWindowErrors.AlertError("AlertWindow.startCustomAlert: In game action recieved, but listener set."));
		}

		@Override
		public void onPageFinished(WebView view, String url)
		{
			super.onPageFinished(view, url);
			m_bIsLoaded = true;
			m_bAcceptAlert = true;
			// The web view is made visible here because the loading and MNG overlays set it
			// invisible.
			m_WebView.setVisibility(WebView.VISIBLE);

			if(inGameActionListener != null)
				inGameActionListener.onAlertVisibilityChanged(false);
			else
				NuCore.notifyErrorListener(new AlertWindowErrors.AlertError("AlertWindow.startCustomAlert: In game action recieved, but listener set."));

		}

	    private static String getFinalUrl(String url)
	    {
	        String resultUrl = url;

	        if (!resultUrl.toLowerCase().startsWith("http") && !resultUrl.toLowerCase().startsWith("https"))
	        {
	            resultUrl = "http://" + resultUrl;
	        }
	        return resultUrl;
	    }

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			if(url.startsWith(ALERT_POPUP_KEY))
			{
				String s = url.replace(ALERT_POPUP_KEY, "");
				if(m_OwnerActivityContext != null)
				{
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(getFinalUrl(s)));
					m_OwnerActivityContext.startActivity(intent);
				}
			}
			else if (url.startsWith(ALERT_MARKET_KEY) || url.startsWith(ALERT_VCAST_KEY))
			{
				if(m_OwnerActivityContext != null)
				{
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(url));
					m_OwnerActivityContext.startActivity(intent);
				}
			}
			else
			{
				view.loadUrl(url);
			}
			return true;
		}
	}

	/**
	 * Clears the page so its content is not shown next time, hides the container and lets the
	 * worker move to the next entry.
	 */
	private static class SkipButtonListener implements View.OnClickListener
	{
		public void onClick(View v)
		{
			m_WebView.clearView();
			hideView();
			UtilLog.d("NAW_DEBUG", "SKIP Button for WebView");
			bGotoNextAlert = true;
		}
	}

	/**
	 * Close button drawn from asset images. It is resized on every draw to a tenth of the
	 * container's smaller side, so a 480x320 container gives a 32x32 px button.
	 */
	private static class AlertWindowButton extends Button
	{
		Drawable pressed = null;
		Drawable normal = null;
		RelativeLayout.LayoutParams lp = null;

		public AlertWindowButton(Context context, String closeUp, String closeDown)
		{
			super(context);
			// The 20x20 size is only a start; onDraw replaces it on the first draw.
			lp = new RelativeLayout.LayoutParams(20, 20);
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			try
			{
				// Asset names are given without the ".png" extension
				if (closeDown != null && closeDown.length() > 0)
				{
					// Opening a missing asset throws IOException. The catch then leaves both
					// drawables null, and onDraw draws no background.
					pressed = Drawable.createFromStream(context.getAssets().open(closeDown + ".png"), null);
				}
				else
				{
					pressed = Drawable.createFromStream(context.getAssets().open("NUSDK_close_down.png"), null);
				}

				if (closeUp != null && closeUp.length() > 0)
				{
					normal = Drawable.createFromStream(context.getAssets().open(closeUp + ".png"), null);
				}
				else
				{
					normal = Drawable.createFromStream(context.getAssets().open("NUSDK_close_normal.png"), null);
				}
			} catch (IOException e)
			{
				pressed = null;
				normal = null;
				e.printStackTrace();
			}
		}

		@Override
		public void onDraw(Canvas canvas)
		{
			super.onDraw(canvas);

			// Size the button to a tenth of the alert's smaller side
			int nWidth = m_AlertModuleLayout.getWidth();
			int nHeight = m_AlertModuleLayout.getHeight();
			int nDim = nWidth;
			if (nWidth > nHeight)
			{
				nDim = nHeight;
			}
			lp.width = (int)(nDim * 0.1f);
			lp.height = (int)(nDim * 0.1f);
			setLayoutParams(lp);

			// Both images are needed; if either one failed to load, the background is removed
			// instead of using just one.
			if (pressed != null && normal != null)
			{
				if (isPressed())
				{
					setBackgroundDrawable(pressed);
				}
				else
				{
					setBackgroundDrawable(normal);
				}
			}
			else
			{
				setBackgroundDrawable(null);
			}
		}
	}

	/**
	 * Posts the removal of the MNG view, puts the container background back to full opacity and
	 * shows the web view again. bGotoNextAlert is set at once, before the posted work has run.
	 */
	public static void hideMngView()
	{
		Runnable alertRun = new Runnable()
		{
			public void run()
			{
				if (inGameActionListener != null)
					inGameActionListener.onAlertVisibilityChanged(false);

				if (m_pMNGView != null)
				{
					m_AlertModuleLayout.removeView(m_pMNGView);
					m_pMNGView.clearCache();
				}
				m_pMNGView = null;
				m_AlertModuleLayout.setVisibility(View.INVISIBLE);
				m_AlertModuleLayout.getBackground().setAlpha(255);
				m_WebView.setVisibility(View.VISIBLE);
			}
		};
		m_ActivityHandler.post(alertRun);

		bGotoNextAlert = true;
	}

	/**
	 * Only hides the container; web content, the skip button and any MNG view are left as they
	 * are.
	 */
	private static void hideView()
	{
		Runnable alertRun = new Runnable()
		{
			public void run()
			{
				m_AlertModuleLayout.setVisibility(View.INVISIBLE);
			}
		};
		m_ActivityHandler.post(alertRun);
	}

	/**
	 * Percent-encodes '#', '%', single quote and '?' before loadData, so "50% off?" becomes "50%25
	 * off%3f" and these characters survive loadData's URL-style decoding.
	 */
	private static void webViewLoadData(String html)
	{
        StringBuilder buf = new StringBuilder(html.length());
        for (char c : html.toCharArray())
        {
            switch (c)
            {
            case '#':
                buf.append("%23");
                break;
            case '%':
                buf.append("%25");
                break;
            case '\'':
                buf.append("%27");
                break;
            case '?':
                buf.append("%3f");
                break;
            default:
                buf.append(c);
                break;
            }
        }

        m_WebView.loadData(buf.toString(), "text/html", "utf-8");
    }

	/**
	 * Stores its arguments on the shared layout for resetDim and sets the background colour. It
	 * converts percentages of the full display, not of mainView, into pixel size and margins, and
	 * then attaches the layout to mainView. On an 800x480 display, x=10, y=20, w=50, h=50 gives
	 * margins 80,96 and a size of 400x240. It must run on the UI thread.
	 */
	private static void placeAlertModuleLayout(RelativeLayout mainView, float x, float y, float width, float height, int color, int align)
	{
		m_AlertModuleLayout.mainView = mainView;
		m_AlertModuleLayout.x = x;
		m_AlertModuleLayout.y = y;
		m_AlertModuleLayout.width = width;
		m_AlertModuleLayout.height = height;
		m_AlertModuleLayout.color = color;
		m_AlertModuleLayout.align = align;

		m_AlertModuleLayout.setBackgroundColor(color);
		float xPer = x / 100f;
		float yPer = y / 100f;
		float wPer = width / 100f;
		float hPer = height / 100f;

		DisplayMetrics metrics = new DisplayMetrics();
		m_OwnerActivityContext.getWindowManager().getDefaultDisplay().getMetrics(metrics);

		int posX = (int)(metrics.widthPixels * xPer);
		int posY = (int)(metrics.heightPixels * yPer);
		int viewWidth = (int)(metrics.widthPixels * wPer);
		int viewHeight = (int)(metrics.heightPixels * hPer);

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(viewWidth, viewHeight);
		lp.addRule(align);
		lp.setMargins(posX, posY, 0, 0);

		// Removing first lets the container be placed again in the same parent with new params,
		// instead of throwing because it already has one.
		mainView.removeView(m_AlertModuleLayout);		// clean
		mainView.addView(m_AlertModuleLayout, lp);
		m_AlertModuleLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * Acts only while the container is visible. It changes views directly without posting, so the
	 * caller must be on the UI thread.
	 */
	public static void resetAlertViewDimensions()
	{
		if (m_AlertModuleLayout != null && m_AlertModuleLayout.getVisibility() == View.VISIBLE)
		{
			m_AlertModuleLayout.resetDim();
		}
	}

	/**
	 * Runs on the worker thread and posts the UI through a start*Alert method. When it shows
	 * nothing, for a bad MNG payload, it must set bGotoNextAlert itself, or the worker would wait
	 * for ever.
	 */
	private static void parseResponseJSON(RelativeLayout mainLayout, float x, float y, ModalAlertClickHandler clickHandler, JSONObject respJSON)
	{
		m_bAlertVisible = true;
		String strAlertBody, strAlertUrl, strAlertTitle;
		int nAlertType, nAlertTimeout, nAlertBgcolor;
		float nAlertWidth, nAlertHeight;

		UtilLog.d("NAW_DEBUG", "parseResponseJSON");
		JSONMessagePayload response = new JSONMessagePayload(respJSON);
		UtilLog.d("NAW_DEBUG", "finished parseResponseJSON");

		nAlertType = response.getPayloadIntValue(ALERT_TYPE_KEY);
		// MNG entries take size and position only from the JSON, while other types may take x and
		// y from the getAlerts caller.
		if(nAlertType == AT_MNG)
		{
			String strMNGAlert = response.getPayloadStringValue(ALERT_MNG_KEY);


			JSONObject mngAlert = null;
			try
			{
				mngAlert = new JSONObject(strMNGAlert);
			}catch (Exception e) {/*JSONException*/}
			if(mngAlert != null)
			{
				float nAlertX = 0F;
				float nAlertY = 0F;

				nAlertWidth = response.getPayloadFloatValue(ALERT_WIDTH_KEY);
				nAlertHeight = response.getPayloadFloatValue(ALERT_HEIGHT_KEY);

				// A width of zero or less means full screen, and any position in the JSON is
				// ignored; for example, width 0 gives 0,0,100,100.
				if (nAlertWidth <= 0)
				{
					nAlertWidth = 100F;
					nAlertHeight = 100F;
				}else
				{
					nAlertX = response.getPayloadFloatValue(ALERT_XPOS_KEY);
					nAlertY = response.getPayloadFloatValue(ALERT_YPOS_KEY);
				}

				// From here, response points to the nested MNG object, so the keys below are read
				// from it and not from the alert's root.
				response = new JSONMessagePayload(mngAlert);
				String strHeaderURL = response.getPayloadStringValue(ALERT_MNG_HEADER_URL);
				String strBgUrl =	response.getPayloadStringValue(ALERT_MNG_BACKGROUND_URL);
				Integer mngBGFlag  = Integer.valueOf(response.getPayloadStringValue(ALERT_MNG_BG_TYPE));

				Integer mngGameTitleColor = Integer.valueOf(0).intValue();
				try
				{
					mngGameTitleColor = Integer.parseInt(response.getPayloadStringValue(ALERT_MNG_GAMES_TITLE_COLOR), 16);
				}catch (Exception e) {/*JSONException*/}

				String strMNGArray = response.getPayloadStringValue(ALERT_MNG_ARRAY);
				JSONArray gameList = null;
				try
				{
					gameList = new JSONArray(strMNGArray);
				} catch (Exception e) {/*JSONException*/}

				// Without a game list, nothing is shown: the listener hears the alert is not
				// visible, and the worker moves on.
				if (gameList == null)
				{
					if(inGameActionListener != null)
					{
						inGameActionListener.onAlertVisibilityChanged(false);
					}
					bGotoNextAlert = true;
				}
				else
				{

					Integer[] pMngType = new Integer[gameList.length()];
					String[] pMngImageURL = new String[gameList.length()];
					String[] pMngText = new String[gameList.length()];
					String[] pMngInfo = new String[gameList.length()];
					String[] pMngTitle = new String[gameList.length()];

					// A single try covers the whole loop, so a bad entry stops the filling and
					// leaves it and all later slots null. startMNGAlert is still called with those
					// arrays.
					try
					{
						for (int i = 0; i < gameList.length(); i++)
						{
							pMngType[i] = Integer.valueOf(gameList.getJSONObject(i).getString(ALERT_MNG_GAME_TYPE));
							pMngImageURL[i] = gameList.getJSONObject(i).getString(ALERT_MNG_GAME_IMAGE);
							pMngText[i] = gameList.getJSONObject(i).getString(ALERT_MNG_GAME_TEXT);
							pMngInfo[i] = gameList.getJSONObject(i).getString(ALERT_MNG_GAME_EXTRA);
							pMngTitle[i] = gameList.getJSONObject(i).getString(ALERT_MNG_GAME_NAME);
						}
					} catch (Exception e) { /*JSONException*/ }

					startMNGAlert(mainLayout, strHeaderURL, strBgUrl, mngBGFlag, mngGameTitleColor, pMngType, pMngTitle, pMngImageURL, pMngText, pMngInfo, nAlertX, nAlertY, nAlertWidth, nAlertHeight, 0);

				}
			}
			else
				bGotoNextAlert = true;
		}else
		{

			strAlertBody = response.getPayloadStringValue(ALERT_BODY_KEY);
			strAlertUrl = response.getPayloadStringValue(ALERT_URL_KEY);
			strAlertTitle = response.getPayloadStringValue(ALERT_TITLE_KEY);
			nAlertTimeout = response.getPayloadIntValue(ALERT_TIMEOUT_KEY);
			nAlertBgcolor = response.getPayloadColorValue(ALERT_BG_COLOR_KEY);
			nAlertWidth = response.getPayloadFloatValue(ALERT_WIDTH_KEY);
			nAlertHeight = response.getPayloadFloatValue(ALERT_HEIGHT_KEY);

			// if x, y, width, height is not set in entry x and y will be received from json with alert
			if (x <= 0 || x > 100)
			{
				x = response.getPayloadFloatValue(ALERT_XPOS_KEY);
			}
			if (y <= 0 || y > 100)
			{
				y = response.getPayloadFloatValue(ALERT_YPOS_KEY);
			}
			// clamp width and height so the alert stays on screen
			if (nAlertWidth <= 0 || nAlertWidth > (100 - x))
			{
				nAlertWidth = (100 - x);
			}
			if (nAlertHeight <= 0 || nAlertHeight > (100 - y))
			{
				nAlertHeight = (100 - y);
			}
			UtilLog.d("NAW_DEBUG", "r_body " + strAlertBody);
			UtilLog.d("NAW_DEBUG", "r_url " + strAlertUrl);
			UtilLog.d("NAW_DEBUG", "r_title " + strAlertTitle);
			UtilLog.d("NAW_DEBUG", "r_type " + nAlertType);
			UtilLog.d("NAW_DEBUG", "r_timeout " + nAlertTimeout);
			UtilLog.d("NAW_DEBUG", "r_bgcolor " + nAlertBgcolor);
			UtilLog.d("NAW_DEBUG", "r_width " + nAlertWidth);
			UtilLog.d("NAW_DEBUG", "r_height " + nAlertHeight);

			JSONArray jsonButtons = null;
			try
			{
				// Buttons are read from the raw JSON object, not through JSONMessagePayload; a
				// missing array leaves jsonButtons null.
				jsonButtons = respJSON.getJSONArray(ALERT_BUTTONS_KEY);
			} catch (JSONException e)
			{ /*field donot exist*/ }

			// A modal entry without a buttons array is not shown as a dialog; it falls through to
			// the web branch and is shown as an in-game alert.
			if (nAlertType == AT_MODAL && jsonButtons != null)
			{
				UtilLog.d("NAW_DEBUG", "modal dialog");
				String strButtonPositive = null;
				String strButtonNegative = null;
				String strButtonNeutral = null;

				// Only the first three entries are read. Missing indices throw, are logged and
				// skipped, a repeated type keeps the last label, and an unknown type is ignored.
				for (int i = 0; i < 3; i++)
				{
					try
					{
						String strButtonLabel = jsonButtons.getJSONObject(i).getString(ALERT_MDL_BUT_LABEL_KEY);
						int nButtonType = jsonButtons.getJSONObject(i).getInt(ALERT_MDL_BUT_TYPE_KEY);

						UtilLog.d("NAW_DEBUG", "Button label: " + strButtonLabel);
						UtilLog.d("NAW_DEBUG", "Button type: " + nButtonType);

						switch (nButtonType)
						{
							case AT_BUT_POSITIVE:
								strButtonPositive = strButtonLabel;
								break;

							case AT_BUT_NEGATIVE:
								strButtonNegative = strButtonLabel;
								break;

							case AT_BUT_NEUTRAL:
								strButtonNeutral = strButtonLabel;
								break;
						}

					} catch (JSONException e)
					{
						UtilLog.d("NAW_DEBUG", "JSONException at modal dialog");
					}
				}

				ModalAlertClickHandler tmpClickHandler;
				// Without a caller handler, each button only dismisses the dialog; dismissal still
				// moves the worker on through the dismiss listener.
				if (clickHandler == null)
				{
					tmpClickHandler = new ModalAlertClickHandler()
					{
						@Override
					    public void onModalPositive(DialogInterface dialog)
					    {
							dialog.dismiss();
					    }
						@Override
						public void onModalNeutral(DialogInterface dialog)
						{
							dialog.dismiss();
						}
						@Override
						public void onModalNegative(DialogInterface dialog)
						{
							dialog.dismiss();
						}
					};
				}
				else
				{
					tmpClickHandler = clickHandler;
				}

				startModalAlert(strAlertTitle, tmpClickHandler, strAlertBody, strAlertUrl, strButtonPositive, strButtonNegative, strButtonNeutral);

			} else if(m_pAlertTimerThread == null || !m_pAlertTimerThread.isAlive())
			{
				if (nAlertTimeout > 0)
				{
					// The JSON timeout is in seconds, so 5 gives 5000 ms. A timeout of 0 or less
					// starts no timer, and the alert stays until it is skipped, stopped or closed
					// with back.
					m_pAlertTimerThread = new AlertTimerThread(nAlertTimeout * 1000);
					m_pAlertTimerThread.setName("AlertModule-AlertTimerThread-" + m_iAlertTimerThreadCounter);
					m_pAlertTimerThread.start();
				}

				// Only AT_WEBVIEW_SKIP gets the skip button and URL handling; AT_WEBVIEW, a modal
				// without buttons and unknown types all become in-game HTML alerts.
				if (nAlertType == AT_WEBVIEW_SKIP)
				{
					startCustomAlert(mainLayout, strAlertBody, strAlertUrl, x, y, nAlertWidth, nAlertHeight, nAlertBgcolor);
				} else
				{
					startIngameAlert(mainLayout, strAlertBody, strAlertUrl, x, y, nAlertWidth, nAlertHeight, nAlertBgcolor);
				}
			}
		}

	}

	/**
	 * Initialization function that also sets the market ID sent with alert requests.
	 * @param activity - Activity
	 * @param usePhoneAutoDensity - use phone Auto Density
	 * @param closeNormalAsset - Asset's name for close button(click off)
	 * @param closeDownAsset - Asset's name for close button(click on/tap on)
	 * @param MNGMarketID - market whose ID is added to alert requests
	 */
	public static void init(Activity activity, boolean usePhoneAutoDensity, String closeNormalAsset, String closeDownAsset, Config.eMarket MNGMarketID)
	{
		// getId() is called on the market, so it must not be null; the ID is kept for every later
		// request URL.
		m_nMNGMarketID = MNGMarketID.getId();
		init(activity, usePhoneAutoDensity, closeNormalAsset, closeDownAsset);
	}

	/**
	 * Default Initialization function.
	 * @param activity - Activity
	 * @param usePhoneAutoDensity - use phone Auto Density
	 * @param closeNormalAsset - Asset's name for close button(click off), without the ".png" extension
	 * @param closeDownAsset - Asset's name for close button(click on/tap on), without the ".png" extension
	 */
	public static void init(Activity activity, boolean usePhoneAutoDensity, String closeNormalAsset, String closeDownAsset)
	{
		// A null Activity is only reported; init goes on and stores it anyway.
		if (activity == null)
			NuCore.notifyErrorListener(new AlertWindowErrors.Initialize("AlertWindow.init: Passed Activity is null."));

		m_OwnerActivityContext = activity;

		// The handler and connection are made only on the first call. new Handler() binds to the
		// calling thread's looper, so that first call must come from the UI thread.
		if (m_AlertResponseConn == null)
		{
			m_ActivityHandler = new Handler();

			m_bIsLoaded = false;

			m_AlertResponseConn = new WebConnection();
		}

		// The layout and its children are built once, using the first Activity as their context;
		// later init calls only change m_OwnerActivityContext.
		if (m_AlertModuleLayout == null)
		{
			m_AlertModuleLayout = new AlertLayout(m_OwnerActivityContext);
			m_AlertModuleLayout.setVisibility(View.INVISIBLE);
			if(!usePhoneAutoDensity)
			{
				// Sets density to 1.0 on the metrics object returned by the layout's resources,
				// instead of using the device's value.
				DisplayMetrics metrics = m_AlertModuleLayout.getContext().getResources().getDisplayMetrics();
				metrics.density = 1.0f;
			}

			m_WebView = new WebView(m_OwnerActivityContext)
			{
				// When a touch ends, the web view requests focus from touch, and then the event is
				// handled as usual.
				public boolean onTouchEvent(MotionEvent ev)
				{
					switch (ev.getAction())
					{
						case MotionEvent.ACTION_UP:
							requestFocusFromTouch();
							break;
					}
					return super.onTouchEvent(ev);
				}

				@Override
				public boolean onCheckIsTextEditor()
				{
					return super.onCheckIsTextEditor();
				}
			};

			m_WebView.setWebViewClient(new AlertWebViewClient());
			m_WebView.setHorizontalScrollBarEnabled(false);
			m_WebView.setHorizontalScrollbarOverlay(false);
			m_WebView.setVerticalScrollBarEnabled(false);
			m_WebView.setVerticalScrollbarOverlay(false);
			m_WebView.setInitialScale(0);

			m_WebView.getSettings().setJavaScriptEnabled(true);
			m_WebView.getSettings().setBuiltInZoomControls(true);
			m_WebView.getSettings().setSupportZoom(true);
			m_WebView.getSettings().setLightTouchEnabled(true);
			m_WebView.getSettings().setLoadWithOverviewMode(true);
			m_WebView.getSettings().setUseWideViewPort(false);

			m_SkipButton = new AlertWindowButton(m_OwnerActivityContext, closeNormalAsset, closeDownAsset);
			m_SkipButton.setId(0);
			m_SkipButton.setTag(Integer.valueOf(0));
			m_SkipButton.setOnClickListener(new SkipButtonListener());

			// Top-right placement for the first layout pass; AlertWindowButton.onDraw later
			// replaces these params with its own sized ones.
			RelativeLayout.LayoutParams SKIP_BUTTON_LP = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);

			RelativeLayout.LayoutParams WEB_VIEW_LP = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.FILL_PARENT,
					RelativeLayout.LayoutParams.FILL_PARENT);

			SKIP_BUTTON_LP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			SKIP_BUTTON_LP.addRule(RelativeLayout.ALIGN_PARENT_TOP);

			m_AlertModuleLayout.addView(m_WebView, WEB_VIEW_LP);
			m_AlertModuleLayout.addView(m_SkipButton, SKIP_BUTTON_LP);

			//Create Progress and TextView
			m_bIsNook = Build.MODEL.toLowerCase().contains("nook");
			// Only one of the two indicators is created, and the other stays null; that is why
			// every use checks both for null.
			if(m_bIsNook || m_bShowPleaseWait)
			{
				m_pNowLoading = new TextView(m_OwnerActivityContext);
				m_pNowLoading.setTextSize(m_pNowLoading.getTextSize() * 2);
				m_pNowLoading.setText("Loading... \nPlease wait.");

				RelativeLayout.LayoutParams NowLoading_LP = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);

				NowLoading_LP.addRule(RelativeLayout.CENTER_IN_PARENT);

				m_AlertModuleLayout.addView(m_pNowLoading, NowLoading_LP);
				m_pNowLoading.setVisibility(View.INVISIBLE);
			}
			else
			{
				RelativeLayout.LayoutParams ProgressBar_LP = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);

				ProgressBar_LP.addRule(RelativeLayout.CENTER_IN_PARENT);

				m_pProgressBar = new ProgressBar(m_OwnerActivityContext);
				m_AlertModuleLayout.addView(m_pProgressBar, ProgressBar_LP);
				m_pProgressBar.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Use to change the Activity Owner.
	 * @param activity - Activity
	 */
	public static void changeOwner(Activity activity)
	{
		// Only the stored Activity is replaced. Views created in init keep their original context,
		// and the handler is not recreated.
		m_OwnerActivityContext = activity;
	}

	/**
	 * Enables encryption if the server uses SDR encrypted requests.
	 * @param strKey - encryption key, padded with "0" or cut to 16 characters
	 */
	public static void enableEncryption(String strKey)
	{
		// A null key is rejected. An empty key is only reported and then padded to sixteen "0"
		// characters.
		if ( strKey == null){
			NuCore.notifyErrorListener(new AlertWindowErrors.InvalidParameter("AlertWindow.enableEncryption: Passed Key is null."));
			return;
		} else if (strKey.length() <= 0){
			NuCore.notifyErrorListener(new AlertWindowErrors.InvalidParameter("AlertWindow.enableEncryption: Passed Key is empty."));
		}

		m_bIsEncryptionEnabled = true;

		int keyLength = strKey.length();
		// Keys are forced to 16 characters: "abc" gains thirteen zeros to become
		// "abc0000000000000", and longer keys are cut to their first 16 characters.
		if (keyLength < 16)
		{
			for (int i = 0; i < 16 - keyLength; i++)
			{
				strKey += "0";
			}
		} else if (keyLength > 16)
		{
			strKey = strKey.substring(0, 16);
		}

		// The key reaches only the connection object that exists now; before init nothing receives
		// it, and removeAllViews replaces the connection after each run.
		if (m_AlertResponseConn != null)
		{
			m_AlertResponseConn.enableEncryption(m_bIsEncryptionEnabled);
			m_AlertResponseConn.setEncryptionKey(strKey);
		}
	}

	/**
	 * Disables encryption.
	 */
	public static void disableEncryption()
	{
		// Only the current connection is switched off; ResponseThread.run switches encryption on
		// again before its request.
		m_bIsEncryptionEnabled = false;
		if (m_AlertResponseConn != null)
		{
			m_AlertResponseConn.enableEncryption(m_bIsEncryptionEnabled);
		}
	}

	/**
	 * Queries the UNITE server for any active alerts for this window ID and shows them if needed.
	 * This function ignores the thread space and creates/destroys its own threads.
	 * @param mainView - The view where the alerts will be shown on
	 * @param clickHandler - The event handler for modal alerts (can be null for other alert types)
	 * @param entryPoint - The ID of the alerts, which is set in the SDR
	 * @param posX - The X position on the main view to place the alerts (used if data is not present in JSON)
	 * @param posY - The Y position on the main view to place the alerts (used if data is not present in JSON)
	 */
	public static void getAlerts(RelativeLayout mainView, ModalAlertClickHandler clickHandler, int entryPoint, float posX, float posY)
	{
		// Same as the six-argument form without the loading overlay or error dialog.
		getAlerts(mainView, clickHandler, entryPoint, posX, posY, false);
	}

	/**
	 * Gets alerts, optionally showing a loading indicator while they are downloaded.
	 * @param mainView - The view where the alerts will be shown on
	 * @param clickHandler - The event handler for modal alerts (can be null for other alert types)
	 * @param entryPoint - The ID of the alerts, which is set in the SDR
	 * @param posX - The X position on the main view to place the alerts (used if data is not present in JSON)
	 * @param posY - The Y position on the main view to place the alerts (used if data is not present in JSON)
	 * @param bShowLoadingBar - show a loading indicator and an error dialog if no alerts arrive
	 */
	public static void getAlerts(RelativeLayout mainView, ModalAlertClickHandler clickHandler, int entryPoint, float posX, float posY, boolean bShowLoadingBar)
	{
		// The old thread is flagged and given 65 ms, but it is not joined, so it may still be
		// running when the new one starts.
		if (crtResponseThread != null && crtResponseThread.isAlive())
		{
			crtResponseThread.cancel();

			try
			{
				Thread.sleep(65);
			} catch (Exception e){}
		}

		// A null layout is only reported; the thread is still started, and using the null view in
		// the posted set-up throws.
		if (mainView == null)
			NuCore.notifyErrorListener(new AlertWindowErrors.AlertError("AlertWindow.getAlerts: Passed Layout is null."));

		m_bShowLoadingBar = bShowLoadingBar;

		// The constructor posts the child-view set-up before start(), so that runnable is queued
		// before the thread can reach any alert.
		crtResponseThread = new ResponseThread(posX, posY, entryPoint, mainView, clickHandler);
		crtResponseThread.setName("AlertModule-ResponseThread-" + m_iResponseThreadCounter);
		crtResponseThread.start();
	}

	/**
	 * True while the current worker is still running, including while it waits on the network or
	 * for an alert to close.
	 */
	public static boolean isUpdating()
	{
		return ((crtResponseThread != null) && crtResponseThread.isAlive());
	}

	/**
	 * Posted to the UI thread. It shows the skip button and then either loads the body as HTML
	 * when there is no URL, passes an "iga" URL to the listener, or places the container and loads
	 * the URL with a spinner over the web view.
	 */
	private static void startCustomAlert(final RelativeLayout mainView, final String body, final String url, final float posX, final float posY, final float width, final float height, final int color)
	{
		Runnable alertRun = new Runnable()
		{
			public void run()
			{
				if (mainView == null)
				{
					NuCore.notifyErrorListener(new AlertWindowErrors.AlertError("AlertWindow.startCustomAlert: Layout is null."));
				}

				m_SkipButton.setVisibility(View.VISIBLE);

				UtilLog.d("NAW_DEBUG", "body " + body);

				if (url == null)
				{
					placeAlertModuleLayout(mainView, posX, posY, width, height, color, 0);
					webViewLoadData("<html>" + body + "</html>");
				}
				else
				{
					// An in-game action shows nothing. bCancel ends the worker's wait and loop, so
					// the entries that follow are not shown.
					if (url.toLowerCase().startsWith(ALERT_IGA_KEY.toLowerCase()))
					{
						bCancel = true;
						if(inGameActionListener != null)
							inGameActionListener.onInGameActionReceived(url.substring(ALERT_IGA_KEY.length() + 3));
						else
							NuCore.notifyErrorListener(new AlertWindowErrors.AlertError("AlertWindow.startCustomAlert: In game action recieved, but listener set."));
					}
					else
					{

						placeAlertModuleLayout(mainView, posX, posY, width, height, color, 0);

						// The spinner is laid over the web view itself and hidden when the
						// WebChromeClient reports progress 100.
						ProgressBar pbLoading = new ProgressBar(m_WebView.getContext(), null,	android.R.attr.progressBarStyle);
						pbLoading.setVisibility(View.VISIBLE);
						RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams(
								RelativeLayout.LayoutParams.WRAP_CONTENT,
								RelativeLayout.LayoutParams.WRAP_CONTENT);

						progressParams.addRule(RelativeLayout.CENTER_IN_PARENT);

						final RelativeLayout progressLayout = new RelativeLayout(m_WebView.getContext());
						progressLayout.addView(pbLoading, progressParams);

						ViewParent parent = progressLayout.getParent();
						if (parent != null && parent instanceof RelativeLayout)
						{
							((RelativeLayout)parent).removeView(progressLayout);
						}

						m_WebView.addView(progressLayout, new RelativeLayout.LayoutParams(
								RelativeLayout.LayoutParams.FILL_PARENT,
								RelativeLayout.LayoutParams.FILL_PARENT));

						// This replaces any chrome client set by an earlier URL alert, so only the
						// newest spinner is hidden by progress.
						m_WebView.setWebChromeClient(new WebChromeClient()
						{
							@Override
							public void onProgressChanged(WebView view, int newProgress)
							{
								if (newProgress == 100)
								{
									progressLayout.setVisibility(View.GONE);
								}
							}
						});

						// The old page is cleared first, so it does not show while the new URL
						// loads.
						m_WebView.clearView();
						m_WebView.loadUrl(url);
					}
				}
			}
		};
		m_ActivityHandler.post(alertRun);
	}

	/**
	 * Sets the in game action listener which accepts in game actions from the alerts
	 * @param listener - The listener to send all ingame actions to from the alerts
	 */
	public static void setInGameActionListener(AlertWindowListener listener)
	{
		// May be set to null; callers then report through NuCore.notifyErrorListener where a
		// listener is needed.
		inGameActionListener = listener;
	}

	/**
	 * Posted to the UI thread. The one handler serves all three buttons, and a null or empty label
	 * leaves that button out. Labels, title and message go through LocalizedStringManager. Closing
	 * the dialog in any way sets bGotoNextAlert, but an exception while building it is only
	 * printed, so the worker keeps waiting.
	 */
	private static void startModalAlert(final String title, final ModalAlertClickHandler handler, final String message, final String url, final String buttonPositive, final String buttonNegative, final String buttonNeutral)
	{
		Runnable alertRun = new Runnable()
		{
			public void run()
			{
				try
				{
					if (handler == null)
					{
						NuCore.notifyErrorListener(new AlertWindowErrors.AlertError("AlertWindow.startModalAlert: ModalAlertClickHandler is null."));
					}
					AlertDialog alert = new AlertDialog.Builder(m_OwnerActivityContext).create();

					UtilLog.d("NAW_DEBUG", "Show modal alert dialog");
					if (buttonPositive != null && !buttonPositive.equalsIgnoreCase(""))
					{
						alert.setButton(AlertDialog.BUTTON_POSITIVE, LocalizedStringManager.getLocalizedString(buttonPositive), handler);
					}
					if (buttonNegative != null && !buttonNegative.equalsIgnoreCase(""))
					{
						alert.setButton(AlertDialog.BUTTON_NEGATIVE, LocalizedStringManager.getLocalizedString(buttonNegative), handler);
					}
					if (buttonNeutral != null && !buttonNeutral.equalsIgnoreCase(""))
					{
						alert.setButton(AlertDialog.BUTTON_NEUTRAL, LocalizedStringManager.getLocalizedString(buttonNeutral), handler);
					}
					alert.setOnDismissListener(new DialogInterface.OnDismissListener()
					{
						@Override
						public void onDismiss(DialogInterface dialog)
						{
							UtilLog.d("test", "onDismiss ALERT WINDOW");
							bGotoNextAlert = true;
						}
					});
					alert.setTitle(LocalizedStringManager.getLocalizedString(title));
					alert.setMessage(LocalizedStringManager.getLocalizedString(message));
					alert.show();
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		};
		m_ActivityHandler.post(alertRun);
	}

	/**
	 * Posted to the UI thread. It covers the display with the semi-transparent black container,
	 * hides the indicators, skip button and web view, and replaces any earlier MNG view with a new
	 * one. It stores the geometry for resetDim and then adds the new view with params from
	 * getMNGLayoutParams.
	 */
	private static void startMNGAlert(final RelativeLayout mainView, final String strHeaderURL, final String strBgUrl, final int bgFlag,
									final Integer mngGameTitleColor,
									final Integer[] pMngType, final String[] pMngTitle, final String[] pMngImageURL, final String[] pMngText, final String[] pMngInfo,
									final float posX, final float posY, final float width, final float height,
									final int color)
	{
		Runnable alertRun = new Runnable()
		{
			public void run()
			{
				// The container always fills the display; only the MNG view inside it uses posX,
				// posY, width and height.
				placeAlertModuleLayout(mainView, 0f, 0f, 100F, 100F, Color.BLACK, 0);

				if (m_pNowLoading != null)
					m_pNowLoading.setVisibility(View.INVISIBLE);

				if (m_pProgressBar != null)
					m_pProgressBar.setVisibility(View.INVISIBLE);

				m_SkipButton.setVisibility(View.INVISIBLE);
				m_WebView.setVisibility(View.INVISIBLE);

				if (m_pMNGView != null)
				{
					m_AlertModuleLayout.removeView(m_pMNGView);
					m_pMNGView.clearCache();
					m_pMNGView = null;
				}

				m_pMNGView = new NAWMngView(m_OwnerActivityContext, strHeaderURL, strBgUrl, mngGameTitleColor, pMngType, pMngTitle, pMngImageURL, pMngText, pMngInfo, bgFlag, width, height);

				// These must be stored before getMNGLayoutParams, which reads them to size the
				// view.
				m_nMNGposX = posX;
				m_nMNGposY = posY;
				m_nMNGWidth = width;
				m_nMNGHeight = height;

				RelativeLayout.LayoutParams lp = getMNGLayoutParams();

				// Alpha is applied after placeAlertModuleLayout has set the background colour.
				m_AlertModuleLayout.getBackground().setAlpha(m_nMNGBgAlpha);
				m_AlertModuleLayout.addView(m_pMNGView, lp);

				m_AlertModuleLayout.setFocusable(true);
				m_pMNGView.setVisibility(View.VISIBLE);
				m_pMNGView.setFocusable(false);

				// With the loading bar, the overlay runnable in ResponseThread.run has already
				// reported the alert as visible.
				if(!m_bShowLoadingBar && inGameActionListener != null)
					inGameActionListener.onAlertVisibilityChanged(true);
			}
		};
		m_ActivityHandler.post(alertRun);
	}


	/**
	 * Posted to the UI thread. It shows the body as HTML, with the skip button removed from
	 * layout, so only the timer, stop, stopAll or the back button end it.
	 */
	private static void startIngameAlert(final RelativeLayout mainView, final String body, final String url, final float posX, final float posY, final float width, final float height, final int color)
	{
		Runnable alertRun = new Runnable()
			{
				public void run()
				{
					if (mainView == null)
					{
						NuCore.notifyErrorListener(new AlertWindowErrors.AlertError("AlertWindow.startCustomAlert: Layout is null."));
					}

					m_SkipButton.setVisibility(View.GONE);

					UtilLog.d("NAW_DEBUG", "body " + body);
					placeAlertModuleLayout(mainView, posX, posY, width, height, color, 0);
					webViewLoadData("<html>" + body + "</html>");
				}
			};
			m_ActivityHandler.post(alertRun);
		}

	/**
	 * Used to check if the URL for the alerts has loaded correctly
	 * @return True if the alert has loaded without errors. Otherwise, false.
	 */
	public static boolean isLoaded()
	{
		// Becomes true in onPageFinished, and false again on page start, load error or a reused
		// child view.
		return m_bIsLoaded;
	}

	/**
	 * Stops waiting on the current alert so the next one can be shown.
	 */
	public static void stop()
	{
		// Only moves the worker to the next entry; the current view is not hidden.
		bGotoNextAlert = true;
	}

	/**
	 * The worker breaks out of its loop after the current entry instead of showing the rest; the
	 * view is not hidden here either.
	 */
	public static void stopAll()
	{
		bGotoNextAlert = true;
		bShuttingDown = true;
	}

	/**
	 * Converts the stored MNG percentages into pixels of the full display. For example,
	 * 0,0,100,100 on 800x480 gives 800x480 with zero margins. No alignment rule is added.
	 */
	private static RelativeLayout.LayoutParams getMNGLayoutParams()
	{
		DisplayMetrics metrics = new DisplayMetrics();
		m_OwnerActivityContext.getWindowManager().getDefaultDisplay().getMetrics(metrics);

		float xPer = m_nMNGposX / 100f;
		float yPer = m_nMNGposY / 100f;
		float wPer = m_nMNGWidth / 100f;
		float hPer = m_nMNGHeight / 100f;

		int pX = (int)(metrics.widthPixels * xPer);
		int pY = (int)(metrics.heightPixels * yPer);
		int viewWidth = (int)(metrics.widthPixels * wPer);
		int viewHeight = (int)(metrics.heightPixels * hPer);

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(viewWidth, viewHeight);
		lp.setMargins(pX, pY, 0, 0);

		return lp;
	}

	/**
	 * Returns true only when an MNG view was showing. After init it hides a visible loading
	 * overlay or alert but still returns false, so the caller goes on handling back. It reads
	 * m_AlertModuleLayout without a null check, so it must run after init.
	 */
	public static boolean handleBackButton()
	{
		if(m_AlertModuleLayout.getVisibility() == View.VISIBLE)
		{
			if (m_pMNGView != null)
			{
				hideMngView();
				return true;
			}else if (m_bShowLoadingBar)
			{
				// ResponseThread.run sees this after the response and shows nothing; if the
				// response has already been handled, the flag stays set for the next request.
				m_bStopGetAlertsFunction = true;
				if (inGameActionListener != null)
				{
					inGameActionListener.onAlertVisibilityChanged(false);
				}

				hideView();
			}
			else
			{
				hideView();
			}

			Runnable alertRun = new Runnable()
			{
				public void run()
				{
					if(m_pNowLoading != null)
						m_pNowLoading.setVisibility(View.INVISIBLE);

					if(m_pProgressBar != null)
						m_pProgressBar.setVisibility(View.INVISIBLE);
				}
			};
			m_ActivityHandler.post(alertRun);
		}

		return false;
	}

	/**
	 * The MNG view now in the container, or null; resetDim, hideMngView and handleBackButton
	 * decide their branch on it.
	 */
	private static NAWMngView m_pMNGView;

	public static boolean alertWindowIsShown()
	{
		// Returns false before init has created the container.
		if(m_AlertModuleLayout != null)
		{
			if(m_AlertModuleLayout.getVisibility() == View.VISIBLE)
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Sets Alpha for MNG
	 * @param alpha - "0" invisible, "255" - visible
	 */
	public static void setMNGListBgAlpha(int alpha)
	{
		// Only stored; it takes effect the next time the loading or MNG overlay is shown or
		// resetDim runs.
		m_nMNGBgAlpha = alpha;
	}

	private static void removeMainThread()
	{
		/* Cancel the current thread (if running) and drop the reference to it. */
		if (crtResponseThread != null && crtResponseThread.isAlive())
		{
			// Sets the static bCancel and gives the worker 65 ms to notice it, without joining it.
			crtResponseThread.cancel();

			try
			{
				Thread.sleep(65);
			} catch (Exception e){}
		}
		crtResponseThread = null;
		// Only a request to the VM to collect garbage, made after the thread reference is dropped.
		System.gc();
	}

	public static void ShowPleaseWait(boolean show)
	{
		// init reads this only when it first builds the layout, so it must be called before the
		// first init to get the text label.
		m_bShowPleaseWait = show;
	}
}
