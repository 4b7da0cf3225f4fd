package com.zenlelor.util.net;

import android.os.SystemClock;

import com.zenlelor.nusdk.core.CoreErrors;
import com.zenlelor.nusdk.core.NuCore;
import com.zenlelor.nusdk.core.NuError;
import com.zenlelor.util.log.UtilLog;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

/**
 * Thread that manages connection to server using HttpClient.
 */

public class WebConnection extends Thread {
	
	public interface WebConnectionCallBack { // notified when a request completes, with the resulting error code
	    void connectionComplete(int error);
	}

	//Each connection have a specific number
	private static int nConnectionThreadCounter = 0;
	
	//Thread State
	public final static int _NOT_STARTED = -1;
	/**
	 * Values 0 to 5 are the steps of one request, in the order run() walks them by adding one.
	 * Reordering or inserting a value changes the request flow.
	 */
	public final static int _IDLE_CONNECTION = 0;
	public final static int _STARTING = 1;
	public final static int _OPENING_CONNECTION = 2;
	public final static int _RECEIVING_RESPONSE = 3;
	public final static int _CHECK_SERVER_ERROR = 4;
	public final static int _RESET_CONNECTION = 5;
	public final static int _KILLED_CONNECTION = 6;
	//Control Vars
	private volatile boolean bCancelConnection = false;
	private boolean bUploadFile = false; //False
	private boolean bDownloadFile = false; // False
	private boolean bDownloadStream = false;
	private String strServerURL = ""; //Server URL
	private String strResponseBody = ""; //The response of the server
	//Connection Vars
	private HttpParams httpParams = null;
	private DefaultHttpClient httpClient = null;
	private HttpResponse httpResponse = null;
	private HttpPost httpPost = null;
	private HttpGet httpGet = null;
	
	private List<NameValuePair> nameValuePairs = null;
	private UrlEncodedFormEntity httpEntity = null;
	private InputStreamBody uploadStreamBody = null;
	private MultipartEntity mpUploadEntity = null;
	private OutputStream downloadStream = null;
	private long lTotalDownloadSize = 0;
	//Status
	private volatile int nStatus = _NOT_STARTED;
	private int nError = WebError.NO_ERROR;
	private String strError = "No error.";
	//Protocol Consts
	private static final int CONNECTION_TIMEOUT = 60000; // 60 seconds
	private static final int PROTOCOL_VERSION = 4;
	private static final int PROTOCOL_OFFSET = 0;
	private static final String COOKIE_GAME_ID = "gid";
	private static final String SERVER_PROTOCOL_TEXT = "p";
	private static final String SERVER_IV_TEXT = "i";
	private static final String SERVER_GID_TEXT = "g";
	private static final String SERVER_ENC_TEXT = "v"; // encoded string
	private static final String SERVER_SIG_TEXT = "sig"; // hash of the plain query string
	private boolean isEncryptionEnable = false;
	private CrypterSession crypter = null;
	private String crypterKey = null;
	private  String strGameID = null;
	private List<Header> httpHeaderList;
	private CRC32 lastDownloadCRC = null;
	private WebConnectionListener connectionListener = null;
	private WebConnectionCallBack m_resultCB = null;
	private String m_keys[] = null;
	private String m_values[] = null;
	private volatile boolean bPaused = false;
	private HashMap<String, List<String> > responseHeaders;

	/**
	 * Constructor
	 */
	public WebConnection() {
		init();
	}
	
	public static Cookie createBasicClientCookie(String strDomain, String strName, String strValue, String strPath, Date dateExpiary){
		BasicClientCookie cookie = new BasicClientCookie(strName,strValue);
		cookie.setPath(strPath);
		cookie.setDomain(strDomain);
		if(dateExpiary != null){
			cookie.setExpiryDate(dateExpiary);
		}
		return cookie;
	}
	
	public Cookie getCookie(String cookieName){
		List<Cookie> cookies = httpClient.getCookieStore().getCookies();
		for (Cookie cookie : cookies) {
			// Names are matched ignoring case, and the first match wins. Returns null when the
			// store has no such cookie.
			if(cookie.getName().equalsIgnoreCase(cookieName)){
				return cookie;
			}
		}
		return null;
	}
	
	public List<Cookie> getCookies(){
		return httpClient.getCookieStore().getCookies();
	}
	
