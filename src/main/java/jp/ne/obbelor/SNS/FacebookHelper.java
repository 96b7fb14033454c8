/*
 * Wraps a Facebook client for one activity. login starts the SDK's authorize flow with a fixed
 * request code. send posts a message to the user's feed with a blocking request and logs the
 * response. The dialog methods open the feed dialog on the UI thread. Results of login and dialogs
 * only reach the log, through a LogListener tagged with the action name.
 */
package jp.ne.obbelor.SNS;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.android.Facebook;

import jp.ne.obbelor.googleplay_mazoku.AppUtil;
import jp.ne.obbelor.googleplay_mazoku.Mazoku;
import jp.ne.obbelor.googleplay_mazoku.R;

/**
 * Facebookログイン・投稿クラス
 */
public class FacebookHelper
{
	// AlmlManager.REQUEST_CODE(1〜9999)と重ならないこと
	private static final int 	LOGIN_REQUEST_CODE = 10000;

	/**
	 * Read from outside the class, for example to check isSessionValid after login; built once per
	 * helper with the app id from Mazoku.
	 */
	public Facebook 			_facebook;
	private Activity 			_activity;

	public FacebookHelper(Activity activity)
	{
		_activity = activity;
		_facebook = new Facebook(Mazoku.FACEBOOK_APP_ID);
	}

	public void login()
	{
		_facebook.authorize(_activity, LOGIN_REQUEST_CODE, new LogListener("login"));
	}

	public void send(String msg)
	{
		Bundle params = new Bundle();
		params.putString("message", msg);
		AppUtil.Log("facebook send: " + _facebook.request("me/feed", params, "POST"));
	}

	public void sendDialog()
	{
		sendDialogWithDescription(null);
	}

	/**
	 * Posts to the UI thread because the dialog shows views. A null description leaves the key
	 * out, so the dialog then gets only the app name as its name param.
	 */
	public void sendDialogWithDescription(final String description)
	{
		_activity.runOnUiThread(new Runnable() {
			public void run() {
				Bundle params = new Bundle();
				params.putString("name", _activity.getString(R.string.app_name));
				if (description != null)
				{
					params.putString("description", description);
				}
				_facebook.dialog(_activity, "feed", params, new LogListener("feed"));
			}
		});
	}

	/**
	 * Only logs the outcome; the values handed to onComplete are dropped.
	 */
	private static class LogListener implements Facebook.DialogListener
	{
		private final String _action;

		LogListener(String action)
		{
			_action = action;
		}

		public void onComplete(Bundle values)
		{
			AppUtil.Log("facebook " + _action + " complete");
		}

		public void onCancel()
		{
			AppUtil.Log("facebook " + _action + " cancel");
		}
	}
}
