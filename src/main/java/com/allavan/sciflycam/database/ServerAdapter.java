/*
 * Sends this device's camera and configuration data to a remote JSON-over-HTTP service and passes
 * the outcomes to a DeviceDataManager.OnDatabaseListener. Each public request method starts its
 * own worker thread. The thread builds a body with a matching packaging method, POSTs it with
 * 5-second timeouts, reads the reply as one string and parses it into a JSONObject. It then calls
 * one listener method, passing null or failure values when any step throws. The request methods
 * that take a Context store it in mContext, which the packaging methods read for the app version,
 * and searchServer delivers results through mHandler when setHandler has supplied one.
 */
package com.allavan.sciflycam.database;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.allavan.sciflycam.utils.Util;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;
import org.json.JSONTokener;

public class ServerAdapter {
	private final static String TAG = "ServerAdapter";
	/**
	 * May be null: every callback below is guarded, so without a listener requests still run but
	 * their results are only logged.
	 */
	private DeviceDataManager.OnDatabaseListener monDatabaseListener;
	private final String SERVER_URL = "https://data.example/interface/clientService.jsp";
	private final String SERVER_URL_U04 = "https://data.example/f1Interface/clientService.jsp";
	private final String ENCODING = "UTF-8";
	/**
	 * Written by reportServer, reportFlashCount, getUploadRule and UserSelectionReport, then read
	 * on the worker thread through getAppVersionName while packaging. searchServer and
	 * reportDetails leave it as it is.
	 */
	private Context mContext = null;
	/**
	 * Only searchResult reads this; when set, it takes precedence over the listener for delivering
	 * search results.
	 */
	private Handler mHandler = null;

	public ServerAdapter(DeviceDataManager.OnDatabaseListener listener) {
		super();
		monDatabaseListener = listener;
	}

