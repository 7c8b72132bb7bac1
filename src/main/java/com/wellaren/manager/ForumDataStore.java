/*
 * Keeps one ForumAccount per module and a single session shared by all modules, filled over HTTP
 * from each module's forum address. getAccount or loadAccount must run first: they create the
 * account that loadConfig and loadUser write into, and they set the current one that signIn uses.
 * Any reply other than 200 throws.
 */
package com.wellaren.manager;

import com.wellaren.model.forum.ForumAccount;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ConcurrentHashMap;

/** The forum modules' accounts and the session, over HTTP to each module's forum address. Failures throw. */
public class ForumDataStore {
	public String sessionToken;
	public String sessionCookies;
	private final ConfigManager.Config config;
	private final Map<Long, ForumAccount> accounts = new ConcurrentHashMap<Long, ForumAccount>();
	/** The account last got or loaded: the one that signIn signs in. */
	private ForumAccount current;

	public ForumDataStore(ConfigManager.Config config) {
		this.config = config;
	}

	/**
	 * Loads only when the account is missing, so a cached account keeps its config and user; the
	 * result, null for an unconfigured module, becomes current either way.
	 */
	public ForumAccount getAccount(long moduleId) {
		if (!accounts.containsKey(moduleId)) {
			loadAccount(moduleId);
		}
		current = accounts.get(moduleId);
		return current;
	}

	/** Gives the module a fresh account, with no config and no user; false when the module is unknown. */
	public boolean loadAccount(long moduleId) {
		if (!config.forums.containsKey(moduleId)) {
			return false;
		}
		// Replaces any cached account, so its config and user stay null until they are loaded
		// again.
		current = new ForumAccount(moduleId);
		accounts.put(moduleId, current);
		return true;
	}

	public boolean hasSession() {
		return sessionToken != null;
	}

	public void loadConfig(long moduleId) throws IOException, JSONException {
		JSONObject json = read(open(moduleId, "config"));
		ForumAccount.Config forumConfig = new ForumAccount.Config();
		forumConfig.guestMembersAllowed = json.getString("guestMembersAllowed");
		forumConfig.signUpEnabled = json.getString("signUpEnabled");
		forumConfig.guestSearchEnabled = json.getString("guestSearchEnabled");
		forumConfig.messagesEnabled = json.getString("messagesEnabled");
		forumConfig.conversationsEnabled = json.getString("conversationsEnabled");
		forumConfig.restricted = json.getString("restricted");
		// Throws NullPointerException if no account exists yet for the module.
		accounts.get(moduleId).config = forumConfig;
	}

	/** Signs the current account in, keeping the session's token and cookies. */
	public void signIn(String userName, String password) throws IOException, JSONException {
		HttpURLConnection connection = open(current.moduleId, "signin");
		// With output on, HttpURLConnection sends a POST carrying the form body written below.
		connection.setDoOutput(true);
		try (OutputStream out = connection.getOutputStream()) {
			out.write(("username=" + encode(userName) + "&password=" + encode(password)).getBytes("UTF-8"));
		}
		// A refused sign-in throws here, before either session field is touched, so an earlier
		// session is kept.
		JSONObject json = read(connection);
		String cookie = connection.getHeaderField("Set-Cookie");
		// Keeps only the name=value part: "session=abc; Path=/; HttpOnly" becomes "session=abc".
		sessionCookies = cookie == null ? null : cookie.split(";", 2)[0];
		sessionToken = json.getString("token");
	}

	public void loadUser(long moduleId) throws IOException, JSONException {
		JSONObject json = read(open(moduleId, "user"));
		ForumAccount.User user = new ForumAccount.User();
		user.userId = json.getLong("userId");
		user.userName = json.getString("userName");
		user.avatarUrl = json.getString("avatarUrl");
		accounts.get(moduleId).user = user;
	}

	private HttpURLConnection open(long moduleId, String path) throws IOException {
		// The address is used as a prefix, so it must end in a slash for paths such as "user" to
		// follow it. An unknown module gives the text null as the prefix, and the URL constructor
		// throws MalformedURLException.
		HttpURLConnection connection = (HttpURLConnection) new URL(config.forums.get(moduleId) + path).openConnection();
		if (sessionCookies != null) {
			connection.setRequestProperty("Cookie", sessionCookies);
		}
		return connection;
	}

	private static JSONObject read(HttpURLConnection connection) throws IOException, JSONException {
		int code = connection.getResponseCode();
		if (code != HttpURLConnection.HTTP_OK) {
			throw new IOException(connection.getURL() + ": HTTP " + code);
		}
		try (Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8")) {
			return new JSONObject(scanner.useDelimiter("\\A").next());
		}
	}

	private static String encode(String value) throws IOException {
		// A null value is sent as an empty field instead of the text null.
		return value == null ? "" : URLEncoder.encode(value, "UTF-8");
	}
}
