/*
 * Shows a web shop page in a full-screen WebView laid over an Activity's content, hidden until
 * show() is called. init() must run first: it builds the view, stores the activity and salt in
 * static fields, and creates a main-looper Handler through which visibility changes are posted.
 * show() builds the shop URL once from the server address, request parameters and salt, caches it
 * in m_shop, then loads it. Page script reaches the app through ShopInterface, and both the back
 * key and the page's close call hide the view and fire onClose.
 */
package com.zenlelor.nusdk.WebShop;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zenlelor.nusdk.core.NuCore;

public class WebShopView {
  WebView m_shopView = null;
  WebSettings m_pageSettings = null;
  WebViewClient m_client = null;
  Handler m_mainHand = null;
  static Activity m_context = null;
  static String m_salt = "";
  String m_shop = "";
  /**
   * Same callback object that init hands to ShopInterface; it is used here for onClose.
   */
  ShopCallBack m_cbInternal = null;
  
  /**
   * Blocks the calling thread until the core reports success, then appends WebShop's request base
   * to the "WebShop" server URL and signs it with the stored salt.
   */
  static String requestWebShopServer() {
    
    while (!NuCore.isInitSuccessfull()) {
      // busy-wait until the core has finished initializing
    }
 
    String ret = NuCore.Servers.getServerUrl("WebShop");
    ret += WebShop.buildRequestBase(m_context);
    return WebShop.signUrl(ret, m_salt);
  }
  
  public void init(Activity context, final ShopCallBack cb, String salt) {
    m_shopView = new WebView(context);
    m_pageSettings = m_shopView.getSettings();
    m_client = new WebViewClient();
    
    m_shopView.setWebViewClient(m_client);
    m_pageSettings.setJavaScriptEnabled(true);
    m_pageSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
    m_context = context;
    m_salt = salt;
    m_cbInternal = cb;
    
    // Bound to the activity's main looper so view changes requested from the JavaScript bridge run
    // on the UI thread.
    m_mainHand = new Handler(context.getMainLooper());
    
    context.addContentView(m_shopView, new android.view.ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT,
        android.view.ViewGroup.LayoutParams.FILL_PARENT));
    
    // Page script calls these methods as Android.purchaseCarrier() and Android.closeWebView().
    m_shopView.addJavascriptInterface(new ShopInterface(cb), "Android");
    
    m_shopView.setOnKeyListener(new View.OnKeyListener() {
      
      @Override
      public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
          m_mainHand.post(new Runnable(){
            public void run() {
              m_shopView.setVisibility(View.INVISIBLE); 
              if (m_cbInternal != null)
                m_cbInternal.onClose();
            }
          });         
          // Returning true consumes the back key so the activity does not handle it as well.
          return true;
        }
        
        return false;
      }
    });
    
    // Posted after the view is added, so it stays hidden until show().
    m_mainHand.post(new Runnable(){
      public void run() {
        m_shopView.setVisibility(View.INVISIBLE); 
      }
    });
  }
  
  /**
   * Builds the query string "?ext_user_id=<device
   * id>&ext_user_id_type=1&ext_app_id=<package>&ext_app_id_type=5"; if no telephony service
   * exists, the device id value is left empty.
   */
  private static String buildRequestBaseInternal(Activity con) {
    String ret = new String();
    ret += "";

    // ext_user_id
    ret += "?ext_user_id=";
    TelephonyManager tMgr =(TelephonyManager)con.getSystemService(Context.TELEPHONY_SERVICE);
    if (tMgr != null)
      ret += tMgr.getDeviceId();

    // ext_user_id_type
    ret += "&ext_user_id_type=1";

    // ext_app_id
    ret += "&ext_app_id=";
    ret += con.getPackageName();

    // ext_app_id_type
    ret += "&ext_app_id_type=";
    ret += "5"; //WEBSHOP_API_EXT_APP_ID_ANDROID

    return ret;
  }
  
  public void show() {
    m_mainHand.post(new Runnable(){
      public void run() {
        if (!NuCore.isInitSuccessfull()) { // wait for the core here, not in a loop on the UI thread
          m_mainHand.postDelayed(this, 100);
          return;
        }
        // The URL is built only on the first call; later calls reuse the cached m_shop.
        if (m_shop.length() <= 0) {
          m_shop = requestWebShopServer();
          
          m_shop += buildRequestBaseInternal(m_context);
          
          m_shop = WebShop.signUrl(m_shop, m_salt);
        }
        
        m_shopView.setVisibility(View.VISIBLE);
        m_shopView.loadUrl(m_shop);
        m_shopView.requestFocus();
      }
    });
  }
  
  public interface ShopCallBack {
    public void onPurchase();
    public void onClose();
  }
  
  /**
   * Inner class so closeWebView can reach the outer handler and view; purchaseCarrier calls the
   * callback directly on the calling thread, without posting.
   */
  class ShopInterface {
    ShopCallBack m_cb = null;
    ShopInterface(ShopCallBack cb) {
      m_cb = cb;
    }
    
    @JavascriptInterface
    public void purchaseCarrier() {
      if (m_cb != null)
        m_cb.onPurchase();
    }
    
    @JavascriptInterface
    public void closeWebView() {
      m_mainHand.post(new Runnable(){
        public void run() {
          m_shopView.setVisibility(View.INVISIBLE); 
          if (m_cbInternal != null)
            m_cbInternal.onClose();
        }
      });
    }
  }
  
}
