/*
 * Runs one HTTP POST on its own thread, sending the given data as the body to the URL with
 * timeouts, a retry limit and the shared authentication context. A 200 reply is parsed into a DOM
 * Document. The result, or null for any other status or any exception, goes to the XmlCallback on
 * this loader thread, not the caller's. abort may be called from another thread; if the request is
 * aborted before the checks in run, no callback is made.
 */
package com.melberen.wallpapershd.utils;

import com.melberen.wallpapershd.constants.Constants;
import com.melberen.wallpapershd.managers.CredentialsProviderManager;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;
import org.w3c.dom.Document;

public class XmlLoader extends Thread {
	private XmlCallback callback;
	private String URL;
	private String data;
	private HttpPost request;
	
	public XmlLoader(String URL, String data, XmlCallback callback){
		this.URL = URL;
		this.callback = callback;
		this.data = data;
	}

	/**
	 * Takes effect only if called before start, because run reads data once when it builds the
	 * entity.
	 */
	public void setData(String data) {
		this.data = data;
	}
	
	/**
	 * Does nothing until run has created the request, so aborting a loader that has not started
	 * yet still lets it send.
	 */
	public void abort(){
		if (this.request != null)
			this.request.abort();
	}

	@Override
	public void run() {
		HttpClient httpClient = null;
		try {
			this.request = new HttpPost(this.URL);
			StringEntity entity = new StringEntity(this.data);
			this.request.setEntity(entity);
									
			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, Constants.CONN_TIMEOUT);
			HttpConnectionParams.setSoTimeout(httpParameters, Constants.CONN_TIMEOUT);
			
			httpClient = new DefaultHttpClient(httpParameters);
			
			((DefaultHttpClient) httpClient).setHttpRequestRetryHandler(new HttpRequestRetryHandler(){
			    public boolean retryRequest(IOException exception,
			            int executionCount, HttpContext context) {
			        // executionCount counts the attempts made so far, so a limit of 3 allows at
			        // most 3 attempts: retries follow only the first and second failure.
			        return executionCount < Constants.MAX_HTTP_RETRY;
			    }
			});
			
			HttpResponse httpResponse = httpClient.execute(this.request, CredentialsProviderManager.getInstance().getContext());
			HttpEntity httpEntity = null;
			InputStream inputStream = null;
			
			if (httpResponse.getStatusLine().getStatusCode() == 200){
				if (!this.request.isAborted()) {
					httpEntity = httpResponse.getEntity();
					inputStream = httpEntity.getContent();
					
					DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
					try {
						// keep the parser from resolving external entities
						factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
						factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					} catch (ParserConfigurationException e) {
						// features not supported by this parser
					}
					// The stream is parsed whole before the callback runs; a parse error falls
					// into the catch below and is reported as null.
					this.callback.onXmlReceived(this.URL, factory.newDocumentBuilder().parse(inputStream));
				}
			} else {				
				if (!this.request.isAborted()) 
					this.callback.onXmlReceived(this.URL, null);
			}
		} catch (Exception e) {
			// request is still null if HttpPost construction failed, for example on a malformed
			// URL, and the callback is then given null.
			if (this.request == null || !this.request.isAborted()) 
				this.callback.onXmlReceived(this.URL, null);
		} finally {
			// Closes the connection, and with it the response stream.
			if (httpClient != null)
				httpClient.getConnectionManager().shutdown();
		}
		
	}
	
	/**
	 * Implementations receive the loader's URL, so one callback can serve several loaders;
	 * document is null on failure.
	 */
	public interface XmlCallback {
		public void onXmlReceived(String url, Document document);
	}
}
