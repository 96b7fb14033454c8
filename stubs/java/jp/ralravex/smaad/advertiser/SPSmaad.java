// Stand-in for the SMAAD ad SDK (an ad service, not reachable here): its conversion parameter is the kept
// install referrer; onCreate launches the conversion for it, which is recorded and logged.
package jp.ralravex.smaad.advertiser;

import android.content.Context;

import jp.ralravex.smaad.advertiser.conversion.SPConversionManager;
import jp.ralravex.smaad.util.g.a;
import jp.ralravex.smaad.util.h_2;

public class SPSmaad {
	private final Context _context;

	public SPSmaad(Context context) {
		_context = context;
	}

	public String getConversionParameter() {
		return a.a(_context, "smaadInstallReferrer", null);
	}

	public void onCreate() {
		String parameter = getConversionParameter();
		SPConversionManager.launched(parameter);
		h_2.a("conversion launched: " + parameter);
	}
}
