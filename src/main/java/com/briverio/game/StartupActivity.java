/*
 * Acts as a launch step. It unpacks the bundled zdata zip asset into the app's private data
 * folder, skipping any path that already exists. It then starts DRMLicensing, or GameActivity
 * directly when the game is paused, unless the app's task already holds other activities. It
 * finishes itself in every case.
 */
package com.briverio.game;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class StartupActivity extends Activity
{		
    @Override
    protected void onCreate(Bundle icicle) 
    {    	
    	// Extraction runs on the main thread before super.onCreate, so a large archive delays the
    	// first screen.
    	SmartDataRestoreForYou();
         
    	super.onCreate(icicle);
    	Log.i("StartupActivity", "oncreate()");
    	ActivityUtils.init(this);
   
    	if (needStartApp()) {    		
    		// When GameActivity is not paused, the license check runs first; otherwise the game
    		// activity is resumed directly.
    		if( ! GameActivity.IS_PAUSED ) {
    			Intent drmIntent = new Intent( this, DRMLicensing.class );
    			startActivity(drmIntent);
    		}else {
    			Intent intent = new Intent( this, GameActivity.class );
    			startActivity( intent );
    		}
    	}
    	
    	this.finish();
    }
    
    private void SmartDataRestoreForYou() 
    {    	
    	final int BUFFER = 2048;    	
    	String slash = "/", dataDir = "data", zipAssetName = "zdata"; 
    	String packageName = this.getPackageName();
    	AssetManager am = getAssets();
    	
    	String privateDir = getApplicationInfo().dataDir+slash;
    	
    	ZipInputStream zipin = null;
    	try {
    		// extract all files missing from the private folder (/data/data/...)
    		InputStream	in = am.open( zipAssetName );
    		    		
    		zipin = new ZipInputStream(in);
    		ZipEntry entry;
    		int count;
    		File file;
    		while ((entry = zipin.getNextEntry()) != null) 
    		{
    			// Entry names are joined to the data folder path, and existing paths are skipped,
    			// so a file already on disk is never overwritten.
    			file = new File(privateDir + entry.getName());
    			if (file.exists())
    				continue;
    			
    			if (entry.isDirectory()) 
    			{
    				if (!file.exists())
    					file.mkdirs();
    				
    			} 
    			else 
    			{		        	
    				byte data[] = new byte[BUFFER];
    				FileOutputStream fos = new FileOutputStream(file);
    				BufferedOutputStream dest = new BufferedOutputStream(fos,BUFFER);
    				try {
    					while ((count = zipin.read(data, 0, BUFFER)) != -1)
    						dest.write(data, 0, count);
    					dest.flush();
    				} catch (IOException e) {
    					file.delete(); // a part-written file would count as unpacked on the next start
    					throw e;
    				} finally {
    					dest.close();
    				}
    			}
    		}
    	} 
    	catch (Exception e) {
    		// Any failure stops the extraction; entries not yet written are attempted again on the
    		// next start.
    		e.printStackTrace();
    	}
    	finally {
    		try { if (zipin != null) zipin.close(); } catch (IOException e) { }
    	}
    }
    
    @Override
    public void onConfigurationChanged( Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    }
    
    private boolean needStartApp() {
    	
    	
    	ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> rt = am.getRunningTasks(1024);

		// An empty task list means nothing else is running, so the app is started.
		if (rt.isEmpty()) {
			return true;
		}

		String ourAppPackageName = getPackageName();
		boolean result = true;

		for (int i = 0, size = rt.size(); i < size; i++) {
			ActivityManager.RunningTaskInfo r = rt.get(i);

			// Only the first task whose base activity belongs to this package is checked. It
			// starts the app only if that task holds just one activity, and a package with no
			// matching task also starts it.
			if (ourAppPackageName.equals(r.baseActivity.getPackageName())) {
				result = r.numActivities == 1;
				break;
			}
		}

		return result;
    }
}
