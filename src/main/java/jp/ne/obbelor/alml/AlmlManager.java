/*
 * Singleton that connects an app to the ALMLClient license library and to a backend for developer
 * payloads. initialize stores the context, creates the ALMLClient and parses the built-in RSA
 * public key. onResume takes an own id and a '|'-separated parameter string from native code,
 * builds the confirm, create and delete URLs, and reads the User-Agent from a private file. bind
 * and unbind manage the client connection through _almlBindFlg. launchPurchaseFlow starts
 * AlmlActivity with the confirm URL, and createDevPayload and deleteDevPayload post form data on
 * background threads. onDestroy unbinds and clears state, so initialize must run again before the
 * instance is reused.
 */
package jp.ne.obbelor.alml;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.kddi.market.alml.lib.ALMLClient;
import com.kddi.market.alml.util.Base64;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.EncodedKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Random;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/** AU Market LicenseLibrary manager interface */
public class AlmlManager {
	
	//---------------------------------------------
	//  定数
	//---------------------------------------------	
	/** リクエストコード */
	public static final int	REQUEST_CODE		= (new Random().nextInt(9999) + 1);
	//---------------------------------------------
	//  変数
	//---------------------------------------------

	/** インスタンス */
	private static AlmlManager	_instance			= new AlmlManager();
	
	private Activity          	_activity;			// アクティビティ

	private Context				_context;
	private String 				_userAgent;
	private ServiceConnection 	_serviceConn;
	private IInAppBillingService _service;		
	private boolean 			_setupDone;
	private boolean 			_disposed;
	private ALMLClient			_almlClient;
	private String				_postParam;
	private long 				_ownId;
	private String 				_osType;
	private String 				_confUrl;
	private String 				_createUrl;
	private String 				_deleteUrl; 
	/**
	 * True only after _almlClient.bind returned 0; bind and unbind check it so the client is
	 * unbound only when a connection was made.
	 */
	private boolean				_almlBindFlg;

	
	private String 				_payloadUrl; // NOP
	private String 				_settUrl; // NOP
	private String 				_subsUrl; // NOP
	
	/**
	 * Set by createPublicKey; it is null when the key failed to parse or after onDestroy, so
	 * checkSignatureReceipt then has no key to verify with.
	 */
	private PublicKey _publicKey;
	
	/** レシート検証用の公開鍵 */
	final String PUBLIC_KEY = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCHBVA7m66ak/M9xGoG21pl4RMYCFO8Dsu " +
			"JAJp4gOHlZ+YIgEkNkYTb+r+llDUD1jjizWq1OLTYaQ1Yj04tQ71neQ1wdwvduSP+CJDPjtSpwJFtCxcQ " +
			"SleXMdMB5BJHeVtjtUnBYmKE34bP35NVEgs5LAFAIO9s6iuV/i7qkM+zTwIDAQAB";
	
	/**
	 * 開発者用Payload作成結果受信リスナー
	 */
	public static interface OnCreateDevPayloadResultListener {
		void onCreateDevPayloadResult(String result);
	}
	//===============================================
	//  処理
	//===============================================

	//-----------------------------------------------
	/**  インスタンス生成 */
	//-----------------------------------------------
	private AlmlManager() {
	}
	
	//-----------------------------------------------
	/**  共有インスタンス取得 */
	//-----------------------------------------------
	public static AlmlManager commonInstance() {
		return _instance;
	}
	
	public boolean isDisposed() {
		return _disposed;
	}

	public boolean isSetupDone() {
		return _setupDone;
	}
	
	public ALMLClient getALMLClient() {
		return _almlClient;
	}
	
	/**
	 * Must run before onResume, bind, launchPurchaseFlow or any request, because those read
	 * _context and _almlClient. It also resets _disposed so the singleton can be used again after
	 * onDestroy.
	 */
	public void initialize(Context context) {
		_context   = context;
		_userAgent = "";
		_disposed  = false;
		_postParam = "";
		_almlClient = new ALMLClient();
		_almlBindFlg = false;
		
		createPublicKey(PUBLIC_KEY);

	}
	
	public void setUserAgent(String agent) {
		_userAgent = agent;
	}

