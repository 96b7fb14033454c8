// Stand-in for the Twitter API (a sign-in service, not reachable here): an HTTP server on 127.0.0.1 with a port
// from the OS, answering the OAuth 1.0a request-token, authorize and access-token steps and the status update
// that twitter4j calls. Any consumer is accepted; each posted status is kept and echoed back.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import twitter4j.JSONException;
import twitter4j.JSONObject;

public class TwitterServer {
	private final HttpServer _server;
	private final AtomicLong _ids = new AtomicLong();
	private final Map<String, String> _callbacks = new ConcurrentHashMap<>();
	private final Map<String, String> _verifiers = new ConcurrentHashMap<>();
	private final Map<String, Boolean> _accessTokens = new ConcurrentHashMap<>();
	private final List<String> _statuses = new CopyOnWriteArrayList<>();

	public TwitterServer() throws IOException {
		_server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Any consumer key is accepted and no OAuth signature is checked, here or in the later
		// steps, whereas Twitter rejects a request whose signature does not verify.
		_server.createContext("/oauth/request_token", exchange -> {
			String token = "request-" + _ids.incrementAndGet();
			_callbacks.put(token, oauthParams(exchange).get("oauth_callback"));
			GameServer.answer(exchange, 200, "oauth_token=" + token + "&oauth_token_secret=secret-" + token
					+ "&oauth_callback_confirmed=true");
		});
		// the user's browser: the user allows the app, and is sent back to its callback with a verifier
		_server.createContext("/oauth/authorize", exchange -> {
			// The browser is redirected at once with a verifier, with no page for the user to
			// allow or deny the app as Twitter shows.
			String token = GameServer.parseForm(exchange.getRequestURI().getRawQuery()).get("oauth_token");
			String callback = token == null ? null : _callbacks.get(token);
			if (callback == null) {
				GameServer.answer(exchange, 404, "");
				return;
			}
			String verifier = "verifier-" + _ids.incrementAndGet();
			_verifiers.put(token, verifier);
			exchange.getResponseHeaders().add("Location", callback + "?oauth_token=" + token + "&oauth_verifier=" + verifier);
			GameServer.answer(exchange, 302, "");
		});
		_server.createContext("/oauth/access_token", exchange -> {
			Map<String, String> params = oauthParams(exchange);
			String verifier = _verifiers.remove(String.valueOf(params.get("oauth_token")));
			if (verifier == null || !verifier.equals(params.get("oauth_verifier"))) {
				GameServer.answer(exchange, 401, "");
				return;
			}
			String token = "access-" + _ids.incrementAndGet();
			_accessTokens.put(token, true);
			GameServer.answer(exchange, 200, "oauth_token=" + token + "&oauth_token_secret=secret-" + token
					+ "&user_id=1&screen_name=mazoku");
		});
		_server.createContext("/1.1/statuses/update.json", exchange -> {
			Map<String, String> params = oauthParams(exchange);
			if (!_accessTokens.containsKey(String.valueOf(params.get("oauth_token")))) {
				GameServer.answer(exchange, 401, "");
				return;
			}
			_statuses.add(params.get("status"));
			try {
				JSONObject user = new JSONObject().put("id", 1).put("screen_name", "mazoku").put("name", "mazoku");
				// Any text is posted with no length check, and the reply carries only an id, the
				// text and a fixed user.
				GameServer.answer(exchange, 200, new JSONObject().put("id", _ids.incrementAndGet())
						.put("text", params.get("status")).put("user", user).toString());
			} catch (JSONException e) {
				GameServer.answer(exchange, 500, "");
			}
		});
		_server.start();
	}

	/** twitter4j's settings (system properties) that point it at this server. */
	public void pointTwitter4j() {
		String base = "http://127.0.0.1:" + _server.getAddress().getPort();
		System.setProperty("twitter4j.oauth.requestTokenURL", base + "/oauth/request_token");
		System.setProperty("twitter4j.oauth.authorizationURL", base + "/oauth/authorize");
		System.setProperty("twitter4j.oauth.accessTokenURL", base + "/oauth/access_token");
		System.setProperty("twitter4j.restBaseURL", base + "/1.1/");
	}

	public List<String> statuses() {
		return _statuses;
	}

	/** The OAuth parameters of the Authorization header, with the form parameters of the body. */
	private static Map<String, String> oauthParams(HttpExchange exchange) throws IOException {
		Map<String, String> params = GameServer.parseForm(
				new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		String header = exchange.getRequestHeaders().getFirst("Authorization");
		if (header != null && header.startsWith("OAuth ")) {
			for (String pair : header.substring(6).split(",")) {
				String[] nameValue = pair.trim().split("=", 2);
				if (nameValue.length == 2) {
					params.put(nameValue[0], URLDecoder.decode(nameValue[1].replace("\"", ""), StandardCharsets.UTF_8));
				}
			}
		}
		return params;
	}
}
