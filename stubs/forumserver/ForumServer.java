/*
 * Stand-in for the forum's web server, which cannot be had here: a small server on loopback. Its flags ("1" or "0")
 * and users (user.<name>=<password>) are read from the properties it is given, on each request.
 */
package forumserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class ForumServer {
	private static final String[] FLAGS = { "guestMembersAllowed", "signUpEnabled", "guestSearchEnabled",
			"messagesEnabled", "conversationsEnabled", "restricted" };
	private final Properties settings;
	private final Map<String, String> sessions = new ConcurrentHashMap<>();
	private final HttpServer server;

	/** Starts on the port, 0 for any free one. */
	public ForumServer(Properties settings, int port) throws IOException {
		this.settings = settings;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/config", this::config);
		server.createContext("/signin", this::signIn);
		server.createContext("/user", this::user);
		server.createContext("/avatar/", this::avatar);
		server.start();
	}

	public String url() {
		return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	private void config(HttpExchange exchange) throws IOException {
		Map<String, Object> json = new HashMap<>();
		for (String flag : FLAGS) {
			json.put(flag, settings.getProperty(flag, "0"));
		}
		send(exchange, 200, json);
	}

	private void signIn(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<>();
		for (String pair : new String(exchange.getRequestBody().readAllBytes(), UTF_8).split("&")) {
			String[] field = pair.split("=", 2);
			form.put(field[0], URLDecoder.decode(field.length > 1 ? field[1] : "", UTF_8));
		}
		String name = form.get("username");
		String password = settings.getProperty("user." + name);
		if (password == null || !password.equals(form.get("password"))) {
			send(exchange, 401, Map.of());
			return;
		}
		String session = UUID.randomUUID().toString();
		sessions.put(session, name);
		exchange.getResponseHeaders().add("Set-Cookie", "session=" + session + "; Path=/; HttpOnly");
		send(exchange, 200, Map.of("token", session));
	}

	private void user(HttpExchange exchange) throws IOException {
		String cookies = String.valueOf(exchange.getRequestHeaders().getFirst("Cookie"));
		String name = sessions.get(cookies.replaceFirst("^(.*; )?session=([^;]*).*$", "$2"));
		if (name == null) {
			send(exchange, 401, Map.of());
			return;
		}
		send(exchange, 200, Map.of("userId", name.hashCode() & Integer.MAX_VALUE, "userName", name, "avatarUrl",
				"http://" + exchange.getRequestHeaders().getFirst("Host") + "/avatar/" + URLEncoder.encode(name, UTF_8)));
	}

	private void avatar(HttpExchange exchange) throws IOException {
		send(exchange, 200, "image/png", Files.readAllBytes(Path.of("stubs/avatar.png")));
	}

	private static void send(HttpExchange exchange, int code, Map<String, ?> json) throws IOException {
		send(exchange, code, "application/json", new JSONObject(json).toString().getBytes(UTF_8));
	}

	private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
