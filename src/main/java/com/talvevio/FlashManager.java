/*
 * Drives an external flash reached either over a USB link (OTGComm) or over a link set up with the
 * camera (LightComm). It picks a flash delay timing from a per-phone table and sends setup, adjust
 * and shutter commands through a FlashController built on that FlashComm. One shared instance,
 * made by getInstance, starts an asynchronous table query, registers a broadcast receiver and asks
 * permission for a matching USB device; the receiver then opens the device on a grant and closes
 * it on detach, telling the listener each time. MyOnDatabaseListener fills the U03 and U05 tables
 * and picks the active mConfigData, and open() picks again when a link comes up. Timing lookups
 * walk grouped table columns by ISO, resolution and, in one overload, distance and ALS, and report
 * through onNeednotFlash why no flash will fire.
 */
package com.talvevio;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Camera;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import com.allavan.sciflycam.base.CameraPreference;
import com.allavan.sciflycam.database.ConfigData;
import com.allavan.sciflycam.database.DeviceData;
import com.allavan.sciflycam.database.DeviceDataManager;
import com.allavan.sciflycam.utils.PhoneModel;
import com.allavan.sciflycam.utils.Tools;
import com.allavan.sciflycam.utils.Util;
import com.ralrinia.RealFlashCamera.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Building the instance has side effects: the constructor queries the table, registers the
 * receiver and may request USB permission. Callers share the one instance held in gFlashManager
 * until release() clears it.
 */
public class FlashManager {
	private static final String TAG = "FlashManager";
	private static final boolean DEBUG = false;
	
	/**
	 * requestDevicePermission accepts a device only when its vendor ID equals either vendor
	 * constant and its product ID equals PRODUCT_ID.
	 */
	public static final int VENDOR_ID = 0x14CD;
	public static final int VENDOR_ID_FOR_02A= 0x2b7c;
	public static final int PRODUCT_ID = 0x121C;
	/**
	 * Action of the PendingIntent handed to UsbManager.requestPermission; DeviceReceiver receives
	 * the reply and opens the device when it is granted.
	 */
	public static final String ACTION_USB_PERMISSION = "com.ralrinia.RealFlashCamera.USB_PERMISSION";
	/**
	 * When this broadcast arrives, the receiver clears every table, closes the link and queries
	 * the table again.
	 */
	public static final String ACTION_CLEAN_FLASH_PARA = "com.ralrinia.RealFlashCamera.CLEAN_FLASH_PARA";
	
	//when the als value > ALS_LIMITE and not in expert mode, it is too bright to flash
	private static final int ALS_LIMITE = 100;
	
	/**
	 * Created lazily by getInstance and set back to null only by release(), so the next
	 * getInstance call builds a fresh manager.
	 */
	private static FlashManager gFlashManager     = null;
	/**
	 * Last USB device granted permission; the receiver sets it on a grant and clears it on detach.
	 */
	private static UsbDevice    mDevice           = null;
	
	private Context             mContext          = null;    
	private DeviceReceiver      mDeviceReceiver   = null;
	private FlashController     mFlashController  = null;
	private FlashComm           mFlashComm        = null;
	private UsbManager          mUsbManager       = null;
	
	/**
	 * Records where mConfigData came from. isUploadAdjustTiming reads it, and the USB open() will
	 * not replace a CONFIG_TYPE_CAL table.
	 */
	private int                 mConfigType       = CONFIG_TYPE_NONE;
	/**
	 * Active table read by every timing lookup; isSupportDevice() is true exactly when it is
	 * non-null.
	 */
	private ConfigData          mConfigData       = null;
	/**
	 * Default tables delivered by onNewQueryConfigDataFinish; both open() overloads choose between
	 * them again each time a link comes up.
	 */
	private ConfigData          mConfigDataForU03 = null;
	private ConfigData          mConfigDataForU05 = null;
	private DeviceDataManager 	mDeviceDataManager = null;
	private FlashManagerListener mFlashManagerListener;
	private Camera mCamera = null;
	/**
	 * Reset to false by both open() overloads; set true by a successful USB setup in
	 * setupFlashParameter or by setupOpFlashSuccess; isAvailable() requires it.
	 */
	private boolean mHasSetupFlash = false;
	/**
	 * These three caches hold -1 after each open(). setOpticalFlashParameter compares new values
	 * with them to skip resending parameters that have not changed.
	 */
	private short mCurrentDelayTiming = -1;
	private short mCurrentDistance = -1;
	private short mCurrentAdjustTiming = -1;
	/**
	 * Alarm delays in milliseconds, counted from the last setupOPFlashTimer call: 150 000 ms (2.5
	 * min) before the will-close message and 180 000 ms (3 min) before the close message.
	 */
	private int OP_WILL_CLOSE_TIME = 1000*150;
	private int OP_CLOSE_TIME = 1000*180;
	private AlarmManager mAlarmMgr = null;
	private ALSCaptureQuery mALSCaptureQuery = new ALSCaptureQuery();
	
	
	/**
	 * The codes repeat across groups: 4 is both FLASH_SELECT_PHONE and FLASH_CMD_ERROR, and 1 is
	 * both NOFLASH_TOO_BRIGHT and OPFLASH_SETUP_FAILED. A code's meaning therefore depends on
	 * which callback carries it: onNeednotFlash carries the NOFLASH_* reasons and FLASH_CMD_ERROR,
	 * and onFlashMsg carries the others.
	 */
	public interface FlashManagerListener {
		int NOFLASH_TOO_CLOSE = 0;
		int NOFLASH_TOO_BRIGHT = 1;
		int NOFLASH_PARA_SUPPORT_ISO = 2;
		int NOFLASH_PARA_SUPPORT_REL = 3;
		
		int OPFLASH_SETUP_FAILED = 1;
		int OPFLASH_WILL_CLOSE = 5;
		int OPFLASH_CLOSE = 6;
		
		int FLASH_PARA_MATCH = 2;
		int FLASH_NETWORK_FAILED = 3;
		int FLASH_SELECT_PHONE = 4;
		int FLASH_CMD_ERROR = 4;
		int FLASH_TYPE_ERROR = 7;
		
		/**
		 * The receiver passes 0 to onFlashAttached after a permission grant. It passes 0 to
		 * onFlashDetached on a USB detach and -1 after a parameter clean.
		 */
		public void onFlashAttached(int type);
		public void onFlashDetached(int type);
		public void onFlashMsg(int type);
		public void onNeednotFlash(int reason);
	}
	
	/**
	 * Holds a single listener, replaced by each call. Every call site checks for null, so passing
	 * null silences all callbacks.
	 */
	public void setListener(FlashManagerListener listener) {
		this.mFlashManagerListener = listener;
	}
	
	public static final int CONFIG_TYPE_NONE = 0;
	public static final int CONFIG_TYPE_LOCAL = 1;
	public static final int CONFIG_TYPE_SELECT = 2;
	public static final int CONFIG_TYPE_CAL = 3;
	/**
	 * The order matters: the receiver is registered before findDevice asks for permission, so the
	 * grant broadcast that may follow is caught. The table query only starts here; its result
	 * arrives later through MyOnDatabaseListener.
	 */
	private FlashManager(Context context) {
		mContext     = context;
		mUsbManager  = (UsbManager)context.getSystemService(Context.USB_SERVICE);
		mAlarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		getFlashParameterOfDevice();
		registerIntent();
		findDevice();
	}
	
	/**
	 * The context is used only on the first call; later calls return the existing instance and
	 * ignore the argument.
	 */
	public static FlashManager getInstance(Context context) {
		if (gFlashManager == null) {
			gFlashManager = new FlashManager(context);
		}
		return gFlashManager;
	}
	
	public static boolean isInstance() {
		return gFlashManager != null; 
	}

