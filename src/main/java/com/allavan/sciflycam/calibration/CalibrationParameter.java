/*
 * Picks the calibration mode and its tuning values, then passes them to
 * FlashCalibration.CalibrationInit. setCalibrationMode turns a timing value into a mode;
 * CalibrationInit reads that mode to choose origin time, step, mini step, photo count and trailing
 * arguments, and returns a text summary. It also tracks whether calibration has started and
 * supplies charge, delta, threshold and LED bytes from a ConfigData when one is set, or built-in
 * defaults otherwise.
 */
package com.allavan.sciflycam.calibration;

import android.util.Log;

import com.allavan.sciflycam.database.ConfigData;
import com.allavan.sciflycam.utils.PhoneModel;
import com.talvevio.FlashCalibration;

import java.util.List;

public class CalibrationParameter {

	public  static final boolean CALIBRATION_DEBUG = false;
    
	public static final int CALIBRATION_NORMAL 			= 1;
	public static final int CALIBRATION_QUICK 			= 2;
	public static final int CALIBRATION_NORMAL_OPTIMIZATION = 3;
	public static final int CALIBRATION_WISDOM = 5;  // wisdom mode
	
	public static final int CALIBRATION_ERROR_SHUTTER 					= 1200;// shutter error
	public static final int CALIBRATION_ERROR_SETUP 					= 1201;// setup error
	public static final int CALIBRATION_ERROR_GET_LED_TIMES 			= 1202;// 获取闪光次数错误;
	public static final int CALIBRATION_ERROR_START_DETECT_LEDTIMES  	= 1203; //cisma库 开始检测闪光灯错误
	public static final int CALIBRATION_ERROR_EXPOSURE_TIME 			= 1204; //动态ISO完整性检测失败
	public static final int CALIBRATION_ERROR_NOT_SUPPORT_ISO 			= 1205; //ISO完整性检测失败
	public static final int CALIBRATION_ERROR_CHARGE_FAIL 				= 1206; //充电失败
	public static final int CALIBRATION_ERROR_USB_DEVICE_DETACHED 	    = 1207; //USB转接设备断开，不连接充电器或USB转接线
	public static final int CALIBRATION_ERROR_FILE_SAVE_FAIL 	        = 1208; //保存配置文件失败
	
	/**
	 * Candidate lists indexed by the getters below, e.g. PhotoCapturerNumberSupportList[4] is 50
	 * and its last entry is 300.
	 */
	public static final int[] OrgBigTimeSupportList 	= {0, 50, 100, 150, 200, 300};
	public static final int[] ISOSupportList 			= {50, 100, 200};
	public static final int[] StepSupportList 			= {1, 2, 3, 4, 5, 10, 50};
	public static final int[] PhotoCapturerNumberSupportList = {10, 20, 30, 40, 50, 100, 300};
	
	public static final int CALIBRATION_RUN_OK 			= 1000;// OK
	public static final int CALIBRATION_NO_ALL_BRIGHT 	= 1001;// 没有全亮的图片
	public static final int CALIBRATION_FAIL 			= 1002;// 执行失败 
	public static final int CALIBRATION_TIME_OUT 		= 1003;// 执行超时
	public static final int CALIBRATION_NOT_FIND_SETTLED_TIMING 		= 1004;// 未找到文时机
	
	protected static final double EXPOSURE_TIME_THRESHOLD = 0.04;// ISO100的中灰，非关键帧判断阀值

	private boolean bStartedCalibration = false;// 是否在开启校准功能
	
	private int CalibrationMode = CALIBRATION_NORMAL;

	/**
	 * Timing stored by setCalibrationMode, used as the origin time only in quick mode.
	 */
	private int mTiming = 0;

	// 拍照次数,经验值
	private int iPhotoCapNumber = getCurrentPhotoCapturerNumber();

	/**
	 * Defaults returned by getThreshold, getDelta and getCharge while no ConfigData is set.
	 */
	protected  static final byte calibration_threshold = (byte) 0x60;
	protected  static final byte calibration_delta = (byte) 0x40;
	protected static final byte calibration_charge = 11;
	
	private ConfigData mConfigData;

	public CalibrationParameter() {
		bStartedCalibration = false;
	}

	public boolean isStarted() {
		return bStartedCalibration;
	}

	public void setCalibrationStatus(boolean bStarted) {
		bStartedCalibration = bStarted;
	}

	private int getCurrentPhotoCapturerNumber() {
		// During field initialization CalibrationMode is still CALIBRATION_NORMAL. Normal mode on
		// the two phone models checked, or wisdom mode, gives 50 photos; every other case gives
		// 300.
		return CALIBRATION_NORMAL == CalibrationMode && PhoneModel.isSamsungPhone() && PhoneModel.isS5() ? PhotoCapturerNumberSupportList[4] : (CALIBRATION_NORMAL == CalibrationMode && PhoneModel.isHuaweiPhone() && PhoneModel.isMT7()) ? PhotoCapturerNumberSupportList[4] : CALIBRATION_WISDOM == CalibrationMode ? PhotoCapturerNumberSupportList[4] : PhotoCapturerNumberSupportList[PhotoCapturerNumberSupportList.length-1];
	}

	private int getCurrentOrgBigTime() {
		return OrgBigTimeSupportList[0];
	}

	private int getCurrentStep() {
		// Normal mode uses step 5, other modes 4; CalibrationInit overrides it for optimization
		// and wisdom.
		return CALIBRATION_NORMAL == CalibrationMode ? StepSupportList[4] : StepSupportList[3];
	}

