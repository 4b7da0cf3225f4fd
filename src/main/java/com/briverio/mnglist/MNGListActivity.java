/*
 * Shows a full-screen activity whose background is a snapshot of the game's last rendered frame,
 * with NUSDKManager's alert window laid over it. startMNGListActivity reads the GL framebuffer
 * into the static m_pScreenBitmap and starts this activity from a thread after half a second.
 * onCreate then uses that bitmap as the background. GameActivity.m_bMNGActivityLaunched blocks a
 * second launch and is cleared in onDestroy or switchToMainAct. Every key-down except the volume
 * keys is consumed, and back is routed to the alert window while it is shown.
 */
package com.briverio.mnglist;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenlelor.nusdk.alertwindow.AlertWindow;
import com.briverio.game.GameActivity;
import com.briverio.game.NUSDKManager;

import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

public class MNGListActivity extends Activity 
{		
	RelativeLayout mngLayout;		
	/**
	 * Static so the frame captured in startMNGListActivity lasts until onCreate reads it. It is
	 * null until a frame is captured, and onDestroy resets it so the next launch captures a fresh
	 * one.
	 */
	static BitmapDrawable m_pScreenBitmap = null;
	public static MNGListActivity instance = null;
	
   	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) 
    {     
		instance = this;
    	super.onCreate(savedInstanceState);       	
    	mngLayout = new RelativeLayout(this);    	
    	// Uses the captured frame, so the game appears to stay on screen under the alert window.
    	mngLayout.setBackgroundDrawable(m_pScreenBitmap);        
        setContentView(mngLayout);
							
        // Initialises the alert window only while NUSDKManager.tempAct is unset, binding it to
        // this activity. Later instances skip this step.
        if(NUSDKManager.tempAct == null){    		
    		NUSDKManager.tempAct = this;
    		NUSDKManager.JInitAlertWindow(NUSDKManager.tempAct);
        }        
    }
    
    @Override
	public void onStart() 
	{
		super.onStart();
		// Runs on every start, including a return from the background, not only on first creation.
		NUSDKManager.JShowAlertWindow(mngLayout);
	}
	    
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
			return super.onKeyDown(keyCode, event); // the volume keys keep changing the volume
		if (AlertWindow.alertWindowIsShown())
		{
			if (keyCode != KeyEvent.KEYCODE_VOLUME_UP && keyCode != KeyEvent.KEYCODE_VOLUME_DOWN)
			{	
			}
			return true;
		}
		
		// Every non-volume key-down is consumed, whether or not the alert window is shown.
		return true;
	}
    
    @Override
	public boolean onKeyUp(int keyCode, KeyEvent msg) {
		if (AlertWindow.alertWindowIsShown())
		{
			if(keyCode==KeyEvent.KEYCODE_BACK)
			{
				// Back is handed to the alert window on key-up, so one press acts once.
				AlertWindow.handleBackButton();
			}
			if (keyCode != KeyEvent.KEYCODE_VOLUME_UP && keyCode != KeyEvent.KEYCODE_VOLUME_DOWN)
				return true;
		}
		
		// With no alert window shown, key-ups are reported as unhandled and super.onKeyUp is not
		// called.
		return false; 
	}
    
    @Override
	public void onConfigurationChanged(Configuration newConfig){   		
    	super.onConfigurationChanged(newConfig);		    	
    	// Lets the alert window recompute its size for the new configuration, for example after a
    	// rotation.
    	AlertWindow.resetAlertViewDimensions();    		
	}
    
    public void addPleaseWaitToScreen()
    {
		// Alpha 150 of 255 dims the frame behind the message. This needs a background, which
		// exists only if a frame was captured before onCreate.
		mngLayout.getBackground().setAlpha(150); 
    	
		TextView pleaseWait = new TextView(this);
        // Doubles the default size, read and set in pixels so no unit conversion applies.
        pleaseWait.setTextSize(TypedValue.COMPLEX_UNIT_PX, pleaseWait.getTextSize() * 2);        
        pleaseWait.setText("Loading... \nPlease wait.");         
        pleaseWait.setTextColor(Color.WHITE);

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams
                (RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

         lp.addRule(RelativeLayout.CENTER_IN_PARENT);         
         
         mngLayout.addView(pleaseWait, lp);
    }
    
    /**
     * Must be called where gl can read the framebuffer. scrW and scrH give the area to capture.
     */
    public static void startMNGListActivity(final GameActivity act, GL10 gl, int scrW, int scrH) 
    {   
    	// While the shared flag is set, further calls do nothing until this activity is destroyed
    	// or switches back.
    	if(!GameActivity.m_bMNGActivityLaunched )
    	{    		  
    		GameActivity.m_bMNGActivityLaunched = true;
    		// save screen pixels
        	if (m_pScreenBitmap == null)
        		m_pScreenBitmap = new BitmapDrawable(SavePixels(0, 0, scrW, scrH, gl));               
                		
                // launch the MNG list activity after a short delay
                Thread d = new Thread()
                {
                    @Override
                    public void run() 
                    {
                        try 
                        {
							// If the sleep is interrupted, the exception is ignored and the launch
							// happens at once.
							sleep(500L);
						}
                        catch (Exception e){
                        }
                        
                        Intent intent = new Intent();
                        // SINGLE_TOP reuses an instance already on top instead of stacking a new
                        // one. NO_ANIMATION starts it with no transition.
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        intent.setClass(act.getApplicationContext(), MNGListActivity.class);
                        act.startActivity(intent);
                    }
                };


        		d.start();
    	}
    }    
    
    // reads the GL framebuffer, swaps red and blue and flips it vertically
    public static Bitmap SavePixels(int x, int y, int w, int h, GL10 gl){      
        // Sized for y+h rows because the read below starts at row 0 and spans y+h rows.
        int b[]=new int[(y+h)*w];
        int bt[]=new int[w*h];
        IntBuffer ib=IntBuffer.wrap(b);
        ib.position(0);
        gl.glReadPixels(x, 0, w, y +h, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, ib);
                
        
    	for(int i=0, k=0; i<h; i++, k++){	    	    
	        for(int j=0; j<w; j++){
	            int pix=b[i*w+j];
	            int pb=(pix>>16)&0xff;
	            int pr=(pix<<16)&0x00ff0000;
	            // Keeps alpha and green and swaps the other two bytes, so 0xFF112233 becomes
	            // 0xFF332211.
	            int pix1=(pix&0xff00ff00) | pr | pb;
	            // GL returns the bottom row first, so row k goes to row h-k-1. With h = 480, row 0
	            // lands at 479.
	            bt[(h-k-1)*w+j]=pix1;
	        }
	    }
        

        return Bitmap.createBitmap(bt, w, h, Bitmap.Config.ARGB_8888);
    }
	
	@Override
    public void onDestroy() 
	{
    	System.out.println("[MNGListActivity]  onDestroy()");
    	
    	super.onDestroy();    	
    	
    	// Drops the views and the frame so the bitmap can be collected. System.gc only requests a
    	// collection.
    	mngLayout.removeAllViews();    	    	    	        
    	mngLayout = null;
    	
    	m_pScreenBitmap = null;
    	
    	for(int i=0;i<5;i++)
			System.gc();	    	
    		
    	// Cleared last so startMNGListActivity can launch again.
    	GameActivity.m_bMNGActivityLaunched = false;
    }
    
    public void switchToMainAct(){    	
    	                    
        Intent ourIntent=new Intent();
        ourIntent.setClass(this, GameActivity.class);
        ourIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP); 
        ourIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(ourIntent);        
        // The flag is cleared as soon as the game activity is requested, before this activity is
        // destroyed, so a new launch is allowed right away.
        GameActivity.m_bMNGActivityLaunched = false;
    }
}
