/*
 * Runs the whole OAuth flow against TwitterServer, which twitter4j is pointed at. The app opens
 * the authorize URL; the test follows it over HTTP, takes the 302 Location as the browser's return
 * to the app, and hands it to the activity as a new intent. Tweets are then read back from the
 * server, and the web path is checked by its intent URI.
 */
package jp.ne.obbelor.googleplay_mazoku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.TwitterServer;

@RunWith(RobolectricTestRunner.class)
public class TwitterTest {
	@Test
	public void oauthLoginThenTweetThroughTheApiAndTheWeb() throws Exception {
		TwitterServer twitter = new TwitterServer();
		twitter.pointTwitter4j();
		ActivityController<Mazoku> controller = Launch.mazoku();
		// No stored token yet, so tweeting fails without sending a request.
		assertFalse(Mazoku.sendTwitterText("before login"));

		assertTrue(Mazoku.requestTwitterOAuth());
		Intent browser = shadowOf(controller.get()).getNextStartedActivity();
		assertTrue(browser.getDataString().contains("oauth_token=request-"));
		// the user allows the app in the browser, which sends it back to the app's callback
		HttpURLConnection allow = (HttpURLConnection) new URL(browser.getDataString()).openConnection();
		allow.setInstanceFollowRedirects(false);
		assertEquals(302, allow.getResponseCode());
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(allow.getHeaderField("Location"))));

		Launch.mazoku();
		// The access token is fetched on a background thread, so tweeting is retried until the
		// token is stored.
		Launch.until(() -> Mazoku.sendTwitterText("hello ツイート"));
		assertEquals(List.of("hello ツイート"), twitter.statuses());

		assertTrue(Mazoku.sendTwitterTextWeb("a b&c"));
		// Uri.encode escapes the space and the ampersand, so the whole text stays one query value.
		assertEquals("https://twitter.com/intent/tweet?text=a%20b%26c",
				shadowOf(controller.get()).getNextStartedActivity().getDataString());
	}
}
