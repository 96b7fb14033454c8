/*
 * Sends text through the LINE app: send first checks via the package manager that LINE is
 * installed, and only then opens a line URI carrying the message.
 */
package jp.ne.obbelor.SNS;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

/**
 * LINE送信クラス
 */
public class LineHelper
{
	private static final String LINE_PACKAGE = "jp.naver.line.android";

	private Activity 			_activity;

	public LineHelper(Activity activity)
	{
		_activity = activity;
	}

	public boolean isInstalled()
	{
		try
		{
			_activity.getPackageManager().getPackageInfo(LINE_PACKAGE, 0);
			return true;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			// NameNotFoundException means the package is absent, so send returns false without
			// starting anything.
			return false;
		}
	}

	public boolean send(String msg)
	{
		if (!isInstalled())
		{
			return false;
		}
		// Uri.encode percent-escapes the message so spaces or slashes stay inside the path, e.g.
		// "a b" becomes "a%20b".
		_activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("line://msg/text/" + Uri.encode(msg))));
		return true;
	}
}