	/**
	 * When the current link is type 2 it is re-initialised with the new camera; otherwise the
	 * camera is only stored for the no-argument open().
	 */
	public void setCamera(Camera camera) {
		mCamera = camera;
		if (mFlashComm != null && mFlashComm.getDeviceType() == 2) {
			mFlashComm.init(mContext, mCamera);
		}
	}
	
	/**
	 * Returns true when the device matches and a request was sent, not when permission is granted;
	 * the answer arrives later as an ACTION_USB_PERMISSION broadcast.
	 */
	public boolean requestDevicePermission(UsbDevice device) {
		boolean result = false;
		if ( (device.getVendorId() == VENDOR_ID || device.getVendorId() == VENDOR_ID_FOR_02A) && device.getProductId() == PRODUCT_ID) {
            PendingIntent newIntent = PendingIntent.getBroadcast(mContext, 0, new Intent(ACTION_USB_PERMISSION), 0);
            mUsbManager.requestPermission(device, newIntent);
            result = true;
        }
		return result;
	}
	/**
	 * Maps distance to a power level with getLightFlashPower, then maps that power to a duration
	 * in milliseconds. For example, distance 42 gives power 110, which falls in the <=150 band and
	 * yields 5500; distance 10 gives power 20 and yields 2000.
	 */
	public int getOpChargeDuration(short distance){
		int opChargeDuration=5000;
		short flashpower = getLightFlashPower(distance);
		if(flashpower<=50){
			opChargeDuration=2000;
		}else if(flashpower<=90){
			opChargeDuration=4000;
		}else if(flashpower<=150){
			opChargeDuration=5500;
		}else if(flashpower<=350){
			opChargeDuration=6000;
		}else if(flashpower<=1100){
			opChargeDuration=6500;
		}
	 return opChargeDuration;
	}
	/**
	 * Step table in bands of 5: a distance up to 15 (negatives included) gives 20, 33 gives 70,
	 * and anything over 60 gives 1100.
	 */
	public short getLightFlashPower(short distance) {
		short flashPower = 0;
		if (distance <= 15) {
			flashPower = 20;
		} else if (distance <= 20) {
			flashPower = 30;
		} else if (distance <= 25) {
			flashPower = 40;
		} else if (distance <= 30) {
			flashPower = 50;
		} else if (distance <= 35) {
			flashPower = 70;
		} else if (distance <= 40) {
			flashPower = 90;
		} else if (distance <= 45) {
			flashPower = 110;
		} else if (distance <= 50) {
			flashPower = 150;
		} else if (distance <= 55) {
			flashPower = 200;
		} else if (distance <= 60) {
			flashPower = 350;
		} else {
			flashPower = 1100;
		}
		return flashPower;
	}
	/**
	 * Uses one of two step tables, chosen by isU05(), which is false while no controller exists.
	 * For example, gn 28 gives 7 on the first table and 15 on the U05 table; above 40 they give 70
	 * and 110.
	 */
	public short getOTGFlashPower(short gn) {
		short flashPower = 0;
		if(!isU05()){
			if (gn <= 10) {
				flashPower = 2;
			} else if (gn <= 15) {
				flashPower = 3;
			} else if (gn <= 20) {
				flashPower = 4;
			} else if (gn <= 25) {
				flashPower = 5;
			} else if (gn <= 30) {
				flashPower = 7;
			} else if (gn <= 35) {
				flashPower = 10;
			} else if (gn <= 40) {
				flashPower = 15;
			} else{
				flashPower = 70;
			}
		}else{
			if (gn <= 10) {
				flashPower = 2;
			} else if (gn <= 15) {
				flashPower = 3;
			} else if (gn <= 20) {
				flashPower = 5;
			} else if (gn <= 25) {
				flashPower = 9;
			} else if (gn <= 30) {
				flashPower = 15;
			} else if (gn <= 35) {
				flashPower = 20;
			} else if (gn <= 40) {
				flashPower = 35;
			} else{
				flashPower = 110;
			}
		}
		
		return flashPower;
	}
	
	/**
	 * Only computes and stores the timing; nothing is sent to the device. It returns true only
	 * when a controller exists and the lookup yields a nonzero timing, which is kept in
	 * mCurrentDelayTiming for the two-argument beginShutter. Outside expert mode, a distance of 0
	 * reports NOFLASH_TOO_CLOSE; the lookup itself may report other reasons.
	 */
	public boolean checkShutter(short int_ISO,String format_resolution,int ImageBrightValue,short distance,boolean isexpert){
		boolean flag = false;
		if(mFlashController != null){
			if (isexpert || distance != 0) {
				short delayTiming = getFlashDelayTiming(int_ISO, format_resolution, ImageBrightValue,isexpert);
				if(delayTiming != 0){
					mCurrentDelayTiming =  delayTiming;
					flag = true;
				}
			}else{
				if(mFlashManagerListener != null){
					mFlashManagerListener.onNeednotFlash(FlashManagerListener.NOFLASH_TOO_CLOSE);
				}
			}
		}
		return flag;
	}
	
	/**
	 * A successful checkShutter must come first, because the shutter command sends
	 * mCurrentDelayTiming, which open() resets to -1. A failed send reports FLASH_CMD_ERROR
	 * through onNeednotFlash.
	 */
	public boolean beginShutter(short flashPower, byte delayAdjust){
		boolean flag = false;
		if(mFlashController != null){
			if(mFlashComm.getDeviceType() == 2){
				setupOPFlashTimer();
				flag = mFlashController.beginOpticalShutter(false);
			}else{
				// The delay adjust goes out first, then the calling thread sleeps 100 ms before
				// the shutter command, so this call blocks for at least that long.
				mFlashController.sendDelayAdjust(delayAdjust);
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if(!mFlashController.sendShutterCmd(mCurrentDelayTiming,flashPower,false,isU05())){
					Log.e(TAG,"sendShutterCmd to external flash device fault!");
					if(mFlashManagerListener != null){
						mFlashManagerListener.onNeednotFlash(FlashManagerListener.FLASH_CMD_ERROR);
					}
				}else{
					flag = true;
				}
			}
		}else{
			Log.e(TAG,"External flash device not ready!");
		}
		return flag;
	}
	
	/**
	 * Reads the ALS value once and uses it both for the brightness gate and for the table lookup.
	 * Expert mode skips both the brightness and the distance checks; otherwise either check can
	 * return false before any command is sent.
	 */
	public boolean beginShutter(short int_ISO,String format_resolution,short distance,short flashPower,byte delayAdjust,boolean isexpert){
		boolean flag = false;
		if(mFlashController != null){
			byte als= mFlashController.getALS();
			
			if (!isexpert) {
				// als is a signed byte widened to int before masking. Readings from 101 to 127,
				// and every reading with the top bit set, exceed ALS_LIMITE; for example, byte -56
				// becomes 65480.
				if ((0xFFFF & als) > ALS_LIMITE) {
					if(mFlashManagerListener != null){
						mFlashManagerListener.onNeednotFlash(FlashManagerListener.NOFLASH_TOO_BRIGHT);
					}
					return flag;
				}
				
				if (distance == 0) {
					if(mFlashManagerListener != null){
						mFlashManagerListener.onNeednotFlash(FlashManagerListener.NOFLASH_TOO_CLOSE);
					}
					return flag;
				}
			}
			
			short delayTiming = getFlashDelayTiming(als, int_ISO, distance, format_resolution);
			if(delayTiming != 0){
				mCurrentDelayTiming =  delayTiming;
				if (mFlashComm.getDeviceType() == 2) {
					setupOPFlashTimer();
					flag = mFlashController.beginOpticalShutter(false);
				} else {
					
					mFlashController.sendDelayAdjust(delayAdjust);
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					if(!mFlashController.sendShutterCmd(delayTiming,flashPower,false,isU05())){
						Log.e(TAG,"sendShutterCmd to external flash device fault!");
						// On this failure path the toast always shows, because isdebug is true,
						// and no listener callback is made.
						debugMessage("beginFlash error",2000,true);
					}else{
						flag = true;
					}
				}
			}
		}else{
			Log.e(TAG,"External flash device not ready!");
			debugMessage("External flash device not ready",2000,DEBUG);
		}
		return flag;
	}
	
