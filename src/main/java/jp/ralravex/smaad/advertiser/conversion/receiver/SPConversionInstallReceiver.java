/*
 * Captures the referrer extra from an incoming intent and hands it to a.b under the key
 * smaadInstallReferrer, which getInstallReferrer reads back through a.a with a null default. After
 * that it may start the conversion through SPSmaad.onCreate.
 */
package jp.ralravex.smaad.advertiser.conversion.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import jp.ralravex.smaad.advertiser.SPSmaad;
import jp.ralravex.smaad.advertiser.conversion.SPConversionManager;
import jp.ralravex.smaad.util.SAINoProguard;
import jp.ralravex.smaad.util.g.a;
import jp.ralravex.smaad.util.h_2;

public class SPConversionInstallReceiver extends BroadcastReceiver implements SAINoProguard {

	public SPConversionInstallReceiver() {
		super();
	}
	public static String getInstallReferrer(Context context) {
		return a.a(context, "smaadInstallReferrer", null);
	}
	/**
	 * Synchronized on this receiver instance; intents that are null or have no referrer extra are
	 * ignored.
	 */
	public synchronized void onReceive(Context context, Intent intent) {
		if(intent != null && intent.hasExtra("referrer")) {
			String referrer = intent.getStringExtra("referrer");
			a.b(context, "smaadInstallReferrer", referrer);
			h_2.a("get referrer." + referrer);
			SPSmaad smaad = new SPSmaad(context);
			String parameter = smaad.getConversionParameter();
			// The conversion starts only when isLanchedConversion returns false for the current
			// conversion parameter.
			if(!SPConversionManager.isLanchedConversion(parameter)) {
				h_2.a("launch conversion from referrer.");
				smaad.onCreate();
			}
		}
	}
}