	// ---- Activity共通 ---- //
	/**
	 * ネイティブ側から各種パラメータを取得し、
	 * http通信のユーザーエージェントをファイルから読み込む。
	 */
	public void onResume() {
		_ownId = nativeGetOwnId();

		FileInputStream fis = null;
		BufferedReader reader = null;
		try {
			// Split on '|': index 0 is the OS type, 1 is a file name holding the User-Agent, 2 is
			// a base URL, and 3 to 5 are the confirm, create and delete paths. For example,
			// 'x|f|B|c|n|d' gives _createUrl 'Bn'.
			String[] params = nativeGetParamsWithString().split("\\|");
			_osType        = params[0];
			_confUrl            = params[2] + params[3];
			_createUrl          = params[2] + params[4];
			_deleteUrl          = params[2] + params[5];

			fis = _context.openFileInput(params[1]);
			reader = new BufferedReader(new InputStreamReader(fis));
			// Only the trimmed first line is used. Any failure, such as too few params, a missing
			// file or an empty file, is swallowed: fields assigned before the failing step keep
			// their new values and later ones keep their old ones.
			_userAgent = reader.readLine().trim();
		} catch (Exception e) {
		}
		try {
			reader.close();
		} catch (Exception e) {
		}
		try {
			fis.close();
		} catch (Exception e) {
		}

		if (_disposed || !_setupDone) {
			return;
		}

	}
	
	/**
	 * サービスへの接続を解除し、保持している状態を破棄する。
	 */
	public void onDestroy() {
		// unbind runs before _almlClient is cleared because it still needs the client. After this,
		// bind cannot work until initialize creates a new client.
		_instance.unbind();
		_setupDone      = false;
		_disposed       = true;
		_context        = null;
		_serviceConn    = null;
		_service        = null;
		_almlClient     = null;
		_almlBindFlg    = false;
		_publicKey		= null;
	}


	/**
	 * レシート検証<br>
	 * 公開鍵はcreatePublicKeyメソッドで設定する
	 * @param receipt レシート
	 * @param signature 署名
	 * @return true:検証OK、false:検証NG
	 */
	public boolean checkSignatureReceipt(String receipt, String signature) {

		/** レシート（メッセージダイジェスト） */
		String receiptString="";
		/** 署名のbyteデータ */
		byte[] signatureData =  Base64.decode(signature, 2);

		// The signature is RSA-decrypted with the public key using PKCS#1 padding, which recovers
		// the text the signer encrypted; that text is expected to equal the lowercase hex MD5 of
		// the receipt. Every crypto failure, including a malformed signature, surfaces as a
		// RuntimeException rather than a false result.
		Cipher cipher = null;
		try {
			cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		} catch (NoSuchAlgorithmException e) {
			System.err.println(e);
			throw new RuntimeException(e);
		} catch (NoSuchPaddingException e) {
			System.err.println(e);
			throw new RuntimeException(e);
		}
		try {
			cipher.init(Cipher.DECRYPT_MODE, _publicKey);
		} catch (InvalidKeyException e) {
			System.err.println(e);
			throw new RuntimeException(e);
		}
		byte[] plainText = null;
		try {
			plainText = cipher.doFinal(signatureData);
		} catch (IllegalBlockSizeException e) {
			System.err.println(e);
			throw new RuntimeException(e);
		} catch (BadPaddingException e) {
			System.err.println(e);
			throw new RuntimeException(e);
		}

		receiptString = new String(plainText);

		// MD5でハッシュ値を生成する
		MessageDigest digest;
		try {
			digest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			System.err.println(e);
			throw new RuntimeException(e);
		}
		// getBytes uses the platform default charset, so the digest matches only if the signer
		// hashed the same bytes.
		digest.update(receipt.getBytes());
		byte[] hashedReceiptB = digest.digest();
		StringBuffer hexString = new StringBuffer();
		for (int i = 0; i < hashedReceiptB.length; i++) {
				// Bytes below 0x10 are zero-padded so every byte yields two hex digits; 0x0A
				// becomes "0a", not "a", which keeps the string at 32 characters.
				if ((hashedReceiptB[i] & 0xff) < 0x10) {
					hexString.append("0" + Integer.toHexString(0xFF & hashedReceiptB[i]));
				} else {
					hexString.append(Integer.toHexString(0xFF & hashedReceiptB[i]));
				}

		}
		String hashedReceipt = hexString.toString();

		// The comparison is case-sensitive, so the decrypted text must use lowercase hex to match.
		return hashedReceipt.equals(receiptString);

	}



	// ---- 自作HTTP接続(Payload作成・消去)----
	public ArrayList<NameValuePair> createRequestDataList()
	{
		// Every backend request starts with these three fields. own_id and os_type come from
		// onResume, so before it runs own_id is "0" and os_type is null.
		ArrayList<NameValuePair> requestDataList = new ArrayList<NameValuePair>();
		requestDataList.add(new BasicNameValuePair("own_id", "" + _ownId));
		requestDataList.add(new BasicNameValuePair("os_type", _osType));
		requestDataList.add(new BasicNameValuePair("common_proc_ignore_flgs", "1"));
		return requestDataList;
	}
	
