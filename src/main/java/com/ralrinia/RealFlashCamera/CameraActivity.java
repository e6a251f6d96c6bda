/*
 * Runs the camera screen and connects the camera to an external flash driven by FlashManager.
 * onCreate builds a Preview and a CameraHolder of controls. Work from other threads, listeners and
 * the preview reaches the UI through the uiHandler message switch. Flash attach, detach and setup
 * events from FlashManagerListener and the broadcast receiver become UPDATA_CONNECT_FLASH_UI or
 * UPDATA_DISCONNECT_FLASH_UI, and flashConnected or flashDisconnected then resets effects, ISO,
 * white balance, resolution lists and the GET_FLASH_ELECTRIC charge poll. During capture,
 * MyCallBackForFlash decides in triggerFlash whether the flash fires and restores camera settings
 * in afterTakePicture. A saved picture returns as BROADCAST_FILE and is colour-corrected through
 * ImageEditActivity, watermarked, published to MediaStore or written to a calling app's output
 * Uri.
 */
package com.ralrinia.RealFlashCamera;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.Toast;
import com.allavan.sciflycam.about.AboutUSActivity;
import com.allavan.sciflycam.base.CameraController;
import com.allavan.sciflycam.base.CameraPreference;
import com.allavan.sciflycam.base.ExposureCorrect;
import com.allavan.sciflycam.base.OptimalityParameter;
import com.allavan.sciflycam.base.Preview;
import com.allavan.sciflycam.base.SoundManager;
import com.allavan.sciflycam.database.ConfigData;
import com.allavan.sciflycam.database.Location;
import com.allavan.sciflycam.dialog.FlashChargeRetryDialog;
import com.allavan.sciflycam.dialog.NewMobileInfoDialog;
import com.allavan.sciflycam.dialog.UniversalDialog;
import com.allavan.sciflycam.dialog.UserAlertDialog;
import com.allavan.sciflycam.guide.NewGuidelinesView;
import com.allavan.sciflycam.guide.WelcomeActivity;
import com.allavan.sciflycam.pq.GPUImage;
import com.allavan.sciflycam.pq.GPUImageAutoFixFilter;
import com.allavan.sciflycam.setting.CameraSettingActivity;
import com.allavan.sciflycam.ui.PreviewImage;
import com.allavan.sciflycam.ui.ShutterButton;
import com.allavan.sciflycam.ui.SwitchRingPad;
import com.allavan.sciflycam.updata.BBNumRegister;
import com.allavan.sciflycam.utils.Constants;
import com.allavan.sciflycam.utils.ExifUtil;
import com.allavan.sciflycam.utils.ImageTools;
import com.allavan.sciflycam.utils.PhoneModel;
import com.allavan.sciflycam.utils.SciflycamUpload;
import com.allavan.sciflycam.utils.ToastFactory;
import com.allavan.sciflycam.utils.Tools;
import com.allavan.sciflycam.utils.Util;
import com.allavan.sciflycam.widgets.ExposureWidget;
import com.allavan.sciflycam.widgets.ISOWidget;
import com.allavan.sciflycam.widgets.WhiteBalanceWidget;
import com.talvevio.FlashManager;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CameraActivity extends Activity {

	/**
	 * Plain Handler on the main thread for posted Runnables: delayed visibility changes,
	 * focus-ring animation, review and connect images, the back-press reset and the posted
	 * capability refresh. Numbered messages go to uiHandler instead, and onDestroy empties both
	 * queues.
	 */
	private Handler mHandler;
	/**
	 * Display size in pixels, read once in initActivityVars. OPEN_CAMERA_DONE compares picture
	 * sizes against it, the focus ring is centred on half of each value, and onResume passes both
	 * to Preview.initPreviewVar.
	 */
	public int mWindowWidth;
	public int mWindowHeight;
	/**
	 * setWindowFlagsForCamera sets this to false. While it stays false, onResume applies the
	 * low-profile system UI again each time the activity returns.
	 */
	private boolean isCameraCanInBackground = false;
	/**
	 * The rounded square bitmap last placed on the gallery button, or null after
	 * updateGalleryIconToBlank has reset the button to its default image.
	 */
	public Bitmap mGalleryBitmap;
	private static final String TAG = "CameraActivity";

	private static final int CAMERA_MODE_PHOTO = 1;
	private static final int CAMERA_MODE_VIDEO = 2;
	private static final int CAMERA_MODE_PANO = 3;
	/**
	 * Only CAMERA_MODE_PHOTO or CAMERA_MODE_VIDEO is ever stored here. setCameraMode(3) opens the
	 * gallery and leaves this field unchanged, so the mode checks in the rest of the class see
	 * only those two values.
	 */
	private int mCameraMode;

	private CameraOrientationEventListener mOrientationListener;
	/**
	 * Last device orientation after Util.roundOrientation, which also receives this previous
	 * value. initLocalVar sets it to ORIENTATION_UNKNOWN.
	 */
	private int mOrientation;
	/**
	 * Rotation in degrees applied to the on-screen controls. It can be negative: a turn from 0 is
	 * stored as -90 rather than 270, so the animation takes the short way.
	 */
	private int mOrientationCompensation;

	private CameraHolder mHolder;
	/**
	 * Last frame taken from a recorded video for the gallery button.
	 * updateGalleryIconToBitmap(String) recycles the previous frame once a new one is on the
	 * button.
	 */
	private Bitmap mThumbnail = null;
	/**
	 * initFlashImagebyCamera builds these three lists once, for the rear camera: external-flash
	 * photo options, built-in LED photo options and video torch options. Each list holds only
	 * values the camera reports as supported, in the order of the matching Preview.FlashValue
	 * array.
	 */
	private List<FlashOption> mFlashOptions;
	private List<FlashOption> mLEDOptions;
	private List<FlashOption> mVideoLEDOptions;
	/**
	 * Position in mFlashOptions while isExtFlashMode() is true, and in mLEDOptions otherwise, so
	 * the same number means something different after a flash is attached or removed.
	 * resetFlashImageResIndex runs on both events for this reason.
	 */
	private int mSelectedPhotoLEDRes;
	private int mSelectedVideoLEDRes;
	/**
	 * initFlashImagebyCamera indexes these image arrays with the same position as the matching
	 * Preview.FlashValue array, so each image array must be at least as long as its value array.
	 * updateFlashBtn also compares an option's image with entry 1 here to tell the holder the
	 * external flash is switched on.
	 */
	private static final int[] FLASH_IMAGE_RESOURCES = new int[] {
			R.drawable.btn_control_flash_external_close,
			R.drawable.btn_control_flash_external_open };
	private static final int[] LED_PHOTO_IMAGE_RESOURCES = new int[] {
			R.drawable.btn_control_flash_close,
			R.drawable.btn_control_flash_open,
			R.drawable.btn_control_flash_auto };
	private static final int[] LED_VIDEO_IMAGE_RESOURCES = new int[] {
			R.drawable.btn_control_flash_close,
			R.drawable.btn_control_flash_open };
	/**
	 * Positions in the image arrays. The option lists skip unsupported values, so a constant such
	 * as PHOTO_FLASH_AUTO_VALUE_INDEX (2) matches a list position only when every earlier value in
	 * the value array is supported.
	 */
	public static final int PHOTO_FLASH_OFF_VALUE_INDEX = 0;
	public static final int PHOTO_FLASH_ON_VALUE_INDEX = 1;
	public static final int PHOTO_FLASH_AUTO_VALUE_INDEX = 2;
	public static final int VIDEO_FLASH_OFF_VALUE_INDEX = 0;
	public static final int VIDEO_FLASH_ON_VALUE_INDEX = 1;


	/**
	 * broadcastFile sets this before each scan request, and the scan callback clears it.
	 * broadcastFile reads it right after starting the scan to decide whether to insert the file
	 * into MediaStore itself.
	 */
	private boolean bFailedToScan;

	/**
	 * OPEN_CAMERA_DONE fills this list and mPictureSize together, so entry j of mPictureSize is
	 * the label of entry j here. startSetting and startAboutUS pass the labels on.
	 */
	private ArrayList<CameraController.Size> mSupportedPictureSize;
	private ExposureCorrect mExposureCorrect;

	private ArrayList<String> mPictureSize;
	/**
	 * Labels of the camera sizes that the flash device lists, built by refreshEXTFlashPictureSize.
	 * It is empty when not yet computed or after flashDisconnected clears it;
	 * getCurrentResolutionForTiming then returns null.
	 */
	private ArrayList<String> mEXTFlashPictureSizes;

	/**
	 * Focus distance from the last focus run that was not cancelled.
	 */
	private int mDetectedDistance;
	private PhoneBatteryManager mPhoneBatteryManager;
	/**
	 * Battery level from PhoneBatteryManager, 100 until the first report arrives.
	 * compareBatteryPower refuses the flash at 20 or below, and getExifComment writes the value
	 * into the picture comment.
	 */
	private int mPhonePower;

	// flash
	// note that this flag shows the actual effect is working now
	private boolean bFlashWork;
	/**
	 * updateAdjustTimingValue sets both fields from one stored integer. The OTG value is its low
	 * byte, and the optical value is the integer clamped to -11..11.
	 */
	private byte mTimingAdjustOTGNum;
	private short mTimingAdjustOpticalNum;

	/**
	 * Flash power level from the power control. initLocalVar sets it to 48, and
	 * checkFlashPowerVisibility and updateOpFlashParameter reload it from preferences.
	 * checkFlashShutter passes a tenth of it, and the manager turns it into light or OTG power.
	 */
	private short mDistance;
	/**
	 * True for mClickBackDelay ms after the first back press. A second press while it is set
	 * finishes the activity.
	 */
	private boolean mClickAgain;
	/**
	 * mNeedRefresh makes the next checkSideBarCapabilities call rebuild the side bar.
	 * mNeedRefreshEffects makes the next clickDescribeButton reload the effect lists.
	 */
	private boolean mNeedRefresh;
	private boolean mNeedRefreshEffects;

	private LockScreenBroadcastReceiver lockScreenBroadcastReceiver;
	private SensorManager mSensorManager = null;
	private Sensor mSensorAccelerometer = null;

	/**
	 * Shared instance from FlashManager.getInstance. onDestroy stops charging, releases it,
	 * removes the listener and sets the field to null, which is why later calls check it first.
	 */
	private FlashManager mFlashManager = null;
	private FlashManagerListener mFlashManagerListener = null;

	/**
	 * Asked to optimise each time focusing starts while the external flash is available.
	 */
	private OptimalityParameter mOptimalityParameter = null;
	private Preview mPreview = null;

	/**
	 * mStartRecordingTime is the recording start in epoch milliseconds, taken from
	 * VIDEO_RECORDING. mMaxRecordingTime is the limit in seconds from checkSpace. UPDATE_TIME
	 * calls clickRecordButton to stop once the elapsed seconds pass the limit.
	 */
	private long mStartRecordingTime;
	private long mMaxRecordingTime;

	private boolean mNeedShowSetupViewWhenStart;

	// dialog flag
    private final int DIALOG_NETWORK_FAILED = 0;
    /**
     * The DIALOG_ numbers equal the CAM_DIALOG_ numbers declared below, and showCamDialog switches
     * only on the number. So DIALOG_FLASH_CHARGE_TIMEOUT_ERROR (15) opens the
     * CAM_DIALOG_FLASH_CHARGE_ERROR dialog, and DIALOG_CAL_FINISH (11) opens the calibration
     * result.
     */
    private final int DIALOG_SELECT_PHONE = 1;
    private final int DIALOG_CONFIG_SUCCESS = 2;
    private final int DIALOG_OPFLASH_CLOSE = 3;
    private final int DIALOG_OPFLASH_CHANGE = 4;
    private final int DIALOG_OPFLASH_SETUP_BEGIN = 5;

    private final int DIALOG_FLASH_EXPERT_TIP = 16;

    private final int DIALOG_OPFLASH_SETUP_FINISH = 6;
    private final int DIALOG_FLASH_CHARGE_TIMEOUT = 7;
    private final int DIALOG_OPFLASH_SETUP_TIMEOUT = 8;
    private final int DIALOG_NOFLASH_TOO_CLOSE = 9;
    private final int DIALOG_NOFLASH_CMD_ERROR = 10;

    private final int DIALOG_CAL_FINISH = 11;
    private final int DIALOG_FLASH_TYPE_ERROR = 12;

    private final int DIALOG_CHANGE_RESOLUTION = 13;

    private final int DIALOG_FLASH_CHARGE_TIMEOUT_RETRY = 14;
    private final int DIALOG_FLASH_CHARGE_TIMEOUT_ERROR = 15;
	/**
	 * Counts "no" answers in the setup-finish dialog. The fifth answer exceeds
	 * OPT_FLASH_SETUP_FAILED_MAX_TIMES, resets the count and opens the setup-timeout dialog. A
	 * "yes" answer also resets it to 0.
	 */
	private int mOPFlashSetupFailedTimes;
	/**
	 * True while an optical flash setup is requested. setOpticalCommunication copies its argument
	 * here, createDataMatchDialog can set it, and setOpticalFlashParameter passes it to the
	 * manager as the final flag.
	 */
	private boolean mNeedOPFlashSetup;

	/**
	 * The single tracked dialog. showCamDialog cancels whatever is stored here before storing the
	 * new one, and updateInterfaceOrientation rotates it when it is a UserAlertDialog.
	 */
	private Dialog mCurrentDialog;
	private Location mLocation;

    private final int mClickBackDelay = 2000;

	/**
	 * onNewIntent sets this; start-up and a type 0 data match clear it. flashConnected shows the
	 * start image for 2000 ms only while it is set.
	 */
	private boolean mNeedShowFlashConnectImage;

    /**
     * beforeTakePicture resets this to 100, and checkFlashShutter passes it to checkShutter as the
     * ISO.
     */
    private short mIsoValue = 100;
	/**
	 * triggerFlash makes this decision and afterTakePicture reads it. Shutter speed, focus, ISO
	 * and white balance are restored only when it is true.
	 */
	private boolean mBShouldFlashWork;

    /**
     * Per-model shutter speed thresholds for compareShutSpeed. Outside expert mode, a preview
     * reading below the model's value counts as too bright for the flash.
     */
    private final float S5_Speed = 0.059F;
    private final float S6_Speed = 0.0625F;

    private final float J5_Speed = 0.05F;

	/**
	 * Message switch on the main thread for the preview, worker threads and listeners. Every
	 * message is ignored once isFinishing() is true, so work posted late after finish() does
	 * nothing.
	 */
	@SuppressLint("HandlerLeak")
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (!isFinishing()) {
                // Message.getData creates an empty Bundle when none was set, so msgData is a
                // Bundle here. Missing keys read as 0, false or null.
                Bundle msgData = msg.getData();
                switch (msg.what) {
                case Constants.HIDE_CONTROL:
                    hideMainControl(0);
                    break;
                case Constants.UPDATE_HUD_FOCUS_RING:
                    if (msgData != null) {
                        float[] pos = msgData.getFloatArray(Constants.FOCUS_POSITION);
                        // Both x and y are required. A missing or short array leaves the ring
                        // where it is.
                        if (pos != null && pos.length >= 2) {
                            updateHudFocusRingChanged(pos[0], pos[1],
                                    msgData.getBoolean(Constants.SHOW_FOCUS_RING, false));
                        }
                    }
                    break;
                case Constants.UNLOCK_SCREEN:
                    unlockScreen();
                    break;
                // Carries the saved picture file, its JPEG bytes, and flags that say whether it is
                // a new picture or a new video.
                case Constants.BROADCAST_FILE:
                    if (msgData != null) {
                        boolean dealDateWatermark = CameraPreference.getBooleanValue(
                                "CAMERA_PREFRENCES_ADV",
                                CameraPreference.getDateWatermarkPreferenceKey(),
                                CameraPreference.DATE_WATERMARK_DEFAULT_VALUE);
                        boolean dealLogoWatermark = CameraPreference.getBooleanValue(
                                "CAMERA_PREFRENCES_ADV",
                                CameraPreference.getLogoWatermarkPreferenceKey(),
                                CameraPreference.LOGO_WATERMARK_DEFAULT_VALUE);
                        File file = (File) msgData.getSerializable(Constants.FILE);
                        byte[] pictureData = msgData.getByteArray(Constants.PICTURE_DATA);
                        // Runs before the null check because it returns on null itself. It stores
                        // mExifOrientation, which UPDATE_GALLERY_ICON and handleThirdAppPicture
                        // read later for the same picture.
                        correctExifOrientation(file);
                        if (file != null) {
                            // Exactly one path is taken. The flash-correction path comes first
                            // when conditionWithExposureHandler holds, then the watermark rewrite.
                            // Only when neither applies is the file announced to the media store
                            // or, for a calling app, written to its output Uri.
                            if (conditionWithExposureHandler()) {
                                // The file is remembered so onActivityResult can rewrite or delete
                                // it after ImageEditActivity returns. Meanwhile
                                // GPUCorrectWithAutoFix builds the corrected bitmap on another
                                // thread.
                                ImageEditUnit.getInstance().setPQDealFile(file);
                                GPUCorrectWithAutoFix(file);
                            } else if (dealDateWatermark || dealLogoWatermark) {
                                correctWithWaterMark(file, dealDateWatermark, dealLogoWatermark);
                            } else {
                                if (!isFromThirdApp()) {
                                    boolean isNewPicture = msgData.getBoolean(Constants.IS_NEW_PICTURE);
                                    boolean isNewVideo = msgData.getBoolean(Constants.IS_NEW_VIDEO);
                                    broadcastFile(file, isNewPicture, isNewVideo);
                                } else {
                                    // A calling app gets the picture decoded from the bytes in the
                                    // message, not read back from the file.
                                    Bitmap picture = BitmapFactory.decodeByteArray(pictureData, 0, pictureData.length);
                                    handleThirdAppPicture(picture, file);
                                }
                            }
                        }
                    }
                    break;
                case Constants.BROADCAST_STRING:
                    if (msgData != null) {
                        // Video path: the file name arrives as a string. The file is announced,
                        // then the gallery button gets a frame from it even if no broadcast was
                        // sent.
                        String videoName = msgData.getString(Constants.VIDEO_NAME);
                        if (videoName != null) {
                            File videoFile = new File(videoName);
                            if (videoFile != null) {
                                boolean isNewPicture = msgData.getBoolean(Constants.IS_NEW_PICTURE);
                                boolean isNewVideo = msgData.getBoolean(Constants.IS_NEW_VIDEO);
                                broadcastFile(videoFile, isNewPicture, isNewVideo);
                            }
                            updateGalleryIconToBitmap(videoName);
                        }
                    }
                    break;
                case Constants.LOCK_SCREEN:
                    lockScreen();
                    break;
                case Constants.SET_EXTERNAL_FLASH:
                    setExternalFlash();
                    break;
                case Constants.UPDATE_GALLERY_ICON: {
                    // arg1 is the review time in milliseconds and arg2 the burst value. On the
                    // flash-correction path the picture goes to ImageEditActivity instead of the
                    // button. Otherwise the button is updated, and a review image is shown only
                    // when reviewTime is positive, the window has focus and burst is non-zero.
                    Bitmap tmp_bm = msgData.getParcelable(Constants.BITMAP);
                    if (tmp_bm != null) {
                        int reviewTime = msg.arg1;
                        int burst = msg.arg2;
                        if (conditionWithExposureHandler()) {
                            editPreviewImage(tmp_bm, mThumbnailBitmap, mExifOrientation);
                        } else {
                            updateGalleryIconToBitmap(tmp_bm, mExifOrientation);
                            if (reviewTime > 0 && hasWindowFocus() && burst != 0) {
                                showReviewImage(tmp_bm, mExifOrientation, reviewTime);
                            }
                        }
                    }
                    break;
                }
                case Constants.SET_MAIN_VIEW_VISIBILITY:
                    if (msgData != null) {
                        // Takes effect after the delay given in the message; see
                        // setMainViewVisibility for what each flag controls.
                        setMainViewVisibility(msgData.getBoolean(Constants.IS_SHOW),
                                msgData.getBoolean(Constants.IS_HANDLE_FLASH_BUTTON),
                                msgData.getBoolean(Constants.IS_HANDLE_TAKEPHOTO),
                                msgData.getLong(Constants.DELAY));
                    }
                    break;
                case Constants.INIT_FLASH_IMAGE_BY_CAMERA:
                    initFlashImagebyCamera();
                    break;
                case Constants.TAKE_PICTURE_WITHOUT_FOCUS:
                    // Sent after a picture taken without a successful focus. It shows a toast,
                    // resets the shutter image, and plays the failure sound unless sound is muted.
                    showToast(R.string.take_picture_without_focus, Toast.LENGTH_SHORT);
                    updateShutterButtonBg(false);
                    if (!CameraPreference.getBooleanValue("CAMERA_PREFRENCES_ADV",
                            CameraPreference.getMuteSoundPreferenceKey(), false)) {
                        SoundManager.getSingleton().play(SoundManager.SOUND_FOUCE_FAIL);
                    }
                    break;
                case Constants.OPEN_CAMERA_DONE:
                    // Camera open: the controls are enabled, the focus ring is centred, and
                    // optical communication is allowed on the rear camera. The picture size lists
                    // are then rebuilt from what the camera reports.
                    setMainViewEnable(true);
                    updateHudFocusRingChanged(mWindowWidth / 2, mWindowHeight / 2, false);
                    if (mPreview != null) {
                        enableOpticalCommunication(!isFrontCamera());
                        List<CameraController.Size> sizes = mPreview.getSupportedPictureSizes();
                        if (sizes != null) {
                            Log.i(TAG, "mWindowHeight : " + mWindowHeight + "  " + mWindowWidth);
                            // A size is kept when its short side reaches the window's short side
                            // or its long side reaches the window's long side. With a 1080x1920
                            // window, 4160x3120 is kept, 1280x720 is dropped, and 2048x1000 is
                            // kept through its long side.
                            int min = Math.min(mWindowHeight, mWindowWidth);
                            int max = Math.max(mWindowHeight, mWindowWidth);
                            mPictureSize.clear();
                            mSupportedPictureSize.clear();
                            // keep only the sizes that are at least as large as the window
                            for (int i = 0; i < sizes.size(); i++) {
                                CameraController.Size size = sizes.get(i);
                                Log.i(TAG, "size : " + sizes.get(i).width + "  " + sizes.get(i).height);
                                if (Math.min(size.height, size.width) >= min
                                        || Math.max(size.height, size.width) >= max) {
                                    mSupportedPictureSize.add(size);
                                    mPictureSize.add(ImageTools.getPictureSize(size.width, size.height));
                                }
                            }
                            for (int j = 0; j < mSupportedPictureSize.size(); j++) {
                                Log.i(TAG, "mSupportedPictureSize : "
                                        + mSupportedPictureSize.get(j).width + "  "
                                        + mSupportedPictureSize.get(j).height + " "
                                        + mPictureSize.get(j));
                            }
                        }
                        // The settings popup is refreshed after the lists are rebuilt so it shows
                        // the new sizes. Flash sizes are computed here only when a flash is
                        // already available and the list is still empty.
                        mHolder.refreshSettingPopupView();
                        if (isExtFlashMode() && mEXTFlashPictureSizes.isEmpty()) {
                            refreshEXTFlashResol();
                        }
                        updateFlashBySelectedResIndex();
                        // Prepares the upload helper's timing data once the camera is open.
                        SciflycamUpload.getInstance(getApplicationContext()).initAdjustTiming();
                    }
                    break;
                case Constants.CHANGE_SHUTTER_BUTTON:
                    // arg1 0 selects the bursting shutter image; any other value selects the
                    // normal image for the current mode.
                    updateShutterButtonBg(msg.arg1 == 0);
                    break;
                case Constants.OPEN_CAMERA:
                    mPreview.onResume();
                    break;
                case Constants.SWITCH_CAMERA_START:
                    if (mHolder != null) {
                        Log.i(TAG, "SWITCH_CAMERA_START");
                        mHolder.getBlackCloth().setVisibility(View.VISIBLE);
                    }
                    break;
                case Constants.SWITCH_CAMERA_END:
                    if (mHolder != null) {
                        Log.i(TAG, "SWITCH_CAMERA_END");
                        mHolder.getBlackCloth().setVisibility(View.GONE);
                    }
                    break;
                case Constants.VIDEO_RECORDING:
                    // Recording has started: the timer is shown and rotated, and UPDATE_TIME
                    // starts a loop that redraws it every 500 ms.
                    setMainViewEnable(true);
                    if (msgData != null) {
                        mHolder.getRecordTime().setVisibility(View.VISIBLE);
                        mStartRecordingTime = msgData.getLong(Constants.VIDEO_START_TIME);
                        uiHandler.sendEmptyMessage(Constants.UPDATE_TIME);
                        setViewRotation(mHolder.getRecordTime(), mOrientationCompensation);
                        startViewRotationTranslationAnimate(mHolder.getRecordTime(), mOrientationCompensation);
                    }
                    break;
                case Constants.UPDATE_TIME: {
                    // Elapsed time is shown as h:mm:ss. 3725 s gives ss 5; the remaining 62
                    // minutes give mi 2 and h 1, so the label reads "1:02:05".
                    long seconds = (System.currentTimeMillis() - mStartRecordingTime) / 1000;
                    if (seconds <= mMaxRecordingTime) {
                        int ss = (int) (seconds % 60);
                        seconds /= 60;
                        int mi = (int) (seconds % 60);
                        seconds /= 60;
                        long h = seconds;
                        String time_s = h + ":" + String.format("%02d", mi) + ":"
                                + String.format("%02d", ss);
                        mHolder.getRecordTime().setText(time_s);
                        uiHandler.sendEmptyMessageDelayed(Constants.UPDATE_TIME, 500);
                    } else {
                        // Past mMaxRecordingTime, recording is toggled off. The loop ends because
                        // no new UPDATE_TIME is posted on this branch.
                        clickRecordButton();
                    }
                    break;
                }
                case Constants.HIDE_FOCUS_RING:
                    if(mHolder != null && mHolder.getFocusHudRing() != null) {
                        mHolder.getFocusHudRing().setVisibility(View.INVISIBLE);
                    }
                    break;
                case Constants.REFRUSH_RECORD:
                    // Puts the shutter back into the idle video state and stops the timer loop.
                    getHolder().changeToVideoMode(false, isFrontCamera());
                    getHolder().getRecordTime().setVisibility(View.INVISIBLE);
                    uiHandler.removeMessages(Constants.UPDATE_TIME);
                    break;
                case Constants.NO_SPACE_TIP:
                    checkSpaceLeft();
                    break;
                case Constants.CAMERA_ERROR:
                    showToast(R.string.camera_error, Toast.LENGTH_SHORT);
                    break;
                case Constants.CHANGE_SURFACE_SIZE:
                    if (mHolder != null) {
                        // Keeps the focus ring inside the new preview surface size.
                        mHolder.updateFocusRingBound(
                                msgData.getInt(Constants.SURFACE_WIDTH),
                                msgData.getInt(Constants.SURFACE_HEIGHT));
                    }
                    break;
                case Constants.GET_FLASH_ELECTRIC: {
                    // Charge poll. The limit is read from the preference under
                    // getTestPreviewYInputPreferenceKey, default CHARGE_TIME_MAX (9). A charge
                    // error cancels the shot and shows the error dialog. A completed charge stops
                    // polling and closes the dialog; in flash burst mode it also takes the next
                    // picture after 200 ms.
                    int chargeTimeLimit = CameraPreference.getIntValue(
                            "CAMERA_PREFRENCES_ADV",
                            CameraPreference.getTestPreviewYInputPreferenceKey(), CHARGE_TIME_MAX);
                    int chargeStatus = Constants.FlashChargeStatus.CHARGE_STATUS_FAILED;
                    if (mFlashManager != null) {
                        chargeStatus = mFlashManager.getChargeStatus();
                    }
                    if (Constants.FlashChargeStatus.CHARGE_STATUS_ERROR == chargeStatus) {
                        flashChargeTimeOutCancel();
                        showCamDialog(DIALOG_FLASH_CHARGE_TIMEOUT_ERROR);
                    } else if (Constants.FlashChargeStatus.CHARGE_STATUS_OK == chargeStatus) {
                        uiHandler.removeMessages(Constants.GET_FLASH_ELECTRIC);
                        closeCamDialog();
                        if (mPreview != null && mFlashBurstMode) {
                            mHolder.cancelChargeAnimation();
                            mFlashBurstMode = false;
                            mPreview.takePictureOnTimer(200, false);
                        } else {
                            mHolder.stopChargeAnimation();
                        }
                    } else {
                        // From 0, after the 3000 ms first delay, the check with mChargeTimes 9
                        // comes about 12 s after the shot and enters flashChargeTimeOutWait once.
                        // After that, mAlreadyRetry keeps the poll rescheduling instead.
                        if (mChargeTimes >= chargeTimeLimit && !mAlreadyRetry) {
                            uiHandler.removeMessages(Constants.GET_FLASH_ELECTRIC);
                            flashChargeTimeOutWait();
                        } else {
                            uiHandler.sendEmptyMessageDelayed(Constants.GET_FLASH_ELECTRIC, FLASH_CHARGE_CHECK_DURATION);
                        }
                    }
                    // The count goes up after the branch, so once flashChargeTimeOutWait has set
                    // it to 4, this step makes it 5.
                    mChargeTimes++;
                    break;
                }
                case Constants.UPDATA_CONNECT_FLASH_UI:
                    flashConnected();
                    break;
                case Constants.UPDATA_DISCONNECT_FLASH_UI:
                    flashDisconnected();
                    break;
                case Constants.FLASH_NEED_NOT_WORK:
                    // arg1 is the string resource to show, and expert mode shows nothing. Removing
                    // HIDE_EXPERT_MODE first restarts the 5 s hide timer when messages repeat.
                    if (!isExpertMode()) {
                        mHolder.showExpertTip(true, msg.arg1);
                        uiHandler.removeMessages(Constants.HIDE_EXPERT_MODE);
                        uiHandler.sendEmptyMessageDelayed(Constants.HIDE_EXPERT_MODE, 5000);
                    }
                    break;
                case Constants.HIDE_EXPERT_MODE:
                    mHolder.showExpertTip(false, 0);
                    break;
                case Constants.PICFILE_DIRECTORY_ERROR:
                    showToast(R.string.pic_directory_error, Toast.LENGTH_LONG);
                    break;
                case Constants.SAVE_PICTURE_SIZE_TO_LOCAL:
                    if (msgData != null && mPreview != null) {
                        // Saves the size reported by the preview as this camera's resolution
                        // preference.
                        setStringValuePhotoRate(mPreview.getCameraId(),
                                ImageTools.getPictureSize(
                                        msgData.getInt(Constants.PICTURE_SIZE_WIDTH),
                                        msgData.getInt(Constants.PICTURE_SIZE_HEIGHT)));
                    }
                    break;
                case Constants.FLASH_BURST_MODE:
                    if (msgData != null) {
                        mFlashBurstMode = msgData.getBoolean(Constants.IS_BURST_MODE);
                    }
                    break;
                case Constants.OPFLASH_SETUP_FINISH:
                    if (mHolder != null) {
                        mHolder.callSetupFinishAnimation();
                    }
                    break;
                case Constants.MSG_UPLOAD_OLDLOG:
                    // Runs 5 s after connectivity returns. Number registration runs on its own
                    // thread because it can block on I/O, and only when no number is stored and
                    // the user allowed uploads. reportCache runs for every such message.
                    if (CameraPreference.getStringValue("CAMERA_PREFRENCES_ADV",
                            CameraPreference.getBBNumberPreferenceKey(), null) == null
                            && SciflycamUpload.getInstance(getApplicationContext()).getUserPermission()) {
                        Thread classifyThd = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Log.d(TAG, "---register bbnumber---");
                                    BBNumRegister.RegisterBBNum(getApplicationContext(), null);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        classifyThd.start();
                    }
                    SciflycamUpload.getInstance(getApplicationContext()).reportCache();
                    break;
                case Constants.PQ_STATUS:
                    // Sent 200 ms after saveCorrectDataToFile finishes, which releases a waiting
                    // gallery request.
                    mPQStatus = false;
                    break;
                case Constants.CHECK_PQ_STATUS:
                    // Polls every CHECK_PQ_STATUS_DURATION ms while a picture is being rewritten,
                    // so the gallery opens only after the flag is cleared. checkFlashConfig runs
                    // on every poll.
                    if(mPQStatus) {
                        uiHandler.sendEmptyMessageDelayed(Constants.CHECK_PQ_STATUS,
                                CHECK_PQ_STATUS_DURATION);
                    } else {
                        uiHandler.removeMessages(Constants.CHECK_PQ_STATUS);
                        clickedGallery();
                    }
                    checkFlashConfig();
                    break;

                case Constants.CHECK_FLASH_CONFIG:
                    checkFlashConfig();
                    break;
                case Constants.GET_LED_FLASH_TIME:
                    // Shows the manager's LED flash time once in a long toast.
                    if (mFlashManager != null) {
                        uiHandler.removeMessages(Constants.GET_LED_FLASH_TIME);
                        showToast("LED TIME: " + mFlashManager.getLEDFlashTime(), Toast.LENGTH_LONG);
                    }
                    break;
                }
            }
        }
    };
	/**
	 * getPictureInfor decodes this from the EXIF thumbnail, and UPDATE_GALLERY_ICON passes it with
	 * the full picture to editPreviewImage.
	 */
	private Bitmap mThumbnailBitmap;

	/**
	 * Set once an edit result has put its bitmap on the gallery button. The next onResume then
	 * skips its own query that could replace that bitmap, and clears this flag.
	 */
	private boolean mUpdateGalleryIconByEditImage;
	/**
	 * True after the first charge timeout. It stops GET_FLASH_ELECTRIC from entering
	 * flashChargeTimeOutWait again until a new shot, a connect, a disconnect or a cancel resets
	 * it.
	 */
	private boolean mAlreadyRetry;
    /**
     * Registered in onResume and removed in onPause, so Preview gets accelerometer data only while
     * the activity is in front.
     */
    private SensorEventListener accelerometerListener = new SensorEventListener() {
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            if (mPreview != null) {
                mPreview.onAccelerometerSensorChanged(event);
            }
        }
    };

	/**
	 * Set on each shutter click and checked before the ring pad may slide open.
	 */
	private boolean mSwitchRingPadFlag;

	public boolean panoFlag;
	/**
	 * Compensation captured in beforeTakePicture. showReviewImage adds it so the review matches
	 * how the phone was held at capture time, not when the picture arrived.
	 */
	private int mPictureTakingOrientation;

    private PhoneBatteryManager.BatteryPowerChangedListener mBatteryPowerChangedListener =
            new PhoneBatteryManager.BatteryPowerChangedListener() {
        @Override
        public void onBatteryPowerChanged(int power) {
            mPhonePower = power;
        }
    };
    /**
     * Distance used for the optical charge duration in flashConnected, in place of the user's
     * mDistance.
     */
    private short mDefaultDistance = 20;

	/**
	 * Computed on first use and then cached, because it depends on measured view sizes that are 0
	 * before layout.
	 */
	private int mExpertButtonTranslationModifyX;
	private boolean mBFlashUpdateUI;

	/**
	 * Guide view sizes cached by checkNewGuidelinesViewChildMeasure; 0 means the view has not been
	 * measured yet.
	 */
	private int mGuideSettingWidth;
	private int mSideBarButtonWidth;
	private int mGuideSideWidth;
	private int mGuidePhotographWidth;
	private int mGuideFlashWidth;
	private int mGuideSettingheight;
	private int mGuideFlashheight;

	/**
	 * True from editPreviewImage until onActivityResult. onStop reads it so a calling app's
	 * session is not finished while its picture is open for editing.
	 */
	private boolean mBWillEditPreviewImage;

    private PreviewImage.PreviewImageListener mPreviewImageListener = new PreviewImage.PreviewImageListener() {
        @Override
        public void onPreviewImageShow() {
        }

        @Override
        public void onPreviewImageDismiss() {
        }

        @Override
        public void onPreviewImageCancel() {
        }
    };

	/**
	 * EXIF orientation string of the last saved picture, set by correctExifOrientation.
	 */
	private String mExifOrientation;

	// for image quality.
	private boolean mPQStatus;
    private final int CHECK_PQ_STATUS_START_DELAY = 200;
    private final int CHECK_PQ_STATUS_DURATION = 100;

	/**
	 * While true (set by flashConnected), updateEffect leaves the normal effect button's image
	 * alone.
	 */
	private boolean mLockedImplicitChangeEffectBtnImage;

	/**
	 * setFlashPowerRotation caches these sizes and reads them again while any of them is 0.
	 */
	private int powerLayoutWidth;
	private int powerLayoutheight;

	private int slideButtonWidth;

    /**
     * Screen events matter only for device type 0. Screen on sends the flash parameters again when
     * the flash is available; screen off stops charging.
     */
    private LockScreenBroadcastReceiver.LockScreenListener mLockScreenListener =
            new LockScreenBroadcastReceiver.LockScreenListener() {
        @Override
        public void onUserPresent() {
            Log.d(TAG, "onUserPresent");
        }

        @Override
        public void onScreenOn() {
            Log.d(TAG, "onScreenOn");
            if (isExtFlashMode() && mCurrentFlashDevType == 0) {
                mFlashManager.setupFlashParameter();
            }
        }

        @Override
        public void onScreenOff() {
            Log.d(TAG, "onScreenOff : " + String.valueOf(mPreview));
            if (mFlashManager != null && mCurrentFlashDevType == 0) {
                mFlashManager.stopCharge();
            }
        }
    };

	// different device
    private int mCurrentFlashDevType = -1;

	/**
	 * Poll counter for GET_FLASH_ELECTRIC. A new shot, a connect, a disconnect or a cancel resets
	 * it to 0.
	 */
	private int mChargeTimes;
    /**
     * Durations in milliseconds: the OTG charge animation runs 5000, the first charge check waits
     * 3000 and later checks 1000. CHARGE_TIME_MAX is the default poll limit, and CHARGE_RETRY_TIME
     * is the wait in the retry dialog.
     */
    private final int OTGFLASH_CHARGE_DURATION = 5000;
	
    private final int CHARGE_TIME_MAX = 9;
    private final int CHARGE_RETRY_TIME = 5;
    private final int FLASH_FIRST_CHARGE_CHECK_DURATION = 3000;
    private final int FLASH_CHARGE_CHECK_DURATION = 1000;

	/**
	 * Set by FLASH_BURST_MODE messages. When charging completes while it is set, it is cleared and
	 * the next picture is taken.
	 */
	private boolean mFlashBurstMode;

	/**
	 * Set when the activity is started with the action "take_photo_from_third_app".
	 * mThirdAppPictureUri is the caller's MediaStore.EXTRA_OUTPUT target and may be null.
	 */
	private boolean mBFromThirdApp;
	private Uri mThirdAppPictureUri;

    /**
     * Last calibration result. A broadcast without the extra keeps the previous value, because
     * that value is the default passed to getBooleanExtra.
     */
    private boolean mCalSuccess = true;
	
    // Handles calibration results, resolution change requests and connectivity changes
    private BroadcastReceiver mMainBroadCast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase(Constants.ACTION_CALIBRATION_RESULT)) {
                mCalSuccess = intent.getBooleanExtra(Constants.CALIBRATION_RESULT, mCalSuccess);
                showCamDialog(DIALOG_CAL_FINISH);
            } else if (intent.getAction().equalsIgnoreCase(Constants.ACTION_CHANGE_RESOLUTION)) {
                // Resolution changes matter only for device type 2 with the flash available.
                if (mCurrentFlashDevType == 2 && isExtFlashMode()) {
                    showCamDialog(DIALOG_CHANGE_RESOLUTION);
                }
            } else if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)
                    && !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
                // Removing the message first leaves a single pending upload however many
                // connectivity broadcasts arrive within the 5 s.
                uiHandler.removeMessages(Constants.MSG_UPLOAD_OLDLOG);
                uiHandler.sendEmptyMessageDelayed(Constants.MSG_UPLOAD_OLDLOG, 5000);
                uiHandler.sendEmptyMessage(Constants.CHECK_FLASH_CONFIG);
            }
        }
    };

	private static final int CAM_DIALOG_NETWORK_FAILED = 0;
	private static final int CAM_DIALOG_SELECT_PHONE_INFO = 1;
	private static final int CAM_DIALOG_DATA_MATCH = 2;
	private static final int CAM_DIALOG_OPTICAL_FLASH_CLOSE = 3;
	private static final int CAM_DIALOG_WORK_DISTANCE_CHANGE = 4;
	private static final int CAM_DIALOG_ASK_SETUP_OPFLASH = 5;
	private static final int CAM_DIALOG_OPFLASH_SETUP_FINISH = 6;
	private static final int CAM_DIALOG_FLASH_CHARGE_TIMEOUT = 7;
	private static final int CAM_DIALOG_OPFLASH_SETUP_TIME_OUT = 8;
	private static final int CAM_DIALOG_NOFLASH_DEVICE_CLOSE = 9;
	private static final int CAM_DIALOG_NOFLASH_DEVICE_CMD_ERROR = 10;
	private static final int CAM_DIALOG_FLASH_CALIBRATION_FINISH = 11;
	private static final int CAM_DIALOG_FLASH_CONNECTED_ERROR = 12;
	private static final int CAM_DIALOG_OPFLASH_CHANGE_RESOL = 13;
	private static final int CAM_DIALOG_FLASH_CHARGE_RETRY = 14;
	private static final int CAM_DIALOG_FLASH_CHARGE_ERROR = 15;
	private static final int CAM_DIALOG_ENTER_EXPERT_MODE = 16;
	
	/**
	 * The fifth "no" in the setup-finish dialog raises the count to 5, which exceeds this value.
	 */
	private static final int OPT_FLASH_SETUP_FAILED_MAX_TIMES = 4;
	
	/**
	 * Pairs a flash value string with its button image. updateFlashBtn shows the image and passes
	 * the value to setFlashMode.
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

    /**
     * Resets per-instance state before any view is built. The starting mDistance of 48 matches the
     * default power used for device type 0.
     */
    private void initLocalVar() {
        mClickAgain = false;

        bFlashWork = false;
        bFailedToScan = false;
        mVideoLEDOptions = new ArrayList<FlashOption>();
        mFlashOptions = new ArrayList<FlashOption>();
        mLEDOptions = new ArrayList<FlashOption>();
        // photo mode
        mCameraMode = CAMERA_MODE_PHOTO;

        mNeedRefresh = false;
        mNeedRefreshEffects = false;

        mGalleryBitmap = null;

        mOrientationCompensation = 0;
        mOrientation = OrientationEventListener.ORIENTATION_UNKNOWN;
        mExposureCorrect = new ExposureCorrect();
        mNeedOPFlashSetup = false;
        mOPFlashSetupFailedTimes = 0;
        mSupportedPictureSize = new ArrayList<CameraController.Size>();
        mPictureSize = new ArrayList<String>();
        mEXTFlashPictureSizes = new ArrayList<String>();
        lockScreenBroadcastReceiver = null;
        mDistance = 48;
        mDetectedDistance = 0;
        mCurrentDialog = null;
    }

    /**
     * Creates Preview before CameraHolder so the preview can be added to the holder's main view,
     * wires the listeners, then takes the shared FlashManager and gives it to the upload helper.
     * The receiver registered at the end is unregistered in onDestroy.
     */
    private void initActivityVars(Bundle savedInstanceState) {
        initLocalVar();
        Util.getScreenSize(this);

        // Enabled before mHolder exists. Its callbacks are delivered on the main thread, which is
        // busy until this method and onCreate return, so updateInterfaceOrientation finds the
        // holder.
        mOrientationListener = new CameraOrientationEventListener(this);
        mOrientationListener.enable();

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        mWindowWidth = dm.widthPixels;
        mWindowHeight = dm.heightPixels;
        mSwitchRingPadFlag = true;
        mPreview = new Preview(this, savedInstanceState,
                new MyCallBackForFlash());
        mPreview.setHudFocusListener(new MainFocusListener());
        mHandler = new Handler();
        mHolder = new CameraHolder(this, mHandler);
        mHolder.getSwitchRingPad().setListener(new MainRingPadListener());
        MainShutterClickListener shutterClickListener = new MainShutterClickListener();
        mHolder.getShutterButton().setOnClickListener(shutterClickListener);
        mHolder.getShutterButton().setOnTouchListener(shutterClickListener);
        mHolder.getShutterButton().setShutterSlideListener(new MainShutterSlideListener());
        CameraListener listener = new CameraListener(this);
        mHolder.setClickListener(listener);
        mHolder.setupFlashLight();
        mHolder.getMainView().addView(mPreview);
        mFlashManager = FlashManager.getInstance(getApplicationContext());
        SciflycamUpload.getInstance(getApplicationContext()).setFlashManager(
                mFlashManager);
        mFlashManagerListener = new FlashManagerListener();
        mLocation = new Location(getApplicationContext());
        mLocation.startLocation();
        mOptimalityParameter = new OptimalityParameter();
        // lock screen init start.
        lockScreenBroadcastReceiver = new LockScreenBroadcastReceiver(
                mLockScreenListener);
        lockScreenBroadcastReceiver.registerScreenActionReceiver(this);
        // lock screen init end.
        mPhonePower = 100;
        mPhoneBatteryManager = new PhoneBatteryManager(this);
        mPhoneBatteryManager
                .setBatteryPowerChangedListener(mBatteryPowerChangedListener);

        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // Without an accelerometer, mSensorAccelerometer stays null.
        if (mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null) {
            Log.d(TAG, "found accelerometer");
            mSensorAccelerometer = mSensorManager
                    .getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        } else {
            Log.d(TAG, "no support for accelerometer");
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(Constants.ACTION_CALIBRATION_RESULT);
        filter.addAction(Constants.ACTION_CHANGE_RESOLUTION);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(mMainBroadCast, filter);
    }

    /**
     * The root view gets a posted orientation update, which runs after onCreate, by which time
     * mHolder exists. The launch action decides the calling-app mode, and the run count decides
     * whether WelcomeActivity opens. The controls start disabled, and OPEN_CAMERA_DONE enables
     * them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");

        Util.cleanMemory(getApplicationContext());
        long time_s = System.currentTimeMillis();
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_camera);
        getRootView(this).post(new Runnable() {
            @Override
            public void run() {
                updateInterfaceOrientation();
            }
        });

        if ("take_photo_from_third_app".equals(getIntent().getAction())) {
            mBFromThirdApp = true;
            if (getIntent().getExtras() != null) {
                mThirdAppPictureUri = getIntent().getExtras().getParcelable(MediaStore.EXTRA_OUTPUT);
            }
        } else {
            mBFromThirdApp = false;
        }
        Tools.deleteDatabase(this, false);
        SciflycamUpload.getInstance(this.getApplicationContext());
        SciflycamUpload.getInstance(this.getApplicationContext())
                .setCameraActivity(this);
        SoundManager.getSingleton().preload(this);

        // First launch reads -1, stores 1, and later in this method stores runcount + 1 = 0. The
        // next launch reads 0, which is not below 0, and stores 1. So the welcome screen opens
        // only while no count is stored.
        int runcount = CameraPreference.getIntValue("CAMERA_PREFRENCES_ADV",
                CameraPreference.getRunCountKey(), -1);

        if (runcount < 0) {
            CameraPreference.setIntValue("CAMERA_PREFRENCES_ADV",
                    CameraPreference.getRunCountKey(), 1);
            // Start the welcome activity.
            Intent intent = new Intent(this, WelcomeActivity.class);
            startActivity(intent);
        } else {
            if (SciflycamUpload.getInstance(this.getApplicationContext())
                    .getUserPermission()) {
                // google analytic
                ((CameraApplication) getApplication()).getTracker(CameraApplication.TrackerName.APP_TRACKER);
            }
        }
        // Save the run count now.
        CameraPreference.setIntValue("CAMERA_PREFRENCES_ADV",
                CameraPreference.getRunCountKey(), runcount + 1);

        setWindowFlagsForCamera();
        initActivityVars(savedInstanceState);
        resetFlashImageResIndex();
        mNeedShowFlashConnectImage = false;
        Log.d(TAG, "time for Activity startup: "
                + (System.currentTimeMillis() - time_s));
        setMainViewEnable(false);
    }

    /**
     * Converts the bit rate to bytes per second for Tools.getRecordTimeUsable. A positive limit is
     * shown in a toast and recording may start. Without a limit, recording starts only if
     * Tools.isAvaiableSpace(10) passes. A missing preview also returns true.
     */
    protected boolean checkSpace() {
        if (mPreview != null) {
            int bitRate = mPreview.getBitRate();
            Log.i(TAG, "bitRate : " + bitRate);
            mMaxRecordingTime = Tools.getRecordTimeUsable(bitRate / 8);

            if (mMaxRecordingTime > 0) {
                showToast(getResources().getString(R.string.record_max_time) + Tools.formatDurationHMS((int) mMaxRecordingTime), Toast.LENGTH_SHORT);
            } else {
                if (!Tools.isAvaiableSpace(10)) {
                    showToast(R.string.no_space, Toast.LENGTH_SHORT);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Same toast as checkSpace, with the threshold 50 instead of 10.
     */
    protected void checkSpaceLeft() {

        if (!(Tools.isAvaiableSpace(50))) {
            showToast(R.string.no_space, Toast.LENGTH_SHORT);
        }
    }

    private void setVideoQuality(String quality, int cameraId) {
        if (mPreview != null && quality != null) {
            mPreview.setVideoQuality(quality, cameraId);
        }
    }

    /**
     * The first child of the content frame, which is the layout root set by setContentView.
     */
    private static View getRootView(Activity context) {
        return ((ViewGroup) context.findViewById(android.R.id.content))
                .getChildAt(0);
    }

    /**
     * Request code 1 comes from editPreviewImage. Index -1 means the user dropped the picture: the
     * saved file is deleted, and a calling app gets RESULT_CANCELED. Any other index starts the
     * colour correction for that choice and shows the edited bitmap on the gallery button.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // request code of the image edit activity
        if (1 == requestCode) {
            mBWillEditPreviewImage = false;

            if (data != null && data.getExtras() != null
                    && ImageEditUnit.getInstance().getPQDealFile() != null) {
                Bundle bundle = data.getExtras();
                int selectIndex = bundle.getInt("image_edit_select_index");

                if (-1 == selectIndex) {
                    // abandon this image
                    if (ImageEditUnit.getInstance().getPQDealFile() != null
                            && ImageEditUnit.getInstance().getPQDealFile()
                            .exists()) {
                        ImageEditUnit.getInstance().getPQDealFile().delete();
                    }
                    ImageEditUnit.getInstance().cleanImageEditData();

                    if (isFromThirdApp()) {
                        setResultCodeForThirdApp(RESULT_CANCELED);
                        finish();
                    }
                } else {
                    if (ImageEditUnit.getInstance().getEditResultBitmap() != null) {
                        correctExternalFlashExposure(ImageEditUnit
                                .getInstance().getPQDealFile(), selectIndex);
                        updateGalleryIconToBitmap(ImageEditUnit.getInstance()
                                .getEditResultBitmap(), null);

                        // The edit data is cleared only after the correction thread has been
                        // started and the button updated. The thread waits on the separate
                        // auto-fix result, not on this data.
                        ImageEditUnit.getInstance().cleanImageEditData();
                        mUpdateGalleryIconByEditImage = true;
                        // Blocks the main thread for 600 ms after the correction thread is
                        // started.
                        try {
                            Thread.sleep(600);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * Re-adds the preview that onStop removed and registers the accelerometer again. It refreshes
     * the gallery icon unless an edit result already set it, then binds Preview and the flash
     * listener again.
     */
    @Override
    protected void onResume() {
        Log.d(TAG, "onResume");

        super.onResume();

        // Only when the main view is empty, because adding a view that already has a parent
        // throws.
        if (mPreview != null && mHolder != null && mHolder.getMainView() != null && mHolder.getMainView().getChildAt(0) == null) {
            mHolder.getMainView().addView(mPreview);
        }

        if (mHolder != null) {
            mHolder.showShutterBlackClothView(false);
        }

        if (uiHandler != null) {
            uiHandler.sendEmptyMessage(Constants.HIDE_FOCUS_RING);
        }

        mSensorManager.registerListener(accelerometerListener,
                mSensorAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);

        if (!isCameraCanInBackground) {
            setImmersiveMode(true);
        }

        if (!mUpdateGalleryIconByEditImage) {
            updateGalleryIcon();
        } else {
            mUpdateGalleryIconByEditImage = false;
        }

        // updateAdjustTimingValue reads the current camera's resolution preference, which the
        // settings screen may have changed while this activity was paused.
        if (mPreview != null) {
            mPreview.initPreviewVar(uiHandler, mWindowWidth, mWindowHeight);
            updateAdjustTimingValue();
        }

        if (mFlashManager != null) {
            mFlashManager.setListener(mFlashManagerListener);
        }
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();
        mSensorManager.unregisterListener(accelerometerListener);
    }

    /**
     * Disables the controls and detaches the preview. A calling app's session ends here unless its
     * picture is open in ImageEditActivity.
     */
    @Override
    protected void onStop() {
        Log.d(TAG, "onStop");
        setMainViewEnable(false);
        if (mHolder != null && mHolder.getMainView() != null && mHolder.getMainView().getChildAt(0) != null) {
            mHolder.getMainView().removeView(mPreview);
        }

        if (isFromThirdApp() && !willEditPreviewImage()) {
            // For a third-party caller, finish when stopped unless the preview image is being edited.
            finish();
        }

        super.onStop();
    }

    /**
     * Releases what initActivityVars set up and clears pending messages and Runnables so none run
     * after destruction. A calling app that received no result gets RESULT_CANCELED.
     */
    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();
        unregisterReceiver(mMainBroadCast);
        lockScreenBroadcastReceiver.unRegisterScreenActionReceiver(this);
        if (mFlashManager != null) {
            mFlashManager.stopCharge();
            mFlashManager.release();
            mFlashManager.setListener(null);
            mFlashManager = null;
        }
        if (mLocation != null) {
            mLocation.stopLocation();
        }
        if (mPhoneBatteryManager != null) {
            mPhoneBatteryManager.stopBatteryStateCapture();
        }
        if (mOrientationListener != null) {
            mOrientationListener.disable();
        }
        if (uiHandler != null) {
            uiHandler.removeCallbacksAndMessages(null);
        }
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }

        closeCamDialog();
        // The "CAMERA_PREFRENCES_MAIN" store is passed to clearPreferences here. It holds flash,
        // ISO, white balance, effect and optical communication values. The "CAMERA_PREFRENCES_ADV"
        // store, with run count, resolution and adjust values, is not passed.
        CameraPreference.clearPreferences("CAMERA_PREFRENCES_MAIN");

        if (isFromThirdApp()) {
            setResultCodeIfNotSetBefore(RESULT_CANCELED);
        }
    }

    /**
     * Starts the retry wait. With the default limit 9, mChargeTimes becomes 9 - 5 = 4, never below
     * 0. Polling resumes at once, and the retry dialog counts down CHARGE_RETRY_TIME.
     * mAlreadyRetry stops the poll from timing out again, so it ends on a charge result or when
     * the dialog's timeout removes it.
     */
    private void flashChargeTimeOutWait() {
        if (uiHandler != null) {
            mAlreadyRetry = true;
            int chargeTimeSec = CameraPreference.getIntValue("CAMERA_PREFRENCES_ADV",
                    CameraPreference.getTestPreviewYInputPreferenceKey(), CHARGE_TIME_MAX);
            mChargeTimes = chargeTimeSec - CHARGE_RETRY_TIME < 0 ? 0 : chargeTimeSec - CHARGE_RETRY_TIME;
            // start the charge countdown and show the retry dialog
            uiHandler.sendEmptyMessage(Constants.GET_FLASH_ELECTRIC);
            showCamDialog(CAM_DIALOG_FLASH_CHARGE_RETRY);
        }
    }

    /**
     * Stops the animation and the capture, then closes the flash device, which also posts
     * UPDATA_DISCONNECT_FLASH_UI. Finally it clears the retry state. Does nothing until both
     * holder and preview exist.
     */
    private void flashChargeTimeOutCancel() {
        if (mHolder == null || mPreview == null) {
            return;
        }
        mHolder.stopChargeAnimation();
        mPreview.stopTaking();
        closeFlashDevice();
        mChargeTimes = 0;
        mAlreadyRetry = false;
    }

	/**
	 * Runs on the UI thread from any calling thread. The tracked dialog is cancelled first, so
	 * only one dialog is tracked at a time. Every dialog is made non-cancelable, and most cases
	 * build a UserAlertDialog shown rotated by the current compensation. An unknown id only closes
	 * the current dialog.
	 */
	public void showCamDialog(final int id) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				closeCamDialog();
				switch (id) {
				case CAM_DIALOG_NETWORK_FAILED:
					mCurrentDialog = createNetworkFailedDialog();
					mCurrentDialog.show();
					break;

				case CAM_DIALOG_SELECT_PHONE_INFO:
					mCurrentDialog = createSelectPhoneInfoDialog();
					mCurrentDialog.show();
					break;

				case CAM_DIALOG_DATA_MATCH:
					mCurrentDialog = createDataMatchDialog();
					mCurrentDialog.show();
					break;

				case CAM_DIALOG_OPTICAL_FLASH_CLOSE:
					mCurrentDialog = new UserAlertDialog(CameraActivity.this)
							.setDialogTitle(R.string.attention)
							.setDialogMessage(R.string.op_flash_close)
							.setCheckBoxButton(
									CameraPreference
											.getOPFlashCloseTipShowKey(), false)
							.setPositiveButton(R.string.alertDialog_ok, null);
					mCurrentDialog.setCancelable(false);
					((UserAlertDialog) mCurrentDialog)
							.show(mOrientationCompensation);
					break;

				case CAM_DIALOG_WORK_DISTANCE_CHANGE:
					// Asks whether the new working distance should take effect. The answer reaches
					// updateFlashPowerAndAdjustTiming as true or false.
					mCurrentDialog = new UserAlertDialog(CameraActivity.this)
							.setDialogTitle(R.string.attention)
							.setDialogMessage(R.string.op_flash_change_para)
							.setPositiveButton(
									R.string.alertDialog_yes,
									new UserAlertDialog.UserAlertDialogCallBack() {
										@Override
										public void onClick() {
											if (mHolder != null)
												mHolder.updateFlashPowerAndAdjustTiming(true);
										}
									})
							.setNegativeButton(
									R.string.alertDialog_no,
									new UserAlertDialog.UserAlertDialogCallBack() {
										@Override
										public void onClick() {
											if (mHolder != null)
												mHolder.updateFlashPowerAndAdjustTiming(false);
										}
									});
					mCurrentDialog.setCancelable(false);
					((UserAlertDialog) mCurrentDialog)
							.show(mOrientationCompensation);
					break;

				case CAM_DIALOG_ASK_SETUP_OPFLASH:
					// Confirming recomputes the flash sizes and starts the setup view and timer.
					// Declining switches optical communication off, which also closes the device.
					mCurrentDialog = new UserAlertDialog(CameraActivity.this)
							.setDialogTitle(R.string.attention)
							.setDialogMessage(R.string.op_flash_check_open)
							.setCheckBoxButton(
									CameraPreference
											.getOPFlashBeginSetupTipShowKey(),
									false)
							.setPositiveButton(new UserAlertDialog.UserAlertDialogCallBack() {
								@Override
								public void onClick() {
									refreshEXTFlashResol();
									enableOpFlashSetup(true);
								}
							}).setNegativeButton(new UserAlertDialog.UserAlertDialogCallBack() {
								@Override
								public void onClick() {
									setOpticalCommunication(false);
								}
							});
					mCurrentDialog.setCancelable(false);
					((UserAlertDialog) mCurrentDialog)
							.show(mOrientationCompensation);
					break;

				case CAM_DIALOG_OPFLASH_SETUP_FINISH:
					// Confirming marks setup done. Declining counts a failure and restarts setup,
					// until the failure limit opens the timeout dialog.
					mCurrentDialog = new UserAlertDialog(CameraActivity.this)
							.setDialogTitle(R.string.attention)
							.setDialogMessage(R.string.op_flash_setup_finish)
							.setPositiveButton(
									R.string.alertDialog_yes,
									new UserAlertDialog.UserAlertDialogCallBack() {
										@Override
										public void onClick() {
											// Clears the setup flag and failure count before
											// telling the manager and posting UPDATA_CONNECT_FLASH_UI.
											mNeedOPFlashSetup = false;
											mOPFlashSetupFailedTimes = 0;
											if (mFlashManager != null)
												mFlashManager.setupOpFlashSuccess();
											if (uiHandler != null) {
												uiHandler.sendEmptyMessage(Constants.UPDATA_CONNECT_FLASH_UI);
											}
										}
									})
							.setNegativeButton(
									R.string.alertDialog_no,
									new UserAlertDialog.UserAlertDialogCallBack() {
										@Override
										public void onClick() {
											// Pre-increment: answers 1 to 4 restart the setup
											// timer. The fifth makes the count 5, which is greater
											// than 4, and opens the timeout dialog instead.
											if (++mOPFlashSetupFailedTimes > OPT_FLASH_SETUP_FAILED_MAX_TIMES) {
												mOPFlashSetupFailedTimes = 0;
												showCamDialog(CAM_DIALOG_OPFLASH_SETUP_TIME_OUT);
											} else {
												enableOpFlashSetup(true);
											}
										}
									});
					mCurrentDialog.setCancelable(false);
					((UserAlertDialog) mCurrentDialog)
							.show(mOrientationCompensation);
					break;

				case CAM_DIALOG_FLASH_CHARGE_TIMEOUT:
					// "Wait" restarts the retry countdown; "cancel" drops the shot and closes the
					// device.
					mCurrentDialog = new UserAlertDialog(CameraActivity.this)
							.setDialogTitle(R.string.attention)
							.setDialogMessage(R.string.flash_charge_timeout)
							.setPositiveButton(
									R.string.flash_charge_timeout_wait,
									new UserAlertDialog.UserAlertDialogCallBack() {
										@Override
										public void onClick() {
											flashChargeTimeOutWait();
										}
									})
							.setNegativeButton(
									R.string.flash_charge_timeout_cancel,
									new UserAlertDialog.UserAlertDialogCallBack() {
										@Override
										public void onClick() {
											flashChargeTimeOutCancel();
										}
									});
					mCurrentDialog.setCancelable(false);
					((UserAlertDialog) mCurrentDialog)
							.show(mOrientationCompensation);
					break;

				case CAM_DIALOG_OPFLASH_SETUP_TIME_OUT:
					mCurrentDialog = new UserAlertDialog(CameraActivity.this)
							.setDialogTitle(R.string.attention)
							.setDialogMessage(R.string.opflash_setup_timeout)
							.setPositiveButton(
									R.string.alertDialog_ok,
									new UserAlertDialog.UserAlertDialogCallBack() {
										@Override
										public void onClick() {
											setOpticalCommunication(false);
										}
									});
					mCurrentDialog.setCancelable(false);
					((UserAlertDialog) mCurrentDialog)
							.show(mOrientationCompensation);
					break;

				case CAM_DIALOG_NOFLASH_DEVICE_CLOSE:
					final UserAlertDialog noFlashDialog = new UserAlertDialog(
							CameraActivity.this)
							.setDialogTitle(R.string.attention)
							.setCheckBoxButton(
									CameraPreference
											.getNOFlashTooCloseTipShowKey(),
									false)
							.setDialogMessage(
									R.string.external_not_need_work_too_close)
							.setPositiveButton(R.string.alertDialog_ok, null);
					noFlashDialog.setCancelable(false);
					noFlashDialog.show(mOrientationCompensation);
					mCurrentDialog = noFlashDialog;
					// Cancels this dialog after 5 s. The Runnable cancels this instance even if
					// mCurrentDialog holds a different dialog by then.
					uiHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (null != noFlashDialog) {
								noFlashDialog.cancel();
							}
						}
					}, 5000L);
					break;

				case CAM_DIALOG_NOFLASH_DEVICE_CMD_ERROR:
					final UserAlertDialog noFlashCmdErrorDialog = new UserAlertDialog(
							CameraActivity.this)
							.setDialogTitle(R.string.attention)
							.setDialogMessage(R.string.flash_send_cmd_error)
							.setPositiveButton(R.string.alertDialog_ok, null);
					noFlashCmdErrorDialog.setCancelable(false);
					noFlashCmdErrorDialog.show(mOrientationCompensation);
					mCurrentDialog = noFlashCmdErrorDialog;
					uiHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (null != noFlashCmdErrorDialog) {
								noFlashCmdErrorDialog.cancel();
							}
						}
					}, 5000L);
					break;

				case CAM_DIALOG_FLASH_CALIBRATION_FINISH:
					// After calibration the device is closed. With optical communication on, the
					// flash UI is torn down and setup starts again; otherwise the manager looks
					// for a device.
					mCurrentDialog = new UserAlertDialog(CameraActivity.this)
							.setDialogTitle(R.string.attention)
							.setDialogMessage(
									mCalSuccess ? R.string.calibration_finish_success
											: R.string.calibration_finish_failed)
							.setPositiveButton(R.string.alertDialog_ok,
									new UserAlertDialog.UserAlertDialogCallBack() {
										@Override
										public void onClick() {
											if (mFlashManager != null)
												mFlashManager.close();
											if(getOpticalCommunication()) {
												flashDisconnected();
												setOpticalCommunication(true);
											} else if (mFlashManager != null) {
												mFlashManager.findDevice();
											}
										}
									});
					mCurrentDialog.setCancelable(false);
					((UserAlertDialog) mCurrentDialog)
							.show(mOrientationCompensation);
					break;
					
				case CAM_DIALOG_FLASH_CONNECTED_ERROR:
					mCurrentDialog = new UserAlertDialog(CameraActivity.this)
							.setDialogTitle(R.string.attention)
							.setDialogMessage(R.string.flash_type_error)
							.setPositiveButton(R.string.alertDialog_ok, null);
					mCurrentDialog.setCancelable(false);
					((UserAlertDialog) mCurrentDialog)
							.show(mOrientationCompensation);
					break;
					
				case CAM_DIALOG_OPFLASH_CHANGE_RESOL:
					mCurrentDialog = new UserAlertDialog(CameraActivity.this)
							.setDialogTitle(R.string.attention)
							.setDialogMessage(R.string.opflash_change_resolution)
							.setPositiveButton(R.string.alertDialog_ok,
									new UserAlertDialog.UserAlertDialogCallBack() {
										@Override
										public void onClick() {
											updateOpFlashParameter();
										}
									});
					mCurrentDialog.setCancelable(false);
					((UserAlertDialog) mCurrentDialog)
							.show(mOrientationCompensation);
					break;
					
				
				case CAM_DIALOG_FLASH_CHARGE_RETRY:
						// Waits CHARGE_RETRY_TIME (5) and then moves to the charge-timeout dialog,
						// which offers wait and cancel.
						mCurrentDialog = new FlashChargeRetryDialog(CameraActivity.this)
							.setWaitTime(CHARGE_RETRY_TIME)
							.setHintText(R.string.flash_charge_timeout_retry)
							.setFlashChargeRetryDialogListener(new FlashChargeRetryDialog.FlashChargeRetryDialogListener() {
								@Override
								public void onChargeRetryTimeOut() {
									// Drops any pending GET_FLASH_ELECTRIC before switching to the
									// charge-timeout dialog, so it cannot act after the retry wait
									// has expired.
									uiHandler.removeMessages(Constants.GET_FLASH_ELECTRIC);
									closeCamDialog();
									showCamDialog(CAM_DIALOG_FLASH_CHARGE_TIMEOUT);
								}
							});
						mCurrentDialog.setCancelable(false);
					mCurrentDialog.show();
					break;
				case CAM_DIALOG_FLASH_CHARGE_ERROR:
					mCurrentDialog = new UserAlertDialog(CameraActivity.this)
							.setDialogTitle(R.string.attention)
							.setDialogMessage(R.string.flash_charge_error)
							.setPositiveButton(R.string.alertDialog_ok, null);
					mCurrentDialog.setCancelable(false);
					((UserAlertDialog) mCurrentDialog)
							.show(mOrientationCompensation);
					break;
				case CAM_DIALOG_ENTER_EXPERT_MODE:
					// This case has no break and runs into default, which only breaks.
					mCurrentDialog = new UserAlertDialog(CameraActivity.this)
							.setCheckBoxButton(CameraPreference.getExpertTipShowKey(), false)
							.setDialogTitle(R.string.attention)
							.setDialogMessage(
									R.string.expert_tip_description)
							.setPositiveButton(new UserAlertDialog.UserAlertDialogCallBack() {
								
								@Override
								public void onClick() {
									openExpertMode();
								}
							})
							.setNegativeButton(null);
					mCurrentDialog.setCancelable(false);
					((UserAlertDialog) mCurrentDialog)
					.show(mOrientationCompensation);
				
					default:
						break;
				}
			}
		});

	}

	/**
	 * Cancels and forgets the tracked dialog. Does nothing when no dialog is tracked.
	 */
	public void closeCamDialog() {
		if (mCurrentDialog != null) {
			mCurrentDialog.cancel();
			mCurrentDialog = null;
		}
	}

	/**
	 * Called from beforeTakePicture so showReviewImage uses the rotation at the moment of capture.
	 */
	public void saveOrientationWhenTaking() {
		mPictureTakingOrientation = mOrientationCompensation;
	}
	/**
	 * Toggles recording through clickedTakePhoto; here Preview.isTakingPhoto() means "recording".
	 * Starting requires checkSpace, stopping does not. After the toggle, the same call tells
	 * changeToVideoMode which state to draw.
	 */
	private void clickRecordButton() {
		if (mPreview == null || !mPreview.isSupportRecordNow()) {
			return;
		}
		// HIDE_FOCUS_RING goes out before the space check, so it is sent even when recording does not
		// start.
		uiHandler.sendEmptyMessage(Constants.HIDE_FOCUS_RING);

		if (getPreview().isTakingPhoto() || checkSpace()) {
			clickedTakePhoto();
			mHolder.changeToVideoMode(getPreview().isTakingPhoto(),
					isFrontCamera());

			// Only on stop: hide the record timer and drop any pending UPDATE_TIME.
			if (!getPreview().isTakingPhoto()) {
				mHolder.getRecordTime().setVisibility(View.INVISIBLE);
				uiHandler.removeMessages(Constants.UPDATE_TIME);
			}
		}
	}
	
	/**
	 * Returns the value of the first listed substring found. "ISO200" gives 200 and "ISO100" gives
	 * 100, and anything containing "50", such as "ISO150", also gives 100. Unmatched strings, or a
	 * missing preview, give 100.
	 */
	private short getISOShortValue(String strIso) {
		short value = 100;
		String[] strNum = { "50", "100", "200" };
		short[] shorts = { 100, 100, 200 };
		if (mPreview != null) {
			for (int i = 0; i < shorts.length; i++) {
				if (strIso.contains(strNum[i])) {
					value = shorts[i];
					break;
				}
			}

		}

		return value;
	}
	/**
	 * Returns "WIDTHxHEIGHT" for the current picture size, for example "4160x3120", for the flash
	 * timing tables. Returns null while no flash sizes are known or no size is set.
	 */
	private String getCurrentResolutionForTiming() {
		String currentResol = null;
		if (mPreview != null && !mEXTFlashPictureSizes.isEmpty()) {
			CameraController.Size nowSize = mPreview.getCurrentPicSize();
			if (nowSize != null) {
				
				currentResol = String.format("%dx%d", nowSize.width,
						nowSize.height);
			
			}
		}
		return currentResol;
	}
	/**
	 * Returns true without acting when no device is attached, the front camera is active, or the
	 * manager is closed. With optical communication on, it sends ISO 100, the current distance and
	 * its light power, the optical timing value and the resolution. The two calls differ only in
	 * the setup-pending flag.
	 */
	public boolean setOpticalFlashParameter() {
		
		boolean isSetSuccess = true;
		if (mCurrentFlashDevType == -1 || isFrontCamera()
				|| mFlashManager == null || !mFlashManager.isOpen()) {
			return isSetSuccess;
		}
		
		short isoValue = 100;

		short distance = mDistance;
		String currentResol = getCurrentResolutionForTiming();
		
		if(getOpticalCommunication()){
			
			if (mNeedOPFlashSetup) {
				isSetSuccess = mFlashManager.setOpticalFlashParameter(
						isoValue, distance, mTimingAdjustOpticalNum,
						currentResol,
						mFlashManager.getLightFlashPower(distance), true);
			} else {
				isSetSuccess = mFlashManager.setOpticalFlashParameter(
						isoValue, distance, mTimingAdjustOpticalNum,
						currentResol,
						mFlashManager.getLightFlashPower(distance), false);
			}

		}

		return isSetSuccess;
	}
	/**
	 * Runs the battery check and then the shutter-speed check, either of which may show a message
	 * and return false. Only after both pass does it stop the preview brightness sampling started
	 * in beforeTakePicture and ask the manager. With mDistance 48, the slider value passed is 4.
	 */
	public boolean checkFlashShutter() {
		boolean isShutterDone = false;
		if (mFlashManager == null || null == mPreview) {
			return isShutterDone;
		}

		if (!compareBatteryPower()) {
			return isShutterDone;
		}

		if (!compareShutSpeed()) {
			return isShutterDone;
		}
		mPreview.stopDetectPreviewY();
		short hasSlider = (short) (mDistance / 10);
		isShutterDone = mFlashManager.checkShutter(mIsoValue,
				getCurrentResolutionForTiming(), mPreview.getPreviewY(),
				hasSlider, isExpertMode());
		return isShutterDone;
	}

	/**
	 * Prepares the camera for a flash shot in this order: ISO and infinity focus, optional timing
	 * upload, shutter speed, use counter, white balance, then a model-specific delay. The manager
	 * then starts the shutter with the OTG power for mDistance and the OTG timing value. Returns
	 * whether the manager started.
	 */
	private boolean beginFlashShutter() {
		boolean isBeginShutterDown = false;
		if (mPreview == null || mFlashManager == null) {
			return isBeginShutterDown;
		}
		mPreview.setIsoForExtFlash(isExpertMode());
		mPreview.setFocusInfinity();
		
		
		if (mFlashManager.isUploadAdjustTiming()) {
			SciflycamUpload.getInstance(getApplicationContext())
					.updataAdjustTimming(mFlashManager.getConfigData());
		}
		
		setShutterSpeed(Constants.SHUTTER_SPEED_DEFAULT);
		updateUseFlashTime();
		// Applies only when the saved white balance contains "auto". The override is not saved
		// (the false argument), so afterTakePicture can restore the saved value.
		if (CameraPreference.getStringValue("CAMERA_PREFRENCES_MAIN",CameraPreference.getWhiteBalancePreferenceKey(),"auto").contains("auto"))
		{
			List<String> wb_list = mPreview.getSupportedWhiteBalances();
			if (wb_list != null && wb_list.contains(Parameters.WHITE_BALANCE_DAYLIGHT)) {
				// Three model branches. The first uses daylight only when preview brightness is
				// under Util.getLimitBrightness; the second sets a manual white balance of 7000.
				// All other models use daylight whenever the camera lists it.
				if (PhoneModel.isASUS_NEW() && mPreview.getPreviewY() < Util.getLimitBrightness()){
					setWhiteBalance(Parameters.WHITE_BALANCE_DAYLIGHT, false);
				} else if (PhoneModel.isMT8() && mPreview != null) {
					mPreview.setManualWBValue(7000);
				} else {
					setWhiteBalance(Parameters.WHITE_BALANCE_DAYLIGHT, false);
				}
			}
			
		}
		
		// Vivo and OPPO R1c wait 1.5 seconds before the shutter begins.
		if (PhoneModel.isVivoXshort() || PhoneModel.isOppoR1c()) {
			try {
				Thread.sleep(1500L);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// Called on the thread that runs triggerFlash, after the optional 1.5 s sleep, so the
		// delay comes before the manager starts the shutter.
		isBeginShutterDown = mFlashManager.beginShutter(
				mFlashManager.getOTGFlashPower(mDistance),
				mTimingAdjustOTGNum);
		return isBeginShutterDown;
	}
	public boolean compareShutSpeed() {
		boolean isNeedShutter = false;
		if (mPreview != null) {
			// Each listed model has its own threshold. Below it, outside expert mode, the listener
			// gets onNeednotFlash(NOFLASH_TOO_BRIGHT) and false is returned. For example, an S5 at 0.05 gives 0.05
			// - 0.059 < 0, so no flash. Other models always return true when a preview exists.
			float shutterSpeed = mPreview.getSamsungShutterSpeed();
			if (PhoneModel.isS5() && (shutterSpeed - S5_Speed < 0) && !isExpertMode()) {
				mFlashManagerListener.onNeednotFlash(FlashManager.FlashManagerListener.NOFLASH_TOO_BRIGHT);
			}else if(PhoneModel.isS6() && (shutterSpeed - S6_Speed < 0) && !isExpertMode()){
				mFlashManagerListener.onNeednotFlash(FlashManager.FlashManagerListener.NOFLASH_TOO_BRIGHT);
			}else if(PhoneModel.isJ5() && (shutterSpeed - J5_Speed < 0) && !isExpertMode()){
				mFlashManagerListener.onNeednotFlash(FlashManager.FlashManagerListener.NOFLASH_TOO_BRIGHT);
			}else {
				isNeedShutter = true;
			}
		}
		return isNeedShutter;
	}

	/**
	 * A level of 20 or below blocks the flash: a toast appears, charging stops with its animation,
	 * and any burst is stopped. A level of 21 passes. Only the level last reported by the battery
	 * listener is used.
	 */
	public boolean compareBatteryPower() {
		boolean isNeedShutter = true;
		if (mPhonePower <= 20) {
			showToast(R.string.external_connect_check_battery,
					Toast.LENGTH_LONG);
			isNeedShutter = false;
			if (mHolder != null && mFlashManager != null) {
				mHolder.cancelChargeAnimation();
				mFlashManager.stopCharge();
			}
			if (mPreview != null && mPreview.isBursting()) {
				mPreview.stopBurstPhotos();
			}
		}
		return isNeedShutter;
	}
	
	  /**
	   * Does nothing when the flash reports no sizes or its last entry is "ALL". Otherwise it
	   * rebuilds mEXTFlashPictureSizes and, if the manager is open, saves the first size whose
	   * ratio matches the current resolution setting. If none matches or the manager is closed, it
	   * saves the first flash size. The rear camera then applies the picture size.
	   */
	  private void refreshEXTFlashResol() {
          if (mFlashManager != null) {
                  String[] support = mFlashManager.getSupportResolution();
                  if (support != null && support.length > 0 
                          && !support[support.length-1].equals("ALL") 
                          && refreshEXTFlashPictureSize(support)) {
                          //get a resolution which is suitable
                          String firstResol = "";
                          for (int i = 0; i < mEXTFlashPictureSizes.size(); i++) {
                                  String resol = mEXTFlashPictureSizes.get(i);
                                  if (i == 0) {
                                          firstResol = resol;
                                  }
                                  if (mFlashManager.isOpen()) {
                                          if (ImageTools.isSameRatio(resol, getCurrentPictureRatio())) {
                                                  setStringValuePhotoRate(getPreview().getCameraId(),resol);
                                                  if (!isFrontCamera())
                                                          getPreview().updatePictureSize();
                                                  return;
                                          }
                                  }
                          }
                          //have not suitable resolution get the first
                          setStringValuePhotoRate(getPreview().getCameraId(),firstResol);
                          if (!isFrontCamera())
                                  getPreview().updatePictureSize();
                  }
          }
  }

	private String getCurrentPictureRatio() {
		return CameraPreference.getStringValue("CAMERA_PREFRENCES_ADV",
				CameraPreference.getResolutionPreferenceKey(getPreview().getCameraId()),
				CameraPreference.IMAGE_SCALE_DEFAULT);
	}

	/**
	 * Keeps, in camera order, the camera sizes that appear in the flash's list. A size that throws
	 * during the check is skipped. Returns true when at least one size remains.
	 */
	private boolean refreshEXTFlashPictureSize(String[] resolution) {
		mEXTFlashPictureSizes.clear();
		if (mPreview != null && mPreview.getSupportedPictureSizes() != null && mPreview.getSupportedPictureSizes().size() > 0) {
				Iterator<CameraController.Size> it = mPreview.getSupportedPictureSizes().iterator();
				while (it.hasNext()) {
					try {
						CameraController.Size size = it.next();
						if (!checkResolSupport(size.width,size.height,resolution)) continue;
						mEXTFlashPictureSizes.add(ImageTools.getPictureSize(size.width, size.height));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
		}
		return !mEXTFlashPictureSizes.isEmpty();
	}

	/**
	 * Checks whether a "WIDTHxHEIGHT" entry in support matches the given size.
	 */
	private boolean checkResolSupport(int width, int height, String[] support) {
		boolean support_temp = false;
		for (String resolution : support) {
			if (resolution == null || resolution.length() <= 0) {
				continue;
			}
			try {
				// Spaces are removed and the text lowercased before splitting at the first "x", so
				// " 4160 X 3120" reads as width 4160 and height 3120. Entries without an "x", or
				// with non-numeric parts, are skipped.
				String key = resolution.toString().replaceAll(" ", "")
						.toLowerCase();
				int index = key.indexOf("x");
				if (index >= 0) {
					int widthExt = Integer.parseInt(key.substring(0, index));
					int heightExt = Integer.parseInt(key.substring(index + 1,
							key.length()));
					if (heightExt == height && widthExt == width) {
						support_temp = true;
						break;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return support_temp;
	}

	/**
	 * Keeps the screen on and dims the system UI. The show-when-locked preference is only logged.
	 */
	private void setWindowFlagsForCamera() {
		Log.d(TAG, "setWindowFlagsForCamera");

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		boolean show_over_lock = CameraPreference.getBooleanValue(
				"CAMERA_PREFRENCES_MAIN",
				CameraPreference.getShowWhenLockedPreferenceKey(), true);
		if (show_over_lock) {
			Log.d(TAG, "do show when locked");
		} else {
			Log.d(TAG, "don't show when locked");
		}
		setImmersiveMode(true);
		isCameraCanInBackground = false;
	}

	/**
	 * Rotates each control to mOrientationCompensation and passes the value to the preview, side
	 * bar, widgets, ring pad, effect views and the rotatable dialog. Views that are not square
	 * also get a translation so they stay in place.
	 */
	public void updateInterfaceOrientation() {
		setViewRotation(mHolder.getShutterButton(), mOrientationCompensation);
		setViewRotation(mHolder.getAnimationImage(), mOrientationCompensation);

		setViewRotation(mHolder.getFlashButton(), mOrientationCompensation);
		setViewRotation(mHolder.getReverseButton(), mOrientationCompensation);
		setViewRotation(mHolder.getSettingButton(), mOrientationCompensation);
		setViewRotation(mHolder.getPhotoButtonBg(), mOrientationCompensation);
		setViewRotation(mHolder.getDescribeButton(), mOrientationCompensation);
		setViewRotation(mHolder.getFlashTextView(), mOrientationCompensation);
		setViewRotation(mHolder.getFlashPowerLayout(), mOrientationCompensation);
		setViewRotation(mHolder.getOpSetupView(), mOrientationCompensation);
		setViewRotation(mHolder.getExpertTv(), mOrientationCompensation);

		setNewGuidelinesViewRotation(mOrientationCompensation);

		if (mCurrentDialog != null && mCurrentDialog instanceof UserAlertDialog) {
			((UserAlertDialog) mCurrentDialog)
					.rotateDialog(mOrientationCompensation);
		}

		if (mPreview != null) {
			mPreview.setUIRotation(mOrientationCompensation);
		}

		mHolder.getSideBar().notifyOrientationChanged(mOrientationCompensation);
		mHolder.getWidgetRenderer().notifyOrientationChanged(
				mOrientationCompensation);
		mHolder.getSwitchRingPad().notifyOrientationChanged(
				mOrientationCompensation);

		// rotate and translate views whose width and height differ
		startViewRotationTranslationAnimate(mHolder.getBtnPopupWidgetSetting(),
				mOrientationCompensation);
		startViewRotationTranslationAnimate(mHolder.getRecordTime(),
				mOrientationCompensation);
		startViewRotationTranslationAnimate(mHolder.getExpertBtnWrap(),
				mOrientationCompensation);

		setFlashPowerRotation(mOrientationCompensation);
		
		mHolder.getEffectScrollView().onOrientationChanged(mOrientationCompensation);
		mHolder.getExtFlashEffectScrollView().onOrientationChanged(mOrientationCompensation);

	}

	/**
	 * Rotates a visible view and translates it so that it stays in place when
	 * turned sideways.
	 *
	 * @param view
	 * @param rotation
	 */
	private void startViewRotationTranslationAnimate(View view, float rotation) {

		if (view != null
				&& view.getVisibility() == View.VISIBLE) {
			// rotation / 90 picks the case: 0, ±180 and ±360 need no shift; ±90 and ±270 do. A
			// 200x60 view turned -90 shifts by 70, to x -70 and y +70; a view taller than wide
			// moves up instead. Hidden views are skipped, which is why VIDEO_RECORDING calls this
			// again just after showing the timer.
			int rotationnum = Math.abs((int) rotation);

			switch (rotationnum / 90) {
			case 0:
			case 2:
			case 4:

				view.animate().translationX(0).setDuration(200)
						.setInterpolator(new DecelerateInterpolator()).start();
				view.animate().translationY(0).setDuration(200)
						.setInterpolator(new DecelerateInterpolator()).start();

				break;

			case 1:
			case 3:

				// The expert button uses its wrapper's size minus the divider image width,
				// computed once and then reused.
				if (view.getId() == R.id.expert_button_bg) {
					if (mExpertButtonTranslationModifyX == 0 && mHolder != null) {
						mExpertButtonTranslationModifyX = (mHolder
								.getExpertBtnWrap().getWidth() - mHolder
								.getExpertBtnWrap().getHeight()) / 2
								- mHolder.getExpertLinePic().getWidth();
					}
					view.animate().translationX(mExpertButtonTranslationModifyX)
							.setDuration(200)
							.setInterpolator(new DecelerateInterpolator())
							.start();

				} else {
					int translation_modify = Math.abs((view.getWidth() - view
							.getHeight()) / 2);
					view.animate().translationX(-translation_modify)
							.setDuration(200)
							.setInterpolator(new DecelerateInterpolator())
							.start();
					view.animate()
							.translationY(
									(view.getWidth() - view.getHeight()) < 0 ? -translation_modify
											: translation_modify)
							.setDuration(200)
							.setInterpolator(new DecelerateInterpolator())
							.start();
				}

				break;
			}
			view.animate().rotation(rotation).setDuration(200)
					.setInterpolator(new DecelerateInterpolator()).start();
		}
	}

	/**
	 * v must not be null. The rotation animates over 200 ms.
	 */
	private void setViewRotation(View v, float rotation) {
		v.animate().rotation(rotation).setDuration(200)
				.setInterpolator(new DecelerateInterpolator()).start();
	}

	/**
	 * Rotates the new-user guide views once their sizes are known.
	 */
	private void setNewGuidelinesViewRotation(float rotation) {
		// Nothing is rotated until every guide view has a non-zero size.
		if (!checkNewGuidelinesViewChildMeasure()) {
			return;
		}

		setViewRotation(mHolder.getNewGuidelinesLayout()
				.getNewGuideSettingText(), rotation);
		setViewRotation(mHolder.getNewGuidelinesLayout()
				.getNewGuidePhotographText(), rotation);
		setViewRotation(mHolder.getNewGuidelinesLayout()
				.getNewGuideFlashText(), rotation);
		setViewRotation(mHolder.getNewGuidelinesLayout()
				.getNewGuideSideText(), rotation);

		setViewRotation(mHolder.getNewGuidelinesLayout()
				.getNewGuidePromptLayout(), rotation);

		setViewRotation(mHolder.getNewGuidelinesLayout()
				.getNewGuidePhotographImageView(), rotation);
		setViewRotation(mHolder.getNewGuidelinesLayout()
				.getNewGuideFlashImageView(), rotation);

		int rotationnum = Math.abs((int) rotation);
		// In the sideways cases each label is shifted by half its measured width, so it stays next
		// to the control it points at.
		switch (rotationnum / 90) {
		case 0:
		case 2:
		case 4:

			mHolder.getNewGuidelinesLayout().getNewGuideSettingText()
					.animate().translationX(0).setDuration(200)
					.setInterpolator(new DecelerateInterpolator()).start();
			mHolder.getNewGuidelinesLayout().getNewGuideSettingText()
					.animate().translationY(0).setDuration(200)
					.setInterpolator(new DecelerateInterpolator()).start();

			mHolder.getNewGuidelinesLayout()
					.getNewGuidePhotographText().animate().translationX(0)
					.setDuration(200)
					.setInterpolator(new DecelerateInterpolator()).start();
			mHolder.getNewGuidelinesLayout()
					.getNewGuidePhotographText().animate().translationY(0)
					.setDuration(200)
					.setInterpolator(new DecelerateInterpolator()).start();

			mHolder.getNewGuidelinesLayout().getNewGuideFlashText()
					.animate().translationX(0).setDuration(200)
					.setInterpolator(new DecelerateInterpolator()).start();
			mHolder.getNewGuidelinesLayout().getNewGuideFlashText()
					.animate().translationY(0).setDuration(200)
					.setInterpolator(new DecelerateInterpolator()).start();

			mHolder.getNewGuidelinesLayout().getNewGuideSideText()
					.animate().translationX(0).setDuration(200)
					.setInterpolator(new DecelerateInterpolator()).start();
			mHolder.getNewGuidelinesLayout().getNewGuideSideText()
					.animate().translationY(0).setDuration(200)
					.setInterpolator(new DecelerateInterpolator()).start();

			mHolder.getNewGuidelinesLayout().getNewGuidePromptLayout()
					.animate().translationX(0).setDuration(200)
					.setInterpolator(new DecelerateInterpolator()).start();
			mHolder.getNewGuidelinesLayout().getNewGuidePromptLayout()
					.animate().translationY(0).setDuration(200)
					.setInterpolator(new DecelerateInterpolator()).start();
			break;

		case 1:
		case 3:

			mHolder.getNewGuidelinesLayout().getNewGuideSettingText()
					.animate()
					.translationX(
							mGuideSettingWidth / 2 - mGuideSettingheight)
					.setDuration(200)
					.setInterpolator(new DecelerateInterpolator()).start();
			mHolder.getNewGuidelinesLayout().getNewGuideSettingText()
					.animate().translationY(mGuideSettingWidth / 2)
					.setDuration(200)
					.setInterpolator(new DecelerateInterpolator()).start();

			mHolder.getNewGuidelinesLayout()
					.getNewGuidePhotographText().animate().translationX(0)
					.setDuration(200)
					.setInterpolator(new DecelerateInterpolator()).start();
			mHolder.getNewGuidelinesLayout()
					.getNewGuidePhotographText().animate()
					.translationY(-mGuidePhotographWidth / 2)
					.setDuration(200)
					.setInterpolator(new DecelerateInterpolator()).start();

			mHolder.getNewGuidelinesLayout().getNewGuideFlashText()
					.animate()
					.translationX(-mGuideFlashWidth / 2 + mGuideFlashheight)
					.setDuration(200)
					.setInterpolator(new DecelerateInterpolator()).start();
			mHolder.getNewGuidelinesLayout().getNewGuideFlashText()
					.animate().translationY(mGuideFlashWidth / 2)
					.setDuration(200)
					.setInterpolator(new DecelerateInterpolator()).start();

			mHolder.getNewGuidelinesLayout().getNewGuideSideText()
					.animate()
					.translationX(-mGuideSideWidth / 2 + mSideBarButtonWidth)
					.setDuration(200)
					.setInterpolator(new DecelerateInterpolator()).start();
			mHolder.getNewGuidelinesLayout().getNewGuideSideText()
					.animate().translationY(0).setDuration(200)
					.setInterpolator(new DecelerateInterpolator()).start();

			mHolder.getNewGuidelinesLayout().getNewGuidePromptLayout()
					.animate().translationX(0).setDuration(200)
					.setInterpolator(new DecelerateInterpolator()).start();
			mHolder.getNewGuidelinesLayout().getNewGuidePromptLayout()
					.animate().translationY(0).setDuration(200)
					.setInterpolator(new DecelerateInterpolator()).start();

			break;

		}

	}

	/**
	 * Caches the guide view sizes; returns false while any of them is not
	 * measured yet.
	 */
	private boolean checkNewGuidelinesViewChildMeasure() {
		// Each size is read on its first non-zero measure and then cached. The first view still
		// unmeasured makes the method return false.
		if (mHolder == null) {
			return false;
		}

		if (mGuideSettingWidth == 0 || mGuideSettingheight == 0) {
			if (mHolder.getNewGuidelinesLayout().getNewGuideSettingText().getWidth() == 0
					|| mHolder.getNewGuidelinesLayout().getNewGuideSettingText().getHeight() == 0) {
				return false;
			}
			mGuideSettingWidth = mHolder.getNewGuidelinesLayout()
					.getNewGuideSettingText().getWidth();
			mGuideSettingheight = mHolder.getNewGuidelinesLayout()
					.getNewGuideSettingText().getHeight();
		}

		if (mGuideFlashWidth == 0 || mGuideFlashheight == 0) {
			if (mHolder.getNewGuidelinesLayout().getNewGuideFlashText().getWidth() == 0
					|| mHolder.getNewGuidelinesLayout().getNewGuideFlashText().getHeight() == 0) {
				return false;
			}

			mGuideFlashWidth = mHolder.getNewGuidelinesLayout()
					.getNewGuideFlashText().getWidth();
			mGuideFlashheight = mHolder.getNewGuidelinesLayout()
					.getNewGuideFlashText().getHeight();
		}

		if (mGuidePhotographWidth == 0) {
			if (mHolder.getNewGuidelinesLayout().getNewGuidePhotographText().getWidth() == 0) {
				return false;
			}

			mGuidePhotographWidth = mHolder.getNewGuidelinesLayout()
					.getNewGuidePhotographText().getWidth();
		}

		if (mGuideSideWidth == 0) {
			if (mHolder.getNewGuidelinesLayout().getNewGuideSideText().getWidth() == 0) {
				return false;
			}
			mGuideSideWidth = mHolder.getNewGuidelinesLayout()
					.getNewGuideSideText().getWidth();
		}

		if (mSideBarButtonWidth == 0) {
			if (mHolder.getSideBarButton().getWidth() == 0) {
				return false;
			}

			mSideBarButtonWidth = mHolder.getSideBarButton().getWidth();
		}


		return true;
	}

	/**
	 * While a picture is still being rewritten, polls through CHECK_PQ_STATUS instead of opening
	 * anything. Otherwise it finds the newest item in the app folder for the current mode and
	 * checks it can still be opened, falling back to the images collection if not. It then
	 * launches the review action, or ACTION_VIEW on some models or when nothing handles review.
	 */
	public void clickedGallery() {
		// While mPQStatus is set, the gallery is not opened now; CHECK_PQ_STATUS is posted to uiHandler
		// after 200 ms instead.
		if (mPQStatus) {
			uiHandler.sendEmptyMessageDelayed(Constants.CHECK_PQ_STATUS, CHECK_PQ_STATUS_START_DELAY);
		} else {
			Uri uri = null;
			Media media = getLatestMedia(mCameraMode);
			if (media != null) {
				uri = media.uri;
			}
			if (uri != null) {
				Log.d(TAG, "found most recent uri: " + uri);
				// check uri exists
				try {
					ParcelFileDescriptor pfd = getContentResolver()
							.openFileDescriptor(uri, "r");
					if (pfd == null) {
						Log.d(TAG, "uri no longer exists (1): " + uri);
						uri = null;
					} else {
						// The descriptor is opened only to check that the item still exists and is
						// closed at once.
						pfd.close();
					}
				} catch (IOException e) {
					Log.d(TAG, "uri no longer exists (2): " + uri);
					uri = null;
				}
			}

			if (uri == null) {
				uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			}

			Log.d(TAG, "launch uri:" + uri);
			String REVIEW_ACTION = "com.android.camera.action.REVIEW";

			// One model uses its own review action for videos.
			if (PhoneModel.isOppoR1c() && CAMERA_MODE_VIDEO == mCameraMode) {
				REVIEW_ACTION = "com.oppo.gallery3d.action.review";
			}
			try {
				if (PhoneModel.isMT7() || PhoneModel.isMT8()) {
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					intent.setDataAndType(uri, "image/*");
					startActivity(intent);
				} else {
					Intent intent = new Intent(REVIEW_ACTION, uri);
					startActivity(intent);
				}
			} catch (ActivityNotFoundException e) {
				// no activity for the review action, fall back to ACTION_VIEW
				Log.d(TAG,
						"REVIEW_ACTION intent didn't work, try ACTION_VIEW");
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				// The fallback starts only if some app resolves ACTION_VIEW for the Uri; otherwise
				// the click does nothing.
				if (intent.resolveActivity(getPackageManager()) != null) {
					startActivity(intent);
				}
			}
		}
	}

	/**
	 * clicked to switch camera preview channel
	 */
	private boolean clickedSwitchCamera() {
		// The video quality saved for the camera that will be active after the switch is applied
		// before switching. Returns switchCamera's result, which clickReverseButton uses to decide
		// how to finish the switch.
		Log.d(TAG, "clickedSwitchCamera");
		int cameraId = getPreview().getCameraIdAfterSwitch();

		String videoqality = CameraPreference.getStringValue(
				"CAMERA_PREFRENCES_ADV",
				CameraPreference.getVideoQualityPreferenceKey(cameraId),
				Constants.QUALITY_DEFAULT);
		setVideoQuality(videoqality, cameraId);

		return mPreview.switchCamera();

	}
	
	/**
	 * Steps to the next option with wrap-around: with three LED options, index 2 becomes 3 and
	 * wraps to 0. In photo mode both lists must be non-empty, and the wrap uses whichever list
	 * isExtFlashMode() selects.
	 */
	public void onFlashButtonClick() {
		if (mCameraMode == CAMERA_MODE_VIDEO) {
			if (mVideoLEDOptions.isEmpty()) {
				return;
			}
			mSelectedVideoLEDRes++;
			mSelectedVideoLEDRes = (mSelectedVideoLEDRes < mVideoLEDOptions
					.size()) ? mSelectedVideoLEDRes : 0;
		} else if (mCameraMode == CAMERA_MODE_PHOTO) {
			if (mLEDOptions.isEmpty() || mFlashOptions.isEmpty()) {
				return;
			}
			mSelectedPhotoLEDRes++;
			if (isExtFlashMode()) {
				mSelectedPhotoLEDRes = (mSelectedPhotoLEDRes < mFlashOptions
						.size()) ? mSelectedPhotoLEDRes : 0;
			} else {
				mSelectedPhotoLEDRes = (mSelectedPhotoLEDRes < mLEDOptions
						.size()) ? mSelectedPhotoLEDRes : 0;
			}
		}
		updateFlashBySelectedResIndex();
	}

	/**
	 * Charge counters are reset after the request, so the next flash shot polls from 0.
	 */
	public void clickedTakePhoto() {
		Log.d(TAG, "clickedTakePhoto");
		takePicture();
		mChargeTimes = 0;
		mAlreadyRetry = false;
	}

	/**
	 * A press is ignored while a photo is in progress, except in video mode, where the press
	 * toggles recording.
	 */
	private void takePicture() {
		Log.d(TAG, "takePicture");

		if (!mPreview.isTakingPhoto() || mPreview.isVideo()) {
			mPreview.takePicturePressed();
		}
	}

	/**
	 * Uses the thumbnail of the newest item in the app folder, rotated by the image's stored
	 * orientation, or blanks the button when there is none.
	 */
	public void updateGalleryIcon() {
		Log.d(TAG, "updateGalleryIcon");
		long time_s = System.currentTimeMillis();
		Bitmap thumbnail = null;
		Media media = getLatestMedia(mCameraMode);
		if (media != null && media.video) {
			thumbnail = MediaStore.Video.Thumbnails.getThumbnail(getContentResolver(), media.id,
					MediaStore.Video.Thumbnails.MINI_KIND, null);
		} else if (media != null) {
			thumbnail = MediaStore.Images.Thumbnails.getThumbnail(getContentResolver(),
					media.id, MediaStore.Images.Thumbnails.MINI_KIND, null);
		}

		if (thumbnail != null && media.orientation != 0) {
			Log.d(TAG, "mThumbnail size is " + thumbnail.getWidth() + " x "
					+ thumbnail.getHeight());
			Matrix matrix = new Matrix();
			matrix.setRotate(media.orientation, thumbnail.getWidth() * 0.5f,
					thumbnail.getHeight() * 0.5f);
			try {
				Bitmap rotated_thumbnail = Bitmap.createBitmap(thumbnail, 0, 0,
						thumbnail.getWidth(), thumbnail.getHeight(), matrix,
						true);
				// createBitmap can return the same object, so the source is recycled only when a
				// new bitmap came back.
				if (rotated_thumbnail != thumbnail) {
					thumbnail.recycle();
					thumbnail = rotated_thumbnail;
				}
			} catch (Throwable t) {
				Log.d(TAG, "failed to rotate mThumbnail");
			}
		}

		if (thumbnail != null) {
			Log.d(TAG, "set gallery button to mThumbnail");
			updateGalleryIconToBitmap(thumbnail, null);
		} else {
			Log.d(TAG, "set gallery button to blank");
			updateGalleryIconToBlank();
		}

		long time = System.currentTimeMillis() - time_s;
		Log.d(TAG, "time to update gallery icon: " + time);
	}

	/**
	 * Restores the default image and puts back the padding read before the image changed.
	 */
	private void updateGalleryIconToBlank() {
		Log.d(TAG, "updateGalleryIconToBlank");
		ImageButton galleryButton = (ImageButton) this
				.findViewById(R.id.photo_button);
		int bottom = galleryButton.getPaddingBottom();
		int top = galleryButton.getPaddingTop();
		int right = galleryButton.getPaddingRight();
		int left = galleryButton.getPaddingLeft();
		Log.d(TAG, "padding: " + bottom);
		galleryButton.setImageBitmap(null);
		galleryButton.setImageResource(R.drawable.btn_control_photo);
		// re-apply the padding saved above
		galleryButton.setPadding(left, top, right, bottom);
		mGalleryBitmap = null;
	}

	/**
	 * Photo and video switch the holder's layout and the popup's video flag, and 3 opens the
	 * gallery. The flash button, shutter image and side bar are refreshed in every case.
	 */
	public void setCameraMode(int mode) {
		Log.d(TAG, "setCameraMode = " + mode);
		switch (mode) {
		case CAMERA_MODE_PHOTO:
			mCameraMode = CAMERA_MODE_PHOTO;
			mHolder.changeToPhotoMode();
			mHolder.getBtnPopupWidgetSetting().setVideoMode(false);
			break;
		case CAMERA_MODE_VIDEO:
			mCameraMode = CAMERA_MODE_VIDEO;
			mHolder.changeToVideoMode(false, isFrontCamera());
			mHolder.getBtnPopupWidgetSetting().setVideoMode(true);
			break;
		case 3:
			clickedGallery();
			break;
		}
		
		updateFlashBySelectedResIndex();
		updateShutterButtonBg(false);
		updateCapabilities();
	}

	/**
	 * Posted so it runs after the current event. Widgets close, the side bar is rebuilt when
	 * mNeedRefresh is set, and the controls are rotated again.
	 */
	protected void updateCapabilities() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// close any open widgets before refreshing the side bar
				mHolder.getWidgetRenderer().closeAllWidgets();
				checkSideBarCapabilities(mNeedRefresh);
				mNeedRefresh = false;
				updateInterfaceOrientation();
			}
		});
	}

	/**
	 * Rebuilds the side bar for the current camera and shows or hides its external flash entries,
	 * in their expert set when expert mode is on. Ends by closing open controls through
	 * hideMainControl(0).
	 */
	private void checkSideBarCapabilities(boolean needFresh) {
		if (mHolder.getSideBar() != null) {
			mHolder.getSideBar().checkCapabilities(this,
					(ViewGroup) findViewById(R.id.widgets_container), needFresh);
		}

		if (mHolder.getSideBar().getCameraCapabilities() != null) {
			if (isExtFlashMode()) {
				mHolder.getSideBar().getCameraCapabilities()
						.ExternalFlashShow(isExpertMode());
			} else {
				mHolder.getSideBar().getCameraCapabilities()
						.ExternalFlashHide();
			}
		}

		hideMainControl(0);
	}

	/**
	 * Resets the colour effect to "none". With true, the external flash effect is also forced to
	 * indoor. The effect lists reload on their next opening.
	 */
	private void changeEffectHScrollView(boolean isUpdateExtFlash) {
		updateEffect("none", isUpdateExtFlash);
		mNeedRefreshEffects = true;
		hideMainControl(0);
	}

	/**
	 * LOW_PROFILE dims the status and navigation bars; false restores normal system UI.
	 */
	private void setImmersiveMode(boolean on) {
		if (on) {
			getWindow()
					.getDecorView()
					.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
		} else {
			getWindow().getDecorView().setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_VISIBLE);
		}

	}

	/**
	 * Calling-app sessions keep the gallery, its background and the settings hidden and the ring
	 * pad disabled, whatever enable is.
	 */
	private void setMainViewEnable(boolean enable) {
		mHolder.getReverseButton().setEnabled(enable);
		mHolder.getPhotoButton().setEnabled(enable);
		mHolder.getSettingButton().setEnabled(enable);
		mHolder.getFlashButton().setEnabled(enable);
		mHolder.getDescribeButton().setEnabled(enable);
		mHolder.getShutterButton().setEnabled(enable);
		mHolder.getSideBarButton().setEnabled(enable);

		if (mPreview != null) {
			mPreview.setEnabled(enable);
		}
		
		if (isFromThirdApp())
		{
			mHolder.getPhotoButton().setVisibility(View.INVISIBLE);
			mHolder.getPhotoButtonBg().setVisibility(View.INVISIBLE);
			mHolder.getSettingButton().setVisibility(View.INVISIBLE);
			mHolder.getSwitchRingPad().setEnabled(false);
		}
	}

	/**
	 * Runs after delay ms. The flash button can be hidden on either camera but is shown only on
	 * the rear one. The shutter is enabled as handleTakePhoto asks, and the power control is
	 * hidden while show is true and checked again otherwise.
	 */
	private void setMainViewVisibility(final boolean show,
			final boolean handleFlashButton, final boolean handleTakePhoto,
			long delay) {
		if (mHolder == null || mHolder.getSideBarButton() == null) {
			return;
		}
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				int visibility = show ? View.VISIBLE : View.GONE;
				if (!mHolder.getSideBar().isOpen()) {
					setSideBarButtonVisibility(visibility);
				}
				mHolder.getReverseButton().setVisibility(visibility);
				mHolder.getPhotoButtonBg().setVisibility(visibility);
				mHolder.getSettingButton().setVisibility(visibility);
				if (handleFlashButton) {
					if (!show || !isFrontCamera()) {
						mHolder.getFlashButton().setVisibility(visibility);
					}
				}
				setHScrollViewButtonVisibility(visibility);
				mHolder.getShutterButton().setEnabled(handleTakePhoto);
				checkFlashPowerVisibility(!show);
				
				if (isFromThirdApp())
				{
					mHolder.getPhotoButton().setVisibility(View.INVISIBLE);
					mHolder.getPhotoButtonBg().setVisibility(View.INVISIBLE);
					mHolder.getSettingButton().setVisibility(View.INVISIBLE);
					mHolder.getSwitchRingPad().setEnabled(false);
				}
			}
		}, delay);
	}

	private void setSideBarButtonVisibility(int visibility) {
		if (mHolder == null || mHolder.getSideBarButton() == null) {
			return;
		}

		// Camera 1 always hides the button; with no camera controller it is always shown; any
		// scene mode other than "auto" hides it, whatever visibility asks for.
		if (getPreview().getCameraId() == 1) {
			mHolder.getSideBarButton().setVisibility(View.INVISIBLE);
		} else if (getPreview().getCameraController() == null) {
			mHolder.getSideBarButton().setVisibility(View.VISIBLE);
		} else {
			if (!getPreview().getSceneMode().equals("auto")) {
				mHolder.getSideBarButton().setVisibility(View.INVISIBLE);
			} else {
				mHolder.getSideBarButton().setVisibility(visibility);
			}
		}
	}

	/**
	 * The front camera hides the scroll-view buttons while an external flash is available;
	 * otherwise they take the visibility passed in.
	 */
	private void setHScrollViewButtonVisibility(int visibility) {
		if (mHolder == null) {
			return;
		}

		if (getPreview().getCameraId() == 1
				&& isExtFlashMode()) {
			mHolder.changeHScrollViewButtonVisibility(View.INVISIBLE, false);
		} else {
			mHolder.changeHScrollViewButtonVisibility(visibility, false);
		}
	}

	/**
	 * Runs once per activity: any non-empty list, a missing preview, or a camera other than 0
	 * makes it return, so later calls keep the first lists.
	 */
	protected void initFlashImagebyCamera() {
		if (!mLEDOptions.isEmpty() || !mFlashOptions.isEmpty()
				|| !mVideoLEDOptions.isEmpty() || mPreview == null
				|| mPreview.getCameraId() != 0) {
			return;
		}

		List<String> values = mPreview.getSupportedFlashValues();

		for (int i = 0; i < Preview.FlashValue.PHOTONormalFlashValue.length; i++) {
			if (isSupportedFlashValue(Preview.FlashValue.PHOTONormalFlashValue[i],
					values)) {
				FlashOption ledOption = new FlashOption(
						LED_PHOTO_IMAGE_RESOURCES[i],
						Preview.FlashValue.PHOTONormalFlashValue[i]);
				mLEDOptions.add(ledOption);
			}
		}
		
		for (int i = 0; i < Preview.FlashValue.PHOTOExternalFlashValue.length; i++) {
			if (isSupportedFlashValue(Preview.FlashValue.PHOTOExternalFlashValue[i],
					values)) {
				FlashOption fOption = new FlashOption(
						FLASH_IMAGE_RESOURCES[i],
						Preview.FlashValue.PHOTOExternalFlashValue[i]);
				mFlashOptions.add(fOption);
			}
		}
		

		for (int i = 0; i < Preview.FlashValue.VIDEOFlashValue.length; i++) {
			if (isSupportedFlashValue(Preview.FlashValue.VIDEOFlashValue[i],
					values)) {
				FlashOption videoOption = new FlashOption(
						LED_VIDEO_IMAGE_RESOURCES[i],
						Preview.FlashValue.VIDEOFlashValue[i]);
				mVideoLEDOptions.add(videoOption);
			}
		}
	}

	/**
	 * Video starts with the torch off. Photo starts at "on" when an external flash is available
	 * and at "auto" otherwise.
	 */
	private void resetFlashImageResIndex() {
		mSelectedVideoLEDRes = VIDEO_FLASH_OFF_VALUE_INDEX;
		mSelectedPhotoLEDRes = isExtFlashMode() ? PHOTO_FLASH_ON_VALUE_INDEX : PHOTO_FLASH_AUTO_VALUE_INDEX;
		updateFlashBySelectedResIndex();
	}

	/**
	 * True when modes is non-null and contains value.
	 */
	private boolean isSupportedFlashValue(String value, List<String> modes) {
		return modes != null && -1 != modes.indexOf(value);
	}

	/**
	 * Flag 1 keeps the effect lists open and flag 2 keeps the settings popup open; flags 0 and 3
	 * close both. Widgets, the side bar and the expert tip always close, and the power control is
	 * checked again.
	 */
	public void hideMainControl(int flag) {
		if (mHolder.getSideBar().mCapabilities != null
				&& mHolder.getSideBar().mCapabilities.WidgetBaseIsOpen()) {
			mHolder.getWidgetRenderer().closeAllWidgets();
			mHolder.getSideBar().mCapabilities.WidgetBaseCloseAll();
		}

		if (mHolder.getEffectScrollView().getVisibility() == View.VISIBLE
				&& flag != 1) {
			mHolder.getEffectScrollView().setVisibility(View.INVISIBLE);
		}

		if (mHolder.getExtFlashEffectScrollView().getVisibility() == View.VISIBLE
				&& flag != 1) {
			mHolder.getExtFlashEffectScrollView().setVisibility(View.INVISIBLE);
		}

		if (mHolder.getSideBar().isOpen()) {
			mHolder.getSideBar().slideClose();
			mHolder.getSideBar().setVisibility(View.INVISIBLE);
		}

		if (mHolder.getBtnPopupWidgetSetting().getVisibility() == View.VISIBLE
				&& flag != 2) {
			mHolder.getBtnPopupWidgetSetting().setVisibility(View.INVISIBLE);
		}

		// Only photo mode brings the side bar button back here.
		if (mCameraMode == CAMERA_MODE_PHOTO) {
			setSideBarButtonVisibility(View.VISIBLE);
		}
		mHolder.showExpertTip(false, 0);
		checkFlashPowerVisibility(false);
	}

	protected void setExternalFlash() {
	}

	protected void lockScreen() {
	}

	protected void updateHudFocusRingChanged(float x, float y,
			boolean showFocusRing) {
		// (0, 0) means "no position" and is replaced by the centre of the display.
		if (x == 0 && y == 0) {
			x = getWindowManager().getDefaultDisplay().getWidth() / 2;
			y = getWindowManager().getDefaultDisplay().getHeight() / 2;
		}

		if (mHolder != null && mHolder.getFocusHudRing() != null) {
			mHolder.getFocusHudRing().setPosition(x, y);
			if (showFocusRing) {
				mHolder.getFocusHudRing().startFocus();
			}
		}
	}
	
	
	/**
	 * Adds a JPEG row for the file directly when the media scanner has not reported back, or after
	 * a rewrite. Width and height come from the current picture size (0 when none), orientation
	 * from the preview's thumbnail rotation, and date_modified is in seconds. Two new-picture
	 * broadcasts follow a successful insert.
	 */
	@SuppressLint("InlinedApi")
	private void insertMediaStoreImage(File localFile,String path) {
		// A given path replaces the file path in _data; size and name come from localFile, so it
		// must be the file at that path.
		String filePath = null;
		if(path == null)
			filePath=localFile.getAbsolutePath();
		else
			filePath=path;
		Log.d(TAG, "insertMediaStoreImage= " + filePath);
		
		// Flash shots are also reported to the upload helper under the final path.
		if (bFlashWork) {
			SciflycamUpload.getInstance(getApplicationContext()).reportUserSelection(filePath,
					bFlashWork);

		}
		
		int fileWidth=mPreview.getCurrentPicSize() == null ? 0 : mPreview.getCurrentPicSize().width;
		int fileHeight=mPreview.getCurrentPicSize() == null ? 0 : mPreview.getCurrentPicSize().height;
		
		ContentValues localContentValues=new ContentValues();
		localContentValues.put("_data", filePath);
		localContentValues.put("_size", localFile.length());
		localContentValues.put("_display_name", localFile.getName());
		localContentValues.put("mime_type", "image/jpeg");
		localContentValues.put("orientation", getPreview().mThumbnailRotation);
		localContentValues.put("date_modified", System.currentTimeMillis() / 1000L);
		localContentValues.put("width", fileWidth);
		localContentValues.put("height", fileHeight);
		
		Uri imageFileUri =getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, localContentValues);
		
		Log.d(TAG, "imageFileUri = " + imageFileUri);
		if (imageFileUri != null) {
			sendBroadcast(new Intent(
					Camera.ACTION_NEW_PICTURE, imageFileUri));
			sendBroadcast(new Intent(
					"com.android.camera.NEW_PICTURE", imageFileUri));
		}
	}

	/**
	 * Video counterpart: a "video/mp4" row and one new-video broadcast.
	 */
	private void insertMediaStoreVideo(File localFile) {
		Log.d(TAG, "insertMediaStoreVideo= " + localFile.getAbsolutePath());

        ContentValues localContentValues=new ContentValues();
        localContentValues.put("_data", localFile.getAbsolutePath());
        localContentValues.put("_size", localFile.length());
        localContentValues.put("_display_name", localFile.getName());
        localContentValues.put("mime_type", "video/mp4");
        localContentValues.put("date_modified", System.currentTimeMillis() / 1000L);
        Uri imageFileUri =getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, localContentValues);

		Log.d(TAG, "imageFileUri = " + imageFileUri);
		if (imageFileUri != null) {
			sendBroadcast(new Intent(
		       			Camera.ACTION_NEW_VIDEO, imageFileUri));
		}
	}

	/**
	 * Directories are ignored. The scan runs asynchronously, and if the flag is still set when
	 * scanFile returns, the file is also inserted directly and announced by insertMediaStoreImage
	 * or insertMediaStoreVideo.
	 */
	protected void broadcastFile(File file, final boolean is_new_picture,
			final boolean is_new_video) {
		Log.d(TAG, "broadcastFile");
		if (!file.isDirectory()) {
			bFailedToScan = true; // so we know if scanner callback didn't
									// occur

			MediaScannerConnection.scanFile(this, new String[] { file
					.getAbsolutePath() }, null,
					new MediaScannerConnection.OnScanCompletedListener() {
						public void onScanCompleted(String path, Uri uri) {
							Log.d(TAG, "Scanned " + path + ":");
							Log.d(TAG, "-> uri=" + uri);
							if (is_new_picture) {
								sendBroadcast(new Intent(
										Camera.ACTION_NEW_PICTURE, uri));
								sendBroadcast(new Intent(
										"com.android.camera.NEW_PICTURE", uri));
								bFailedToScan = false;
							} else if (is_new_video) {
								sendBroadcast(new Intent(
										Camera.ACTION_NEW_VIDEO, uri));
							}
							bFailedToScan = false;
						}
					});
			if (bFailedToScan) {
				if (is_new_picture) {
					insertMediaStoreImage(file,null);
				} else if (is_new_video) {
					insertMediaStoreVideo(file);
				}
			}
		}
	}

	/**
	 * Builds a slash-separated record: "0" for device type 2 and "1" otherwise, then battery,
	 * preview brightness, and the low 16 bits of the delay timing (0x12345 gives 0x2345). Then
	 * come the optical timing value, the flash power for mDistance (light power for type 2, OTG
	 * power otherwise) and the app version. Returns null when the manager or the preview is
	 * missing.
	 */
	protected String getExifComment() {
		String verName = "";
		try {
			PackageInfo pi = getPackageManager().getPackageInfo(
					getPackageName(), 0);
			verName = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		if (mFlashManager == null || mPreview == null) {
			return null;
		}
		return mCurrentFlashDevType == 2 ? "0/"
				+ mPhonePower
				+ "/"
				+ mPreview.getPreviewY()
				+ "/"
				+ (mFlashManager.getCurrentDelayTiming() & 0x0000ffff)
				+ "/"
				+ mTimingAdjustOpticalNum
				+ "/"
				+ mFlashManager.getLightFlashPower(mDistance)
				+ "/"
				+ verName
				: "1/"
						+ mPhonePower
						+ "/"
						+ mPreview.getPreviewY()
						+ "/"
						+ (mFlashManager.getCurrentDelayTiming() & 0x0000ffff)
						+ "/"
						+ mTimingAdjustOpticalNum
						+ "/"
						+ mFlashManager.getOTGFlashPower(mDistance)
						+ "/"
						+ verName;
	}
	

	public boolean willEditPreviewImage() {
		return mBWillEditPreviewImage;
	}

	/**
	 * Rotates the picture and its thumbnail upright by the EXIF orientation, hands both to
	 * ImageEditUnit and opens ImageEditActivity with request code 1, which onActivityResult
	 * expects. Without an orientation nothing happens.
	 */
	private void editPreviewImage(Bitmap original, Bitmap thumbnail,
			String exifOrientation) {
		if (original == null || exifOrientation == null) {
			return;
		}

		int picRotation = ExifUtil.getRotationByExifOrientation(exifOrientation);
		Matrix matrix = new Matrix();
		matrix.setRotate(picRotation, (float) (original.getWidth() * 0.5),
				(float) (original.getHeight() * 0.5));

		Bitmap originalBitmap = Bitmap.createBitmap(original, 0, 0,
				original.getWidth(), original.getHeight(), matrix, true);
		
		Bitmap thumbnailBitmap = null;
		if (thumbnail != null) {
			matrix.setRotate(picRotation, (float) (thumbnail.getWidth() * 0.5),
					(float) (thumbnail.getHeight() * 0.5));
			thumbnailBitmap = Bitmap.createBitmap(thumbnail, 0, 0, thumbnail.getWidth(), thumbnail.getHeight(), matrix, true);
		}

		ImageEditUnit.getInstance().setOriginalBitmap(originalBitmap);
		ImageEditUnit.getInstance().setThumbnailBitmap(thumbnailBitmap);
		
		mBWillEditPreviewImage = true;

		Intent intent = new Intent(this, ImageEditActivity.class);
		startActivityForResult(intent, 1);
	}

	/**
	 * Rotation is the EXIF rotation plus the capture compensation, plus 90 for the front camera on
	 * one model. EXIF 90 with compensation -90 gives 0. The image stays up for reviewTime ms.
	 */
	private void showReviewImage(Bitmap image, String exifOrientation,
			int reviewTime) {
		if (image == null || exifOrientation == null || mHolder == null
				|| mHolder.getPreviewImage() == null || mPreview == null) {
			return;
		}

		mHolder.getPreviewImage().setListener(mPreviewImageListener);
		int picRotation = ExifUtil.getRotationByExifOrientation(exifOrientation);
		if (mPreview.isFrontCamera() && PhoneModel.isMx2()) {
			picRotation = (picRotation + 90) % 360;
		}
		picRotation = picRotation + mPictureTakingOrientation;
		mHolder.getPreviewImage().showReviewImage(image, picRotation, mHandler,
				reviewTime);
	}
	
	/**
	 * Shows the drawable over the preview for reviewTime ms.
	 */
	private void showEXTFlashConnectImage(Drawable drawable, int reviewTime) {
		if (drawable == null || mHolder == null
				|| mHolder.getPreviewImage() == null) {
			return;
		}

		mHolder.getPreviewImage().showEXTFlashConnectImage(drawable, mHandler,
				reviewTime);
	}

	/**
	 * An orientation of "0" is replaced, on models that need it, with one derived from the camera
	 * rotation and saved into the file. Exceptions are only printed, so mExifOrientation may keep
	 * whatever was read.
	 */
	protected void correctExifOrientation(File picFile) {
		if (picFile == null || mPreview == null) {
			return;
		}

		try {
			ExifInterface exifO = new ExifInterface(picFile.getAbsolutePath());
			mExifOrientation = exifO
					.getAttribute(ExifInterface.TAG_ORIENTATION);
			if (mExifOrientation.equals("0")) {
				int cameraRotation = mPreview.getCameraRotation();
				if (PhoneModel.needCorrectExif()) {
					if (mPreview.isFrontCamera() && PhoneModel.isMx2()) {
						cameraRotation = (cameraRotation + 180) % 360;
					}
					mExifOrientation = ExifUtil.getExifOrientationByRotation(cameraRotation);
					exifO.setAttribute(ExifInterface.TAG_ORIENTATION,
							mExifOrientation);
					exifO.saveAttributes();
				}
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Runs on a new thread and sets mPQStatus first. When the flash fired, it waits in 100 ms
	 * steps for GPUCorrectWithAutoFix's bitmap, applies the chosen colour correction (choice 0
	 * skips it) and any watermarks. It then saves over the file, or hands the picture to a calling
	 * app.
	 */
	protected void correctExternalFlashExposure(final File file,
			final int pqSelection) {
		if (file == null) {
			return;
		}
		mPQStatus = true;

		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				Bitmap correctBmp = null;
				if (bFlashWork) {
					// wait until the auto-fix result is available
					while (ImageEditUnit.getInstance().getAutoFixResultBitmap() == null) {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}

					correctBmp = ImageEditUnit.getInstance().getAutoFixResultBitmap();
					if (correctBmp == null || correctBmp.isRecycled()) {
						return;
					}

					if (mExposureCorrect != null && pqSelection != 0) {
						// The last argument is 2 for non-zero choices in the first half of the
						// table. With 9 entries, 9 / 2 + 1 = 5, so choices 1 to 4 pass 2 and
						// choices 5 to 8 pass 0.
						mExposureCorrect.whitebalance_correct(correctBmp,
								correctBmp.getWidth(), correctBmp.getHeight(),
								Constants.ExposureCorrectU[pqSelection],
								Constants.ExposureCorrectV[pqSelection],
								pqSelection < (Constants.ExposureCorrectU.length / 2 + 1)
										&& pqSelection != 0 ? 2 : 0);
					}

					boolean dealDateWatermark = CameraPreference.getBooleanValue("CAMERA_PREFRENCES_ADV",
							CameraPreference.getDateWatermarkPreferenceKey(),
							CameraPreference.DATE_WATERMARK_DEFAULT_VALUE);
					boolean dealLogoWatermark = CameraPreference.getBooleanValue("CAMERA_PREFRENCES_ADV",
							CameraPreference.getLogoWatermarkPreferenceKey(),
							CameraPreference.LOGO_WATERMARK_DEFAULT_VALUE);

					if (dealDateWatermark || dealLogoWatermark) {
						// The watermark is placed using the file's EXIF orientation, since the
						// bitmap is not rotated here.
						int degree = ExifUtil.getExifOrientation(file.getPath());
						correctBmp = ImageTools.dealWithWaterMark(getApplicationContext(), correctBmp, dealDateWatermark, dealLogoWatermark, degree);
					}
				}

				if (isFromThirdApp()) {
					handleThirdAppPicture(correctBmp, file);
				} else
					saveCorrectDataToFile(correctBmp, file, pqSelection);
			}
		};

		new Thread(runnable).start();
	}

	protected void unlockScreen() {
	}

	/**
	 * Runs on a new thread. mPQStatus is set to true first; saveCorrectDataToFile later posts
	 * PQ_STATUS with PQ_STATUS_KEY false.
	 */
	private void correctWithWaterMark(final File file, final boolean dealDateWatermark, final boolean dealLogoWatermark) {
		// The watermark is applied to the picture read from the file, and the result is saved with
		// correction choice 0.
		if (file != null) {
			mPQStatus = true;
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					Bitmap correctBmp = ImageTools.dealWithWaterMark(getApplicationContext(), file, dealDateWatermark,
							dealLogoWatermark);
					saveCorrectDataToFile(correctBmp, file, 0);
				}
			};
			new Thread(runnable).start();
		}
	}

	/**
	 * Writes the bitmap as JPEG to a sibling path ("/x/IMG_1.jpg" becomes "/x/IMG_1pq") and copies
	 * EXIF with the comment and correction data. It then deletes the original, renames the new
	 * file onto the original path and registers it. Quality comes from the preference (default
	 * "90") when the flash fired, and 60 otherwise.
	 */
	private void saveCorrectDataToFile(Bitmap correctBmp, File saveFile, int pqSelection) {
		if (correctBmp != null && saveFile != null) {
			// On this branch nothing is written and no PQ_STATUS is posted.
			if (mExposureCorrect == null) {
				Log.e(TAG, "ExposureCorrect is null, can't copy exif information");
			} else {
				// write the corrected picture to a temp file next to the original
				String old_file_path = saveFile.getAbsolutePath();
				try {
					int len = old_file_path.length() - 4;
					String new_file_path = old_file_path.substring(0, len) + "pq";
					File new_file = new File(new_file_path);
					OutputStream outputStream = new FileOutputStream(new_file);
					if (outputStream != null && !isFinishing()) {
						String quality_value = CameraPreference.getStringValue("CAMERA_PREFRENCES_ADV",
								CameraPreference.getQualityPreferenceKey(), "90");
						int image_quality = Integer.parseInt(quality_value);
						if (bFlashWork) {
							correctBmp.compress(Bitmap.CompressFormat.JPEG, image_quality, outputStream);
						} else {
							correctBmp.compress(Bitmap.CompressFormat.JPEG, 60, outputStream);
						}
						outputStream.flush();
						outputStream.close();

						// EXIF is copied from the original before that file is deleted; after the
						// delete the data would be gone.
						ExifUtil.copyExifData(saveFile, new_file, null, getExifComment(), mExposureCorrect, pqSelection);

						saveFile.delete();

						// rename the temp file to the original path
						new_file.renameTo(new File(old_file_path));

						insertMediaStoreImage(new File(old_file_path), old_file_path);
						MediaScannerConnection.scanFile(this, new String[] { old_file_path }, null,
								new MediaScannerConnection.OnScanCompletedListener() {
									public void onScanCompleted(String path, final Uri uri) {
										Log.d(TAG, "onScanCompleted===>" + uri);
									}
								});
					} else {
						Log.e(TAG, "open file fault: " + saveFile.getAbsolutePath());
					}
				} catch (IOException e1) {
					e1.printStackTrace();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				// This runs even when the write above failed, so the bitmap is always recycled and
				// PQ_STATUS is still posted.
				correctBmp.recycle();
				if (uiHandler != null) {
					Message msg = uiHandler.obtainMessage();
					msg.what = Constants.PQ_STATUS;
					Bundle data = new Bundle();
					data.putBoolean(Constants.PQ_STATUS_KEY, false);
					msg.setData(data);
					uiHandler.sendMessageDelayed(msg, 200);
				}
			}
		}
		else {
			Log.e(TAG, "saveCorrectDataToFile error, null parameters");
		}
	}

	/**
	 * True only for a flash shot when the burst setting is DefaultBurstMode1 and colour
	 * temperature handling is on.
	 */
	private boolean conditionWithExposureHandler() {
		// default is burst 1, if it is multi pic, will not do the exposure correction
		String burstValue = CameraPreference.getStringValue("CAMERA_PREFRENCES_ADV",
				CameraPreference.getBurstModePreferenceKey(), CameraPreference.DefaultBurstMode1);

		boolean colourTemperatureHandler = CameraPreference.getBooleanValue("CAMERA_PREFRENCES_ADV",
				CameraPreference.getColourTemperaturePreferenceKey(),
				CameraPreference.COLOUR_TEMPERATURE_DEFAULT_VALUE);

		return bFlashWork && burstValue.equals(CameraPreference.DefaultBurstMode1)
				&& colourTemperatureHandler;
	}

	/**
	 * Decodes the file on a new thread and runs GPUImageAutoFixFilter at strength 0.6, storing the
	 * result in ImageEditUnit, where correctExternalFlashExposure waits for it. The previous
	 * result is cleared first so an older picture's bitmap is not picked up.
	 */
	private void GPUCorrectWithAutoFix(File file) {
		if (file != null && bFlashWork) {
			ImageEditUnit.getInstance().cleanAutoFixData();
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inMutable = true;
					options.inPurgeable = true;
					String filePath = file.getAbsolutePath();
					Bitmap srcBitmap = BitmapFactory.decodeFile(filePath, options);

					if (srcBitmap != null) {
						GPUImage gpuImage = new GPUImage(getApplicationContext());
						GPUImageAutoFixFilter filter = new GPUImageAutoFixFilter(0.6f, srcBitmap);

						gpuImage.setFilter(filter);
						gpuImage.setImage(srcBitmap);
						ImageEditUnit.getInstance().setAutoFixResultBitmap(gpuImage.getBitmapWithFilterApplied());
					}
				}
			};
			new Thread(runnable).start();
		}
	}

	/**
	 * Rotates the picture upright by mExifOrientation, writes it as JPEG quality 60 to the
	 * caller's Uri, deletes the local file, sets RESULT_OK and finishes. On an I/O error the
	 * activity stays open and the file is kept. The source bitmap is recycled in both cases.
	 */
	private void handleThirdAppPicture(Bitmap srcBitmap, File file) {
		if (srcBitmap != null && file != null) {
			if (srcBitmap.isRecycled()) {
				Log.d(TAG, "handleThirdAppPicture2 bitmap already recycled!");
			} else if (getThirdAppPictureUri() == null) {
				Log.d(TAG, "handleThirdAppPicture2 the third app picture uri is null!");
			} else {
				// correct the orientation
				int picRotation = ExifUtil.getRotationByExifOrientation(mExifOrientation);
				Matrix m = new Matrix();
				m.setRotate(picRotation, srcBitmap.getWidth() * 0.5f, srcBitmap.getHeight() * 0.5f);
				Bitmap correctBitmap = Bitmap.createBitmap(srcBitmap, 0, 0, srcBitmap.getWidth(), srcBitmap.getHeight(),
						m, true);
				srcBitmap.recycle();
				OutputStream outputStream = null;
				try {
					outputStream = getContentResolver().openOutputStream(getThirdAppPictureUri());
					correctBitmap.compress(Bitmap.CompressFormat.JPEG, 60, outputStream);
					outputStream.flush();
					outputStream.close();

					file.delete();
					correctBitmap.recycle();
					setResultCodeForThirdApp(RESULT_OK);
					finish();
				} catch (IOException ex) {
					ex.printStackTrace();
					correctBitmap.recycle();
					if (outputStream != null) {
						try {
							outputStream.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		} else {
			Log.d(TAG, "handleThirdAppPicture2 null parameters!");
		}
	}

	public int getCurrentFlashDevType() {
		return mCurrentFlashDevType;
	}

	/**
	 * Takes a frame from the video and scales it to the gallery button's width when it is wider:
	 * 1920x1080 on a 160-pixel button gives 160x90. It shows the frame and then recycles the
	 * previous one. A video that throws leaves the button unchanged.
	 */
	private void updateGalleryIconToBitmap(String video_name) {
		long time_s = System.currentTimeMillis();
		Bitmap old_thumbnail = mThumbnail;

		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(video_name);
			mThumbnail = retriever.getFrameAtTime(-1);
		} catch (IllegalArgumentException ex) {
			// Assume this is a corrupt video file
		} catch (RuntimeException ex) {
			// Assume this is a corrupt video file.
		} finally {
			try {
				retriever.release();
			} catch (RuntimeException | IOException ex) {
				// Ignore failures while cleaning up.
			}
		}

		if (mThumbnail != null && mThumbnail != old_thumbnail) {
			ImageButton galleryButton = (ImageButton) findViewById(R.id.photo_button);
			int width = mThumbnail.getWidth();
			int height = mThumbnail.getHeight();
			Log.d(TAG, "    video mThumbnail size " + width + " x " + height);
			if (width > galleryButton.getWidth()) {
				float scale = galleryButton.getWidth() / (float) width;
				int new_width = Math.round(scale * width);
				int new_height = Math.round(scale * height);
				Log.d(TAG, "    scale video mThumbnail to " + new_width + " x " + new_height);
				Bitmap scaled_thumbnail = Bitmap.createScaledBitmap(mThumbnail, new_width, new_height, true);
				if (scaled_thumbnail != mThumbnail) {
					mThumbnail.recycle();
					mThumbnail = scaled_thumbnail;
				}
			}
			updateGalleryIconToBitmap(mThumbnail, null);
			if (old_thumbnail != null) {
				old_thumbnail.recycle();
			}
		}
		Log.d(TAG, "    time to create mThumbnail: " + (System.currentTimeMillis() - time_s));
	}

	/**
	 * Crops the bitmap to a rounded square, rotated by the EXIF orientation when one is given, and
	 * shows it on the gallery button. Does nothing until holder, button and preview exist.
	 */
	private void updateGalleryIconToBitmap(Bitmap bitmap, String exifOrientation) {
		Log.d(TAG, "updateGalleryIconToBitmap");
		if (mHolder == null || mHolder.getPhotoButton() == null || mPreview == null) {
			return;
		}
		int picRotation = 0;
		if (exifOrientation !=null) {
			picRotation = ExifUtil.getRotationByExifOrientation(exifOrientation);
		}
		Bitmap squareBitMap = ImageTools.getSquareRoundedCornerBitmap(bitmap, picRotation);
		mHolder.getPhotoButton().setImageBitmap(squareBitMap);
		mGalleryBitmap = squareBitMap;
	}

	public Camera getCamera() {
		return mPreview.getCamera();
	}

	public Preview getPreview() {
		return mPreview;
	}

	public List<String> getSupportedISOs() {
		return mPreview != null ? mPreview.getSupportedISOs() : null;
	}

	public void removeRunnable(Runnable run) {
		if (mHandler != null) {
			mHandler.removeCallbacks(run);
		}
	}

	public void postRunnableOnUI(Runnable run, long delay) {
		if (mHandler != null) {
			mHandler.postDelayed(run, delay);
		}
	}

	public CameraHolder getHolder() {
		return mHolder;
	}

	/**
	 * These setters apply the value to the camera only while it is open, but save the preference
	 * either way.
	 */
	public void setFlashMode(String value) {
		if (mPreview.getCamera() != null && value != null) {
			mPreview.setFlashMode(value);
		}
		if (value != null) {
			CameraPreference.setStringValue("CAMERA_PREFRENCES_MAIN",
					CameraPreference.getFlashPreferenceKey(getPreview().getCameraId()), value);

		}
	}

	public void setMuteSound(Boolean value) {
		if (mPreview.getCamera() != null) {
			mPreview.setMuteSound(value);
		}
		CameraPreference.setBooleanValue("CAMERA_PREFRENCES_ADV",
				CameraPreference.getMuteSoundPreferenceKey(), value);
	}

	public void setPhotoTimeDelay(String value) {
		if (mPreview.getCamera() != null && value != null) {
			mPreview.setPhotoTimeDelay(value);
		}
		CameraPreference.setStringValue("CAMERA_PREFRENCES_ADV",
				CameraPreference.getDelayTimerPreferenceKey(), value);
	}

	public void setBurstMode(String value) {
		if (mPreview.getCamera() != null && value != null) {
			mPreview.setBurstMode(value);
		}
		CameraPreference.setStringValue("CAMERA_PREFRENCES_ADV",
				CameraPreference.getBurstModePreferenceKey(), value);
	}

	public void setImageQuality(String value) {
		if (mPreview.getCamera() != null && value != null) {
			mPreview.setImageQuality(value);
		}
		CameraPreference.setStringValue("CAMERA_PREFRENCES_ADV",
				CameraPreference.getQualityPreferenceKey(), value);
	}

	public void setFaceDetect(Boolean value) {
		if (mPreview.getCamera() != null) {
			mPreview.setFaceDetect(value);
		}
		CameraPreference.setBooleanValue("CAMERA_PREFRENCES_ADV",
				CameraPreference.getFaceDetectionPreferenceKey(), value);
	}

	public void setFaceDetectChangeMode() {
		if (mPreview.getCamera() != null) {
			mPreview.setFaceDetect(false);
		}
	}

	/**
	 * The front camera (id 1) resets ISO, EV and white balance to auto. The colour effect is
	 * applied again on either camera.
	 */
	private void updateAuto() {
		if (mPreview != null) {
			if (getPreview().getCameraId() == 1) {
				// camera 1 gets ISO, EV and white balance reset to auto
				updateISO("auto", true);
				updateEV(0, true);
				updateWB("auto", true);
			}
			updateEffect(mPreview.getColorEffect(), false);
		}
	}

	private void lockImplicitChangeEffectBtnImage(boolean lock) {
		mLockedImplicitChangeEffectBtnImage = lock;
	}

	/**
	 * null counts as "none". With isUpdateExtFlash the external effect becomes indoor; otherwise
	 * the normal effect button follows value unless it is locked.
	 */
	private void updateEffect(String value, boolean isUpdateExtFlash) {
		if (value == null) {
			value = "none";
		}

		if (mPreview != null) {
			mPreview.setColorEffect(value);
			CameraPreference.setStringValue("CAMERA_PREFRENCES_MAIN",
					CameraPreference.getColorEffectPreferenceKey(), value);
		}

		// if isUpdateExtFlash is true, 强制更新 external flash 的 color effect btn View 为 indoor flash;
		if (isUpdateExtFlash) {
			// 强制将外置 color effect pref 设置为 indoor
			CameraPreference.setStringValue("CAMERA_PREFRENCES_MAIN",
					CameraPreference.getExternalFlashEffectPreferenceKey(), Constants.EXT_FLASH_EFFECT_INDOOR);

			if (mHolder != null) {
				mHolder.getExtFlashEffectScrollView().updateEffectBtnImage(Constants.EXT_FLASH_EFFECT_INDOOR);
			}

		} else if (mHolder != null && mHolder.getEffectScrollView() != null && !mLockedImplicitChangeEffectBtnImage) {
			mHolder.getEffectScrollView().updateEffectBtnImage(value);
		}
	}

	/**
	 * This method and the EV and white balance versions below follow one pattern: update the side
	 * bar widget when it exists, and apply the value to the camera only when needSet is true.
	 */
	private void updateISO(String value, boolean needSet) {
		if (mHolder.getSideBar().getCameraCapabilities() != null) {
			ISOWidget isoWidget = (ISOWidget) mHolder.getSideBar().getCameraCapabilities()
					.getWidgetBase(R.drawable.widget_iso);
			if (isoWidget != null) {
				isoWidget.updateUI(value);
			}
		}
		if (needSet) {
			setISO(value, true);
		}
	}

	private void updateEV(int value, boolean needSet) {
		if (mHolder.getSideBar().getCameraCapabilities() != null) {
			ExposureWidget exposureWidget = (ExposureWidget) mHolder.getSideBar().getCameraCapabilities()
					.getWidgetBase(R.drawable.widget_exposure);
			if (exposureWidget != null) {
				exposureWidget.updateUI(value);
			}
		}
		if (needSet) {
			setExposureCompensation(value + "");
		}
	}

	private void updateWB(String mode, boolean needSet) {
		if (mHolder.getSideBar().getCameraCapabilities() != null) {
			WhiteBalanceWidget whiteBalanceWidget = (WhiteBalanceWidget) mHolder.getSideBar().getCameraCapabilities()
					.getWidgetBase(R.drawable.widget_whilebalance);
			if (whiteBalanceWidget != null) {
				whiteBalanceWidget.updateUI(mode);
			}
		}
		if (needSet) {
			setWhiteBalance(mode, true);
		}
	}

	/**
	 * Derives each option index from the camera's current flash value. The photo and video indices
	 * fall back to 0 when the value is not supported or the scene is not "auto"; the external
	 * index is 0 for off and 1 otherwise. Then it shows the option for the current mode.
	 */
	private void updateFlashByFlashValue() {
		if (mPreview != null && mHolder != null) {
			if (mPreview.getCameraId() == 1) {
				updateFlashBtn(null, isFrontCamera());
			} else {
				boolean isSceneAuto = mPreview.getSceneMode().equals("auto");
				List<String> values = mPreview.getSupportedFlashValues();
				List<String> photoSupport = new ArrayList<String>();
				List<String> photoExternalSupport = new ArrayList<String>();
				List<String> videoSupport = new ArrayList<String>();
				for (int i = 0; i < Preview.FlashValue.PHOTONormalFlashValue.length; i++) {
					if (isSupportedFlashValue(Preview.FlashValue.PHOTONormalFlashValue[i], values)) {
						photoSupport.add(Preview.FlashValue.PHOTONormalFlashValue[i]);
					}
				}
				for (int i = 0; i < Preview.FlashValue.PHOTOExternalFlashValue.length; i++) {
					if (isSupportedFlashValue(Preview.FlashValue.PHOTOExternalFlashValue[i], values)) {
						photoExternalSupport.add(Preview.FlashValue.PHOTOExternalFlashValue[i]);
					}
				}
				for (int i = 0; i < Preview.FlashValue.VIDEOFlashValue.length; i++) {
					if (isSupportedFlashValue(Preview.FlashValue.VIDEOFlashValue[i], values)) {
						videoSupport.add(Preview.FlashValue.VIDEOFlashValue[i]);
					}
				}

				int photoFlashModeIndex = photoSupport.indexOf(mPreview.getFlashValue());
				int photoExternalflashModeIndex = photoExternalSupport.indexOf(mPreview.getFlashValue());
				int videoFlashModeIndex = videoSupport.indexOf(mPreview.getFlashValue());
				if (photoFlashModeIndex < 0 || !isSceneAuto)
					photoFlashModeIndex = 0;
				if (videoFlashModeIndex < 0 || !isSceneAuto)
					videoFlashModeIndex = 0;

				if (getExternalFlashMode() == FlashMode.FLASH_OFF)
					photoExternalflashModeIndex = 0;
				else if (getExternalFlashMode() == FlashMode.FLASH_ON_EX_OPEN)
					photoExternalflashModeIndex = 1;

				if (mCameraMode == CAMERA_MODE_PHOTO) {
					if (isExtFlashMode() && !mFlashOptions.isEmpty()) {
						mSelectedPhotoLEDRes = photoExternalflashModeIndex;
						updateFlashBtn(mFlashOptions.get(photoExternalflashModeIndex), isFrontCamera());
					} else {
						if (!mLEDOptions.isEmpty()) {
							mSelectedPhotoLEDRes = photoFlashModeIndex;
							updateFlashBtn(mLEDOptions.get(photoFlashModeIndex), isFrontCamera());
						}
					}
				} else if (mCameraMode == CAMERA_MODE_VIDEO) {
					if (!mVideoLEDOptions.isEmpty()) {
						mSelectedVideoLEDRes = videoFlashModeIndex;
						updateFlashBtn(mVideoLEDOptions.get(videoFlashModeIndex), isFrontCamera());
					}
				}
			}
		}
	}

	/**
	 * Hides the power control first, then shows the selected option for the current mode on camera
	 * 0, or a button without an image on other cameras. Showing an option also applies its flash
	 * value through updateFlashBtn.
	 */
	private void updateFlashBySelectedResIndex() {
		if (mPreview != null && mHolder != null) {
			checkFlashPowerVisibility(true);

			if (mPreview.getCameraId() != 0) {
				updateFlashBtn(null, isFrontCamera());
			} else {
				if (mCameraMode == CAMERA_MODE_VIDEO) {
					if (!mVideoLEDOptions.isEmpty()) {
						updateFlashBtn(mVideoLEDOptions.get(mSelectedVideoLEDRes), isFrontCamera());
					}
				} else if (mCameraMode == CAMERA_MODE_PHOTO) {
					if (isExtFlashMode() && !mFlashOptions.isEmpty()) {
						if (mSelectedPhotoLEDRes < mFlashOptions.size()) {
							updateFlashBtn(mFlashOptions.get(mSelectedPhotoLEDRes), isFrontCamera());
						}
					} else {
						if (!mLEDOptions.isEmpty()) {
							updateFlashBtn(mLEDOptions.get(mSelectedPhotoLEDRes), isFrontCamera());
						}
					}
				}
			}
		}
	}

	/**
	 * A null option shows the button without an image (-1). Otherwise the image is shown, with the
	 * external-flash flag true only for the "open" image; then the value goes to setFlashMode and
	 * the power control is checked again.
	 */
	private void updateFlashBtn(FlashOption fopt, boolean isFrontCamera) {
		if (fopt == null) {
			// no flash option: show the button without a flash image
			mHolder.updateFlashBtnImage(-1, isFrontCamera, false);
		} else {
			int resID = fopt.getImageRes();
			String flashValue = fopt.getValue();

			if (resID == FLASH_IMAGE_RESOURCES[1]) {
				mHolder.updateFlashBtnImage(resID, isFrontCamera, true);// 开启外置闪光灯
			} else {
				mHolder.updateFlashBtnImage(resID, isFrontCamera, false);
			}

			setFlashMode(flashValue);
			checkFlashPowerVisibility(false);
		}
	}

    public void setFocusMode(String newMode) {
        mPreview.setFocusMode(newMode);
    }

    /**
     * The preference is saved even when newEffect is null.
     */
    public void setColorEffect(String newEffect, int resId) {
        if (mPreview.getCamera() != null) {
            if (newEffect != null) {
                mPreview.setColorEffect(newEffect);
            }
        }
        CameraPreference.setStringValue("CAMERA_PREFRENCES_MAIN",
                CameraPreference.getColorEffectPreferenceKey(), newEffect);
        if (mHolder == null || mHolder.getEffectScrollView() == null) {
            return;
        }
        mHolder.updateEffectBtnImage(resId);
        mHolder.getEffectScrollView().updateSelectedItem();
    }

    public void setExtFlashEffect(String newEffect, int resId) {
        // A null effect or a resId of -1 changes nothing.
        if (newEffect == null || -1 == resId) {
            return;
        }
        // The expert effect only opens CAM_DIALOG_ENTER_EXPERT_MODE and saves nothing. Any other effect resets ISO to
        // auto and saves both values.
        if (newEffect.equalsIgnoreCase(Constants.EXT_FLASH_EFFECT_EXPERT)) {
            showCamDialog(CAM_DIALOG_ENTER_EXPERT_MODE);
        } else {
            setISO("auto", true);
            CameraPreference.setStringValue("CAMERA_PREFRENCES_MAIN",
                    CameraPreference.getExternalFlashEffectPreferenceKey(), newEffect);
            if (mHolder == null || mHolder.getExtFlashEffectScrollView() == null) {
                return;
            }
            mHolder.updateEffectBtnImage(resId);
            mHolder.getExtFlashEffectScrollView().updateSelectedItem();
        }
    }

    public void setExposureCompensation(String value) {
        if (mPreview == null || value == null) {
            return;
        }
        mPreview.setExposureCompensation(value);
        CameraPreference.setStringValue("CAMERA_PREFRENCES_MAIN",
                CameraPreference.getExposurePreferenceKey(), value);
    }

    /**
     * Applies the ISO, reads it back and, on a mismatch, applies it once more. Models matched by
     * PhoneModel.isS5() then wait 300 ms on the calling thread. The preference is saved only with
     * notifyChanged, so temporary flash-time settings leave it untouched.
     */
    public void setISO(String iso, boolean notifyChanged) {
        if (mPreview == null || iso == null) {
            return;
        }
        mPreview.setISO(iso);

        if (!mPreview.getISO().equals(iso)) {
            if (PhoneModel.isS5()) {
                try {
                    mPreview.setISO(iso);
                    Thread.sleep(300);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                mPreview.setISO(iso);
            }
        }
        if (notifyChanged) {
            CameraPreference.setStringValue("CAMERA_PREFRENCES_MAIN",
                    CameraPreference.getISOPreferenceKey(), iso);
        }
    }

    public void setWhiteBalance(String whiteBalance, boolean notifyChanged) {
        if (mPreview == null || whiteBalance == null) {
            return;
        }
        mPreview.setWhiteBalance(whiteBalance, true);
        if (notifyChanged) {
            CameraPreference.setStringValue("CAMERA_PREFRENCES_MAIN",
                    CameraPreference.getWhiteBalancePreferenceKey(), whiteBalance);
        }
    }

    public void setMeteringMode(String meteringMode) {
        if (mPreview == null || meteringMode == null) {
            return;
        }
        mPreview.setMeteringMode(meteringMode);
    }

    public void setAntibanding(String antibanding) {
        if (mPreview == null || antibanding == null) {
            return;
        }
        mPreview.setAntibanding(antibanding);
    }

    /**
     * Update the value of adjust timing. Call when the resolution changes.
     */
    public void updateAdjustTimingValue() {
        // get current camera resolution and its adjust timing value
        String resolution = CameraPreference.getStringValue("CAMERA_PREFRENCES_ADV",
                CameraPreference.getResolutionPreferenceKey(getPreview().getCameraId()),
                CameraPreference.IMAGE_SCALE_DEFAULT);
        // Reads the adjust value stored for the current resolution, 0 when none is stored. OTG
        // takes the low byte and optical the clamped value: 300 gives 44 and 11, -5 gives -5 and
        // -5, and 200 gives -56 and 11. Also sets mNeedRefresh.
        int value = CameraPreference.getIntValue("CAMERA_PREFRENCES_ADV",
                CameraPreference.getExternalFlashAdjustKey(resolution), 0);
        // report the resolution in use
        if (resolution != null) {
            SciflycamUpload.getInstance(getApplicationContext()).updataAdjusttimingResolution(resolution);
        }
        mNeedRefresh = true;
        // keep the adjust timing value, the optical one clamped to [-11, 11]
        try {
            mTimingAdjustOTGNum = intChangeByte(value);
            if (value > 11) {
                value = 11;
            }
            if (value < -11) {
                value = -11;
            }
            mTimingAdjustOpticalNum = (short) value;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The directory part of the path must be the same length as the folder, and the path must
     * contain the folder. With folder "/sdcard/DCIM/Cam", "/sdcard/DCIM/Cam/a.jpg" matches and
     * "/sdcard/DCIM/Cam/sub/a.jpg" does not. A null path gives false.
     */
    private boolean isCustomPathFile(String filePath, String sPath) {
        String fileNamePath;
        if (filePath != null) {
            // directory part of the file path
            fileNamePath = filePath.substring(0, filePath.lastIndexOf("/"));
        } else {
            return false;
        }
        Log.d(TAG, "fileName====>" + filePath);
        Log.d(TAG, "CustomPath====>" + sPath);
        if (fileNamePath.length() != sPath.length()) {
            return false;
        } else {
            return filePath.contains(sPath);
        }
    }

    /**
     * Queries newest first and returns the first row inside the app folder. Column positions
     * follow the projection: images have DATA at 3 and ORIENTATION at 2; videos have DATA at 2 and
     * no orientation, so 0 is used. Returns null when nothing matches.
     */
    private Media getLatestMedia(boolean video) {
        Uri baseUri = video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String[] projection;
        if (video) {
            projection = new String[] {
                    MediaStore.Video.VideoColumns._ID, MediaStore.Video.VideoColumns.DATE_TAKEN,
                    MediaStore.Images.ImageColumns.DATA
            };
        } else {
            projection = new String[] {
                    MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.DATE_TAKEN,
                    MediaStore.Images.ImageColumns.ORIENTATION, MediaStore.Images.ImageColumns.DATA
            };
        }
        String selection = video ? "" : "mime_type='image/jpeg'";
        String order = video ? "datetaken DESC,_id DESC" : "datetaken DESC,_id DESC";
        Cursor cursor = null;
        String path = null;
        long id;
        long dateTaken;
        int orientation;
        Media media = null;
        try {
            cursor = getContentResolver().query(baseUri, projection, selection, null, order);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    if (video) {
                        path = cursor.getString(2);
                    } else {
                        path = cursor.getString(3);
                    }

                    if (isCustomPathFile(path, ImageTools.getImageFolder().getAbsolutePath())) {
                        // Get the media information from the cursor.
                        id = cursor.getLong(0);
                        dateTaken = cursor.getLong(1);
                        orientation = !video ? cursor.getInt(2) : 0;
                        Uri uri = ContentUris.withAppendedId(baseUri, id);
                        Log.d(TAG, "found most recent uri for " + (video ? "video" : "images") + ": "
                                + uri + "===>" + path);
                        media = new Media(id, video, uri, dateTaken, orientation);
                        return media;
                    }
                    cursor.moveToNext();
                } while (!cursor.isAfterLast());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return media;
    }

    private Media getLatestMedia(final int mode) {
        Media imageMedia = null;
        Media videoMedia = null;
        // Video mode looks for video first and falls back to images. Every other mode does the
        // reverse. The second kind is queried only when the first finds nothing.
        if (mode == CAMERA_MODE_VIDEO) {
            videoMedia = getLatestMedia(true);
            if (videoMedia == null) {
                imageMedia = getLatestMedia(false);
            }
        } else {
            imageMedia = getLatestMedia(false);
            // If no image available, use the video thumbnail
            if (imageMedia == null) {
                videoMedia = getLatestMedia(true);
            }
        }
        Media media = null;
        if (imageMedia != null && videoMedia == null) {
            // Have image
            Log.d(TAG, "only found images");
            media = imageMedia;
        } else if (imageMedia == null && videoMedia != null) {
            // Have video
            Log.d(TAG, "only found videos");
            media = videoMedia;
        } else if (imageMedia != null && videoMedia != null) {
            // Have both
            Log.d(TAG, "found images and videos");
            Log.d(TAG, "latest image date: " + imageMedia.date);
            Log.d(TAG, "latest video date: " + videoMedia.date);
            // When both kinds are present, the image wins a tie on date.
            if (imageMedia.date >= videoMedia.date) {
                Log.d(TAG, "latest image is newer");
                media = imageMedia;
            } else {
                Log.d(TAG, "latest video is newer");
                media = videoMedia;
            }
        }
        return media;
    }

    /* This class is constructed from the media store ContentProvider.
     * Each media is uniquely identified by its uri, no matter whether it is
     * video or image. It provides the basic information of media files, such
     * as date, orientation and so on.
     */
    class Media {
        /**
         * One media row: id, kind, content Uri, date taken and, for images, orientation in
         * degrees.
         */
        public long id;
        public boolean video;
        public Uri uri;
        public long date;
        public int orientation;

        Media(long id, boolean video, Uri uri, long lDate, int orientation) {
            this.id = id;
            this.video = video;
            this.uri = uri;
            this.date = lDate;
            this.orientation = orientation;
        }
    }

    /**
     * Passes the camera id, video sizes and picture size labels, plus the flash sizes for the rear
     * camera when a flash is available and they are known.
     */
    public void startSetting() {
        Intent intent = new Intent(CameraActivity.this, CameraSettingActivity.class);
        intent.putExtra(Constants.CAMERA_ID, getPreview().getCameraId());
        intent.putStringArrayListExtra(Constants.VIDEO_SIZE, getPreview().getVideoSizes());

        // external flash picture sizes, rear camera only
        if (isExtFlashMode() && !isFrontCamera() && !mEXTFlashPictureSizes.isEmpty()) {
            intent.putStringArrayListExtra(Constants.EXT_FLASH_PICTURE_SIZE, mEXTFlashPictureSizes);
        }
        intent.putStringArrayListExtra(Constants.PICTURE_SIZE, mPictureSize);
        startActivity(intent);
    }

    public void startAboutUS() {
        Intent intentAboutUS = new Intent(CameraActivity.this, AboutUSActivity.class);
        intentAboutUS.putExtra(Constants.CAMERA_ID, isFrontCamera());
        intentAboutUS.putStringArrayListExtra(Constants.PICTURE_SIZE, mPictureSize);
        intentAboutUS.putStringArrayListExtra(Constants.SUPPORT_ISO,
                (ArrayList<String>) (getPreview().getSupportedISOs()));
        startActivity(intentAboutUS);
    }

    /**
     * When the volume keys are set to take photos, key down is consumed so the volume does not
     * change; the photo is taken on key up.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            String volumeKeysPreferenceKey = CameraPreference.getStringValue("CAMERA_PREFRENCES_ADV",
                    CameraPreference.getVolumeKeysPreferenceKey(), CameraPreference.VOLUME_KEY_FUNCTION_DEFAULT_VAULE);
            if ("volume_key_function_take_photo".equals(volumeKeysPreferenceKey)) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Each back press closes one thing, in order: popup, effect list, side bar, review image.
     * Otherwise the first press starts a 2000 ms window and a second press inside it finishes. If
     * a flash is available it shuts down the optical flash, and it sets a cancel result for a
     * calling app.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mHolder.getBtnPopupWidgetSetting().getVisibility() == View.VISIBLE) {
                hideMainControl(0);
                return true;
            } else if (mHolder.getEffectScrollView().getVisibility() == View.VISIBLE) {
                hideMainControl(0);
                return true;
            } else if (mHolder.getSideBar().getVisibility() == View.VISIBLE) {
                hideMainControl(0);
                return true;
            } else if (mHolder != null && mHolder.getPreviewImage() != null
                    && mHolder.getPreviewImage().getVisibility() == View.VISIBLE) {
                mHolder.getPreviewImage().cancelByUser();
                return true;
            } else {
                if (mClickAgain) {
                    if (isExtFlashMode()) {
                        mFlashManager.shutDownOPFlash();
                    }
                    setResultCodeForThirdApp(RESULT_CANCELED);
                    finish();
                } else {
                    mClickAgain = true;
                    showToast(R.string.click_exit, Toast.LENGTH_SHORT);
                    if (null != mHandler) {
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mClickAgain = false;
                            }
                        }, mClickBackDelay);
                    }
                }
                return true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            String volumeKeysPreferenceKey = CameraPreference.getStringValue("CAMERA_PREFRENCES_ADV",
                    CameraPreference.getVolumeKeysPreferenceKey(), CameraPreference.VOLUME_KEY_FUNCTION_DEFAULT_VAULE);
            if ("volume_key_function_take_photo".equals(volumeKeysPreferenceKey)) {
                if (mHolder != null && mHolder.getShutterButton().getVisibility() != View.GONE) {
                    clickedTakePhoto();
                }
                return true;
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Stores the power level and updates its label.
     */
    public void seekCircleChange(int value) {
        mDistance = (short) value;
        mHolder.updateFlashPowerText(value);
    }

    public void updateFlashParameter() {
        // Type 2 shows CAM_DIALOG_WORK_DISTANCE_CHANGE until optical setup has been requested. Other types refresh power
        // and timing directly.
        if (mCurrentFlashDevType == 2) {
            // not setup yet
            if (!mNeedOPFlashSetup) {
                showCamDialog(CAM_DIALOG_WORK_DISTANCE_CHANGE);
            }
        } else {
            if (null != mHolder) {
                mHolder.updateFlashPowerAndAdjustTiming(true);
            }
        }
    }
    /**
     * In sideways layouts the power control shifts by half the difference of its sides, moved back
     * by the side bar button width. A 300x100 layout with an 80-pixel button moves x by -20 and y
     * by 100.
     */
    private void setFlashPowerRotation(float orientation) {
        int rotation = Math.abs((int) orientation);
        if (0 == powerLayoutWidth || 0 == powerLayoutheight || 0 == slideButtonWidth) {
            powerLayoutWidth = mHolder.getFlashPowerLayout().getWidth();
            powerLayoutheight = mHolder.getFlashPowerLayout().getHeight();
            slideButtonWidth = mHolder.getSideBarButton().getWidth();
        }
        int sideWidth = Math.abs((powerLayoutWidth - powerLayoutheight) / 2);
        switch (rotation / 90) {
            case 1:
                /* Landscape rotate 90 */
            case 3:
                /* Landscape rotate 270 */
                mHolder.getFlashPowerLayout().animate().translationX(-sideWidth + slideButtonWidth)
                        .setDuration(200).setInterpolator(new DecelerateInterpolator()).start();
                mHolder.getFlashPowerLayout().animate().translationY(sideWidth).setDuration(200)
                        .setInterpolator(new DecelerateInterpolator()).start();
                break;
            case 0:
                /* Portrait rotate 0 */
            case 2:
                /* Portrait rotate 180 */
            case 4:
                /* rotate 360 */
                mHolder.getFlashPowerLayout().animate().translationX(0).setDuration(200)
                        .setInterpolator(new DecelerateInterpolator()).start();
                mHolder.getFlashPowerLayout().animate().translationY(0).setDuration(200)
                        .setInterpolator(new DecelerateInterpolator()).start();
                break;
            default:
                break;
        }
    }

    private void setFlashPowerVisibility(int visibility) {
        mHolder.getFlashPower().setVisibility(visibility);
        mHolder.getFlashTextView().setVisibility(visibility);
        setFlashPowerRotation(mOrientationCompensation);
    }

    /**
     * true always hides the power control. false shows it only when
     * checkFlashPowerVisibleCondition holds, then loads the saved power for the device type (48
     * for type 0, 65 otherwise) into mDistance and the control.
     */
    private void checkFlashPowerVisibility(boolean enable) {
        if (enable) {
            setFlashPowerVisibility(View.INVISIBLE);
        } else {
            if (checkFlashPowerVisibleCondition()) {
                setFlashPowerVisibility(View.VISIBLE);
                // set flash power
                final int defaultPowerNum = mCurrentFlashDevType == 0 ? 48 : 65;
                int value = CameraPreference.getIntValue("CAMERA_PREFRENCES_ADV",
                        CameraPreference.getExternalFlashPowerKey(mCurrentFlashDevType), defaultPowerNum);
                try {
                    mDistance = (short) value;
                    mHolder.getFlashPower().setProgressNum(mDistance);
                    seekCircleChange(mDistance);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                setFlashPowerVisibility(View.INVISIBLE);
            }

        }
    }

    private void updateFlashPowerSeekbarByFlashType(int currentDeviceType) {
        if (null != mHolder) {
            mHolder.updateFlashPowerSeekbarByFlashType(currentDeviceType);
        }
    }

    private boolean checkFlashPowerVisibleCondition() {
        // The power control shows only with the external flash on, the popup hidden, the side bar
        // closed and photo mode.
        return getExternalFlashMode() == FlashMode.FLASH_ON_EX_OPEN && isExtFlashMode()
                && mHolder.getBtnPopupWidgetSetting().getVisibility() == View.INVISIBLE && !mHolder.getSideBar().isOpen()
                && CAMERA_MODE_PHOTO == mCameraMode;
    }

    protected void closeFlashDevice() {
        if (null != mFlashManager) {
            mFlashManager.close();
        }
        // UPDATA_DISCONNECT_FLASH_UI is sent even when there is no flash manager.
        uiHandler.sendEmptyMessage(Constants.UPDATA_DISCONNECT_FLASH_UI);
    }

    public boolean needSetupOnCurrentMode() {
        // Only photo mode on the rear camera with phase 0 needs setup.
        if (CAMERA_MODE_PHOTO != mCameraMode || null == mPreview) {
            return false;
        }
        if (isFrontCamera() || !mPreview.isPhaseEq(0)) {
            return false;
        } else {
            return true;
        }
    }

    public void setOpticalCommunication(boolean enable) {
        // The choice is saved first, so getOpticalCommunication reports it before any dialog
        // appears. false closes the device.
        CameraPreference.setBooleanValue("CAMERA_PREFRENCES_MAIN",
                CameraPreference.getOpticalCommunicationKey(), enable);
        // The device type is forced to 2 before choosing a dialog. CAM_DIALOG_SELECT_PHONE_INFO
        // means the device is unsupported, CAM_DIALOG_DATA_MATCH means it is not matched yet, and
        // CAM_DIALOG_ASK_SETUP_OPFLASH is shown otherwise.
        mNeedOPFlashSetup = enable;
        if (mNeedOPFlashSetup) {
            mCurrentFlashDevType = 2;
            if (null != mFlashManager) {
                mFlashManager.open();
            }
            if (!mFlashManager.isSupportDevice()) {
                showCamDialog(CAM_DIALOG_SELECT_PHONE_INFO);
            } else if (!CameraPreference.getBooleanValue("CAMERA_PREFRENCES_ADV",
                    CameraPreference.getExternalFlashMatchKey(), false)) {
                showCamDialog(CAM_DIALOG_DATA_MATCH);
            } else {
                showCamDialog(CAM_DIALOG_ASK_SETUP_OPFLASH);
            }
        } else {
            closeFlashDevice();
        }
    }

    public boolean getOpticalCommunication() {
        return CameraPreference.getBooleanValue("CAMERA_PREFRENCES_MAIN",
                CameraPreference.getOpticalCommunicationKey(), false);
    }

    /**
     * Allowed only for device types other than 0 and 1, including -1, on the rear camera; the
     * manager then gets the camera. Otherwise the setting is turned off and its popup closed. The
     * popup is refreshed in both cases.
     */
    public void enableOpticalCommunication(boolean enable) {
        if (enable && mCurrentFlashDevType != 0 && mCurrentFlashDevType != 1 && !isFrontCamera()) {
            CameraPreference.setBooleanValue("CAMERA_PREFRENCES_MAIN",
                    CameraPreference.getOpticalCommunicationEnableKey(), enable);
            if (null != mFlashManager && null != mPreview) {
                mFlashManager.setCamera(mPreview.getCamera());
            }
        } else {
            CameraPreference.setBooleanValue("CAMERA_PREFRENCES_MAIN",
                    CameraPreference.getOpticalCommunicationEnableKey(), false);
            mHolder.closeSettingPopupViewDialog();
        }
        mHolder.refreshSettingPopupView();
    }

    /**
     * true starts the manager's setup timer and shows the setup view; false hides the view and
     * stops the timer.
     */
    private void enableOpFlashSetup(boolean enable) {
        if (enable) {
            if (null != mFlashManager) {
                mFlashManager.setupOPFlashTimer();
            }
            mHolder.getOpSetupView().setVisibility(View.VISIBLE);
        } else {
            mHolder.getOpSetupView().setVisibility(View.GONE);
            if (null != mFlashManager) {
                mFlashManager.closeOPFlashTimer();
            }
        }
    }

    /**
     * Disables the controls during setup and forces type 2. When setup is pending and the camera
     * is open, it sends the parameters and applies them 10 ms later.
     */
    public void setupOpFlashBegin() {
        setMainViewEnable(false);
        mCurrentFlashDevType = 2;
        if (null != mFlashManager && mNeedOPFlashSetup && null != mPreview && null != mPreview.getCamera()) {
            mFlashManager.setCamera(mPreview.getCamera());
            mFlashManager.setupFlashParameter();
            // apply the flash parameters after a short delay
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateOpFlashParameter();
                    updateUseFlashTime();
                }
            }, 10);
        }
    }

    /**
     * Enables the controls again. The finish dialog asks for confirmation only for type 2.
     */
    public void setupOpFlashFinish() {
        setMainViewEnable(true);
        if (mCurrentFlashDevType == 2) {
            showCamDialog(CAM_DIALOG_OPFLASH_SETUP_FINISH);
        }
    }

    /**
     * Reloads mDistance from the saved power (48 for type 0, 65 otherwise). Returns false only
     * when type 2's parameters are rejected.
     */
    public boolean updateOpFlashParameter() {
        final int defaultPowerNum = mCurrentFlashDevType == 0 ? 48 : 65;
        int value = CameraPreference.getIntValue("CAMERA_PREFRENCES_ADV",
                CameraPreference.getExternalFlashPowerKey(mCurrentFlashDevType), defaultPowerNum);
        mDistance = (short) value;
        if ((mCurrentFlashDevType == 2) && !setOpticalFlashParameter()) {
            showToast(R.string.op_flash_set_failed, Toast.LENGTH_LONG);
            return false;
        } else {
            return true;
        }
    }

    public void longClickFlashButton() {

    }

    /**
     * Flag 3 closes every open control, the same as flag 0.
     */
    public void clickFlashButton() {
        onFlashButtonClick();
        hideMainControl(3);
    }

    /**
     * Covers the preview, closes popups and disables the controls, then switches camera on the
     * next main-loop turn.
     */
    public void clickReverseButton() {
        if (null != mHolder) {
            mHolder.getBlackCloth().setVisibility(View.VISIBLE);
        }
        hideMainControl(3);
        setMainViewEnable(false);
        mNeedRefresh = true;
        mNeedRefreshEffects = true;

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // On failure the cover is removed here. On success it is not touched here, and
                // SWITCH_CAMERA_END follows after 800 ms on S5 or 400 ms otherwise.
                if (!clickedSwitchCamera()) {
                    if (null != mHolder) {
                        mHolder.getBlackCloth().setVisibility(View.GONE);
                    }
                } else {
                    updateFlashBySelectedResIndex();
                    updateAuto();
                    setSideBarButtonVisibility(View.VISIBLE);
                    setHScrollViewButtonVisibility(View.VISIBLE);
                    uiHandler.sendEmptyMessageDelayed(Constants.SWITCH_CAMERA_END, PhoneModel.isS5() ? 800 : 400);
                }
            }
        });
    }

    /**
     * Opens the side bar. It rebuilds the bar if needed, syncs the widgets with the saved white
     * balance and ISO and the current EV, and hides the side bar button. It then restores hidden
     * widgets or slides the bar open.
     */
    public void clickSlideButton() {
        checkSideBarCapabilities(mNeedRefresh);
        mNeedRefresh = false;
        updateWB(CameraPreference.getStringValue("CAMERA_PREFRENCES_MAIN",
                CameraPreference.getWhiteBalancePreferenceKey(), "auto"), false);
        updateISO(
                CameraPreference.getStringValue("CAMERA_PREFRENCES_MAIN",
                        CameraPreference.getISOPreferenceKey(), "auto"), false);
        updateEV(mPreview.getExposureCompensation(), false);
        setSideBarButtonVisibility(View.INVISIBLE);
        mHolder.getSideBar().setVisibility(View.VISIBLE);
        if (mHolder.getWidgetRenderer().isHidden() && mHolder.getWidgetRenderer().getWidgetsCount() > 0) {
            mHolder.getWidgetRenderer().restoreWidgets();
        } else {
            mHolder.getSideBar().slideOpen();
            mHolder.getWidgetRenderer().notifySidebarSlideOpen();
        }
        checkFlashPowerVisibility(false);
    }

  private class CameraOrientationEventListener extends OrientationEventListener
  {
    public CameraOrientationEventListener(Context context)
    {
      super(context);
    }

    /**
     * Adds the display rotation to the device orientation and swaps 90 with 270. For example,
     * device 90 on display 0 gives 90, which becomes 270; from a current 0 that is 270 away, so it
     * becomes -90. The UI is rotated only when the value changes.
     */
    public void onOrientationChanged(int orientation)
    {
      // ORIENTATION_UNKNOWN is reported when the device lies flat.
      // Keeping the last orientation avoids spinning the interface.
      if (orientation == ORIENTATION_UNKNOWN)
        return;
      mOrientation = Util.roundOrientation(orientation, mOrientation);
      int rotation = getWindowManager().getDefaultDisplay().getRotation();
      Util.getDisplayRotation(CameraActivity.this);
      int degrees = 0;
      switch (rotation)
      {
      case Surface.ROTATION_0:
        degrees = 0;
        break;
      case Surface.ROTATION_90:
        degrees = 90;
        break;
      case Surface.ROTATION_180:
        degrees = 180;
        break;
      case Surface.ROTATION_270:
        degrees = 270;
        break;
      default:
        break;
      }
      int orientationCompensation;
      if (mOrientation + degrees >= 360)
        orientationCompensation = mOrientation + degrees - 360;
      else
        orientationCompensation = mOrientation + degrees;
      // swap the two landscape orientations
      if (orientationCompensation == 90)
        orientationCompensation += 180;
      else if (orientationCompensation == 270)
        orientationCompensation -= 180;
      if (orientationCompensation - mOrientationCompensation >= 270.0F)
        orientationCompensation -= 360;
      if (mOrientationCompensation != orientationCompensation)
      {
        mOrientationCompensation = orientationCompensation;
        updateInterfaceOrientation();
        if (mPreview != null)
          mPreview.onOrientationChanged(orientation);
      }
    }
  }

  /**
   * Toggles the effect list that matches the flash state and hides the other one. Flag 1 then
   * keeps that list open while other controls close.
   */
  public void clickDescribeButton()
  {
    if ((mHolder != null) && (mHolder.getEffectScrollView() != null) && (mHolder.getExtFlashEffectScrollView() != null))
    {
      if (isExtFlashMode())
      {
        mHolder.getExtFlashEffectScrollView().initWithSupportedValues(mNeedRefreshEffects);
        mHolder.getEffectScrollView().setVisibility(View.INVISIBLE);
        // toggle between visible and invisible
        int visibility = mHolder.getExtFlashEffectScrollView().getVisibility() != View.VISIBLE ? View.VISIBLE : View.INVISIBLE;
        mHolder.getExtFlashEffectScrollView().setVisibility(visibility);
        mHolder.getExtFlashEffectScrollView().onOrientationChanged(mOrientationCompensation);
      }
      else
      {
        mHolder.getEffectScrollView().initWithSupportedValues(mNeedRefreshEffects);
        mHolder.getExtFlashEffectScrollView().setVisibility(View.INVISIBLE);
        // toggle between visible and invisible
        int visibility = mHolder.getEffectScrollView().getVisibility() != View.VISIBLE ? View.VISIBLE : View.INVISIBLE;
        mHolder.getEffectScrollView().setVisibility(visibility);
        mHolder.getEffectScrollView().onOrientationChanged(mOrientationCompensation);
      }
      mNeedRefreshEffects = false;
      hideMainControl(1);
    }
  }

  public void clickPhotoButton()
  {
    hideMainControl(0);
    clickedGallery();
  }

  /**
   * Flag 2 keeps open the popup this click just opened.
   */
  public void clickSettingButton()
  {
    mHolder.clickSettingBtn(mOrientationCompensation);
    hideMainControl(2);
    checkFlashPowerVisibility(false);
  }

  public void clickExpertButton()
  {
    hideMainControl(0);
    clickDescribeButton();
  }

  /**
   * Returns only the low byte: 300 gives 44, 200 gives -56 and -5 gives -5.
   */
  private byte intChangeByte(int data)
  {
    byte[] bytes = { (byte)(data & 0xff), (byte)((0xff00 & data) >> 8), (byte)((0xff0000 & data) >> 16), (byte)((~0xffffff & data) >> 24) };
    return bytes[0];
  }

  /**
   * Camera id 1 counts as the front camera; without a preview this is false.
   */
  private boolean isFrontCamera()
  {
    return (mPreview != null) && (mPreview.getCameraId() == 1);
  }

  /**
   * Uses availability as the manager reports it.
   */
  public boolean isExtFlashMode()
  {
    return (mFlashManager != null) && (mFlashManager.isAvailable());
  }

  /**
   * "flash_off" maps to FLASH_OFF; any other value, including null, counts as on.
   */
  private FlashMode getExternalFlashMode()
  {
    String flashValue = mPreview.getFlashValue();
    if (flashValue != null)
    {
      if (flashValue.equals("flash_on"))
        return FlashMode.FLASH_ON_EX_OPEN;
      if (flashValue.equals("flash_off"))
        return FlashMode.FLASH_OFF;
    }
    return FlashMode.FLASH_ON_EX_OPEN;
  }


  private void updateShutterButtonBg(boolean isBursting)
  {
    // Photo mode chooses by burst state first, then by flash mode. Video mode uses a fixed image, and any
    // other mode leaves the button unchanged.
    if (mCameraMode == CAMERA_MODE_PHOTO)
    {
      if (isBursting)
        mHolder.getShutterButton().setImageResource(R.drawable.btn_ring_camera_hover);
      else if (!isExtFlashMode())
        mHolder.getShutterButton().setImageResource(R.drawable.btn_ring_camera_normal);
      else
        mHolder.getShutterButton().setImageResource(R.drawable.btn_ring_camera_flash);
    }
    else if (mCameraMode == CAMERA_MODE_VIDEO)
    {
      mHolder.getShutterButton().setImageResource(R.drawable.btn_ring_video_normal);
    }
  }

  public String getStringValuePhotoRate()
  {
    return CameraPreference.getStringValue("CAMERA_PREFRENCES_ADV", CameraPreference.getResolutionPreferenceKey(getPreview().getCameraId()), CameraPreference.IMAGE_SCALE_DEFAULT);
  }

  public void setStringValuePhotoRate(int id, String pictureSize)
  {
    CameraPreference.setStringValue("CAMERA_PREFRENCES_ADV", CameraPreference.getResolutionPreferenceKey(id), pictureSize);
  }

  public byte getAdjustNum()
  {
    return mTimingAdjustOTGNum;
  }

  /**
   * Runs on the UI thread and hides the previous toast first, so rapid calls leave only the last
   * message showing.
   */
  public void showToast(final int textId, final int duration)
  {
    runOnUiThread(new Runnable()
    {
      public void run()
      {
        ToastFactory.hideToast();
        ToastFactory.getToast(getApplicationContext(), getResources().getString(textId), duration).show();
      }
    });
  }

  public void showToast(final String text, final int duration)
  {
    runOnUiThread(new Runnable()
    {
      public void run()
      {
        ToastFactory.hideToast();
        ToastFactory.getToast(getApplicationContext(), text, duration).show();
      }
    });
  }

  /**
   * A calling app's session always counts as expert.
   */
  public boolean isExpertMode()
  {
    String currentExtEffect = CameraPreference.getStringValue("CAMERA_PREFRENCES_MAIN", CameraPreference.getExternalFlashEffectPreferenceKey(), Constants.EXT_FLASH_EFFECT_INDOOR);
    if (isFromThirdApp())
      return true;
    return currentExtEffect.equalsIgnoreCase(Constants.EXT_FLASH_EFFECT_EXPERT);
  }

  /**
   * Saves expert as the external effect, updates its button and marks the side bar for rebuilding.
   */
  public void openExpertMode()
  {
    if (mHolder != null)
    {
      CameraPreference.setStringValue("CAMERA_PREFRENCES_MAIN", CameraPreference.getExternalFlashEffectPreferenceKey(), Constants.EXT_FLASH_EFFECT_EXPERT);
      if ((mHolder != null) && (mHolder.getExtFlashEffectScrollView() != null))
      {
        mHolder.updateEffectBtnImage(R.drawable.ext_flash_effect_expert);
        mHolder.getExtFlashEffectScrollView().updateSelectedItem();
      }
      mNeedRefresh = true;
    }
  }

  public boolean isFromThirdApp()
  {
    return mBFromThirdApp;
  }

    public Uri getThirdAppPictureUri()
    {
      return this.mThirdAppPictureUri;
    }

    /**
     * The result code is stored in ThirdAppCamera; the variant below leaves an earlier code in
     * place.
     */
    public void setResultCodeForThirdApp(int resultCode)
    {
            ThirdAppCamera.setResultCode(resultCode);
    }

    public void setResultCodeIfNotSetBefore(int resultCode)
    {
      ThirdAppCamera.setResultCodeIfNotSetBefore(resultCode);
  }

  /**
   * A USB attach forwards the device for permission only when the manager already exists. The
   * calling-app action sets the mode and output Uri. Any other action clears the mode but keeps
   * the old Uri. The connect image is armed for every intent.
   */
  protected void onNewIntent(Intent intent)
  {
    Log.d(TAG, "onNewIntent : " + intent);
    this.mNeedShowFlashConnectImage = true;
    if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction()))
    {
      UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
      if (FlashManager.isInstance())
        FlashManager.getInstance(this).requestDevicePermission(device);
    }
    else if ("take_photo_from_third_app".equals(intent.getAction()))
    {
      this.mBFromThirdApp = true;
      if (intent.getExtras() != null)
        this.mThirdAppPictureUri = intent.getExtras().getParcelable(MediaStore.EXTRA_OUTPUT);
    }
    else
    {
      this.mBFromThirdApp = false;
     }
    super.onNewIntent(intent);
  }

  /**
   * For an unsupported device, asks the manager to look up configuration for this phone and
   * returns false.
   */
  public boolean checkFlashConfig()
  {
    if ((mFlashManager != null) && (!mFlashManager.isSupportDevice()))
    {
      if (mFlashManager != null)
        mFlashManager.newQueryConfigData(PhoneModel.PhoneModel, PhoneModel.PhoneManuF);
      return false;
    }
    return true;
  }

  /**
   * Three buttons: pick the phone by hand, retry the network lookup, or do nothing.
   */
  public Dialog createNetworkFailedDialog()
  {
    UniversalDialog confirmDialog = new UniversalDialog(this, getResources().getString(R.string.dialog_flash_network_failed_title), getResources().getString(R.string.dialog_flash_network_failed), getResources().getString(R.string.dialog_flash_network_failed_button), getResources().getString(R.string.dialog_flash_link_network_failed_button));
    // The dialog cannot be cancelled, so the user must
    // choose one of its buttons.
    confirmDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    confirmDialog.setCancelable(false);
    confirmDialog.setClicklistener(new UniversalDialog.ClickListenerInterface()
    {
      public void selectFlashInformation()
      {
        showCamDialog(CAM_DIALOG_SELECT_PHONE_INFO);
      }

      public void linkNetWork()
      {
        if (mFlashManager != null)
          mFlashManager.newQueryConfigData(PhoneModel.PhoneModel, PhoneModel.PhoneManuF);
      }

      public void setFlashInfoSuccess()
      {
      }
    });
    return confirmDialog;
  }

  public Dialog createSelectPhoneInfoDialog()
  {
    NewMobileInfoDialog flashInformation = new NewMobileInfoDialog(this, PhoneModel.PhoneModel, getMobileManufacturer(), getInitMobileSeries());
    flashInformation.requestWindowFeature(Window.FEATURE_NO_TITLE);
    flashInformation.setOwnerActivity(this);
    flashInformation.setCancelable(false);
    flashInformation.setClicklistener(new FlashInformationClickListener());
    return flashInformation;
  }

  /**
   * Creating this dialog already stores the match flag as true, before the user presses its
   * button.
   */
  public Dialog createDataMatchDialog()
  {
    CameraPreference.setBooleanValue("CAMERA_PREFRENCES_ADV", CameraPreference.getExternalFlashMatchKey(), true);
    UniversalDialog confirmDialog = new UniversalDialog(this, getResources().getString(R.string.dialog_flash_network_success_title), R.drawable.dialog_falsh_ok, getResources().getString(R.string.dialog_flash_network_success), getResources().getString(R.string.dialog_flash_network_success_button));
    confirmDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    confirmDialog.setCancelable(false);
    confirmDialog.setClicklistener(new UniversalDialog.ClickListenerInterface()
    {
      public void selectFlashInformation()
      {
      }

      public void linkNetWork()
      {
      }

      public void setFlashInfoSuccess()
      {
        // Type 0 applies flash parameters at once and posts UPDATA_CONNECT_FLASH_UI. Type 2 instead marks the
        // optical setup as pending and opens CAM_DIALOG_ASK_SETUP_OPFLASH.
        if ((mFlashManager != null) && (mCurrentFlashDevType == 0))
        {
          mFlashManager.setupFlashParameter();
          mNeedShowFlashConnectImage = false;
          uiHandler.sendEmptyMessage(Constants.UPDATA_CONNECT_FLASH_UI);
          return;
        }
        if ((mFlashManager != null) && (mCurrentFlashDevType == 2))
        {
          mNeedOPFlashSetup = true;
          showCamDialog(CAM_DIALOG_ASK_SETUP_OPFLASH);
        }
      }
    });
    return confirmDialog;
  }

  /**
   * The manager's list plus a "verify" entry. When this phone's manufacturer is in the list, the
   * list becomes just that name, so get(0) is this phone's manufacturer when it is known.
   */
  private List<String> getMobileManufacturer()
  {
    List<String> data = null;
    if (mFlashManager != null)
      data = mFlashManager.getDeviceManufacturer();
    if (data == null)
      data = new ArrayList<String>();
    data.add(getResources().getString(R.string.dialog_mobile_info_verify));
    // a known manufacturer replaces the whole list
    for (int i = 0; i < data.size(); i++)
      if (data.get(i).equals(PhoneModel.PhoneManuF))
      {
        data.clear();
        data.add(PhoneModel.PhoneManuF);
        break;
      }
    return data;
  }

  /**
   * Models for the first manufacturer entry, plus a "verify" entry.
   */
  private List<String> getInitMobileSeries()
  {
    List<String> data = null;
    if (mFlashManager != null)
      data = mFlashManager.getDeviceMobileModel(getMobileManufacturer().get(0));
    if (data == null)
      data = new ArrayList<String>();
    data.add(getResources().getString(R.string.dialog_mobile_info_verify));
    return data;
  }

  public List<String> getChangeMobileSeries(String devicemanufacturer)
  {
    List<String> data = null;
    if (mFlashManager != null)
      data = mFlashManager.getDeviceMobileModel(devicemanufacturer);
    if (data == null)
      data = new ArrayList<String>();
    data.add(getResources().getString(R.string.dialog_mobile_info_verify));
    return data;
  }

  /**
   * Returns at once without a device type, and asks for data matching first. It then resets zoom,
   * capture, effects, resolution, flash index, power control, EV, ISO (outside expert mode) and
   * white balance. Finally it starts battery capture and the first charge poll. The new-user guide
   * is shown once and never to a calling app.
   */
  private void flashConnected()
  {
    if (mCurrentFlashDevType == -1)
      return;
    if (!CameraPreference.getBooleanValue("CAMERA_PREFRENCES_ADV", CameraPreference.getExternalFlashMatchKey(), false))
    {
      showCamDialog(CAM_DIALOG_DATA_MATCH);
      return;
    }
    if (mNeedShowFlashConnectImage)
      showEXTFlashConnectImage(getResources().getDrawable(R.drawable.start_bg), 2000);
    if (!isExtFlashMode())
    {
      mCurrentFlashDevType = -1;
      return;
    }
    if (mPreview != null)
    {
      mPreview.zoomTo(0, true);
      mPreview.stopTaking();
    }
    changeEffectHScrollView(true);
    setHScrollViewButtonVisibility(View.VISIBLE);
    lockImplicitChangeEffectBtnImage(true);
    updateShutterButtonBg(false);
    refreshEXTFlashResol();
    resetFlashImageResIndex();
    updateFlashPowerSeekbarByFlashType(mCurrentFlashDevType);
    updateEV(0, true);
    if (!isExpertMode())
      updateISO("auto", true);
    updateWB("auto", true);
    checkSideBarCapabilities(mNeedRefresh);
    mNeedRefresh = true;
    if (mPhoneBatteryManager != null)
      mPhoneBatteryManager.startBatteryStateCapture();
    mChargeTimes = 0;
    mAlreadyRetry = false;
    // For type 0, charging only starts when compareBatteryPower() holds. GET_FLASH_ELECTRIC is posted
    // after 3000 ms, while the animation runs for 5000 ms. Other types use the manager's charge
    // duration for both.
    if ((mHolder != null) && (mCameraMode == CAMERA_MODE_PHOTO))
    {
      if (mCurrentFlashDevType == 0)
      {
        if (compareBatteryPower())
        {
          uiHandler.sendEmptyMessageDelayed(Constants.GET_FLASH_ELECTRIC, FLASH_FIRST_CHARGE_CHECK_DURATION);
          mHolder.startChargeAnimation(OTGFLASH_CHARGE_DURATION);
        }
      }
      else
      {
        // For other types, the charge poll and the animation both use the manager's charge
        // duration for mDefaultDistance.
        uiHandler.sendEmptyMessageDelayed(Constants.GET_FLASH_ELECTRIC, mFlashManager.getOpChargeDuration(mDefaultDistance));
        mHolder.startChargeAnimation(mFlashManager.getOpChargeDuration(mDefaultDistance));
      }
    }
    if ((mHolder.getNewGuidelinesLayout().getVisibility() == View.VISIBLE) && (!isFromThirdApp()))
      changeNewGuidelinesShowType(NewGuidelinesView.GuideViewShowType.SHOW_TYPE_HIDE);
    if ((CameraPreference.getBooleanValue("CAMERA_PREFRENCES_ADV", CameraPreference.getExternalFlashNewGuideKey(), false)) || (isFromThirdApp()))
      return;
    CameraPreference.setBooleanValue("CAMERA_PREFRENCES_ADV", CameraPreference.getExternalFlashNewGuideKey(), true);
    changeNewGuidelinesShowType(NewGuidelinesView.GuideViewShowType.SHOW_TYPE_VISIBLE);
  }

  /**
   * Undoes flashConnected: clears the type, restores the saved ISO and white balance, stops charge
   * polling and clears flash sizes. It also resets options and effects, allows optical
   * communication again and hides the setup view.
   */
  private void flashDisconnected()
  {
    mCurrentFlashDevType = -1;
    if (mPreview != null)
    {
      mPreview.stopTaking();
      setISO(CameraPreference.getStringValue("CAMERA_PREFRENCES_MAIN", CameraPreference.getISOPreferenceKey(), "auto"), false);
      setWhiteBalance(CameraPreference.getStringValue("CAMERA_PREFRENCES_MAIN", CameraPreference.getWhiteBalancePreferenceKey(), "auto"), false);
    }
    if (mHolder.getNewGuidelinesLayout().getVisibility() == View.VISIBLE)
      changeNewGuidelinesShowType(NewGuidelinesView.GuideViewShowType.SHOW_TYPE_HIDE);
    // Drops any pending GET_FLASH_ELECTRIC queued by flashConnected, so it cannot fire after the flash is
    // gone.
    uiHandler.removeMessages(Constants.GET_FLASH_ELECTRIC);
    mChargeTimes = 0;
    mAlreadyRetry = false;
    mEXTFlashPictureSizes.clear();
    resetFlashImageResIndex();
    updateShutterButtonBg(false);
    if ((mHolder != null) && (mCameraMode == CAMERA_MODE_PHOTO))
      mHolder.cancelChargeAnimation();
    lockImplicitChangeEffectBtnImage(false);
    changeEffectHScrollView(false);
    setHScrollViewButtonVisibility(View.VISIBLE);
    checkSideBarCapabilities(mNeedRefresh);
    enableOpticalCommunication(true);
    enableOpFlashSetup(false);
  }

  public void changeNewGuidelinesShowType(NewGuidelinesView.GuideViewShowType showTypeHide)
  {
    mHolder.getNewGuidelinesLayout().resetVisiblityIndex();
    setNewGuidelinesViewRotation(mOrientationCompensation);
    mHolder.getNewGuidelinesLayout().setShowType(showTypeHide);
  }

  /**
   * Models on which a fixed shutter speed is set for flash shots.
   */
  private boolean phoneCanAccessShutterSpeed()
  {
    return (PhoneModel.isAsusPhone()) || (PhoneModel.isVivoXshort()) || (PhoneModel.isOppoR1c()) || (PhoneModel.isMxNote()) || (PhoneModel.isMT8());
  }

  /**
   * On those models SHUTTER_SPEED_DEFAULT becomes the manager's speed for the current picture
   * size; other values pass through unchanged.
   */
  private void setShutterSpeed(int speed)
  {
    if (mPreview != null)
    {
      if ((speed == Constants.SHUTTER_SPEED_DEFAULT) && (phoneCanAccessShutterSpeed()))
      {
        CameraController.Size currentSize = mPreview.getCurrentPicSize();
        if (currentSize != null)
          speed = (int)mFlashManager.getShutterSpeedByResol(currentSize.width, currentSize.height);
      }
	   mPreview.setShutterSpeed(speed);
    }
  }

  /**
   * Stores the first-use date whenever the count is 0. Only device type 2 increments the count, so
   * other types store the date again on every flash shot.
   */
  private void updateUseFlashTime()
  {
    int time = CameraPreference.getIntValue("CAMERA_PREFRENCES_ADV", CameraPreference.getUseFlashTimePreferenceKey(), 0);
    if (time == 0)
      CameraPreference.setStringValue("CAMERA_PREFRENCES_ADV", CameraPreference.getFirstUseFlashTimePreferenceKey(), Tools.formatDateTime(System.currentTimeMillis()));
    if (mCurrentFlashDevType == 2)
      CameraPreference.setIntValue("CAMERA_PREFRENCES_ADV", CameraPreference.getUseFlashTimePreferenceKey(), time + 1);
  }

	
	private enum FlashMode {
		FLASH_OFF, 
		FLASH_ON_EX_OPEN,
	}

	/**
	 * Turns manager events into uiHandler messages, toasts and dialogs.
	 */
	private class FlashManagerListener implements FlashManager.FlashManagerListener {

		@Override
		public void onNeednotFlash(int reasonCode) {
			
			// Reasons are reported only while the external flash is open, and all of them,
			// including the toast and dialog cases, are dropped when uiHandler is null. NOFLASH_TOO_CLOSE
			// and NOFLASH_TOO_BRIGHT travel as FLASH_NEED_NOT_WORK with the string resource in arg1; unknown codes are
			// ignored.
			if (getExternalFlashMode() == FlashMode.FLASH_ON_EX_OPEN) {
				if (uiHandler != null) {
					Message msg = uiHandler.obtainMessage();
	                msg.what = Constants.FLASH_NEED_NOT_WORK;
	                switch (reasonCode) {
				    case NOFLASH_TOO_CLOSE:
					    msg.arg1 = R.string.external_not_need_work_too_close;
				        uiHandler.sendMessage(msg);
						break;
					case NOFLASH_TOO_BRIGHT:
					    msg.arg1 = R.string.external_flash_ambient_light;
				        uiHandler.sendMessage(msg);
						break;
					case NOFLASH_PARA_SUPPORT_ISO:
						showToast(R.string.external_flash_nonsupport_iso,
								Toast.LENGTH_LONG);
						break;
					case NOFLASH_PARA_SUPPORT_REL:
						showToast(R.string.external_flash_nonsupport_rel,
								Toast.LENGTH_LONG);
						break;
					case FLASH_CMD_ERROR:
						showCamDialog(CAM_DIALOG_NOFLASH_DEVICE_CMD_ERROR);
						break;
					default:
						break;
					}
				}
			}
		}

		@Override
		public void onFlashAttached(int devType) {
			if (mFlashManager != null) {
				// Type -1 means no device, and this stores the reported type. Type 2 keeps the
				// optical path, and setOpticalCommunication and setupOpFlashBegin also force 2.
				// Type 0 uses 3000/5000 ms charge timing and default power 48; other types use 65.
				mCurrentFlashDevType = devType;
				closeCamDialog();
				if (mCurrentFlashDevType != 2) {
					enableOpticalCommunication(false);
					
					enableOpFlashSetup(false);
					CameraPreference.setBooleanValue("CAMERA_PREFRENCES_MAIN",
							CameraPreference.getOpticalCommunicationKey(), false);
				}

				if (!mFlashManager.isSupportDevice()) {
					showCamDialog(CAM_DIALOG_SELECT_PHONE_INFO);
				} else {
					// While a photo is being taken, the UI update is deferred until the picture file arrives
					if (mPreview != null && mPreview.isTakingPhoto()) {
						// While a picture is being taken, the connect UI waits until onPictureFile
						// delivers it.
						mBFlashUpdateUI = true;
					} else {
						mBFlashUpdateUI = false;
						uiHandler.sendEmptyMessage(Constants.UPDATA_CONNECT_FLASH_UI);
					}
				}
			}
		}

		@Override
		public void onFlashDetached(int devType) {
			// Closes any dialog and posts the disconnect UI through uiHandler.
			closeCamDialog();
			uiHandler.sendEmptyMessage(Constants.UPDATA_DISCONNECT_FLASH_UI);
		}

		@Override
		public void onFlashMsg(int msg) {
			switch (msg) {
			case OPFLASH_SETUP_FAILED:
				showToast(R.string.op_flash_setup_failed, Toast.LENGTH_SHORT);
				break;
			case FLASH_PARA_MATCH:
				showCamDialog(CAM_DIALOG_DATA_MATCH);
				break;
			case FLASH_NETWORK_FAILED:
				showCamDialog(CAM_DIALOG_NETWORK_FAILED);
				break;
			case FLASH_SELECT_PHONE:
				showCamDialog(CAM_DIALOG_SELECT_PHONE_INFO);
				break;
			case OPFLASH_WILL_CLOSE:
				showToast(R.string.op_flash_will_close, Toast.LENGTH_LONG);
				break;
			case OPFLASH_CLOSE:
				showCamDialog(CAM_DIALOG_OPTICAL_FLASH_CLOSE);
				setOpticalCommunication(false);
				break;
			case FLASH_TYPE_ERROR:
				showCamDialog(CAM_DIALOG_FLASH_CONNECTED_ERROR);
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * The ring animation starts 100 ms after focusing begins and runs 200 ms for small adjustments
	 * and 1500 ms otherwise.
	 */
	private class MainFocusListener implements Preview.HudFocusListener {
		@Override
		public void onFocusStart(final boolean smallAdjust) {
			if (isExtFlashMode() && mOptimalityParameter != null) {
				mOptimalityParameter.autoOptimalize();
			}

			if (mHandler != null) {
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						mHolder.getFocusHudRing().startFocus();

						mHolder.getFocusHudRing().animateWorking(
								smallAdjust ? 200
										: 1500);
					}
				}, 100L);
			}
		}

		@Override
		public void onFocusReturns(final boolean playSound,
				final boolean success, final boolean cancelled,
				int distance, int level) {
			// The distance is only kept when focusing was not cancelled
			if (!cancelled) {
				// A cancelled focus hides the ring; otherwise the ring shows success or failure
				// and may play a sound.
				mDetectedDistance = distance;
			}
			if (mHandler != null) {
				mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mHolder != null &&
                            mHolder.getFocusHudRing() != null) {
                            if (cancelled) {
                                mHolder.getFocusHudRing().setVisibility(
                                        View.INVISIBLE);
                            } else {
                                mHolder.getFocusHudRing().animatePressUp();
                                mHolder.getFocusHudRing().setFocusImage(playSound, success);
                            }
                        }
                    }
                }, 100L);
			}
		}
	}
	
	/**
	 * Events 1, 2 and 3 select photo, video and gallery. Photo restores face detection from
	 * preferences, and video turns it off. The gallery icon is refreshed in every case.
	 */
	private class MainRingPadListener implements SwitchRingPad.RingPadListener {
		@Override
		public void onButtonActivated(int eventId) {
			switch (eventId) {
			case 1:
				mPreview.setPhotoMode();
				setCameraMode(CAMERA_MODE_PHOTO);
				Boolean face_detect = CameraPreference
						.getBooleanValue("CAMERA_PREFRENCES_ADV",
								CameraPreference.getFaceDetectionPreferenceKey(),
								false);
				setFaceDetect(face_detect);
				if (PhoneModel.isS5()) {
					mPreview.reStartCamera();
				}
				break;
			case 2:
				mPreview.setVideoMode();
				setCameraMode(CAMERA_MODE_VIDEO);
				setFaceDetectChangeMode();
				break;
			case 3:
				setCameraMode(3);
				break;
			default:
				break;
			}
			updateGalleryIcon();
		}

	}
	
	/**
	 * The ring pad moves only when no capture, timer or burst is running and the session is not a
	 * calling app's.
	 */
	private class MainShutterSlideListener implements ShutterButton.ShutterSlideListener {

		@Override
		public void onSlideOpen() {
			if (mSwitchRingPadFlag) {
				if (!mPreview.isTakingPhotoOrOnTimer()
						&& !mPreview.isBursting() && !isFromThirdApp()) {
					mHolder.getSwitchRingPad().animateOpen();
					mHolder.hideBottom();
				}
			}
		}

		@Override
		public void onSlideClose() {
			if (!mPreview.isTakingPhotoOrOnTimer() && !mPreview.isBursting() && !isFromThirdApp()) {
				mHolder.getSwitchRingPad().animateClose();
				// Photo mode brings back the bottom bar and side buttons; video mode only restores the
				// photo button background.
				if (mCameraMode == CAMERA_MODE_PHOTO) {
					
					mHolder.showBottom();
					setSideBarButtonVisibility(View.VISIBLE);
				}
				if (mCameraMode == CAMERA_MODE_VIDEO) {
					if (mHolder.getPhotoButtonBg().getVisibility() == View.INVISIBLE) {
						mHolder.getPhotoButtonBg().setVisibility(View.VISIBLE);
					}
				}
			}
		}

		@Override
		public void onSlideHide() {
			if (!mPreview.isTakingPhotoOrOnTimer() && !mPreview.isBursting() && !isFromThirdApp()) {
				if (mCameraMode == CAMERA_MODE_PHOTO) {
					mHolder.showBottom();
					setSideBarButtonVisibility(View.VISIBLE);
				}
				if (mCameraMode == CAMERA_MODE_VIDEO) {
					if (mHolder.getPhotoButtonBg().getVisibility() == View.INVISIBLE) {
						mHolder.getPhotoButtonBg().setVisibility(View.VISIBLE);
					}
				}
			}
		}

		@Override
		public boolean onMotionEvent(MotionEvent ev) {
			return mHolder.getSwitchRingPad().onTouchEvent(ev);
		}

		@Override
		public void onShutterButtonPressed() {
			Log.d(TAG, "onShutterButtonPressed");
		}
	}
	
	/**
	 * onTouch returns false so the button still receives its click. Touching closes popups while
	 * no capture is running.
	 */
	public class MainShutterClickListener implements View.OnClickListener, View.OnLongClickListener, View.OnTouchListener {

		@Override
		@SuppressLint("ClickableViewAccessibility")
		public boolean onTouch(View v, MotionEvent event) {
			Log.d(TAG, "onTouch");
			// hide
			if (!mPreview.isTakingPhotoOrOnTimer() && !mPreview.isBursting()) {
				hideMainControl(0);
			}
			switch (event.getAction()) {
			}
			return false;

		}

		@Override
		public boolean onLongClick(View v) {
			mHolder.getSwitchRingPad().animateHint();
			return true;
		}

		@Override
		public void onClick(View v) {
			Log.d(TAG, "onClick==" + mCameraMode);
			String category = "main ui";
			String action = "button click";
			SciflycamUpload.getInstance(getApplicationContext()).setupEvent(category, action, "shutter clicik");

			mSwitchRingPadFlag = true;
			if (mCameraMode == CAMERA_MODE_PHOTO) {
				clickedTakePhoto();
			} else if (mCameraMode == CAMERA_MODE_VIDEO) {
				clickRecordButton();
			} else {
				Log.e(TAG, "Unknown Camera Mode: " + mCameraMode
						+ " ; No capture transformer");
			}
			
		}
	}
	

	/**
	 * Extension for Flash effect
	 */
	private class MyCallBackForFlash implements Preview.CallBackForFlash {
		/**
		 * Created on first use at DCIM/testY.txt. Each picture appends a line with the preview
		 * brightness and the exposure time.
		 */
		File testFile = null;

		@Override
		public void beforeAutoFocus() {
			if (isExtFlashMode()) {
				mFlashManager.startALSCapture();
			}
		}
		
		@Override
		public void afterAutoFocus() {
			if (isExtFlashMode()) {
				mFlashManager.stopALSCapture();
			}
		}
		
		/**
		 * Captures the orientation, covers the shutter, resets ISO to 100 and starts brightness
		 * sampling, which checkFlashShutter stops.
		 */
		@Override
		public void beforeTakePicture() {
			saveOrientationWhenTaking();		
			
			if (mHolder != null)
				mHolder.showShutterBlackClothView(true);
			
			mIsoValue = 100;
			
			mPreview.startDetectPreviewY();
		}
		
		@Override
		public void triggerFlash() {
			/*  Only when the following conditions are all satisfied can the flash work.
			 *  1. it's ext flash triggered case
			 *  2. rear camera
			 *  3. a flash plugged in
			 *  4. chosen flash on with ext flash open
			 *  5. flash condition analysis
			 */

			bFlashWork = false;
			// && short-circuits, so checkFlashShutter, with its toasts and sampling stop, runs
			// only when the first four conditions hold. Type 2 then waits 1 s after the shutter
			// starts.
			mBShouldFlashWork = isExtFlashMode() && !isFrontCamera()
					&& (mCurrentFlashDevType != -1)
					&& (getExternalFlashMode() == FlashMode.FLASH_ON_EX_OPEN)
					&& checkFlashShutter();
			
			if (mBShouldFlashWork) {
				bFlashWork = beginFlashShutter();
				if (mCurrentFlashDevType == 2)
				{
					try {
						Thread.sleep(1000L);
					} catch(Exception ex)
					{
						ex.printStackTrace();
					}
				}
			}
		}
		
		@Override
		public void afterTakePicture() {
			// When the flash was meant to fire, shutter speed, focus, ISO and white balance go
			// back to the saved values. A fired flash starts a charge poll: type 0 after 3000 ms
			// with a 5000 ms animation, other types after the manager's duration for mDistance. A
			// burst without flash polls after 1000 ms.
			if (mBShouldFlashWork) {
				setShutterSpeed(Constants.SHUTTER_SPEED_AUTO);
				
				if (mPreview != null)
					mPreview.unsetFocusInfinity();
				
				setISO(
						CameraPreference.getStringValue(
								"CAMERA_PREFRENCES_MAIN", 
								CameraPreference.getISOPreferenceKey(),
								"auto"),
						false);
				
				setWhiteBalance(
						CameraPreference.getStringValue(
								"CAMERA_PREFRENCES_MAIN", 
								CameraPreference.getWhiteBalancePreferenceKey(),
								"auto"),
						false);
				
				mChargeTimes = 0;
				mAlreadyRetry = false;
				if (bFlashWork) {
					// Wait for charge animation after taking picture
					if (mCurrentFlashDevType == 0) {
						uiHandler.sendEmptyMessageDelayed(Constants.GET_FLASH_ELECTRIC, FLASH_FIRST_CHARGE_CHECK_DURATION);
						mHolder.startChargeAnimation(OTGFLASH_CHARGE_DURATION);
					} else {
						uiHandler.sendEmptyMessageDelayed(Constants.GET_FLASH_ELECTRIC,
								mFlashManager.getOpChargeDuration(mDistance));
						mHolder.startChargeAnimation(
								mFlashManager.getOpChargeDuration(mDistance));
					}
				} else if (mPreview.isBursting())
					uiHandler.sendEmptyMessageDelayed(Constants.GET_FLASH_ELECTRIC, FLASH_CHARGE_CHECK_DURATION);				
			}
			
			if (mHolder != null) 
				mHolder.showShutterBlackClothView(false);
		}

		@Override
		public void getPictureInfor(ExifInterface exif) {
			// The EXIF thumbnail is decoded as a mutable bitmap. Statistics record "XEON-ON" for
			// flash shots and the camera's flash value otherwise.
			if (exif != null && exif.getThumbnail() != null) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inMutable = true;
				options.inPurgeable = true;
				mThumbnailBitmap  = BitmapFactory.decodeByteArray(
						exif.getThumbnail(), 0, exif.getThumbnail().length, options);
				
				if (bFlashWork) {
					SciflycamUpload.getInstance(getApplicationContext())
						.GAInfoCollect("XEON-ON", exif, mPreview.getPreviewY());
				} else
					SciflycamUpload.getInstance(getApplicationContext())
					.GAInfoCollect(mPreview.getFlashValue(), 
							exif, mPreview.getPreviewY());
				
			}
			
			if (exif != null) {
				if (testFile == null) {
					testFile = new File(Environment
							.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
							+ "/testY.txt");
					
					Tools.createFile(testFile);
				}
				
				Tools.writeTxtFile(mPreview.getPreviewY() + "  " +
						exif.getAttribute(ExifInterface.TAG_EXPOSURE_TIME) + "\n\n", testFile);
			}
		}
		
		@Override
		public void onPictureFile(byte[] data, String picPath) {
			if (mBFlashUpdateUI) {
				mBFlashUpdateUI = false;
				uiHandler.sendEmptyMessage(Constants.UPDATA_CONNECT_FLASH_UI);
			}
		}
	}
	
	public class FlashInformationClickListener implements NewMobileInfoDialog.ClickListenerInterface {
		/**
		 * Asks the user to confirm the chosen phone. An "other" manufacturer falls back to the
		 * first manufacturer and model entries, and an "other" model to the first model of the
		 * chosen manufacturer. On OK the configuration is stored with the manager and the choice
		 * saved to preferences.
		 */
		@Override
		public void beginPhotograph(String devicemanufacturer,
				String devicename, final boolean manufacturerIsOther,
				final boolean devicenameIsOther) {
			String titleText = getResources().getString(
					R.string.dialog_devicemanufacturer)
					+ devicemanufacturer
					+ getResources().getString(R.string.dialog_devicename)
					+ devicename;
			final UserAlertDialog myalertDialog = new UserAlertDialog(
					CameraActivity.this);
			myalertDialog
					.setDialogTitle(R.string.alertDialog_title)
					.setCheckBoxButton(
							CameraPreference.getUserSelectTipShowKey(), false)
					.setDialogMessage(titleText)
					.setPositiveButton(
							R.string.alertDialog_ok,
							new UserAlertDialog.UserAlertDialogCallBack() {
								@Override
								public void onClick() {
									
									closeCamDialog();
									String manufacturer;
									String mobileModel;
									if (manufacturerIsOther) {
										manufacturer = getMobileManufacturer()
												.get(0);
										mobileModel = getInitMobileSeries()
												.get(0);
									} else if (devicenameIsOther) {
										manufacturer = devicemanufacturer;
										mobileModel = getChangeMobileSeries(
												devicemanufacturer).get(0);
									} else {
										manufacturer = devicemanufacturer;
										mobileModel = devicename;
									}

									if (mFlashManager != null) {
										ConfigData configdata = mFlashManager
												.queryDatabase(mobileModel,
														manufacturer);
										
										mFlashManager.InsetDataUSER(configdata);
										mFlashManager.updateConfigData(
												configdata,
												FlashManager.CONFIG_TYPE_SELECT);
									}

									CameraPreference
											.setStringValue(
													"CAMERA_PREFRENCES_ADV",
													CameraPreference
															.getUserSelectionMobileModelKey(),
													mobileModel);
									CameraPreference
											.setStringValue(
													"CAMERA_PREFRENCES_ADV",
													CameraPreference
															.getUserSelectionManufacturerKey(),
													manufacturer);
								}
							}).setNegativeButton(R.string.alertDialog_cancle,
							null);
			myalertDialog.setCancelable(false);
			myalertDialog.show();
		}
	}
}
