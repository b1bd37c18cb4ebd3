/*
 * Fetches resources by URL. It first tries a copy bundled in the apps asset folder, then falls
 * back to an HTTP GET that accepts gzip. getResource returns a stream the caller must close, or
 * null on a non-200 status. Although the class extends DefaultHttpClient, each request uses a
 * separate new DefaultHttpClient. A static helper reports whether the active network is connected.
 */
package com.mirino.appmart;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class MyContentProvider extends DefaultHttpClient {
	
	private Resources resources;

	public MyContentProvider(Resources resources) {
		this.resources = resources;
	}
	
	/**
	 * An IOException from execute propagates to the caller. A non-200 status is logged, that
	 * client is shut down and the method returns null.
	 */
	public InputStream getResource(String url) throws IllegalStateException, IOException {
	    HttpGet httpRequest = null;
	    InputStream content = null;
	    
	    // first try the copy bundled under assets/apps
	    if (!MainActivity.DO_DOWNLOAD_RES_FROM_WEB && (content = getFileStream(url)) != null) {
	    	return content;
	    }
	    
	    httpRequest = new HttpGet(url);
	    // Because gzip is accepted, the body may arrive compressed; it is unwrapped below.
	    httpRequest.addHeader("Accept-Encoding", "gzip");
	   
	    DefaultHttpClient httpClient = new DefaultHttpClient();
        HttpResponse response = httpClient.execute(httpRequest);

        int statusCode = response.getStatusLine().getStatusCode();
        if (statusCode != HttpURLConnection.HTTP_OK) {
            Log.w("MyContentProvider", "Error " + statusCode
                        + " while retrieving resource from " + url);
            httpClient.getConnectionManager().shutdown();
            return null;
        }

        HttpEntity entity = response.getEntity();
        content = entity.getContent();
        
        Header contentEncoding = response.getFirstHeader("Content-Encoding");
        // Decompresses when the server reports gzip Content-Encoding, or when the URL ends in .gz
        // even without that header.
        if ((contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) || url.endsWith(".gz")) {
        	content = new GZIPInputStream(content);
        }
        
	    return content;
	}
	
	private InputStream getFileStream(String url) {
	    // A missing asset is logged and yields null, which sends getResource to the network.
	    String uid_path = "apps/" + getDataPathForUrl(url);
		AssetManager assetManager = resources.getAssets();
		InputStream is = null;
		try {
			is = assetManager.open(uid_path);
		} catch (IOException e) {
			Log.e("MyContentProvider", uid_path + " not found on disk. Will look on web.");
			return null;
		}
		return is;
	}

	/**
	 * Strips the fixed web apps prefix, so a URL of that prefix plus "x/icon.png" maps to asset
	 * "apps/x/icon.png". A URL without the prefix is used whole as the relative path.
	 */
	private String getDataPathForUrl(String url) {
		String fileUrl = url.replace("http://vendor.example/apps/", "");
		return fileUrl;
	}

	// Checks if internet connection is alive
	public static boolean isNetworkConnected(Context context) {
		// Needs the ACCESS_NETWORK_STATE permission. With no active network, getActiveNetworkInfo
		// returns null, which counts as disconnected.
		ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);   
        NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
	}
	
}
