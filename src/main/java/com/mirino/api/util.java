/*
 * HTTP helpers for CC, HCC and HDA: two GET variants, plus POST overloads that all pass through
 * the four-argument postData. Each call creates its own client, and each reply is read line by
 * line into one string. A response interceptor unwraps gzip-encoded POST replies by swapping in
 * GzipDecompressingEntity. getResponse throws on failure, while the others return null.
 */
package com.mirino.api;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HttpContext;

public class util {
	static String TAG = L.TAG + "util";
	
	/**
	 * Keeps a newline after every line, so callers such as CC.getCountryFromGeoLocation can split
	 * the body. Any failure, including a bad URI, is swallowed and yields null.
	 */
	public static String getResponseWithUA(final String url, String UserAgent) {
		Log.d(TAG, "URL: " + url);
		String strResponse = null;
		try { 
	        HttpClient httpclient = new DefaultHttpClient();
	        
	        HttpGet httpget = new HttpGet();
	        httpget.setHeader("User-Agent",UserAgent);
	        
	        httpget.setURI(new URI(url));
	        
	        HttpResponse hr = httpclient.execute(httpget);
	        
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(hr.getEntity().getContent()));
            StringBuilder response = new StringBuilder();
            String inputLine;
            try {
                while ((inputLine = in.readLine()) != null){
                    response.append(inputLine + "\n");
                }
            } finally {
                in.close();
            }
            strResponse = response.toString();
            
        }catch (Exception e) {
        }
		return strResponse;
	}
	
	/**
	 * Lines are joined with no separator, so the line structure of the body is lost. Connection
	 * and HTTP errors propagate, so callers must catch them.
	 */
	public static String getResponse(final String url) throws Exception{
        // The query string may carry secrets such as pins, so it is not logged
        int query = url.indexOf('?');
        Log.d(TAG, "URL: " + (query < 0 ? url : url.substring(0, query)));

        URL website = new URL(url);
        URLConnection connection = website.openConnection();

        BufferedReader in = new BufferedReader(
                                new InputStreamReader(
                                    connection.getInputStream()));
        
        StringBuilder response = new StringBuilder();
        String inputLine;

        try {
            while ((inputLine = in.readLine()) != null){
                response.append(inputLine);
            }
        } finally {
            in.close();
        }
        return response.toString();
	}
	
	public static String postData(final String url, final List<NameValuePair> nameValuePairs) {
		return postData(url, nameValuePairs, null, null);
	}
	
	public static String postData(final String url, final String data) {
		return postData(url, null, null, data);
	}
	
	public static String postDataWithHeaders(final String url, final String data, Map<String, String> Headers) {
		return postData(url, null, Headers, data);
	}
	  
	public static String postNameValuesWithHeaders(String url, List<NameValuePair> nameValuePairs, Map<String, String> Headers) {
		return postData(url, nameValuePairs, Headers, null);
	}
	
	public static String postDataWithUA(final String url, final List<NameValuePair> nameValuePairs, String UA) {
		Map<String, String> Headers = new HashMap<String, String>();
		Headers.put("User-Agent", UA);
		return postData(url, nameValuePairs, Headers, null);
	}

	public static String postData(final String url, final List<NameValuePair> nameValuePairs, Map<String, String> Headers, String data) {
        DefaultHttpClient httpclient = new DefaultHttpClient();
        // Checks each Content-Encoding element and wraps the entity at the first gzip match, so
        // the reads below see decompressed text.
        httpclient.addResponseInterceptor(new HttpResponseInterceptor() {

            public void process(final HttpResponse response, final HttpContext context) 
                    throws HttpException, IOException {
                HttpEntity entity = response.getEntity();
                Header ceheader = entity.getContentEncoding();
                if (ceheader != null) {
                    HeaderElement[] codecs = ceheader.getElements();
                    for (int i = 0; i < codecs.length; i++) {
                        if (codecs[i].getName().equalsIgnoreCase("gzip")) {
                            response.setEntity(
                                    new GzipDecompressingEntity(response.getEntity())); 
                            return;
                        }
                    }
                }
            }
                
        });
        
        
        HttpPost httppost = new HttpPost(url);
        if (Headers != null) {
            for (String k : Headers.keySet()) {
                httppost.setHeader(k, Headers.get(k));
            }
        }
        
        if (nameValuePairs != null) {
        	try {
        		httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
        	} catch (IOException e) {
        		Log.d(TAG, "", e);
        		return null;
        	}
        } else if (data != null) {
        	try {
        		httppost.setEntity(new StringEntity(data));
        	} catch (IOException e) {
        		Log.d(TAG, "", e);
        		return null;
        	}
        	
        } else {
        	return null;
        }
        	
      
	    try {
	    	// The body is read inside the try, so the return value exists before the finally shuts
	    	// the connection manager down. ClientProtocolException and IOException give null;
	    	// other exceptions are not caught here.
	    	HttpResponse response = httpclient.execute(httppost);

	    	BufferedReader in = new BufferedReader(
	    			new InputStreamReader(response.getEntity().getContent()));
	    	StringBuilder res = new StringBuilder();
	    	String inputLine;
	    	while ((inputLine = in.readLine()) != null){
	    		res.append(inputLine);
	    	}
	    	return res.toString();
	    } catch (ClientProtocolException e) {
	    	Log.d(TAG, "", e);
	    } catch (IOException e) {
	    	Log.d(TAG, "", e);
	    } finally {
	    	httpclient.getConnectionManager().shutdown();
	    }
	    return null;
	}
	  
	      
	/**
	 * Each getContent call opens a new GZIPInputStream over the wrapped entity's content, so
	 * callers read decompressed bytes.
	 */
	static class GzipDecompressingEntity extends HttpEntityWrapper{

	    public GzipDecompressingEntity(final HttpEntity entity) {
	        super(entity);
	    }

	    @Override
	    public InputStream getContent()
	        throws IOException, IllegalStateException {
	            InputStream wrappedin = wrappedEntity.getContent(); 
	            return new GZIPInputStream(wrappedin);
	    }

	    // The decompressed length is not known in advance
	    @Override
	    public long getContentLength() {
	        return -1;
	    }
	}

    
  
}
