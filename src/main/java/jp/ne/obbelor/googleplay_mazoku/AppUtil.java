/*
 * Holds the app-wide debug switch, a logger that writes to the debug log only when that switch is
 * on, and a lookup that turns the SIM operator code into one of several fixed carrier labels.
 */
package jp.ne.obbelor.googleplay_mazoku;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;

public class AppUtil {
	
	public static final boolean DEBUG_FLAG = false;
	public static final String CARRIER_STR_DOCOMO  = "NTT DOCOMO";
	public static final String CARRIER_STR_AU = "KDDI";
	public static final String CARRIER_STR_SOFTBANK = "SOFTBANK";
	public static final String CARRIER_STR_UNKNOWN = "UNKNOWN";
	
	private static final String CARRIER_ID_DOCOMO   = "44010";
	private static final String CARRIER_ID_SOFTBANK = "44020";
	private static final String CARRIER_ID_AU 	   = "44070";
	private static final String CARRIER_ID_AU2 	   = "44054";
	
	
	public static void Log(String msg) {
		// DEBUG_FLAG is a compile-time false, so every Log call does nothing.
		if (DEBUG_FLAG) {
			android.util.Log.d("Mazoku", msg);
		}
	}
	
	
	/**
	 * Returns the unknown label when the telephony service is missing or the SIM operator code
	 * matches none of the four ids. Two of the ids map to the same label.
	 */
	public static String createCarrierStr(Activity activity) {
		
		String type = CARRIER_STR_UNKNOWN;
		
		TelephonyManager telMgr = (TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE);
		
		if(telMgr != null)
		{
		  //キャリア問い合わせ
		  String carrier = telMgr.getSimOperator();
		  
		  if(CARRIER_ID_DOCOMO.equals(carrier))
		  {
			type = CARRIER_STR_DOCOMO;
		  }
		  else if(CARRIER_ID_SOFTBANK.equals(carrier))
		  {
			  type = CARRIER_STR_SOFTBANK;
		  }
		  else if(CARRIER_ID_AU.equals(carrier) || CARRIER_ID_AU2.equals(carrier))
		  {
			  type = CARRIER_STR_AU;
		  }
		  else
		  {
			  AppUtil.Log("NotHitSim");
		  }
		}
		else
		{
			AppUtil.Log("telMgr null");
		}	
		return type;
	}

}
