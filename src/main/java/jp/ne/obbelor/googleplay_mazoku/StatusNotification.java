/*
 * Receives the alarm that Mazoku.setStatusNotification schedules and turns it into a status-bar
 * notification showing the app name and the message from the msg extra. Tapping it opens the
 * Mazoku activity, and the auto-cancel flag then removes it.
 */
package jp.ne.obbelor.googleplay_mazoku;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class StatusNotification extends BroadcastReceiver {
	@Override
	  public void onReceive(Context context, Intent intent)
	  {
		AppUtil.Log("ステータス通知設定しようねー(*´ω｀*)");
		
		//アプリ名取得のため
	    String appName = context.getString(R.string.app_name);
	    
	    String msg = intent.getStringExtra("msg");

	    Notification notify = new Notification(); 
	    notify.icon = R.drawable.icon;
	    notify.tickerText = appName+":お知らせだよ";

	    notify.flags |= Notification.FLAG_AUTO_CANCEL;
	    
	    Intent intentService = new Intent(context, Mazoku.class);
	    // Request code 0 and no flags give one shared PendingIntent for every notification.
	    PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,intentService,0);

	    //通知領域メイン部分(引き出した時に見えるとこ)設定
	    notify.setLatestEventInfo(context, appName, msg, pendingIntent);

	    //通知実行
	    NotificationManager notifyMgr =(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

	    // IDに直接文字を指定するとViewの取得が面倒なのでres/values/strings.xmlのapp_nameを指定(IDを重複して設定してもバグるので一応)
	    notifyMgr.notify(R.string.app_name, notify);	

		AppUtil.Log("ステータス通知したでござる( ｰ`дｰ´)ｷﾘｯ");
	  }
}
