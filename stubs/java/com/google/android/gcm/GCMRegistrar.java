// Stand-in for Google Cloud Messaging's registrar (a push service, not reachable here). register stands in for
// the push server's answer: it keeps, in the app's preferences, a registration id that it makes for the sender id.
package com.google.android.gcm;

import android.content.Context;
import android.util.Log;

import java.util.UUID;

public final class GCMRegistrar {
	private static final String PREFERENCES = "gcm";
	private static final String REGISTRATION_ID = "regId";

	/**
	 * Checks nothing, whereas GCM's registrar throws on an unfit device.
	 */
	public static void checkDevice(Context context) {
	}

	public static void checkManifest(Context context) {
	}

	public static String getRegistrationId(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(REGISTRATION_ID, "");
	}

	public static void register(Context context, String senderId) {
		// The id is made locally and kept at once, and no push service is asked.
		String regId = senderId + ":" + UUID.randomUUID();
		Log.d("GCMRegistrar", "register " + senderId + " -> " + regId);
		context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(REGISTRATION_ID, regId).commit();
	}
}
