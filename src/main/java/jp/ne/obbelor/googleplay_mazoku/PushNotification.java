/*
 * Wraps the cloud-messaging registrar to read the stored registration id after checking device
 * support and manifest setup. It never registers, so it returns whatever registration onCreate has
 * left.
 */
package jp.ne.obbelor.googleplay_mazoku;

import android.content.Context;

import com.google.android.gcm.GCMRegistrar;

public class PushNotification 
{
	private Context 		_context;
	
	//コンストラクタ
	public PushNotification(Context context)
    {
		_context = context;
	}
	//プッシュ通知登録ID取得
	public String getPushRegID() {
        // Make sure the device has the proper dependencies.
        GCMRegistrar.checkDevice(_context);

        // Make sure the manifest permissions was properly set 
        GCMRegistrar.checkManifest(_context);

        // Get GCM registration id
        final String regId = GCMRegistrar.getRegistrationId(_context.getApplicationContext()); 
        return regId;
	}
}
