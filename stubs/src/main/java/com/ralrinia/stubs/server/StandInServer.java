/*
 * Stand-in for the app's servers, which can't be had: the data server (data.example, flash
 * configs), the feedback servers (feedback.example:8088, upload.example:8011), the upgrade server
 * (upgrade.example) and the device-number service (service.example). One JDK HttpServer on the
 * loopback; the JVM's http.proxyHost / http.proxyPort route the app's host names to it, and each
 * endpoint is told apart by its path. Everything is kept in memory while it runs.
 */
package com.ralrinia.stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StandInServer {

	private final HttpServer mServer;
	private final ExecutorService mPool = Executors.newFixedThreadPool(4);
	public final DataService data = new DataService();
	public final FeedbackService feedback = new FeedbackService();
	public final UpgradeService upgrade = new UpgradeService();
	public final StoreService store = new StoreService();
	private String mOldHost;
	private String mOldPort;
	private boolean mProxySet;

	public StandInServer(int port) throws IOException {
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		mServer.createContext("/interface/clientService.jsp", data);
		mServer.createContext("/feedback/queryHistory", feedback.history);
		mServer.createContext("/userFeed/addAppIdeaData", feedback.upload);
		mServer.createContext("/interface/upgrade.jsp", upgrade.check);
		mServer.createContext("/apk/", upgrade.download);
		mServer.createContext("/interface/service.jsp", store);
		mServer.createContext("/tvinterface/interface/service.jsp", store);
		mServer.setExecutor(mPool);
		mServer.start();
	}

	public int getPort() {
		return mServer.getAddress().getPort();
	}

	/** Starts on a free loopback port and points this JVM's HTTP proxy at it (for tests). */
	public static StandInServer startAsProxy() throws IOException {
		StandInServer server = new StandInServer(0);
		server.mOldHost = System.getProperty("http.proxyHost");
		server.mOldPort = System.getProperty("http.proxyPort");
		server.mProxySet = true;
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
		return server;
	}

	/** Stops serving and puts back the proxy settings startAsProxy replaced. */
	public void stop() {
		mServer.stop(0);
		mPool.shutdownNow();
		if (mProxySet) {
			restore("http.proxyHost", mOldHost);
			restore("http.proxyPort", mOldPort);
		}
	}

	private static void restore(String key, String value) {
		if (value == null) {
			System.clearProperty(key);
		} else {
			System.setProperty(key, value);
		}
	}

	static byte[] readBody(HttpExchange ex) throws IOException {
		InputStream in = ex.getRequestBody();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	/** The request body as a JSON object, or null when it is empty or not an object. */
	static JsonObject readJson(HttpExchange ex) throws IOException {
		try {
			JsonElement e = JsonParser.parseString(new String(readBody(ex), StandardCharsets.UTF_8));
			return e.isJsonObject() ? e.getAsJsonObject() : null;
		} catch (RuntimeException e) {
			return null;
		}
	}

	static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	static void sendJson(HttpExchange ex, JsonObject answer) throws IOException {
		send(ex, 200, "application/json; charset=UTF-8", answer.toString().getBytes(StandardCharsets.UTF_8));
	}

	static JsonObject err(String code) {
		JsonObject o = new JsonObject();
		o.addProperty("err", code);
		return o;
	}

	/** A string member of o, or null when o is null or lacks it. */
	static String str(JsonObject o, String key) {
		if (o == null || !o.has(key) || o.get(key).isJsonNull()) {
			return null;
		}
		JsonElement e = o.get(key);
		return e.isJsonPrimitive() ? e.getAsString() : e.toString();
	}

	static JsonObject obj(JsonObject o, String key) {
		return o != null && o.has(key) && o.get(key).isJsonObject() ? o.getAsJsonObject(key) : null;
	}
}
