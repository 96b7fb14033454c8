/*
 * Drives one item purchase through the ALML client and reports the outcome to the calling
 * activity. onCreate binds the client and requests a developer payload, and the payload callback
 * starts a receipt check. An existing valid receipt is posted to the backend, invalidated and then
 * followed by a fresh issueReceipt; a missing receipt (-24) goes straight to issueReceipt. A newly
 * issued receipt is posted to the backend by buyComplete and invalidated, after which a success
 * dialog is shown. _payload, _productId and _invalidBeforeBuyFlg carry state between these
 * asynchronous callbacks, and _resultCode and _resultData are handed back through finish.
 */
package jp.ne.obbelor.alml;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.kddi.market.alml.lib.ALMLClient;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Map;
import java.util.Random;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 *
 * ALMLクライアントライブラリの呼び出し及び結果の画面表示を行う。
 *
 */
public class AlmlActivity extends Activity
	implements	AlmlManager.OnCreateDevPayloadResultListener
{
	private final static
	String SEED									= "mazoku_smartpass";

	private final static
	long CACHE_TIME								= 1 * 60 * 60;


	/**
	 * Ranges from 1 to 9999: nextInt(9999) yields 0 to 9998 and the +1 shifts it up; it is fixed
	 * once per class load.
	 */
	private static final
	int REQUEST_CODE							= (new Random().nextInt(9999)) + 1;

	/**
	 * Set from AlmlManager in onCreate and used for every receipt call; finish unbinds it, so
	 * finish relies on onCreate having set it.
	 */
	protected
	ALMLClient _almlClient;

	private
	ProgressDialog	_progressDialog;

	/**
	 * Result intent for the caller; holds the backend's loadUrl after a YES or NO reply and is set
	 * to null when an error dialog is confirmed.
	 */
	private
	Intent _resultData;

	/**
	 * Passed to setResult in finish; keeps its default of 0, which equals RESULT_CANCELED, unless
	 * a success path sets RESULT_OK.
	 */
	private
	int	_resultCode;

	private
	View _view;

	private
	String _productId;

	private
	String _type;

	private
	String _confUrl;

	/**
	 * Payload text with its "OK" prefix stripped; passed to every issueReceipt call.
	 */
	private
	String _payload;

	private
	String _errorTitle;

	private
	String _errorMsg;

	/**
	 * Created in onCreate on the main thread, so posted runnables run there; worker threads use it
	 * to reach dialogs and fields.
	 */
	protected
	Handler _handler;

	/**
	 * True only between the backend post for an existing receipt and its invalidation result; it
	 * makes setInvalidateItemResult start a new purchase instead of showing success.
	 */
	private
	boolean _invalidBeforeBuyFlg;

	@Override
	public boolean dispatchKeyEvent( KeyEvent event )
	{
		// Consumes every key event without forwarding it, so the back key cannot close the
		// activity; it ends only through a dialog's OK button.
		return true;

	}

	@Override
	public boolean onTouchEvent( MotionEvent event )
	{
		return true;

	}

	@Override
	public
	void finish( )
	{
		Log.v("smart","---- finish ----");

		_almlClient.unbind( );

		if( _progressDialog != null )
		{
			_progressDialog.dismiss( );

		}

		// setResult has to come before super.finish, or the caller would not receive the code and
		// intent.
		this.setResult( _resultCode, _resultData );

		super.finish( );

	}

	/** 開発者ペイロードの作成 */
	@Override
	public
	void onCreateDevPayloadResult( String devPayload ) {

		Log.v("smart","---- DevPayloadResult ----");

		// Only a non-empty result starting with "OK" counts as success; anything else, null
		// included, becomes error 3001.
		if( !TextUtils.isEmpty( devPayload ) && devPayload.startsWith("OK") )
		{
			// Drops the first three characters, the "OK" and one separator: "OK:abc" gives "abc".
			_payload = devPayload.substring(3);

			Log.v("smart","payload:" + _payload);

			// Starts the receipt check; the answer arrives in setConfirmReceiptResult through
			// mItemReceiptCallback.
			_almlClient.confirmReceipt( getApplicationContext( ).getPackageName( ), mItemReceiptCallback, _productId, "", "", 1 );

			_progressDialog.dismiss( );

		} else {

			showErrorDialog( 3001, "Payloadの生成に失敗しました" );
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		AlmlManager almlManager = AlmlManager.commonInstance();

		_handler = new Handler();

		setContentView
		(
			new View(getApplicationContext())
			{
				@Override
	            protected void onDraw(Canvas canvas)
				{
					super.onDraw(canvas);

					canvas.drawColor(Color.WHITE);

				}

			}

		);

		// Modal and non-cancelable, so the user waits while the client binds and the payload is
		// built.
		_progressDialog = new ProgressDialog(this);
		_progressDialog.setMessage("Connecting...");
		_progressDialog.setCancelable(false);
		_progressDialog.show();

		// Both extras are required; getExtras returns null for an intent that has no extras.
		_productId = getIntent().getExtras().getString("productId");
		_confUrl = getIntent().getExtras().getString("confUrl");

		_almlClient = almlManager.getALMLClient( );

		// 0 continues with payload creation, answered in onCreateDevPayloadResult; -1, -2 and -99
		// show an error dialog under that same code. Any other value leaves the progress dialog
		// showing with nothing further started.
		switch ( almlManager.bind() ) {
		case 0:
		{
			// リスナーの登録、payloadの作成
			AlmlManager.commonInstance( ).createDevPayload( _productId, this );

			return;
		}

		case -1:
		{
			showErrorDialog( -1, "au Marketがインストールされていません" );

			return;
		}

		case -2:
		{
			showErrorDialog( -2, "パーミッション未定義" );

			return;
		}
		case -99:
		{
			showErrorDialog( -99, "予期せぬエラーにより接続に失敗しました" );

			return;
		}
		}
	    return;
	}

	// 購入完了処理
	private void buyComplete(final AlmlPurchase purchase)
	{
		// Posts the newly issued purchase to the backend on a new worker thread. On a YES or NO
		// reply it stores the loadUrl and invalidates the item with _invalidBeforeBuyFlg false, so
		// the invalidation result ends in the success dialog.
		Log.v("smart","---- buyComplete ----");
		Log.v("smart","アイテム配布");

		Runnable doBissnessThread = new Runnable()
		{
			public void run()
			{
				StringBuilder postData = new StringBuilder();

				// The body is form-encoded as purchase=<json>&signature=<signature>, with both
				// values appended as they are.
				postData.append("purchase=");
				postData.append(purchase.getOriginalJson());
				postData.append("&signature=");
				postData.append(purchase.getSignature());

				ResponseHandler<Boolean> responseHandler = new ResponseHandler<Boolean>()
					{
						public Boolean handleResponse(HttpResponse response) throws ClientProtocolException, IOException
						{
							boolean result = false;

							try
							{
								// Only status 200 reads the body; any other status is error 2002
								// with the status code shown.
								int responseCode = response.getStatusLine().getStatusCode();
								if(responseCode == HttpStatus.SC_OK)
								{
									final String responseData = EntityUtils.toString(response.getEntity(), "UTF-8");

									// true is returned for any 200 reply whatever the body says;
									// the outcome is carried by the posted runnable and the
									// dialogs.
									result = true;

									boolean okFlag = responseData.startsWith("YES");

									// A body starting with either YES or NO takes the same path;
									// anything else is error 2001.
									if(okFlag | responseData.startsWith("NO"))
									{
										_handler.post(new Runnable()
											{

												public void run()
		                                    	{
													// 購入履歴登録完了
													String[] responseParse = responseData.split("\\|");
													// アイテム購入成功
													_resultData = new Intent();
													// The body must contain a "|": "YES|abc" splits into
													// "YES" and "abc", and "abc" becomes the loadUrl.
													_resultData.putExtra("loadUrl",responseParse[1]);
													_resultCode = RESULT_OK;
													_invalidBeforeBuyFlg = false;

													_almlClient.invalidateItem(
															getApplicationContext( ).getPackageName( ),
															mItemReceiptCallback,
															_productId,
															"",
															"" );
												}
		                                    }
										);
									}
									else
									{
										showErrorDialog(2001,"サーバー接続に失敗しました");
									}
								}
								else
								{
									showErrorDialog(2002,"サーバー接続に失敗しました("+responseCode+")");
								}
							}
							catch (ClientProtocolException e)
							{
								throw e;
							}
							catch (IOException e)
							{
								throw e;
							}

							return result;
						}

					};

				Log.v("smart","confUrl:"   + _confUrl);
				Log.v("smart","postData:"  + postData.toString());

				// A negative return is shown as error 2010 with the value appended.
				int result = AlmlManager.commonInstance().connectToBackend(_confUrl,postData.toString(),responseHandler);
				if(result < 0)
				{
					showErrorDialog(2010,"サーバー接続に失敗しました("+result+")");
				}
			}
		};

		Thread thr = new Thread(doBissnessThread);
		thr.start();

	}

	private void launchOwnedItemConsumeFlow(final AlmlPurchase purchase)
	{
		// Same backend post as buyComplete, but for a receipt that already existed: the reply sets
		// _invalidBeforeBuyFlg true, so the invalidation result leads to issueReceipt instead of
		// success. Its errors use codes 2003, 2004 and 2011.
		Runnable doBissnessThread = new Runnable()
		{
			public void run()
			{
				String payLoad = purchase.getOriginalJson();
				String signature = purchase.getSignature();

				ResponseHandler<Boolean> responseHandler = new ResponseHandler<Boolean>()
					{
						public Boolean handleResponse(HttpResponse response) throws ClientProtocolException, IOException
						{
							boolean result = false;

							try
							{
								int responseCode = response.getStatusLine().getStatusCode();
								if(responseCode == HttpStatus.SC_OK)
								{
									final String responseData = EntityUtils.toString(response.getEntity(), "UTF-8");

									result = true;

									boolean okFlag = responseData.startsWith("YES");

									if(okFlag|responseData.startsWith("NO"))
									{
										_handler.post(new Runnable()
											{

												public void run()
		                                    	{
													// 購入履歴登録完了
													String[] responseParse = responseData.split("\\|");
													// アイテム購入成功
													_resultData = new Intent();
													_resultData.putExtra("loadUrl",responseParse[1]);
													_resultCode = RESULT_OK;
													_invalidBeforeBuyFlg = true;

													_almlClient.invalidateItem(
															getApplicationContext( ).getPackageName( ),
															mItemReceiptCallback,
															_productId,
															"",
															"" );
		                                    	}
		                                    }
										);
									}
									else
									{
										showErrorDialog(2003,"サーバー接続に失敗しました");
									}
								}
								else
								{
									showErrorDialog(2004,"サーバー接続に失敗しました("+ responseCode +")");
								}
							}
							catch (ClientProtocolException e)
							{
								throw e;
							}
							catch (IOException e)
							{
								throw e;
							}

							return result;
						}

					};

				int result = AlmlManager.commonInstance().connectToBackend(_confUrl,"purchase=" + payLoad + "&signature=" + signature,responseHandler);
				if(result < 0)
				{
					showErrorDialog(2011,"サーバー接続に失敗しました("+result+")");
				}
			}
		};

		Thread thr = new Thread(doBissnessThread);
		thr.start();

	}

	/* 領収書確認結果コールバック */
	private ALMLClient.IItemReceiptCallback mItemReceiptCallback = new ALMLClient.IItemReceiptCallback()
	{
		// One callback object serves confirmReceipt, issueReceipt and invalidateItem; each result
		// is forwarded to the matching set...Result method.
		@Override
		public void onConfirmReceiptResult(
				int resultCode,
				String receipt,
				String signature,
				Map<String, Object> resultInfo )
		{
			setConfirmReceiptResult(
					resultCode,
					receipt,
					signature,
					resultInfo );
		}

		@Override
		public void onIssueReceiptResult(
				int resultCode,
				String receipt,
				String signature,
				Map<String, Object> resultInfo )
		{
			setIssueReceiptResult(
					resultCode,
					receipt,
					signature,
					resultInfo );
		}

		@Override
		public void onInvalidateItemResult(
				int resultCode,
				Map<String, Object> resultInfo )
		{
			setInvalidateItemResult(
					resultCode,
					resultInfo );
		}

		@Override
		public void onUpdateReceiptResult(
				int resultCode,
				String receipt,
				String signature,
				Map<String, Object> resultInfo )
		{
			// 今は使用しない
		}
	};

	/*
	 * onConfirmReceiptCallback の結果処理
	 */
	private void setConfirmReceiptResult(
			int resultCode,
			String receipt,
			String signature,
			Map<String, Object> resultInfo )
	{
		// Handles the confirmReceipt answer: 0 means a valid receipt exists, -24 means none
		// exists, and any other code is shown with the manager's message.
		Log.v("smart","---- setConfirmReceiptResult ----");
		Log.v("smart","領収書確認結果コールバック");
		Log.v("smart","receipt:"+receipt);
		Log.v("smart","signature:"+signature);

		AlmlManager almlManager = AlmlManager.commonInstance();

		String purchase = "";

		switch( resultCode ) {

		/* 有効情報存在 */
		case 0:
		{

			// 署名検証(照合)フェーズ
			if (!almlManager.checkSignatureReceipt(receipt, signature))
			{
				Log.v("smart","署名情報が不一致");

				// resultCode is still 0 here, so a signature mismatch is shown under code 0.
				showErrorDialog( resultCode, "領収書情報と署名情報が一致しません"	);
				break;

			}

			/* 無効化(課金はしないで、POINT付与した後に無効化する) */
			Log.v("smart","課金は行わずポイント付与した後、無効化");

			try {
				// Parse errors map to 7001 to 7003, and a JSONException from building the
				// AlmlPurchase maps to 7004.
				purchase = parseXMLtoJson(receipt);

			} catch (ParserConfigurationException e) {

				showErrorDialog(	7001, "予期せぬエラーが発生しました" );

			} catch (SAXException e) {

				showErrorDialog(	7002, "予期せぬエラーが発生しました" );

			} catch (IOException e) {

				showErrorDialog(	7003, "予期せぬエラーが発生しました" );
			}

			try {

				// The existing item is consumed first; the new purchase is issued only after its
				// invalidation succeeds.
				launchOwnedItemConsumeFlow(

						new AlmlPurchase(
								purchase,
								signature
								)
				);

			} catch (JSONException e) {

				showErrorDialog(	7004, "予期せぬエラーが発生しました" );
			}

			break;
		}

		/* 有効情報が存在しない */
		case -24:
		{

			Log.v("smart","有効なアイテムが存在しない 購入処理開始");

			// There is no receipt to consume, so the purchase is issued directly with the saved
			// payload.
			_almlClient.issueReceipt(

					getPackageName(),
					mItemReceiptCallback,
					_productId,
					_payload,
					""
			);

			break;
		}

		/* エラー */
		default:
		{
			String msg = almlManager.getResultMsg(resultCode);

			showErrorDialog(resultCode, msg);

			break;
		}

		}

	}

	/*
	* onInvalidateItemCallbackの結果処理
	*/
	private void setInvalidateItemResult(
			final int resultCode,
			final Map<String, Object> resultInfo )
	{
		Log.v("smart","---- setInvalidateItemResult ----");
		Log.v("smart","アイテム無効化処理の結果");

		AlmlManager almlManager = AlmlManager.commonInstance();

		/* 成功 */
		if ( resultCode == 0 ) {

			Log.v("smart","無効化成功");

			if(_invalidBeforeBuyFlg)
			{

				Log.v("smart","アイテム購入開始");

				// Cleared before issuing, so the next invalidation, after buyComplete, ends in the
				// success dialog.
				_invalidBeforeBuyFlg = false;

				_almlClient.issueReceipt(
						getPackageName(),
						mItemReceiptCallback,
						_productId,
						_payload,
						"" );
			}
			else
			{

				Log.v("smart","購入完了");
				// _resultData was set by the backend reply before invalidation, so the caller
				// receives the loadUrl together with RESULT_OK.
				_resultCode = Activity.RESULT_OK;
				showSuccessDialog(  );
			}

		} else {

			Log.v("smart","アイテム無効化に失敗");

			String msg = almlManager.getResultMsg(resultCode);
			showErrorDialog( resultCode, msg );
		}
	}

	/*
	 * onIssueReceiptCallback の結果処理
	 */
	private void setIssueReceiptResult(
			final int resultCode,
			final String receipt,
			final String signature,
			final Map<String, Object> resultInfo )
	{
		// Handles the issueReceipt answer: code 0 with a matching signature is converted and
		// passed to buyComplete, and errors 8001 to 8004 mirror 7001 to 7004. A signature mismatch
		// is shown under code 0.
		Log.v("smart","---- setIssueReceiptResult ----");
		Log.v("smart","アイテム購入結果処理");

		String purchase = "";

		AlmlManager almlManager = AlmlManager.commonInstance();

		/* 成功 */
		if ( resultCode == 0 ) {

			Log.v("smart","購入処理に成功");

			if (!almlManager.checkSignatureReceipt(receipt, signature))
			{
				Log.v("smart","署名情報が不一致");

				showErrorDialog( resultCode, "領収書情報と署名情報が一致しません" );

			} else {

				try {
					purchase = parseXMLtoJson(receipt);

				} catch (ParserConfigurationException e) {

					showErrorDialog(	8001, "予期せぬエラーが発生しました" );

				} catch (SAXException e) {

					showErrorDialog(	8002, "予期せぬエラーが発生しました" );

				} catch (IOException e) {

					showErrorDialog(	8003, "予期せぬエラーが発生しました" );
				}

				try {
					buyComplete(
							new AlmlPurchase(
									purchase,
									signature)
									);

				} catch (JSONException e) {

					showErrorDialog(	8004, "予期せぬエラーが発生しました" );
				}
			}

		} else {

			Log.v("smart","購入処理に失敗");

			String msg = almlManager.getResultMsg(resultCode);
			showErrorDialog( resultCode, msg );

		}
	}

	/**
	 * Builds the alert on the main thread through _handler, since callers include the backend
	 * worker threads. It is not cancelable, so only OK closes it; OK sets RESULT_CANCELED, drops
	 * the result intent and finishes.
	 */
	private void showErrorDialog( final int errorCode , final String errorMsg )
	{
		_progressDialog.dismiss( );

		_handler.post(
			new Runnable( )
			{
				@Override
				public void run()
				{
					DialogInterface.OnClickListener positiveClick = new DialogInterface.OnClickListener( )
					{
						public void onClick( DialogInterface dialog, int which )
						{
							dialog.dismiss( );

							_resultCode = AlmlActivity.RESULT_CANCELED;
							_resultData = null;

							finish( );
						}
					};

					AlertDialog.Builder builder = new AlertDialog.Builder( AlmlActivity.this );
					builder.setIcon( android.R.drawable.ic_dialog_alert );
					builder.setTitle( "エラーコード:" + errorCode );
					builder.setMessage( errorMsg );
					builder.setPositiveButton( "OK", positiveClick );
					builder.setCancelable( false );
					builder.show( );
				}
			}
		);
	}

	/**
	 * Shown after the final invalidation; OK finishes with whatever result code and intent were
	 * set earlier.
	 */
	private void showSuccessDialog( )
	{
		_progressDialog.dismiss();

		_handler.post(
			new Runnable()
			{
				@Override
				public void run( )
				{
					DialogInterface.OnClickListener	positiveClick	= new DialogInterface.OnClickListener()
					{
						public void onClick( DialogInterface dialog,int which )
						{
							dialog.dismiss( );

							finish( );
						}
					};

					AlertDialog.Builder builder = new AlertDialog.Builder(AlmlActivity.this);
					builder.setMessage("魔王石が増えました｡");
					builder.setPositiveButton("OK",positiveClick);
					builder.setCancelable(false);
					builder.show();
				}
			}
		);
	}

	protected
	void setProgressMessage( final String set_message )
	{
		// Posting to the main thread lets callers on any thread change the progress text.
		_handler.post(
			new Runnable()
			{
				@Override
				public
				void run()
				{
					_progressDialog.setMessage( set_message );
				}
			}
		);
	}

	/*
	* XMLをJsonに変換して返す。
	*
	*/
	private String parseXMLtoJson(String xml) throws ParserConfigurationException, SAXException, IOException
	{
        // Builds a flat JSON object text from ten fixed receipt tags, using the first element of
        // each name. Every tag must appear in the receipt, since item(0) of an empty list is null.
        String ret = "";

        DocumentBuilderFactory dbfactory = DocumentBuilderFactory.newInstance();

		DocumentBuilder docBuilder = dbfactory.newDocumentBuilder();

		Document doc = docBuilder.parse(new ByteArrayInputStream( xml.getBytes("UTF-8") ) );

		String[] node = {"item_id",
						 "pay_info_no",
						 "validity_count",
						 "used_count",
						 "validity_term",
						 "pay_date",
						 "issue_date",
						 "issue_id",
						 "commodity_id",
						 "summary"};

		for(int i=0; i<node.length; i++)
		{
			NodeList nodeList = doc.getElementsByTagName(node[i]);
			// Each pair is "name":"text": <item_id>5</item_id> adds "item_id":"5", followed by a
			// comma unless it is the last tag.
			ret = ret + "\"" + nodeList.item(0).getNodeName() +"\"" + ":" + "\"" + nodeList.item(0).getTextContent() + "\"";
			if(i!=node.length-1)
			{
				ret = ret + ",";
			}
		}

		if(ret.length()>0)
		{
			ret = "{" + ret +"}";
		}

		return ret;
	}

}
