// Stand-in for the SMAAD ad SDK's preferences helper: a reads and b keeps a string in the app's preferences.
package jp.ralravex.smaad.util.g;

import android.content.Context;

public class a {
	private static final String PREFERENCES = "smaad";

	public static String a(Context context, String key, String defaultValue) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(key, defaultValue);
	}

	public static void b(Context context, String key, String value) {
		context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(key, value).commit();
	}
}
