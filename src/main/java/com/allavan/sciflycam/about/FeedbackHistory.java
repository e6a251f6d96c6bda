/*
 * Fetches one page of a user's feedback history from a server on a new background thread. A JSON
 * body holding the user ID, the page index and a fixed page size of 120 is POSTed, and the whole
 * response is read and parsed with Gson into HistoryJSON. The resulting list goes to the listener.
 * When any step fails, the listener receives null instead. The listener is always called on the
 * worker thread, so a UI callback must switch threads itself.
 */
package com.allavan.sciflycam.about;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;
import org.json.JSONTokener;

public class FeedbackHistory {
	private static final String TAG = "FeedbackHistory";
	private final String SERVER_URL = "https://feedback.example:8088/feedback/queryHistory"; // 反馈服务器地址
	private final String ENCODING = "UTF-8";
	private OnFeedbackHistoryListener mOnFeedbackHistoryListener; // 回调接口

	public FeedbackHistory(OnFeedbackHistoryListener onFeedbackHistoryListener) {
		mOnFeedbackHistoryListener = onFeedbackHistoryListener;
	}

	/**
	 * The BB number is sent as the userID field and pageIndex is passed through unchanged.
	 */
	public void searchServer(final String BBNumber, final int pageIndex) {
		new Thread() {
			@Override
			public void run() {
				// A Looper is prepared so that code on this thread that needs one, such as a Toast
				// shown by the listener, can run. After a failed query, Looper.loop below runs for
				// the time of a long Toast, then ends.
				Looper.prepare();
				URL url = null;

				try {
					url = new URL(SERVER_URL);
				} catch (MalformedURLException e1) {
					e1.printStackTrace();
				}

				try {
					String content = SearchPackaging(BBNumber, pageIndex).toString();
					/* 建立HTTP Post连线 */
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					// Connecting and reading each time out after 5 seconds, and a timeout lands in
					// the catch below and yields the null callback.
					conn.setConnectTimeout(5000);
					conn.setReadTimeout(5000);
					conn.setDoOutput(true);
					conn.setRequestMethod("POST");
					conn.setRequestProperty("User-Agent", "Fiddler");
					conn.setRequestProperty("Content-Type", "application/json");
					conn.setRequestProperty("Charset", "UTF-8");
					OutputStream os = conn.getOutputStream();

					os.write(content.getBytes());
					os.close();
					// Any status other than 200 skips parsing and falls through to the null
					// callback.
					if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
						BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
						String responseData = "";
						while (true) {
							String retData = in.readLine();
							if (retData == null) {
								break;
							}
							// Lines are joined with no separator, so line breaks are dropped,
							// which does not affect JSON parsing.
							responseData += retData;
						}
						Log.d(TAG, "responseData = " + responseData);

						try {
							JSONTokener jsonParser = new JSONTokener(responseData);
							// A top-level value that is not a JSON object throws
							// ClassCastException here, which the catch turns into the null
							// callback.
							JSONObject js = (JSONObject) jsonParser.nextValue();
							searchResult(js);
							// On success the thread ends here, skipping the null callback and the
							// looper wait.
							return;
						} catch (Exception ex) {
							ex.printStackTrace();
							in.close();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (mOnFeedbackHistoryListener != null) {
					mOnFeedbackHistoryListener.onQueryHistoryFinish(null);
				}
				// On failure the looper runs for 5 seconds and then quits, and Looper.loop blocks
				// until it does.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						Looper.myLooper().quitSafely();
					}
				}, 5000);
				Looper.loop();
			}
		}.start();
	}

	/**
	 * Builds {"bd":{"userID":…,"pageIndex":…,"pageCount":120}}. On a JSONException it returns
	 * null, so the caller's toString throws and the query ends with the null callback.
	 */
	private JSONStringer SearchPackaging(String BBNumber, int pageIndex) {
		JSONStringer jStringer = null;
		try {
			jStringer = new JSONStringer();
			jStringer.object();
			jStringer.key("bd");
			jStringer.object();
			jStringer.key("userID");
			jStringer.value(BBNumber);
			jStringer.key("pageIndex");
			jStringer.value(pageIndex);
			jStringer.key("pageCount");
			jStringer.value(120);
			jStringer.endObject();
			jStringer.endObject();
			Log.i(TAG, "jsonTest  = " + jStringer);
		} catch (JSONException ex) {
			ex.printStackTrace();
			jStringer = null;
		}
		return jStringer;
	}

	private void searchResult(JSONObject js) {
		Log.d("jdoe", "js = " + js.toString());
		Gson gson = new Gson();
		// Gson matches the JSON keys to HistoryJSON's fields by name.
		HistoryJSON result = gson.fromJson(js.toString(), HistoryJSON.class);
		result.print();
		mOnFeedbackHistoryListener.onQueryHistoryFinish(result.getFeedbackHistoryList());
	}

	/**
	 * Receives the parsed list, or null when the query failed.
	 */
	public interface OnFeedbackHistoryListener {
		public void onQueryHistoryFinish(List<FeedbackHistoryItem> list);
	}
}
