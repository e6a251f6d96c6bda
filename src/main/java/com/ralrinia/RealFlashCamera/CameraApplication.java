package com.ralrinia.RealFlashCamera;

import android.app.Application;

import com.allavan.sciflycam.utils.PhoneModel;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

/**
 * The manifest's application. It gives the static helpers (CameraPreference, Device) their
 * Context, hands PhoneModel its Context before the first phone check, and keeps one analytics
 * tracker per TrackerName.
 */
public class CameraApplication extends Application {

	public enum TrackerName {
		APP_TRACKER
	}

	private static CameraApplication mInstance;
	private final HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

	@Override
	public void onCreate() {
		super.onCreate();
		mInstance = this;
		PhoneModel.initPhoneModel(this);
	}

	public static CameraApplication getInstance() {
		return mInstance;
	}

	public synchronized Tracker getTracker(TrackerName trackerId) {
		Tracker tracker = mTrackers.get(trackerId);
		if (tracker == null) {
			tracker = new Tracker();
			mTrackers.put(trackerId, tracker);
		}
		return tracker;
	}
}
