/*
 * Stand-in for the push service's topic subscriptions: no push server is reached. A subscription
 * is recorded in the app's "gcm_pubsub" preferences as topic -> token.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;

public class GcmPubSub {

	private final SharedPreferences prefs;

	private GcmPubSub(Context context) {
		prefs = context.getApplicationContext().getSharedPreferences("gcm_pubsub", Context.MODE_PRIVATE);
	}

	public static GcmPubSub getInstance(Context context) {
		return new GcmPubSub(context);
	}

	public void subscribe(String registrationToken, String topic, Bundle extras) throws IOException {
		if (registrationToken == null || topic == null || !topic.startsWith("/topics/")) {
			throw new IllegalArgumentException("Invalid topic or token: " + topic);
		}
		prefs.edit().putString(topic, registrationToken).commit();
	}
}
