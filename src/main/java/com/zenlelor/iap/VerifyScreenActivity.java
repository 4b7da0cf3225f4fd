/*
 * Shows one of two screens, chosen by the static m_nState each time the activity is created: a
 * connecting screen while a T-Mobile MRC check runs, or a retry screen with Retry and Demo
 * buttons. To switch screens, the code changes m_nState, finishes this instance and starts a fresh
 * one. setSecondScreen moves to the retry state, and Retry moves back to verify. State and label
 * texts live in static fields that are filled before launch. A missing layout or view id is logged
 * and skipped, which leaves the screen partly built.
 */
package com.zenlelor.iap;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

public class VerifyScreenActivity extends Activity {
	private Button retryButton;
	private Button demoButton;
	
	private TextView textview;
	private ProgressBar progress;

	public static final int STATE_VERIFY = 0;
	public static final int STATE_RETRY = 1;
	
	/**
	 * Texts placed in the connecting and retry labels; a null value leaves the label empty.
	 */
	public static String m_pVerifyingString = null;
	public static String m_pRetryString = null;
	
	/**
	 * Read in onCreate to pick the screen; it is static so it survives the finish-and-restart used
	 * to switch screens.
	 */
	public static int m_nState = STATE_VERIFY;
	
	/**
	 * When this is null, onCreate neither registers the activity nor starts validation, and Demo
	 * only sets the start-game flag.
	 */
	public static TMobileIAPActivity m_pTMobileManager = null;
	
	private Display display;
	
	private static final String TAG = "VerifyScreenActivity";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Lets TMobileIAPActivity reach the current instance, but only when a manager has been
		// supplied.
		if(m_pTMobileManager != null) {
			TMobileIAPActivity.verifyActivity = this;
		}
	    
		if(m_nState == STATE_VERIFY){
			if(AppConfig.isDebugEnabled())Log.d(TAG, "onCreate() STATE_VERIFY");
			if(m_pTMobileManager != null){
				if(AppConfig.isDebugEnabled())Log.d(TAG, "m_pTMobileManager.ValidateMRC();");
				// Validation starts every time the verify screen is created, including after Retry
				// restarts the activity.
				m_pTMobileManager.ValidateMRC();
			}
			
			int mrc_connecting_screen = IAPManager.getIdentifier("mrc_connecting_screen", "layout");
			if(mrc_connecting_screen == 0) {
				Log.e(TAG, "Layout mrc_connecting_screen not found. Make sure you added mrc_connecting_screen.xml in res/layout folder"); 
			}
			else{
				setContentView(mrc_connecting_screen);
			}
	
			int mrc_connecting_text = IAPManager.getIdentifier("mrc_connecting_text", "id");
	    	if(mrc_connecting_text == 0) {
	            Log.e(TAG, "Id mrc_connecting_text not found. Make sure you added mrc_connecting_screen.xml in res/layout folder"); 
	        }
			else{
				textview = (TextView)findViewById(mrc_connecting_text);
				textview.setText(m_pVerifyingString);
			}
			int progress_bar = IAPManager.getIdentifier("progress_bar", "id");
			if( progress_bar== 0){
				Log.e(TAG, "Id progress_bar not found. Make sure you added mrc_connecting_screen.xml in res/layout folder"); 
			}
			else{
				progress = (ProgressBar)findViewById(progress_bar);
				progress.setVisibility(View.VISIBLE);
			}
	    }
	    else if (m_nState == STATE_RETRY)
	    {
	    	displayRetryScreen();
	    }
	}

	public void displayRetryScreen() {
		int mrc_retry_screen_id = IAPManager.getIdentifier("mrc_retry_screen", "layout");
	    if(mrc_retry_screen_id == 0) {
        	Log.e(TAG, "Layout mrc_retry_screen_id not found. Make sure you added mrc_retry_screen_id.xml in res/layout folder"); 
    	}else{
    		setContentView(mrc_retry_screen_id);
    	}
    	
    	int retry_text_id = IAPManager.getIdentifier("retry_text", "id");
    	if(retry_text_id == 0) {
            Log.e(TAG, "Id retry_text not found. Make sure you added mrc_retry_screen_id.xml in res/layout folder"); 
        }
    	else
    	{
    		textview = (TextView)findViewById(retry_text_id);
    		textview.setText(m_pRetryString);
    	}

    	display = getWindowManager().getDefaultDisplay();
		int retry_button_id = IAPManager.getIdentifier("retry_button", "id");
    	if( retry_button_id == 0) {
            Log.e(TAG, "Id retry_button not found. Make sure you added mrc_retry_screen_id.xml in res/layout folder"); 
        }
    	else
    	{
    		retryButton = (Button)findViewById(retry_button_id);
    		retryButton.setText("Retry");
    		retryButton.setVisibility(View.VISIBLE);
    		// Each button is set to half of the default display's width in pixels.
    		retryButton.setWidth(display.getWidth() / 2);
    		retryButton.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				// Setting the verify state before restarting makes the new instance show the
    				// connecting screen and validate again.
    				m_nState = STATE_VERIFY;
    				finish();
    				Intent intent = new Intent(VerifyScreenActivity.this, VerifyScreenActivity.class);
        	    	startActivity(intent);
    			}
    		});
    	}
		int exit_button_id = IAPManager.getIdentifier("exit_button", "id");
    	if( exit_button_id == 0) {
            Log.e(TAG, "Id exit_button not found. Make sure you added mrc_retry_screen_id.xml in res/layout folder"); 
        }else{
        	demoButton = (Button)findViewById(exit_button_id);
        	demoButton.setText("Demo");
        	demoButton.setVisibility(View.VISIBLE);
        	demoButton.setWidth(display.getWidth() / 2);
        	demoButton.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				// Demo ends this screen without starting a new one, raises
    				// IAPManager.s_bTMobileStartGameUpdate, and then asks the manager for the demo
    				// game.
    				finish();
    				IAPManager.s_bTMobileStartGameUpdate = true;
    				if(m_pTMobileManager != null){
    					m_pTMobileManager.setDemoGame();
    				}
    			}
    		});
        }
	}
	/**
	 * Switches to the retry screen: it sets the retry state, finishes, and starts a new instance,
	 * which then builds the retry layout in onCreate.
	 */
	public void setSecondScreen(){
		m_nState = STATE_RETRY;
		finish();
		Intent intent = new Intent(VerifyScreenActivity.this, VerifyScreenActivity.class);
    	startActivity(intent);
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// back key -> finish
		switch (keyCode) {
	        // Back finishes the activity at once in either state; every other key goes to the
	        // default handling.
	        case KeyEvent.KEYCODE_BACK:
	        	finish();
	        	return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return super.onKeyUp(keyCode, event);
	}
}
