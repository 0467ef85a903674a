/*
 * Turns GCM topic messages into a status-bar notification that opens the WallpapersHD activity
 * when tapped. Only messages whose sender starts with the topics prefix are handled. The title and
 * text come from the titolo and messaggio extras, and each falls back to an app string resource
 * when its extra is missing.
 */
package com.melberen.wallpapershd.gcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GcmListenerService;
import com.melberen.wallpapershd.R;
import com.melberen.wallpapershd.WallpapersHD;

public class GcmIntentService extends GcmListenerService {
	
	@Override
	public void onMessageReceived(String from, Bundle data) {
		if (from.startsWith("/topics/")) {
			String titolo = data.getString("titolo");
			String messaggio = data.getString("messaggio");
			PendingIntent pintIntent = PendingIntent.getActivity(this, 0, new Intent(this, WallpapersHD.class), 0);
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			NotificationCompat.Builder notBuilder = new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.icon)
				.setLights(Color.BLUE, 1500, 1500)
				.setAutoCancel(true)
				.setContentIntent(pintIntent);
			if (titolo != null) {
				notBuilder.setContentTitle(titolo);
			} else {
				notBuilder.setContentTitle(getString(R.string.gcm_notification_title));
			}
			if (messaggio != null) {
				notBuilder.setContentText(messaggio);
			} else {
				notBuilder.setContentText(getString(R.string.gcm_notification_message));
			}
			// The fixed id 1 means each new message replaces the previous notification instead of
			// adding another.
			notificationManager.notify(1, notBuilder.build());
		}
	}
}
