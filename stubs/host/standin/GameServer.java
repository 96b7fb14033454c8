// Stand-in for the game's server (not in this project): an HTTP server on 127.0.0.1 with a port from the OS.
// The create path answers OK|<payload made from the posted own_id and product_id>, the conf path YES|<url>,
// the delete path 200. The app learns its address only from the native game stand-in's params.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class GameServer {
	public static final String CONF_PATH = "/purchase/conf";
	public static final String CREATE_PATH = "/payload/create";
	public static final String DELETE_PATH = "/payload/delete";

	private final HttpServer _server;
	private final AtomicInteger _payloads = new AtomicInteger();
	private volatile String _lastUserAgent;

	public GameServer() throws IOException {
		_server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		_server.createContext(CREATE_PATH, exchange -> {
			Map<String, String> form = readForm(exchange);
			answer(exchange, 200, "OK|" + form.get("own_id") + "-" + form.get("product_id") + "-" + _payloads.incrementAndGet());
		});
		_server.createContext(CONF_PATH, exchange -> {
			readForm(exchange);
			answer(exchange, 200, "YES|" + baseUrl() + "/purchase/complete");
		});
		_server.createContext(DELETE_PATH, exchange -> {
			readForm(exchange);
			answer(exchange, 200, "");
		});
		_server.start();
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + _server.getAddress().getPort();
	}

	/** The native game's params: osType|userAgentFile|baseUrl|confPath|createPath|deletePath. */
	public String params(String userAgentFile) {
		return "1|" + userAgentFile + "|" + baseUrl() + "|" + CONF_PATH + "|" + CREATE_PATH + "|" + DELETE_PATH;
	}

	public String lastUserAgent() {
		return _lastUserAgent;
	}

	public void stop() {
		_server.stop(0);
	}

	private Map<String, String> readForm(HttpExchange exchange) throws IOException {
		_lastUserAgent = exchange.getRequestHeaders().getFirst("User-Agent");
		return parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
	}

	static Map<String, String> parseForm(String body) {
		Map<String, String> form = new HashMap<>();
		for (String pair : body.split("&")) {
			int index = pair.indexOf('=');
			if (index > 0) {
				form.put(URLDecoder.decode(pair.substring(0, index), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(index + 1), StandardCharsets.UTF_8));
			}
		}
		return form;
	}

	static void answer(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
