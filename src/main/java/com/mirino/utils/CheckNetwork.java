/*
 * Checks connectivity off the UI thread: a toast is shown first, then doInBackground returns
 * "online" or "offline" from isOnline. onPostExecute does nothing, so callers read the result from
 * the task itself, for example with get(). lookupHost separately resolves a host name to a packed
 * int.
 */
package com.mirino.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class CheckNetwork  extends AsyncTask<String, Void, String> {
	Context m_context;
	String TAG = L.TAG + this.getClass().getSimpleName();
	
	public CheckNetwork(Context c) {
		m_context = c;
	}
	@Override
	protected void onPreExecute() {
	Toast.makeText(m_context, "Check for Network Connectivity", Toast.LENGTH_SHORT).show();
	}

	@Override
	protected String doInBackground(String... params) {
		if (isOnline()) {
			return "online";
		}

		return "offline";
	}

	@Override
	protected void onPostExecute(String result) {
	}
	
	
	/**
	 * Needs an active network that is connected or connecting, then an HTTP GET to L.TEST_URL
	 * within 2000 ms to connect and 3000 ms per read. Any response status counts as online; only
	 * an exception leaves it false. It blocks, so call it off the UI thread.
	 */
	public boolean isOnline() {
		boolean online = false;
		ConnectivityManager cm = (ConnectivityManager) m_context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			try {
				HttpGet httpGet = new HttpGet(L.TEST_URL);
				HttpParams httpParams = new BasicHttpParams();
				int timeoutConnection = L.HTTP_CON_TIMEOUT;
				HttpConnectionParams.setConnectionTimeout(httpParams,
						timeoutConnection);
				int timeoutSocket = L.SOCK_TIMEOUT;
				HttpConnectionParams.setSoTimeout(httpParams, timeoutSocket);
				DefaultHttpClient httpclient = new DefaultHttpClient(httpParams);
				httpclient.execute(httpGet);
				httpclient.getConnectionManager().shutdown();
				online = true;
			} catch (Exception ex) {
				Log.e(TAG, "Could not connect to test server while checking network", ex);
			}
		}
		return online;
	}
	public static int lookupHost(String hostname) {
	    InetAddress inetAddress;
	    
	    try {
	        inetAddress = InetAddress.getByName(hostname);
	    } catch (UnknownHostException e) {
	        return -1;
	    }

	    byte[] addrBytes;
	    int addr;
	    
	    addrBytes = inetAddress.getAddress();
	    addr = ((addrBytes[3] & 0xff) << 24)
	            | ((addrBytes[2] & 0xff) << 16)
	            | ((addrBytes[1] & 0xff) << 8)
	            |  (addrBytes[0] & 0xff);
	    return addr;
	}	
}
