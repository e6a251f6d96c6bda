package com.ralrinia.stubs.usb;

// Stands in for the system's USB permission dialog: requestPermission is answered at once as
// when the user accepts (permission granted, the PendingIntent sent with EXTRA_DEVICE and
// EXTRA_PERMISSION_GRANTED). Registered in robolectric.properties over Robolectric's own shadow.

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowUsbManager;

@Implements(UsbManager.class)
public class ShadowFlashUsbManager extends ShadowUsbManager {

	@Implementation
	protected void requestPermission(UsbDevice device, PendingIntent pi) {
		grantPermission(device);
		Intent result = new Intent();
		result.putExtra(UsbManager.EXTRA_DEVICE, device);
		result.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true);
		try {
			pi.send(RuntimeEnvironment.getApplication(), 0, result);
		} catch (PendingIntent.CanceledException e) {
			e.printStackTrace();
		}
	}

	@Resetter
	public static void reset() {
		ShadowUsbManager.reset();
		FlashUnit.forgetAll();
	}
}
