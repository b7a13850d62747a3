/*
 * Fetches URLs over HTTP GET with Apache HttpClient. getUrl blocks and returns the response
 * entity, using 10 second connection and socket timeouts. getUrlAsync runs getUrl on a new thread
 * with up to three attempts and passes the entity, or null, to a listener.
 */
package com.quadatia.gifcamera;

import android.util.Log;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class WebUtils {
	public static HttpEntity getUrl(String URL) throws ClientProtocolException,
            IOException {
		  HttpParams httpParameters = new BasicHttpParams();
		  int timeoutConnection = 10000;
		  HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		  int timeoutSocket = 10000;
		  HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		  HttpClient client = new DefaultHttpClient(httpParameters);
		  HttpGet get = new HttpGet(URL);
		  HttpResponse responseGet = client.execute(get);
		  return responseGet.getEntity();
	}
	
	public static void getUrlAsync(final String URL, final GetUrlListener run) {
		new Thread() {
			public void run() {
				HttpEntity data = null;
				// Each failure uses up one attempt and waits 500 ms; after three failures, or an
				// interrupt during the wait, data stays null.
				int retries = 3;
				while(retries != 0) {
					try {
						data = getUrl(URL);
						break;
					}
					catch(Throwable t) {
						Log.w("WebUtils", t.getMessage() + ". Unable to connect to:" + URL);
						retries--;
						try {
							sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
							break;
						}
					}
				}
				// The listener is called on the background thread, with null when no attempt
				// succeeded.
				run.onAsyncGetFinished(data);
			}
		}.start();
	}	
	
	interface GetUrlListener {
		public void onAsyncGetFinished(HttpEntity data);
	}
}
