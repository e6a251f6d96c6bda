package com.allavan.sciflycam.calibration;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.allavan.sciflycam.base.CameraController;
import com.allavan.sciflycam.base.CameraPreference;
import com.allavan.sciflycam.base.Preview;
import com.allavan.sciflycam.base.PreviewCallbackListener;
import com.allavan.sciflycam.base.SoundManager;
import com.allavan.sciflycam.database.ConfigData;
import com.allavan.sciflycam.database.DeviceData;
import com.allavan.sciflycam.database.DeviceDataManager;
import com.allavan.sciflycam.dialog.UserAlertDialog;
import com.allavan.sciflycam.utils.Constants;
import com.allavan.sciflycam.utils.ImageTools;
import com.allavan.sciflycam.utils.PhoneModel;
import com.allavan.sciflycam.utils.SciflycamUpload;
import com.allavan.sciflycam.utils.Tools;
import com.allavan.sciflycam.utils.Util;
import com.ralrinia.RealFlashCamera.R;
import com.talvevio.FlashCalibration;
import com.talvevio.FlashComm;
import com.talvevio.FlashController;
import com.talvevio.FlashManager;
import com.talvevio.LightComm;
import com.talvevio.OTGComm;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Keeps all wizard and calibration state in fields. A repeated check resets them through initData
 * and initStep instead of recreating the activity, and fields written by the picture worker thread
 * are read again by handler code on the main thread.
 */
@SuppressLint("DefaultLocale")
public class CalibrationActivity extends Activity {

	protected static final String TAG = "CalibrationActivity";

