package com.ralrinia.RealFlashCamera;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Handler;
import com.allavan.sciflycam.base.CameraController;
import com.allavan.sciflycam.base.ExposureCorrect;
import com.allavan.sciflycam.base.OptimalityParameter;
import com.allavan.sciflycam.base.Preview;
import com.allavan.sciflycam.database.Location;
import com.allavan.sciflycam.ui.PreviewImage;
import com.talvevio.FlashManager;
import java.util.ArrayList;
import java.util.List;

public class CameraActivity extends Activity {

	private Handler mHandler;
	public int mWindowWidth;
	public int mWindowHeight;
	private boolean isCameraCanInBackground = false;
	public Bitmap mGalleryBitmap;
	private static final String TAG = "CameraActivity";

	/**
	 * Modes start at 1, so mCameraMode's default of 0 matches no mode until it is assigned.
	 */
	private static final int CAMERA_MODE_PHOTO = 1;
	private static final int CAMERA_MODE_VIDEO = 2;
	private static final int CAMERA_MODE_PANO = 3;
	private int mCameraMode;

	private CameraOrientationEventListener mOrientationListener;
	private int mOrientation;
	private int mOrientationCompensation;

	private CameraHolder mHolder;
	private Bitmap mThumbnail = null;
	private List<FlashOption> mFlashOptions;
	private List<FlashOption> mLEDOptions;
	private List<FlashOption> mVideoLEDOptions;
	private int mSelectedPhotoLEDRes;
	private int mSelectedVideoLEDRes;
	/**
	 * Two states ordered close then open. Code that reads these by position depends on this order.
	 */
	private static final int[] FLASH_IMAGE_RESOURCES = new int[] {
			R.drawable.btn_control_flash_external_close,
			R.drawable.btn_control_flash_external_open };
	/**
	 * Ordered close, open, auto, matching PHOTO_FLASH_OFF/ON/AUTO_VALUE_INDEX (0, 1, 2). Reorder
	 * both together or not at all.
	 */
	private static final int[] LED_PHOTO_IMAGE_RESOURCES = new int[] {
			R.drawable.btn_control_flash_close,
			R.drawable.btn_control_flash_open,
			R.drawable.btn_control_flash_auto };
	/**
	 * Ordered close then open, matching VIDEO_FLASH_OFF/ON_VALUE_INDEX (0, 1). Video has no auto
	 * entry.
	 */
	private static final int[] LED_VIDEO_IMAGE_RESOURCES = new int[] {
			R.drawable.btn_control_flash_close,
			R.drawable.btn_control_flash_open };
	public static final int PHOTO_FLASH_OFF_VALUE_INDEX = 0;
	public static final int PHOTO_FLASH_ON_VALUE_INDEX = 1;
	public static final int PHOTO_FLASH_AUTO_VALUE_INDEX = 2;
	public static final int VIDEO_FLASH_OFF_VALUE_INDEX = 0;
	public static final int VIDEO_FLASH_ON_VALUE_INDEX = 1;


	private boolean bFailedToScan;

	private ArrayList<CameraController.Size> mSupportedPictureSize;
	private ExposureCorrect mExposureCorrect;

	private ArrayList<String> mPictureSize;
	private ArrayList<String> mEXTFlashPictureSizes;

	private int mDetectedDistance;
	private PhoneBatteryManager mPhoneBatteryManager;
	private int mPhonePower;

	// flash
	private boolean bFlashWork;
	/**
	 * Java bytes are signed, so a stored value above 127 wraps negative. For example, (byte) 200
	 * is -56.
	 */
	private byte mTimingAdjustOTGNum;
	/**
	 * Signed 16-bit, range -32768 to 32767.
	 */
	private short mTimingAdjustOpticalNum;

	private short mDistance;
	private boolean mClickAgain;
	private boolean mNeedRefresh;
	private boolean mNeedRefreshEffects;

	private LockScreenBroadcastReceiver lockScreenBroadcastReceiver;
	private SensorManager mSensorManager = null;
	private Sensor mSensorAccelerometer = null;

	private FlashManager mFlashManager = null;
	private FlashManagerListener mFlashManagerListener = null;

	private OptimalityParameter mOptimalityParameter = null;
	private Preview mPreview = null;

	private long mStartRecordingTime;
	private long mMaxRecordingTime;

	private boolean mNeedShowSetupViewWhenStart;

