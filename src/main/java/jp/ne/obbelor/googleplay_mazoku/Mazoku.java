/*
 * Runs the cocos2d-x game activity and exposes static entry points that reach the one running
 * instance through _activity. They cover URLs, user-agent and id encryption, file cleanup, local
 * notifications, social sharing, analytics events, in-app purchases and screen-lock control.
 * onCreate must run first: it stores the instance, builds the SNS, push and dialog helpers, starts
 * attribution tracking, initialises the purchase manager and registers for cloud messaging when no
 * id is stored. Purchases follow a handshake: sendBuyRequest records the kind, onActivityResult
 * zeroes it on failure and raises a status flag, and callers poll getPaymentState and
 * getPaymentResult.
 */
package jp.ne.obbelor.googleplay_mazoku;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.WindowManager;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.facebook.AppEventsLogger;
import com.google.android.gcm.GCMRegistrar;
import com.tapjoy.Tapjoy;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import jp.ne.obbelor.SNS.FacebookHelper;
import jp.ne.obbelor.SNS.LineHelper;
import jp.ne.obbelor.SNS.TwitterHelper;
import jp.ne.obbelor.dialog.AlertDialogHelper;
import jp.ne.obbelor.alml.AlmlManager;

import org.cocos2dx.lib.Cocos2dxActivity;

public class Mazoku extends Cocos2dxActivity implements AppsFlyerConversionListener
{
	static final boolean 		AU_SMART_PASS   = false;
	
	/**
	 * Set in onCreate and never cleared. Every static method below dereferences it, so calling one
	 * before onCreate throws NullPointerException.
	 */
	private static Mazoku _activity;

	//定数
	private static final String LOBI_CATEGORY_ID = "156232";
	private static final String LOBI_GAMETOP_ID = "156232";

	
	//SNSDialog
	private static FacebookHelper _facebookHelper;
	private static TwitterHelper _twitterHelper;
	private static LineHelper _lineHelper;
	private static PushNotification _pushNotification;
	private static AlertDialogHelper _alertDialogHelper;
	
	//SenderID(GCM)
    static final String 	SENDER_ID       = "YOUR_GCM_SENDER_ID";
    // FacebookApplication Id
    public static final String 	FACEBOOK_APP_ID = "YOUR_FACEBOOK_APP_ID";

	static {
		// Loads the native library behind setPauseFlag and setDelete when the class initialises,
		// before any activity method can call them.
		System.loadLibrary("game");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    
		//for cocos2dx
		_activity = this;
		
	    //for Facebook 
	    _facebookHelper = new FacebookHelper(this);
	    
	    //for Line 
	    _lineHelper = new LineHelper(this);
	    
	    //for Twiiter
	    _twitterHelper = new TwitterHelper(this);
	    
	    //for PushNotification
	    _pushNotification = new PushNotification(this);
	    
	    //for AlertDialog
	    _alertDialogHelper = new AlertDialogHelper(this);
	
	    // for AppsFlyer
	    AppsFlyerLib.getInstance().registerConversionListener(null, this);
	    // Registers this activity for the conversion callbacks at the end of the class, then
	    // starts tracking with the application object.
	    AppsFlyerLib.getInstance().setGCMProjectNumber(null, SENDER_ID);	    
	    AppsFlyerLib.getInstance().startTracking(this.getApplication(), "YOUR_APPSFLYER_DEV_KEY");
	    
	    // for iap
	    AlmlManager.commonInstance().initialize( this.getApplicationContext() );

	    // for push notification
        // Make sure the device has the proper dependencies.
        GCMRegistrar.checkDevice(this);

        // Make sure the manifest permissions was properly set 
        GCMRegistrar.checkManifest(this);

        // Get GCM registration id
        final String regId = GCMRegistrar.getRegistrationId(getApplicationContext());
        
        // An empty id means none is stored yet, so registration is requested. Otherwise the stored
        // id is kept and read later through getPushRegID.
        if (regId.equals("")) 
        {
           GCMRegistrar.register(this, SENDER_ID);
        } 
	}

    @Override
    protected void onResume() 
    {
        super.onResume();
        System.out.println("onResume");
        AppEventsLogger.activateApp(this, FACEBOOK_APP_ID);
        AlmlManager.commonInstance().onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        System.out.println("onPause");
        // Tells native code that the game is pausing, after the framework's own pause handling.
        setPauseFlag();
    }

