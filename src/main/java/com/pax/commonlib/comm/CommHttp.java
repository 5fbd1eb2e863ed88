/*
 * Sends single HTTP GET or POST requests with Apache HttpClient, building a new client for each
 * call from the stored connect and transfer timeouts. Any headers given to setHeaders are copied
 * onto the request. The raw HttpResponse goes back to the caller. Any failure is wrapped in a
 * CommException, with one code for GET and another for POST.
 */
package com.pax.commonlib.comm;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class CommHttp {
	private HttpClient client = null;
	private HashMap<String, String> headers;
	private Context context;
	private int connectTimeout;
	private int transTimeout;
	
	public CommHttp(Context context){
		this.context = context;
		// Both timeouts are in milliseconds, used as the client's connection and socket timeouts.
		this.connectTimeout = 20000;
		this.transTimeout = 20000;	
	}
	
	public CommHttp(Context context, int conTimeout, int transTimeout){
		this.context = context;
		this.connectTimeout = conTimeout;
		this.transTimeout = transTimeout;		
	}
	
	public void setHeaders(HashMap<String, String> headers){
		// Keeps a reference to the caller's map, so later changes to it reach following requests;
		// null sends no extra headers.
		this.headers = headers;
	}
	
	private HttpClient createClient(){
		HttpParams httpParameters = new BasicHttpParams(); 
		HttpProtocolParams.setVersion(httpParameters, HttpVersion.HTTP_1_1);
		HttpConnectionParams.setConnectionTimeout(httpParameters, this.connectTimeout);
		HttpConnectionParams.setSoTimeout(httpParameters,this.transTimeout);
		HttpConnectionParams.setSocketBufferSize(httpParameters, 8192);
				
		HttpClientParams.setRedirecting(httpParameters, true);
		return new DefaultHttpClient(httpParameters);
	}
	
	public HttpResponse get(String url, String param) throws CommException{		
		try {
			// Each call replaces the client field, so only the most recent client is held.
			client = createClient();
			HttpGet get = new HttpGet();						

			if(param != null){
				// param is appended as given after "?"; characters illegal in a URI make the URI
				// constructor throw, which surfaces as -131077.
				get.setURI(new URI(url+"?"+param));
			}else{				
				get.setURI(new URI(url));
			}
			
			if(headers != null){
				@SuppressWarnings("rawtypes")
	            Set keys = headers.keySet();
	            for (@SuppressWarnings("unchecked")
	            Iterator i = keys.iterator(); i.hasNext();)
	            {
	                String key = (String)i.next();
	                get.setHeader(key, headers.get(key));
	            }				
			}
			return client.execute(get);
		} catch (Exception e) {			
			e.printStackTrace();
			throw new CommException(-131077);			
		}
				
	}
	
	public HttpResponse post(String url, byte[] data) throws CommException{
		try {
			client = createClient();			
			HttpPost post = new HttpPost(url);
			if(headers != null){
				@SuppressWarnings("rawtypes")
	            Set keys = headers.keySet();
	            for (@SuppressWarnings("unchecked")
	            Iterator i = keys.iterator(); i.hasNext();)
	            {
	                String key = (String)i.next();
	                post.setHeader(key, headers.get(key));
	            }				
			}
			// The body length comes from data up front; a null array fails here and is reported as
			// -131078.
			HttpEntity requestEntity = new InputStreamEntity(new ByteArrayInputStream(data), data.length);			
			post.setEntity(requestEntity);			
			return client.execute(post);
		} catch (Exception e) {
			e.printStackTrace();
			throw new CommException(-131078);	
		}
	}
}
