/*
 * Stand-in for the push service's token listener. The push host starts it when the tokens have
 * been refreshed: the stored tokens are dropped, so getToken makes new ones, and onTokenRefresh runs.
 */
package com.google.android.gms.iid;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public class InstanceIDListenerService extends Service {

	public void onTokenRefresh() {
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		getSharedPreferences(InstanceID.PREFS, Context.MODE_PRIVATE).edit().clear().commit();
		onTokenRefresh();
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
