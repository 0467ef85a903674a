/*
 * Stand-in for the OneSignal push SDK: no push server is reached. init() records that the app
 * set it up, for the app's own process only.
 */
package com.onesignal;

import android.content.Context;
import android.util.Log;

public class OneSignal {

	public static Builder startInit(Context context) {
		return new Builder(context);
	}

	public static class Builder {

		private final Context context;

		private Builder(Context context) {
			this.context = context;
		}

		public void init() {
			Log.i("OneSignal", "initialised for " + context.getPackageName());
		}
	}
}
