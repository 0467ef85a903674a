/*
 * When the Instance ID token refreshes, fetches a new token for a fixed sender ID and subscribes
 * it to the global topic. A network IOException only prints a stack trace, so the subscription is
 * skipped on that refresh.
 */
package com.melberen.wallpapershd.gcm;

import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.google.android.gms.iid.InstanceIDListenerService;

import java.io.IOException;

public class GcmIDListenerService extends InstanceIDListenerService {

	@Override
	public void onTokenRefresh() {
		InstanceID instanceID = InstanceID.getInstance(getBaseContext());
		String senderId = "GCM_SENDER_ID_PLACEHOLDER";
		try {
			String token = instanceID.getToken(senderId,
					GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
			GcmPubSub gcmPubSub = GcmPubSub.getInstance(getBaseContext());
			gcmPubSub.subscribe(token, "/topics/global", null);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
