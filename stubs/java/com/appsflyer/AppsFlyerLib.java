// Stand-in for the AppsFlyer tracking SDK (not reachable here): logs what it is asked. Starting tracking hands
// the registered listener this install's conversion data: an organic install, first launch or not.
package com.appsflyer;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class AppsFlyerLib {
	private static final AppsFlyerLib _instance = new AppsFlyerLib();
	private AppsFlyerConversionListener _listener;

	public static AppsFlyerLib getInstance() {
		return _instance;
	}

	public void registerConversionListener(Context context, AppsFlyerConversionListener listener) {
		_listener = listener;
	}

	public void setGCMProjectNumber(Context context, String projectNumber) {
		Log.d("AppsFlyer", "setGCMProjectNumber " + projectNumber);
	}

	/**
	 * The listener is called at once, on the calling thread, with fixed organic data, whereas the
	 * AppsFlyer SDK fetches conversion data from its servers and answers later.
	 */
	public void startTracking(Application application, String devKey) {
		Log.d("AppsFlyer", "startTracking " + devKey);
		SharedPreferences prefs = application.getSharedPreferences("appsflyer", Context.MODE_PRIVATE);
		boolean firstLaunch = !prefs.getBoolean("launched", false);
		prefs.edit().putBoolean("launched", true).commit();
		if (_listener != null) {
			Map<String, String> conversionData = new HashMap<String, String>();
			conversionData.put("af_status", "Organic");
			conversionData.put("is_first_launch", String.valueOf(firstLaunch));
			_listener.onInstallConversionDataLoaded(conversionData);
		}
	}

	public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
		try {
			// Only logs the event and sends nothing.
			Log.d("AppsFlyer", "trackEvent " + eventName + " " + (eventValues == null ? "" : mapToString(eventValues)));
		} catch (UnsupportedEncodingException e) {
			Log.d("AppsFlyer", "trackEvent " + eventName);
		}
	}

	public String mapToString(Map<String, ?> map) throws UnsupportedEncodingException {
		StringBuilder text = new StringBuilder();
		for (Map.Entry<String, ?> entry : new TreeMap<String, Object>(map).entrySet()) {
			if (text.length() > 0) {
				text.append('&');
			}
			text.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
				.append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
		}
		return text.toString();
	}
}
