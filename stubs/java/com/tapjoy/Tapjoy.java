// Stand-in for the Tapjoy ad SDK (not reachable here): logs the user id it is given.
package com.tapjoy;

import android.util.Log;

public class Tapjoy {
	public static void setUserID(String userID) {
		// Only logs the id.
		Log.d("Tapjoy", "setUserID " + userID);
	}
}