	/**
	 * Evaluated once when the class loads. It holds the zip archives and the info text files built
	 * before upload, and the constructor creates it when absent.
	 */
	private static final String BIN_DIR = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)+ "/calibration/";

	/**
	 * Message codes shared with the holder and dialogs that receive uiHandler. They are distinct
	 * from the private codes 30–32 and 44 below, so a single switch in handleMessage can dispatch
	 * all of them.
	 */
	public static final int EXIT_CHECK = 33;
	public static final int CHECK_AGAIN = 34;
	public static final int SHARE_DATA = 35;
	public static final int NETWORK_CHANGE = 36;
	public static final int CHECK_FAIL = 37;
	public static final int CHECK_SUCCESS = 38;
	public static final int RESULT_UPLOAD = 39;
	public static final int UPLOAD_DIALOG = 40;
	public static final int UPLOAD_FAIL = 41;
	public static final int ACCESS_VAR_FAIL = 42;
	public static final int ACCESS_VAR_SUCCESS = 43;

	/**
	 * Intent extra keys. initData reads DISTANCE_PARA (default 2) and LIGHT_FLASH (default false),
	 * and the manual selection dialog reads LED_TIME.
	 */
	public static String DISTANCE_PARA = "distance_para";
	public static String PIC_SIZE = "picSize";
	public static String TIMING_PARA = "timing";
	public static String LIGHT_FLASH = "Light_flash";
	public static String LED_TIME = "led_time";

	/**
	 * True selects the optical path: LightComm on the camera, lightShutter, and 6 s between shots.
	 * False selects the USB OTG path with LED-time detection and charge-status polling. initData
	 * overwrites it from the LIGHT_FLASH extra.
	 */
	public boolean bLightFlash = true;

	private final int DEBUG_STEP_MSG = 30;
	private final int TAKE_PICTURE = 31;
	private final int PLAY_OK_SOUND = 32;
	/**
	 * Milliseconds beginCheck sleeps on the optical path before it sends the magic number, so the
	 * flash has settled before the next command.
	 */
	private final int delay_time = 1000;
	/**
	 * Number of pictures the calibration plans, from getTotalTakePicNumber. TAKE_PICTURE divides
	 * mCurrentTime by it for the percentage shown in the title.
	 */
	private int mTotalTimes;
	/**
	 * Failure code shown by CHECK_FAIL. In onPictureFile a value up to 1000 lets the loop
	 * continue, and statuses of 1001 or more from CalibrationGetPrivateStatus are copied here as
	 * failures.
	 */
	private int mErrorCode = CalibrationParameter.CALIBRATION_RUN_OK;
	/**
	 * Picture chosen for upload when the run ends: the last shot, or the shot at the position the
	 * calibration reports plus one.
	 */
	private String mUploadPicFile;

	/**
	 * mFlashComm and mFlashController are created together by openDevice and cleared together by
	 * closeDevice. A null controller makes onPictureFile fail the run and makes TAKE_PICTURE keep
	 * polling on the USB path.
	 */
	private FlashComm mFlashComm;
	/**
	 * Created with the activity and replaced in every initData, so each run starts from a fresh
	 * calibration object. closeDevice closes the current one.
	 */
	private FlashCalibration mFlashCalibration = new FlashCalibration(this);
	private FlashController mFlashController;
	private CalibrationParameter mCalibrationParameter = new CalibrationParameter();
	private OutputCameraPara mOutputCameraPara = new OutputCameraPara();

	/**
	 * Collects the measured values of one run. insertDataBase and shareData format them into
	 * ConfigData fields.
	 */
	public class OutputCameraPara {
		public double mExposureTime = 0;
		public int mBrightnessCount = 0;
		public int mBrightnessNum = 0;
		/**
		 * Fallback picture size, used whenever the configured resolution string cannot be parsed
		 * by ImageTools.getPictureSize.
		 */
		public CameraController.Size size = new CameraController.Size(3264, 2448);
		/**
		 * ISO in the 0x-prefixed hexadecimal form that setISOForFlash produces, so ISO 100 is
		 * stored as "0x64". It becomes "0x00" when the decimal value does not parse.
		 */
		public String mISO = "0x64";
		public String mPicSize = "";
		public int mDistance = 0;
		/**
		 * Set to 3 by initData. At the end of a successful USB run it is replaced by getALS, with
		 * negative bytes shifted into 0–255.
		 */
		public int als = 0;
		/**
		 * Seeded with the configured shutter timing and overwritten by CalibrationGetPrivateData
		 * when the loop ends. A value above zero counts as success for the database, the support
		 * status and the dialogs, and it is forced to 0 on a failure status.
		 */
		public int mTiming = 0;
		/**
		 * LED count read by getLedTimes (triggerMode). insertDataBase and shareData store half of
		 * it as the LED value, so 6 becomes "0x3".
		 */
		public int mLedTiming = 0;
		/**
		 * Brightness reported by the last focus pass. insertDataBase and shareData replace it with
		 * the integer average mBrightnessNum / mBrightnessCount before storing it.
		 */
		public int mBrightness = 0;

		public OutputCameraPara() {
			mBrightnessCount = 0;
			mBrightnessNum = 0;
		}

		/**
		 * Resets the per-run counters while keeping the given distance, resolution and timing.
		 * beginCheck calls it again with the object's own values, so the brightness sums restart
		 * at each run's first shot.
		 */
		void initData(int dist, String picSize, int timing) {
			mDistance = dist;
			mPicSize = picSize;
			als = 3;
			mTiming = timing;
			mLedTiming = 0;
			mBrightness = 0;
			mBrightnessCount = 0;
			mBrightnessNum = 0;
			size = ImageTools.getPictureSize(picSize);
			// ImageTools.getPictureSize returns null for a string it cannot parse, such as the
			// empty picSize used when no configuration was fetched.
			if (size == null)
				size = new CameraController.Size(3264, 2448);
		}
	}

	private static final int INNER_KEY_ERROR = 44;
	/**
	 * ISO strings the camera reports, set by setISOForBrightness or setISOForFlash. onResume
	 * reapplies camera parameters only after the camera has produced this list once.
	 */
	private List<String> support_iso_list = null;

	/**
	 * Calibration mode or timing. The mode buttons set -1 for optimization, 0 for normal and -2
	 * for wisdom, while a configuration supplies its first shutter value. turnNextStep treats any
	 * value of 0 or less as needing mode selection.
	 */
	private int mTiming = -1;
	/**
	 * Counts charge-status polls on the USB path. With 13 polls at 2000 ms, TAKE_PICTURE gives up
	 * after about 26 s and fails the run with a charge error.
	 */
	private int getChargeTimes;
	private static final int BATTERY_LIMIT = 50;
	/**
	 * Free storage in megabytes that step three requires; BATTERY_LIMIT is the battery percentage
	 * step two requires.
	 */
	private static final int SPACE_LIMIT = 200;// M
	/**
	 * Shown at step two until the first battery broadcast replaces it.
	 */
	private String strBattery = "10%";
	private int mCurrentSpace;

	private static final int DURATION_FOR_GET_CHARGE_STATE = 2000;
	private static final int MAX_TIME_FOR_GET_CHARGE_STATE = 13;

	private CameraOrientationEventListener mOrientationListener;
	private int mOrientationCompensation = 0;
	private int mOrientation = OrientationEventListener.ORIENTATION_UNKNOWN;
	/**
	 * LED count from getLedTimes. Zero means it is not measured yet, so the focus callback starts
	 * LED detection and the picture worker waits before reading it. usbShutter sends half of it,
	 * and each reset sets it back to 0.
	 */
	private int triggerMode = 0;

	DeviceDataManager mDeviceDataManager = null;

	/**
	 * Set when a shot is requested. The focus callback sends flash commands only while it is true
	 * and clears it once they succeed, so a focus pass without a request does nothing to the
	 * flash.
	 */
	private boolean bPressed = false;
	/**
	 * TAKE_PICTURE takes further shots only while this is true. It is set when step four starts
	 * the check and cleared when the user confirms a stop.
	 */
	private boolean isChecking = false;
	/**
	 * True once a configuration came from the server or from the manual selection. Step zero
	 * advances only when it is set.
	 */
	private boolean bVarAccessed = false;
	private boolean bNetConnected = true;
	/**
	 * Set by getPictureInfor after each picture. When it is false, TAKE_PICTURE fails the run with
	 * an exposure error instead of taking the next shot.
	 */
	private boolean bCheckExposureTimeOK = false;
	/**
	 * True while no configuration request is pending. NETWORK_CHANGE clears it before requesting,
	 * and onSearchDetailsFinish sets it again, so repeated network broadcasts do not send
	 * duplicate requests.
	 */
	private boolean bVarAccessDone = true;
	private boolean bRunError = false;

	/**
	 * Files shot during the current run, in order. The final upload picture is picked from it by
	 * position, and onUploadFinish deletes the files unless bNeedDeletePic was cleared.
	 */
	private ArrayList<String> mAllPicPath = new ArrayList<String>();
	/**
	 * Set by notSupportUpload. It makes onUploadFinish delete the zip without the second report
	 * upload.
	 */
	private boolean bNotSupport = false;
	/**
	 * Calibration data file from GetCalibrationStorageAbsolutePath. It is added to the zip and
	 * deleted after the upload finishes.
	 */
	private String mBinaryFile = null;
	/**
	 * One text line per picture, with count, ISO, exposure and brightness. It is written into both
	 * the error log and the info file that goes into the zip.
	 */
	private List<String> mPicInfo = new ArrayList<String>();
	/**
	 * Cleared when the inner command dialog is confirmed, which keeps shot files on disk after
	 * processing and after upload.
	 */
	private boolean bNeedDeletePic = true;
	private String mUserEmail = null;
	private String mUserNumber = null;
	private String mUserDescription = null;
	/**
	 * Decimal ISO string taken from the configuration by setISOForFlash before each flash shot.
	 * getPictureInfor compares the EXIF ISO against it and clears it after a match.
	 */
	private String mCurrentISO = null;
	/**
	 * Null means zipBinFile must build a new archive; otherwise the existing archive is reported
	 * again, as the upload-again button does. It is deleted and cleared only after a successful
	 * upload.
	 */
	private String mZipFile = null;
	/**
	 * Set once the user info dialog returns. The manual selection dialog opens only after that, so
	 * it does not appear over the info dialog.
	 */
	private boolean bInputUserInfo = false;

	private Dialog mSelectVarDialog;

	private UpLoadDialog mUpLoadDialog = null;
	private UserAlertDialog mStopCheckDialog = null;

	private UserAlertDialog mUploadAgainDialog = null;

	private DeviceData mDevicedata = null;
	private ConfigData mConfigdata = null;
	private ConfigData mConfigdataFromServer = null;
	private CalibrationDialog mCheckFailDialog = null;
	/**
	 * Counts taps on the tip image. Five in a row open the inner command dialog, and any other
	 * click on this listener resets the count.
	 */
	private int clickImageTime;
	/**
	 * Lets OPEN_CAMERA_DONE start the check only once per run. initData sets it again for the next
	 * run.
	 */
	private boolean bCanStartCheck = true;
	/**
	 * Resolution preference before initData replaced it with the calibration size. onDestroy and
	 * USB detach write it back unless calibration succeeded.
	 */
	private String mPreResolution = null;
	private int mCurrentTime;
	private int mCurrentBattery;

	protected CalibrationHolder mHolder;

	private Preview mPreview;

	/**
	 * Wizard steps: zero waits for configuration, first selects the mode, second checks the
	 * battery, third checks storage, fourth waits to start, and fifth is running. EXIT_CHECK and
	 * SHARE_DATA set -1 while exiting.
	 */
	private final int STEP_ZERO = 0;
	private final int STEP_FIRST = 1;
	private final int STEP_SECOND = 2;
	private final int STEP_THIRD = 3;
	private final int STEP_FOURTH = 4;
	private final int STEP_FIFTH = 5;
	private int mCurrentStep = STEP_ZERO;

	/**
	 * Random tag from 0 to 999 attached to each upload message. beginCheck picks a new one for
	 * every shot.
	 */
	private int mCalId = 0;
	/**
	 * Set once any shot is requested. onDestroy then broadcasts whether calibration succeeded.
	 */
	private boolean bDoCalibration = false;
	private boolean bCalibrationSuccess = false;

	/**
	 * Standard ISO steps that checkIsoSupport matches against the requested ISO. IsoAdjust is the
	 * margin the EXIF ISO may exceed it by.
	 */
	private	final int	IsoOptions[] = {50,100,200,400,800,1600,3200};
	private final int IsoAdjust = 50;

	/**
	 * Creates BIN_DIR before onCreate runs. A false return from mkdirs is not checked; only an
	 * exception is logged.
	 */
	public CalibrationActivity() {
		// make sure the output directory for calibration files exists
		try {
			Log.d(TAG, "mkdirs BIN_DIR --- ");
			File file = new File(BIN_DIR);
			if (file != null && !file.exists()) {
				file.mkdirs();
			}
		} catch (Exception e) {
			Log.d(TAG, "mkdirs fail --- " + e);
			e.printStackTrace();
		}
	}

	/**
	 * Created with no Looper argument while the activity is constructed on the main thread, so it
	 * runs there. Worker threads and receivers post codes here to touch UI.
	 */
	@SuppressLint("HandlerLeak")
	private Handler uiHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Messages still queued after finish() are dropped, so dialogs are never shown on a
			// finishing window.
			if (isFinishing())
				return;
			switch (msg.what) {
			// Uploads the error log first and then maps mErrorCode to a dialog tip. A missing
			// parameter object reports mode 999 in the message.
			case CHECK_FAIL:
				int trouble = 999;
				if (mCalibrationParameter != null)
					trouble = mCalibrationParameter.getCalibrationMode();
				SciflycamUpload.getInstance(CalibrationActivity.this).captureCalUpload(
								CalibrationActivity.this, "calibration " + mCalId + " fail:" + mErrorCode
										+ " calibrationMode : " + trouble,
								writeCalibrationInfo(),
								"calibrationFail", null, false);
				int tip = CalibrationDialog.NO_ERROR;
				switch (mErrorCode) {
				case CalibrationParameter.CALIBRATION_RUN_OK:
					tip = CalibrationDialog.NOT_CHECK_RESULT;
					break;
				case CalibrationParameter.CALIBRATION_NO_ALL_BRIGHT:
					tip = CalibrationDialog.CHECK_FAIL_NO_ALL_BRIGHT;
					break;
				case CalibrationParameter.CALIBRATION_TIME_OUT:
					tip = CalibrationDialog.CHECK_FAIL_TIMEOUT;
					break;
				case CalibrationParameter.CALIBRATION_NOT_FIND_SETTLED_TIMING:
					tip = CalibrationDialog.CHECK_FAIL_NOT_FIND_SETTLED_TIMING;
					break;
				case CalibrationParameter.CALIBRATION_ERROR_SHUTTER:
					tip = CalibrationDialog.ERROR_FLASH_DISCONNECT;
					break;
				case CalibrationParameter.CALIBRATION_ERROR_SETUP:
					tip = CalibrationDialog.ERROR_FLASH_DISCONNECT;
					break;
				case CalibrationParameter.CALIBRATION_ERROR_GET_LED_TIMES:
					tip = CalibrationDialog.ERROR_LED;
					break;
				case CalibrationParameter.CALIBRATION_ERROR_START_DETECT_LEDTIMES:
					tip = CalibrationDialog.ERROR_LED;
					break;
				case CalibrationParameter.CALIBRATION_ERROR_EXPOSURE_TIME:
					tip = CalibrationDialog.NOT_CHECK_RESULT;
					break;
				// An unsupported ISO also reports the device as unsupported, with support status
				// 0, through notSupportUpload.
				case CalibrationParameter.CALIBRATION_ERROR_NOT_SUPPORT_ISO:
					tip = CalibrationDialog.CHECK_FAIL_NOT_SUPPORT_ISO;

					notSupportUpload();
					break;
				case CalibrationParameter.CALIBRATION_ERROR_CHARGE_FAIL:
					tip = CalibrationDialog.CHECK_FAIL_CHARGE_FAIL;
					break;
				case CalibrationParameter.CALIBRATION_ERROR_USB_DEVICE_DETACHED:
					tip = CalibrationDialog.CHECK_FAIL_USB_DEVICE_DETACHED;
					break;
				case CalibrationParameter.CALIBRATION_ERROR_FILE_SAVE_FAIL:
					tip = CalibrationDialog.CHECK_FAIL_FILE_SAVE_FAIL;
					break;

				default:
					break;
				}
				// One failure dialog is reused. When it is already visible, a later failure only
				// changes its tip.
				if (mCheckFailDialog == null) {
					mCheckFailDialog = new CalibrationDialog(
							CalibrationActivity.this, CalibrationDialog.STATE_FAIL, uiHandler, tip);
				}
				if (!mCheckFailDialog.isShowing() && !isFinishing()) {
					mCheckFailDialog.setCancelable(false);
					mCheckFailDialog.show();
				}
				if (mCheckFailDialog.isShowing()) {
					mCheckFailDialog.setTipID(CalibrationDialog.STATE_FAIL, tip);
				}
				break;
			case CHECK_SUCCESS:
				// Shows the measured timing, e.g. "300", in place of the percentage.
				mHolder.setTitleText("" + mOutputCameraPara.mTiming);
				CalibrationDialog dialog = new CalibrationDialog(
						CalibrationActivity.this, CalibrationDialog.STATE_OK, uiHandler, CalibrationDialog.NO_ERROR);
				dialog.setCancelable(false);
				if (!isFinishing()) {
					dialog.show();
				}
				break;
			// Releases the flash, rebuilds the run data and removes the preview, so step four adds
			// it again and OPEN_CAMERA_DONE starts the next check. initStep returns the wizard to
			// step zero.
			case CHECK_AGAIN:
				closeDevice();
				initData();

				if (mStopCheckDialog != null && mStopCheckDialog.isShowing()) {
					mStopCheckDialog.cancel();
				}
				if (mHolder != null) {
					if (mHolder.getCalibrationView() != null
							&& mHolder.getCalibrationView().getChildAt(0) != null)
						mHolder.getCalibrationView().removeView(mPreview);
					initStep();
				}
				break;
			case EXIT_CHECK:
				mCurrentStep = -1;
				exit();
				break;
			// At step zero it refreshes the network tip. When offline without a configuration, and
			// after user info is entered, it opens the manual selection dialog instead of waiting
			// for the server.
			case NETWORK_CHANGE:
				if (mCurrentStep == STEP_ZERO) {
					String third_tip = getString(R.string.net_connect);
					if (!bNetConnected && !bVarAccessed) {

						third_tip = getString(R.string.net_disconnect);
						if ((mSelectVarDialog == null || !mSelectVarDialog
								.isShowing()) && bInputUserInfo) {
							mSelectVarDialog = createSelectVarDialog();
							if (!isFinishing() && mSelectVarDialog != null) {
								mSelectVarDialog.show();
							}
						}
					}
					mHolder.updateTip(
							getString(R.string.calibration_step_third_tip),
							third_tip);
				}

				// Starts a server request only when online, with no configuration, no pending
				// request and no manual dialog open. Clearing bVarAccessDone blocks repeats until
				// onSearchDetailsFinish answers.
				if (bNetConnected && !bVarAccessed && bVarAccessDone
						&& (mSelectVarDialog == null || !mSelectVarDialog.isShowing())) {
					bVarAccessDone = false;
					if (mCurrentStep == STEP_ZERO && bInputUserInfo) {
						showProgressForAccessVar();
					}
					getVarFromServer();
				}
				if (bVarAccessed) {
					mHolder.getButton().setClickable(true);
				}
				break;
			case SHARE_DATA:
				mCurrentStep = -1;
				exit();
				break;

			// Only a positive timing is written to the local database, but the report and zip are
			// sent for every finished run.
			case RESULT_UPLOAD:
				if (mOutputCameraPara != null && mOutputCameraPara.mTiming > 0) {
					insertDataBase(mOutputCameraPara);
				}
				shareData(mOutputCameraPara);
				break;
			case Constants.OPEN_CAMERA:
				Log.d(TAG, "handleMessage OPEN_CAMERA");
				mPreview.onResume();
				debugMessage("OPEN_CAMERA");
				initCameraParameter();
				// Raises window brightness to 70% while the camera is open.
				WindowManager.LayoutParams lp = getWindow().getAttributes();
				lp.screenBrightness = 0.7f;
				getWindow().setAttributes(lp);
				break;

			case Constants.ClOSE_CAMERA:
				// Zero passes straight to the preview, because only 20 is remapped by
				// setShutterSpeed.
				setShutterSpeed(0);
				debugMessage("ClOSE_CAMERA");
				pausePreView();
				break;

			// arg1 0 opens a fresh progress dialog, and any other value closes it. arg1 -1 is the
			// 60 s timeout that zipBinFile posts, and it also raises UPLOAD_FAIL with arg1 0.
			// onUploadFinish removes pending UPLOAD_DIALOG messages, which cancels that timeout.
			case UPLOAD_DIALOG:
				switch (msg.arg1) {
				case 0:
					if (mUpLoadDialog != null && mUpLoadDialog.isShowing()) {
						mUpLoadDialog.cancel();
						mUpLoadDialog = null;
					}
					mUpLoadDialog = new UpLoadDialog(CalibrationActivity.this);
					mUpLoadDialog.setCancelable(false);
					if (!isFinishing() && bNetConnected == true) {
						mUpLoadDialog.show();
					}
					if (mUpLoadDialog.isShowing()) {
						mUpLoadDialog.updateTheme(R.string.calibration_uploading);
					}
					break;

				default:

					if (mUpLoadDialog != null && mUpLoadDialog.isShowing()) {
						mUpLoadDialog.cancel();
						mUpLoadDialog = null;
					}
					break;
				}
				if (msg.arg1 == -1) {
					Message msgFailed = uiHandler.obtainMessage();
					msgFailed.what = UPLOAD_FAIL;
					msgFailed.arg1 = 0;
					uiHandler.sendMessage(msgFailed);
				}
				break;
			// Closes the progress dialog and falls back to the manual selection dialog at step
			// zero, once user info exists. The Next button is enabled at any step.
			case ACCESS_VAR_FAIL:
				if (mCurrentStep == STEP_ZERO) {
					if (mUpLoadDialog != null) {
						Log.e(TAG, "ACCESS_VAR_FAIL");
						mUpLoadDialog.dismiss();
						mUpLoadDialog = null;
					}
					Toast.makeText(CalibrationActivity.this,
							R.string.calibration_access_var_fail,
							Toast.LENGTH_SHORT).show();
					if ((mSelectVarDialog == null || !mSelectVarDialog
							.isShowing()) && bInputUserInfo) {
						mSelectVarDialog = createSelectVarDialog();
						if (!isFinishing() && mSelectVarDialog != null) {
							mSelectVarDialog.show();
						}
					}
				}
				mHolder.getButton().setClickable(true);
				break;
			case ACCESS_VAR_SUCCESS:
				if (mCurrentStep == STEP_ZERO) {
					if (mUpLoadDialog != null) {
						Log.e(TAG, "ACCESS_VAR_SUCCESS");
						mUpLoadDialog.dismiss();
						mUpLoadDialog = null;
					}
					Toast.makeText(CalibrationActivity.this,
							R.string.calibration_access_var_success,
							Toast.LENGTH_SHORT).show();
				}
				mHolder.getButton().setClickable(true);
				break;
			// arg1 -1 only shows a network toast. Any other code, including the timeout's 0 and
			// server result codes, offers a retry that calls zipBinFile again and reuses the kept
			// zip.
			case UPLOAD_FAIL:

				if (msg.arg1 == -1) {
					Toast.makeText(CalibrationActivity.this,
							R.string.upload_fail_net_disconnect,
							Toast.LENGTH_SHORT).show();
				} else {
					if (mUploadAgainDialog != null
							&& mUploadAgainDialog.isShowing()) {
						mUploadAgainDialog.cancel();
						mUploadAgainDialog = null;
					}
					mUploadAgainDialog = new UserAlertDialog(
							CalibrationActivity.this);
					mUploadAgainDialog
							.setDialogTitle(R.string.attention)
							.setDialogMessage(
									R.string.calibration_uploading_fail)
							.setNegativeButton(null)
							.setPositiveButton(
									R.string.calibration_uploading_again,
									new UserAlertDialog.UserAlertDialogCallBack() {

										@Override
										public void onClick() {
											if (mDevicedata != null
													&& mConfigdata != null) {
												zipBinFile(mDevicedata,
														mConfigdata);
											}
										}
									});
					if (!isFinishing()) {
						mUploadAgainDialog.show();
					}
				}
				break;
			// Progress is mCurrentTime / mTotalTimes as a percentage, so 5 of 20 shows "25%". The
			// optical path shoots at once, while the USB path waits until getChargeStatus returns
			// 1.
			case TAKE_PICTURE:
				if (isChecking && bCheckExposureTimeOK) {
					if (bLightFlash) {
						if (mTotalTimes > 0)
							mHolder.replaceTitleText(""
									+ (int) ((float) mCurrentTime / mTotalTimes * 100)
									+ "%");
						bPressed = true;

						beginCheck();
					} else {

						if (mFlashController == null
								|| mFlashController.getChargeStatus() != 1) {

							// Polls every 2000 ms. removeMessages first keeps only one pending
							// poll.
							if (getChargeTimes < MAX_TIME_FOR_GET_CHARGE_STATE) {
								getChargeTimes++;
								uiHandler.removeMessages(TAKE_PICTURE);
								uiHandler.sendEmptyMessageDelayed(TAKE_PICTURE,
										DURATION_FOR_GET_CHARGE_STATE);
							} else {
								Toast.makeText(CalibrationActivity.this,
										"External Flash breakdown!",
										Toast.LENGTH_SHORT).show();
								uiHandler.removeMessages(TAKE_PICTURE);
								mErrorCode = CalibrationParameter.CALIBRATION_ERROR_CHARGE_FAIL;
								uiHandler.sendEmptyMessage(CHECK_FAIL);
							}
							break;
						}
						if (mTotalTimes > 0)
							mHolder.replaceTitleText(""
									+ (int) ((float) mCurrentTime / mTotalTimes * 100)
									+ "%");
						getChargeTimes = 0;
						bPressed = true;

						beginCheck();
					}
				} else {
					// Reached when the check is stopped or the last exposure was not accepted.
					// Only the exposure case fails the run; a stopped check just stops scheduling.
					if (!bCheckExposureTimeOK) {

						Log.e(TAG, "calibration error-- getPicInfo fail");
						checkFail(CalibrationParameter.CALIBRATION_ERROR_EXPOSURE_TIME);
					}
				}
				break;
			case DEBUG_STEP_MSG:
				String msgStr = (String) msg.obj;
				Toast.makeText(CalibrationActivity.this, msgStr,
						Toast.LENGTH_SHORT).show();
				break;
			case PLAY_OK_SOUND:
				SoundManager.getSingleton().play(4);
				break;
			case INNER_KEY_ERROR:
				Toast.makeText(CalibrationActivity.this,
						R.string.input_calibration_password,
						Toast.LENGTH_SHORT).show();
				break;
			// The first shot after the preview opens. The optical path needs the opened Camera for
			// LightComm, so openDevice runs here rather than in initData.
			case Constants.OPEN_CAMERA_DONE:
				if (bCanStartCheck) {
					Log.e(TAG,"OPEN_CAMERA_DONE: "+bLightFlash+" "+mPreview);
					if (bLightFlash && mPreview != null) {
						openDevice(mPreview.getCamera());
					}
					// 20 asks setShutterSpeed for the shutter value FlashManager gives for the
					// current picture size.
					setShutterSpeed(20);
					bPressed = true;
					mCurrentTime = 0;
					bCanStartCheck = false;
					beginCheck();
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Rebuilds run state from mConfigdataFromServer: lowercased resolution, the first shutter
	 * value as mTiming (or -1 when there is none), and fresh calibration objects. It then saves
	 * the current resolution preference and overwrites it with the calibration size. mPreview must
	 * already exist.
	 */
	private void initData() {

		int dist = this.getIntent().getIntExtra(
				CalibrationActivity.DISTANCE_PARA, 2);

		String picSize = "";
		if (mConfigdataFromServer != null) {
			picSize = mConfigdataFromServer.getResol();
			if (picSize != null)
				picSize = picSize.toLowerCase();
			int[] shutter = mConfigdataFromServer.getShutterIntArray();
			if (shutter != null && shutter.length > 0) {

				mTiming = shutter[0];
			} else {
				mTiming = -1;
			}

			Log.d(TAG, "initData iso : "+mConfigdataFromServer.getISO());
		}
		bLightFlash = this.getIntent().getBooleanExtra(
				CalibrationActivity.LIGHT_FLASH, false);

		mCalibrationParameter = new CalibrationParameter();
		mOutputCameraPara = new OutputCameraPara();
		mFlashCalibration = new FlashCalibration(CalibrationActivity.this);

		if (mOutputCameraPara != null)
			mOutputCameraPara.initData(dist, picSize, mTiming);

		mCalibrationParameter.setCalibrationMode(mTiming);
		mCalibrationParameter.setCalibrationStatus(false);
		mCalibrationParameter.setConfigData(mConfigdataFromServer);
		triggerMode = 0;
		bRunError = false;
		bCheckExposureTimeOK = false;
		bNotSupport = false;
		mErrorCode = CalibrationParameter.CALIBRATION_RUN_OK;
		bCanStartCheck = true;

		mPreResolution = CameraPreference.getStringValue(
				"CAMERA_PREFRENCES_ADV",
				CameraPreference.getResolutionPreferenceKey(mPreview
						.getCameraId()), null);

		CameraPreference.setStringValue(
				"CAMERA_PREFRENCES_ADV",
				CameraPreference.getResolutionPreferenceKey(mPreview
						.getCameraId()), ImageTools.getPictureSize(
						mOutputCameraPara.size.width,
						mOutputCameraPara.size.height));

		// Calibration Log clear
		mPicInfo.clear();
		mZipFile = null;

		// On the USB path a device that FlashManager already holds is opened at once; otherwise
		// the USB permission broadcast opens it later.
		if (FlashManager.getDevice() != null && !bLightFlash)
			openDevice(FlashManager.getDevice());
	}

	/**
	 * Shared exit path for stop, back, home key, onStop and the dialogs. It detaches the preview
	 * and closes dialogs before finish(), and later calls repeat the same steps.
	 */
	protected void exit() {

		if (mHolder != null) {

			if (mHolder.getCalibrationView() != null
					&& mHolder.getCalibrationView().getChildAt(0) != null)
				mHolder.getCalibrationView().removeView(mPreview);
		}

		if (mUpLoadDialog != null && mUpLoadDialog.isShowing()) {
			mUpLoadDialog.cancel();
			mUpLoadDialog = null;
		}
		if (mCheckFailDialog != null && mCheckFailDialog.isShowing()) {
			mCheckFailDialog.cancel();
			mCheckFailDialog = null;
		}
		if (mStopCheckDialog != null && mStopCheckDialog.isShowing()) {
			mStopCheckDialog.cancel();
			mStopCheckDialog = null;
		}
		mConfigdataFromServer = null;
		finish();
	}

	/**
	 * Until onFocusReturns marks the parameter as started, it initialises the calibration, resets
	 * the outputs, reads the shot total and sends optical thresholds. After that each call
	 * restarts the calibration loop, and on the optical path sends the magic number after a 1 s
	 * sleep on the calling thread. Every call then requests a picture.
	 */
	protected void beginCheck() {
		if (mFlashCalibration != null) {

			if (!mCalibrationParameter.isStarted()) {

				try {
					String str = mCalibrationParameter
							.CalibrationInit(mFlashCalibration);

					mOutputCameraPara.initData(mOutputCameraPara.mDistance,
							mOutputCameraPara.mPicSize,
							mOutputCameraPara.mTiming);

					mTotalTimes = mCalibrationParameter
							.getTotalTakePicNumber();
					debugMessage("beginCheck " + str);
					if (bLightFlash)
						mFlashController.setOpticalParameter((byte) 0,
								mCalibrationParameter.getDelta(),
								mCalibrationParameter.getThreshold(),
								mCalibrationParameter.getLed());

				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {

				mFlashCalibration.CalibrationStart();
				if (bLightFlash) {
					try {
						Thread.sleep(delay_time);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					mFlashController.setOpticalParameter(
							mFlashCalibration.CalibrationGetMagicNumber(true),
							70);
				}
			}
		}
		mCalId = (int) (Math.random() * 1000);
		bDoCalibration = true;
		mPreview.takePicturePressed();
	}

	/**
	 * Order matters: the holder and preview exist before initStep posts NETWORK_CHANGE, and the
	 * receivers are registered before the user info dialog starts the server request.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_calibration);
		this.getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// UI Interface
		mHolder = new CalibrationHolder(CalibrationActivity.this, uiHandler);

		// create preview instance
		mPreview = new Preview(this, savedInstanceState, new MyCallBackForFlash());

		// to listen focus message
		mPreview.setHudFocusListener(new MainFocusListener());

		mHolder.setClickListener(new MyViewClickListener());
		mHolder.setProgressVisible(android.view.View.INVISIBLE);

		mOrientationListener = new CameraOrientationEventListener(this);
		mOrientationListener.enable();

		mDeviceDataManager = new DeviceDataManager(CalibrationActivity.this);
		mDeviceDataManager.setOnDatabaseListener(mDatabaseListener);
		SciflycamUpload.getInstance(getApplicationContext()).setListener(
				mDatabaseListener);

		initStep();
		registerIntent();

		userInfoInput();
	}

	/**
	 * Brackets each focus pass. onFocusStart enables brightness detection on the preview callback
	 * listener, and onFocusReturns disables it and adds the reading to the running sum and count
	 * that later give the average.
	 */
	private class MainFocusListener implements Preview.HudFocusListener {
		PreviewCallbackListener previewCallbackListener = null;

		@Override
		public void onFocusStart(boolean touchAF) {
			if (mPreview.getCameraController() != null) {
				previewCallbackListener = mPreview.getCameraController()
						.getPreviewCallbackListener();
				if (previewCallbackListener != null)
					previewCallbackListener.enableDetect();
			}
		}

		@SuppressLint("DefaultLocale")
		@Override
		public void onFocusReturns(boolean touchAF, boolean success, boolean cancelled,
				int iCount, int iTex) {
			if (previewCallbackListener != null) {
				previewCallbackListener.disableDetect();
				mOutputCameraPara.mBrightness = previewCallbackListener
						.getBrightness();

				mOutputCameraPara.mBrightnessCount++;
				mOutputCameraPara.mBrightnessNum += mOutputCameraPara.mBrightness;
				debugMessage(" mBrightness " + mOutputCameraPara.mBrightness
						+ " count " + mOutputCameraPara.mBrightnessCount);
			}
			if (mFlashController != null) {
				debugMessage("1 onFocusReturns Pressed " + bPressed
						+ " trigger " + triggerMode);

				// Flash commands go out only for a requested shot. Each one consumes bPressed once
				// all commands succeed.
				if (bPressed) {
					// On the USB path, before the LED count is known, it waits 500 ms, asks the
					// flash to start counting LED pulses, then waits 50 ms. The sleeps block the
					// thread delivering the focus callback.
					if (((triggerMode <= 0) && !bLightFlash)) {
						try {
							debugMessage("2 onFocusReturns Pressed " + bPressed
									+ " trigger " + triggerMode);

							boolean bOK = false;
							Thread.sleep(500);
							bOK = mFlashController.startDetectLedTimes();
							if (!bOK) {
								debugMessage("onFocusReturns startDetectLedTimes error");
								bRunError = true;

								Log.e(TAG, "calibration error-- startDetectLedTimes fail");
								checkFail(CalibrationParameter.CALIBRATION_ERROR_START_DETECT_LEDTIMES);
								return;
							} else {
								debugMessage("onFocusReturns startDetectLedTimes ok");

							}
							Thread.sleep(50);
						} catch (InterruptedException e) {

							e.printStackTrace();
						}
					}
					// Shutter commands are sent only after the first focus pass. An early return
					// leaves bPressed set, because checkFail has already stopped the calibration.
					if (mCalibrationParameter.isStarted()) {

						boolean bOK = true;
						debugMessage("sendSetupCmd triggerMode:"
								+ (byte) (triggerMode / 2));
						// start light shutter
						if (bLightFlash) {
							bOK = lightShutter();
							if (!bOK)
								return;
						}
						// start usb shutter
						else {
							bOK = usbShutter();
							if (!bOK)
								return;
						}
					}
					mCalibrationParameter.setCalibrationStatus(true);
					bPressed = false;
				} else {
					debugMessage("onFocusReturns bPressed is false");
				}
			}

		}
	}

	/**
	 * Sends the setup command with charge, delta, threshold and half the LED count (triggerMode 6
	 * sends 3), waits 500 ms, then sends both magic numbers as shutter data. Each failure reports
	 * its own error code through checkFail and returns false.
	 */
	private boolean usbShutter() {
		if (!mFlashController.sendSetupCmd(
				mCalibrationParameter.getCharge(),
				mCalibrationParameter.getDelta(),
				mCalibrationParameter.getThreshold(),
				(byte) (triggerMode / 2))) {
			debugMessage("sendSetupCmd error");
			Log.e(TAG, "calibration error-- sendSetupCmd fail");
			checkFail(CalibrationParameter.CALIBRATION_ERROR_SETUP);
			return false;
		} else {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		if (!mFlashController.calibrationShutterData(
				mFlashCalibration.CalibrationGetMagicNumber(true),
				mFlashCalibration.CalibrationGetMagicNumber(false), (byte) 7,
				(byte) 0)) {
			debugMessage("sendShutterData error");
			Log.e(TAG, "calibration error-- calibrationShutterData fail");
			checkFail(CalibrationParameter.CALIBRATION_ERROR_SHUTTER);
			return false;
		} else {

			return true;
		}
	}

	/**
	 * Starts the optical shutter and waits 500 ms before the shot proceeds. A refusal fails the
	 * run with the shutter error.
	 */
	private boolean lightShutter() {
		if (!mFlashController.beginOpticalShutter(false)) {
			debugMessage("sendSetupCmd error");
			Log.e(TAG, "calibration error-- sendSetupCmd fail");
			checkFail(CalibrationParameter.CALIBRATION_ERROR_SHUTTER);
			return false;
		} else {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return true;
	}

	/**
	 * Handles the wizard buttons. The mode buttons store the timing code that CalibrationParameter
	 * uses, so -1, 0 or -2 take effect at the next beginCheck.
	 */
	public class MyViewClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {

			switch (v.getId()) {
			// Returns early so this tap is not reset by the line at the end of onClick.
			case R.id.step_tip_image:
				clickImageTime ++;
				if (clickImageTime >= 5) {
					clickImageTime = 0;
					showInnerCommand();
				}
				return;
			case R.id.next_button:
				turnNextStep();
				break;

			case R.id.optimize_mode:
				if (mCalibrationParameter != null) {

					mTiming = -1;
					mCalibrationParameter.setCalibrationMode(mTiming);
				}

				mHolder.selectMode(CalibrationParameter.CALIBRATION_NORMAL_OPTIMIZATION);

				break;
			case R.id.normal_mode:
				if (mCalibrationParameter != null) {
					mTiming = 0;
					mCalibrationParameter.setCalibrationMode(mTiming);
				}

				mHolder.selectMode(CalibrationParameter.CALIBRATION_NORMAL);
				break;
			case R.id.wisdom_mode:
				if (mCalibrationParameter != null) {
					mTiming = -2;
					mCalibrationParameter.setCalibrationMode(mTiming);
				}

				mHolder.selectMode(CalibrationParameter.CALIBRATION_WISDOM);

				break;

			default:
				break;
			}
			clickImageTime = 0;
		}
	}

	/**
	 * Returns to step zero and clears the configuration flags. Because bVarAccessed was just
	 * cleared, Next is always made unclickable here until ACCESS_VAR_*, NETWORK_CHANGE or the
	 * selection dialog enables it again. The posted NETWORK_CHANGE then fetches a configuration or
	 * opens the manual dialog.
	 */
	private void initStep() {
		mCurrentStep = STEP_ZERO;
		bVarAccessed = false;
		bVarAccessDone = true;
		bCalibrationSuccess = false;
		bNotSupport = false;
		String third_tip = getString(R.string.net_connect);
		if (!bNetConnected) {

			third_tip = getString(R.string.net_disconnect);
		}

		mHolder.setModeSelectVisible(View.GONE);
		mHolder.updateTip(getString(R.string.calibration_step_third_tip),
				third_tip);
		mHolder.updateImage(R.drawable.calibration_step_third);
		mHolder.updateButton(R.string.next_step);

		if (!bNetConnected || !bVarAccessed) {
			mHolder.getButton().setClickable(false);
		}

		mHolder.setProgressVisible(android.view.View.INVISIBLE);

		mHolder.replaceTitleText(null);
		uiHandler.sendEmptyMessage(NETWORK_CHANGE);
	}

	/**
	 * Reapplies preview settings on every resume. Camera parameters are set only once the ISO list
	 * is known; before that, OPEN_CAMERA sets them. Free space is refreshed for step three, and
	 * the paths of earlier shots are forgotten.
	 */
	@Override
	protected void onResume() {
		Log.d(TAG, "onResume");
		super.onResume();

		initPreviewVar();
		if (support_iso_list != null) {
			initCameraParameter();
		}
		mCurrentSpace = (int) Tools.getAvaiableSpace();
		if (mCurrentStep == STEP_THIRD) {
			mHolder.updateTip(
					getString(R.string.calibration_step_second_tip,
							SPACE_LIMIT),
					getString(R.string.calibration_step_second_state)
							+ mCurrentSpace + "M");
		}

		uiHandler.sendEmptyMessage(NETWORK_CHANGE);
		mAllPicPath.clear();
	}

	/**
	 * Asks for contact details before anything else. Its result marks the info as entered,
	 * triggers NETWORK_CHANGE, requests the configuration and shows the access progress.
	 */
	private void userInfoInput() {

		bInputUserInfo = false;
		UserInfoInputDialog dialog = new UserInfoInputDialog(
				CalibrationActivity.this, new UserInfoInputDialog.DataCallBack() {

					@Override
					public void onDataResult(String email, String number,
							String description) {

						bInputUserInfo = true;
						mUserEmail = email;
						mUserNumber = number;
						mUserDescription = description;
						uiHandler.sendEmptyMessage(NETWORK_CHANGE);
						getVarFromServer();
						showProgressForAccessVar();
					}
				});

		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {

				boolean used = false;
				// The first back press only hides a visible keyboard, and a later one leaves the
				// wizard. The key is consumed either way, so the dialog does not close itself.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					WindowManager.LayoutParams params = CalibrationActivity.this.getWindow()
							.getAttributes();
					if (params.softInputMode == WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE) {

						CalibrationActivity.this
								.getWindow()
								.setSoftInputMode(
										WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
						params.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN;
					} else {
						exit();
					}
					used = true;
				}
				return used;
			}
		});
		if (!isFinishing()) {
			dialog.show();
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Leaving the screen ends the wizard, so a run never continues in the background.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		exit();
	}

	/**
	 * Restores the resolution preference when calibration did not succeed. It broadcasts the
	 * result only if a shot was attempted, then releases the flash and unregisters the four
	 * receivers that registerIntent added.
	 */
	@Override
	protected void onDestroy() {

		if (!bCalibrationSuccess && mPreResolution != null) {
			CameraPreference.setStringValue(
					"CAMERA_PREFRENCES_ADV",
					CameraPreference.getResolutionPreferenceKey(mPreview
							.getCameraId()), mPreResolution);
		}
		if (bDoCalibration) {
			Intent i = new Intent("com.ralrinia.RealFlashCamera.CALIBRATION_RESULT");
			i.putExtra("Calibration_result", bCalibrationSuccess);
			sendBroadcast(i);
		}
		closeDevice();
		mOrientationListener.disable();
		SciflycamUpload.getInstance(getApplicationContext()).setListener(null);
		unregisterReceiver(mBatteryReceiver);
		unregisterReceiver(mDeviceReceiver);
		unregisterReceiver(mHomeKeyEventReceiver);
		unregisterReceiver(mNetWorkReceiver);
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		exit();
	}

	/**
	 * Copies the user's camera preferences with defaults, but forces flash on, face detection off,
	 * single shots and taking without focus. It also clears bCheckExposureTimeOK so a resumed run
	 * must pass the EXIF check again.
	 */
	private void initPreviewVar() {
		if (mPreview != null) {
			mPreview.setHandler(uiHandler);
			mPreview.setPreferenceStamp(CameraPreference.getStringValue(
					"CAMERA_PREFRENCES_MAIN",
					CameraPreference.getStampPreferenceKey(),
					"preference_stamp_no"));
			mPreview.setFlashMode("flash_on");

			mPreview.setExposureCompensation(CameraPreference.getStringValue(
					"CAMERA_PREFRENCES_MAIN",
					CameraPreference.getExposurePreferenceKey(), "0"));
			mPreview.setColorEffect(CameraPreference.getStringValue(
					"CAMERA_PREFRENCES_MAIN",
					CameraPreference.getColorEffectPreferenceKey(),
					"none"));
			mPreview.setSceneMode(CameraPreference.getStringValue(
					"CAMERA_PREFRENCES_MAIN",
					CameraPreference.getSceneModePreferenceKey(),
					"auto"));
			mPreview.setWhiteBalance(CameraPreference.getStringValue(
					"CAMERA_PREFRENCES_MAIN",
					CameraPreference.getWhiteBalancePreferenceKey(),
					"auto"), false);
			mPreview.setISO(CameraPreference.getStringValue(
					"CAMERA_PREFRENCES_MAIN",
					CameraPreference.getISOPreferenceKey(),
					"auto"));
			mPreview.setImageQuality(CameraPreference.getStringValue(
					"CAMERA_PREFRENCES_ADV",
					CameraPreference.getQualityPreferenceKey(), "90"));
			mPreview.setStoreLocation(CameraPreference.getBooleanValue(
					"CAMERA_PREFRENCES_MAIN",
					CameraPreference.getLocationPreferenceKey(), false));
			mPreview.setPreviewShowGrid(CameraPreference.getStringValue(
					"CAMERA_PREFRENCES_ADV",
					CameraPreference.getShowGridPreferenceKey(),
					"preference_grid_none"));
			mPreview.setFaceDetect(false);
			mPreview.setBurstMode("1");
			mPreview.setMuteSound(false);
			mPreview.setAllowTakeWithoutFocus(true);
			mPreview.setPictureStaticTime(CameraPreference.getIntValue(
					"CAMERA_PREFRENCES_ADV",
					CameraPreference.getPictureStaticTimePreferenceKey(), 0));
			mPreview.setAntibanding(CameraPreference.getStringValue(
					"CAMERA_PREFRENCES_ADV",
					CameraPreference.getAntibandingPreferenceKey(),
					"auto"));
		}
		bCheckExposureTimeOK = false;
	}

	/**
	 * 20 is a marker for "use the per-resolution shutter speed from FlashManager". When the
	 * picture size is unknown, 20 itself is applied, and every other value is passed through
	 * unchanged.
	 */
	private void setShutterSpeed(int mValue) {
		if (mPreview != null) {
			if (mValue == 20) {
				CameraController.Size mSize = mPreview.getCurrentPicSize();
				if (mSize != null)
					mValue = (int) FlashManager.getInstance(
							CalibrationActivity.this).getShutterSpeedByResol(
							mSize.width, mSize.height);
			}
			mPreview.setShutterSpeed(mValue);
		}
	}

	/**
	 * Opens only while shots are still deleted. Confirming keeps the pictures on disk, and
	 * cancelling keeps deletion on and shows the password toast.
	 */
	public void showInnerCommand() {
		InnerCommandDialog dialog = new InnerCommandDialog(this,
				new InnerCommandDialog.DialogCallBack() {

					@Override
					public void onResult(boolean okPressed) {

						if (okPressed) {

							bNeedDeletePic = false;
						} else {
							bNeedDeletePic = true;
							if (uiHandler != null) {

								uiHandler.sendEmptyMessage(INNER_KEY_ERROR);
							}
						}
					}
				});
		if (!isFinishing() && bNeedDeletePic) {
			dialog.show();
		}
	}

	/**
	 * Sets the ISO used for brightness metering between flash shots. It picks the first supported
	 * entry containing "800" and otherwise "auto", and S5 models always use "auto".
	 */
	private void setISOForBrightness() {
		if (PhoneModel.isS5()) {
			mPreview.setISO("auto");
		} else {
			support_iso_list = mPreview.getSupportedISOs();
			if (support_iso_list != null) {

				String strISO = null;
				Iterator<String> iterator = support_iso_list.iterator();
				while (iterator.hasNext()) {
					String iso = iterator.next();
					if (iso.contains("800")) {
						strISO = iso;
						break;
					}
				}
				if (strISO == null) {
					strISO = "auto";
				}
				if (strISO.length() >= 1) {
					mPreview.setISO(strISO);
					debugMessage("set iso:" + strISO);
				}
			} else {
				debugMessage("not support iso");
			}
		}
	}

	/**
	 * Applies the configured ISO before a flash shot. A hex value such as "0x190" becomes "400",
	 * and the first supported entry containing it (e.g. "ISO400") selects it, with the hex form
	 * stored for reports. A readback mismatch sets it once more, waiting 200 ms on S5. No list, no
	 * configuration or no match fails the run with the ISO error.
	 */
	@SuppressWarnings("deprecation")
	@SuppressLint("DefaultLocale")
	private void setISOForFlash() {

		support_iso_list = mPreview.getSupportedISOs();
		if (support_iso_list != null && mConfigdataFromServer != null) {
			mCurrentISO = mConfigdataFromServer.getISO();
			try {

				if (mCurrentISO != null && mCurrentISO.indexOf("0x") > -1) {
					mCurrentISO = String.valueOf(Integer.parseInt(
							mCurrentISO.substring(2), 16));
				}
			} catch (Exception e) {

				Log.e(TAG, e.toString());
			}
			Iterator<String> iterator = support_iso_list.iterator();
			while (iterator.hasNext()) {
				String iso = iterator.next();
				if (mCurrentISO != null && mCurrentISO.length() >= 1
						&& iso.contains(mCurrentISO)) {
					mPreview.setISO(mCurrentISO);
					try {
						mOutputCameraPara.mISO = "0x"
								+ Integer.toHexString(Integer
										.valueOf(mCurrentISO));
					} catch (Exception ee) {
						mOutputCameraPara.mISO = "0x00";
					}
					if (!mPreview.getISO().equals(mCurrentISO)) {
						Log.e(TAG,"set iso again : "+mCurrentISO);
						if (PhoneModel.isS5()) {
							try {
								mPreview.setISO(mCurrentISO);
								Thread.sleep(200);
							} catch (Exception eee) {
								eee.printStackTrace();
							}
						} else {
							mPreview.setISO(mCurrentISO);
						}
					}
					debugMessage("set iso:" + mCurrentISO);
					return;
				}
			}

		} else {

			debugMessage("not support iso");
		}
		bCheckExposureTimeOK = false;
		Log.e(TAG, "calibration error-- not support ISO");
		checkFail(CalibrationParameter.CALIBRATION_ERROR_NOT_SUPPORT_ISO);
	}

	/**
	 * Called on OPEN_CAMERA and on resume once the ISO list exists. It keeps metering ISO and
	 * flash mode in place before the first shot.
	 */
	protected void initCameraParameter() {

		setISOForBrightness();
		mPreview.setFlashMode("flash_on");
	}

	/**
	 * Advances the wizard one step per Next tap. Step zero goes to mode selection when the timing
	 * is 0 or less, or skips to the battery check when a positive timing came from the
	 * configuration. The battery step needs 50% and the storage step 200 MB. Step four starts the
	 * check, and step five asks before stopping.
	 */
	public void turnNextStep() {
		switch (mCurrentStep) {
		case STEP_ZERO:
			if (bVarAccessed) {
				if (mTiming <= 0) {

					mHolder.updateTip(null, null);
					mHolder.updateImage(0);
					mTiming = -1;
					mCalibrationParameter.setCalibrationMode(mTiming);

					mHolder.setModeSelectVisible(View.VISIBLE);

					mCurrentStep = STEP_FIRST;
					break;
				}
				mHolder.setModeSelectVisible(View.GONE);

				mHolder.updateTip(
						getString(R.string.calibration_step_first_tip,
								BATTERY_LIMIT),
						getString(R.string.calibration_step_first_state)
								+ strBattery);
				mHolder.updateImage(R.drawable.calibration_step_first);
				mCurrentStep = STEP_SECOND;
			} else {
				// Without a configuration the tap only retries the fetch, replacing any queued
				// NETWORK_CHANGE.
				uiHandler.removeMessages(NETWORK_CHANGE);
				uiHandler.sendEmptyMessage(NETWORK_CHANGE);
			}

			break;
		case STEP_FIRST:
			mCurrentStep = STEP_SECOND;
			mHolder.setModeSelectVisible(View.GONE);

			mHolder.updateTip(
					getString(R.string.calibration_step_first_tip,
							BATTERY_LIMIT),
					getString(R.string.calibration_step_first_state)
							+ strBattery);
			mHolder.updateImage(R.drawable.calibration_step_first);
			break;
		case STEP_SECOND:
			if (mCurrentBattery >= BATTERY_LIMIT) {

				mCurrentStep = STEP_THIRD;
				mCurrentSpace = (int) Tools.getAvaiableSpace();
				mHolder.updateTip(
						getString(R.string.calibration_step_second_tip,
								SPACE_LIMIT),
						getString(R.string.calibration_step_second_state)
								+ mCurrentSpace + "M");
				mHolder.updateImage(R.drawable.calibration_step_second);
			} else {
				Toast.makeText(CalibrationActivity.this, R.string.battery_low,
						Toast.LENGTH_SHORT).show();
			}
			break;
		case STEP_THIRD:

			if (mCurrentSpace >= SPACE_LIMIT) {

				mCurrentStep = STEP_FOURTH;
				mHolder.updateTip(
						getString(R.string.calibration_step_fourth_tip), null);
				mHolder.updateButton(R.string.start_check);
				mHolder.updateImage(R.drawable.calibration_step_fourth);
			} else {
				Toast.makeText(CalibrationActivity.this, R.string.space_low,
						Toast.LENGTH_SHORT).show();
			}
			break;
		case STEP_FOURTH:
			mCurrentStep = STEP_FIFTH;

			mHolder.updateTip(getString(R.string.calibration_step_fifth_tip),
					getString(R.string.calibration_step_fifth_state));
			mHolder.updateButton(R.string.stop_check);
			isChecking = true;

			// The first start attaches the preview and leaves starting the check to the handler's
			// OPEN_CAMERA_DONE. When the preview is already attached, the check starts here.
			if (mHolder.getCalibrationView().getChildAt(0) == null) {
				mHolder.getCalibrationView().addView(mPreview);
			} else {
				bPressed = true;
				mCurrentTime = 0;
				beginCheck();
			}
			mHolder.updateImage(0);

			mHolder.setProgressVisible(android.view.View.VISIBLE);
			mHolder.replaceTitleText("0%");
			break;
		// A second tap while the stop dialog is visible closes it instead of opening another.
		case STEP_FIFTH:
			if (mStopCheckDialog != null && mStopCheckDialog.isShowing()) {
				mStopCheckDialog.cancel();
			} else {
				mStopCheckDialog = new UserAlertDialog(CalibrationActivity.this);
				mStopCheckDialog
						.setDialogTitle(R.string.attention)
						.setDialogMessage(R.string.stop_check_sure)
						.setNegativeButton(null)
						.setPositiveButton(
								new UserAlertDialog.UserAlertDialogCallBack() {

									@Override
									public void onClick() {

										mCurrentStep = STEP_FOURTH;
										isChecking = false;
										exit();
									}

								});
				if (!isFinishing()) {
					mStopCheckDialog.show();
				}
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Reuses the upload progress dialog to show that configuration is being fetched.
	 * ACCESS_VAR_SUCCESS or ACCESS_VAR_FAIL closes it.
	 */
	private void showProgressForAccessVar() {
		if (mUpLoadDialog == null) {
			mUpLoadDialog = new UpLoadDialog(CalibrationActivity.this);
		}
		mUpLoadDialog.setCancelable(false);
		Log.e(TAG,"showProgressForAccessVar");
		if (!isFinishing() && !mUpLoadDialog.isShowing()) {
			mUpLoadDialog.show();
		}
		if (mUpLoadDialog.isShowing()) {
			mUpLoadDialog.updateTheme(R.string.calibration_access_var);
		}
	}

	private BroadcastReceiver mBatteryReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (android.content.Intent.ACTION_BATTERY_CHANGED.equals(action)) {
				int level = intent.getIntExtra("level", 0);
				int scale = intent.getIntExtra("scale", 100);
				// Percentage from level and scale, e.g. level 37 of scale 50 gives 74. It
				// refreshes the tip only while step two is shown, and step two reads the value
				// when Next is tapped.
				mCurrentBattery = level * 100 / scale;
				strBattery = mCurrentBattery + "%";
				if (mHolder != null && mCurrentStep == STEP_SECOND) {
					mHolder.updateTip(getString(
							R.string.calibration_step_first_tip, BATTERY_LIMIT),
							getString(R.string.calibration_step_first_state)
									+ strBattery);
				}
			}
		}
	};

	/**
	 * A detached USB device restores the resolution preference, cancels pending shots and fails
	 * the run. A granted permission opens the device on the USB path only.
	 */
	private BroadcastReceiver mDeviceReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(
					UsbManager.ACTION_USB_DEVICE_DETACHED)) {
				synchronized (this) {
					debugMessage("ACTION_USB_DEVICE_DETACHED ");
					if (!bCalibrationSuccess && mPreResolution != null) {
						CameraPreference.setStringValue(
								"CAMERA_PREFRENCES_ADV",
								CameraPreference
										.getResolutionPreferenceKey(mPreview
												.getCameraId()), mPreResolution);
					}
					uiHandler.removeMessages(TAKE_PICTURE);
					mErrorCode = CalibrationParameter.CALIBRATION_ERROR_USB_DEVICE_DETACHED;
					uiHandler.sendEmptyMessage(CHECK_FAIL);
				}
			}
			if (intent.getAction().equals("com.ralrinia.RealFlashCamera.USB_PERMISSION")) {
				synchronized (this) {
					UsbDevice device = intent
							.getParcelableExtra(UsbManager.EXTRA_DEVICE);
					if (intent.getBooleanExtra(
							UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
						if (device != null) {
							debugMessage("ACTION_USB_PERMISSION ");
							if (!bLightFlash)
								openDevice(device);

						}
					}
				}
			}

		}
	};

	private BroadcastReceiver mNetWorkReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			@SuppressWarnings("static-access")
			ConnectivityManager connectivityManager = (ConnectivityManager) context
					.getSystemService(context.CONNECTIVITY_SERVICE);
			if (connectivityManager != null) {
				NetworkInfo mobileNetworkInfo = connectivityManager
						.getNetworkInfo(connectivityManager.TYPE_MOBILE);
				NetworkInfo wifiNetworkInfo = connectivityManager
						.getNetworkInfo(connectivityManager.TYPE_WIFI);
				if (null != mobileNetworkInfo && null != wifiNetworkInfo) {
					Log.i(TAG,"mobile : " + mobileNetworkInfo.isConnected() + " \n wifi : "
							+ wifiNetworkInfo.isConnected());
				}
				NetworkInfo info = connectivityManager.getActiveNetworkInfo();
				// Any active network counts as connected. The 1 s delay with removeMessages
				// collapses a burst of broadcasts into one NETWORK_CHANGE.
				if (info != null) {
					bNetConnected = true;
				} else {
					bNetConnected = false;
				}
				Log.i(TAG,"onNetStatusChange : " + bNetConnected);
				// show the network status
				uiHandler.removeMessages(NETWORK_CHANGE);
				uiHandler.sendEmptyMessageDelayed(NETWORK_CHANGE, 1000);
			} else {
				Log.i(TAG,"get network info fail!");
			}
		}
	};

	/**
	 * USB path: wraps the device in OTGComm and builds a controller on it.
	 */
	public void openDevice(UsbDevice device) {
		mFlashComm = new OTGComm();
		mFlashComm.init(CalibrationActivity.this, device);
		mFlashController = new FlashController();
		mFlashController.create(mFlashComm);
	}

	/**
	 * Optical path: wraps the opened camera in LightComm, so it can only run after the preview has
	 * opened the camera.
	 */
	public void openDevice(Camera camera) {
		mFlashComm = new LightComm();
		mFlashComm.init(CalibrationActivity.this, camera);
		mFlashController = new FlashController();
		mFlashController.create(mFlashComm);
	}

	/**
	 * Releases the controller before its channel. FlashCalibration is closed even when no flash
	 * was open.
	 */
	public void closeDevice() {
		if (mFlashComm != null) {
			mFlashController.release();
			mFlashComm.unInit();
			mFlashComm = null;
			mFlashController = null;
		}
		if (mFlashCalibration != null) {
			mFlashCalibration.CalibrationClose();
		}
	}

	private void pausePreView() {
		mPreview.resetLocation();
		mPreview.onPause();
	}

	/**
	 * Produces no output, so debug calls only build their strings.
	 */
	private void debugMessage(String s) {
		// debug output is disabled
	}

	/**
	 * Registers four receivers, matching the four unregisterReceiver calls in onDestroy.
	 */
	private void registerIntent() {
		IntentFilter filter;
		filter = new IntentFilter();
		filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		filter.addAction("com.ralrinia.RealFlashCamera.USB_PERMISSION");
		registerReceiver(mDeviceReceiver, filter);

		IntentFilter it = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		registerReceiver(mBatteryReceiver, it);

		IntentFilter netfilter = new IntentFilter();
		netfilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(mNetWorkReceiver, netfilter);
		registerReceiver(mHomeKeyEventReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
	}

	/**
	 * A home key press ends the wizard like onStop does. The recent-apps reason is matched but
	 * takes no action.
	 */
	private BroadcastReceiver mHomeKeyEventReceiver = new BroadcastReceiver() {
        String SYSTEM_REASON = "reason";
        String SYSTEM_HOME_KEY = "homekey";
        String SYSTEM_HOME_KEY_LONG = "recentapps";
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra(SYSTEM_REASON);
                if (TextUtils.equals(reason, SYSTEM_HOME_KEY)) {
                    exit();
                } else if (TextUtils.equals(reason, SYSTEM_HOME_KEY_LONG)) {
                }
            }
        }
    };

	/**
	 * Receives configuration and upload results from both DeviceDataManager and SciflycamUpload,
	 * which onCreate attach to the same listener.
	 */
	private DeviceDataManager.OnDatabaseListener mDatabaseListener = new DeviceDataManager.OnDatabaseListener() {

		@Override
		public void onSearchDetailsFinish(ConfigData configdata) {
			// Marked done before the result is checked, so NETWORK_CHANGE may retry after a
			// failure.
			bVarAccessDone = true;
			if (configdata != null) {
				bVarAccessed = true;
				mConfigdataFromServer = configdata;
				initData();
				if (uiHandler != null) {
                    uiHandler.sendEmptyMessage(ACCESS_VAR_SUCCESS);
				}
			} else {

				bVarAccessed = false;
				if (uiHandler != null) {
                    uiHandler.sendEmptyMessage(ACCESS_VAR_FAIL);
				}
			}
		}

		@Override
		public boolean onReadXMLFinish(DeviceData devicedata,
				ConfigData configdata, ArrayList<HashMap<String, String>> infoList) {
			return false;
		}

		@Override
		public void onRequestServerFinish(DeviceData devicedata,
				ConfigData configdata) {
		}

		@Override
		public void onQueryConfigDataFinish_test(ConfigData configdata) {

		}

		@Override
		public void onQueryDatabaseFinish_test(DeviceData devicedata,
				ConfigData configdata) {

		}
		@Override
		public boolean onWriteXMLFinish() {
			return false;
		}

		// Closes the progress dialog, which also cancels its 60 s timeout, then deletes shot files
		// (unless kept) and the calibration data file. Unless the device was reported unsupported,
		// it uploads the zip again as "calibrationSucc" when the calibration status is below 1001,
		// and otherwise as "calibrationFail". The zip is deleted only on result code 0, so a
		// failed upload keeps it for the retry dialog.
		@Override
		public boolean onUploadFinish(int resultCode, String phoneModel) {
			if (uiHandler != null) {
				uiHandler.removeMessages(UPLOAD_DIALOG);
				Message msg = uiHandler.obtainMessage();
				msg.what = UPLOAD_DIALOG;
				msg.arg1 = 1;
				uiHandler.sendMessage(msg);
			}
			Log.d(TAG, "onUploadFinish : "+resultCode);

			if (mAllPicPath != null && bNeedDeletePic) {
				int size = mAllPicPath.size();
				for (int i = 0; i < size; i++) {
					File needDelete = new File(mAllPicPath.get(i));
					if (needDelete != null && needDelete.exists()) {
						needDelete.delete();
					}
				}
				mAllPicPath.clear();
			}

			if (mBinaryFile != null) {
				File needDelete = new File(mBinaryFile);
				if (needDelete != null && needDelete.exists()) {
					needDelete.delete();
				}
				mBinaryFile = null;
			}

			if (!bNotSupport) {
				int trouble = 999;
				if (mCalibrationParameter != null)
					trouble = mCalibrationParameter.getCalibrationMode();
				String calibrationType = "calibrationFail";
				if (mFlashCalibration != null && mFlashCalibration.CalibrationGetPrivateStatus() < 1001)
					calibrationType = "calibrationSucc";
				ArrayList<String> pathlist = new ArrayList<String>();
				pathlist.add(mZipFile);

				SciflycamUpload
						.getInstance(CalibrationActivity.this)
						.captureCalUpload(
								CalibrationActivity.this,
								"calibration " + mCalId + " finish:" + resultCode
										+ " calibrationMode : " + trouble,
								pathlist,
								calibrationType,
								new SciflycamUpload.IResultListener() {

									@Override
									public void captureResult(boolean ok) {
										if (mZipFile != null
												&& resultCode == 0) {
											File needDelete = new File(
													mZipFile);
											if (needDelete != null
													&& needDelete
															.exists()) {
												needDelete
														.delete();
											}
											mZipFile = null;
										}
									}
								}, false);
			} else {
				if (mZipFile != null && resultCode == 0) {
					File needDelete = new File(mZipFile);
					if (needDelete != null && needDelete.exists()) {
						needDelete.delete();
					}
					mZipFile = null;
				}
			}
			if (resultCode != 0) {
				if (uiHandler != null) {

					Message msg = uiHandler.obtainMessage();
					msg.what = UPLOAD_FAIL;
					msg.arg1 = resultCode;
					uiHandler.sendMessage(msg);
				}
			}
			return false;
		}

		@Override
		public void onCheckServerFinish(DeviceData devicedata,
				ConfigData configdata) {
		}
		@Override
		public void onReportFlashCountFinash(String strtime) {
		}

		@Override
		public void onGetUploadRuleFinish(String isReportFlash, String isUploadFile,
				String DisplayControlFlashLED) {

		}

		@Override
		public void onNewQueryConfigDataFinish(ConfigData calibrationConfigdata, ConfigData userSelectionConfigData, ConfigData localConfigdataU03, ConfigData localConfigdataU05) {
		}

		@Override
		public void onUserSelectionReportFinish(String errID) {}
	};

	/**
	 * Formats the outputs into a ConfigData, modifying the server copy in place when one exists.
	 * With "%#2x", als 3 becomes "0x3" and timing 300 becomes "0x12c". It stores the average
	 * brightness with integer division, e.g. a sum of 250 over 3 gives 83, then makes FlashManager
	 * drop and re-query its configuration so the new values are used.
	 */
	private void insertDataBase(OutputCameraPara mOutputCameraPara) {
		DeviceData devicedata = new DeviceData();
		ConfigData configdata;
		if (mConfigdataFromServer != null) {
			configdata = mConfigdataFromServer;
		} else {
			configdata = new ConfigData();
		}

		devicedata.setMobileModel(PhoneModel.PhoneModel);
		devicedata.setManufacturer(PhoneModel.PhoneManuF);

		String str = String.format("%#2x", mOutputCameraPara.als);
		configdata.setALS(str);

		str = String.format("%#2x", mOutputCameraPara.mDistance);
		configdata.setDistance(str);

		str = String.format("%#x", mOutputCameraPara.mTiming);
		configdata.setShutter(str);

		configdata.setISO(mOutputCameraPara.mISO);

		if (!bLightFlash) {
			str = String.format("%#2x", mOutputCameraPara.mLedTiming / 2);
			configdata.setLED(str);
		}

		str = String.format("%dx%d", mOutputCameraPara.size.width,
				mOutputCameraPara.size.height);
		configdata.setResol(str);

		str = Double.toString(mOutputCameraPara.mExposureTime);
		configdata.setExposureTime(str);

		if (mOutputCameraPara.mBrightnessCount > 0)
			mOutputCameraPara.mBrightness = mOutputCameraPara.mBrightnessNum
					/ mOutputCameraPara.mBrightnessCount;
		str = Integer.toString(mOutputCameraPara.mBrightness);
		configdata.setBrightness(str);

		mDeviceDataManager.InsetDataCAL(configdata);
		FlashManager.getInstance(CalibrationActivity.this).clearConfigData();
		FlashManager.getInstance(CalibrationActivity.this).cleanFlashParam();
		FlashManager.getInstance(CalibrationActivity.this).newQueryConfigData(
				PhoneModel.PhoneModel, PhoneModel.PhoneManuF);
	}

	/**
	 * Fills the report objects the same way as insertDataBase and adds user details. Support
	 * status is 1 for a positive timing and 2 otherwise. Clearing mZipFile forces a new archive
	 * for this result.
	 */
	private void shareData(OutputCameraPara mOutputCameraPara) {
		if (mOutputCameraPara != null) {
			mDevicedata = new DeviceData();
			if (mConfigdataFromServer != null) {
				mConfigdata = mConfigdataFromServer;
			} else {
				if (mConfigdata == null)
					mConfigdata = new ConfigData();
			}

			mDevicedata.setMobileModel(PhoneModel.PhoneModel);
			mDevicedata.setManufacturer(PhoneModel.PhoneManuF);

			if (mOutputCameraPara.mTiming > 0)
				mDevicedata.setSupportStatus(1);
			else
				mDevicedata.setSupportStatus(2);

			String str = String.format("%#2x", mOutputCameraPara.als);
			mConfigdata.setALS(str);

			str = String.format("%#2x", mOutputCameraPara.mDistance);
			mConfigdata.setDistance(str);

			str = String.format("%#x", mOutputCameraPara.mTiming);
			mConfigdata.setShutter(str);

			mConfigdata.setISO(mOutputCameraPara.mISO);

			if (!bLightFlash) {
				str = String.format("%#2x", mOutputCameraPara.mLedTiming / 2);
				mConfigdata.setLED(str);
			}
			str = String.format("%dx%d", mOutputCameraPara.size.width,
					mOutputCameraPara.size.height);
			mConfigdata.setResol(str);

			str = Double.toString(mOutputCameraPara.mExposureTime);
			mConfigdata.setExposureTime(str);

			mConfigdata.setUserEmail(mUserEmail);
			mConfigdata.setUserTel(mUserNumber);
			mConfigdata.setUserDesc(mUserDescription);

			if (mOutputCameraPara.mBrightnessCount > 0)
				mOutputCameraPara.mBrightness = mOutputCameraPara.mBrightnessNum
						/ mOutputCameraPara.mBrightnessCount;
			str = Integer.toString(mOutputCameraPara.mBrightness);
			mConfigdata.setBrightness(str);

			mZipFile = null;

			zipBinFile(mDevicedata, mConfigdata);
		}
	}

	/**
	 * Writes the error log on the calling thread and returns its path in a list for
	 * captureCalUpload. The path is returned even when the file could not be created.
	 */
	private ArrayList<String> writeCalibrationInfo() {
		String info_path = BIN_DIR + "calibration_error_info.txt";
		File fileName = new File(info_path);
		if (Tools.createFile(fileName)) {
			String context = "takePicture num : "
					+ mOutputCameraPara.mBrightnessCount + "\n\n";

			context += "errorCode :　" + mErrorCode + "\n\n";
			if (mCalibrationParameter != null) {
				context += "calibrationMode : "
						+ mCalibrationParameter.getCalibrationMode() + "\n\n";
			}
			int size = mPicInfo.size();
			for (int i = 0; i < size; i++) {
				context += (mPicInfo.get(i).toString() + "\n");
			}
			Tools.writeTxtFile(context, fileName);
		}
		ArrayList<String> pathlist = new ArrayList<String>();
		pathlist.add(info_path);
		return pathlist;
	}

	/**
	 * Opens the progress dialog and arms a 60 s timeout. Without an archive, a worker thread names
	 * one BIN_DIR + model + milliseconds + ".zip", adds the calibration data file and an info file
	 * built from mPicInfo, the configuration and the user details, compresses them and reports.
	 * With an existing archive it reports at once. When there are no source files, no archive is
	 * written but its path is still reported.
	 */
	private void zipBinFile(final DeviceData devicedata,
			final ConfigData configdata) {
		if (uiHandler != null) {
			Message msg = uiHandler.obtainMessage();
			msg.what = UPLOAD_DIALOG;
			msg.arg1 = 0;
			uiHandler.sendMessage(msg);

			Message msgFailed = uiHandler.obtainMessage();
			msgFailed.what = UPLOAD_DIALOG;
			msgFailed.arg1 = -1;
			uiHandler.sendMessageDelayed(msgFailed, 60000);
		}
		if (mZipFile == null) {
			new Thread() {
				@Override
				public void run() {
					try {
						long time = System.currentTimeMillis();
						mZipFile = new StringBuilder(BIN_DIR).append(
								PhoneModel.PhoneModel).append(time)
								.append(".zip").toString();
						Log.d(TAG, "zipFile=" + mZipFile);
						String[] srcFiles = null;
						List<String> srcfileList = new ArrayList<String>();
						if (mBinaryFile != null && !mBinaryFile.isEmpty())
							srcfileList.add(mBinaryFile);

						if (mPicInfo != null && mPicInfo.size() > 0) {
							String info_path = BIN_DIR + "calibration_info.txt";
							File fileName = new File(info_path);
							if (Tools.createFile(fileName)) {
								String context = "takePicture num : "
										+ mOutputCameraPara.mBrightnessCount
										+ "\n\n";
								if (mCalibrationParameter != null) {
									context += "calibrationMode : "
											+ mCalibrationParameter.getCalibrationMode()
											+ "\n\n";
								}
								if (mFlashCalibration != null) {
									context += "calibrationStatus : "
											+ mFlashCalibration.CalibrationGetPrivateStatus()
											+ "\n\n";
								}

								int size = mPicInfo.size();
								for (int i = 0; i < size; i++) {
									context += (mPicInfo.get(i).toString() + "\n");
								}
								if (configdata != null) {
									context += (	"\n"
											+ configdata.Println());
									context += ("userEmail   :" + mUserEmail + "\n");
									context += ("userNumber   :" + mUserNumber + "\n");
									context += ("userDescription   :" + mUserDescription + "\n");
									context += ("mCalId   :" + mCalId + "\n");
								}
								Tools.writeTxtFile(context, fileName);
								srcfileList.add(info_path);
							}
						}

						if (srcfileList.size() > 0) {
							Log.d(TAG,srcfileList.size()+" file(s) will upload to server.");
							srcFiles = new String[srcfileList.size()];
							srcfileList.toArray(srcFiles);
						}
						if (srcFiles != null && srcFiles.length > 0)
							Tools.compressLog(srcFiles, mZipFile);
					} catch (IOException e) {
						Log.e(TAG,e.getMessage());
					}
					SciflycamUpload
							.getInstance(getApplicationContext())
							.calibrationReport(devicedata, configdata,
									mZipFile);
				}
			}.start();

		} else {
			SciflycamUpload.getInstance(getApplicationContext())
			.calibrationReport(devicedata, configdata, mZipFile);
		}
	}

	/**
	 * Stops the calibration and resets the LED count, so a new check measures it again. Removing a
	 * queued CHECK_FAIL first keeps one dialog update per failure burst.
	 */
	private void checkFail(int errorCode) {
		triggerMode = 0;
		mCalibrationParameter.setCalibrationStatus(false);
		Log.e(TAG, "calibration error-- mErrorCode" + errorCode);

		mErrorCode = errorCode;

		if (uiHandler != null) {
			uiHandler.removeMessages(CHECK_FAIL);
			uiHandler.sendEmptyMessage(CHECK_FAIL);
		}
	}

	/**
	 * Sends this device's supported resolutions and ISOs, both comma-terminated lists, as a
	 * configuration request. The resolution keeps the text before "(" in each "Picture_size"
	 * extra, and the ISO keeps the last integer of each "Support_iso" extra. The answer arrives in
	 * onSearchDetailsFinish.
	 */
	protected void getVarFromServer() {
		if (mDeviceDataManager != null) {

			DeviceData devicedata = new DeviceData();
			devicedata.setMobileModel(PhoneModel.PhoneModel);
			devicedata.setManufacturer(PhoneModel.PhoneManuF);
			ConfigData configdata = new ConfigData();
			int i, size;
			ArrayList<String> pictureSize = this.getIntent()
					.getStringArrayListExtra("Picture_size");
			String resol = "";
			if (pictureSize != null) {
				for (i = 0, size = pictureSize.size(); i < size; i++) {
					String res = pictureSize.get(i);
					if (res != null && res.length() > 0) {
						resol += res.substring(0, res.indexOf("(")) + ",";
					}
				}
			}
			configdata.setResol(resol);
			String iso = "";

			if (mPreview != null) {
				ArrayList<String> support_iso_list = this.getIntent()
						.getStringArrayListExtra("Support_iso");
				if (support_iso_list != null) {
					for (i = 0, size = support_iso_list.size(); i < size; i++) {
						String supportISO = support_iso_list.get(i).toString();
						Log.d(TAG, "supportISO : " + supportISO);
						supportISO = Tools
								.getLastIntegerFromStr(supportISO);
						Log.d(TAG, "supportISO : " + supportISO);
						if (supportISO != null && supportISO.length() > 0) {
							iso += supportISO + ",";
						}
					}
				}
			}

			Log.d(TAG, "iso : " + iso);
			configdata.setISO(iso);
			mDeviceDataManager.uploadDetails(devicedata, configdata);
		}
	}

	/**
	 * Turns sensor orientation plus display rotation into the rotation given to the preview UI. 90
	 * and 270 are swapped, and a jump of 270 or more from the last value is taken as -90 instead.
	 * For example, device 90 and display 0 give 90, then 270, then -90 when the previous value was
	 * 0. The preview is updated only on change.
	 */
	private class CameraOrientationEventListener extends OrientationEventListener {
		public CameraOrientationEventListener(Context context) {
			super(context);
		}

		@Override
		public void onOrientationChanged(int orientation) {
			if (orientation == ORIENTATION_UNKNOWN)
				return;
			mOrientation = Util.roundOrientation(orientation, mOrientation);
			final int displayRotation = CalibrationActivity.this
					.getWindowManager().getDefaultDisplay().getRotation();
			Util.getDisplayRotation(CalibrationActivity.this);
			int tempOrientation = 0;
			int orientationCompensation = 0;
			switch (displayRotation) {
			case Surface.ROTATION_0:
				tempOrientation = 0;
				break;
			case Surface.ROTATION_90:
				tempOrientation = 90;
				break;
			case Surface.ROTATION_180:
				tempOrientation = 180;
				break;
			case Surface.ROTATION_270:
				tempOrientation = 270;
				break;
			default:
				break;
			}

			if (mOrientation + tempOrientation >= 360)
				orientationCompensation = (mOrientation + tempOrientation - 360);
			else
				orientationCompensation = mOrientation + tempOrientation;
			if (orientationCompensation == 90)
				orientationCompensation = orientationCompensation + 180;
			else if (orientationCompensation == 270)
				orientationCompensation = orientationCompensation - 180;

			if (orientationCompensation - mOrientationCompensation >= 270)
				orientationCompensation = orientationCompensation - 360;
			if (mOrientationCompensation != orientationCompensation) {
				mOrientationCompensation = orientationCompensation;
				if (mPreview != null) {
					mPreview.setUIRotation(mOrientationCompensation);
				}
			}
		}
	}

	/**
	 * Connects Preview's picture events to the calibration. first_exposure lives as long as this
	 * instance, which onCreate creates once, so SetPhotoShutterSpeed is given only the first
	 * exposure the activity ever sees.
	 */
	private class MyCallBackForFlash implements Preview.CallBackForFlash {
		private float first_exposure = 0;

		/**
		 * Checks each picture's EXIF. A missing EXIF means the file was not saved. The ISO must
		 * match the configured one within checkIsoSupport's margin, and the exposure must be above
		 * EXPOSURE_TIME_THRESHOLD; the result sets bCheckExposureTimeOK for TAKE_PICTURE.
		 */
		@Override
		public void getPictureInfor(ExifInterface exif) {

			if (exif == null) {
				bCheckExposureTimeOK = false;
				Log.e(TAG, "calibration error-- exif ： " + exif);
				checkFail(CalibrationParameter.CALIBRATION_ERROR_FILE_SAVE_FAIL);
				return;
			} else {

				String iso_info = exif.getAttribute("ISOSpeedRatings");
				String exposure_info = exif.getAttribute("ExposureTime");
				Message msg = uiHandler.obtainMessage(DEBUG_STEP_MSG);
				msg.obj = "Y : " + mOutputCameraPara.mBrightness + "\n SS : "
						+ exposure_info;

				uiHandler.sendMessageDelayed(msg, 100);

				mPicInfo.add("num : " + mOutputCameraPara.mBrightnessCount
						+ "  iso : " + iso_info + " exposure : "
						+ exposure_info + " Y : " + mOutputCameraPara.mBrightness);

				// A match clears mCurrentISO until setISOForFlash reads it again. With mCurrentISO
				// null, a mismatch only clears the exposure flag and does not fail the run.
				if (checkIsoSupport(mCurrentISO,iso_info)) {
					mCurrentISO = null;

					debugMessage("EXPOSURE_TIME string " + exposure_info);
					if (exposure_info != null) {
						try {
							Double d = Double.parseDouble(exposure_info);

							if (first_exposure == 0) {
								first_exposure = d.floatValue();
								mFlashCalibration
										.SetPhotoShutterSpeed(first_exposure);
							}

							if (d <= CalibrationParameter.EXPOSURE_TIME_THRESHOLD) {
								bCheckExposureTimeOK = false;
								Log.e(TAG, "calibration error-- EXPOSURE_TIME :"
										+ exposure_info);
								checkFail(CalibrationParameter.CALIBRATION_ERROR_EXPOSURE_TIME);
							} else {
								bCheckExposureTimeOK = true;
								mOutputCameraPara.mExposureTime = d;
							}
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}
					}
				} else {
					bCheckExposureTimeOK = false;
					Log.e(TAG, "calibration error-- set ISO fail"+ iso_info+" mCurrentISO: "+mCurrentISO);
					if (mCurrentISO != null && mCurrentISO.length() > 0)
						checkFail(CalibrationParameter.CALIBRATION_ERROR_NOT_SUPPORT_ISO);
				}
			}

		}

		@Override
		public void beforeAutoFocus() {
		}

		@Override
		public void afterAutoFocus() {
		}

		@Override
		public void beforeTakePicture() {
		}

		/**
		 * Runs before the flash shot: applies the configured ISO, fixes rotation at 0, and waits
		 * 500 ms for the settings to take hold.
		 */
		@Override
		public void triggerFlash() {
			setISOForFlash();
			mPreview.setRotationForCal(0);
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Counts the shot, rejects empty data or a missing controller, and puts the metering ISO
		 * back. The worker thread then decodes the bitmap, reads the LED count on the USB path,
		 * and runs one CalibrationLoop step. It always deletes the file unless kept and recycles
		 * the bitmap.
		 */
		@Override
		public void onPictureFile(final byte[] data, final String picFile) {
			mCurrentTime++;

			if (data == null || data.length <= 0) {
				Log.e(TAG, "calibration fail : data == null");
				mErrorCode = CalibrationParameter.CALIBRATION_FAIL;
				if (uiHandler != null) {
					uiHandler.sendEmptyMessage(CHECK_FAIL);
				}
				return;
			} else if (mFlashController == null) {
				Log.e(TAG, "calibration fail : mFlashController == null");
				mErrorCode = CalibrationParameter.CALIBRATION_FAIL;
				if (uiHandler != null) {
					uiHandler.sendEmptyMessage(CHECK_FAIL);
				}
				return;
			}

			setISOForBrightness();
			new Thread(new Runnable() {
				@Override
				public void run() {
					Bitmap m_current_shutter_bmp = BitmapFactory
							.decodeByteArray(data, 0, data.length);
					try {

						// On the USB path the first picture waits 5 s so the flash has counted LED
						// pulses. A count of 0 or less fails the run.
						if (((triggerMode <= 0)) && !bLightFlash) {
							Thread.sleep(5000);

							if (mFlashController != null) {
								triggerMode = mFlashController.getLedTimes();
								if (triggerMode <= 0) {
									Log.e(TAG, "getLedTimes error");
									debugMessage("getLedTimes error");
									mErrorCode = CalibrationParameter.CALIBRATION_ERROR_GET_LED_TIMES;
									if (uiHandler != null) {
										uiHandler.sendEmptyMessage(CHECK_FAIL);
									}
									bRunError = true;
									return;
								} else {
									if (mFlashCalibration != null) {
										mFlashCalibration
												.SetDebugLedTimes(triggerMode);
									}
									debugMessage("getLedTimes ok");
								}
							}
						}
						if (m_current_shutter_bmp == null) {
							Log.e(TAG, "calibration fail : m_current_shutter_bmp == null");
							mErrorCode = CalibrationParameter.CALIBRATION_FAIL;
							if (uiHandler != null) {
								uiHandler.sendEmptyMessage(CHECK_FAIL);
							}
							return;
						}

						if (mCalibrationParameter.isStarted()) {

							mAllPicPath.add(picFile);
							// True means the calibration wants another shot. It is scheduled after
							// 2 s on the USB path, which then polls the charge, or 6 s on the
							// optical path, as long as mErrorCode is still 1000 or less.
							if (mFlashCalibration
									.CalibrationLoop(m_current_shutter_bmp)) {
								debugMessage("afterTakePicture loop : "
										+ mCurrentTime + " " + mTotalTimes
										+ " bCheckExposureTimeOK:"
										+ bCheckExposureTimeOK + " bRunError:"
										+ bRunError);
								if (mErrorCode <= 1000) {
									if (!bLightFlash)
										uiHandler.sendEmptyMessageDelayed(
												TAKE_PICTURE,
												DURATION_FOR_GET_CHARGE_STATE);
									else
										uiHandler.sendEmptyMessageDelayed(
												TAKE_PICTURE, 6000);
								} else {

									Log.e(TAG, "calibration error-- CalibrationLoop fail:" + mErrorCode);
									mErrorCode = CalibrationParameter.CALIBRATION_RUN_OK;
									if (uiHandler != null) {
										uiHandler
												.sendEmptyMessage(CHECK_FAIL);
									}
									mCalibrationParameter.setCalibrationStatus(false);
									triggerMode = 0;
									bRunError = false;
									bPressed = false;
									mAllPicPath.clear();
								}
							} else {
								mUploadPicFile = picFile;
								mCalibrationParameter.setCalibrationStatus(false);
								mOutputCameraPara.mTiming = mFlashCalibration
										.CalibrationGetPrivateData();
								mOutputCameraPara.mLedTiming = triggerMode;

								Log.d(TAG, "mOutputCameraPara.mTiming : "
										+ mOutputCameraPara.mTiming);
								int calibration_error = mFlashCalibration
										.CalibrationGetPrivateStatus();

								if (calibration_error >= 1001) {
									mOutputCameraPara.mTiming = 0;

									Log.e(TAG, "calibration fail : " + calibration_error);
									mErrorCode = calibration_error;
									if (uiHandler != null) {
										uiHandler.sendEmptyMessage(CHECK_FAIL);
									}
								} else if (mOutputCameraPara.mTiming > 0) {

									if (mFlashController != null && !bLightFlash) {
										int temp = mFlashController.getALS();
										// Treats the value as an unsigned byte, so -56 is stored
										// as 200.
										if (temp < 0)
											mOutputCameraPara.als = temp + 256;
										else
											mOutputCameraPara.als = temp;
									}

									int Position = mFlashCalibration
											.CalibrationGetPrivatePosition();
									// The upload picture is the shot after the reported position,
									// when that index exists in the list.
									if (Position + 1 < mAllPicPath.size()) {
										mUploadPicFile = mAllPicPath
												.get(Position + 1);
									}
									bCalibrationSuccess = true;
									uiHandler
											.sendEmptyMessage(PLAY_OK_SOUND);
									uiHandler.sendEmptyMessageDelayed(
											PLAY_OK_SOUND, 3000);
									uiHandler.sendEmptyMessage(CHECK_SUCCESS);
								}

								mBinaryFile = mFlashCalibration.GetCalibrationStorageAbsolutePath();
								uiHandler.sendEmptyMessage(RESULT_UPLOAD);
								triggerMode = 0;
								bPressed = false;
								bRunError = false;
							}
						}

					} catch (Exception e) {
						e.printStackTrace();
						Log.e(TAG, "calibration fail : " + e);
						mErrorCode = CalibrationParameter.CALIBRATION_FAIL;
						if (uiHandler != null) {
							uiHandler.sendEmptyMessage(CHECK_FAIL);
						}
						bRunError = true;
					}
					if (picFile != null && bNeedDeletePic) {

						Tools.deleteFile(new File(picFile));
					}
					if (m_current_shutter_bmp != null) {
						m_current_shutter_bmp.recycle();
					}
				}
			}).start();
		}

		@Override
		public void afterTakePicture() {
		}
	}

	/**
	 * Maps the requested ISO text to the first IsoOptions entry it contains. "3200" contains
	 * "200", so index 2 is checked for "3200" first. It returns true when the EXIF ISO is at most
	 * that value plus 50: requested 400 accepts 420 (difference -30) but not 500 (difference 50).
	 * No matching option leaves 0, and a non-numeric EXIF value returns false.
	 */
	protected boolean checkIsoSupport(String sourceIso, String destIso) {
		Log.i(TAG, "checkIsoSupport   sourceIso: " + sourceIso + " destIso: "+destIso);
		if ((sourceIso == null) || (destIso == null))
			return false;

		int _sourceIso = 0,_destIso = 0,i = 0;

		for (;i<IsoOptions.length;i++) {
			if (sourceIso.contains(String.valueOf(IsoOptions[i]))) {
				if (i == 2
						&& sourceIso
								.contains(String.valueOf(IsoOptions[6])))
					_sourceIso = IsoOptions[6];
				else
					_sourceIso = IsoOptions[i];
				break;
			}
		}
		try {
			_destIso = Integer.parseInt(destIso);
			int differ = _destIso - _sourceIso - IsoAdjust;
			if (differ <= 0)
				return true;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Manual fallback when the server gives no configuration. The choice builds a ConfigData with
	 * the resolution, an ISO defaulting to "100", shutter "0" and, on the optical path, the
	 * LED_TIME extra, then runs initData and advances the wizard. getISOForCalibration never
	 * returns null, so only a missing Picture_size extra returns null with a toast.
	 */
	public Dialog createSelectVarDialog() {
		ArrayList<String> resolution = this.getIntent()
				.getStringArrayListExtra("Picture_size");
		ArrayList<String> iso = getISOForCalibration(this.getIntent()
				.getStringArrayListExtra("Support_iso"));
		SelectVarDialog selectDialog;
		if (resolution != null && iso != null) {
			selectDialog = new SelectVarDialog(CalibrationActivity.this,
					resolution, iso);
			selectDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			selectDialog.setOwnerActivity(CalibrationActivity.this);
			selectDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					// Dismissing the dialog, by choice or cancel, makes Next clickable again.
					mHolder.getButton().setClickable(true);
				}
			});
			selectDialog.setClicklistener(new SelectVarDialog.ClickListenerInterface() {

				@Override
				public void onSelectResult(String resolution, String isoValue) {
					bVarAccessDone = true;
					bVarAccessed = true;
					mConfigdataFromServer = new ConfigData();
					CameraController.Size size = ImageTools
							.getPictureSize(resolution);
					if (size != null) {
						mConfigdataFromServer.setResol(size.width + "x"
								+ size.height);
					}
					if (isoValue != null && isoValue.length() > 0) {
						mConfigdataFromServer.setISO(isoValue);
					} else {
						mConfigdataFromServer.setISO("100");
					}
					mConfigdataFromServer.setShutter("0");
					if (bLightFlash) {
						mConfigdataFromServer.setLED(getIntent()
								.getStringExtra(LED_TIME));
					}
					initData();
					turnNextStep();
				}
			});
		} else {
			Toast.makeText(CalibrationActivity.this,
					R.string.calibration_access_var_fail,
					Toast.LENGTH_SHORT).show();
			selectDialog = null;
		}
		return selectDialog;
	}

	/**
	 * Offers only ISO 100 for manual calibration. It adds "100" once for every supported entry
	 * containing it, so ["100", "ISO100"] gives two entries, and a null input gives an empty list.
	 */
	private ArrayList<String> getISOForCalibration(ArrayList<String> supportISO) {
		ArrayList<String> iso = new ArrayList<String>();
		if (supportISO != null) {
			for (String s : supportISO) {
				if (s.contains("100")) {
					iso.add("100");
				}
			}
			return iso;
		}
		return iso;
	}

	/**
	 * Reports the device as unsupported (status 0) with the ISO and user details. The zip is
	 * rebuilt, and bNotSupport makes onUploadFinish skip the second report upload.
	 */
	protected void notSupportUpload() {
		bNotSupport = true;
		mDevicedata = new DeviceData();
		if (mConfigdataFromServer != null) {
			mConfigdata = mConfigdataFromServer;
		} else {
			if (mConfigdata == null)
				mConfigdata = new ConfigData();
		}
		if (mOutputCameraPara != null)
			mConfigdata.setISO(mOutputCameraPara.mISO);
		mConfigdata.setUserEmail(mUserEmail);
		mConfigdata.setUserTel(mUserNumber);
		mConfigdata.setUserDesc(mUserDescription);
		mDevicedata.setMobileModel(PhoneModel.PhoneModel);
		mDevicedata.setManufacturer(PhoneModel.PhoneManuF);
		mDevicedata.setSupportStatus(0);

		Log.d(TAG, "notSupportUpload()");
		mZipFile = null;
		zipBinFile(mDevicedata, mConfigdata);
	}
}
