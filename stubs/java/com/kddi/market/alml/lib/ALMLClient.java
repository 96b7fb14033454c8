// Stand-in for the au Market billing library's client (a billing service, not reachable here).
// The stand-in market holds no item and answers every purchase unpaid; callbacks come on the main thread.
package com.kddi.market.alml.lib;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class ALMLClient {
	public static final int ALML_SUCCESS = 0;
	public static final int ALML_CANCELED = -20;
	public static final int ALML_ITEM_NOT_REGISTERED = -24;

	public interface IItemReceiptCallback {
		void onConfirmReceiptResult(int resultCode, String receipt, String signature, Map<String, Object> resultInfo);
		void onIssueReceiptResult(int resultCode, String receipt, String signature, Map<String, Object> resultInfo);
		void onInvalidateItemResult(int resultCode, Map<String, Object> resultInfo);
		void onUpdateReceiptResult(int resultCode, String receipt, String signature, Map<String, Object> resultInfo);
	}

	private final Handler _handler = new Handler(Looper.getMainLooper());
	private boolean _bound;

	public int bind(Context context) {
		// Binds to no service and always reports success.
		_bound = true;
		Log.v("ALML", "bind " + context.getPackageName());
		return ALML_SUCCESS;
	}

	public void unbind() {
		_bound = false;
		Log.v("ALML", "unbind");
	}

	public void confirmReceipt(String packageName, final IItemReceiptCallback callback, String itemId,
			String param1, String param2, int count) {
		Log.v("ALML", "confirmReceipt " + itemId + " bound=" + _bound);
		// The package name and the other arguments are ignored, and only the item id is logged.
		_handler.post(new Runnable() {
			public void run() {
				callback.onConfirmReceiptResult(ALML_ITEM_NOT_REGISTERED, null, null, new HashMap<String, Object>());
			}
		});
	}

	public void issueReceipt(String packageName, final IItemReceiptCallback callback, String itemId,
			String payload, String param) {
		Log.v("ALML", "issueReceipt " + itemId + " payload=" + payload + " bound=" + _bound);
		_handler.post(new Runnable() {
			public void run() {
				callback.onIssueReceiptResult(ALML_CANCELED, null, null, new HashMap<String, Object>());
			}
		});
	}

	public void invalidateItem(String packageName, final IItemReceiptCallback callback, String itemId,
			String param1, String param2) {
		Log.v("ALML", "invalidateItem " + itemId + " bound=" + _bound);
		_handler.post(new Runnable() {
			public void run() {
				callback.onInvalidateItemResult(ALML_ITEM_NOT_REGISTERED, new HashMap<String, Object>());
			}
		});
	}
}
