/*
 * Loads an image synchronously on the calling thread and keeps the result for later reading. The
 * caller sets the scaling options, calls load(), then reads getBitmap() and uses getCustomParam()
 * to tell results apart; nothing is delivered through a callback. load() issues a GET with the
 * shared credentials context. On a 200 reply it stores the decoded image, scaled to scaledXSize by
 * scaledYSize unless scaling was turned off.
 */
package com.melberen.wallpapershd.utils.media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.melberen.wallpapershd.constants.Constants;
import com.melberen.wallpapershd.managers.CredentialsProviderManager;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HttpContext;

public class ImageLoader 
{
	private HttpGet request;
	private String url;	
	private int customParam;
	/**
	 * Result of the last load(): null before the first call and after any exception, and left as
	 * it was when the status is not 200.
	 */
	private Bitmap bitmap;
	
	private int scaledXSize;
	private int scaledYSize;
	private boolean scale;

    public ImageLoader(int customParam)
    {
        this(null,customParam);
    }
	
    public ImageLoader(String url,int customParam) 
    {
        this.customParam = customParam;
        this.url = url;
        
        // By default images come back scaled to 40 by 40 pixels.
        scaledXSize = 40;
        scaledYSize = 40;
        scale = true;
    }
    
    public Bitmap getBitmap()
    {
    	return bitmap;
    }
    
    public int getCustomParam()
    {
    	return customParam;
    }
    
    /**
     * Blocks the calling thread for the whole request, including retries, with up to
     * Constants.CONN_TIMEOUT for the connection and for each read.
     */
    public void load() 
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
    			BitmapFactory.Options bfo = new BitmapFactory.Options();
    			bfo.inTempStorage = new byte[16384];    			
    			if(!scale) bitmap = BitmapFactory.decodeStream(resp.getEntity().getContent(),null,bfo);
    			else
    			{
    				// Marks the full-size decoded bitmap as purgeable so its pixel memory can be
    				// reclaimed, since only the scaled copy is kept. A null decode makes
    				// createScaledBitmap throw, which ends in the catch with bitmap null.
    				bfo.inPurgeable = true;
    				bitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeStream(resp.getEntity().getContent(),null,bfo),scaledXSize,scaledYSize, true);
    			}
    	    }    	    
        } 
        catch (Exception ex) 
        {
        	bitmap = null;
        }
        finally
        {
        	// Closes the connection, and with it the response stream.
        	if(httpclient != null)
        		httpclient.getConnectionManager().shutdown();
        }
    }
    
    public void setScaledXSize(int val)
    {
    	scaledXSize = val;
    }
    
    public void setScaledYSize(int val)
    {
    	scaledYSize = val;
    }
    
    public void setScale(boolean val)
    {
    	scale = val;
    }
}
