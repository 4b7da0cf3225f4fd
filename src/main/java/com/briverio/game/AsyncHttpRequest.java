package com.briverio.game;

import com.briverio.game.natives.Utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Does blocking network I/O, so run it off the UI thread.
 */
public class AsyncHttpRequest implements Runnable {

	private String url;
	private int id;

	public AsyncHttpRequest(String url, int id) {
		this.url = url;
		this.id = id;
	}

	@Override
	public void run() {

		try {

			// An interrupt before starting skips both the request and the native callback.
			if (Thread.interrupted()) {
				throw new InterruptedException();
			}
			System.out.println("Starting http request");
			String val = new String();
			HttpClient httpclient = new DefaultHttpClient();

			String fixed_url = url;


			// Substituted before hashing, so the hash covers the device ID.
			fixed_url = fixed_url.replaceAll("DEVUUID", "" + Utils.Android_ID);


			// append an MD5 hash of the final URL as security_hash
			byte[] defaultBytes = fixed_url.getBytes();
			// If MD5 is unavailable, the request is sent without security_hash.
			try{
				MessageDigest algorithm = MessageDigest.getInstance("MD5");
				algorithm.reset();
				algorithm.update(defaultBytes);
				byte messageDigest[] = algorithm.digest();



				StringBuffer hexString = new StringBuffer();
				// Bytes are not zero-padded. For example, 0x0A appends "a", so the hex can be
				// shorter than 32 characters.
				for (int i=0; i<messageDigest.length; i++) {
					hexString.append(Integer.toHexString(0xFF & messageDigest[i]));
				}
				String foo = messageDigest.toString();
				System.out.println("sessionid "+fixed_url+" md5 version is "+ hexString.toString() + "  foo=" + foo);

				// Joined with "&", so url must already hold a query string. The hash does not
				// cover this parameter.
				fixed_url = fixed_url +"&security_hash="+ hexString.toString();


			}catch(NoSuchAlgorithmException e){
			}

			HttpGet httpget = new HttpGet(fixed_url);
			System.out.println("new fixed url: " + fixed_url);

			System.out.println("executing request " + httpget.getURI());

			// Create a response handler

			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			// On failure val stays empty, and that empty string is still passed to native code.
			try {
				val = httpclient.execute(httpget, responseHandler);
				System.out.println(val);

				System.out.println("----------------------------------------");
			} catch (Exception e) {
				e.printStackTrace();
			}

			// When HttpClient instance is no longer needed,
			// shut down the connection manager to ensure
			// immediate deallocation of all system resources
			httpclient.getConnectionManager().shutdown();	

			System.out.println("Downloaded " + val + " bytes for id=" + id);


			if (id != -1) {
				RequestEnded(val, id);
			}

			System.out.println("done sending to native - EXITING");

		} catch (Exception ex) {
			ex.printStackTrace();
		}




	}

	/**
	 * Passes the response body for the given request id to native code.
	 * 
	 * @param data
	 * @param id
	 */
	public static native void RequestEnded(String data, int id);

}