	/**
	 * 指定したUrlに処理依頼をする
	 * 
	 * @param postUrl リクエストを送信するURL
	 * @param postData POSTデータ
	 * @param responseHandler レスポンス応答時の処理を行うハンドラ
	 * @return 1:成功、0:失敗、負の数：通信失敗
	 */
	public int connectToBackend(String postUrl, String postData, ResponseHandler<Boolean> responseHandler) {
		ArrayList<NameValuePair> requestDataList = createRequestDataList();
		// postData must be name=value pairs joined by '&'. A pair without '=' makes substring
		// throw, and so does an empty postData, because split yields one empty element. Values are
		// added raw and encoded once by UrlEncodedFormEntity, so 'dev_payload=a b' is sent as
		// dev_payload=a+b.
		String[] postParam = postData.split("&");
		for (String param : postParam) {
			int index = param.indexOf("=");
			String name = param.substring(0, index);
			String value = param.substring(index + 1);
			requestDataList.add(new BasicNameValuePair(name, value));
		}
		
		if (!TextUtils.isEmpty(_postParam)) {
			if (TextUtils.isEmpty(postData)) {
				postData = _postParam;
			} else {
				postData += "&" + _postParam;
			}
		}
		
		boolean result;

		DefaultHttpClient httpClient = new DefaultHttpClient();
		try {
			HttpPost request = new HttpPost(postUrl);
			request.addHeader("User-Agent", _userAgent);
			request.setEntity(new UrlEncodedFormEntity(requestDataList, "UTF-8"));

			// The handler decides success: true maps to 1 and false to 0. Encoding, protocol and
			// I/O failures return -1, -2 and -3.
			result = (Boolean) httpClient.execute(request, responseHandler);
		}
		catch (UnsupportedEncodingException e) {
			return -1;
		}
		catch (ClientProtocolException e) {
			return -2;
		}
		catch (IOException e) {
			return -3;
		}

		httpClient.getConnectionManager().shutdown();

		return result ? 1 : 0;
	}

	/**
	 * 購入フロー開始
	 * @param activity アクティビティ
	 * @param productId APの商品ID
	 */
	public void launchPurchaseFlow(final Activity activity, String productId) {
		// The intent is built from _context, so initialize must have run. The result reaches the
		// caller's onActivityResult under REQUEST_CODE, a random value from 1 to 9999 chosen when
		// the class loads.
		Intent biz = new Intent(_context, AlmlActivity.class);
		biz.putExtra("productId", productId);
		biz.putExtra("confUrl", _confUrl);
		activity.startActivityForResult(biz, REQUEST_CODE);
	}