	public String getCurrentISO(List<String> support_iso_list) {
		String strISO = "";
		// Substring test in list order against 100, then 50, then 200, stopping at the first entry
		// matching any; e.g. ["ISO50","ISO100"] gives "ISO50" because it comes first, and
		// "ISO1000" counts as 100. With no match the result stays empty.
		for (String str : support_iso_list) {
			if (str.contains("100")) {
				strISO = str;
				break;
			} else if (str.contains("50")) {
				strISO = str;
				break;
			} else if (str.contains("200")) {
				strISO = str;
				break;
			}
		}

		return strISO;
	}

	public int getCurrentISONumber(List<String> support_iso_list) {
		// Same scan as getCurrentISO but returns the number, with 100 when nothing matches.
		int nISO = 100;
		for (String str : support_iso_list) {
			if (str.contains("100")) {
				nISO = 100;
				break;
			} else if (str.contains("50")) {
				nISO = 50;
				break;
			} else if (str.contains("200")) {
				nISO = 200;
				break;
			}
		}

		return nISO;
	}

	/**
	 * Value as of the last CalibrationInit or field initialization; changing the mode alone does
	 * not recompute it.
	 */
	public int getTotalTakePicNumber() {
		return iPhotoCapNumber;
	}
	
	public void setCalibrationMode(int timing){// correspond by timing
		
		// Positive timing selects quick, -1 optimization, -2 wisdom, and 0 or any other negative
		// normal; e.g. 150 gives quick with mTiming 150.
		if(timing>0)
		{
			CalibrationMode = CALIBRATION_QUICK;
		}
		else if(timing ==-1) // optimization mode
		{
			CalibrationMode = CALIBRATION_NORMAL_OPTIMIZATION;
		}
		else if(timing ==-2) // wisdom mode
		{
			CalibrationMode = CALIBRATION_WISDOM;
		}
		else
		{
			CalibrationMode = CALIBRATION_NORMAL;
		}
		mTiming=timing;
	}
	//选择校准模式
	public int getCalibrationMode(){
		return CalibrationMode;
		
	}

	public String CalibrationInit(FlashCalibration flashCalibration) {
		String str = "";
		// With a null flashCalibration the result is empty and iPhotoCapNumber is left as it was.
		if (flashCalibration != null) {
			int iOrgBigTime = getCurrentOrgBigTime();
			int iStep = getCurrentStep();
			int iMiniStep = 0;
			// Recomputed here because the mode may have changed since construction.
			iPhotoCapNumber = getCurrentPhotoCapturerNumber();
			Log.d("CalibrationParameter","CalibrationInit   CalibrationMode: " + CalibrationMode + " iPhotoCapNumber : " + iPhotoCapNumber);
			if (CALIBRATION_NORMAL == CalibrationMode) {
				flashCalibration.CalibrationInit(CalibrationMode, iOrgBigTime, iStep, 0/*iChargeDelay*/, iMiniStep, iPhotoCapNumber, 140, 0);
			}

			// Quick mode starts from the stored timing and takes 20 photos, replacing the computed
			// count.
			if (CALIBRATION_QUICK == CalibrationMode) {
				iOrgBigTime = mTiming;
				iMiniStep = 4;
				iPhotoCapNumber = PhotoCapturerNumberSupportList[1];

				flashCalibration.CalibrationInit(CalibrationMode, iOrgBigTime, iStep, 0/*iChargeDelay*/, iMiniStep, iPhotoCapNumber, 140, 0);
			}
			
			if(CALIBRATION_NORMAL_OPTIMIZATION == CalibrationMode)
			{
				iStep = 50;
				iMiniStep = 4;
				flashCalibration.CalibrationInit(CalibrationMode, iOrgBigTime, iStep, 0/*iChargeDelay*/, iMiniStep, iPhotoCapNumber, 140, 1500);
			}
			
			// Wisdom forces origin time 0 and step 20, and passes a charge delay of 10.
			if(CALIBRATION_WISDOM == CalibrationMode)
			{
				iOrgBigTime = 0;
				iStep = 20;
				iMiniStep = 4;
				flashCalibration.CalibrationInit(CalibrationMode, iOrgBigTime, iStep, 10/*iChargeDelay*/, iMiniStep, iPhotoCapNumber, 140, 1500);
			}

			// E.g. quick with timing 150 gives step 4, mini step 4 and 20 photos, so
			// "CalibrationInit(2,150,4,0,4,20,150)".
			str = String.format("CalibrationInit(%d,%d,%d,0,%d,%d,150)", CalibrationMode, iOrgBigTime, iStep, iMiniStep, iPhotoCapNumber);
		}
		
		return str;
	}

	/*
	 * 获取黄金阀值,如果为获取到,则采用默认值
	 */
	public byte getCharge() {
		return mConfigData != null ? mConfigData.getChargerByte()
				: calibration_charge;
	}

	public byte getDelta() {
		return mConfigData != null ? mConfigData.getDeltaByte() : calibration_delta;
	}

	public byte getThreshold() {
		return mConfigData != null ? mConfigData.getThresholdByte() : calibration_threshold;
	}

	public byte getLed() {
		return mConfigData != null ? mConfigData.getLEDByte() : 2;// led 2
	}

	/**
	 * Passing null brings back the defaults for the four byte getters.
	 */
	public void setConfigData(final ConfigData data) {
		mConfigData = data;
	}
}
