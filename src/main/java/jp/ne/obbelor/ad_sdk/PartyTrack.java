/*
 * Static wrappers around the PartyTrack Track SDK that log each call under the tag PartyTrack and
 * then forward it: start passes the app id and key, eventTutorial sends a fixed event id, and
 * paymentMeasure sends a payment.
 */
package jp.ne.obbelor.ad_sdk;

import android.content.Context;
import android.util.Log;

import it.partytrack.sdk.Track;

public class PartyTrack {

  private static final int EVENT_ID_TUTORIAL = 24663;
  private static final int PARTYTRACK_APP_ID = 0;
  private static final String PARTYTRACK_APP_KEY = "YOUR_PARTYTRACK_APP_KEY";

  public static void start(final Context context) {
    Log.d("PartyTrack", "start...");
    Track.start(context, PARTYTRACK_APP_ID, PARTYTRACK_APP_KEY);
  }

  public static void eventTutorial(){
    Log.d("PartyTrack","Tutorial...");
    Track.event(EVENT_ID_TUTORIAL);
  }

  /**
   * The item and price go to Track.payment unchanged; the currency is always passed as JPY.
   */
  public static void paymentMeasure(String item, float price) {
    Log.d("PartyTrack", item);
    Log.d("PartyTrack", "Price=" + price);
    Log.d("PartyTrack", "paymentSend...");
    Track.payment(item, price, "JPY", 1);
  }
}
