/*
 * Downloads an image from a caller-supplied URL on a background thread and returns it scaled to a
 * square of dim by dim pixels. The caller constructs it with the URL, callback and tag, may call
 * setDim before start(), and run() then issues the GET with the shared credentials context. A 200
 * reply is decoded and scaled. Any other status, and any exception, yields a null bitmap through
 * the callback unless the request was aborted. The callback runs on the loader thread.
 */
package com.melberen.wallpapershd.utils.media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.melberen.wallpapershd.constants.Constants;
import com.melberen.wallpapershd.managers.CredentialsProviderManager;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HttpContext;

public class AsyncImageLoaderGET extends Thread 
{	
	private int customParam;
	private String url;
	private int dim;	
	private ImageCallback callback;
	private HttpGet request;
	
    public static interface ImageCallback 
    {
        public void onImageReceived(int customParam, Bitmap image);
    }
	
    public AsyncImageLoaderGET(String url, ImageCallback callback, int customParam) 
    {
        this.customParam = customParam;
        this.callback = callback;
        this.url = url;
        // Default edge length of the square output, used unless setDim is called before the thread
        // starts.
        this.dim = 30;
    }
    
    /**
     * Takes effect only if called before run() reaches the scaling step; width and height both use
     * this value, so non-square sources are stretched.
     */
    public void setDim(int dim)
    {
    	this.dim = dim;
    }
    
    public void run() 
    {
    	DefaultHttpClient httpclient = null;
    	try 
        {
    		request = new HttpGet(url);    		
    		BasicHttpParams par = new BasicHttpParams();
    		HttpConnectionParams.setConnectionTimeout(par,Constants.CONN_TIMEOUT);
    		HttpConnectionParams.setSoTimeout(par,Constants.CONN_TIMEOUT);    		
    		httpclient = new DefaultHttpClient(par);
    		
    	    httpclient.setHttpRequestRetryHandler(new HttpRequestRetryHandler() 
    	    {
    	        public boolean retryRequest(IOException exception, int executionCount, HttpContext context) 
    	        {    	        	
    	        	return (executionCount<Constants.MAX_HTTP_RETRY);
    	        }
    	    });    	    
    	    
        	HttpResponse resp = httpclient.execute(request,CredentialsProviderManager.getInstance().getContext());
        			
    	    if(resp.getStatusLine().getStatusCode() == 200 && request.isAborted() == false)
    	    {
    	    	InputStream ff = resp.getEntity().getContent();
    			BitmapFactory.Options bfo = new BitmapFactory.Options();
    			bfo.inTempStorage = new byte[16384];
        		// If the reply cannot be decoded, decodeStream returns null and createScaledBitmap
        		// throws, so the catch below reports null; the final true requests filtered
        		// scaling.
        		Bitmap output = Bitmap.createScaledBitmap(BitmapFactory.decodeStream(ff,null,bfo),dim,dim, true);    		
        		callback.onImageReceived(customParam,output);
    	    }   
    	    else if(request.isAborted() == false)
    	    	callback.onImageReceived(customParam,null);
        } 
        catch (Exception ex) 
        {
        	// request is null when the URL could not be parsed.
        	if(request == null || request.isAborted() == false)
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