	/**
	 * Only a type-2 link gets setOpticalParameter(true, false); other links and a closed device
	 * are left untouched.
	 */
	public void shutDownOPFlash(){
		if(mFlashComm!= null && mFlashController!= null){
			if(mFlashComm.getDeviceType() == 2){
				mFlashController.setOpticalParameter(true, false);
			}
		}
	}
	
	/**
	 * After this, isSupportDevice() is false until a new query result or a server result sets a
	 * table; mDefaultConfigData is kept.
	 */
	public void clearConfigData() {
		mConfigType = CONFIG_TYPE_NONE;
		mConfigData = null;
		mConfigDataForU03 = null;
		mConfigDataForU05 = null;
	}
	
	/**
	 * The alarms are cancelled first, because closeOPFlashTimer builds its PendingIntents from
	 * mContext, which is cleared just after. Unlike close(), this also unregisters the receiver,
	 * detaches the database listener and drops the shared instance.
	 */
	public void release() {
		closeOPFlashTimer();
		if(mContext != null){
			mContext.unregisterReceiver(mDeviceReceiver);
			mContext = null;
		}
		if(mDeviceDataManager != null){
			mDeviceDataManager.setOnDatabaseListener(null);
			mDeviceDataManager = null;
		}
		if(mFlashController != null){
			mFlashController.release();
			mFlashController = null;
		}
		if(mFlashComm != null){
			mFlashComm.unInit();
			mFlashComm = null;
		}
		gFlashManager = null;
	}
	
	/**
	 * Returns -1 while no link is open.
	 */
	public int getDevType(){
		return mFlashComm != null ? mFlashComm.getDeviceType() : -1;
	}
	
	public boolean isOpen() {
		return mFlashComm != null && mFlashController != null;
	}
	
	public boolean isSupportDevice() {
		return mConfigData != null;
	}

	public boolean isAvailable() {
		return isOpen() && isSupportDevice() && mHasSetupFlash;
	}
	
	/**
	 * Returns -1 when closed and 1 for a type-2 link; only other links ask the controller.
	 */
	public int getChargeStatus(){
		if (!isOpen()) {
			return  -1;
		}
		if (mFlashComm.getDeviceType() == 2 ||mFlashComm == null || mFlashController == null) {
			return 1;
		}
		return mFlashController.getChargeStatus();
	}
	
	/**
	 * Keeps the tables, the listener and the receiver, so a later permission grant can reopen the
	 * device. Only mFlashComm is tested, since both open() overloads set it together with
	 * mFlashController.
	 */
	public void close() {
		Log.d(TAG,"close...");
		closeOPFlashTimer();
		if (mFlashComm != null) {
			mFlashController.release();
			mFlashComm.unInit();
			mFlashComm = null;
			mFlashController = null;
		}
	}
	
	/**
	 * Resends setup with charger byte 255 and the active table's other three bytes. Type-2 links,
	 * a closed device and a missing table do nothing.
	 */
	public void stopCharge() {
		if (!isOpen())
			return;
		if (mFlashComm.getDeviceType() != 2) {
			if (mConfigData != null) {
				mFlashController.sendSetupCmd((byte) 255,
						mConfigData.getDeltaByte(),
						mConfigData.getThresholdByte(),
						mConfigData.getLEDByte());
			}
		}
	}
	
	/**
	 * Reads the ROM flag from the controller, so the answer is false while closed. A query result
	 * that arrives before any open() therefore never selects the U05 table at that time.
	 */
	public boolean isU05() {
		return mFlashController != null ? mFlashController.getRomId() : false;
	}
	
