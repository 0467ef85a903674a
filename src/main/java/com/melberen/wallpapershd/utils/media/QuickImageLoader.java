/*
 * Posts a request body to a fixed image endpoint on a background thread and delivers both a
 * numeric id and the decoded image through a callback carrying two integer tags. run() first waits
 * while the app-wide counter from WallpapersHD.getR() exceeds Constants.THREAD_LIMIT and memory is
 * low. It then raises that counter with moveR(1) and lowers it by one when it finishes. The reply
 * begins with a six-digit id prefix that is parsed before the image bytes. abort(), called from
 * another thread, interrupts the thread, aborts the HTTP request and drops the callback so that no
 * result is delivered afterwards.
 */
package com.melberen.wallpapershd.utils.media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.melberen.wallpapershd.WallpapersHD;
import com.melberen.wallpapershd.constants.Constants;
import com.melberen.wallpapershd.managers.CredentialsProviderManager;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HttpContext;

public class QuickImageLoader extends Thread
{
	private String data;	
	private ImageCallback callback;
	private HttpPost request;
	private int customParam;
	private int customParam2;

    public static interface ImageCallback
    {
        public void onImageReceived(int customParam,int customParam2,Bitmap image,String id);
    }

    public QuickImageLoader(ImageCallback callback,int customParam,int customParam2)
    {
        this(null,callback,customParam,customParam2);
    }

    public QuickImageLoader(String data, ImageCallback callback,int customParam,int customParam2)
    {
        this.callback = callback;
        this.data = data;        
        this.customParam = customParam;
        this.customParam2 = customParam2;
    }

    /**
     * Clearing callback and request is what the null checks in run() look for; once they are
     * cleared, run() skips every callback call.
     */
    public void abort()
    {
    	this.interrupt();
    	
        if(request != null)
        	request.abort();

        callback = null;
        request = null;
    }

    public void run()
    {    	
    	// Wait while too many loaders are running and memory is low
    	while(WallpapersHD.getR() > Constants.THREAD_LIMIT && WallpapersHD.lowMemory())
    	{
    		// An interrupt here, as sent by abort(), leaves before moveR(1), so the counter is
    		// neither raised nor lowered.
    		try{Thread.sleep(100);}
    		catch(InterruptedException e){return;}
    	}  
    	
    	WallpapersHD.moveR(1);
    	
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
    	        public boolean retryRequest(IOException exception, int executionCount, HttpContext context)
    	        {
    	        	return (executionCount < Constants.MAX_HTTP_RETRY);
    	        }
    	    });

    	    HttpResponse resp = httpclient.execute(request,CredentialsProviderManager.getInstance().getContext());
    	    
    	    if((resp.getStatusLine().getStatusCode() == 200) && request != null && !request.isAborted())
    	    {    	    	
    			BitmapFactory.Options bfo = new BitmapFactory.Options();
    			bfo.inTempStorage = new byte[16384];
    			
    			int[] digits = new int[6];
    			
    			InputStream tmp2 = resp.getEntity().getContent();
    			String id = new String();
    			// The response starts with six decimal digits (leading zeros dropped), followed by the image
    			for(int i=0;i<6;i++)
    			{
    				// Subtracting 48 turns an ASCII digit into its value; end of stream reads -1,
    				// which becomes -49 and fails the range check.
    				digits[i] = tmp2.read()-48;
    				    				
    				if(digits[i]<0 || digits[i]>9)
    				{
    					if(!request.isAborted() && callback != null)
    						callback.onImageReceived(customParam,customParam2,null,null);
    			    	// This early return skips the decrement at the end of run(), so the
    			    	// counter is lowered here instead; the finally block still shuts the
    			    	// connection down.
    			    	WallpapersHD.moveR(-1);
    			        callback = null;
    			        request = null;
    			        return;    				
    				}
    				
    				// Leading zeros are dropped but later zeros are kept, so the prefix 004020
    				// gives the id 4020.
    				if(digits[i] != 0 || id.length()>0)
    					id += String.valueOf(digits[i]);
    			}
    			
    			// The stream now sits just past the six digits, so the decoder sees only the image
    			// bytes.
    			if(request != null && !request.isAborted() && callback != null)
    				callback.onImageReceived(customParam,customParam2,BitmapFactory.decodeStream(tmp2,null,bfo),id);      			
    			
    	    }
    	    else if(request != null && !request.isAborted() && callback != null)
    	    {
    	    	callback.onImageReceived(customParam,customParam2,null,null);
    	    }
        } 
        catch(Exception ex) 
        {
        	if(request != null && !request.isAborted() && callback != null)
        		callback.onImageReceived(customParam,customParam2,null,null);
        }
        finally
        {
        	// Closes the connection, and with it the response stream, on every way out.
        	if(httpclient != null)
        		httpclient.getConnectionManager().shutdown();
        }
    	
    	WallpapersHD.moveR(-1);
        callback = null;
        request = null;
    }

    protected void finalize() throws Throwable
    {
        super.finalize();
    }

}
