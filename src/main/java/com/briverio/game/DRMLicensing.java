package com.briverio.game;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.vending.licensing.AESObfuscator;
import com.android.vending.licensing.LicenseChecker;
import com.android.vending.licensing.LicenseCheckerCallback;
import com.android.vending.licensing.ServerManagedPolicy;

public class DRMLicensing extends Activity  {
		
	static boolean ENABLE_DRM = false;
	
	/* Only builds with QA build set to true will launch the game as soon as it is downloaded even
	 * if the customer doesnt purchase the game */
	private static boolean QA_BUILD = false;
	
	/* Saved count of application launches */
	public static int timesAppLaunched = 0;
	
	/* This holds how many times in a row the DRM has not been able to validate */
	static  int drmGraceRun = 0;
	
	/* This holds a boolean of if this version of the app has been validated before by Google Play*/
	static boolean hasBeenValidated = false; 
	
	private  static final byte[] SALT = new byte[] {
	    0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
	    0, 0, 0, 0, 0, 0, 0, 0, 0
	};
	
	private LicenseCheckerCallback mLicenseCheckerCallback;
	private LicenseChecker mChecker;
	final Handler mHandler = new Handler();
	
	private  static CustomObfuscator customObfuscator;
	private static final String TAG = "DRMLicensing";
	private static final String GOOGLE_DRM_STR = "google_drm";
	private static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";
	private ProgressBar progress; 
    private TextView textview;
    private Button retryButton;
    private Button exitButton;
    private static final String DRM_VALIDATION_EVENT = "drm_validation"; 
    
    private static boolean isRetrying = false;
    
    public static  AESObfuscator obfuscator;
    
    public Display display;
    
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		
		/* Instantiates the encryption used for saves and retreives. Uses a salt, the package name to 
		 * further obfuscate 
		 * */
		obfuscator = new AESObfuscator(SALT,getPackageName(), getAndroidID());
	
		/* Load the users record of application lauches and the user's grace run records */
		loadPrefs(this.getApplication());
		
