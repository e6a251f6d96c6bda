/*
 * Stand-in for the device service https://service.example/interface/service.jsp (and its TV path):
 * a StoreInf request with uid 0 or an unknown uid registers a new device under the next number;
 * a known uid has its info updated. Answers {"err":"0","bd":{"uid":N}}. Part of StandInServer.
 */
package com.ralrinia.stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class StoreService implements HttpHandler {

	/** Info kept per device number. */
	public final Map<Long, JsonObject> devices = new HashMap<>();
	private long mNext = 100001;

	@Override
	public synchronized void handle(HttpExchange ex) throws IOException {
		JsonObject req = StandInServer.readJson(ex);
		JsonObject bd = StandInServer.obj(req, "bd");
		if (!"StoreInf".equals(StandInServer.str(req, "nm")) || bd == null) {
			StandInServer.sendJson(ex, StandInServer.err("1"));
			return;
		}
		long uid = bd.has("uid") ? bd.get("uid").getAsLong() : 0;
		JsonObject kept = devices.get(uid);
		if (kept == null) {
			uid = mNext++;
			kept = new JsonObject();
			devices.put(uid, kept);
		}
		for (Map.Entry<String, JsonElement> e : bd.entrySet()) {
			kept.add(e.getKey(), e.getValue());
		}
		kept.addProperty("uid", uid);
		JsonObject answer = StandInServer.err("0");
		JsonObject out = new JsonObject();
		out.addProperty("uid", uid);
		answer.add("bd", out);
		StandInServer.sendJson(ex, answer);
	}
}
