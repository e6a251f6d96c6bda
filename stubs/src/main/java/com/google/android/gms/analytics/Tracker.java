/*
 * Stand-in for Google Analytics' com.google.android.gms.analytics.Tracker (Play services), which
 * no package registry serves here. It has only the member the app calls: send() logs each hit it
 * is given; nothing leaves the device.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class Tracker {
	private static final String TAG = "Tracker";

	public void send(Map<String, String> params) {
		Log.i(TAG, "hit " + new TreeMap<String, String>(params));
	}
}