		// Nook builds go to BNLicense whatever ENABLE_DRM is set to. All other builds with DRM off
		// go straight to the game.
		if (ENABLE_DRM || (AppConfig.buildType == AppConfig.BUILD_TYPE_NOOK)) {

			customObfuscator = new CustomObfuscator();
			if (AppConfig.buildType == AppConfig.BUILD_TYPE_NOOK) {
				// Finishing first removes this screen from the back stack, so Back from the next
				// screen does not return here.
				finish();
				Intent intent = new Intent(DRMLicensing.this,
						BNLicense.class);
				startActivity(intent);
			}else if(isRetrying){
				// This screen is shown without contacting the licensing server. Only the retry
				// button leads to a new check.
				setContentView(ActivityUtils.getIdentifier("retryscreen", "layout"));
				textview = (TextView) findViewById(ActivityUtils.getIdentifier("retry_text", "id"));
				display = getWindowManager().getDefaultDisplay();
				retryButton = (Button) findViewById(ActivityUtils.getIdentifier("retry_button", "id"));
				
				retryButton.setVisibility(View.VISIBLE);
				retryButton.setWidth((display.getWidth()/2));
				retryButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
							// This must be cleared before relaunching, or the new instance would
							// show the retry screen again instead of checking the license.
							isRetrying = false;
						    finish();
						    Intent intent = new Intent(DRMLicensing.this, DRMLicensing.class);
							startActivity(intent);
					}
				});
				
				exitButton = (Button) findViewById(ActivityUtils.getIdentifier("exit_button", "id"));
				exitButton.setVisibility(View.VISIBLE);
				exitButton.setWidth((display.getWidth()/2));
				exitButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						finish();
					}
				});
				
				
			}else{
			setContentView(ActivityUtils.getIdentifier("drmmenu", "layout"));
			progress = (ProgressBar) findViewById(ActivityUtils.getIdentifier("progress_bar", "id"));
		
			 textview = (TextView) findViewById(ActivityUtils.getIdentifier("drm_menu_text", "id"));
			 mLicenseCheckerCallback = new MyLicenseCheckerCallback();
			
			 mChecker = new LicenseChecker(this, new ServerManagedPolicy(
			 		this, new AESObfuscator(SALT, getPackageName(), getAndroidID())) ,BASE64_PUBLIC_KEY);
			
			 // The check runs asynchronously. The screen stays on the progress bar until one of
			 // the callback methods starts the next activity.
			 mChecker.checkAccess(mLicenseCheckerCallback);
			 progress.setVisibility(View.VISIBLE);
			 

			 
			 textview.setText(getResources().getString(ActivityUtils.getIdentifier("drm_validating","string") ));
			  } // end nookbuild check
		} else {
			finish();
			Intent intent = new Intent(DRMLicensing.this, GameActivity.class);
			startActivity(intent);
		}
	
		}

	
		/* This inner class is callback class for LicenseChecker in Google Play */
		private class MyLicenseCheckerCallback implements LicenseCheckerCallback {
			
			public void getResponse(int response) {
	
			}
			
			// Method is called when the user can play the application
			public void allow() {
				Log.i("DRMLicensing", "allow");
					// A result can arrive after this activity has begun finishing. In that case no
					// further screen is started and nothing is saved.
					if (isFinishing()) {
					} else {
						// A successful check resets the consecutive-failure count and stores that
						// validation happened.
						hasBeenValidated = true;
						drmGraceRun = 0;
						savePrefs(DRMLicensing.this.getApplication());
						// Start the game activity
						finish();
						Intent intent = new Intent(DRMLicensing.this, GameActivity.class);
						startActivity(intent);
					}
			}
			
			/* Method is called when the licensing server could not be reached. 
			 * A limited number of grace runs is allowed before the retry screen is shown */
			public void retry() {
				Log.i("DRMLicensing", "retry");
				
				if (isFinishing()) {
				} else {
					
					// The flag is static, so it outlives this instance for the rest of the
					// process. A relaunch of this activity then opens the retry screen instead of
					// running a new license check.
					isRetrying = true;

					
					if (QA_BUILD == true) {
						// Start the game activity
						finish();
						Intent intent = new Intent(DRMLicensing.this, GameActivity.class);
						startActivity(intent);
					}else{
					// Grace is allowed while the count is 0, 1 or 2. Three failed checks in a row
					// raise it to 3 and still start the game. The fourth relaunches this activity
					// onto the retry screen. A saved value that loadPrefs cannot read also sets 3,
					// so the next failed check goes straight to the retry screen.
					if(drmGraceRun <=2){
						drmGraceRun++;
						savePrefs(DRMLicensing.this.getApplication());
						// Start the game activity
						finish();
						Intent intent = new Intent(DRMLicensing.this, GameActivity.class);
						startActivity(intent);
					
					}else{
							finish();
							Intent intent = new Intent(DRMLicensing.this,
								DRMLicensing.class);
							startActivity(intent);
					     
					}
					}

				}

			}
			
			/* This will occur when the server returns a failure to play the game. */
			public void dontAllow() {
				if (isFinishing()) {
					Log.i("DRMLicensing", "dontAllow() isFinishing()");
				} else {
					// Return to the menu so they can choose to buy
					
					finish();
					if (QA_BUILD == true) {
						Intent intent = new Intent(DRMLicensing.this,
								GameActivity.class);
						startActivity(intent);
					} else {
						Intent intent = new Intent(DRMLicensing.this,
								BuyScreen.class);
						startActivity(intent);
					}
				}

			}
			
			/* This is called when the license check could not be performed because of an application error */
			public void applicationError(ApplicationErrorCode errorCode) {
				if (isFinishing()) {
				} else {
					// Return to the menu so they can choose to buy
					
					finish();
					if(QA_BUILD == true){
						 Intent intent = new Intent(DRMLicensing.this, GameActivity.class);
							startActivity(intent);
					}else{
					 Intent intent = new Intent(DRMLicensing.this, BuyScreen.class);
						startActivity(intent);
					}
				}
			}

		}
	
	
	/* Shows the result text on the UI thread and hides the progress bar */
	private void displayResult(final String result) {
		// The handler belongs to the thread that created the activity, so the update reaches the
		// views on that thread even when this is called from another one.
		mHandler.post(new Runnable() {
			public void run() {
				DPRINT(result);
				textview.setText(result);
				progress.setVisibility(View.GONE);
			}
		});
	}

	public static void DPRINT(String str){
		Log.d("DEBUG", str);
	}
	  
		public String getAndroidID(){
			 try{
				 		if(Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID ) != null){
				 			return Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
					  }
				  }catch(Exception e){
						 DPRINT("Error Retrieveing Android ID" +e.toString());
				  }
			 
			 // Null is returned both when no ID is set and when the lookup throws.
			 return null;
		}
		
		public  static  void savePrefs(Context context){
			    try{
			    	SharedPreferences pref = context.getSharedPreferences("DRM_ONE", 
					        0); // 0 - for private mode

	            SharedPreferences.Editor editor = pref.edit();
			    	
			    // Obfuscates the value of drmGraceRun
			    String drmGraceRunObfuscated =  obfuscator.obfuscate(String.valueOf(drmGraceRun));

			    	// Obfuscates the value of timesAppLaunched
			    	String timesAppLaunchedObfuscated = obfuscator.obfuscate(String.valueOf(timesAppLaunched));

			    	
			    	String hasBeenValidatedObfuscated = obfuscator.obfuscate(String.valueOf(hasBeenValidated));
			    	
		            // Saves the obfuscated values
		            editor.putString("GraceRunOne", drmGraceRunObfuscated); 
		            editor.putString("AppLaunch", timesAppLaunchedObfuscated); 
		            editor.putString("Validated", hasBeenValidatedObfuscated); 
		            
		    
		            
		            
		            // Commit the edits!
		            editor.commit();
			    
			    }catch(Exception e){
			        System.out.println(e.toString());
			    }        
			    
			}
		
			public  static void loadPrefs(Context context){
				String pes_first = "";
			    try{
			    	SharedPreferences pref = context.getSharedPreferences("DRM_ONE", 
					        0); // 0 - for private mode

			        //Loads saved values, if no values save yet, default is used ("")
			        pes_first = pref.getString("GraceRunOne",""); 
			        String appLaunched = pref.getString("AppLaunch","");
			        
			    	//loads drmGraceRun string from saved prefs variable then stores it in the encapsualted int variable
			        drmGraceRun = Integer.valueOf(obfuscator.unobfuscate(pes_first));
			    	
			    	//loads timesAppLaunched string from saved prefs variable then stores it in the encapsualted int variable
			        timesAppLaunched = Integer.valueOf(obfuscator.unobfuscate(appLaunched));

			    	// The values are read in order. If one fails, the ones after it keep their
			    	// previous in-memory values.
			    	hasBeenValidated = Boolean.valueOf( obfuscator.unobfuscate((pref.getString("Validated",""))));
			    	
			    }catch(Exception e){
			        System.out.println("loadprefs() "+e.toString());
			        if(pes_first =="")
			        	//If nothing was saved yet, set drmGraceRun back to default value of 0
			        	drmGraceRun = 0;
			            else
			        	//A saved value that cannot be read uses up the grace runs
			            drmGraceRun = 3;
			    }
			}
		
		
		
		@Override
			public  void onPause() {
			    super.onPause();
			   
			}
			
			@Override
			public  void onResume() {
			    super.onResume();
			   
			}
			
			@Override
			public  void onStart() {
			    super.onStart();
			  
			}
			
			@Override
			public  void onStop() {
			    super.onStop();
			}
			
			
	@Override
	protected void onDestroy() {
		
		super.onDestroy();

		// The checker exists only when a Google Play check was started on this instance.
		if (mChecker != null) {
			mChecker.onDestroy();
		}

	}
	
	
	}
