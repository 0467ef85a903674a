/*
 * Fetches one image on a background thread by posting a request body to a fixed image endpoint and
 * decoding the reply into a Bitmap. The caller builds the loader with the body text, a callback
 * and an integer tag, then starts the thread. run() sends the POST with the shared credentials
 * context, decodes a 200 reply, and hands the bitmap or null back through the callback together
 * with the tag. The callback is invoked on the loader thread itself.
 */
package com.melberen.wallpapershd.utils.media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.melberen.wallpapershd.constants.Constants;
import com.melberen.wallpapershd.managers.CredentialsProviderManager;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HttpContext;

public class AsyncImageLoader extends Thread 
{
	
	private String data;	
	private ImageCallback callback;
	private HttpPost request;
	
	/**
	 * Passed back unchanged with the result so the caller can tell which request a bitmap belongs
	 * to.
	 */
	private int customParam;
	
    public static interface ImageCallback 
    {
        public void onImageReceived(int customParam, Bitmap image);
    }
	
    public AsyncImageLoader(String data, ImageCallback callback, int customParam) 
    {
        this.customParam = customParam;
        this.callback = callback;
        this.data = data;
    }
    
    public void run() 
    {
    	DefaultHttpClient httpclient = null;
    	try 
        {
    		request = new HttpPost("http://images.example/wallpapers2/xs.android.cp.php");
    		StringEntity tmp = new StringEntity(data);
    		
    		request.setEntity(tmp);
    		
    		BasicHttpParams par = new BasicHttpParams();
    		HttpConnectionParams.setConnectionTimeout(par,Constants.CONN_TIMEOUT);
    		HttpConnectionParams.setSoTimeout(par,Constants.CONN_TIMEOUT);
    		
    		httpclient = new DefaultHttpClient(par);
    	    httpclient.setHttpRequestRetryHandler(new HttpRequestRetryHandler() 
    	    {
    	        // Retries after any IOException while the attempt count is below
    	        // Constants.MAX_HTTP_RETRY, whatever the exception type.
    	        public boolean retryRequest(IOException exception, int executionCount, HttpContext context) 
    	        {	        	
    	        	return (executionCount < Constants.MAX_HTTP_RETRY);
    	        }
    	    });    	    
    	    
        	HttpResponse resp = httpclient.execute(request,CredentialsProviderManager.getInstance().getContext());
        			
    	    // A non-200 status or an aborted request skips decoding, and only the non-aborted case
    	    // reports null.
    	    if(resp.getStatusLine().getStatusCode() == 200 && request.isAborted() == false)
    	    {
    	    	BitmapFactory.Options bfo = new BitmapFactory.Options();
	        	// A 16 KB scratch buffer for the decoder; decodeStream returns null when the bytes
	        	// are not a decodable image, and that null is passed on as is.
	        	bfo.inTempStorage = new byte[16384];
	    		Bitmap output = BitmapFactory.decodeStream(resp.getEntity().getContent(),null,bfo);
	    		callback.onImageReceived(customParam,output);
    	    }   
    	    else if(request.isAborted() == false)
    	    	callback.onImageReceived(customParam,null);
        } 
        catch (Exception ex) 
        {
        	if(request.isAborted() == false)
        		callback.onImageReceived(customParam,null);
        }
        finally
        {
        	// Closes the connection, and with it the response stream.
        	if(httpclient != null)
        		httpclient.getConnectionManager().shutdown();
        }
    }
}
