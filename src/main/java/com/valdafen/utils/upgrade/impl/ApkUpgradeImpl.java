package com.valdafen.utils.upgrade.impl;

import android.content.Context;
import android.util.Log;

import com.valdafen.utils.upgrade.IDownloadListener;
import com.valdafen.utils.upgrade.manager.UpgradeServerManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Asks the upgrade server for the newest version of this app, keeps what it answers (version
 * name, size in KB, change log, APK address) and downloads that APK to localPath/apkName.apk.
 */
public class ApkUpgradeImpl {

	private static final String TAG = "ApkUpgradeImpl";

	private Context mContext;
	private String mLocalPath;
	private String mApkName;
	private String mBBNum;
	private boolean mDebug = false;

	private String mVersion;
	private String mSize;
	private String mLog;
	private String mApkUrl;

	public ApkUpgradeImpl(Context context, String localPath, String apkName, String bbNum) {
		mContext = context;
		mLocalPath = localPath;
		mApkName = apkName;
		mBBNum = bbNum;
	}

	public void setDebug(boolean debug) {
		mDebug = debug;
	}

	/**
	 * Asks the server about this package and keeps its answer. Returns the newest version name it
	 * holds, or null when it has none or cannot be reached (what was kept before is then kept).
	 * Network: call it off the UI thread.
	 */
	public String checkRemoteVersion() {
		String response = UpgradeServerManager.getInfor(mContext.getPackageName(), mBBNum);
		try {
			JSONObject js = new JSONObject(response);
			JSONArray its = js.getJSONObject("bd").getJSONArray("its");
			if (!"0".equals(js.optString("err")) || its.length() == 0) {
				return null;
			}
			JSONObject it = its.getJSONObject(0);
			mVersion = it.getString("ver");
			mSize = it.optString("size", null);
			mLog = it.optString("log", "");
			mApkUrl = it.getString("url");
			if (mDebug) {
				Log.d(TAG, "remote version " + mVersion + ", " + mSize + " KB, " + mApkUrl);
			}
			return mVersion;
		} catch (Exception e) {
			Log.e(TAG, "no version answer: " + e);
			return null;
		}
	}

	/** The installed version name, or null if the package manager does not know it. */
	public String getLocalVersion() {
		try {
			return mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
		} catch (Exception e) {
			return null;
		}
	}

	/** The version name the server gave at the last check. */
	public String getVersionFormRemote() {
		return mVersion;
	}

	public String getAPKVersion() {
		return mVersion;
	}

	/** Whole KB, as the server gave it; null before a check. */
	public String getAPKsize() {
		return mSize;
	}

	public String getUpdateLog() {
		return mLog;
	}

	/**
	 * Downloads the APK found at the last check on a new thread, reporting each new percent and
	 * 100 once the file is saved, or one exception code.
	 */
	public void update(final IDownloadListener listener) {
		new Thread() {
			@Override
			public void run() {
				download(listener);
			}
		}.start();
	}

	private void download(IDownloadListener listener) {
		if (mApkUrl == null) {
			listener.onDownloadException(IDownloadListener.EXCEPTION_DOWNLOAD);
			return;
		}
		InputStream in;
		long length;
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(mApkUrl).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				listener.onDownloadException(IDownloadListener.EXCEPTION_DOWNLOAD);
				return;
			}
			length = conn.getContentLengthLong();
			in = conn.getInputStream();
		} catch (IOException e) {
			listener.onDownloadException(IDownloadListener.EXCEPTION_NETWORK);
			return;
		}
		File dir = new File(mLocalPath);
		dir.mkdirs();
		File apk = new File(dir, mApkName + ".apk");
		long done = 0;
		int percent = -1;
		int code = 0;
		OutputStream out = null;
		try {
			out = new FileOutputStream(apk);
			byte[] buffer = new byte[8192];
			while (true) {
				int count;
				try {
					count = in.read(buffer);
				} catch (IOException e) {
					code = IDownloadListener.EXCEPTION_NETWORK;
					break;
				}
				if (count < 0) {
					break;
				}
				out.write(buffer, 0, count);
				done += count;
				int now = length > 0 ? (int) (done * 100 / length) : 0;
				if (now != percent && now < 100) {
					percent = now;
					listener.onDownloadSizeChange(percent);
				}
			}
			out.close();
		} catch (IOException e) {
			code = IDownloadListener.EXCEPTION_IO;
		} finally {
			try {
				in.close();
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				// already reported or nothing left to do
			}
		}
		if (code == 0 && length > 0 && done != length) {
			code = IDownloadListener.EXCEPTION_DOWNLOAD;
		}
		if (code != 0) {
			apk.delete();
			listener.onDownloadException(code);
		} else {
			if (mDebug) {
				Log.d(TAG, "saved " + apk + " (" + done + " bytes)");
			}
			listener.onDownloadSizeChange(100);
		}
	}
}
