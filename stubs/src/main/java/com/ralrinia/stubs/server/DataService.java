/*
 * Stand-in for the data server's https://data.example/interface/clientService.jsp: keeps the flash
 * configs phones report (per phone model) and answers searches, calibration start parameters,
 * manual phone choices, flash counts and the upload rule. Part of StandInServer.
 */
package com.ralrinia.stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class DataService implements HttpHandler {

	/** Served config per model: key to value, and its version (lv). */
	private final Map<String, Map<String, String>> mConfigs = new HashMap<>();
	private final Map<String, Integer> mVersions = new HashMap<>();
	private int mLastVersion;
	/** Every report and manual phone choice received, in order. */
	public final List<JsonObject> reports = new ArrayList<>();
	public final List<JsonObject> selections = new ArrayList<>();
	/** When set, the server is in trouble: every request gets this body, and its name (nm) is kept in troubled. */
	public volatile String trouble;
	public final List<String> troubled = new ArrayList<>();
	/** While set, a search waits for it (20 s at most) before it is answered: a network slower than the phone. */
	public volatile CountDownLatch hold;
	/** What F1UploadRule answers: rule type, shots before a phone choice is sent, uses before a tune is sent. */
	public int ruleType = 1;
	public int devUpload = 20;
	public int tuneUpload = 20;

	@Override
	public synchronized void handle(HttpExchange ex) throws IOException {
		String query = ex.getRequestURI().getQuery();
		if (query != null && query.contains("ifid=F1UploadRule")) {
			StandInServer.readBody(ex);
			JsonObject answer = StandInServer.err("0");
			JsonObject bd = new JsonObject();
			bd.addProperty("type", String.valueOf(ruleType));
			bd.addProperty("devUpload", String.valueOf(devUpload));
			bd.addProperty("tuneUpload", String.valueOf(tuneUpload));
			answer.add("bd", bd);
			StandInServer.sendJson(ex, answer);
			return;
		}
		JsonObject req = StandInServer.readJson(ex);
		String nm = StandInServer.str(req, "nm");
		if (trouble != null) {
			troubled.add(nm);
			StandInServer.send(ex, 200, "application/json; charset=UTF-8", trouble.getBytes(StandardCharsets.UTF_8));
			return;
		}
		JsonObject bd = StandInServer.obj(req, "bd");
		JsonObject answer;
		if (bd == null || nm == null) {
			answer = StandInServer.err("1");
		} else if (nm.equals("F1ConfigSearch")) {
			if (hold != null) {
				try {
					hold.await(20, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
			answer = search(StandInServer.str(StandInServer.obj(bd, "dt"), "mm"));
		} else if (nm.equals("F1ConfigUpload")) {
			answer = upload(bd);
		} else if (nm.equals("F1DevDetailsUpload")) {
			answer = details(bd);
		} else if (nm.equals("F1ConfigDevUpload")) {
			selections.add(bd);
			answer = StandInServer.err("0");
		} else if (nm.equals("F1DevFlashCountUpload")) {
			answer = StandInServer.err("0");
			JsonObject st = new JsonObject();
			st.addProperty("st", StandInServer.str(bd, "st"));
			answer.add("bd", st);
		} else {
			answer = StandInServer.err("1");
		}
		StandInServer.sendJson(ex, answer);
	}

	/** Keeps a supported calibration (ty 1, ss 1) as the model's config under a new, higher version. */
	private JsonObject upload(JsonObject bd) {
		String mm = StandInServer.str(StandInServer.obj(bd, "dt"), "mm");
		if (mm == null || !bd.has("cvs") || !bd.get("cvs").isJsonArray()) {
			return StandInServer.err("1");
		}
		reports.add(bd);
		if ("1".equals(StandInServer.str(bd, "ty")) && "1".equals(StandInServer.str(bd, "ss"))) {
			Map<String, String> config = new LinkedHashMap<>();
			for (JsonElement e : bd.getAsJsonArray("cvs")) {
				String ck = StandInServer.str(e.getAsJsonObject(), "ck");
				if (ck != null && !ck.equals("ConfigBuffer")) {
					config.put(ck, StandInServer.str(e.getAsJsonObject(), "cv"));
				}
			}
			putConfig(mm, config);
		}
		return StandInServer.err("0");
	}

	/** Stores a config for a model; its version is the time in seconds, always above the last one given. */
	public synchronized void putConfig(String model, Map<String, String> config) {
		mLastVersion = Math.max(mLastVersion + 1, (int) (System.currentTimeMillis() / 1000));
		mConfigs.put(model, config);
		mVersions.put(model, mLastVersion);
	}

	private JsonObject search(String mm) {
		Map<String, String> config = mm == null ? null : mConfigs.get(mm);
		JsonObject bd = new JsonObject();
		JsonObject answer = StandInServer.err(config == null ? "1" : "0");
		bd.addProperty("lv", config == null ? "0" : String.valueOf(mVersions.get(mm)));
		if (config != null) {
			bd.add("cvs", cvs(config));
		}
		answer.add("bd", bd);
		return answer;
	}

	/**
	 * Starting parameters for a calibration: those of the model's config when it has one (its
	 * resolution if the phone offers it), else the largest resolution and the lowest ISO the
	 * phone offers (the one its flash shots use), with Shutter 0 (normal mode).
	 */
	private JsonObject details(JsonObject bd) {
		List<String> sizes = list(bd, "Resol");
		List<String> isos = list(bd, "ISO");
		Map<String, String> stored = mConfigs.get(StandInServer.str(StandInServer.obj(bd, "dt"), "mm"));
		Map<String, String> start = new LinkedHashMap<>();
		if (stored != null) {
			String[] res = stored.getOrDefault("Resol", "").split(",");
			String[] shutter = stored.getOrDefault("Shutter", "0").split(",");
			String[] iso = stored.getOrDefault("ISO", "").split(",");
			int i = 0;
			for (int k = 0; k < res.length; k++) {
				if (sizes.contains(res[k])) {
					i = k;
					break;
				}
			}
			start.put("Resol", res[Math.min(i, res.length - 1)]);
			start.put("ISO", iso[Math.min(i, iso.length - 1)]);
			start.put("Shutter", shutter[Math.min(i, shutter.length - 1)]);
		} else {
			String best = null;
			long bestArea = -1;
			for (String s : sizes) {
				String[] wh = s.split("x");
				try {
					long area = Long.parseLong(wh[0].trim()) * Long.parseLong(wh[1].trim());
					if (area > bestArea) {
						bestArea = area;
						best = s;
					}
				} catch (RuntimeException e) {
					// not a WxH size
				}
			}
			List<Integer> numeric = new ArrayList<>();
			for (String s : isos) {
				try {
					numeric.add(Integer.decode(s.trim()));
				} catch (RuntimeException e) {
					// not a number
				}
			}
			numeric.sort(null);
			if (best != null) {
				start.put("Resol", best);
			}
			if (!numeric.isEmpty()) {
				start.put("ISO", String.valueOf(numeric.get(0)));
			}
			start.put("Shutter", "0");
		}
		JsonObject answer = StandInServer.err("0");
		JsonObject out = new JsonObject();
		out.add("cvs", cvs(start));
		answer.add("bd", out);
		return answer;
	}

	private static List<String> list(JsonObject bd, String key) {
		List<String> out = new ArrayList<>();
		if (bd.has(key) && bd.get(key).isJsonArray()) {
			for (JsonElement e : bd.getAsJsonArray(key)) {
				if (!e.isJsonNull()) {
					out.add(e.getAsString());
				}
			}
		}
		return out;
	}

	private static JsonArray cvs(Map<String, String> config) {
		JsonArray out = new JsonArray();
		for (Map.Entry<String, String> e : config.entrySet()) {
			JsonObject cv = new JsonObject();
			cv.addProperty("ck", e.getKey());
			cv.addProperty("cv", e.getValue());
			out.add(cv);
		}
		return out;
	}
}
