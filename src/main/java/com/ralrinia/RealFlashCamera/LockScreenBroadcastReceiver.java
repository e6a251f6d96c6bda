/*
 * Forwards screen-on, screen-off and user-present broadcasts to one listener fixed at
 * construction. registerScreenActionReceiver must run before any arrive, and
 * unRegisterScreenActionReceiver on the same Context stops them.
 */
package com.ralrinia.RealFlashCamera;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

/**
 * Passes the screen on / off / user present broadcasts to a LockScreenListener while it is
 * registered.
 */
public class LockScreenBroadcastReceiver extends BroadcastReceiver {
	private static final String TAG = "LockScreenBroadcastReceiver";

	private final LockScreenListener mListener;

	public LockScreenBroadcastReceiver(LockScreenListener listener) {
		mListener = listener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Log.d(TAG, "onReceive : " + action);
		// A null listener or an intent without an action is dropped after logging, and any action
		// other than the three below is ignored.
		if (mListener == null || action == null) {
			return;
		}
		if (Intent.ACTION_SCREEN_ON.equals(action)) {
			mListener.onScreenOn();
		} else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
			mListener.onScreenOff();
		} else if (Intent.ACTION_USER_PRESENT.equals(action)) {
			mListener.onUserPresent();
		}
	}

	public void registerScreenActionReceiver(Context context) {
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_USER_PRESENT);
		// Screen on and screen off are only delivered to receivers registered at run time like
		// this, not through the manifest.
		context.registerReceiver(this, filter);
	}

	public void unRegisterScreenActionReceiver(Context context) {
		context.unregisterReceiver(this);
	}

	public interface LockScreenListener {
		void onUserPresent();

		void onScreenOn();

		void onScreenOff();
	}
}
