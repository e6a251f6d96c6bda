/*
 * Stand-in for the feedback servers: https://upload.example:8011/userFeed/addAppIdeaData keeps each
 * multipart upload (its fields and file), and https://feedback.example:8088/feedback/queryHistory
 * lists a device's uploads (found by their devCode field, the device's number), newest first, a
 * page at a time. Part of StandInServer.
 */
package com.ralrinia.stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FeedbackService {

	/** One stored upload. */
	public static class Upload {
		public final Map<String, String> fields = new HashMap<>();
		public String fileName;
		public byte[] file;
		public String status = "0";
	}

	public final List<Upload> uploads = new ArrayList<>();

	final HttpHandler upload = new HttpHandler() {
		@Override
		public void handle(HttpExchange ex) throws IOException {
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			int b = type == null ? -1 : type.indexOf("boundary=");
			Upload up = b < 0 ? null : parse(StandInServer.readBody(ex), type.substring(b + 9).replace("\"", ""));
			if (up == null || up.file == null) {
				StandInServer.sendJson(ex, StandInServer.err("1"));
				return;
			}
			synchronized (uploads) {
				uploads.add(up);
			}
			StandInServer.sendJson(ex, StandInServer.err("0"));
		}
	};

	final HttpHandler history = new HttpHandler() {
		@Override
		public void handle(HttpExchange ex) throws IOException {
			JsonObject bd = StandInServer.obj(StandInServer.readJson(ex), "bd");
			String user = StandInServer.str(bd, "userID");
			if (user == null) {
				StandInServer.sendJson(ex, StandInServer.err("1"));
				return;
			}
			int index = Math.max(1, bd.has("pageIndex") ? bd.get("pageIndex").getAsInt() : 1);
			int count = Math.max(1, bd.has("pageCount") ? bd.get("pageCount").getAsInt() : 20);
			List<Upload> mine = new ArrayList<>();
			synchronized (uploads) {
				for (int i = uploads.size() - 1; i >= 0; i--) {
					if (user.equals(uploads.get(i).fields.get("devCode"))) {
						mine.add(uploads.get(i));
					}
				}
			}
			JsonArray its = new JsonArray();
			for (int i = (index - 1) * count; i < Math.min(mine.size(), index * count); i++) {
				Upload up = mine.get(i);
				JsonObject it = new JsonObject();
				it.addProperty("submitTime", up.fields.getOrDefault("time", ""));
				it.addProperty("status", up.status);
				it.addProperty("submitContent", up.fields.getOrDefault("text", ""));
				it.addProperty("result", "");
				it.addProperty("processTime", "");
				it.addProperty("publishVersion", up.fields.getOrDefault("softVer", ""));
				it.addProperty("innerVersion", "");
				it.addProperty("mantisID", "");
				its.add(it);
			}
			JsonObject answer = StandInServer.err("0");
			answer.addProperty("msg", "ok");
			answer.addProperty("total", mine.size());
			JsonObject out = new JsonObject();
			out.add("its", its);
			answer.add("bd", out);
			StandInServer.sendJson(ex, answer);
		}
	};

	/** Splits a multipart/form-data body into its text fields and its one file. */
	static Upload parse(byte[] body, String boundary) {
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		Upload up = new Upload();
		int pos = indexOf(body, delim, 0);
		if (pos < 0) {
			return null;
		}
		while (true) {
			int start = pos + delim.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
				return up;
			}
			int next = indexOf(body, delim, start);
			if (next < 0) {
				return null;
			}
			int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			if (headEnd < 0 || headEnd > next) {
				return null;
			}
			String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
			byte[] content = Arrays.copyOfRange(body, headEnd + 4, next - 2);
			String name = attr(head, "name");
			String fileName = attr(head, "filename");
			if (fileName != null) {
				up.fileName = fileName;
				up.file = content;
			} else if (name != null) {
				up.fields.put(name, new String(content, StandardCharsets.UTF_8));
			}
			pos = next;
		}
	}

	private static String attr(String head, String key) {
		int i = head.indexOf("; " + key + "=\"");
		if (i < 0) {
			return null;
		}
		int s = i + key.length() + 4;
		return head.substring(s, head.indexOf('"', s));
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}
}
