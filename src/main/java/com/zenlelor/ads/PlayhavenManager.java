/*
 * Adapts the PlayHaven SDK to ManagerBase as a single shared instance. init copies the token and
 * secret from NMALib settings into PHConfig and only then marks the manager initialised; launch,
 * cache, resume and pause do nothing before that. Launched requests use this object as content
 * delegate, which reports display, dismissal or failure to NMALib. Each callback is passed on to
 * an optional app listener, and every dismissal preloads the same placement again. Static failure
 * and reward listeners, when set, are attached to each launched request.
 */
package com.zenlelor.ads;

import android.app.Activity;

import com.playhaven.src.common.PHAPIRequest;
import com.playhaven.src.common.PHConfig;
import com.playhaven.src.common.PHSession;
import com.playhaven.src.publishersdk.content.PHContent;
import com.playhaven.src.publishersdk.content.PHPublisherContentRequest;
import com.playhaven.src.publishersdk.open.PHPublisherOpenRequest;

import org.json.JSONObject;

public class PlayhavenManager extends ManagerBase implements PHPublisherContentRequest.ContentDelegate
{
	private static final String DEBUG_TAG = "PlayHavenManager";
	
	/**
	 * Set by the private constructor on first creation and returned by getInstance afterwards.
	 */
	private static PlayhavenManager instance = null;
	
    /**
     * Static, so a listener set once applies to every later request; null means nothing is
     * forwarded or attached.
     */
    private static PHPublisherContentRequest.FailureDelegate requestFailureListener = null;
    private static PHPublisherContentRequest.RewardDelegate requestRewardListener = null;
    private static PHPublisherContentRequest.ContentDelegate requestContentListener = null;
	
	private PlayhavenManager() {
		if(instance == null){
			m_bInitialised = false;
			m_bCachingEnabled = false;
			
			instance = this;
		}
	}
	
	private String m_PHToken = null;
	private String m_PHSecret = null;
	
	/**
	 * Starts a new PlayHaven session with an open request; it needs init and a main activity,
	 * otherwise nothing is sent.
	 */
	public void SendNewSessionRequest() {
		if(!m_bInitialised)
		{
			NMALib.Log.d(DEBUG_TAG, "Init not called");
			return;
		}
		
		Activity act = NMALib.getMainActivity();
		if (act != null) {
			PHPublisherOpenRequest request = new PHPublisherOpenRequest(act);
			request.send();
		}
	}
	
	/**
	 * Creates the manager on first call; later calls return the same object.
	 */
	public static PlayhavenManager getInstance(){
        if(instance == null){ //if there is no instance available... create new one
			instance = new PlayhavenManager();
		}

		return instance;
	}
	
	public void init()
	{
		// Calls after a success do nothing. If either credential is missing it logs and returns
		// uninitialised, so a later call tries again.
		if(!m_bInitialised)
		{
			m_PHToken = NMALib.getSetting("token");
			m_PHSecret = NMALib.getSetting("secret");
			
			if (m_PHToken == null || m_PHSecret == null) {
				NMALib.Log.e(DEBUG_TAG, "No Credentials");
				return;
			}
			
			NMALib.Log.credentials(DEBUG_TAG, "PHToken: " + m_PHToken);
			NMALib.Log.credentials(DEBUG_TAG, "PHSecret: " + m_PHSecret);
			
			// Credentials go into the SDK's static config before any request is built.
			PHConfig.token = m_PHToken;
			PHConfig.secret = m_PHSecret;
			
			NMALib.Log.d(DEBUG_TAG, "Playhaven initialised");
			
			m_bInitialised = true;
		}
	}
	
	public void setOnFailureListener(PHPublisherContentRequest.FailureDelegate listener )
	{
		requestFailureListener = listener;
	}
	
	public void setOnContentListener(PHPublisherContentRequest.ContentDelegate listener )
	{
		requestContentListener = listener;
	}
	
	public void setOnRewardListener(PHPublisherContentRequest.RewardDelegate listener )
	{
		requestRewardListener = listener;
	}
	
	@Override
	public void launchInterstitial(Activity activity, String placement) {
		if(!m_bInitialised)
		{
			NMALib.Log.d(DEBUG_TAG, "Not Launching Playhaven Interstitial."
		       + "Placement: " + placement
		       + ".Not Initialised");
		       return;
		}
		
		NMALib.Log.d(DEBUG_TAG, "Launching Playhaven Interstitial."
		       + "Placement: " + placement);
		        
		// The app's content listener is never set on the request directly; it is reached through
		// this manager's forwarding callbacks.
		PHPublisherContentRequest request = new PHPublisherContentRequest(activity, placement);
		request.setOnContentListener(this);
		
    	if (requestFailureListener != null) {
    		request.setOnFailureListener( requestFailureListener );
    	}

    	// PlayHaven Reward Callback
    	if (requestRewardListener != null) {
    		request.setOnRewardListener( requestRewardListener );
    	}

		request.send();
	}
	
