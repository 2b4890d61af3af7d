/*
 * Sends one HTTP POST that reports an installation to a conversion tracking endpoint, carrying a
 * fixed pid plus the device, country, carrier and referrer values given to the constructor. The
 * request runs off the main thread in doInBackground, its response is never read, and errors are
 * only logged.
 */
package com.torvidor.freedialer.utils.campaign;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;
import android.os.StrictMode;
import android.util.Log;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

@SuppressLint("NewApi")
public class PostInstallationPixelTask extends AsyncTask<Void, Void, Void> {
	private static String TAG = "PostInstallationPixel";
	
	private String pid;
	private String deviceId;
	private String countryId;
	private String carrierId;
	private String referrer;
	
	/**
	 * @param deviceId - string denoting device id
	 * @param countryId - string denoting country
	 * @param carrierId - string denoting carrier
	 * @param referrer - string denoting install referrer
	 */
	public PostInstallationPixelTask( String deviceId, String countryId, String carrierId, String referrer ) {
		super();
		// pid is the same for every request; only the other four fields vary.
		this.pid = "415";
		this.deviceId = deviceId;
		this.countryId = countryId;
		this.carrierId = carrierId;
		this.referrer = referrer;
	}

	@Override
	protected Void doInBackground(Void... params) {

		
		// Applies only on API levels above GINGERBREAD; permitAll lifts every thread-policy check
		// on the worker thread running this task.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
		      StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		      StrictMode.setThreadPolicy(policy);
		    }
		
		HttpClient httpclient = new DefaultHttpClient();

		// The base URL comes from the freedialer.pixel system property, with a fallback. Values
		// are appended as given, so they must already be URL-safe, and a null becomes the text
		// "null". deviceId and countryId share tid joined by '*', so "abc" and "gr" give
		// tid=abc*gr.
		HttpPost httppost = new HttpPost(System.getProperty("freedialer.pixel", "http://tracking.lp.pixel.example") + "/pixel.aspx?pid=" + this.pid + "&tid=" + this.deviceId + "*" + this.countryId + "&carid=" + this.carrierId + "&sid=" + this.referrer);
		Log.w(TAG, "http://conversions.minimob.com/pixel.aspx?pid=" + this.pid + "&tid=" + this.deviceId + "*" + this.countryId + "&carid=" + this.carrierId + "&sid=" + this.referrer);
		try {

			httpclient.execute(httppost);
			
		} catch (ClientProtocolException e) {
			Log.w(TAG, e.toString());
		} catch (IOException e) {
			Log.w(TAG, e.toString());

		} finally {
			// Closes the connection, whose response is not read.
			httpclient.getConnectionManager().shutdown();
		}

		// AsyncTask with a Void result still needs an explicit null return.
		return null;
	}
	
}
