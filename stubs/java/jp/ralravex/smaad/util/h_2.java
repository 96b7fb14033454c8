// Stand-in for the SMAAD ad SDK's logger.
package jp.ralravex.smaad.util;

import android.util.Log;

public class h_2 {
	public static void a(String msg) {
		Log.d("SMAAD", msg);
	}
}