	public void addHeader(String name, String value){
		Header headerToDelete = null;
		// A header with the same name, matched case-sensitively, is replaced. Only the first such
		// header is removed.
		for(Header h : this.httpHeaderList){
			if(h.getName().equals(name)){
				headerToDelete = h;
				break;
			}
		}
		// When no header matched, headerToDelete is null and removing it changes nothing.
		httpHeaderList.remove(headerToDelete);
		httpHeaderList.add(new BasicHeader(name,value));
	}
	
	public void addUniteInitHeader() {
		addHeader("Cookie", "UNITE_SESSID_"+NuCore.getGameId()+"="+NuCore.getSessionId());
	}
	
	/**
	 * Unlike addHeader(name, value), this does not replace an existing header of the same name.
	 */
	public void addHeader(Header h){
		this.httpHeaderList.add(h);
	}
	
	public void removeAllHeaders(){
		this.httpHeaderList.clear();
	}

	public long getLastCrc() {
		// The CRC covers every byte counted by the last download, including a partial one that was
		// cancelled.
		return lastDownloadCRC.getValue();
	}
	
	public void cancelConnection() {
		this.bCancelConnection = true;
	}
	
	/**
	 * Send a GET request to a given URL.
	 * @param strURL The URL to which request is to be sent.
	 * @return True if the request is sent OK.
	 */
	public boolean sendRequest(String strURL) {
		UtilLog.d("CONNECTION_DEBUG", "[GET] sending url=" + strURL);
		return sendRequest(strURL, null, null, null);
	} 
	
	public boolean sendRequest(String strURL, WebConnectionCallBack cb) {
		UtilLog.d("CONNECTION_DEBUG", "[GET] sending url=" + strURL);
		return sendRequest(strURL, null, null, cb);
	}
	
	/**
	 * Send a request to a given URL and parameters.
	 * @param strURL The URL to which request is to be sent.
	 * @param keys The parameter key set.
	 * @param values The parameter value set.
	 * @return True if the request is sent OK.
	 */
	public boolean sendRequest(String strURL, String keys[], String values[]) {
		return sendRequest(strURL, keys, values, null);
	}

	public boolean sendRequest(String strURL, String keys[], String values[], WebConnectionCallBack cb)
	{
		boolean bReturn = false;
		// Only one request at a time per instance. Anything other than idle, including a request
		// that has not been picked up by run() yet, is refused.
		if (nStatus != _IDLE_CONNECTION)
		{
			String msg = "A connection is already in use. Please instantiate another WebConnection or wait until it finishes.";
			UtilLog.i("CONNECTION_DEBUG", msg);
			NuError e = new CoreErrors.NetworkUnavailable(msg);
			NuCore.notifyErrorListener(e);
			return bReturn;
		}else{
			m_resultCB = cb;
			bCancelConnection = false;
			strServerURL = strURL;
			// This checks only whether "http" appears anywhere in the text. A URL such as
			// "example.com/http" gets no scheme added.
			if(!strServerURL.contains("http")) {
				strServerURL = "http://" + strServerURL;
			}
			UtilLog.d("CONNECTION_DEBUG", "Connecting to: " + strServerURL);
			m_keys = keys;
			m_values = values;
			setStatus(_STARTING); // continue connection in the WebConnection thread run() loop
			// The thread is started only by the first request. Later requests reuse the running
			// loop, which picks up the _STARTING status.
			if (!this.isAlive()){
			    setName("WebConnection-" + Integer.toString(nConnectionThreadCounter++));
			    setDaemon(true);
				this.start();
			}
			bReturn = true;
		}
		return bReturn;
	}
	
	
	/**
	 * Download a file from a given URL to a given OutputStream.
	 * @param strURL The URL from which file is to be received.
	 * @param outStream The OutputStream to be used to save the downloaded file.
	 * @return True if the request is sent OK.
	 */
	public boolean downloadFile(String strURL, OutputStream outStream)
	{
		return this.downloadFile(strURL, outStream, -1);
	}
	
	
	/**
	 * Download a file from a given URL to a given OutputStream.
	 * @param strURL The URL from which file is to be received.
	 * @param outStream The OutputStream to be used to save the downloaded file.
	 * @param totalDownloadSize Total size of the downloaded file.
	 * @return True if the request is sent OK.
	 */
	public boolean downloadFile(String strURL, OutputStream outStream, long totalDownloadSize) {
		boolean bReturn = false;
		if( outStream != null )
		{
			if (nStatus != _IDLE_CONNECTION) // busy: sendRequest refuses it before the running request is touched
				return this.sendRequest(strURL);
			if (nameValuePairs != null)
				nameValuePairs.clear();
			bCancelConnection = false;
			bUploadFile = false;
			bDownloadFile = true;
			bDownloadStream = false;
			downloadStream = outStream;
			// -1 marks an unknown size. The value is only passed to the listener.
			lTotalDownloadSize = totalDownloadSize;
			// The CRC restarts for each download and is not reset when the request ends.
			lastDownloadCRC.reset();
			bReturn = this.sendRequest(strURL);
		}
		return bReturn;
	}
	
