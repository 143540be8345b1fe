// Stand-in for AD FS: an HTTPS OAuth 2.0 server on localhost (keystore stubs/adfs.p12) that signs anyone in with the
// claims typed into its form, as an unsigned JWT. Its SSLContext is also HttpsURLConnection's default.
package adfs;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class AdfsServer {

	private static final List<String> CLAIMS = List.of("primarysid", "distinguishedName", "jorg");

	/** Code to {client_id, redirect_uri, claims as JSON}; a code is removed on its first use. */
	private final Map<String, String[]> codes = new ConcurrentHashMap<>();
	private final HttpsServer server;

	public AdfsServer(int port) throws Exception {
		char[] password = "changeit".toCharArray();
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream("stubs/adfs.p12")) {
			store.load(in, password);
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(store, password);
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust.init(store);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
		HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
		server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/adfs/oauth2/authorize", this::authorize);
		server.createContext("/adfs/oauth2/token", this::token);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public String issueCode(String clientId, String redirectUri, Map<String, String> claims) {
		// '+' as in base64 codes, so a code must be form-encoded to come back intact.
		String code = UUID.randomUUID().toString().replace('-', '+');
		codes.put(code, new String[] { clientId, redirectUri, new Gson().toJson(claims) });
		return code;
	}

	private void authorize(HttpExchange exchange) throws IOException {
		Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
		String redirectUri = query.get("redirect_uri");
		// Unlike AD FS, any client_id and redirect_uri are accepted without registration, and
		// response_type and resource are ignored; a query carrying primarysid is signed in at
		// once.
		if (query.containsKey(CLAIMS.get(0))) {
			Map<String, String> claims = new LinkedHashMap<>(query);
			claims.keySet().retainAll(CLAIMS);
			String code = issueCode(query.get("client_id"), redirectUri, claims);
			exchange.getResponseHeaders().add("Location", redirectUri + "?code=" + URLEncoder.encode(code, UTF_8));
			send(exchange, 302, "text/plain", "");
			return;
		}
		StringBuilder form = new StringBuilder("<html><body><form>");
		query.forEach((name, value) -> form.append("<input type=hidden name=\"" + name + "\" value=\"" + value + "\">"));
		CLAIMS.forEach(claim -> form.append("<p>" + claim + " <input name=" + claim + "></p>"));
		send(exchange, 200, "text/html", form.append("<button>Sign in</button></form></body></html>").toString());
	}

	private void token(HttpExchange exchange) throws IOException {
		Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), UTF_8));
		String[] grant = codes.remove(String.valueOf(form.get("code")));
		// Unlike AD FS, grant_type is never read, though OAuth 2.0 requires it; only the code,
		// client_id and redirect_uri are checked.
		if (grant == null || !grant[0].equals(form.get("client_id")) || !grant[1].equals(form.get("redirect_uri"))) {
			send(exchange, 400, "application/json", "{\"error\":\"invalid_grant\"}");
			return;
		}
		Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
		String token = base64.encodeToString("{\"alg\":\"none\",\"typ\":\"JWT\"}".getBytes(UTF_8)) + "."
				+ base64.encodeToString(grant[2].getBytes(UTF_8)) + ".";
		// Only access_token is returned, without the token_type that OAuth 2.0 requires or the
		// expires_in that AD FS sends.
		send(exchange, 200, "application/json", new Gson().toJson(Map.of("access_token", token)));
	}

	private static Map<String, String> parse(String text) {
		Map<String, String> values = new LinkedHashMap<>();
		for (String pair : text == null ? new String[0] : text.split("&")) {
			String[] nameValue = pair.split("=", 2);
			values.put(URLDecoder.decode(nameValue[0], UTF_8), nameValue.length > 1 ? URLDecoder.decode(nameValue[1], UTF_8) : "");
		}
		return values;
	}

	private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(UTF_8);
		exchange.getResponseHeaders().add("Content-Type", type + ";charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

}