	/**
	 * Asks the server for a configuration newer than the one recorded in data. On success
	 * searchResult updates data and delivers the result. Any failure (network, non-200 status,
	 * unparsable reply or bad "lv") ends in onRequestServerFinish(null, null).
	 */
	public void searchServer(Context context, final DeviceData data) {
		new Thread() {
			@Override
			public void run() {
				// The same thread setup, connection settings and response reading are repeated in
				// each request method below.
				Looper.prepare();
				try {
					URL url = new URL(SERVER_URL);
					// If packaging hit a JSONException this is null, and the toString() below
					// throws NullPointerException, which the outer catch turns into the failure
					// callback.
					JSONStringer jsonStf = SearchPackaging(data);
					String content = jsonStf.toString();

					HttpURLConnection conn = (HttpURLConnection) url
							.openConnection();
					// Both connect and read waits are capped at 5000 ms; a timeout throws and
					// takes the failure path.
					conn.setConnectTimeout(5000);
					conn.setReadTimeout(5000);
					conn.setDoOutput(true);
					conn.setRequestMethod("POST"); // 必须是大写
					conn.setRequestProperty("User-Agent", "Fiddler");
					conn.setRequestProperty("Content-Type", "application/json");
					conn.setRequestProperty("Charset", ENCODING);

					OutputStream outStream = conn.getOutputStream();
					outStream.write(content.getBytes());
					outStream.close();
					if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
						BufferedReader reader = new BufferedReader(
								new InputStreamReader(conn.getInputStream(),
										ENCODING));
						String retData = null;
						String responseData = "";
						// readLine drops line breaks, so a multi-line reply is joined into one
						// string; JSON parsing does not depend on them.
						while ((retData = reader.readLine()) != null) {
							responseData += retData;
						}
						reader.close();
						Log.d(TAG, "responseData = " + responseData);
						try {
							JSONTokener jsonParser = new JSONTokener(
									responseData);
							// The cast assumes the reply's top-level value is an object; a
							// top-level array or plain value throws ClassCastException, which the
							// catch below handles.
							JSONObject js = (JSONObject) jsonParser
									.nextValue();
							// Returning here skips the null callback below, so the listener hears
							// exactly once on success, from searchResult.
							searchResult(data, js);
							return;
						} catch (Exception e) {
							e.printStackTrace();
						}
						reader.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (monDatabaseListener != null) {
					monDatabaseListener.onRequestServerFinish(null, null);
				}
				// Quits the Looper prepared at the start of run(), so loop() returns at once and
				// the thread ends; the early returns above skip these two calls.
				Looper.myLooper().quitSafely();
				Looper.loop();
			}
		}.start();
	}

	/**
	 * Uploads the user's configuration and contact details. onUploadFinish gets 0 when the reply's
	 * "err" is anything but "1", and 1 when "err" is "1" or the status is not 200. It gets -1 on
	 * an exception, a missing "err" or a non-object reply.
	 */
	public void reportServer(Context context, final DeviceData devicedata,
			final ConfigData configdata, final String filePath, final String type) {
		mContext = context;
		new Thread() {
			@Override
			public void run() {
				Looper.prepare();
				try {
					URL url = new URL(SERVER_URL);

					JSONStringer jsonStf = reportPackaging(devicedata,
							configdata, filePath, type);
					String content = jsonStf.toString();

					HttpURLConnection conn = (HttpURLConnection) url
							.openConnection();
					conn.setConnectTimeout(5000);
					conn.setReadTimeout(5000);
					conn.setDoOutput(true);
					conn.setRequestMethod("POST"); // 必须是大写
					conn.setRequestProperty("User-Agent", "Fiddler");
					conn.setRequestProperty("Content-Type", "application/json");
					conn.setRequestProperty("Charset", ENCODING);

					OutputStream outStream = conn.getOutputStream();
					outStream.write(content.getBytes());
					outStream.close();
					// A non-200 status only logs the code here and then falls through to the final
					// onUploadFinish(1, type).
					int code = conn.getResponseCode();
					if (code == HttpURLConnection.HTTP_OK) {
						BufferedReader reader = new BufferedReader(
								new InputStreamReader(conn.getInputStream(),
										ENCODING));
						String retData = null;
						String responseData = "";
						while ((retData = reader.readLine()) != null) {
							responseData += retData;
						}
						reader.close();
						Log.d(TAG, "responseData = " + responseData);
						try {
							JSONTokener jsonParser = new JSONTokener(
									responseData);
							JSONObject js = (JSONObject) jsonParser
									.nextValue();
							// getString throws JSONException when "err" is missing, which leads to
							// the -1 callback below.
							String err = js.getString("err");
							// Example: "err":"0" or "err":"2" both give code 0; only "1" continues
							// to the code-1 callback.
							if (!err.equals("1")) {
								if (monDatabaseListener != null) {
									monDatabaseListener.onUploadFinish(0, type);
								}
								return;
							}
						} catch (JSONException e) {
							e.printStackTrace();
							if (monDatabaseListener != null) {
								monDatabaseListener.onUploadFinish(-1, type);
							}
							return;
						}
						reader.close();
					} else {
						Log.d(TAG, "code = " + code);
					}
				} catch (Exception e) {
					e.printStackTrace();
					if (monDatabaseListener != null) {
						monDatabaseListener.onUploadFinish(-1, type);
					}
					return;
				}
				if (monDatabaseListener != null) {
					monDatabaseListener.onUploadFinish(1, type);
				}
				Looper.myLooper().quitSafely();
				Looper.loop();
			}
		}.start();
	}

	/**
	 * Builds the upload body. The root holds "ns", "nm" and "bd". "bd" holds device info "dt",
	 * user contact "at", "ss", "ty" and a "cvs" array of {"ck": name, "cv": value} pairs. Returns
	 * null if the stringer throws JSONException.
	 */
	private JSONStringer reportPackaging(DeviceData devicedata,
			ConfigData configdata, String filePath, String type) {
		JSONStringer jsonStf = null;
		try {
			jsonStf = new JSONStringer();
			jsonStf.object();
			jsonStf.key("ns").value("AppStore");
			jsonStf.key("nm").value("F1ConfigUpload");
			// Each object()/array() opened from here must be matched by an endObject()/endArray()
			// in the same order, or JSONStringer throws.
			jsonStf.key("bd").object();

			jsonStf.key("dt").object();
			jsonStf.key("mm").value(devicedata.getMobileModel());
			jsonStf.key("hv").value(Build.HARDWARE);
			jsonStf.key("sv").value(Build.VERSION.RELEASE);
			jsonStf.key("cf").value(devicedata.getCameraFlag());
			jsonStf.key("imei").value(DeviceDataManager.IMEI);
			jsonStf.key("os").value(1);
			jsonStf.key("fa").value(devicedata.getManufacturer());
			jsonStf.key("fsv").value(Build.DISPLAY);
			jsonStf.key("av").value(getAppVersionName(mContext));
			// Longitude, latitude and address joined with ';', for example "113.9;22.5;street
			// name".
			jsonStf.key("gps")
					.value(Location.LOCATION_LONGITUDE + ";"
							+ Location.LOCATION_LATITUDE + ";"
							+ Location.LOCATION_ADDRESS);
			jsonStf.endObject();
			jsonStf.key("at").object();
			jsonStf.key("tel").value(configdata.getUserTel());
			jsonStf.key("em").value(configdata.getUserEmail());
			jsonStf.key("desc").value(configdata.getUserDesc());
			jsonStf.endObject();
			jsonStf.key("ss").value(devicedata.getSupportStatus());
			jsonStf.key("ty").value(type);
			jsonStf.key("cvs").array();
			jsonStf.object().key("ck").value("Charger").key("cv")
					.value(configdata.getCharger()).endObject();
			jsonStf.object().key("ck").value("Delta").key("cv")
					.value(configdata.getDelta()).endObject();
			jsonStf.object().key("ck").value("ALS").key("cv")
					.value(configdata.getALS()).endObject();
			// The file's bytes are sent Base64-encoded; a null path or a path to a missing file
			// yields an empty string.
			jsonStf.object().key("ck").value("ConfigBuffer").key("cv")
					.value(getBase64File(filePath)).endObject();
			jsonStf.object().key("ck").value("ISO").key("cv")
					.value(configdata.getISO()).endObject();
			jsonStf.object().key("ck").value("Shutter").key("cv")
					.value(configdata.getShutter()).endObject();
			jsonStf.object().key("ck").value("Resol").key("cv")
					.value(configdata.getResol()).endObject();
			jsonStf.object().key("ck").value("Distance").key("cv")
					.value(configdata.getDistance()).endObject();
			jsonStf.object().key("ck").value("HeadsetOTG").key("cv")
					.value(configdata.getHeadOTG()).endObject();
			jsonStf.object().key("ck").value("Tune").key("cv")
					.value(configdata.getTune()).endObject();
			jsonStf.object().key("ck").value("Brightness").key("cv")
					.value(configdata.getBrightness()).endObject();
			// The stored text is converted to an int, so "120" is sent as 120 and non-numeric text
			// as 0.
			jsonStf.object().key("ck").value("ExposureTime").key("cv")
					.value(StringToInt(configdata.getExposureTime()))
					.endObject();
			jsonStf.object().key("ck").value("Threshold").key("cv")
					.value(configdata.getThreshold()).endObject();
			jsonStf.object().key("ck").value("LED").key("cv")
					.value(configdata.getLED()).endObject();
			jsonStf.object().key("ck").value("Reserved1").key("cv")
					.value(configdata.getReserved1()).endObject();
			jsonStf.object().key("ck").value("Reserved2").key("cv")
					.value(configdata.getReserved2()).endObject();
			jsonStf.object().key("ck").value("Reserved3").key("cv")
					.value(configdata.getReserved3()).endObject();
			jsonStf.object().key("ck").value("Reserved4").key("cv")
					.value(configdata.getReserved4()).endObject();
			// Closes the "cvs" array; the two endObject calls that follow close "bd" and then the
			// root object.
			jsonStf.endArray();
			jsonStf.endObject();
			jsonStf.endObject();
			Log.i(TAG, "jsonTest  = " + jsonStf);
		} catch (JSONException e) {
			e.printStackTrace();
			jsonStf = null;
		}
		return jsonStf;
	}

	/**
	 * Uploads the device's supported resolution and ISO lists. The parsed reply goes to
	 * searchDetailsResult, and any failure calls onSearchDetailsFinish(null).
	 */
	public void reportDetails(final DeviceData devicedata,
			final ConfigData configdata) {
		Log.d(TAG, "reportDetails()...");
		new Thread() {
			@Override
			public void run() {
				Looper.prepare();
				try {
					URL url = new URL(SERVER_URL);

					JSONStringer jsonStf = DevDetailsPackaging(devicedata,
							configdata);
					String content = jsonStf.toString();

					HttpURLConnection conn = (HttpURLConnection) url
							.openConnection();
					conn.setConnectTimeout(5000);
					conn.setReadTimeout(5000);
					conn.setDoOutput(true);
					conn.setRequestMethod("POST"); // 必须是大写
					conn.setRequestProperty("User-Agent", "Fiddler");
					conn.setRequestProperty("Content-Type", "application/json");
					conn.setRequestProperty("Charset", ENCODING);

					OutputStream outStream = conn.getOutputStream();
					outStream.write(content.getBytes());
					outStream.close();
					int code = conn.getResponseCode();
					if (code == HttpURLConnection.HTTP_OK) {
						BufferedReader reader = new BufferedReader(
								new InputStreamReader(conn.getInputStream(),
										ENCODING));
						String retData = null;
						String responseData = "";
						while ((retData = reader.readLine()) != null) {
							responseData += retData;
						}
						reader.close();
						Log.d(TAG, "DetailsResponseData = " + responseData);
						try {
							JSONTokener jsonParser = new JSONTokener(
									responseData);
							JSONObject js = (JSONObject) jsonParser
									.nextValue();
							// Only JSONException is caught here. A ClassCastException from the
							// cast above or a Gson failure inside searchDetailsResult reaches the
							// outer catch, which also ends in the null callback.
							searchDetailsResult(js);
							return;
						} catch (JSONException e) {
							e.printStackTrace();
						}
						reader.close();
					} else {
						Log.d(TAG, "code = " + code);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (monDatabaseListener != null) {
					monDatabaseListener.onSearchDetailsFinish(null);
				}
				Looper.myLooper().quitSafely();
				Looper.loop();
			}
		}.start();
	}

	/**
	 * Body with the "dt" device block plus "Resol" and "ISO" arrays copied element by element in
	 * order; an empty array produces [].
	 */
	private JSONStringer DevDetailsPackaging(DeviceData devicedata,
			ConfigData configdata) {
		JSONStringer jsonStf = null;
		try {
			jsonStf = new JSONStringer();
			jsonStf.object();
			jsonStf.key("ns").value("AppStore");
			jsonStf.key("nm").value("F1DevDetailsUpload");
			jsonStf.key("bd").object();

			jsonStf.key("dt").object();
			jsonStf.key("mm").value(devicedata.getMobileModel());
			jsonStf.key("hv").value(Build.HARDWARE);
			jsonStf.key("sv").value(Build.VERSION.RELEASE);
			jsonStf.key("fsv").value(Build.DISPLAY);
			jsonStf.key("os").value(1);
			jsonStf.key("fa").value(devicedata.getManufacturer());
			jsonStf.key("cf").value(devicedata.getCameraFlag());
			jsonStf.endObject();

			jsonStf.key("Resol").array();
			for (int i = 0; i < configdata.getResolArray().length; i++) {
				jsonStf.value(configdata.getResolArray()[i]);
			}
			jsonStf.endArray();

			jsonStf.key("ISO").array();
			for (int i = 0; i < configdata.getISOArray().length; i++) {
				jsonStf.value(configdata.getISOArray()[i]);
			}
			jsonStf.endArray();
			jsonStf.endObject();

			jsonStf.endObject();
			Log.i(TAG, "jsonTest  = " + jsonStf);
		} catch (JSONException e) {
			e.printStackTrace();
			jsonStf = null;
		}
		return jsonStf;
	}

	/**
	 * Reports a flash count for this device. The listener gets the server's "bd.st" value only
	 * when "err" is "0", and null otherwise.
	 */
	public void reportFlashCount(Context context, final DeviceData devicedata,
			final String time, final String flashcount, final String serial) {
		Log.d(TAG, "reportFlashCount()...");
		mContext = context;
		new Thread() {
			@Override
			public void run() {
				Looper.prepare();
				try {
					URL url = new URL(SERVER_URL);

					JSONStringer jsonStf = FlashCountPackaging(devicedata,
							time, flashcount, serial);
					String content = jsonStf.toString();

					HttpURLConnection conn = (HttpURLConnection) url
							.openConnection();
					conn.setConnectTimeout(5000);
					conn.setReadTimeout(5000);
					conn.setDoOutput(true);
					conn.setRequestMethod("POST"); // 必须是大写
					conn.setRequestProperty("User-Agent", "Fiddler");
					conn.setRequestProperty("Content-Type", "application/json");
					conn.setRequestProperty("Charset", ENCODING);

					OutputStream outStream = conn.getOutputStream();
					outStream.write(content.getBytes());
					outStream.close();
					int code = conn.getResponseCode();
					if (code == HttpURLConnection.HTTP_OK) {
						BufferedReader reader = new BufferedReader(
								new InputStreamReader(conn.getInputStream(),
										ENCODING));
						String retData = null;
						String responseData = "";
						while ((retData = reader.readLine()) != null) {
							responseData += retData;
						}
						reader.close();
						Log.d(TAG, "FlashCountResponseData = " + responseData);
						try {
							JSONTokener jsonParser = new JSONTokener(
									responseData);
							JSONObject js = (JSONObject) jsonParser
									.nextValue();
							String err = js.getString("err");
							// "bd" and "st" are read before "err" is checked, so a reply missing
							// either throws JSONException and ends in the null callback even if
							// "err" is "0".
							JSONObject bd = js.getJSONObject("bd");
							String starttime = bd.getString("st");
							Log.d(TAG, "err = " + err + "    starttime = "
									+ starttime);
							// A non-"0" err falls through to the null callback below.
							if (monDatabaseListener != null
									&& err.equals("0")) {
								monDatabaseListener
										.onReportFlashCountFinash(starttime);
								return;
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						reader.close();
					} else {
						Log.d(TAG, "code = " + code);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (monDatabaseListener != null) {
					monDatabaseListener.onReportFlashCountFinash(null);
				}
				Looper.myLooper().quitSafely();
				Looper.loop();
			}
		}.start();
	}

	/**
	 * Fetches the upload rule. No body is written; the operation is named only in the "ifid" query
	 * parameter. The listener gets type, devUpload and tuneUpload when "err" is "0", and three
	 * nulls otherwise.
	 */
	public void getUploadRule(Context context) {
		Log.d(TAG, "getUploadRule()...");
		mContext = context;
		new Thread() {
			@Override
			public void run() {
				Looper.prepare();
				try {
					URL url = new URL(SERVER_URL + "?ifid=F1UploadRule");

					HttpURLConnection conn = (HttpURLConnection) url
							.openConnection();
					conn.setConnectTimeout(5000);
					conn.setReadTimeout(5000);
					conn.setDoOutput(true);
					conn.setRequestMethod("POST"); // 必须是大写
					conn.setRequestProperty("User-Agent", "Fiddler");
					conn.setRequestProperty("Content-Type", "application/json");
					conn.setRequestProperty("Charset", ENCODING);

					int code = conn.getResponseCode();
					if (code == HttpURLConnection.HTTP_OK) {
						BufferedReader reader = new BufferedReader(
								new InputStreamReader(conn.getInputStream(),
										ENCODING));
						String retData = null;
						String responseData = "";
						while ((retData = reader.readLine()) != null) {
							responseData += retData;
						}
						reader.close();
						Log.d(TAG, "getUploadRuleResponseData = "
								+ responseData);
						try {
							JSONTokener jsonParser = new JSONTokener(
									responseData);
							JSONObject js = (JSONObject) jsonParser
									.nextValue();
							String err = js.getString("err");
							// Any other err value, or a missing field in "bd", leads to the
							// three-null callback at the end.
							if (err.equals("0")) {
								JSONObject bd = js.getJSONObject("bd");
								String type = bd.getString("type");
								String devUpload = bd.getString("devUpload");
								String tuneUpload = bd.getString("tuneUpload");
								if (monDatabaseListener != null) {
									monDatabaseListener.onGetUploadRuleFinish(
											type, devUpload, tuneUpload);
									// This success path quits its Looper itself because it returns
									// before the shared quit at the end of run().
									Looper.myLooper().quitSafely();
									Looper.loop();
									return;
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						reader.close();
					} else {
						Log.d(TAG, "code = " + code);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (monDatabaseListener != null) {
					monDatabaseListener.onGetUploadRuleFinish(null, null, null);
				}
				Looper.myLooper().quitSafely();
				Looper.loop();
			}
		}.start();
	}

	/**
	 * Uploads the model and manufacturer the user picked, plus a Base64 copy of the file at
	 * filePath. The reply's "err" string is passed on unchanged.
	 */
	public void UserSelectionReport(Context context, final String usermod,
			final String userfac, final String filePath) {
		Log.d(TAG, "UserSelectionReport()...");
		mContext = context;
		new Thread() {
			@Override
			public void run() {
				Looper.prepare();
				try {
					URL url = new URL(SERVER_URL);

					JSONStringer jsonStf = UserSelectionPackaging(usermod,
							userfac, filePath);
					String content = jsonStf.toString();

					HttpURLConnection conn = (HttpURLConnection) url
							.openConnection();
					conn.setConnectTimeout(5000);
					conn.setReadTimeout(5000);
					conn.setDoOutput(true);
					conn.setRequestMethod("POST");
					conn.setRequestProperty("User-Agent", "Fiddler");
					conn.setRequestProperty("Content-Type", "application/json");
					conn.setRequestProperty("Charset", ENCODING);

					OutputStream outStream = conn.getOutputStream();
					outStream.write(content.getBytes());
					outStream.close();
					int code = conn.getResponseCode();
					if (code == HttpURLConnection.HTTP_OK) {
						BufferedReader reader = new BufferedReader(
								new InputStreamReader(conn.getInputStream(),
										ENCODING));
						String retData = null;
						String responseData = "";
						while ((retData = reader.readLine()) != null) {
							responseData += retData;
						}
						reader.close();
						Log.d(TAG, "UserSelectionReportResponseData = "
								+ responseData);
						try {
							JSONTokener jsonParser = new JSONTokener(
									responseData);
							JSONObject js = (JSONObject) jsonParser
									.nextValue();
							// Whatever "err" holds is forwarded, so interpreting it is left to the
							// listener.
							String err = js.getString("err");
							if (monDatabaseListener != null) {
								monDatabaseListener
										.onUserSelectionReportFinish(err);
								return;
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						reader.close();
					} else {
						Log.d(TAG, "code = " + code);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (monDatabaseListener != null) {
					// "1" is passed on network, status or parse failure, the same text a server
					// error may return.
					monDatabaseListener.onUserSelectionReportFinish("1");
				}
				Looper.myLooper().quitSafely();
				Looper.loop();
			}
		}.start();
	}

	/**
	 * Unlike the other bodies, model and manufacturer come straight from Build rather than
	 * DeviceData. The user's choices go in "umm" and "ufa", and the file goes in "file" inside
	 * "dt".
	 */
	private JSONStringer UserSelectionPackaging(String usermod,
			String userfac, String filePath) {
		JSONStringer jsonStf = null;
		try {
			jsonStf = new JSONStringer();
			jsonStf.object();
			jsonStf.key("ns").value("AppStore");
			jsonStf.key("nm").value("F1ConfigDevUpload");
			jsonStf.key("bd").object();

			jsonStf.key("dt").object();
			jsonStf.key("mm").value(Build.MODEL);
			jsonStf.key("hv").value(Build.HARDWARE);
			jsonStf.key("sv").value(Build.VERSION.RELEASE);
			jsonStf.key("fsv").value(Build.DISPLAY);
			jsonStf.key("os").value(1);
			jsonStf.key("fa").value(Build.MANUFACTURER);
			jsonStf.key("av").value(getAppVersionName(mContext));
			jsonStf.key("umm").value(usermod);
			jsonStf.key("ufa").value(userfac);
			jsonStf.key("imei").value(DeviceDataManager.IMEI);
			jsonStf.key("gps")
					.value(Location.LOCATION_LONGITUDE + ";"
							+ Location.LOCATION_LATITUDE + ";"
							+ Location.LOCATION_ADDRESS);
			jsonStf.key("file").value(getBase64File(filePath));
			jsonStf.endObject();
			jsonStf.endObject();

			jsonStf.endObject();
			Log.i(TAG, "jsonTest  = " + jsonStf);
		} catch (JSONException e) {
			e.printStackTrace();
			jsonStf = null;
		}
		return jsonStf;
	}

	/**
	 * Flash-count body; the device fields, times and counts sit directly in "bd" with no "dt"
	 * block.
	 */
	private JSONStringer FlashCountPackaging(DeviceData data, String time,
			String flashcount, String serial) {

		JSONStringer jsonStf = null;
		try {
			jsonStf = new JSONStringer();
			jsonStf.object();
			jsonStf.key("ns").value("AppStore");
			jsonStf.key("nm").value("F1DevFlashCountUpload");
			jsonStf.key("bd").object();
			jsonStf.key("mm").value(data.getMobileModel());
			jsonStf.key("hv").value(Build.HARDWARE);
			jsonStf.key("sv").value(Build.VERSION.RELEASE);
			jsonStf.key("fsv").value(Build.DISPLAY);
			jsonStf.key("os").value(1);
			jsonStf.key("fa").value(data.getManufacturer());
			jsonStf.key("cf").value(data.getCameraFlag());
			jsonStf.key("st").value(time);
			jsonStf.key("fc").value(flashcount);
			jsonStf.key("sl").value(serial);
			jsonStf.key("av").value(getAppVersionName(mContext));
			jsonStf.key("gps")
					.value(Location.LOCATION_LONGITUDE + ";"
							+ Location.LOCATION_LATITUDE + ";"
							+ Location.LOCATION_ADDRESS);
			jsonStf.endObject();
			jsonStf.endObject();

			Log.i(TAG, "jsonTest  = " + jsonStf);
		} catch (JSONException e) {
			e.printStackTrace();
			jsonStf = null;
		}
		return jsonStf;
	}

	/**
	 * Search body; "lv" carries the config time the device already has, and the server replies
	 * with its own "lv" in "bd".
	 */
	private JSONStringer SearchPackaging(DeviceData data) {
		JSONStringer jsonStf = null;
		try {
			jsonStf = new JSONStringer();
			jsonStf.object();
			jsonStf.key("ns").value("AppStore");
			jsonStf.key("nm").value("F1ConfigSearch");
			jsonStf.key("bd").object();

			jsonStf.key("dt").object();
			jsonStf.key("mm").value(data.getMobileModel());
			jsonStf.key("hv").value(Build.HARDWARE);
			jsonStf.key("sv").value(Build.VERSION.RELEASE);
			jsonStf.key("fsv").value(Build.DISPLAY);
			jsonStf.key("cf").value(data.getCameraFlag());
			jsonStf.key("ss").value(data.getSupportStatus());
			jsonStf.endObject();
			jsonStf.key("lv").value(data.getConfigTime());
			jsonStf.endObject();

			jsonStf.endObject();
			Log.i(TAG, "jsonTest  = " + jsonStf);
		} catch (JSONException e) {
			e.printStackTrace();
			jsonStf = null;
		}
		return jsonStf;
	}

	/**
	 * Must be called before searchServer's reply arrives for searchResult to use the Handler
	 * instead of the listener.
	 */
	public void setHandler(Handler handler) {
		this.mHandler = handler;
	}

	/**
	 * Maps the reply onto ResultJSON with Gson and hands its config object to the listener.
	 */
	private void searchDetailsResult(JSONObject js) {
		Gson gson = new Gson();
		ResultJSON result = gson.fromJson(js.toString(), ResultJSON.class);
		result.print();
		if (monDatabaseListener != null) {
			monDatabaseListener.onSearchDetailsFinish(result.getconfigObject());
		}
	}

	/**
	 * Records the server's config time in data and delivers the previous time, the new config and
	 * the updated data. A non-numeric "lv" throws NumberFormatException, which searchServer
	 * catches.
	 */
	private void searchResult(DeviceData data, JSONObject js) {
		Gson gson = new Gson();
		ResultJSON result = gson.fromJson(js.toString(), ResultJSON.class);
		Log.d(TAG, "ConfigTime = " + result.bd.lv);
		Log.d(TAG, "ConfigTime = " + Integer.parseInt(result.bd.lv));

		// Read before the overwrite so the Message carries the old value. Example: data holds 5
		// and the server sends "8", so data ends with 8 and "ConfigTime" in the bundle is 5.
		int time = data.getConfigTime();
		data.setConfigTime(Integer.parseInt(result.bd.lv));

		result.print();
		// When a Handler is set, the listener's onRequestServerFinish is not called for a
		// successful search.
		if (mHandler != null) {
			Message msg = new Message();
			Bundle bundle = new Bundle();
			bundle.putInt("ConfigTime", time);
			bundle.putParcelable("ConfigData", result.getconfigObject());
			bundle.putParcelable("DeviceData", data);
			msg.setData(bundle);
			mHandler.sendMessage(msg);
		} else if (monDatabaseListener != null) {
			monDatabaseListener.onRequestServerFinish(data,
					result.getconfigObject());
		}
	}

	/**
	 * Returns the whole file in memory, or null for a null file or on IOException.
	 */
	private static byte[] getBytesFromFile(File f) {
		if (f == null) {
			Log.e(TAG, "helper:the file is null!");
			return null;
		}
		try {
			FileInputStream stream = new FileInputStream(f);
			// Reads in chunks of 1048576 bytes (1 MiB), and the output buffer starts at the same
			// size, so larger files grow it as needed.
			ByteArrayOutputStream out = new ByteArrayOutputStream(1048576);
			byte[] b = new byte[1048576];

			int n;
			while ((n = stream.read(b)) != -1)
				out.write(b, 0, n);

			stream.close();
			out.close();
			return out.toByteArray();
		} catch (IOException e) {
			Log.e(TAG, "helper:get bytes from file process error!");
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns "" for a null path or a path that names no existing file; otherwise it returns the
	 * Base64 text of the file's bytes.
	 */
	private String getBase64File(String filePath) {
		Log.d(TAG, "filePath = " + filePath);
		if (filePath == null || filePath == "") {
			return "";
		} else {
			File file = new File(filePath);
			if (!file.exists()) {
				Log.d(TAG, "file is not exist!!");
				return "";
			} else {
				return Util.base64Encode(getBytesFromFile(file));
			}
		}
	}

	/**
	 * Lenient parse: returns 0 for null or non-numeric input instead of throwing, so "abc" becomes
	 * 0 and "-15" becomes -15.
	 */
	private int StringToInt(String str) {
		int value = 0;
		try {
			value = Integer.valueOf(str);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return value;
	}

	/**
	 * 获取应用的版本名称
	 * 
	 * @param context
	 * @return 成功返回版本名称，失败返回""
	 */
	public static String getAppVersionName(Context context) {
		// Stays "" if any call below throws, for example when context is null.
		String versionName = "";
		try {
			// ---get the package info---
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm
					.getPackageInfo(context.getPackageName(), 0);
			versionName = pi.versionName;
			// A missing or empty versionName is also reported as "".
			if (versionName == null || versionName.length() <= 0) {
				return "";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return versionName;
	}
}
