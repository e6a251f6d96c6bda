package com.allavan.sciflycam.base.crash;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import com.allavan.sciflycam.base.CameraPreference;
import com.ralrinia.RealFlashCamera.CameraApplication;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;

/**
 * What an upload says about the device. Every value is a String, "" when unknown. The device
 * code is the BB number registered for this install, so the feedback history asked for by
 * getBBNumber() finds the uploads of this device.
 */
public class Device {

	private static String nonNull(String value) {
		return value == null ? "" : value;
	}

	/** The number BBNumRegister stores in the ADV preferences, "" before registration. */
	public static String getBBNumber() {
		return nonNull(CameraPreference.getStringValue("CAMERA_PREFRENCES_ADV",
				CameraPreference.getBBNumberPreferenceKey(), null));
	}

	/** This install's Android id. */
	public static String getIfId() {
		CameraApplication app = CameraApplication.getInstance();
		if (app == null) {
			return "";
		}
		return nonNull(Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID));
	}

	public static String getOSVersion() {
		return nonNull(Build.VERSION.RELEASE);
	}

	public static String getSoftVersion(Context context) {
		try {
			return nonNull(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	public static String getDeviceName() {
		return nonNull(Build.MODEL);
	}

	/** Hardware address of the Wi-Fi interface as "aa:bb:cc:dd:ee:ff". */
	public static String getMac() {
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			if (interfaces == null) {
				return "";
			}
			for (NetworkInterface ni : Collections.list(interfaces)) {
				byte[] mac = ni.getHardwareAddress();
				if (mac == null || !ni.getName().equalsIgnoreCase("wlan0")) {
					continue;
				}
				StringBuilder sb = new StringBuilder();
				for (byte b : mac) {
					if (sb.length() > 0) {
						sb.append(':');
					}
					sb.append(String.format("%02x", b & 0xFF));
				}
				return sb.toString();
			}
		} catch (SocketException e) {
			e.printStackTrace();
		}
		return "";
	}

	public static String getDeviceCode() {
		return getBBNumber();
	}

	/** The build's fingerprint: which software the device runs. */
	public static String getTtag() {
		return nonNull(Build.FINGERPRINT);
	}
}
