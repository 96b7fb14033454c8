/*
 * Runs Twitter's OAuth browser flow and posts tweets with twitter4j. requestOAuth gets a request
 * token and opens its authorization URL. When the browser returns to the app's callback scheme,
 * responseOAuth must be called with that intent on the same helper; it trades the verifier for an
 * access token on a new thread and stores it in private shared preferences. tweet reads that token
 * back, so it fails until the exchange has finished. tweetWeb needs no login and only opens the
 * web intent.
 */
package jp.ne.obbelor.SNS;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import jp.ne.obbelor.googleplay_mazoku.AppUtil;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * Twitterログイン(OAuth)・投稿クラス
 */
public class TwitterHelper
{
	private static final String CONSUMER_KEY 	= "YOUR_TWITTER_CONSUMER_KEY";
	private static final String CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";
	// Lobiの戻り先と同じアプリのスキーム(AndroidManifest.xmlでMazokuに届く)
	private static final String CALLBACK_URL 	= "ambition-mazoku-app://twitter";
	private static final String PREFERENCES 	= "twitter";

	private Activity 			_activity;
	private Twitter 			_twitter;
	/**
	 * Kept between requestOAuth and responseOAuth; it stays null until requestOAuth succeeds,
	 * which makes responseOAuth ignore any callback.
	 */
	private RequestToken 		_requestToken;

	public TwitterHelper(Activity activity)
	{
		_activity = activity;
	}

	private static Twitter createTwitter()
	{
		Twitter twitter = new TwitterFactory().getInstance();
		twitter.setOAuthConsumer(CONSUMER_KEY, CONSUMER_SECRET);
		return twitter;
	}

	public boolean requestOAuth()
	{
		try
		{
			_twitter = createTwitter();
			_requestToken = _twitter.getOAuthRequestToken(CALLBACK_URL);
		}
		catch (TwitterException e)
		{
			AppUtil.Log("twitter requestOAuth: " + e);
			return false;
		}
		_activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(_requestToken.getAuthorizationURL())));
		return true;
	}

	public void responseOAuth(Intent intent)
	{
		Uri uri = intent.getData();
		if (uri == null || _requestToken == null || !uri.toString().startsWith(CALLBACK_URL))
		{
			return;
		}
		// Copied into finals so the background thread keeps the client and token from this
		// callback even if requestOAuth replaces the fields meanwhile.
		final String verifier = uri.getQueryParameter("oauth_verifier");
		final Twitter twitter = _twitter;
		final RequestToken requestToken = _requestToken;
		new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					AccessToken accessToken = twitter.getOAuthAccessToken(requestToken, verifier);
					// commit writes synchronously on this thread, so tweet sees the token only
					// after this returns.
					preferences().edit()
						.putString("token", accessToken.getToken())
						.putString("tokenSecret", accessToken.getTokenSecret())
						.commit();
				}
				catch (TwitterException e)
				{
					AppUtil.Log("twitter responseOAuth: " + e);
				}
			}
		}).start();
	}

	public boolean tweet(String msg)
	{
		String token = preferences().getString("token", null);
		String tokenSecret = preferences().getString("tokenSecret", null);
		// Either half missing means no finished login, and nothing is sent.
		if (token == null || tokenSecret == null)
		{
			return false;
		}
		Twitter twitter = createTwitter();
		twitter.setOAuthAccessToken(new AccessToken(token, tokenSecret));
		try
		{
			twitter.updateStatus(msg);
			return true;
		}
		catch (TwitterException e)
		{
			AppUtil.Log("twitter tweet: " + e);
			return false;
		}
	}

	public boolean tweetWeb(String msg)
	{
		_activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/intent/tweet?text=" + Uri.encode(msg))));
		return true;
	}

	private SharedPreferences preferences()
	{
		return _activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