	// dialog flag
	private final int DIALOG_NETWORK_FAILED;
	/**
	 * Like DIALOG_NETWORK_FAILED, these are blank finals. Every constructor must assign each one
	 * exactly once, or the class does not compile.
	 */
	private final int DIALOG_SELECT_PHONE;
	private final int DIALOG_CONFIG_SUCCESS;
	private final int DIALOG_OPFLASH_CLOSE;
	private final int DIALOG_OPFLASH_CHANGE;
	private final int DIALOG_OPFLASH_SETUP_BEGIN;

	private final int DIALOG_FLASH_EXPERT_TIP;

	private final int DIALOG_OPFLASH_SETUP_FINISH;
	private final int DIALOG_FLASH_CHARGE_TIMEOUT;
	private final int DIALOG_OPFLASH_SETUP_TIMEOUT;
	private final int DIALOG_NOFLASH_TOO_CLOSE;
	private final int DIALOG_NOFLASH_CMD_ERROR;

	private final int DIALOG_CAL_FINISH;
	private final int DIALOG_FLASH_TYPE_ERROR;

	private final int DIALOG_CHANGE_RESOLUTION;

	private final int DIALOG_FLASH_CHARGE_TIMEOUT_RETRY;
	private final int DIALOG_FLASH_CHARGE_TIMEOUT_ERROR;
	private int mOPFlashSetupFailedTimes;
	private boolean mNeedOPFlashSetup;

	private Dialog mCurrentDialog;
	private Location mLocation;

	private final int mClickBackDelay;

	private boolean mNeedShowFlashConnectImage;

	private short mIsoValue;
	private boolean mBShouldFlashWork;

	/**
	 * Blank finals, so each must be assigned in every constructor.
	 */
	private final float S5_Speed;
	private final float S6_Speed;

	private final float J5_Speed;

	/**
	 * Silences the lint warning for a Handler that is not static and can keep a reference to this
	 * Activity while messages are queued.
	 */
	@SuppressLint("HandlerLeak")
	private Handler uiHandler;
	private Bitmap mThumbnailBitmap;

	private boolean mUpdateGalleryIconByEditImage;
	private boolean mAlreadyRetry;
	private SensorEventListener accelerometerListener;

	private boolean mSwitchRingPadFlag;

	public boolean panoFlag;
	private int mPictureTakingOrientation;

	private PhoneBatteryManager.BatteryPowerChangedListener mBatteryPowerChangedListener;
	private short mDefaultDistance;

	private int mExportButtonTranslationModifyX;
	private boolean mBFlashUpdateUI;

	private int mGuideSettingWidth;
	private int mSidetWidth;
	private int mGuideSideWidth;
	private int mGuidePhotographWidth;
	private int mGuideFlashWidth;
	private int mGuideSettingheight;
	private int mGuideFlashheight;

	private boolean mBWillEditPreviewImage;

	private PreviewImage.PreviewImageListener mPreviewImageListener;

	private String mExifOrientation;

	// for image quality.
	private boolean mPQStatus;
	/**
	 * Blank finals that every constructor must assign.
	 */
	private final int CHECK_PQ_STATUS_START_DELAY;
	private final int CHECK_PQ_STATUS_DURATION;

	private boolean mLockedImplicitChangeEffectBtnImage;

	private int powerLayoutWidth;
	private int powerLayoutheight;

	private int slideButtonWidth;

	private LockScreenBroadcastReceiver.LockScreenListener mLockScreenListener;

	// different device
	private int mCurrentFlashDevType;

	private int mChargeTimes;
	/**
	 * Blank finals that every constructor must assign, like the other final fields.
	 */
	private final int OTGFLASH_CHARGE_DURATION;
	
	private final int CHARGE_TIME_MAX;
	private final int CHARGE_RETRY_TIME;
	private final int FLASH_FIRST_CHARGE_CHECK_DURATION;
	private final int FLASH_CHARGE_CHECK_DURATION;

	private boolean mFlashBurstMode;

	private boolean mBFromThirdApp;
	private Uri mThirdAppPictureUri;

	private boolean mCalSuccess;
	
	private BroadcastReceiver mMainBroadCast;
	
	/**
	 * Pairs a drawable resource with an option value. Note that the constructor takes the image
	 * first and the value second. As a non-static inner class, each instance holds a reference to
	 * its CameraActivity.
	 */
	private class FlashOption {
		private String mValue;
		private int mImageRes;

		FlashOption(int imageRes, String value) {
			setValue(value);
			setImageRes(imageRes);
		}
		public String getValue() {
			return mValue;
		}
		public void setValue(String mValue) {
			this.mValue = mValue;
		}
		public int getImageRes() {
			return mImageRes;
		}
		public void setImageRes(int mImageRes) {
			this.mImageRes = mImageRes;
		}
	}
}
