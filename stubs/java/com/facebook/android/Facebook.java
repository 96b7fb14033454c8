// Stand-in for the Facebook SDK's session object (a sign-in service, not reachable here).
// Login is an activity started for result whose answer authorizeCallback reads; a feed post is only logged
// and answered with an id made here; a dialog is a plain Android dialog naming the action and its parameters.
package com.facebook.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.UUID;

public class Facebook {
	public static final String LOGIN_ACTION = "com.facebook.LOGIN";
	public static final String ACCESS_TOKEN = "access_token";

	public interface DialogListener {
		void onComplete(Bundle values);
		void onCancel();
	}

	private final String _appId;
	private String _accessToken;
	private int _requestCode;
	private DialogListener _authorizeListener;

	public Facebook(String appId) {
		_appId = appId;
	}

	public boolean isSessionValid() {
		return _accessToken != null;
	}

	public void authorize(Activity activity, int requestCode, DialogListener listener) {
		Log.d("Facebook", "authorize " + _appId);
		_requestCode = requestCode;
		_authorizeListener = listener;
		activity.startActivityForResult(new Intent(LOGIN_ACTION).putExtra("app_id", _appId), requestCode);
	}

	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
		if (requestCode != _requestCode || _authorizeListener == null) {
			return;
		}
		String token = data == null ? null : data.getStringExtra(ACCESS_TOKEN);
		if (resultCode == Activity.RESULT_OK && token != null) {
			_accessToken = token;
			Bundle values = new Bundle();
			values.putString(ACCESS_TOKEN, token);
			_authorizeListener.onComplete(values);
		} else {
			_authorizeListener.onCancel();
		}
	}

	public String request(String graphPath, Bundle parameters, String httpMethod) {
		// No Graph API call is made: whatever the path, parameters or method, the answer is a new
		// random id in JSON.
		String id = UUID.randomUUID().toString();
		Log.d("Facebook", httpMethod + " " + graphPath + " " + toText(parameters) + " -> " + id);
		return "{\"id\":\"" + id + "\"}";
	}

	public void dialog(Context context, String action, Bundle parameters, final DialogListener listener) {
		// This is a plain alert dialog, not the SDK's web dialog, and OK completes with an empty
		// Bundle.
		new AlertDialog.Builder(context)
			.setTitle(action)
			.setMessage(toText(parameters))
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					listener.onComplete(new Bundle());
				}
			})
			.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					listener.onCancel();
				}
			})
			.show();
	}

	private static String toText(Bundle parameters) {
		StringBuilder text = new StringBuilder();
		for (String key : parameters.keySet()) {
			text.append(key).append('=').append(parameters.get(key)).append('\n');
		}
		return text.toString().trim();
	}
}
