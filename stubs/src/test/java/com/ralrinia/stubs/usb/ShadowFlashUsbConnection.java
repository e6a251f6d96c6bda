package com.ralrinia.stubs.usb;

// Stands in for the USB link to the flash unit: a connection to a FlashUnit's device hands its
// control transfers to the unit (OUT = report to the unit, IN = the unit's reply); other devices
// keep Robolectric's behaviour. Registered in robolectric.properties.

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

@Implements(UsbDeviceConnection.class)
public class ShadowFlashUsbConnection extends ShadowUsbDeviceConnection {
	@RealObject
	private UsbDeviceConnection realConnection;

	private FlashUnit unit() {
		return FlashUnit.of((UsbDevice) ReflectionHelpers.getField(realConnection, "mDevice"));
	}

	@Implementation
	@Override
	protected boolean claimInterface(UsbInterface intf, boolean force) {
		FlashUnit unit = unit();
		return unit != null ? unit.connect() : super.claimInterface(intf, force);
	}

	@Implementation
	@Override
	protected boolean releaseInterface(UsbInterface intf) {
		return unit() != null || super.releaseInterface(intf);
	}

	@Implementation
	protected void close() {
		FlashUnit unit = unit();
		if (unit != null) {
			unit.disconnect();
		}
	}

	@Implementation
	@Override
	protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
		FlashUnit unit = unit();
		if (unit == null) {
			return super.controlTransfer(requestType, request, value, index, buffer, length, timeout);
		}
		return (requestType & UsbConstants.USB_DIR_IN) != 0 ? unit.read(buffer, length) : unit.write(buffer, length);
	}
}