	@Override
	public void launchMoreGames(Activity activity, String placement) {
		// More-games content is requested exactly like an interstitial for the given placement.
		launchInterstitial(activity, placement);
	}
		
	@Override
	public void onStart() {
	}

	@Override
	public void onResume() {
		if(!m_bInitialised)
		{
			NMALib.Log.d(DEBUG_TAG, "Init not called");
			return;
		}	
		
		Activity act = NMALib.getMainActivity();
		if (act != null) {
	        // Every resume registers the session and sends an open request; onPause unregisters
	        // the same activity.
	        PHSession.register( act );
			SendNewSessionRequest();
		}
	}
		
	@Override
	public void onPause() {
		if(!m_bInitialised)
		{
			NMALib.Log.d(DEBUG_TAG, "Init not called");
			return;
		}	
		
		Activity act = NMALib.getMainActivity();
		if (act != null) {
	        PHSession.unregister( act );
		}
	}

	@Override
	public void onStop() {

	}

	@Override
	public void onDestroy() {

	}
	
	////////////////////////////////////////
	// PHPublisherContentRequest.ContentDelegate
	////////////////////////////////////////

	@Override
	public void requestFailed(PHAPIRequest request, Exception exception) {
		NMALib.Log.d(DEBUG_TAG, "Playhaven Request Failed");
		if (requestContentListener != null) {
			requestContentListener.requestFailed(request, exception);
		}
	}
	
	@Override
	public void requestSucceeded(PHAPIRequest request, JSONObject jsonObject) {
		// This callback will be invoked when content is received from the server.
		NMALib.Log.d(DEBUG_TAG, "Playhaven Request Succeeded");
		if (requestContentListener != null) {
			requestContentListener.requestSucceeded(request, jsonObject);
		}
	}
	
	@Override
	public void didDismissContent(PHPublisherContentRequest contentRequest, PHPublisherContentRequest.PHDismissType dismissType) {
		// This callback will be invoked when content is dismissed and control returns to the application.
		// NoContentTriggered is reported as an ad failure.
		NMALib.Log.d(DEBUG_TAG, "didDismissContent");
		if (dismissType == PHPublisherContentRequest.PHDismissType.NoContentTriggered)
		{
			NMALib.onAdFailure();
		}
		else
		{
			// Other dismiss types report a dismissal under the request's placement.
			NMALib.onAdDismiss( contentRequest.placement );	
		}
		if (requestContentListener != null) {
			requestContentListener.didDismissContent(contentRequest, dismissType);
		}
		// The placement is preloaded again after every dismissal, including no-content, when
		// caching is enabled.
		cacheInterstitial(contentRequest.placement);
	}
	
	@Override
	public void didDisplayContent(PHPublisherContentRequest contentRequest, PHContent content) {
		// This callback will be invoked when content is shown on screen.
		NMALib.onAdDisplay( contentRequest.placement );
		if (requestContentListener != null) {
			requestContentListener.didDisplayContent(contentRequest, content);
		}
	}
	
	@Override
	public void willDisplayContent(PHPublisherContentRequest contentRequest, PHContent content) {
		// This callback will be invoked when content is about to be shown on screen.
		if (requestContentListener != null) {
			requestContentListener.willDisplayContent(contentRequest, content);
		}
	}
	
	@Override
	public void willGetContent(PHPublisherContentRequest contentRequest) {
		// This callback will be invoked when the server is about to be contacted for content data.
		if (requestContentListener != null) {
			requestContentListener.willGetContent(contentRequest);
		}
	}

	@Override
	public void onBannerVisibilityChange(boolean bVisible) {
	}

	@Override
	public void adBannerViewToAdLayout() {
	}

	@Override
	public void cacheInterstitial(String placementName) {
		// Nothing happens while caching is off; otherwise a main activity and init are both
		// needed, and preload is used instead of send, so nothing is shown.
		if (isCachingEnabled()) {
			if ((NMALib.getMainActivity() != null) && m_bInitialised) {
				NMALib.Log.d(DEBUG_TAG, "Caching Playhaven Interstitial."
						+ "Placement: " + placementName);
				
				PHPublisherContentRequest request = new PHPublisherContentRequest(
						NMALib.getMainActivity(), placementName);
				
				request.preload();
	        } else {
	        	NMALib.Log.w(DEBUG_TAG, "Not caching PlayHaven Interstitial." +
	        			"Placement: " +  placementName +
	        			".Reason: AdManagerLib Main activity was not set up");
	        }
		}
	}
	
	@Override
	public void cacheMoreGames(String placementName) {
		// More-games caching uses the same path as interstitials.
		cacheInterstitial(placementName);
	}
}