	public boolean downloadFile(String strURL, long totalDownloadSize) {
		boolean bReturn = false;
			if (nStatus != _IDLE_CONNECTION) // busy: sendRequest refuses it before the running request is touched
				return this.sendRequest(strURL);
			if (nameValuePairs != null)
				nameValuePairs.clear();
			bCancelConnection = false;
			bUploadFile = false;
			bDownloadFile = false;
			// Stream mode writes to no stream. Data reaches callers only through the listener and
			// the CRC.
			bDownloadStream = true;
			lTotalDownloadSize = totalDownloadSize;
			lastDownloadCRC.reset();
			bReturn = this.sendRequest(strURL);
		return bReturn;
	}
	
	/**
	 * Send a multipart upload to a given URL.
	 * @param strURL The URL to which the data is to be sent.
	 * @param isBody The body to be sent as the "file" part.
	 * @return True if the request is sent OK.
	 */
	private boolean uploadCommon( String strURL, InputStreamBody isBody){
		boolean bReturn = false;
				if (nStatus != _IDLE_CONNECTION) // busy: sendRequest refuses it before the running request is touched
					return this.sendRequest(strURL);
				if (nameValuePairs != null)
					nameValuePairs.clear();
				bCancelConnection = false;
				bUploadFile = true;
				bDownloadFile = false;
				bDownloadStream = false;
				uploadStreamBody = isBody;
				bReturn = this.sendRequest(strURL);
		return bReturn;
	}
	
	public boolean uploadData(String url, byte data[], String fName) {
		boolean rc = false;
		if (data != null && fName!= null) {
			rc = uploadCommon( url, new InputStreamBody(new ByteArrayInputStream(data),fName));
		}
		return rc;
	}
	
	public boolean uploadFile(String strURL, InputStream inputStream, String fileName){
		boolean bReturn = false;
		if(inputStream != null && fileName != null){
			bReturn = this.uploadCommon(strURL, new InputStreamBody(inputStream,fileName));
		}
		return bReturn;
	}
	
	/**
	 * Return the current status (State) of the Thread. See WebConnection._XXXXXXXXXXX consts.
	 * @return The current status of the Thread.
	 */
	public int getStatus() {
		return nStatus;
	}
	
	/**
	 * Set the current status (State) of the Thread. See WebConnection._XXXXXXXXXXX consts.
	 * @param newStatus The new status of the Thread.
	 */
	protected void setStatus(int newStatus)
	{
		if (nStatus != _KILLED_CONNECTION) // a stopped connection stays stopped, so that its thread ends
			nStatus = newStatus;
	}
	
	/**
	 * Return the current Error (State) of the Thread. See WebConnection._XXXXXXXXXXX consts.
	 * @return The current error of the Thread.
	 */
	public int getError() {
		return nError;
	}
	
	/**
	 * Return the current Error Message.
	 * @return The current error message of the Thread.
	 */
	public String getErrorMessage() {
		// Error codes reuse the step constants to name the step that failed.
		switch( nError)
		{
			case WebConnection._STARTING:
				return "Starting connection error. Message: " + strError;
			case WebConnection._OPENING_CONNECTION:
				return "Opening connection error. Message: " + strError;
			case WebConnection._RECEIVING_RESPONSE:
				return "Receiving response error. Message: " + strError;
			case WebConnection._CHECK_SERVER_ERROR:
				return "Server response error. Message: " + strError;
			case WebError.NO_ERROR:
				return "No error.";
		}
		return "Undefined error. Message: " + strError;
	}
	
	/**
	 * Return the current response body.
	 * @return The current response body.
	 */
	public String getResponseBody() {
		return strResponseBody;
	}
	
	/**
	 * Clear Required data to reuse the thread.
	 */
	public void clearData() {
		strResponseBody = "";
	}
	
