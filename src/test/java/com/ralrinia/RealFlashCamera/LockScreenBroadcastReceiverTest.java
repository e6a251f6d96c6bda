/*
 * Checks that LockScreenBroadcastReceiver passes screen-off, screen-on and user-present broadcasts
 * to its listener in arrival order, ignores an unrelated action and stops passing anything on once
 * it is unregistered. It also checks that the test application is CameraApplication.
 */
package com.ralrinia.RealFlashCamera;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LockScreenBroadcastReceiverTest {

	/** Screen broadcasts reach the camera screen's listener only while the receiver is registered. */
	@Test
	public void forwardsScreenActionsWhileRegistered() {
		// Each callback appends a token, so one string records both which callbacks ran and in
		// what order.
		final StringBuilder calls = new StringBuilder();
		LockScreenBroadcastReceiver receiver = new LockScreenBroadcastReceiver(
				new LockScreenBroadcastReceiver.LockScreenListener() {
					public void onUserPresent() { calls.append("present;"); }
					public void onScreenOn() { calls.append("on;"); }
					public void onScreenOff() { calls.append("off;"); }
				});
		Application app = RuntimeEnvironment.getApplication();
		receiver.registerScreenActionReceiver(app);
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		// An unrelated action, which must add nothing to the record.
		app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
		// Broadcasts are delivered on the main looper. Idling it before unregistering makes the
		// first four deliveries happen while the receiver is still registered.
		shadowOf(Looper.getMainLooper()).idle();
		receiver.unRegisterScreenActionReceiver(app);
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("off;on;present;", calls.toString());
		assertEquals(CameraApplication.class, app.getClass());
	}
}
