/*
 * Drives the native game from the renderer callbacks. onSurfaceChanged stores a landscape screen
 * size, and the first frame past the post-interruption skip runs init, which passes that size to
 * the native layer. Each later frame feeds controller axes and the queued touch and key events
 * into InputMgr, then calls Game.Update and Game.Render. After rendering, the frame sends any
 * purchase that MakePurchase recorded in the static billing fields. The event queues are shared
 * between the threads that add input and the frame that drains it, and are guarded by the
 * renderer's own lock.
 */
package com.briverio.game;

import android.content.res.AssetManager;
import android.util.Log;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.briverio.game.natives.FileMgr;
import com.briverio.game.natives.Game;
import com.briverio.game.natives.InputMgr;
import com.briverio.game.natives.Utils;
import com.briverio.mnglist.MNGListActivity;

import java.io.File;
import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GameRenderer implements GLSurfaceView.Renderer {
	

    private static final String TAG          = "REVORENDERER";
	
	private int					scrWidth;
	private int					scrHeight;

	private AssetManager		assetManager;

	public static boolean lib_loaded = false;
	public static boolean called_init = false;

    /**
     * Opaque value handed over by MakePurchase and passed unchanged to the store request calls in
     * onDrawFrame.
     */
    public static int cbMarketPtr = 0;
  
    /**
     * FIFO buffers filled by queueTouchEvent and queueKeyEvent and drained each frame; every
     * access synchronizes on this renderer.
     */
    private ArrayList<MyTouchEvent> myTouchEventQueue = new ArrayList<MyTouchEvent>();
    private ArrayList<MyKeyEvent> myKeyEventQueue = new ArrayList<MyKeyEvent>();
    
    
    /**
     * A non-null value means a purchase is pending; onDrawFrame sends it once and then resets it
     * to null.
     */
    public static String billingProductId = null;
    public static String billingDevPayload = null;
    
    public static final int GOOGLE_PURCHASE_NONE 		= 0; // no pending purchase request
    public static final int GOOGLE_PURCHASE_MENU 		= 1; // for some reason market got locked and we want to purchase an iap from the menu
    public static final int GOOGLE_PURCHASE_RESPONSE 	= 2; // the game requested us to perform a purchase => response is also expected
    
    /**
     * This class only writes this value, setting it to GOOGLE_PURCHASE_MENU in MakePurchase.
     */
    public static int s_iPurchaseFromMenu = GOOGLE_PURCHASE_NONE;
    
    GameActivity object;  
    
    /**
     * Per instance, unlike the static called_init: a new renderer runs init again, but init skips
     * the native setup if an earlier instance already did it.
     */
    private boolean initDone;
    
    public void setMainObject( GameActivity obj )
    {
    	this.object = obj;
    }
    
    GameView mView;
    
	public GameRenderer(AssetManager assetManager, GameView view) {
		this.assetManager = assetManager;
		this.mView = view;
		this.initDone = false;
	}

	public int getScreenWidth() {
		return scrWidth;
	}

	public int getScreenHeight() {
		return scrHeight;
	}

	public boolean mustSwap() {
		return true;
	}

	/**
	 * Native setup runs at most once per process because called_init is static. It passes the
	 * current scrWidth and scrHeight to SetResolution, so onSurfaceChanged must have stored the
	 * size first.
	 */
	public void init(AssetManager assetManager)
	{
		lib_loaded = true;
	    if(called_init == false)
		{
		 	Utils.Register();
			Utils.InitAll();
			
		
			Utils.SetResolution(scrWidth, scrHeight);
	
	
			// The app directory is writeFolderPath plus "/assets" and the doc directory is
			// writeFolderPath itself; mkdirs creates missing parents, and its result is not
			// checked.
			String pathApp = GameActivity.writeFolderPath;
			pathApp += "/assets";
			String pathDoc =  GameActivity.writeFolderPath;
	
			File file = new File(pathApp);
			if (!file.exists()) {
				file.mkdirs();
			}
			file = new File(pathDoc);
			if (!file.exists()) {
				file.mkdirs();
			}
	
			FileMgr.SetAppDir(pathApp);
			FileMgr.SetDocDir(pathDoc);
	
			FileMgr.SetApkPath(GameActivity.apkFilePath);
			
			Game.Init();
		
			// In the Amazon and Nook branches freemium is 0 on the matching device and 1
			// otherwise; the other build types always set 1.
			if (AppConfig.buildType == AppConfig.BUILD_TYPE_AMAZON_IAP)
			{
				if (GameActivity.isKindle())
					Utils.SetFreemium(0);
				else
					Utils.SetFreemium(1);

				PurchasingManager.initiateGetUserIdRequest();
			}
			else if (AppConfig.buildType == AppConfig.BUILD_TYPE_GOOGLE)
			{
				Utils.SetFreemium(1);

		        if (GameActivity.selfreference.billingAction.billingSupported) 
				{
		        	GameActivity.selfreference.billingAction.restoreDatabase(false);
		        }
			}
			else if (AppConfig.buildType == AppConfig.BUILD_TYPE_NOOK)
			{
				if (GameActivity.isNook())
					Utils.SetFreemium(0);
				else
					Utils.SetFreemium(1);
			}
			else if (AppConfig.buildType == AppConfig.BUILD_TYPE_TMOBILE3PG)
			{
				Utils.SetFreemium(1);

				ROG_OTP.loadPurchData();
				MakeTMobValidatePrice();
			} 
			else if (AppConfig.buildType == AppConfig.BUILD_TYPE_SAMSUNG)
			{
				Utils.SetFreemium(1);
			}
		}
	    // Set even when setup was skipped, so onDrawFrame does not call init again for this
	    // instance.
	    called_init = true;
	    this.initDone = true;
	}
	
    public static boolean restoreLocalsNeeded = false; 
    public static String s_sProductIdLocalRestore; 
    
    public static boolean	m_bLaunchMNGActivity = false;
    
	public boolean onDrawFrame(GL10 mGL10)
	{
		if ( GameActivity.m_bPauseDraw )
			return true;
		
		// skip a few frames after an interruption before drawing again
		if ( GameActivity.framesAfterInterr < 7 )
		{
			// Starting from 0, the counter skips seven frames (0 through 6), and the eighth frame
			// draws.
			GameActivity.framesAfterInterr++;
			return true;
		}
			
		// Runs inside the frame, so the surface size from onSurfaceChanged is already available to
		// SetResolution.
		if ( !this.initDone )
		{	
			this.init(this.assetManager);
		}
		
	    // A one-shot request: it is cleared after one restore call, so it must be set again to
	    // repeat.
	    if(restoreLocalsNeeded == true)
	    {
	    	object.billingAction.restoreLocalTransaction( s_sProductIdLocalRestore );
	        restoreLocalsNeeded = false;
	    }
		
		if ( GameActivity.firstLoadingEnded )
			GameActivity.selfreference.setSilent();
			
		if (AppConfig.buildType == AppConfig.BUILD_TYPE_SAMSUNG)
		{
			// m_bRestoreCalled makes the posted Init run once, and only after the first loading
			// ends.
			if (!IAPManagerGame.m_bRestoreCalled && GameActivity.firstLoadingEnded)
			{
				IAPManagerGame.m_bRestoreCalled = true;
				System.out.println("################# PURCHASE restore database");
					
				GameActivity.mainHandler.post(new Runnable() 
				{
				    public void run() 
				    {
				    	IAPManagerGame.Init(AppConfig.IAP_DEVELOPMENT);
				    }
				}); 	    	
			}
		}
		
		
		if( GameActivity.hasSamsungController() == true )
		{
			if( GameActivity.SamsungController.isRightJoystickDataValid() == true )
			{
				InputMgr.AddJoystickEvent( 0, GameActivity.SamsungController.xR_analog, GameActivity.SamsungController.yR_analog );
			}
		}
		
		
		if (AppConfig.buildType == AppConfig.BUILD_TYPE_GOOGLE && !AppConfig.DISABLE_MOGA )
		{
			
			// A zero pair counts as idle and sends no event; x0 = 0.5 with y0 = 0 still sends an
			// event for stick 0.
			if( GameActivity.PMControllerState.x0_analog != 0 || GameActivity.PMControllerState.y0_analog != 0 )
   			{
   				InputMgr.AddJoystickEvent( 0, GameActivity.PMControllerState.x0_analog, GameActivity.PMControllerState.y0_analog );
   			}
			
			if( GameActivity.PMControllerState.x1_analog != 0 || GameActivity.PMControllerState.y1_analog != 0 )
   			{
   				InputMgr.AddJoystickEvent( 1, GameActivity.PMControllerState.x1_analog, GameActivity.PMControllerState.y1_analog );
   			}
			
		}
		
		// All input is drained before Game.Update, so this frame's update sees it. Each get takes
		// the lock on its own, so events queued during the drain are also taken in this loop.
		MyTouchEvent e1 = getTouchEvent(); 		
		while (e1 != null) {
			InputMgr.AddTouchEvent(e1.type, e1.id, e1.x, e1.y);
			e1 = getTouchEvent();
		}

		MyKeyEvent e2 = getKeyEvent();
		while (e2 != null) {
			InputMgr.AddKeyEvent(e2.type, e2.keyCode);
			e2 = getKeyEvent();
		}
		
		Game.Update();
		Game.Render();
		
		// PURCHASE //
		if (AppConfig.buildType == AppConfig.BUILD_TYPE_AMAZON_IAP)
		{
			if (billingProductId != null)
			{
				object.m_pAmazonIAPInstance.MakeRequestPurchase(billingProductId, cbMarketPtr);
				
				billingProductId = null;
				billingDevPayload = null;
			}
		}
		else if (AppConfig.buildType == AppConfig.BUILD_TYPE_GOOGLE)
		{
			if (billingProductId != null)
			{
				object.billingAction.MakeRequestPurchase(billingProductId, billingDevPayload, cbMarketPtr);
				
				billingProductId = null;
				billingDevPayload = null;
			}	
		}
		else if (AppConfig.buildType == AppConfig.BUILD_TYPE_TMOBILE3PG)
		{
			if (billingProductId != null)
			{
				// Runs the purchase on its own thread instead of the frame's thread.
				PurchaseThread pThread = new PurchaseThread();
				pThread.iapID = billingProductId;
				pThread.start();
				
				billingProductId = null;
				billingDevPayload = null;
			}
		} 
		else if (AppConfig.buildType == AppConfig.BUILD_TYPE_SAMSUNG)
		{
			if (billingProductId != null)
			{
				IAPManagerGame.RequestProduct( billingProductId );
				
				billingProductId = null;	
			}
		} 
		
		if( m_bLaunchMNGActivity )
		{
			m_bLaunchMNGActivity = false;
			
			MNGListActivity.startMNGListActivity( GameActivity.selfreference, mGL10, scrWidth, scrHeight );
		}

		return true;
	}

	/**
	 * Forces landscape: a 600x1024 surface is stored as 1024x600.
	 */
	public void onSurfaceChanged(GL10 mGL10, int width, int height) {

		if (width < height) {
			int tmp = width;
			width = height;
			height = tmp;
		}

		scrWidth = width;
		scrHeight = height;
	
		// snap reduced surface sizes to the nominal screen resolution
		if (scrHeight == 562)
			scrHeight = 600;
		else if (scrHeight == 762)
			scrHeight = 800;
		else if (scrHeight == 986)
			scrHeight = 1024;
		else if (scrHeight == 580)
			scrHeight = 600;

		// Only the widths 562 and 762 are snapped. A 1024x562 surface becomes 1024x600 through the
		// height rule, with its width unchanged.
		if (scrWidth == 562)
			scrWidth = 600;
		else if (scrWidth == 762)
			scrWidth = 800;
	}

	/**
	 * Textures are reloaded only after init has set lib_loaded, so this happens on recreated
	 * surfaces and not on the first one.
	 */
	public void onSurfaceCreated(GL10 mGL10, EGLConfig cfg) {

		System.out.println("On surface created called!");
		
		if (GameActivity.isXperiaPlay) 
		{
			Log.d( TAG, "setProcessTouchpadAsPointer -- only for xperia play" );
			object.setProcessToucpadAsPointer(true);
		}
		
		if( lib_loaded )
		{ 
			Game.ReloadTextures();
		}
	}

	/**
	 * Producer side, called from input handlers; the frame consumes the event later.
	 */
	public void queueTouchEvent(MyTouchEvent e) {
		synchronized (this) {
			myTouchEventQueue.add(e);
		}
	}

	public void queueKeyEvent(MyKeyEvent e) {
		synchronized (this) {
			myKeyEventQueue.add(e);
		}
	}

	/**
	 * Removes the oldest event; null means the queue is empty and ends the drain loop in
	 * onDrawFrame.
	 */
	public MyTouchEvent getTouchEvent() {
		synchronized (this) {
			if (myTouchEventQueue.size() > 0) {
				return myTouchEventQueue.remove(0);
			}
			return null;
		}
	}

	public MyKeyEvent getKeyEvent() {
		synchronized (this) {
			if (myKeyEventQueue.size() > 0) {
				return myKeyEventQueue.remove(0);
			}
			return null;
		}

	}

	public static void appDestroy() {


		System.out.println("GameRenderer: appDestroy()");
		
		GameActivity.selfreference.quitApp();
	}
	

	/**
	 * Only records the request; the next drawn frame sends it. With DISABLE_MARKET no state
	 * changes. A second call before that frame overwrites the first.
	 */
	public void MakePurchase(String sku, String developerPayload, int marketPtr)
	{
		if ( AppConfig.DISABLE_MARKET )
			return;


		System.out.println("[BILLING] >>>>> GameActivity::MakePurchase() : sku = " + sku + ", developerPayload = " + developerPayload + ", marketPtr = " + marketPtr);

        cbMarketPtr = marketPtr;
        billingProductId = sku;
        billingDevPayload = developerPayload;
        
        if (AppConfig.buildType == AppConfig.BUILD_TYPE_GOOGLE)
        {
	        if (GameActivity.hasGoogleMarketDatabaseThreadIssues()) 
			{
	        	// for some reason market got locked and we want to purchase an iap.. perform this request from the menu instead of the game
	        	s_iPurchaseFromMenu = GOOGLE_PURCHASE_MENU;
            }
        }
	}
	
	/**
	 * Maps the game's IAP id through ROG_OTP.getTMOBPID and then purchases the mapped id.
	 */
	static class PurchaseThread extends Thread 
	{
		String iapID = "";
		public void run() 
		{
			
			String id = ROG_OTP.getTMOBPID(iapID);
			ROG_OTP.purchase(id);
		}
	}
	
	/**
	 * Calls validate and then pricing, in that order, on a new thread; for other build types it
	 * does nothing.
	 */
	public void MakeTMobValidatePrice()
	{
		if (AppConfig.buildType == AppConfig.BUILD_TYPE_TMOBILE3PG)
		{
			new Thread() 
			{
				public void run() 
				{
					ROG_OTP.validate();
					ROG_OTP.pricing();
				}
			}.start();	
		}
	}
	
	
};