	public Map<String, List<String>> getResponseHeaders() {
		return responseHeaders;
	}
	
	public void pauseConnection(){
		bPaused = true;
	}
	
	public void resumeConnection(){
		bPaused = false;
	}
	
	/**
	 * Thread execution.
	 */
	public void run() {
		// The crypter is created on the worker thread before any step runs. constructServerURL
		// runs only from this loop.
		crypter = new CrypterSession();
		boolean bCallBack = false;
		// Each pass runs at most one step of the current request. A pause holds the thread in a
		// busy spin before the next step, never in the middle of one.
		while( nStatus != _KILLED_CONNECTION)
		{
			while (bPaused) ;
			// A cancel drops the request between steps and goes straight back to idle. A request
			// cancelled before reaching _RESET_CONNECTION never notifies the listener or the
			// callback.
			if(bCancelConnection)
				resetConnection();
			switch (nStatus)
			{
				case _IDLE_CONNECTION:
					continue;
				case _STARTING:
					startingConnection();
					break;
				case _OPENING_CONNECTION:
					openingConnection();
					break;
				case _RECEIVING_RESPONSE:
					receiveResponse();
					break;
				case _CHECK_SERVER_ERROR:
					checkServerErrors();
					break;
				case _RESET_CONNECTION:
					resetConnection(); // back to _IDLE_CONNECTION without notifying callers
					continue;
				case _KILLED_CONNECTION:
					return; // exit while loop and stop run() method.
			}
			
			// Any step that set an error ends the request early. The listener is told first, then
			// the state is reset, then the callback gets the same nError.
			if( (nError != WebError.NO_ERROR) || (nStatus == _KILLED_CONNECTION) ) {
				if(this.connectionListener != null){
					this.connectionListener.onError(nError);
				}
				bCallBack = true;
				resetConnection(); // status = _IDLE_CONNECTION here
			}
			else {
				// Advance to the next step after a step that set no error. For example, a finished
				// _CHECK_SERVER_ERROR (4) gives (4 + 1) % 6 = 5, which is _RESET_CONNECTION, so
				// the request ends and the callback fires. Any new step constant must keep this +1
				// ordering.
				setStatus((nStatus + 1) % (_KILLED_CONNECTION));
				if(nStatus == _RESET_CONNECTION) {
					resetConnection(); // status = _IDLE_CONNECTION here
					bCallBack = true;
				}
			}
			if(bCallBack) {
				bCallBack = false;
				if(m_resultCB != null){
					m_resultCB.connectionComplete(nError); // call after calling resetConnection(), so that downloadStream is no longer referenced
				}
			}
		}
		// Reached only after _KILLED_CONNECTION. This closes the pooled connections held by the
		// client.
		httpClient.getConnectionManager().shutdown(); // stops threads in httpclient
	}
	
	public void stopConnection(){
		// Reset comes before the kill status, because setStatus ignores every change once the
		// status is killed.
		resetConnection();
		this.connectionListener = null;
		setStatus(_KILLED_CONNECTION);
	}

	public void enableEncryption(boolean bEnableProtocol) {
		isEncryptionEnable = bEnableProtocol;
	}
	
	public void setEncryptionKey(String key) {
		crypterKey = key;
		if (crypterKey == null)
			isEncryptionEnable = false;
	}
	
	public boolean isEncrypted() {
		return isEncryptionEnable;
	}
	
	/*
	 * Busy-waits until the connection returns to idle or the timeout elapses.
	 */
	public NuError waitForServerResponse(){
		return waitForServerResponse(20000);
	}

	public NuError waitForServerResponse(int timeoutMillis){
		NuError err = null;
		long totalTime = 0;
		long startTimeforWaitLoop = SystemClock.uptimeMillis();
		while (this.getStatus() != WebConnection._IDLE_CONNECTION){
			// A timeout of zero or less waits until the connection is idle, with no limit.
			if (timeoutMillis > 0 && totalTime >= timeoutMillis) {
				err = new CoreErrors.Timeout( String.format("WebConnection timedout after {0} ms", timeoutMillis));
				break;
			}
			// Elapsed time is summed from uptime deltas, so time spent in deep sleep is not
			// counted.
			totalTime = totalTime + (SystemClock.uptimeMillis() - startTimeforWaitLoop );
			startTimeforWaitLoop = SystemClock.uptimeMillis();
		}
		NuCore.notifyErrorListener(err);
		return err;
	}

