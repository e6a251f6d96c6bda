/*
 * Stand-in for the app's servers, which can't be had: the data server (data.example, flash
 * configs), the feedback servers (feedback.example:8088, upload.example:8011), the upgrade server
 * (upgrade.example) and the device-number service (service.example). One JDK HttpsServer on the
 * loopback, behind a small CONNECT proxy: the JVM's https.proxyHost / https.proxyPort route the
 * app's host names to it, and each endpoint is told apart by its path. Its certificate, made by the
 * JDK's keytool for those host names when it first starts, is the one this JVM trusts. Everything
 * is kept in memory while it runs.
 */
package com.ralrinia.stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class StandInServer {

	private static SSLContext sTls;
	private final HttpServer mServer;
	private final ServerSocket mProxy;
	private final Set<Socket> mTunnels = ConcurrentHashMap.newKeySet();
	private final ExecutorService mPool = Executors.newFixedThreadPool(4);
	private final ExecutorService mTunnelPool = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "stand-in tunnel");
		t.setDaemon(true);
		return t;
	});
	public final DataService data = new DataService();
	public final FeedbackService feedback = new FeedbackService();
	public final UpgradeService upgrade = new UpgradeService();
	public final StoreService store = new StoreService();
	private String mOldHost;
	private String mOldPort;
	private boolean mProxySet;

	/** Serves on the loopback; port is the proxy's (0: a free one). */
	public StandInServer(int port) throws IOException {
		// the JDK server then answers without waiting on Nagle's algorithm, as a server on the network does
		System.setProperty("sun.net.httpserver.nodelay", "true");
		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls()));
		mServer = server;
		mServer.createContext("/interface/clientService.jsp", data);
		mServer.createContext("/feedback/queryHistory", feedback.history);
		mServer.createContext("/userFeed/addAppIdeaData", feedback.upload);
		mServer.createContext("/interface/upgrade.jsp", upgrade.check);
		mServer.createContext("/apk/", upgrade.download);
		mServer.createContext("/interface/service.jsp", store);
		mServer.createContext("/tvinterface/interface/service.jsp", store);
		mServer.setExecutor(mPool);
		mServer.start();
		mProxy = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		mTunnelPool.execute(() -> {
			try {
				while (true) {
					Socket client = mProxy.accept();
					mTunnelPool.execute(() -> tunnel(client));
				}
			} catch (IOException e) {
				// the proxy was closed by stop
			}
		});
	}

	/** The CONNECT proxy's port. */
	public int getPort() {
		return mProxy.getLocalPort();
	}

	/**
	 * The TLS context of every stand-in server of this JVM, made once: a key pair from the JDK's
	 * keytool (an argument list) for the app's host names, which HttpsURLConnection then trusts.
	 */
	private static synchronized SSLContext tls() throws IOException {
		if (sTls != null) {
			return sTls;
		}
		File store = File.createTempFile("standin", ".p12");
		store.delete();
		char[] pass = UUID.randomUUID().toString().toCharArray();
		try {
			Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
					"-genkeypair", "-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass", new String(pass),
					"-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=data.example",
					"-ext", "SAN=dns:data.example,dns:feedback.example,dns:upload.example,dns:upgrade.example,dns:service.example")
					.redirectErrorStream(true).start();
			String out = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			if (keytool.waitFor() != 0) {
				throw new IOException("keytool: " + out);
			}
			KeyStore keys = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(store)) {
				keys.load(in, pass);
			}
			KeyManagerFactory km = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
			km.init(keys, pass);
			TrustManagerFactory tm = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
			tm.init(keys);
			SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
			tls.init(km.getKeyManagers(), tm.getTrustManagers(), null);
			HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
			sTls = tls;
			return tls;
		} catch (GeneralSecurityException | InterruptedException e) {
			throw new IOException(e);
		} finally {
			store.delete();
		}
	}

	/** One proxied connection: reads the CONNECT request, answers it and pumps bytes to the HttpsServer and back. */
	private void tunnel(Socket client) {
		try (Socket c = client; Socket server = new Socket(InetAddress.getLoopbackAddress(), mServer.getAddress().getPort())) {
			mTunnels.add(c);
			c.setTcpNoDelay(true);
			server.setTcpNoDelay(true);
			InputStream in = c.getInputStream();
			int ends = 0;
			int b;
			while (ends < 4 && (b = in.read()) >= 0) {
				ends = b == '\r' || b == '\n' ? ends + 1 : 0;
			}
			c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			mTunnelPool.execute(() -> pump(server, c));
			pump(c, server);
		} catch (IOException e) {
			// the client or the server went away
		} finally {
			mTunnels.remove(client);
		}
	}

	private static void pump(Socket from, Socket to) {
		try {
			from.getInputStream().transferTo(to.getOutputStream());
			to.shutdownOutput();
		} catch (IOException e) {
			// one side closed
		}
	}

	/** Starts on a free loopback port and points this JVM's HTTPS proxy at it (for tests). */
	public static StandInServer startAsProxy() throws IOException {
		StandInServer server = new StandInServer(0);
		server.mOldHost = System.getProperty("https.proxyHost");
		server.mOldPort = System.getProperty("https.proxyPort");
		server.mProxySet = true;
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(server.getPort()));
		return server;
	}

	/** Stops serving, drops the open tunnels and puts back the proxy settings startAsProxy replaced. */
	public void stop() {
		try {
			mProxy.close();
		} catch (IOException e) {
			// already closed
		}
		for (Socket s : mTunnels) {
			try {
				s.close();
			} catch (IOException e) {
				// already closed
			}
		}
		mServer.stop(0);
		mPool.shutdownNow();
		mTunnelPool.shutdownNow();
		if (mProxySet) {
			restore("https.proxyHost", mOldHost);
			restore("https.proxyPort", mOldPort);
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
