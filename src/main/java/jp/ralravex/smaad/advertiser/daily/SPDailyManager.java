/*
 * Sends daily conversion requests once the initial conversion has ended. sendConversion and
 * sendUnsentLog check the same three gates: conversion not disabled, smaad_finish_daily_conversion
 * not set, and initial conversion ended. If all pass, each starts a minimum-priority thread
 * running a_2 or c. isEnableConversion decides whether a new daily entry is allowed, and
 * createConversionModel builds one with an incrementing counter. sendLog walks the rows from
 * interpreter.a(), and setFinish sets the finish flag once no rows remain.
 */
package jp.ralravex.smaad.advertiser.daily;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import jp.ralravex.smaad.a.d;
import jp.ralravex.smaad.advertiser.conversion.SPConversionManager;
import jp.ralravex.smaad.advertiser.daily.a.a.a;
import jp.ralravex.smaad.util.SAINoProguard;
import jp.ralravex.smaad.util.h_2;
import jp.ralravex.smaad.util.i_2;

public final class SPDailyManager implements SAINoProguard {

	/**
	 * Returns false if the disable flag is set, or if i_2.a of today's value is not above that of
	 * the recorded before_monthday. It also returns false when the init cutoff below applies;
	 * otherwise it returns true.
	 */
	static boolean isEnableConversion(Context context, long current) {
		if(jp.ralravex.smaad.util.g.a.a(context, "smaad_disable_daily_conversion", false)) {
			return false;
		} else {
			String current_monthday = jp.ralravex.smaad.util.j.a.a(current);
			String before_monthday = jp.ralravex.smaad.util.g.a.a(context, "smaad_daily_conversion_before_monthday", "");
			// When before_monthday has length zero, which is its default here, the day comparison
			// is skipped.
			if(before_monthday.length() > 0 && i_2.a(current_monthday) <= i_2.a(before_monthday)) {
				return false;
			} else {
				// With an init date of zero or less, the 30-day cutoff is not applied.
				long init = SPConversionManager.getInitConversionEndedDate(context);
				if(init > 0) {
					String init_monthday = jp.ralravex.smaad.util.j.a.a(init);
					// daily conversions stop for good 30 days after the initial conversion
					if(i_2.a(current_monthday) - i_2.a(init_monthday) > 30) {
						// After this flag is written, every later call returns false at the first
						// check without comparing dates.
						jp.ralravex.smaad.util.g.a.b(context, "smaad_disable_daily_conversion", true);
						return false;
					}
				}
				return true;
			}
		}
	}
	public static void sendConversion(Context context) {
		if(!SPConversionManager.isDisableConversion(context)) {
			if(!jp.ralravex.smaad.util.g.a.a(context, "smaad_finish_daily_conversion", false)) {
				if(SPConversionManager.isEndedInitConversion(context)) {
					// The send runs off the calling thread, and the caller gets no result or
					// completion signal.
					Thread thread = new Thread(new a_2(context));
					thread.setPriority(Thread.MIN_PRIORITY);
					thread.start();
				}
			}
		}
	}
	public static void sendUnsentLog(Context context) {
		if(!SPConversionManager.isDisableConversion(context)) {
			if(!jp.ralravex.smaad.util.g.a.a(context, "smaad_finish_daily_conversion", false)) {
				if(SPConversionManager.isEndedInitConversion(context)) {
					Thread thread = new Thread(new c(context));
					thread.setPriority(Thread.MIN_PRIORITY);
					thread.start();
				}
			}
		}
	}
	/**
	 * The read, increment and write of smaad_daily_conversion_number happen under the class lock,
	 * so concurrent callers each get a distinct number. With 0 passed as the default, the first
	 * number is 1.
	 */
	private static synchronized int nextConversionNumber(Context context) {
		int count = jp.ralravex.smaad.util.g.a.a(context, "smaad_daily_conversion_number", 0);
		count++;
		jp.ralravex.smaad.util.g.a.b(context, "smaad_daily_conversion_number", count);
		return count;
	}
	static a createConversionModel(Context context, long current) {
		a model = new a();
		// Each call uses up a counter value, even if the model is never stored.
		int count = nextConversionNumber(context);
		model.a(count);
		model.a(current);
		model.b(0);
		return model;
	}
	/**
	 * Synchronized at class level, so it never runs at the same time as nextConversionNumber or
	 * another sendLog.
	 */
	static synchronized void sendLog(Context context, jp.ralravex.smaad.advertiser.daily.a.a_2 interpreter) {
		String current_day = jp.ralravex.smaad.util.j.a.a(jp.ralravex.smaad.util.j.a.a());
		Cursor cursor = interpreter.a();
		if(cursor != null) {
			try {
				if(cursor.moveToFirst()) {
					// the response callback clears this flag when sending should stop
					final boolean[] next = new boolean[1];
					next[0] = true;
					do {
						a model = interpreter.a(cursor);
						String day = jp.ralravex.smaad.util.j.a.a(model.b());
						// Rows whose day differs from today are passed to interpreter.b and are
						// not sent.
						if(!current_day.equals(day)) {
							interpreter.b(model);
						} else {
							try {
								String uid = jp.ralravex.smaad.advertiser.conversion.SPConversionManager.getUID(context);
								// The request carries the UID as uu and the row's counter as
								// count.
								Uri conversion_url = jp.ralravex.smaad.a.a.a(context, d.Advertiser, jp.ralravex.smaad.a.a.a(), new String[]{"uu", uid}, new String[]{"count", String.valueOf(model.a())});
								h_2.a(conversion_url.toString());
								jp.ralravex.smaad.util.d.d scd = new jp.ralravex.smaad.util.d.d(conversion_url.toString(), jp.ralravex.smaad.a.a.a(context), 15000, 15000, new b(interpreter, model, context, next));
								// run() executes on this thread rather than a new one, before
								// next[0] is checked.
								scd.run();
							} catch(Exception e) {
								// A failure on one row is logged, and the loop continues to the
								// next row.
								h_2.a(e);
							}
							// When next is cleared, interpreter.b() runs only if the finish flag
							// is now set, and the loop ends early. The finally block still closes
							// the cursor.
							if(!next[0]) {
								if(jp.ralravex.smaad.util.g.a.a(context, "smaad_finish_daily_conversion", false)) {
									interpreter.b();
								}
								return;
							}
						}
					} while(cursor.moveToNext());
				}
			} catch(Exception e) {
				h_2.a(e);
			} finally {
				cursor.close();
			}
		}
	}
	/**
	 * The finish flag is set only when interpreter.a() yields zero rows. A null cursor throws on
	 * getCount, which is logged and leaves the flag unset, and a_2.b(cursor) runs in finally
	 * either way.
	 */
	static void setFinish(Context context, jp.ralravex.smaad.advertiser.daily.a.a_2 interpreter) {
		Cursor cursor = null;
		try {
			cursor = interpreter.a();
			if(cursor.getCount() == 0) {
				jp.ralravex.smaad.util.g.a.b(context, "smaad_finish_daily_conversion", true);
			}
		} catch(Exception e) {
			h_2.a(e);
		} finally {
			jp.ralravex.smaad.advertiser.daily.a.a_2.b(cursor);
		}
	}
}
