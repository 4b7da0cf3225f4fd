/*
 * Performs blocking HTTP GET requests through one shared client and returns the response body as a
 * string. makeHttpRequest is synchronized because the open connection is kept in the instance
 * field m_connection, so calls on the shared instance run one at a time. A malformed URL or any
 * I/O failure returns null instead of a partial body. Such failures include timeouts and error
 * status codes that make getInputStream throw.
 */
package com.zenlelor.ads.http;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class AdManagerHttpClient {

	static String API_CALL_GET_DATA;
	private static AdManagerHttpClient sharedInstance = null;
	/**
	 * Used for both the connect and the read timeout, in milliseconds, so each is 20 seconds.
	 */
	static final int CONNECTION_TIMEOUT = 20000;
	
	HttpURLConnection m_connection = null;
	
	private AdManagerHttpClient() {
	}
	
	/**
	 * Synchronized so that concurrent first calls create only one client.
	 */
	public static synchronized AdManagerHttpClient getInstance(){
		if(sharedInstance == null)
		{
			sharedInstance = new AdManagerHttpClient();
		}
		return sharedInstance;
	}
	
	
    public synchronized String makeHttpRequest(String actualRequest) {
        StringBuilder result = new StringBuilder();
        BufferedReader in = null;
        
        try {
        	URL url = new URL(actualRequest);
    	    m_connection = (HttpURLConnection) url.openConnection();
    	    m_connection.setUseCaches(false);
    	    m_connection.setConnectTimeout(CONNECTION_TIMEOUT);
    	    // Asks the server to close the connection after this response instead of keeping it
    	    // alive.
    	    m_connection.setRequestProperty("connection", "close");
    	    m_connection.setReadTimeout(CONNECTION_TIMEOUT);
    	    m_connection.setRequestMethod("GET");
    	    m_connection.setDoOutput(false); // no body: output would turn the GET into a POST  	    
    	      	    
        	in = new BufferedReader(new InputStreamReader(m_connection.getInputStream()));
        	        	
        	String aux = "";
        	// readLine strips line terminators, so the lines of a multi-line body are joined with
        	// no newlines; for example, "a\nb" comes back as "ab".
        	while((aux=in.readLine())!=null)
        	{
        		result.append(aux);
        	}
        	            
        } catch (MalformedURLException e) {
        	e.printStackTrace();
            return null;
        } catch (IOException e) {
        	e.printStackTrace();
            return null;
        }
        finally
        {
        	// This cleanup runs on every path, including the null returns in the catch blocks.
        	if( m_connection!=null )
        		m_connection.disconnect();
        	
        	if( in!=null )
        	{
        		try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}        		
        	}
        }
        
        // An empty body returns an empty string, which differs from the null used for failures.
        return result.toString();
    }
}
