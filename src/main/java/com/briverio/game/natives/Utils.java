/*
 * Bridges Java and native code. Most members are native setters and lifecycle hooks. Three are
 * Java methods: one for logging, one for network status and one for background HTTP requests.
 * GetNetworkStatus reads system services through GameView.game_context, so that context must be
 * set before it is called.
 */
package com.briverio.game.natives;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.briverio.game.AsyncHttpRequest;
import com.briverio.game.GameView;

public class Utils
{

	public static void Print(String str)
	{
		System.out.println(str);
	}
	public static native void InitAll();
	public static native void DestroyAll();
	public static native void SetName(String name);
	public static native void Register();
	public static native void SetFreemium(int useFreemium);
	public static native int  GetFreemium();
	public static native void SetIsSilent(int isSilent) ;
	public static native void SetVersionName(String name) ;														
	public static native void SetOFName(String name) ;													   
	public static String Android_ID; 
	
	
	public static native void SetDUID(String name) ;														
	
	public static native void SetResolution(int x, int y);

	public static native void SetSilent(int silent) ;
	
	// 2 = wifi enabled, 1 = mobile network available, 0 = no network
	public static int  GetNetworkStatus()
	{
		// Wifi is checked first, so a device with wifi switched on reports 2 even when mobile data
		// is also present. Only whether wifi is enabled is tested, not whether it is connected.
		int status = 0;
		WifiManager wifiMgr = (WifiManager) GameView.game_context.getSystemService(Context.WIFI_SERVICE); 
        if(wifiMgr.isWifiEnabled() == true){
        	status = 2;
        } else {
        	TelephonyManager manager = (TelephonyManager)GameView.game_context.getSystemService(Context.TELEPHONY_SERVICE);
        	int networkType = manager.getNetworkType();
        	// getNetworkType returns 0 for an unknown type, so any known mobile type, for example
        	// LTE (13), gives 1.
        	if (networkType > 0)
        		status = 1;
        }
        return status;
	}
    public static native void PurchaseResponse(int marketPtr,String productId, int purchaseState, int nRequestSeq);
    static public void StartAsyncHttpRequest(String url, int query_index)
    {
    	// Each call starts a new thread, so the caller returns at once and keeps no handle to the
    	// request. query_index is handed to AsyncHttpRequest unchanged.
    	new Thread(new AsyncHttpRequest(url, query_index)).start();
   }

}
