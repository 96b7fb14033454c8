// Stand-in for the Facebook SDK's app events (a sign-in and tracking service, not reachable here): logs the events.
package com.facebook;

import android.content.Context;
import android.util.Log;

public class AppEventsLogger {
	private final String _appId;

	private AppEventsLogger(String appId) {
		_appId = appId;
	}

	public static void activateApp(Context context, String appId) {
		Log.d("AppEventsLogger", "activateApp " + appId + " " + context.getPackageName());
	}

	public static AppEventsLogger newLogger(Context context, String appId) {
		return new AppEventsLogger(appId);
	}

	public void logEvent(String eventName) {
		// Only logs the event, where the Facebook SDK would send it.
		Log.d("AppEventsLogger", "logEvent " + eventName + " " + _appId);
	}
}
