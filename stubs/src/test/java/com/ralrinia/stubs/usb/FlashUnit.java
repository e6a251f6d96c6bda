package com.ralrinia.stubs.usb;

// Stands in for the USB OTG flash unit (vendor 0x14CD, product 0x121C), a device that can't be
// had here. It is plugged into the host's UsbManager (Robolectric's) and answers the 8-byte
// reports that com.talvevio.FlashController sends through ShadowFlashUsbConnection.

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;
import android.os.SystemClock;

import com.ralrinia.stubs.camera.ShadowPhoneCamera;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

public class FlashUnit {
	public static final int VENDOR_ID = 0x14CD;
	public static final int PRODUCT_ID = 0x121C;
	/** Time the charger needs to fill the flash capacitor (uptime clock). */
	public static final long CHARGE_TIME_MS = 2000;
	private static final int REG_IC_VERSION = 0x0464;

	private static final Map<String, FlashUnit> sUnits = new HashMap<String, FlashUnit>();
	private static int sBusNumber = 1;

	private final UsbDevice mDevice;
	private final List<String> mFrames = new ArrayList<String>();
	private final Map<Integer, Integer> mRegisters = new HashMap<Integer, Integer>();
	private boolean mPlugged = true;
	private boolean mConnected = false;
	// charger state
	private boolean mChargerOn = false;
	private boolean mCharged = false;
	private long mChargeStart = 0;
	private long mChargeTime = CHARGE_TIME_MS;
	private boolean mFault = false;
	// shot state
	private byte mAdjust = 0;
	private int mShots = 0;
	private int mLastTiming = 0;
	private int mLastPower = 0;
	private boolean mDetecting = false;
	private byte[] mReply = null;
	private int mAmbientLight = AMBIENT_LIGHT;
	// what the unit is and senses: a U05 ROM, dim room light, the phone's LED seen 4 times a shot
	private static final int ROM_ID = 0xA5;
	private static final int AMBIENT_LIGHT = 40;
	private static final int LED_PULSES = 4;

	private FlashUnit(String name) {
		UsbInterface intf = new UsbInterface(0, 0, "flash", 3, 0, 0);
		intf.setEndpoints(new Parcelable[] {new UsbEndpoint(0x81, 3, 8, 10)});
		UsbConfiguration config = new UsbConfiguration(1, "flash", 0x80, 250);
		config.setInterfaces(new Parcelable[] {intf});
		mDevice = new UsbDevice.Builder(name, VENDOR_ID, PRODUCT_ID, 0, 0, 0, "flash", "USB flash", "1.0",
				new UsbConfiguration[] {config}, "0001", false, false, false, false, false)
				.build(new IUsbSerialReader.Stub() {
					@Override
					public String getSerial(String packageName) {
						return "0001";
					}
				});
		mRegisters.put(REG_IC_VERSION, 0x15);
	}

	/** Plugs a new unit into the host: the UsbManager lists it, without permission yet. */
	public static FlashUnit plugIn(Context context) {
		FlashUnit unit = new FlashUnit("/dev/bus/usb/001/" + String.format("%03d", ++sBusNumber));
		synchronized (sUnits) {
			sUnits.put(unit.mDevice.getDeviceName(), unit);
		}
		shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(unit.mDevice, false);
		return unit;
	}