	/**
	 * The receiver closes any earlier link before calling this. The method builds the USB link and
	 * controller, writes two controller settings, waits 50 ms, resets the per-device state,
	 * chooses a table and then sends setup.
	 */
	public void open(UsbDevice device) {
		mFlashComm = new OTGComm();
		mFlashComm.init(mContext, device);
		
		mFlashController = new FlashController();
		mFlashController.create(mFlashComm);
		
		mFlashController.debugWrite(1098, (short) 5);
		mFlashController.setALSMoreAccuracy();
		
		try {
			Thread.sleep(50);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		// Clears per-device state so that isAvailable() and the optical caches do not carry over
		// from a previous device.
		mHasSetupFlash = false;
		mCurrentDelayTiming = -1;
		mCurrentDistance= -1;
		mCurrentAdjustTiming= -1;
		// A calibration of this phone stays in use. Otherwise the U05 table is used only if the
		// controller reports U05, else the U03 table is tried.
		if (isU05() && mConfigType != CONFIG_TYPE_CAL && mConfigDataForU05 != null && !mConfigDataForU05.isEOSSource()) {
			Log.d(TAG,"otg flash attach localConfigdataU05");
			updateConfigData(mConfigDataForU05, CONFIG_TYPE_LOCAL);
		} else if (mConfigType != CONFIG_TYPE_CAL && mConfigDataForU03 != null && !mConfigDataForU03.isEOSSource()) {
			Log.d(TAG,"otg flash attach localConfigdataU03");
			updateConfigData(mConfigDataForU03, CONFIG_TYPE_LOCAL);
		}
		
		// Runs after the table choice so the setup bytes come from the chosen table; with no table
		// it only queues a debug message.
		setupFlashParameter();
	}

	/**
	 * Does nothing without a camera set through setCamera. Unlike the USB open(), it prefers the
	 * U05 table without asking the controller, does not protect a calibration table and sends no
	 * setup, so setupFlashParameter has to be called separately.
	 */
	public void open() {
		if (mCamera == null) {
			return;
		}
		mFlashComm = new LightComm();
		mFlashComm.init(mContext , mCamera);
		
		mFlashController = new FlashController();
		mFlashController.create(mFlashComm);
		
		mHasSetupFlash = false;
		mCurrentDelayTiming = -1;
		mCurrentDistance= -1;
		mCurrentAdjustTiming= -1;
		if (mConfigDataForU05 != null && !mConfigDataForU05.isEOSSource()) {
			Log.d(TAG,"opt flash attach localConfigdataU05");
			updateConfigData(mConfigDataForU05, CONFIG_TYPE_LOCAL);
		} else if (mConfigDataForU03 != null && !mConfigDataForU03.isEOSSource()) {
			Log.d(TAG,"opt flash attach localConfigdataU03");
			updateConfigData(mConfigDataForU03, CONFIG_TYPE_LOCAL);
		}
	}
	
	public short getCurrentDelayTiming(){
		return mCurrentDelayTiming;
	}
	/**
	 * Returns true without sending anything when the device is closed, not type 2, has no table or
	 * the lookup gives timing 0. The lookup passes brightness 0 and expert mode, so the brightness
	 * gate never applies.
	 */
	public boolean setOpFlashInit(short int_ISO,String resolution,short chargeTime){
		boolean flag = true;
		if (isOpen() && mFlashComm.getDeviceType() == 2 && mConfigData != null) {
			short delayTiming = getFlashDelayTiming(int_ISO, resolution,0,true);
			if(delayTiming != 0){
				setupOPFlashTimer();
				// The timing is passed as an unsigned value; for example, short -1 becomes 65535.
				flag = mFlashController.setOpticalParameter(0xFFFF & delayTiming, chargeTime);
			}
		}
		return flag;
	}
	
	/**
	 * With force, a test shot fires: beginOpticalShutter(true), a 2 s sleep on the calling thread,
	 * then enableFlashShot. Without force, the parameters are only committed. An adjust of 0 is
	 * not sent, and the result then stays true.
	 */
	public boolean setOpFlashAdjust(short delayAdjust, boolean force) {
		boolean flag = true;
		if (isOpen() && mFlashComm.getDeviceType() == 2) {
			setupOPFlashTimer();
			
			if (delayAdjust != 0)
				flag = mFlashController.setOpticalAdjust(delayAdjust);
			
			if (force) {
				mFlashController.beginOpticalShutter(true);
				try {
					Thread.sleep(2000);
				} catch (Exception e) {
					e.printStackTrace();
				}
				mFlashController.enableFlashShot();
			} else {
				mFlashController.setOpticalParameter(false, true);
			}
		}
		
		return flag;
	}
	/**
	 * Resends only what changed. A new timing, or preview, resends timing and charge time, then
	 * waits 1.5 s. The same timing with a new distance resends only the charge duration, also with
	 * a 1.5 s wait. For example, timing unchanged, distance 30 to 40, no preview: only
	 * setOpticalDuration is sent. The adjust block then runs when the adjust changed or in
	 * preview, so one call can block about 2.5 s.
	 */
	public boolean setOpticalFlashParameter(short int_ISO, short distance,short delayAdjust,String resolution,short chargeTime,boolean preview) {
		boolean flag = true;
		if (isOpen() && mFlashComm.getDeviceType() == 2 && mConfigData != null) {
			// Distance takes no part in the lookup; it is used only to decide whether the charge
			// time must be resent.
			short delayTiming = getFlashDelayTiming(int_ISO, resolution,0,true);
			if(delayTiming == 0){
				return flag;
			}
			if(!(mCurrentDelayTiming == delayTiming) || preview){
				setupOPFlashTimer();
				flag = mFlashController.setOpticalParameter(0xFFFF & delayTiming, chargeTime);
				mFlashController.setOpticalParameter(false, true);
				mCurrentDelayTiming = delayTiming;
				mCurrentDistance = distance;
				try {
					Thread.sleep(1500);		
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else{
				if(!(mCurrentDistance == distance)){
					setupOPFlashTimer();
					flag = mFlashController.setOpticalDuration(chargeTime);
					mCurrentDelayTiming = delayTiming;
					mCurrentDistance = distance;
					try {
						Thread.sleep(1500);		
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			// The adjust step is skipped when an earlier send in this call failed.
			if((!(mCurrentAdjustTiming == delayAdjust) || preview)&& flag){
				setupOPFlashTimer();
				// In preview an adjust of 0 is not sent, yet the preview shot still fires.
				if (delayAdjust != 0 || !preview)
					flag = mFlashController.setOpticalAdjust(delayAdjust);
				mCurrentAdjustTiming = delayAdjust;
				if(preview){
					mFlashController.beginOpticalShutter(true);
					try {
						Thread.sleep(1000);		
					} catch (Exception e) {
						e.printStackTrace();
					}
					mFlashController.enableFlashShot();
				}else{
					mFlashController.setOpticalParameter(false, true);
				}	
			}
		}
		return flag;
	}
	
	/**
	 * Builds PendingIntents with the same actions and request code 0 as setupOPFlashTimer, so the
	 * cancel calls match the alarms that were set.
	 */
	public  void closeOPFlashTimer(){
		Intent intent = new Intent("com.ralrinia.RealFlashCamera.TIME_CLOCK_WILL_CLOSE");
		Intent intent2 = new Intent("com.ralrinia.RealFlashCamera.TIME_CLOCK_CLOSE");
		PendingIntent sender = PendingIntent.getBroadcast(mContext,0,intent,PendingIntent.FLAG_UPDATE_CURRENT );
		PendingIntent senderCLOSE = PendingIntent.getBroadcast(mContext,0,intent2,PendingIntent.FLAG_UPDATE_CURRENT );
		if(mAlarmMgr != null){
			mAlarmMgr.cancel(sender);
			mAlarmMgr.cancel(senderCLOSE);
		}
	}
	/**
	 * Cancels before setting, so each call restarts both countdowns from now. ELAPSED_REALTIME
	 * alarms do not wake a sleeping device; they are delivered once it wakes.
	 */
	public void setupOPFlashTimer(){
		closeOPFlashTimer();
		Intent intent = new Intent("com.ralrinia.RealFlashCamera.TIME_CLOCK_WILL_CLOSE");
		Intent intent2 = new Intent("com.ralrinia.RealFlashCamera.TIME_CLOCK_CLOSE");
		PendingIntent sender = PendingIntent.getBroadcast(mContext,0,intent,PendingIntent.FLAG_UPDATE_CURRENT );
		PendingIntent senderCLOSE = PendingIntent.getBroadcast(mContext,0,intent2,PendingIntent.FLAG_UPDATE_CURRENT );
		if(mAlarmMgr != null){
			mAlarmMgr.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + OP_WILL_CLOSE_TIME, sender);
			mAlarmMgr.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + OP_CLOSE_TIME, senderCLOSE);
		}
	}
	public  int getALS(){
		
		// The ALS byte is read unsigned, 0..255. The result is 0 when the device is closed and for
		// device type 2.
		// close() may clear the fields on the main thread meanwhile, so they are read once.
		FlashComm comm = mFlashComm;
		FlashController controller = mFlashController;
		return comm != null && controller != null && comm.getDeviceType() != 2 ? 0xFF & controller.getALS() : 0;
	}

	/**
	 * Polls getALS every 100 ms on its own thread and keeps the highest value seen. Calls must
	 * pair: startALSCapture, then stopALSCapture to read the peak and reset it.
	 */
	private class ALSCaptureQuery implements Runnable{
		
		private final int CAPTURE_RATE = 100;
		private volatile boolean mStartALSCapture = false;
		private Thread mLocalThread = null;
		/**
		 * Written only by the worker thread; stopALSCapture reads it after join(), which makes the
		 * worker's last write visible.
		 */
		private int mCaptureALSMax = 0;
		
		public void startALSCapture(){
			// The flag is raised before the thread starts so the run loop does not exit at once.
			mStartALSCapture = true;
			mLocalThread = new Thread(this);
			try {
				mLocalThread.start();
			} catch (IllegalThreadStateException e1) {
				e1.printStackTrace();
			}
		}
		
		/**
		 * interrupt() wakes the worker from its sleep, the loop sees the lowered flag and ends,
		 * and join() waits for it. The peak is returned and reset to 0; if no capture ever
		 * started, the result is 0.
		 */
		public int stopALSCapture(){
			mStartALSCapture = false;
			if(mLocalThread != null){
				try {
					mLocalThread.interrupt();
					mLocalThread.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
					mLocalThread.interrupt();
				}
			}
			int tempCaptureALSMax = mCaptureALSMax;
			mCaptureALSMax = 0;
			return tempCaptureALSMax;
		}
		@Override
		public void run() {
			int currentALS = 0;
			while(mStartALSCapture){
				currentALS = getALS();
				if(currentALS > mCaptureALSMax){
					mCaptureALSMax = currentALS;
				}
				
				try {
					Thread.sleep(CAPTURE_RATE);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	public void startALSCapture(){
		if(mALSCaptureQuery != null){
			mALSCaptureQuery.startALSCapture();
		}
	}
	
	public int stopALSCapture(){
		return mALSCaptureQuery != null ? mALSCaptureQuery.stopALSCapture() : 0;
	}
	
	/**
	 * Needed for type-2 links, because setupFlashParameter sets mHasSetupFlash only on its USB
	 * branch.
	 */
	public void setupOpFlashSuccess(){
		mHasSetupFlash = true;
	}
	
	
	/**
	 * Requires an open device and a table. A type-2 link gets the optical parameters with red-eye
	 * off, and a failure is reported as OPFLASH_SETUP_FAILED. Other links get the setup command,
	 * which sets mHasSetupFlash on success; after a 50 ms pause the controller is sent value 10 or
	 * 11, chosen from the charger byte.
	 */
	public void setupFlashParameter() {
		if (isOpen() && isSupportDevice()) {
			if (mFlashComm != null && mFlashComm.getDeviceType() == 2) {
				byte bIsEnableRedEye = 0;
				if(!mFlashController.setOpticalParameter(bIsEnableRedEye, 
						mConfigData.getDeltaByte(),
						mConfigData.getThresholdByte(),
						mConfigData.getLEDByte())) {
					if (mFlashManagerListener != null) {
						mFlashManagerListener.onFlashMsg(FlashManagerListener.OPFLASH_SETUP_FAILED);
					}
				}
				debugMessage("LIGHT_COMM setup",2000,DEBUG);
			} else {
				if (mFlashController.sendSetupCmd(mConfigData.getChargerByte(),
						mConfigData.getDeltaByte(),
						mConfigData.getThresholdByte(),
						mConfigData.getLEDByte())) {
					mHasSetupFlash = true;
					debugMessage("OTG_COMM setup",2000,DEBUG);
				} else {
					Log.d(TAG,"otg setup failed");
				}
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				short data  = 0;
				// The charger byte is masked to 0..255: exactly 0xFF selects 10, and any other
				// value selects 11.
				if ((0xFF & mConfigData.getChargerByte()) == 0xff) {
					data = 10;
				} else {
					data = 11;
				}
				mFlashController.debugWrite(1100, data);
			}
		}else{
			debugMessage("mConfigData is null",2000,DEBUG);
		}
	}
	
	public boolean sendCommand(byte[] cmdData) {
		return mFlashController != null ? mFlashController.sendCommand(cmdData) : false;
	}
	
	/**
	 * Stops at the first device for which permission is requested; the order follows the HashMap's
	 * values and is not defined.
	 */
	public void findDevice() {
		HashMap<String, UsbDevice> usbDevList = mUsbManager.getDeviceList();
		Iterator<UsbDevice> deviceIterator = usbDevList.values().iterator();
		while (deviceIterator.hasNext()) {
			UsbDevice device = deviceIterator.next();
			if (requestDevicePermission(device)) {
				break;
			}
		}
	}
	
	
	/**
	 * The listener is attached before the query starts, so the asynchronous result reaches
	 * onNewQueryConfigDataFinish.
	 */
	private void getFlashParameterOfDevice(){
		mDeviceDataManager = new DeviceDataManager(mContext);
		mDeviceDataManager.setOnDatabaseListener(new MyOnDatabaseListener());
		mDeviceDataManager.newQueryConfigData(PhoneModel.PhoneModel, PhoneModel.PhoneManuF);
		debugMessage("PhoneManuF:"+PhoneModel.PhoneManuF+" PhoneModel:"+PhoneModel.PhoneModel,2000,DEBUG);
	}

	private void registerIntent() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		filter.addAction(Intent.ACTION_HEADSET_PLUG);
		filter.addAction(ACTION_USB_PERMISSION);
		filter.addAction(ACTION_CLEAN_FLASH_PARA);
		filter.addAction("com.ralrinia.RealFlashCamera.TIME_CLOCK_WILL_CLOSE");
		filter.addAction("com.ralrinia.RealFlashCamera.TIME_CLOCK_CLOSE");
		mDeviceReceiver = new DeviceReceiver();
		mContext.registerReceiver(mDeviceReceiver, filter);
	}
	
	/**
	 * Each action is tested on its own, one after another; the synchronized blocks lock this
	 * receiver object.
	 */
	public class DeviceReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
				debugMessage("mic plug in/out",2000,DEBUG);
			}
			
			if (intent.getAction().equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {
				synchronized (this) {
					debugMessage("ACTION_USB_DEVICE_DETACHED ",2000,DEBUG);
					FlashManager.getInstance(context).close();
					FlashManager.setDevice(null);
					if (mFlashManagerListener != null) {
						mFlashManagerListener.onFlashDetached(0);
					}
				}
			}
			
			if (intent.getAction().equals(ACTION_USB_PERMISSION)) {
				synchronized (this) {
					UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
					if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
						if(device != null){
							debugMessage("ACTION_USB_DEVICE_ATTACHED " + device.toString(),2000,DEBUG);
							// Closes any open link before opening the newly granted device, so
							// only one link is held at a time.
							FlashManager.getInstance(context).close();
							FlashManager.getInstance(context).open(device);
							FlashManager.setDevice(device);
							if (mFlashManagerListener != null) {
								mFlashManagerListener.onFlashAttached(0);
							}
						}
					} else {
						debugMessage(" permission denied for device ",2000,DEBUG);
					}
				}
			}
			
			// Clears the tables before closing, so the new query starts with nothing selected; the
			// listener is then told with detach code -1.
			if (intent.getAction().equals(ACTION_CLEAN_FLASH_PARA)) {
				synchronized (this) {
					clearConfigData();
					close();
					newQueryConfigData(PhoneModel.PhoneModel,PhoneModel.PhoneManuF);//重新获取闪光灯参数
					if (mFlashManagerListener != null) {
						mFlashManagerListener.onFlashDetached(-1);
					}
				}
			}
			
			if(intent.getAction().equalsIgnoreCase("com.ralrinia.RealFlashCamera.TIME_CLOCK_WILL_CLOSE")){
				if(mFlashManagerListener != null){
					mFlashManagerListener.onFlashMsg(FlashManagerListener.OPFLASH_WILL_CLOSE);
				}
			}
			
			if(intent.getAction().equalsIgnoreCase("com.ralrinia.RealFlashCamera.TIME_CLOCK_CLOSE")){
				if(mFlashManagerListener != null){
					mFlashManagerListener.onFlashMsg(FlashManagerListener.OPFLASH_CLOSE);
				}
			}
		}
	}
	
	/**
	 * Describes a half-open range from mStartIndex to mEndIndex; -1 means unset.
	 */
	private class FindIndex {
		public int mStartIndex;
		public int mEndIndex;
		public boolean mIsFound;
		
		public FindIndex() {
			mStartIndex = -1;
			mEndIndex = -1;
			mIsFound = false;
		}
	}
	
	/**
	 * Finds the first run of equal values within start..end and assumes equal values sit next to
	 * each other. For example, {100,100,200,200,200,400} searched for 200 over 0..6 gives start 2
	 * and end 5. Only the first run counts. When nothing matches, start stays -1, end becomes end
	 * and mIsFound is false.
	 */
	private FindIndex findIndexFromArray(short[] valueArray, short findValue, int start, int end) {
		FindIndex findIndex = new FindIndex();
		for (int i = start; i < end; i++) {
			if (findIndex.mStartIndex == -1) {
				if (valueArray[i] == findValue) {
					findIndex.mStartIndex = i;
				}
				continue;
			} else {
				if (valueArray[i] != findValue) {
					findIndex.mEndIndex = i;
					break;
				}
			}
		}
		
		// mEndIndex is always set by this point, so mIsFound ends up true exactly when a start was
		// found.
		if (findIndex.mEndIndex == -1) {
			findIndex.mEndIndex = end;
		}
		
		if (findIndex.mStartIndex != -1 && findIndex.mEndIndex != -1) {
			findIndex.mIsFound = true;
		}
		
		return findIndex;
	}
	
	// valueArray中的值必须是有序的,从大到小或者从小到大遍历
	private FindIndex findIndexWithMiniDiff(short[] valueArray, short findValue, int start, int end) {
		// Picks the value closest to findValue, keeping the first one on a tie, then returns the
		// run holding it. For example, distances {20,20,40,40} searched for 28 give differences 8
		// and 12, so the range is 0..2. An empty range leaves diff at 0 and is not found.
		int absMinDiff = 0x40000000; // 足够大的初始值
		int diff = 0;
		for (int i = start; i < end; i++) {
			if (absMinDiff > Math.abs(valueArray[i] - findValue)) {
				absMinDiff = Math.abs(valueArray[i] - findValue);
				diff = valueArray[i] - findValue;
			}
		}
		return findIndexFromArray(valueArray, (short)(findValue + diff), start, end);
	}
	
	/**
	 * Matches ignore case, and an "all" row also matches. If "all" comes before any exact match,
	 * the range runs from that row to end. For example, {"1920x1080","ALL"} searched for "640x480"
	 * gives the range 1..2. After a match, the run ends at the first row that differs.
	 */
	private FindIndex findStringFromArray(String[] stringValues, String findValue,int start, int end) {
		FindIndex findIndex = new FindIndex();
		for (int i = start; i < end; i++) {
			if (findIndex.mStartIndex == -1) {
				if (stringValues[i].equalsIgnoreCase(findValue)) { //忽略大小写
					findIndex.mStartIndex = i;
				}
				if (stringValues[i].equalsIgnoreCase("all")) {
					findIndex.mStartIndex = i;
					break;
				}
			} else {
				if (!stringValues[i].equalsIgnoreCase(findValue)) {
					findIndex.mEndIndex = i;
					break;
				}
			}
		}
		
		if (findIndex.mEndIndex == -1) {
			findIndex.mEndIndex = end;
		}
		
		if (findIndex.mStartIndex != -1 && findIndex.mEndIndex != -1) {
			findIndex.mIsFound = true;
		}
		
		return findIndex;
	}
	
	/**
	 * Any "ALL" entry returns {"ALL"} at once. Otherwise the TreeSet yields unique entries in
	 * string order, so "1280x720" comes before "640x480". Returns null without a table or with an
	 * empty list.
	 */
	public String[] getSupportResolution() {
		if (mConfigData != null) {
			Set<String> supportResolution = new TreeSet<String>();
			String[] resolutionArray = mConfigData.getResolArray();
			String[] support = {"ALL"};
			for (int i = 0; i < resolutionArray.length; i++) {
				if(support[0].equalsIgnoreCase(resolutionArray[i])) {
					return support;
				}
				supportResolution.add(resolutionArray[i]);
			}
			
			if (supportResolution != null && supportResolution.size() != 0) {
				try {
					support = new String[supportResolution.size()];
					return supportResolution.toArray(support);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}
	
	/**
	 * ISO values become strings sorted as text, for example "100", "1600", "200". Returns null
	 * without a table or with an empty list.
	 */
	public String[] getSupportISO() {
		if (mConfigData != null) {
			Set<String> supportISO = new TreeSet<String>();
			short[] ISOArray = mConfigData.getISOShortArray();
			for (int i = 0; i < ISOArray.length; i++) {
				supportISO.add(ISOArray[i]+"");
			}
			
			if (supportISO != null && supportISO.size() != 0) {
				try {
					String[] support = new String[supportISO.size()];
					return supportISO.toArray(support);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}
	
	/**
	 * Sets the four adjust values to 0 under the keys for the current resolution of camera 0,
	 * falling back to the default scale key when none is stored.
	 */
	public void cleanFlashParam(){
		
		String resolutionKey = CameraPreference.getStringValue(
				"CAMERA_PREFRENCES_ADV",
				CameraPreference.getResolutionPreferenceKey(0),
				CameraPreference.IMAGE_SCALE_DEFAULT);
		
		CameraPreference.setIntValue(
				"CAMERA_PREFRENCES_ADV",
				CameraPreference.getExternalFlashAdjustKey(resolutionKey),
				0);
		
		CameraPreference.setIntValue(
				"CAMERA_PREFRENCES_ADV",
				CameraPreference.getAdjustTimingNumPreferenceKey(resolutionKey),
				0);
		
		CameraPreference.setIntValue(
				"CAMERA_PREFRENCES_ADV",
				CameraPreference.getAdjustTimingMaxPreferenceKey(resolutionKey),
				0);
		
		CameraPreference.setIntValue(
				"CAMERA_PREFRENCES_ADV",
				CameraPreference.getAdjustTimingMaxNumPreferenceKey(resolutionKey),
				0);
		
	}
	/**
	 * Returns 0 for no table, a missing column or mismatched ISO and shutter lengths. A null
	 * resolution returns the first shutter entry without any lookup. Otherwise it narrows to the
	 * ISO run, then to the resolution row within it, and takes that row's shutter value. If the
	 * ISO is not found it reports NOFLASH_PARA_SUPPORT_ISO; if the resolution is not found it
	 * reports NOFLASH_PARA_SUPPORT_REL.
	 */
	private short getFlashDelayTiming(short int_ISO, String format_resolution,int ImageBrightValue,boolean isexpert) {
		short delayTiming = 0;
		if (mConfigData == null) {
			return delayTiming;
		}
		short[] isoArray = mConfigData.getISOShortArray();
		String[] resArray = mConfigData.getResolArray();
		double[] BrightArray = mConfigData.getBrightnessDoubleArray();
		short[] shutterArray = mConfigData.getShutterShortArray();
		if (isoArray == null || resArray == null || BrightArray == null || shutterArray == null) {
			Log.e(TAG, "DB Shutter List Error");
			return delayTiming;
		}
		
		if (format_resolution == null) {
			delayTiming = shutterArray[0];
			return delayTiming;
		}
		
		if (isoArray.length != shutterArray.length) {
			Log.e(TAG, "DB Shutter List Error");
			return delayTiming;
		}
		
		int startIndex = 0;
		int endIndex = shutterArray.length;
		FindIndex findIndexResult = new FindIndex();
		findIndexResult = findIndexFromArray(isoArray, int_ISO, startIndex, endIndex);
		if (findIndexResult.mIsFound) {
			findIndexResult = findStringFromArray(resArray, format_resolution, findIndexResult.mStartIndex, findIndexResult.mEndIndex);
			if (findIndexResult.mIsFound) {
				delayTiming = shutterArray[findIndexResult.mStartIndex];
				double Y = BrightArray[findIndexResult.mStartIndex];
				if (mConfigType == CONFIG_TYPE_CAL && mDefaultConfigData != null) {
					double defaultY = mDefaultConfigData.getDefaultPreviewY();
				}
				double TooBrightLimit;
				if(PhoneModel.isASUS_NEW()){
					TooBrightLimit = Util.getTooBrightnessLimit();
				}else{
					TooBrightLimit  = CameraPreference.getIntValue(
							"CAMERA_PREFRENCES_ADV",
							CameraPreference.getTestPreviewYInputPreferenceKey(),
							9);
				}
				// On the phone family picked by PhoneModel, outside expert mode, an image
				// brightness above the limit reports NOFLASH_TOO_BRIGHT and forces timing 0.
				if (PhoneModel.isASUS_NEW() && ImageBrightValue > TooBrightLimit && !isexpert) { //华硕专用
					if(mFlashManagerListener != null){
						mFlashManagerListener.onNeednotFlash(FlashManagerListener.NOFLASH_TOO_BRIGHT);
					}
					delayTiming = 0;
				} else {
					
					// A nonzero test timing stored in preferences replaces the table value; for
					// example, a stored 300 makes the result 300.
					if(CameraPreference.getIntValue("CAMERA_PREFRENCES_ADV",CameraPreference.getTestTimingInputPreferenceKey(),0) != 0)
					{
						delayTiming = (short) CameraPreference.getIntValue(
								"CAMERA_PREFRENCES_ADV",
								CameraPreference.getTestTimingInputPreferenceKey(),
								0);
					}
					Log.d(TAG, " iso = " + (0xFFFF & int_ISO) +", resolution = " + format_resolution +  "........shutter Timer = " + (0xFFFF & delayTiming));
				}
			} else {
				if(mFlashManagerListener != null){
					mFlashManagerListener.onNeednotFlash(FlashManagerListener.NOFLASH_PARA_SUPPORT_REL);
				}
			}
		} else {
			if(mFlashManagerListener != null){
				mFlashManagerListener.onNeednotFlash(FlashManagerListener.NOFLASH_PARA_SUPPORT_ISO);
			}
		}
		return delayTiming;
	}
	
	/**
	 * Narrows step by step: the ISO run, the resolution run, the run of the closest distance, then
	 * the run of the closest ALS, and takes the first row of the last range found. For example,
	 * ISO 100 and "1920x1080" leave rows 4..8; distance 28 against {20,20,40,40} leaves 4..6; ALS
	 * then picks one row.
	 */
	private short getFlashDelayTiming(byte als, short int_ISO, short distance, String format_resolution) {
		short delayTiming = 0;
		if (mConfigData == null) {
			return delayTiming;
		}
		short[] alsArray = mConfigData.getALSshortArray();
		short[] isoArray = mConfigData.getISOShortArray();
		short[] distArray = mConfigData.getDistanceshortArray();
		String[] resArray = mConfigData.getResolArray();
		short[] shutterArray = mConfigData.getShutterShortArray();
		if (isoArray == null || resArray == null || alsArray == null || shutterArray == null || distArray == null) {
			Log.e(TAG, "DB Shutter List Error");
			return delayTiming;
		}
		
		if (format_resolution == null) {
			delayTiming = shutterArray[0];
			return delayTiming;
		}
		
		if (isoArray.length != shutterArray.length) {
			Log.e(TAG, "DB Shutter List Error");
			return delayTiming;
		}
		
		int startIndex = 0;
		int endIndex = shutterArray.length;
		FindIndex findIndexResult = new FindIndex();
		findIndexResult = findIndexFromArray(isoArray, int_ISO, startIndex, endIndex);
		if (findIndexResult.mIsFound) {
			findIndexResult = findStringFromArray(resArray, format_resolution, findIndexResult.mStartIndex, findIndexResult.mEndIndex);
			if (findIndexResult.mIsFound) {
				findIndexResult = findIndexWithMiniDiff(distArray, distance, findIndexResult.mStartIndex, findIndexResult.mEndIndex);
				if (findIndexResult.mIsFound) {
					// The ALS byte is masked to 0..255 before the comparison.
					findIndexResult = findIndexWithMiniDiff(alsArray, (short) (0xFF & als), findIndexResult.mStartIndex, findIndexResult.mEndIndex);
				}
				if (findIndexResult.mIsFound) {
					delayTiming = shutterArray[findIndexResult.mStartIndex];
				} else if (findIndexResult.mEndIndex - findIndexResult.mStartIndex < 2) {
					delayTiming = shutterArray[findIndexResult.mStartIndex];
				}
				
				Log.i(TAG, "alsValue = " + (0xFF & als) + ", iso = " + (0xFFFF & int_ISO) + 
						   ", distance = " + (0xFFFF & distance) + ", resolution = " + format_resolution + 
						   "........shutter Timer = " + (0xFFFF & delayTiming));
			} else {
				if(mFlashManagerListener != null){
					mFlashManagerListener.onNeednotFlash(FlashManagerListener.NOFLASH_PARA_SUPPORT_REL);
				}
			}
		} else {
			if(mFlashManagerListener != null){
				mFlashManagerListener.onNeednotFlash(FlashManagerListener.NOFLASH_PARA_SUPPORT_ISO);
			}
		}
		return delayTiming;
	}
	
	/**
	 * Builds a record that includes the current table's type ID and time; the manager's answer
	 * comes back in onCheckServerFinish.
	 */
	public void checkTimingFromServer(String phonemanuf, String phonemodel,int devtypeid,int currenttime) {
		DeviceData devinfo = new DeviceData();
		devinfo.setManufacturer(phonemanuf);
		devinfo.setMobileModel(phonemodel);
		devinfo.setDevTypeId(devtypeid);
		devinfo.setConfigTime(currenttime);
		if(mDeviceDataManager != null){
			mDeviceDataManager.dataCheck(devinfo);
		}
	}
	
	/**
	 * The answer comes back in onRequestServerFinish, which stores a found table in the database.
	 */
	public void requestTimingFromServer(String phonemanuf, String phonemodel) {
		DeviceData devinfo = new DeviceData();
		devinfo.setManufacturer(phonemanuf);
		devinfo.setMobileModel(phonemodel);
		if(mDeviceDataManager != null){
			mDeviceDataManager.requestServer(devinfo);
		}
	}
	
	private static final int DEBUG_STEP_MSG = 100;
	public void debugMessage(String msg,int delay,boolean isdebug){
		// The toast is queued with the given delay only when isdebug is true; calls passing DEBUG,
		// which is false, do nothing.
		if(debugHandler != null && isdebug){
			Message message = debugHandler.obtainMessage(DEBUG_STEP_MSG);
			message.obj = msg;
			debugHandler.sendMessageDelayed(message, delay);
		}
	}
	/**
	 * The no-argument Handler binds to the Looper of the thread that builds the manager, so that
	 * thread must have a Looper.
	 */
	private Handler debugHandler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			if(DEBUG_STEP_MSG == msg.what){	
				String strMsg = (String)msg.obj;
				Toast.makeText(mContext, strMsg,
						Toast.LENGTH_LONG).show();
			}
		}
	};
	

	public static UsbDevice getDevice() {
		return mDevice;
	}

	public static void setDevice(UsbDevice mDevice) {
		FlashManager.mDevice = mDevice;
	}


	public final ConfigData getConfigData() {
		return mConfigData;
	}
	
	public int getConfigType() {
		return mConfigType;
	}
	
	/**
	 * True for a LOCAL or CAL table; false for SELECT or NONE.
	 */
	public boolean isUploadAdjustTiming() {
		return mConfigType == CONFIG_TYPE_LOCAL || mConfigType == CONFIG_TYPE_CAL;
	}
	
	//获取闪光灯参数
	public void newQueryConfigData(String PhoneModel,String PhoneManuF){
		if(mDeviceDataManager != null){
			mDeviceDataManager.newQueryConfigData(PhoneModel, PhoneManuF);
		}
	}
	
	/**
	 * Queries only the U03 table; returns null after release().
	 */
	public ConfigData queryDatabase(String Model,String Manu){
		return mDeviceDataManager != null ? mDeviceDataManager.queryDatabaseU03(Model, Manu) : null;
	}
	
	/**
	 * Set from the U03 default or from a server answer; only the CAL branch of the ISO and
	 * resolution lookup reads it.
	 */
	private ConfigData mDefaultConfigData = null;
	public void InsetDataUSER(ConfigData configData){
		if (mDeviceDataManager != null && configData != null) {
			mDeviceDataManager.InsetDataUSER(configData);
		}
	}
	
	/**
	 * FLASH_PARA_MATCH is sent only when a device is open and no table was set yet, so the check
	 * must come before the assignment below.
	 */
	public void updateConfigData(ConfigData configData, int type) {
		if (isOpen() && !isSupportDevice() && mFlashManagerListener != null) {
			mFlashManagerListener.onFlashMsg(FlashManagerListener.FLASH_PARA_MATCH);
		}
		
		mConfigType = type;
		mConfigData = configData;
	}
	
	public List<String> getDeviceMobileModel(String modle){
		return mDeviceDataManager != null ? mDeviceDataManager.getDeviceMobileModel(modle) : null;
	}
	
	public List<String> getDeviceManufacturer(){
		return mDeviceDataManager != null ? mDeviceDataManager.getDeviceManufacturer() : null;
	}
	
	private class MyOnDatabaseListener implements DeviceDataManager.OnDatabaseListener {
		@Override
		public void onQueryDatabaseFinish_test(DeviceData devicedata,
				ConfigData configdata) {}

		@Override
		public void onQueryConfigDataFinish_test(ConfigData configdata) {}

		@Override
		public void onSearchDetailsFinish(ConfigData configdata) {}

		/**
		 * Tries the sources in order: a calibration table; the U05 default when the controller
		 * reports U05; the U03 default; the user's selection; and finally, a server request when
		 * the network is up, or FLASH_NETWORK_FAILED when a device is open. Defaults marked as EOS
		 * source are skipped. Both defaults are kept even when not chosen, so open() can use them
		 * later.
		 */
		@Override
		public void onNewQueryConfigDataFinish(ConfigData cal,
				 ConfigData localSelect,
				 ConfigData defaultValueU03,
				 ConfigData defaultValueU05) {
			mDefaultConfigData = defaultValueU03;
			mConfigDataForU03 = defaultValueU03;
			mConfigDataForU05 = defaultValueU05;
			if(cal != null){
				Log.d(TAG,"calibrationConfigdata");
				updateConfigData(cal, CONFIG_TYPE_CAL);
			} else if (isU05() && mConfigDataForU05 != null && !mConfigDataForU05.isEOSSource()) {
				Log.d(TAG,"localConfigdataU05");
				updateConfigData(mConfigDataForU05, CONFIG_TYPE_LOCAL);
				// mConfigData was set by the line above, so its type ID and time are available for
				// the server check.
				checkTimingFromServer(PhoneModel.PhoneManuF, PhoneModel.PhoneModel,
						mConfigData.getDevTypeId(), mConfigData.getConfigTime());
			} else if (mConfigDataForU03 != null && !mConfigDataForU03.isEOSSource()) {
				Log.d(TAG,"localConfigdataU03");
				updateConfigData(mConfigDataForU03, CONFIG_TYPE_LOCAL);
				checkTimingFromServer(PhoneModel.PhoneManuF, PhoneModel.PhoneModel,
						mConfigData.getDevTypeId(), mConfigData.getConfigTime());
			}else if(localSelect != null){
				Log.d(TAG,"userSelectionConfigdata");
				updateConfigData(localSelect, CONFIG_TYPE_SELECT);
				ConnectivityManager cm = (ConnectivityManager) mContext
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				if (Tools.isNetworkConnected(cm)) {
					Log.d(TAG, "Network connection is successful!");
					requestTimingFromServer(PhoneModel.PhoneManuF,
							PhoneModel.PhoneModel);
				}
			}else{
				ConnectivityManager cm = (ConnectivityManager) mContext
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				if (Tools.isNetworkConnected(cm)) {
					Log.d(TAG, "Network connection is successful!");
					requestTimingFromServer(PhoneModel.PhoneManuF,
							PhoneModel.PhoneModel);
				} else {
					Log.d(TAG, "Network connection failure!");
					if (isOpen() && mFlashManagerListener != null) {
						mFlashManagerListener
								.onFlashMsg(FlashManagerListener.FLASH_NETWORK_FAILED);
					}
				}
			}
		
	}

		@Override
		public boolean onReadXMLFinish(DeviceData devicedata,
				ConfigData configdata,ArrayList<HashMap<String, String>> DIYList) {
			return false;
		}

		@Override
		public boolean onWriteXMLFinish() {
			return false;
		}

		@Override
		public boolean onUploadFinish(int SearchTime, String SearchStatus) {
			return false;
		}

		@Override
		public void onReportFlashCountFinash(String count) {}

		@Override
		public void onUserSelectionReportFinish(String errText) {}

		@Override
		public void onGetUploadRuleFinish(String uploadTimingEvent,
				String uploadBackground, String uploadManual) {}
		
		//参数检测结果
		@Override
		public void onCheckServerFinish(DeviceData devicedata, ConfigData configdata) {
			// Replaces the active and default tables with the server version as LOCAL and shows an
			// update toast. Nothing is written to the database here, and the listener is not told.
			if (devicedata != null && configdata != null) {
				debugMessage(mContext.getString(R.string.flash_para_update), 1000, true);
				mConfigType = CONFIG_TYPE_LOCAL;
				mDefaultConfigData = configdata;
				mConfigData = configdata;
			}
		}
		
		//从服务器获取闪光灯参数的结果
		@Override
		public void onRequestServerFinish(DeviceData devicedata, ConfigData configdata) {
			// Stores a found table in the database. An open device with no table gets it through
			// updateConfigData, which sends FLASH_PARA_MATCH; otherwise an update toast shows. The
			// three fields are then set in either case. When nothing is found, FLASH_SELECT_PHONE
			// is sent only if a device is open with no table.
			if (devicedata != null && configdata != null) {
				if(mDeviceDataManager != null){
					mDeviceDataManager.insertDatabase(mContext, devicedata, configdata);
				}
				if (isOpen() && !isSupportDevice()) {
					updateConfigData(configdata, CONFIG_TYPE_LOCAL);
				} else {
					debugMessage(mContext.getString(R.string.flash_para_update), 1000,true);
				}
				mConfigType = CONFIG_TYPE_LOCAL;
				mDefaultConfigData = configdata;
				mConfigData = configdata;
			} else {
				Log.d(TAG, "no surch device info!!");
				if (isOpen() && !isSupportDevice() && mFlashManagerListener != null) {
					mFlashManagerListener.onFlashMsg(FlashManagerListener.FLASH_SELECT_PHONE);
				}
			}
		}
		
	}
	
	/**
	 * Only a type-0 link asks the controller; any other state returns 0.
	 */
	public byte getICVersion() {
		return mFlashController != null && mFlashComm != null
				&& mFlashComm.getDeviceType() == 0 ? mFlashController.getICVersion() : 0;
	}
	
	/**
	 * Formats the size as "WxH", for example 1920, 1080 becomes "1920x1080". It searches the
	 * resolution column, using the exposure-time length as the end, and an "all" row matches any
	 * size.
	 */
	public double getShutterSpeedByResol(int resolution_width, int resolution_height) {
		double result = 0;
		if (mConfigData != null) {
			String[] resArray = mConfigData.getResolArray();
			double[] exposureTimeArray = mConfigData.getExposureTimeDoubleArray();
			int startIndex = 0;
			int endIndex = exposureTimeArray.length;
			FindIndex findIndexResult = new FindIndex();
			String format_resolution = String.format("%dx%d", resolution_width, resolution_height);
			findIndexResult = findStringFromArray(resArray, format_resolution,startIndex, endIndex);
			if (findIndexResult.mIsFound) {
				result = exposureTimeArray[findIndexResult.mStartIndex];
			} else if(findIndexResult.mEndIndex - findIndexResult.mStartIndex < 2){
				result = exposureTimeArray[findIndexResult.mStartIndex];
			}
		}
		return result;
	}
	
	/**
	 * Returns false unless the link is type 0.
	 */
	public boolean startLEDFlashTimeDetect() {
		return mFlashController != null && mFlashComm != null
				&& mFlashComm.getDeviceType() == 0 ? mFlashController.sendStartDetectFlashTimeCmd() : false;
	}
	
	/**
	 * The byte is read unsigned and halved with integer division; for example, byte -56 becomes
	 * 200, which gives 100, and 7 gives 3.
	 */
	public int getLEDFlashTime() {
		if (mFlashController != null && mFlashComm != null
				&& mFlashComm.getDeviceType() == 0) {
			byte res = mFlashController.getLEDFlashTime();
			return (0xFF & res) / 2;
		} else {
			return 0;
		}
	}
}
