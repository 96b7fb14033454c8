// Stand-in for the PartyTrack tracking SDK (not reachable here): logs what it is asked.
package it.partytrack.sdk;

import android.content.Context;
import android.util.Log;

public class Track {
	/**
	 * Only logs, ignores the app key and sends nothing.
	 */
	public static void start(Context context, int appId, String appKey) {
		Log.d("PartyTrack", "start " + appId + " " + context.getPackageName());
	}

	public static void event(int eventId) {
		Log.d("PartyTrack", "event " + eventId);
	}

	public static void payment(String itemName, float itemPrice, String itemPriceCurrency, int itemNum) {
		Log.d("PartyTrack", "payment " + itemName + " " + itemPrice + " " + itemPriceCurrency + " x" + itemNum);
	}
}