	/**
	 * ペイロードを非同期で作成する<br>
	 * 作成結果はリスナーに通知される
	 * 
	 * @param productId APの商品ID
	 * @param listener イベントリスナー
	 */
	public void createDevPayload(final String productId, final OnCreateDevPayloadResultListener listener) {
		// The POST runs off the main thread, and onPostExecute hands the body to the listener on
		// the main thread. The listener receives null for any non-200 status or any encoding or
		// network failure.
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				ArrayList<NameValuePair> requestDataList = createRequestDataList();
				requestDataList.add(new BasicNameValuePair("product_id", productId));

				ResponseHandler<String> responseHandler = new ResponseHandler<String>() {
					@Override
					public String handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
						if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
							return EntityUtils.toString(response.getEntity(), "UTF-8");
						}
						else {
							return null;
						}
					}
				};

				String result = null;
				DefaultHttpClient httpClient = new DefaultHttpClient();
				try {
					HttpPost request = new HttpPost(_createUrl);
					request.addHeader("User-Agent", _userAgent);
					request.setEntity(new UrlEncodedFormEntity(requestDataList, "UTF-8"));

					result = httpClient.execute(request, responseHandler);
				}
				catch (UnsupportedEncodingException e) {
				}
				catch (ClientProtocolException e) {
				}
				catch (IOException e) {
 				}

				httpClient.getConnectionManager().shutdown();

				return result;
			}

			@Override
			protected void onPostExecute(String result) {
				listener.onCreateDevPayloadResult(result);
			}
		}.execute();
	}

	/**
	 * ペイロードを削除する
	 * 
	 * @param devPayload 開発者用ペイロード
	 */
	public void deleteDevPayload(final String devPayload) {
		// The delete runs fire-and-forget on a plain thread. connectToBackend's return code is not
		// reported, so a 200 status counts as success only inside the handler.
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				String postData = "dev_payload=" + devPayload;

				ResponseHandler<Boolean> responseHandler = new ResponseHandler<Boolean>() {
					@Override
					public Boolean handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
						return response.getStatusLine().getStatusCode() == HttpStatus.SC_OK ? true : false;
					}
				};
				connectToBackend(_deleteUrl, postData, responseHandler);
			}
		};

		(new Thread(runnable)).start();
	}
	
	
	/**
	 * ALMLサービスに接続する。 
	 * (例) アクティビティー生成時やアクティビティー再開時
	 * 
	 * @return リザルトコード
	 */
	public int bind(){
		Log.v("smart","--- bind ----");
		int result = 0;
		String msg = "";
		
		// An existing connection is released before binding again, so one manager holds at most
		// one client connection.
		if(_almlBindFlg == true){
			Log.v("smart","既に接続済みのため、一度接続を解除する");
			unbind();
		}

		// ALMLサーバーへ接続します。
		result = _almlClient.bind(_context);

		// Only 0 marks the manager as bound. Every other code is only logged and is returned
		// unchanged for the caller to act on.
		switch (result){
		case 0: // ALML_SUCCESS
			msg = "**** 接続完了 ****" + "\nALML_SUCCESS" + "(" + result + ")";
			_almlBindFlg = true;
			break;
		case -1: // ALML_MARKET_APP_NOTHING
			msg = "**** 接続失敗 ****" + "\nauMarketアプリなし" + "\nALML_MARKET_APP_NOTHING(" + result + ")";
			break;
		case -2: // ALML_PERMISSION_ERROR
			msg = "**** 接続失敗 ****" + "\nパーミッションエラー" + "\nALML_PERMISSION_ERROR(" + result + ")";
			break;
		case -99: // ALML_APPLICATION_ERROR
			msg = "**** 接続失敗 ****" + "\n予期しないエラーコード" + "\nALML_APPLICATION_ERROR(" + result + ")";
			break;
		default:
			msg = "**** 接続失敗 ****" + "\nデフォルト" + "\ndefault(" + result + ")";
		}
		
		if(msg.length() > 0) {
			Log.v("smart",msg);
		}

		return result;
	}
	

	/**
	 * ALMLサービスを切断する。 (例) アクティビティー破棄時またはアクティビティー停止時
	 */
	public void unbind(){
		if(_almlBindFlg == true){
			_almlClient.unbind();
			_almlBindFlg = false;
			Log.v("smart","**** 接続解除 ****");
		}
	}
	
	/**
	 * 公開鍵の文字列から公開鍵インスタンスを作成する
	 * @param publicKeyStr 公開鍵の文字列
	 */
	public void createPublicKey(String publicKeyStr) {
		 // The string must be Base64 of an X.509 SubjectPublicKeyInfo RSA key. On an algorithm or
		 // key-spec failure _publicKey becomes null, so a previously parsed key is not kept, and
		 // nothing is logged.
		 byte[] publicKeyB = Base64.decode(publicKeyStr, 2);
		  
		 PublicKey publicKey;
		try {
			 KeyFactory factory = KeyFactory.getInstance("RSA");
			 EncodedKeySpec encodedKeySpec = new X509EncodedKeySpec(publicKeyB);
			 publicKey = factory.generatePublic(encodedKeySpec);
			 _publicKey = publicKey;
		} catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
			_publicKey = null;
			return;
		}
		
		Log.v("smart","publicKey:" + _publicKey);
	}
	
	/**
	 * Maps result codes to user-facing Japanese messages. Codes not listed, including 0, fall to
	 * the default, so -10 gives "unknown result(-10)".
	 */
	public String getResultMsg(int result){
		String msg;
		
		switch (result) {
			case -25:
				msg = "無効なアイテムです";
				break;
			case -24:
				msg = "アイテム未登録";
				break;
			case -23:
				msg = "更新不可";
				break;
			case -22:
				msg = "使用キャンセル";
				break;
			case -21:
				msg = "購入済みです";
				break;
			case -20:
				msg = "キャンセルされました";
				break;
			case -8:
				msg = "入力値エラー";
				break;
			case -7:
				msg = "不正アクセスエラー";
				break;
			case -6:
				msg = "au Marketのバージョンが足りていません\n" + "au Marketのバージョンアップを行ってください";
				break;
			case -5:
				msg = "au Marketがバージョンアップ中です";
				break;
			case -4:
				msg = "ユーザー認証エラー";
				break;
			case -3:
				msg = "サーバメンテナンス中";
				break;
			case -2:
				msg = "サーバエラーが発生しました";
				break;
			case -1:
				msg = "通信エラーが発生しました";
				break;
			case -90:
				msg = "登録されているau IDに紐づく課金手段がありません";
				break;
			case -91:
				msg = "登録されているau IDの利用限度額が超過しています";
				break;
			case -98:
				msg = "au Market接続エラー";
				break;
			case -99:
				msg = "予期せぬエラーが発生しました";
				break;
			case -40:
				msg = "auoneアカウントが未設定です";
				break;
			default:
				msg = "unknown result("+result+")";
		}
		
		return msg;
	}


	// ==============================================
	// ネイティブコード
	// ==============================================

	/**
	 * 自身のOWN-ID取得
	 * 
	 * @return OWN-ID
	 */
	private native long nativeGetOwnId();
	
	/**
	 * Almlで使用する各種パラメータを取得する
	 * 
	 * @return Almlで使用する各種パラメータ
	 */
	private native String nativeGetParamsWithString();
}
