package com.allavan.sciflycam.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.WindowManager;

import java.util.List;
import java.util.Locale;

public class Util {
	private static final String TAG = "Util";

	/** Degrees past the 45-degree midpoint the device must turn before the orientation snaps over. */
	private static final int ORIENTATION_HYSTERESIS = 5;

	/** Mean preview luma below which the ASUS daylight white balance is applied. */
	private static final int LIMIT_BRIGHTNESS = 40;
	/** Mean preview luma above which the ASUS phones need no flash. */
	private static final int TOO_BRIGHTNESS_LIMIT = 150;

	public static boolean isNetworkConnected(ConnectivityManager connectivityManager) {
		if (connectivityManager == null) {
			return false;
		}
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** "zh-CN" or "zh-TW" (the same literals FAQActivity compares with), else language-country. */
	public static String getLanguageEnv() {
		Locale locale = Locale.getDefault();
		String language = locale.getLanguage();
		String country = locale.getCountry();
		if ("zh".equals(language)) {
			if ("CN".equals(country) || "SG".equals(country)) {
				return "zh-CN";
			}
			if ("TW".equals(country) || "HK".equals(country) || "MO".equals(country)) {
				return "zh-TW";
			}
		}
		return language + "-" + country;
	}

	/**
	 * Snaps a sensor orientation (0-359) to 0, 90, 180 or 270. The previous value is kept until
	 * the device has turned more than 45 + ORIENTATION_HYSTERESIS degrees away from it, so the
	 * interface does not flip back and forth near a boundary.
	 */
	public static int roundOrientation(int orientation, int orientationHistory) {
		boolean changeOrientation;
		if (orientationHistory == OrientationEventListener.ORIENTATION_UNKNOWN) {
			changeOrientation = true;
		} else {
			int dist = Math.abs(orientation - orientationHistory);
			dist = Math.min(dist, 360 - dist);
			changeOrientation = dist >= 45 + ORIENTATION_HYSTERESIS;
		}
		if (changeOrientation) {
			return ((orientation + 45) / 90 * 90) % 360;
		}
		return orientationHistory;
	}

	/** The display's rotation in degrees. */
	public static int getDisplayRotation(Activity activity) {
		int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
		switch (rotation) {
		case Surface.ROTATION_90:
			return 90;
		case Surface.ROTATION_180:
			return 180;
		case Surface.ROTATION_270:
			return 270;
		default:
			return 0;
		}
	}

	public static Point getScreenSize(Context context) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Point size = new Point();
		wm.getDefaultDisplay().getSize(size);
		return size;
	}

	/** Ends the background processes of other apps, so the camera starts with more free memory. */
	public static void cleanMemory(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
		if (processes == null) {
			return;
		}
		for (ActivityManager.RunningAppProcessInfo info : processes) {
			if (info.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE
					|| info.pkgList == null) {
				continue;
			}
			for (String pkg : info.pkgList) {
				if (!pkg.equals(context.getPackageName())) {
					Log.d(TAG, "cleanMemory : " + pkg);
					am.killBackgroundProcesses(pkg);
				}
			}
		}
	}

	public static int getLimitBrightness() {
		return LIMIT_BRIGHTNESS;
	}

	public static int getTooBrightnessLimit() {
		return TOO_BRIGHTNESS_LIMIT;
	}

	public static String base64Encode(byte[] data) {
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}
}