	/** Pulls the unit out: the host drops it and tells the apps, as the system does. */
	public void unplug(Context context) {
		synchronized (this) {
			mPlugged = false;
			mConnected = false;
		}
		shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).removeUsbDevice(mDevice);
		Intent intent = new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED);
		intent.putExtra(UsbManager.EXTRA_DEVICE, mDevice);
		context.sendBroadcast(intent);
	}

	static FlashUnit of(UsbDevice device) {
		synchronized (sUnits) {
			return device == null ? null : sUnits.get(device.getDeviceName());
		}
	}

	static void forgetAll() {
		synchronized (sUnits) {
			sUnits.clear();
		}
	}

	synchronized boolean connect() {
		mConnected = mPlugged;
		return mConnected;
	}

	synchronized void disconnect() {
		mConnected = false;
	}

	/** An output report from the host; returns the bytes taken or -1 when not reachable. */
	synchronized int write(byte[] data, int length) {
		if (!mConnected || data == null || length > 8) {
			return -1;
		}
		byte[] f = new byte[8];
		System.arraycopy(data, 0, f, 0, length);
		StringBuilder sb = new StringBuilder();
		for (byte b : f) {
			sb.append(sb.length() == 0 ? "" : " ").append(String.format("%02X", b & 0xFF));
		}
		mFrames.add(sb.toString());
		updateCharge();
		switch (f[0] & 0xFF) {
		case 0xAA: // setup: charge, charge delta, threshold, trigger; charge 0xFF stops charging
			mChargerOn = (f[1] & 0xFF) != 0xFF;
			if (mChargerOn && !mCharged && mChargeStart == 0) {
				mChargeStart = SystemClock.uptimeMillis();
			} else if (!mChargerOn) {
				mChargeStart = 0;
			}
			break;
		case 0xAB: // timing adjust, signed
			mAdjust = f[1];
			break;
		case 0xA5: // fire: timing and duration little-endian; then recharge
			if (mCharged) {
				mShots++;
				mLastTiming = (f[1] & 0xFF | (f[2] & 0xFF) << 8) + mAdjust;
				mLastPower = f[3] & 0xFF | (f[4] & 0xFF) << 8;
				mCharged = false;
				mChargeStart = mChargerOn ? SystemClock.uptimeMillis() : 0;
				ShadowPhoneCamera.flash(mLastTiming);
			}
			break;
		case 0xB5: // full info: charge status, ambient light, ROM id
			mReply = new byte[8];
			mReply[0] = (byte) ((mCharged ? 0x01 : 0) | (mFault ? 0x02 : 0));
			mReply[2] = (byte) mAmbientLight;
			mReply[7] = (byte) ROM_ID;
			break;
		case 0xD7: // LED-time detection: 0x55 starts, 0xAA reads the count
			if ((f[1] & 0xFF) == 0x55) {
				mDetecting = true;
			} else if ((f[1] & 0xFF) == 0xAA) {
				mReply = new byte[8];
				mReply[0] = (byte) (mDetecting ? LED_PULSES : 0);
				mDetecting = false;
			}
			break;
		case 0xEA: // register read: address, then its value
			int addr = f[1] & 0xFF | (f[2] & 0xFF) << 8;
			Integer value = mRegisters.get(addr);
			mReply = new byte[8];
			mReply[0] = f[1];
			mReply[1] = f[2];
			mReply[2] = (byte) (value == null ? 0 : value & 0xFF);
			mReply[3] = (byte) (value == null ? 0 : value >> 8);
			break;
		case 0xEB: // register write
			mRegisters.put(f[1] & 0xFF | (f[2] & 0xFF) << 8, f[3] & 0xFF | (f[4] & 0xFF) << 8);
			break;
		default:
			break;
		}
		return length;
	}

	/**
	 * An input report to the host: the answer to the last query, read as often as asked until a
	 * new query replaces it (the app polls from several threads at once); -1 (timeout) before any.
	 */
	synchronized int read(byte[] buffer, int length) {
		if (!mConnected || mReply == null) {
			return -1;
		}
		int n = Math.min(length, mReply.length);
		System.arraycopy(mReply, 0, buffer, 0, n);
		return n;
	}

	private void updateCharge() {
		if (mChargerOn && !mCharged && mChargeStart != 0
				&& SystemClock.uptimeMillis() - mChargeStart >= mChargeTime && !mFault) {
			mCharged = true;
			mChargeStart = 0;
		}
	}

	/** Every report the unit has heard, as hex ("AA 0B 30 C0 02 00 00 00"). */
	public synchronized List<String> frames() {
		return new ArrayList<String>(mFrames);
	}

	public synchronized boolean isConnected() {
		return mConnected;
	}

	public synchronized int getShots() {
		return mShots;
	}

	public synchronized int getLastTiming() {
		return mLastTiming;
	}

	public synchronized int getLastPower() {
		return mLastPower;
	}

	/** A broken charging circuit: the unit no longer charges and reports the error bit. */
	public synchronized void setChargeFault(boolean fault) {
		mFault = fault;
	}

	/** The room light the unit senses (0..255), as it reports it in byte 2 of the full info. */
	public synchronized void setAmbientLight(int als) {
		mAmbientLight = als;
	}

	/** A weak battery: filling the capacitor takes this long (uptime clock) instead of CHARGE_TIME_MS. */
	public synchronized void setChargeTime(long ms) {
		mChargeTime = ms;
	}
}