	/*
	 * Set the specific parameters used for the encrypting the URL
	 */
	public void setProtocolProperties(String gameID){
		strGameID = gameID;
	}
	/********************
	 * Private Methods *
	 ********************/
	
	/**
	 * Initiate class vars.
	 */
	private void init() {
		bPaused = false;
		downloadStream = null;
		bCancelConnection = false;
		bUploadFile = false;
		bDownloadFile = false;
		bDownloadStream = false;
		strServerURL = "";
		
		//Conection Param
		httpParams = new BasicHttpParams();
		HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(httpParams, "utf-8");
		// Disables waiting for "100 Continue" before a POST body is sent.
		httpParams.setBooleanParameter("http.protocol.expect-continue",
				false);
		HttpConnectionParams.setConnectionTimeout(httpParams,
				CONNECTION_TIMEOUT);
		// The same 60 s limit applies to connecting and to each socket read.
		HttpConnectionParams.setSoTimeout(httpParams, CONNECTION_TIMEOUT);
		HttpConnectionParams.setTcpNoDelay(httpParams, true);
	
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory
					.getSocketFactory(), 80));
		
		// HTTPS with browser-compatible hostname verification
		SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
		sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
		schemeRegistry.register(new Scheme("https", sf, 443));
		
		ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(httpParams, schemeRegistry);
		httpClient = new DefaultHttpClient(cm, httpParams );
		lastDownloadCRC = new CRC32();
		
		httpPost = new HttpPost();
		httpGet = new HttpGet();
		nameValuePairs = new ArrayList<NameValuePair>();
		httpHeaderList = new ArrayList<Header>();
		httpEntity = null;
		setStatus(_IDLE_CONNECTION);
		
	}

	/**
	 * Resets connection vars (Except for httpClient, cookies, and crc instance) so that the WebConnection thread may be reused.
	 */
	private void resetConnection() {
		bPaused = false;
		downloadStream = null;
		bCancelConnection = false;
		bUploadFile = false;
		bDownloadFile = false;
		bDownloadStream = false;
		strServerURL = "";
		// Fresh request objects are needed because the headers are added again on every request
		// and would otherwise pile up.
		httpPost = new HttpPost();
		httpGet = new HttpGet();
		nameValuePairs.clear();
		httpEntity = null;
		m_keys = null;
		m_values = null;
		// Headers, cookies, the CRC, the callback, nError and the response headers survive a
		// reset. getError() after the callback still reflects the finished request.
		setStatus(_IDLE_CONNECTION);
	}
	
	private void constructServerURL() {
		// Pairs are used only when both arrays are non-empty and the same length. Otherwise the
		// keys are ignored and the URL is sent as given, or encrypted below. Non-empty pairs turn
		// the request into a POST.
		if( m_keys != null && m_keys.length != 0 && m_keys.length == m_values.length) { // key/value pairs exist
				if(isEncryptionEnable) {
					String strInfo = new String();
					
					for( int i = 0; i < m_keys.length;i++){
						// The plain text starts with "&". For example, keys {"a","b"} and values
						// {"1","2"} give "&a=1&b=2" before encryption.
						strInfo += "&" + m_keys[i] + "=" + m_values[i];
					}
					String strEncoded = CrypterSession.byteToHex(crypter.encrypt(crypterKey.getBytes(), strInfo.getBytes()));
					nameValuePairs.add(new BasicNameValuePair(SERVER_PROTOCOL_TEXT,String.valueOf(PROTOCOL_VERSION)));
					nameValuePairs.add(new BasicNameValuePair(SERVER_IV_TEXT,CrypterSession.byteToHex(crypter.getIVWithOffset(PROTOCOL_OFFSET))));
					nameValuePairs.add(new BasicNameValuePair(SERVER_GID_TEXT,""+strGameID));
					nameValuePairs.add(new BasicNameValuePair(SERVER_ENC_TEXT,strEncoded));
					nameValuePairs.add(new BasicNameValuePair(COOKIE_GAME_ID, ""+NuCore.getGameId()));
				}
				else {
					for(int i = 0; i < m_keys.length;i++){
						nameValuePairs.add(new BasicNameValuePair(m_keys[i],m_values[i]));
					}
				}
		}
		else if(isEncryptionEnable) { // assume URL includes everything but game id
			String strInfoURL = null;
			String strOutEncrypted = null; // String of bytes in Hex
			int index = strServerURL.indexOf('?');
			// A '?' at index 0 counts as no query, the same as a missing one.
			if( index > 0) { // found question mark
				strInfoURL = strServerURL.substring(0, strServerURL.indexOf('?')+1);
				String strInfo = strServerURL.substring(strServerURL.indexOf('?')+1); // right of question mark
				// The hash is taken over the query before "&sig=..." is appended. The signature
				// and the query are then encrypted together.
				String strSig = String.valueOf(CrypterSession.getHash(strInfo));
				strInfo += "&" + SERVER_SIG_TEXT + "=" + strSig;
				byte[] encryptedBytes =	crypter.encrypt(crypterKey.getBytes(), strInfo.getBytes());
				strOutEncrypted = CrypterSession.byteToHex(encryptedBytes);
			}
			else{ // question mark does not exist, nothing to encrypt
				strInfoURL = strServerURL + "?";
				strOutEncrypted = new String();
			}			
			// The final URL is base?p=4&i=<iv hex>&v=<hex>&gid=<game id>. v is empty when there
			// was no query. Unlike the POST form, this form has no "g" parameter.
			strInfoURL += SERVER_PROTOCOL_TEXT + "=" + PROTOCOL_VERSION + "&" + SERVER_IV_TEXT + "=" + CrypterSession.byteToHex(crypter.getIVWithOffset(PROTOCOL_OFFSET))
						  + "&" + SERVER_ENC_TEXT + "=" + strOutEncrypted
						  + "&" + COOKIE_GAME_ID + "=" + NuCore.getGameId();

			strServerURL = strInfoURL;
			if(!strServerURL.contains("http")) {					
				strServerURL = "http://" + strServerURL;
			}
		}
	}

	/**
	 * Pre-Sending request handler.
	 */
	private void startingConnection() {
		// The error is cleared only here, when the next request starts.
		setError(WebError.NO_ERROR);
		strResponseBody = "";
		constructServerURL();
		try {
			
			if (bUploadFile) {
				mpUploadEntity = new MultipartEntity();
				mpUploadEntity.addPart("file", uploadStreamBody);
			} else {
				// Cookies are dropped before every non-upload request, so getCookies() then shows
				// only what the latest response set. Uploads keep the existing cookies.
				httpClient.getCookieStore().clear();
				if (nameValuePairs != null 	&& nameValuePairs.size() != 0) {
					httpEntity = new UrlEncodedFormEntity(nameValuePairs);
				}
			}

		} catch (UnsupportedEncodingException e) {
			strError = e.getMessage();
			setError(_STARTING);
			e.printStackTrace();
		}
	}
	
	private void setError(int nErrorCode) {
		nError = nErrorCode;
		if( nError != WebError.NO_ERROR ) {
			NuError err = null;
			switch(nErrorCode ) {
			case WebError.UNDEFINED_ERROR:
				err = new WebConnectionErrors.UndefinedError(getErrorMessage());
				break;
			case _STARTING:
				err = new WebConnectionErrors.StartingConnectionError(getErrorMessage());
				break;
			case _OPENING_CONNECTION:
				err = new WebConnectionErrors.OpeningConnectionError(getErrorMessage());
				break;
			case _RECEIVING_RESPONSE:
				err = new WebConnectionErrors.ReceivingResponseError(getErrorMessage());
				break;
			case _CHECK_SERVER_ERROR:
				err = new WebConnectionErrors.ServerResponseError(getErrorMessage());
				break;
			default:
				break;
			}
			NuCore.notifyErrorListener(err);
		}
	}
	
	/**
	 * Open connection with instance of httpClient.
	 */
	private void openingConnection() {
		try {
			if( bUploadFile ) {
				httpPost.setURI(new URI(strServerURL));
				httpPost.setEntity(mpUploadEntity);
				for( Header h: this.httpHeaderList){
					httpPost.addHeader(h);
				}
			} else {
				// With no form pairs the request is a GET; otherwise it is a POST. Uploads are
				// always a POST.
				if( nameValuePairs.size() == 0 ){
					httpGet.setURI(new URI(strServerURL));
					for( Header h: this.httpHeaderList){
						httpGet.addHeader(h);
					}
				}
				else{
					httpPost.setURI(new URI(strServerURL));
					httpPost.setEntity(httpEntity);
					for( Header h: this.httpHeaderList){
						httpPost.addHeader(h);
					}
				}
			}
		} catch (URISyntaxException e) {
			strError = e.getMessage();
			setError( _OPENING_CONNECTION);
			e.printStackTrace();
		}
	}
	
	private void receiveResponse() {
		 
		try {
			
			if( bUploadFile) {
				
				httpResponse = httpClient.execute(httpPost);
				HttpEntity resEntity = httpResponse.getEntity();
				System.out.println("Upload status line: " + httpResponse.getStatusLine());
				// An upload response is only printed, so getResponseBody() stays "" after an
				// upload.
				if (resEntity != null) {
					System.out.println("HttpEntity msg: " + EntityUtils.toString(resEntity));
					resEntity.consumeContent();
				}
				
			} else if( bDownloadFile ) {

				httpResponse = httpClient.execute(httpGet);
				HttpEntity resEntity = httpResponse.getEntity();
				if (resEntity != null) {
					InputStream iStream = resEntity.getContent();
					int byteCount = 0;
					byte[] buffer = new byte[1024];
					// Cancel is checked after each read. The chunk read when the flag is seen is
					// neither counted in the CRC nor written.
					while ((byteCount = iStream.read(buffer)) != -1 && !bCancelConnection)
					{
						lastDownloadCRC.update(buffer, 0, byteCount);
						downloadStream.write(buffer, 0, byteCount);
						downloadStream.flush();
						if( connectionListener != null ) {
							// The same 1024-byte buffer is reused on every read. Listeners must
							// copy the bytes before returning if they keep them.
							connectionListener.onDownloadedData(this, buffer, byteCount, lTotalDownloadSize);
						}
					}
					
					// The caller's stream is closed here, including after a cancel. It cannot be
					// reused for a later download.
					downloadStream.close();
					resEntity.consumeContent();
				}
				
			} else if( bDownloadStream ) {

				httpResponse = httpClient.execute(httpGet);
				HttpEntity resEntity = httpResponse.getEntity();
				if (resEntity != null) {
					InputStream iStream = resEntity.getContent();
					int byteCount = 0;
					byte[] buffer = new byte[1024];
					while ((byteCount = iStream.read(buffer)) != -1 && !bCancelConnection)
					{
						lastDownloadCRC.update(buffer, 0, byteCount);
						if( connectionListener != null ) {
							connectionListener.onDownloadedData(this, buffer, byteCount, lTotalDownloadSize);
						}
					}
					
					resEntity.consumeContent();
				}
				
			} else {
				
				if(nameValuePairs.size() == 0)
					httpResponse = httpClient.execute(httpGet);
				else{
					httpResponse = httpClient.execute(httpPost);
				}
				HttpEntity entity = httpResponse.getEntity();
				if (entity != null) {
					strResponseBody = EntityUtils.toString(entity);
					
					// get response headers
					Header[] headerList = httpResponse.getAllHeaders();
					// Header names are lower-cased and repeats are grouped under one key. The map
					// is replaced only by plain requests that return a body; other requests leave
					// the previous map.
					responseHeaders = new HashMap<String, List<String>>();
					for( int i=0 ; i<headerList.length ; i++){
						// store headers into transparent structure
						if( responseHeaders.containsKey(headerList[i].getName().toLowerCase()) )
						{
							responseHeaders.get(headerList[i].getName().toLowerCase()).add(headerList[i].getValue());
						}
						else
						{
							List<String> values = new ArrayList<String>();
							values.add(headerList[i].getValue());
							responseHeaders.put(headerList[i].getName().toLowerCase(), values);
							UtilLog.d("CONNECTION_DEBUG", "Received headers:\n" + headerList[i].getName().toLowerCase());
						}
						
					}
										
					entity.consumeContent();
				}
			}	

			UtilLog.d("CONNECTION_DEBUG", "Received response body:\n" + strResponseBody);
		} catch (ClientProtocolException e) {
			strError = e.toString();
			setError( _RECEIVING_RESPONSE);
			e.printStackTrace();
		} catch (IOException e) {
			strError = e.toString();
			setError( _RECEIVING_RESPONSE);
			e.printStackTrace();
		}catch (Exception e) {
			strError = e.toString();
			setError( _RECEIVING_RESPONSE);
			e.printStackTrace();
		}
	}
	
	private void checkServerErrors() {
	}

	public void setWebConnectionListener( WebConnectionListener listener ) {
		this.connectionListener = listener;
	}

	public boolean isStreamDownload() {
		return bDownloadStream;
	}
	
}