    @Override
    protected void onDestroy() {
        // The purchase manager is shut down before the activity's own teardown.
        AlmlManager.commonInstance().onDestroy();
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) { 
        // Every new intent is passed to the Twitter helper, which handles the OAuth callback.
        _twitterHelper.responseOAuth(intent);
    }

	public static void openURL(String url) {

		Log.d("URL:",url);

		Intent i = new Intent( Intent.ACTION_VIEW, Uri.parse(url) );

		// Opens the URL in whatever app handles its scheme. If no handler exists, startActivity
		// throws ActivityNotFoundException.
		_activity.startActivity(i);
	}
	
	/**
	 * Returns an empty string if the package lookup fails.
	 */
	public static String createUserAgent( long own_id ) {
		AppUtil.Log("own_id = " + own_id);
		
		PackageInfo packageInfo;

		try {
			packageInfo = _activity.getPackageManager().getPackageInfo(_activity.getPackageName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			AppUtil.Log("PackageManager.NameNotFoundException");	
			return "";
		}	

		// The last dot-separated segment of the package becomes the app name; for example,
		// a.b.game gives game.
		String arr[] =  packageInfo.packageName.split("\\.");
		String appName   = arr[arr.length-1];
		String appVer = packageInfo.versionName;
		AppUtil.Log("PackageManager.versionName = "+packageInfo.versionName);	
		String model     = android.os.Build.MODEL;
		String devName   = android.os.Build.DEVICE;
		String osVer  = android.os.Build.VERSION.RELEASE;
		// Dots are removed, so versionName 1.2.3 gives mazoku_ver123.
		String contentVer = "mazoku_ver" + appVer;
		contentVer = contentVer.replace(".","");
		
		
		String carrier = AppUtil.createCarrierStr(_activity);	

		String key = "YOUR_AES_KEY_16B";
		
		String ownID_str = ""+own_id;
		// Both ids are encrypted with the same key. aesEncrypt returns an empty string on failure,
		// which leaves that field empty between the colons.
		String userID = aesEncrypt(ownID_str,key);

		String uniqueID_str = Settings.Secure.getString(_activity.getContentResolver(),Settings.Secure.ANDROID_ID);
		String uniqueID = aesEncrypt(uniqueID_str,key);

		String smartpass = "";

		// Builds appName/appVer(model; device
		// osVer)/AMBITION_UA/Android-carrier/contentVer:userID:deviceID, with an empty smart-pass
		// part.
		String userAgent = appName+"/"+appVer;								 // appName/appVer
		userAgent += "("+ model + "; " + devName + " " + osVer + ")";    // (model; devName osVer)   
		userAgent += "/AMBITION_UA/" + smartpass + "Android-" + carrier + "/" + contentVer;
		userAgent += ":"+ userID + ":" + uniqueID;                      // :userID:deviceID

		// Base64.DEFAULT wraps long output and ends it with a newline, so newlines are removed to
		// keep the agent on one line.
		userAgent = userAgent.replace("\n","");                         // 改行コード除去
		AppUtil.Log("UserAgent = "+userAgent);
		return userAgent;
	}
	
	public static String createSecretOwnID( long own_id ) {
		AppUtil.Log("own_id = " + own_id);
		
		String key = "YOUR_AES_KEY_16B";
		
		String ownID_str = ""+own_id;
		String userID = aesEncrypt(ownID_str, key);
		
		// Newlines from Base64.DEFAULT are stripped here for the same reason as in
		// createUserAgent.
		userID = userID.replace("\n","");                         // 改行コード除去
		AppUtil.Log("UserAgent = " + userID);
		return userID;
	}

	public static void makeDirectory(String dirPath)
    {
        File file = new File(dirPath);
        // mkdir creates only the last path element and its result is ignored, so a missing parent
        // or an existing directory leaves nothing changed without any signal.
        file.mkdir();
    }
	/**********************************************/
	/*!
     * @para dirPath フォルダ名
     */
	/**********************************************/
	public static void deleteDirectory(String dirPath)
    {
		System.out.println("delete");
    	File file = new File(dirPath);
    	deleteDirectoryAct(file);
    }
	/**********************************************/
	/*!
     * @para file ファイルオブジェクト
     */
	/**********************************************/
	public static void deleteDirectoryAct(File file)
	{
		System.out.println("delete");
	    // Deletes depth-first, removing children before their directory, because File.delete fails
	    // on a non-empty directory. A path that does not exist is ignored.
	    if(file.exists())
	    {
	      if(file.isFile())
	    	  file.delete();
	      else if(file.isDirectory())
	      {
	        File[] files = file.listFiles();
	 
	        for(int i=0; i<files.length; i++)
	          deleteDirectoryAct(files[i]);
	 
	        // By this point the directory's children have been removed, so it can be deleted.
	        file.delete();
	      }
	    }
	}

	/**
	 * Encrypts the default-charset bytes of data under the key bytes with the provider's default
	 * AES transformation, then Base64-encodes the result. Empty data or key, or any cipher error
	 * (such as a key that is not 16, 24 or 32 bytes), yields an empty string.
	 */
	public static String aesEncrypt(String data, String key)
	{
	    String responseStr = "";

	    if(data.length() > 0 && key.length() > 0)
	    {
	    	{
				SecretKeySpec secKeys;
	        
				secKeys = new SecretKeySpec(key.getBytes(), "AES");
				Cipher cipher;
				try 
				{
					cipher = Cipher.getInstance("AES");
					cipher.init(Cipher.ENCRYPT_MODE, secKeys);
					byte[] tmp = cipher.doFinal(data.getBytes());
					responseStr = new String(Base64.encode(tmp, Base64.DEFAULT));
				} 
				catch(Exception e) 
				{
					AppUtil.Log("Exception Cipher:"+e);
				}
	    	}
        }
	    return responseStr;
	}

	/**
	 * Reverses aesEncrypt: it Base64-decodes, decrypts with the same key and transformation, and
	 * reads the bytes as UTF-8. Empty input or any cipher failure returns an empty string.
	 */
	public static String aesDecrypt(String data, String key)
	{
	    String responseStr = "";
        Log.d("aesDecrypt",data);

        if(data.length() > 0 && key.length() > 0)
	    {
	    	Log.d("DecryptStart","AES");
	    	{
	        	// Decoding sits outside the try block, so malformed Base64 throws
	        	// IllegalArgumentException to the caller.
	        	byte[] byteText = Base64.decode(data, Base64.DEFAULT);
	        	SecretKeySpec secKeys;
	        	secKeys = new SecretKeySpec(key.getBytes(), "AES");
	        
				Cipher cipher;
				try 
				{
					Log.d("try","a");
					cipher = Cipher.getInstance("AES");
					cipher.init(Cipher.DECRYPT_MODE, secKeys);
					Log.d("try","b");
					byte[] tmp = cipher.doFinal(byteText);
					responseStr = new String(tmp, "UTF-8");
				} 
				catch(Exception e) 
				{
					Log.d("catch","Exception");
					AppUtil.Log("Exception Cipher"+e);
				}
		    }
        }
	    return responseStr;
	}

    public static void setUserAgent(String userAgent) {
    	AlmlManager.commonInstance().setUserAgent( userAgent );
    }

    private native void setPauseFlag();

	/**
	 * Gives Tapjoy the own id, encrypted with the same key as in createUserAgent, as its user id.
	 */
	public static void tapjoySetUserID(long own_id)
	{
		AppUtil.Log("own_id = " + own_id);
		
		String key = "YOUR_AES_KEY_16B";
		String ownID_str = ""+own_id;
		String userID = aesEncrypt(ownID_str, key);
		Tapjoy.setUserID(userID);
	}

	public static void tapjoyShowOffers()
	{
	}

	public static void appsFlyerTrackEvent(String eventName)
	{
		AppsFlyerLib.getInstance().trackEvent(_activity.getApplicationContext(), eventName, null);
	}

	/**
	 * Reports a purchase with a fixed content type, yen currency and quantity 1. Revenue and
	 * content id come from the caller.
	 */
	public static void appsFlyerTrackPurchaseEvent(float revenue, String contentId)
	{
		Map<String, Object> values = new HashMap<String, Object>();
		values.put("af_revenue", revenue);
		values.put("af_content_type", "Stone");
		values.put("af_content_id", contentId);
		values.put("af_currency", "JPY");
		values.put("af_quantity", 1);
		AppsFlyerLib.getInstance().trackEvent(_activity.getApplicationContext(), "af_purchase", values);
	}

    public static void setStatusNotification(int second,String msg)
    {
        Intent intent = new Intent(_activity, StatusNotification.class );
        intent.putExtra("msg",msg);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and overwrites its msg
        // extra. AlarmManager.set with an equal PendingIntent replaces the earlier alarm, so only
        // the latest notification stays scheduled.
        PendingIntent sender = PendingIntent.getBroadcast(_activity, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());        //現在時間
        calendar.add(Calendar.SECOND, second);        //second秒後に通知

        AlarmManager am = (AlarmManager)_activity.getSystemService(Context.ALARM_SERVICE);

        // RTC uses wall-clock time and does not wake the device. For example, second = 3600 fires
        // one hour after this call, or at the next wake if the device is asleep then.
        am.set(AlarmManager.RTC, calendar.getTimeInMillis(), sender);
    }

	public static void cancelStatusNotification()
	{
		Intent intent = new Intent(_activity, StatusNotification.class );
		// This intent matches the scheduled one because extras are ignored when intents are
		// compared, so cancel removes the pending alarm.
		PendingIntent sender = PendingIntent.getBroadcast(_activity, 0, intent, 0);
		AlarmManager am = (AlarmManager)_activity.getSystemService(Context.ALARM_SERVICE);
		am.cancel(sender);
	}

	/**
	 * These wrappers only forward to the helpers created in onCreate.
	 */
	public static boolean requestTwitterOAuth(){
		return _twitterHelper.requestOAuth();
	}

	public static boolean sendTwitterText(String msg){
		return _twitterHelper.tweet(msg);
	}

	public static boolean sendTwitterTextWeb(String msg) {
		return _twitterHelper.tweetWeb(msg);
	}

	public static boolean isLineInstalled() {
		return _lineHelper.isInstalled();
	}

	public static boolean sendLineText(String msg) {
		return _lineHelper.send(msg);
	}

	public static void makeAlertDialog(String title, String msg)
	{	
		_alertDialogHelper.makeAlertDialog(title, msg);
	}

    public static void facebookLogin()
    {
        AppUtil.Log("facebookLogin");
        _facebookHelper.login();
    }
    public static void facebookSend(String msg)
    {
        AppUtil.Log("facebookSend");
        _facebookHelper.send(msg);
    }
    public static void facebookSendDialog()
    {
        AppUtil.Log("facebookSendDialog");
        _facebookHelper.sendDialog();
    }
    public static void facebookSendDialogWithDescription(String description)
    {
        AppUtil.Log("facebookSendDialogWithDescription");
        _facebookHelper.sendDialogWithDescription(description);
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
        if (requestCode == AlmlManager.REQUEST_CODE) 
        {
            // A cancel, an error result or missing data resets the kind to 0. The status flag is
            // raised in every case, so getPaymentResult tells success (the kind) from failure (0).
            if (resultCode != RESULT_OK || data == null) 
            {
                _paymentResult = 0;
            }

            // クライアント側で最終状態を定義する(キャンセル時やdataがnullの時は、キャンセル状態に。)
            synchronized (Mazoku.class)
            {
                // Holds the class lock, the same monitor as the static synchronized
                // getPaymentState, so setting the flag and the read-and-reset never interleave.
                _paymentStatus = 1;
            }
        } 
        else 
        {
            AppUtil.Log("facebook onActivityResult("+requestCode+","+resultCode+","+data);
            // Any other request code is treated as a Facebook login result.
            _facebookHelper._facebook.authorizeCallback(requestCode, resultCode, data);
        }
    }

    public static void sendBuyRequest( int kind ) 
    {
    	// The kind is stored before the flow starts so onActivityResult can zero it on failure.
    	_paymentResult = kind;

        // Kinds below 7 map to per-kind pt product ids; for example, kind 3 gives
        // jp.ne.obbelor.mazoku3pt. Kinds from 7 up map to packs numbered from 1; for example, kind
        // 8 gives googleplay_mazoku_pack2.
        if (_paymentResult < 7) 
            AlmlManager.commonInstance().launchPurchaseFlow( _activity, "jp.ne.obbelor.mazoku" + kind + "pt" );
        else
            AlmlManager.commonInstance().launchPurchaseFlow( _activity, "googleplay_mazoku_pack" + (kind - 6) );
    }
    public static int getPaymentResult() {
        return _paymentResult;
    }
    /**
     * Returns 1 once after a purchase flow finishes, then resets to 0, so a polling caller sees
     * each completion exactly once.
     */
    public static synchronized int getPaymentState() 
    {
        final int res = _paymentStatus;
        _paymentStatus = 0;

        return res;
    }
    public static String getPushRegID() 
    {
        return _pushNotification.getPushRegID();
    }

	private static native void setDelete();

	/**
	 * Called from the exit dialog's yes button; it forwards to native code.
	 */
	public static void delete()
	{
		Mazoku.setDelete();
	}

    /**
     * Returns versionName, or an empty string if the package lookup fails.
     */
    public static String getAppVersion()
    {		
		PackageInfo packageInfo;
	
		try {
			packageInfo = _activity.getPackageManager().getPackageInfo(_activity.getPackageName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			AppUtil.Log("getAppVersion Failure");
			return "";
		}
		return packageInfo.versionName;
    }

	public static void reportFacebookEventFirstAppLaunch()
	{
		System.out.println("Facebook FirstAppLaunch");
		// A new logger is created for each event, using the fixed app id.
		AppEventsLogger logger = AppEventsLogger.newLogger(_activity, FACEBOOK_APP_ID);
		logger.logEvent("first_app_launch");
	}

	public static void reportFacebookEventTutorial()
	{
		System.out.println("Facebook tutorial");
		AppEventsLogger logger = AppEventsLogger.newLogger(_activity, FACEBOOK_APP_ID);
		logger.logEvent("fb_mobile_tutorial_completion");
	}

	public static void makeEndAlertDialog() 
	{
		_alertDialogHelper.makeEndAlertDialog();
	}

	public static void disableScreenLock()
	{
		// Window flags must be changed on the UI thread, so the change is posted there regardless
		// of which thread calls this method.
		_activity.runOnUiThread(new Runnable() {
		    public void run() {
		        _activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		    }
		});
	}

	public static void enableScreenLock()
	{
		_activity.runOnUiThread(new Runnable() {
		    public void run() {
		        _activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		    }
		});
	}

	public static void openLobi()
	{
		// アプリを立ち上げるためのintentを用意
		System.out.println("openLobi");
		final String LOBI_APP_PACKAGE = "com.kayac.nakamap";
		String lobiUrl;
		Intent launchIntent =_activity.getPackageManager().getLaunchIntentForPackage(LOBI_APP_PACKAGE);
		// A null launch intent means the package is not installed, so the web category page is
		// opened. Otherwise the app's own URI scheme is used. Both URLs carry the category id and
		// a return scheme.
		if (launchIntent == null) 
		{
			lobiUrl  = String.format("https://web.lobi.co/category/%s?backScheme=ambition-mazoku-app://",LOBI_CATEGORY_ID);
		} 
		else 
		{
			lobiUrl  = String.format("lobi://public_groups_tree?category=%s&backScheme=ambition-mazoku-app://",LOBI_CATEGORY_ID);
		}
		_activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(lobiUrl)));
	}
	
    /**
     * Holds the requested purchase kind, or 0 after a failed flow. It is volatile so that reads
     * from any thread see the latest write.
     */
    private static volatile int _paymentResult;
    /**
     * Set to 1 once a purchase flow has returned, and stays 1 until getPaymentState reads and
     * clears it. Guarded by the Mazoku.class lock.
     */
    private static int _paymentStatus;
	
	// AppsFlyerで、GoogleプレイストアからのDL元情報が取れるようにする
	@Override
	public void onInstallConversionDataLoaded(Map<String, String> conversionData) {
		// Only logs the attribution data. mapToString may throw UnsupportedEncodingException,
		// which is printed and otherwise ignored.
		try {
			Log.d("AppsFlyer", "onInstallConversionDataLoaded >>> " + AppsFlyerLib.getInstance().mapToString(conversionData));
		} catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void onInstallConversionFailure(String errorMessage) {
		Log.d("AppsFlyer", "onInstallConversionFailure >>> " + errorMessage);
	}

	@Override
	public void onAppOpenAttribution(Map<String, String> attributionData) {
	}

	@Override
	public void onAttributionFailure(String errorMessage) {
		Log.d("AppsFlyer", "onAttributionFailure >>> " + errorMessage);
	}
}
