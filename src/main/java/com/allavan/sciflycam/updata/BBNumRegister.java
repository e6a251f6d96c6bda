package com.allavan.sciflycam.updata;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.allavan.sciflycam.base.CameraPreference;
import com.allavan.sciflycam.utils.Constants;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The device's BB number: registered once with the device service (StoreInf) and kept in the ADV
 * preferences; every later call just hands back the kept number.
 */
public class BBNumRegister {

	private static final String TAG = "BBNumRegister";

	public interface BBNumCallBack {
		void onBBNumGet(String bbNum);
	}

	/**
	 * Registers this device when no number is kept yet, then gives the number to callBack (if
	 * any). Network: call it off the UI thread. Throws when the service can't be reached or
	 * gives no number.
	 */
	public static synchronized void RegisterBBNum(Context context, BBNumCallBack callBack) throws IOException {
		String number = CameraPreference.getStringValue("CAMERA_PREFRENCES_ADV",
				CameraPreference.getBBNumberPreferenceKey(), null);
		if (number == null || number.length() == 0) {
			number = register(context);
			CameraPreference.setStringValue("CAMERA_PREFRENCES_ADV",
					CameraPreference.getBBNumberPreferenceKey(), number);
			Log.d(TAG, "registered BB number " + number);
		}
		if (callBack != null) {
			callBack.onBBNumGet(number);
		}
	}

	private static String register(Context context) throws IOException {
		String content = Constants.GET_STORE_UID + 0
				+ Constants.GET_STORE_INF + escape(Build.MANUFACTURER + " " + Build.MODEL + " Android " + Build.VERSION.RELEASE)
				+ Constants.GET_STORE_DID + deviceId(context)
				+ Constants.GET_STORE_DIN + escape(Build.MODEL)
				+ Constants.GET_STORE_MP + escape(Build.MANUFACTURER)
				+ Constants.GET_STORE_END;
		URL url = new URL(Constants.ISPHONE ? Constants.REQUEST_JSON_URL_PHONE : Constants.REQUEST_JSON_URL_TV);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setConnectTimeout(5000);
		conn.setReadTimeout(5000);
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", "application/json");
		OutputStream out = conn.getOutputStream();
		out.write(content.getBytes("UTF-8"));
		out.close();
		if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
			throw new IOException("StoreInf answered HTTP " + conn.getResponseCode());
		}
		BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
		StringBuilder response = new StringBuilder();
		String line;
		while ((line = reader.readLine()) != null) {
			response.append(line);
		}
		reader.close();
		try {
			JSONObject js = new JSONObject(response.toString());
			if (!"0".equals(js.optString("err"))) {
				throw new IOException("StoreInf refused: " + response);
			}
			return String.valueOf(js.getJSONObject("bd").getLong("uid"));
		} catch (JSONException e) {
			throw new IOException("StoreInf gave no number: " + response);
		}
	}

	/** The IMEI when the phone gives an all-digit one (the request carries it as a number), else 0. */
	private static String deviceId(Context context) {
		String id = null;
		try {
			id = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
		} catch (Exception e) {
			Log.d(TAG, "no device id: " + e);
		}
		return id != null && id.matches("\\d{1,18}") ? id : "0";
	}

	/** The text as it may stand between quotes in JSON. */
	private static String escape(String text) {
		String quoted = JSONObject.quote(text == null ? "" : text);
		return quoted.substring(1, quoted.length() - 1);
	}
}
