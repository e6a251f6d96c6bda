/*
 * Drives a USB flash over HID class requests. init opens the device and claims interface 0,
 * controlTransfer sends a command as an output report, readResult fetches the reply as an input
 * report, and unInit releases and closes the connection. Both transfer methods fail, with false or
 * -1, until init has succeeded and again after unInit.
 */
package com.talvevio;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

/**
 * Talks to the USB flash through 8-byte HID reports on endpoint 0: a command goes out as an
 * output report (SET_REPORT), a reply comes in as an input report (GET_REPORT).
 */
public class OTGComm implements FlashComm {
	private final static String TAG = "OTGComm";
	private static final int RECIPIENT_INTERFACE = 0x01;
	private static final int HID_GET_REPORT = 0x01;
	private static final int HID_SET_REPORT = 0x09;
	/**
	 * HID wValue holds the report type in its high byte and the report ID in its low byte, so
	 * 0x0100 is input report 0 and 0x0200 is output report 0.
	 */
	private static final int REPORT_INPUT = 0x0100;
	private static final int REPORT_OUTPUT = 0x0200;
	private UsbDeviceConnection mConnection;
	private UsbInterface mInterface;

	@Override
	public boolean init(Context context, Object deviceHandler) {
		if (context == null || !(deviceHandler instanceof UsbDevice)) {
			Log.e(TAG, "init usb flash fault: context == null or deviceHandler is not a UsbDevice");
			return false;
		}
		UsbDevice device = (UsbDevice) deviceHandler;
		UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		if (usbManager == null || device.getInterfaceCount() == 0) {
			return false;
		}
		mConnection = usbManager.openDevice(device);
		if (mConnection == null) {
			Log.e(TAG, "open usb flash fault");
			return false;
		}
		mInterface = device.getInterface(0);
		// Passing true lets the system detach a kernel driver holding the interface; a failed
		// claim closes the connection so init leaves nothing open.
		if (!mConnection.claimInterface(mInterface, true)) {
			Log.e(TAG, "claim usb flash interface fault");
			unInit();
			return false;
		}
		return true;
	}

	@Override
	public boolean unInit() {
		if (mConnection != null) {
			mConnection.releaseInterface(mInterface);
			mConnection.close();
			mConnection = null;
		}
		return true;
	}

	@Override
	public int getDeviceType() {
		return 0;
	}

	@Override
	public int readResult(byte[] buffer, int timeout) {
		if (mConnection == null) {
			return -1;
		}
		// Returns the connection's byte count, or a negative value on error or timeout; the
		// request asks for buffer.length bytes.
		return mConnection.controlTransfer(UsbConstants.USB_DIR_IN | UsbConstants.USB_TYPE_CLASS | RECIPIENT_INTERFACE,
				HID_GET_REPORT, REPORT_INPUT, mInterface.getId(), buffer, buffer.length, timeout);
	}

	@Override
	public boolean controlTransfer(byte[] data, int length, int timeout) {
		if (mConnection == null) {
			return false;
		}
		// Counts as sent only when exactly length bytes went out; a short or failed transfer gives
		// false.
		return length == mConnection.controlTransfer(UsbConstants.USB_DIR_OUT | UsbConstants.USB_TYPE_CLASS | RECIPIENT_INTERFACE,
				HID_SET_REPORT, REPORT_OUTPUT, mInterface.getId(), data, length, timeout);
	}

	@Override
	public boolean transferSinTone(int freq) {
		return false;
	}
}
