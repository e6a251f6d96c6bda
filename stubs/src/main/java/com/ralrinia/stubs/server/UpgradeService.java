/*
 * Stand-in for the upgrade server (UpgradeServerConstants.SERVER_URL): answers an ApkDetail or
 * ApkVerDetail request with the newest version it holds of the package asked for (version name,
 * size in KB, change log and download address) and serves that APK file under /apk/. The APKs
 * are given to it through addApk. Part of StandInServer.
 */
package com.ralrinia.stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class UpgradeService {

	private static class Apk {
		String version;
		File file;
		String log;
	}

	private final Map<String, Apk> mApks = new HashMap<>();

	/** Holds an APK of a package; a package keeps the highest version it was given. */
	public synchronized void addApk(String pkgName, String version, File file, String log) {
		Apk old = mApks.get(pkgName);
		if (old == null || compare(version, old.version) > 0) {
			Apk apk = new Apk();
			apk.version = version;
			apk.file = file;
			apk.log = log;
			mApks.put(pkgName, apk);
		}
	}

	/** Compares dotted version names number by number ("1.10" is above "1.9"). */
	static int compare(String a, String b) {
		String[] x = a.split("\\D+");
		String[] y = b.split("\\D+");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			long p = i < x.length && !x[i].isEmpty() ? Long.parseLong(x[i]) : 0;
			long q = i < y.length && !y[i].isEmpty() ? Long.parseLong(y[i]) : 0;
			if (p != q) {
				return p < q ? -1 : 1;
			}
		}
		return 0;
	}

	final HttpHandler check = new HttpHandler() {
		@Override
		public void handle(HttpExchange ex) throws IOException {
			JsonObject req = StandInServer.readJson(ex);
			String ifid = StandInServer.str(req, "ifid");
			String pkg = null;
			String wanted = null;
			if ("ApkDetail".equals(ifid) && req.has("pkgName") && req.get("pkgName").isJsonArray()
					&& req.getAsJsonArray("pkgName").size() > 0) {
				pkg = req.getAsJsonArray("pkgName").get(0).getAsString();
			} else if ("ApkVerDetail".equals(ifid) && req.has("apkList") && req.get("apkList").isJsonArray()
					&& req.getAsJsonArray("apkList").size() > 0) {
				JsonObject item = req.getAsJsonArray("apkList").get(0).getAsJsonObject();
				pkg = StandInServer.str(item, "pkgName");
				wanted = StandInServer.str(item, "ver");
			}
			Apk apk;
			synchronized (UpgradeService.this) {
				apk = pkg == null ? null : mApks.get(pkg);
			}
			JsonArray its = new JsonArray();
			if (apk != null && (wanted == null || wanted.equals(apk.version))) {
				JsonObject it = new JsonObject();
				it.addProperty("pkgName", pkg);
				it.addProperty("ver", apk.version);
				it.addProperty("size", String.valueOf(apk.file.length() / 1024));
				it.addProperty("log", apk.log);
				it.addProperty("url", "https://" + ex.getRequestHeaders().getFirst("Host") + "/apk/" + pkg
						+ "-" + apk.version + ".apk");
				its.add(it);
			}
			JsonObject answer = StandInServer.err(its.size() > 0 ? "0" : "1");
			JsonObject bd = new JsonObject();
			bd.add("its", its);
			answer.add("bd", bd);
			StandInServer.sendJson(ex, answer);
		}
	};

	final HttpHandler download = new HttpHandler() {
		@Override
		public void handle(HttpExchange ex) throws IOException {
			String name = ex.getRequestURI().getPath().substring("/apk/".length());
			File file = null;
			synchronized (UpgradeService.this) {
				for (Map.Entry<String, Apk> e : mApks.entrySet()) {
					if (name.equals(e.getKey() + "-" + e.getValue().version + ".apk")) {
						file = e.getValue().file;
					}
				}
			}
			if (file == null || !file.isFile()) {
				StandInServer.send(ex, 404, "text/plain", new byte[0]);
				return;
			}
			StandInServer.send(ex, 200, "application/vnd.android.package-archive", Files.readAllBytes(file.toPath()));
		}
	};
}
