/*
 * Holds one lazily created credentials provider, with a fixed username and password scoped to a
 * single host, port 80, one realm and the digest scheme. It hands out HTTP contexts that carry
 * this provider so HttpClient calls can answer authentication challenges.
 */
package com.melberen.wallpapershd.managers;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class CredentialsProviderManager {
	private CredentialsProvider credsProvider;
	
	private CredentialsProviderManager() {
		this.credsProvider = new BasicCredentialsProvider();
		credsProvider.setCredentials(
		             new AuthScope("api.example", 80, "wp", "digest"),
		             new UsernamePasswordCredentials("USERNAME_PLACEHOLDER", "PASSWORD_PLACEHOLDER"));
	}
	
	private static class CredentialsProviderManagerHolder {
		private static final CredentialsProviderManager INSTANCE = new CredentialsProviderManager();
	}

	public static CredentialsProviderManager getInstance(){
		return CredentialsProviderManagerHolder.INSTANCE;
	}
	
	/**
	 * Builds a fresh context on each call so per-request state is not shared, while every context
	 * points at the same provider; HANDLE_AUTHENTICATION tells the client to answer challenges
	 * itself.
	 */
	public final HttpContext getContext(){
		HttpContext localContext = new BasicHttpContext();
        localContext.setAttribute(ClientContext.CREDS_PROVIDER, this.credsProvider);
        localContext.setAttribute(ClientPNames.HANDLE_AUTHENTICATION, true);
        
        return localContext;
	}
}
