/*
 * Stand-in for the push service's instance id: no push server is reached. The token for a sender
 * is made here once, kept in the app's "iid" preferences and handed out until it is refreshed.
 */
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {

	static final String PREFS = "iid";

	private final SharedPreferences prefs;

	private InstanceID(Context context) {
		prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public static InstanceID getInstance(Context context) {
		return new InstanceID(context);
	}

	public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
		String key = authorizedEntity + "|" + scope;
		String token = prefs.getString(key, null);
		if (token == null) {
			token = UUID.randomUUID().toString();
			prefs.edit().putString(key, token).commit();
		}
		return token;
	}
}
