package com.ralrinia.RealFlashCamera;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Toast;
import com.allavan.sciflycam.base.CameraController;
import com.allavan.sciflycam.base.CameraPreference;
import com.allavan.sciflycam.base.Preview;
import com.allavan.sciflycam.base.SoundManager;
import com.allavan.sciflycam.ui.PreviewImage;
import com.allavan.sciflycam.updata.BBNumRegister;
import com.allavan.sciflycam.utils.ImageTools;
import com.allavan.sciflycam.utils.SciflycamUpload;
import com.talvevio.FlashManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CameraActivity extends Activity {
    private FlashManager mFlashManager = null;

    private Preview mPreview = null;
    private CameraHolder mHolder;

    public int mWindowWidth;
    public int mWindowHeight;

    private long mMaxRecordingTime;
    private long mStartRecordingTime;

    private int mOrientationCompensation;
    private ArrayList<String> mPictureSize;// 与mSupportedPictureSize同步更新
    private ArrayList<String> mEXTFlashPictureSizes;
    private ArrayList<CameraController.Size> mSupportedPictureSize;

    private int mPhonePower;

    private final int DIALOG_NETWORK_FAILED = 0;
    private final int DIALOG_SELECT_PHONE = 1;
    private final int DIALOG_CONFIG_SUCCESS = 2;
    private final int DIALOG_OPFLASH_CLOSE = 3;
    private final int DIALOG_OPFLASH_CHANGE = 4;
    private final int DIALOG_OPFLASH_SETUP_BEGIN = 5;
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
    private final int DIALOG_FLASH_EXPERT_TIP = 16;

    private final int mClickBackDelay = 2000;

    private boolean mNeedShowFlashConnectImage = false;

    private boolean mNeedShowSetupViewWhenStart = false;

    private boolean mBWillEditPreviewImage = false;

    private boolean mLockedImplicitChangeEffectBtnImage = false;

    private boolean mCalSuccess = true;

    // Handles calibration results, resolution change requests and connectivity changes
    private BroadcastReceiver mMainBroadCast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase("com.ralrinia.RealFlashCamera.CALIBRATION_RESULT")) {
                mCalSuccess = intent.getBooleanExtra("Calibration_result", mCalSuccess);
                showCamDialog(DIALOG_CAL_FINISH);
            } else if (intent.getAction().equalsIgnoreCase("com.ralrinia.RealFlashCamera.CHANGE_RESOLUTION")) {
                if (mCurrentFlashDevType == 2 && isExtFlashMode()) {
                    showCamDialog(DIALOG_CHANGE_RESOLUTION);
                }
            } else if (intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE")
                    && !intent.getBooleanExtra("noConnectivity", false)) {
                uiHandler.removeMessages(34);
                uiHandler.sendEmptyMessageDelayed(34, 5000);
                uiHandler.sendEmptyMessage(37);
            }
        }
    };

    @SuppressLint("HandlerLeak")
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (!isFinishing()) {
                Bundle msgData = msg.getData();
                switch (msg.what) {
                case 0:
                    hideMainControl(0);
                    break;
                case 1:
                    if (msgData != null) {
                        float[] pos = msgData.getFloatArray("focus_position");
                        if (pos != null && pos.length >= 2) {
                            updateHudFocusRingChanged(pos[0], pos[1],
                                    msgData.getBoolean("SHOW_FOCUS_RING", false));
                        }
                    }
                    break;
                case 2:
                    unlockScreen();
                    break;
                case 3:
                    if (msgData != null) {
                        boolean dealDateWatermark = CameraPreference.getBooleanValue(
                                "CAMERA_PREFRENCES_ADV",
                                CameraPreference.getDateWatermarkPreferenceKey(),
                                CameraPreference.DATE_WATERMARK_DEFAULT_VALUE);
                        boolean dealLogoWatermark = CameraPreference.getBooleanValue(
                                "CAMERA_PREFRENCES_ADV",
                                CameraPreference.getLogoWatermarkPreferenceKey(),
                                CameraPreference.LOGO_WATERMARK_DEFAULT_VALUE);
                        File file = (File) msgData.getSerializable("File");
                        byte[] pictureData = msgData.getByteArray("picture_data");
                        correctExifOrientation(file);
                        if (file != null) {
                            if (conditionWithExposureHandler()) {
                                ImageEditUnit.getInstance().setPQDealFile(file);
                                GPUCorrectWithAutoFix(file);
                            } else if (dealDateWatermark || dealLogoWatermark) {
                                correctWithWaterMark(file, dealDateWatermark, dealLogoWatermark);
                            } else {
                                if (!isFromThirdApp()) {
                                    boolean isNewPicture = msgData.getBoolean("is_new_picture");
                                    boolean isNewVideo = msgData.getBoolean("is_new_video");
                                    broadcastFile(file, isNewPicture, isNewVideo);
                                } else {
                                    Bitmap picture = BitmapFactory.decodeByteArray(pictureData, 0, pictureData.length);
                                    handleThirdAppPicture(picture, file);
                                }
                            }
                        }
                    }
                    break;
                case 4:
                    if (msgData != null) {
                        String videoName = msgData.getString("video_name");
                        if (videoName != null) {
                            File videoFile = new File(videoName);
                            if (videoFile != null) {
                                boolean isNewPicture = msgData.getBoolean("is_new_picture");
                                boolean isNewVideo = msgData.getBoolean("is_new_video");
                                broadcastFile(videoFile, isNewPicture, isNewVideo);
                            }
                            updateGalleryIconToBitmap(videoName);
                        }
                    }
                    break;
                case 5:
                    lockScreen();
                    break;
                case 6:
                    setExternalFlash();
                    break;
                case 7: {
                    Bitmap tmp_bm = msgData.getParcelable("Bitmap");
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
                case 8:
                    if (msgData != null) {
                        setMainViewVisibility(msgData.getBoolean("Show"),
                                msgData.getBoolean("is_handle_flash_button"),
                                msgData.getBoolean("is_handle_takephoto"),
                                msgData.getLong("Delay"));
                    }
                    break;
                case 9:
                    initFlashImagebyCamera();
                    break;
                case 10:
                    showToast(R.string.take_picture_without_focus, Toast.LENGTH_SHORT);
                    updateShutterButtonBg(false);
                    if (!CameraPreference.getBooleanValue("CAMERA_PREFRENCES_ADV",
                            CameraPreference.getMuteSoundPreferenceKey(), false)) {
                        SoundManager.getSingleton().play(2);
                    }
                    break;
                case 11:
                    setMainViewEnable(true);
                    updateHudFocusRingChanged(mWindowWidth / 2, mWindowHeight / 2, false);
                    if (mPreview != null) {
                        enableOpticalCommunication(!isFrontCamera());
                        List<CameraController.Size> sizes = mPreview.getSupportedPictureSizes();
                        if (sizes != null) {
                            Log.i("CameraActivity", "mWindowHeight : " + mWindowHeight + "  " + mWindowWidth);
                            int min = Math.min(mWindowHeight, mWindowWidth);
                            int max = Math.max(mWindowHeight, mWindowWidth);
                            mPictureSize.clear();
                            mSupportedPictureSize.clear();
                            // keep only the sizes that are at least as large as the window
                            for (int i = 0; i < sizes.size(); i++) {
                                CameraController.Size size = sizes.get(i);
                                Log.i("CameraActivity", "size : " + sizes.get(i).width + "  " + sizes.get(i).height);
                                if (Math.min(size.height, size.width) >= min
                                        || Math.max(size.height, size.width) >= max) {
                                    mSupportedPictureSize.add(size);
                                    mPictureSize.add(ImageTools.getPictureSize(size.width, size.height));
                                }
                            }
                            for (int j = 0; j < mSupportedPictureSize.size(); j++) {
                                Log.i("CameraActivity", "mSupportedPictureSize : "
                                        + mSupportedPictureSize.get(j).width + "  "
                                        + mSupportedPictureSize.get(j).height + " "
                                        + mPictureSize.get(j));
                            }
                        }
                        mHolder.refreshSettingPopupView();
                        if (isExtFlashMode() && mEXTFlashPictureSizes.isEmpty()) {
                            refreshEXTFlashResol();
                        }
                        updateFlashBySelectedResIndex();
                        SciflycamUpload.getInstance(getApplicationContext()).initAdjustTiming();
                    }
                    break;
                case 12:
                    updateShutterButtonBg(msg.arg1 == 0);
                    break;
                case 14:
                    mPreview.onResume();
                    break;
                case 16:
                    if (mHolder != null) {
                        Log.i("CameraActivity", "SWITCH_CAMERA_START");
                        mHolder.getBlackCloth().setVisibility(View.VISIBLE);
                    }
                    break;
                case 17:
                    if (mHolder != null) {
                        Log.i("CameraActivity", "SWITCH_CAMERA_END");
                        mHolder.getBlackCloth().setVisibility(View.GONE);
                    }
                    break;
                case 18:
                    setMainViewEnable(true);
                    if (msgData != null) {
                        mHolder.getRecordTime().setVisibility(View.VISIBLE);
                        mStartRecordingTime = msgData.getLong("Video_start_time");
                        uiHandler.sendEmptyMessage(19);
                        setViewRotation(mHolder.getRecordTime(), mOrientationCompensation);
                        startViewRotationtranslationAnimate(mHolder.getRecordTime(), mOrientationCompensation);
                    }
                    break;
                case 19: {
                    long millis = (System.currentTimeMillis() - mStartRecordingTime);
                    millis /= 1000;
                    long seconds = millis;
                    if (seconds <= mMaxRecordingTime) {
                        int ss = (int) (seconds % 60);
                        seconds /= 60;
                        int mi = (int) (seconds % 60);
                        seconds /= 60;
                        long h = seconds;
                        String time_s = h + ":" + String.format("%02d", mi) + ":"
                                + String.format("%02d", ss);
                        mHolder.getRecordTime().setText(time_s);
                        uiHandler.sendEmptyMessageDelayed(19, 500);
                    } else {
                        clickRecordButton();
                    }
                    break;
                }
                case 20:
                    if(mHolder != null && mHolder.getFocusHudRing() != null) {
                        mHolder.getFocusHudRing().setVisibility(View.INVISIBLE);
                    }
                    break;
                case 21:
                    getHolder().changeToVideoMode(false, isFrontCamera());
                    getHolder().getRecordTime().setVisibility(View.INVISIBLE);
                    uiHandler.removeMessages(19);
                    break;
                case 22:
                    checkSpaceLeft();
                    break;
                case 23:
                    showToast(R.string.camera_error, Toast.LENGTH_SHORT);
                    break;
                case 24:
                    if (mHolder != null) {
                        mHolder.updateFocusRingBound(
                                msgData.getInt("SURFACE_WIDTH"),
                                msgData.getInt("SURFACE_HEIGHT"));
                    }
                    break;
                case 25: {
                    int chargeTimeLimit = CameraPreference.getIntValue(
                            "CAMERA_PREFRENCES_ADV",
                            CameraPreference.getTestPreviewYInputPreferenceKey(), 9);
                    int chargeStatus = 0;
                    if (mFlashManager != null) {
                        chargeStatus = mFlashManager.getChargeStatus();
                    }
                    if (-1 == chargeStatus) {
                        flashChargeTimeOutCancel();
                        showCamDialog(DIALOG_FLASH_CHARGE_TIMEOUT_ERROR);
                    } else if (1 == chargeStatus) {
                        uiHandler.removeMessages(25);
                        closeCamDialog();
                        if (mPreview != null && mFlashBurstMode) {
                            mHolder.cancelChargeAnimation();
                            mFlashBurstMode = false;
                            mPreview.takePictureOnTimer(200, false);
                        } else {
                            mHolder.stopChargeAnimation();
                        }
                    } else {
                        if (mChargeTimes >= chargeTimeLimit && !mAlreadyRetry) {
                            uiHandler.removeMessages(25);
                            flashChargeTimeOutWait();
                        } else {
                            uiHandler.sendEmptyMessageDelayed(25, FLASH_CHARGE_CHECK_DURATION);
                        }
                    }
                    mChargeTimes++;
                    break;
                }
                case 26:
                    flashConnected();
                    break;
                case 27:
                    flashDisconnected();
                    break;
                case 28:
                    if (!isExpertMode()) {
                        mHolder.showExpertTip(true, msg.arg1);
                        uiHandler.removeMessages(29);
                        uiHandler.sendEmptyMessageDelayed(29, 5000);
                    }
                    break;
                case 29:
                    mHolder.showExpertTip(false, 0);
                    break;
                case 30:
                    showToast(R.string.pic_directory_error, Toast.LENGTH_LONG);
                    break;
                case 31:
                    if (msgData != null && mPreview != null) {
                        setStringValuePhotoRate(mPreview.getCameraId(),
                                ImageTools.getPictureSize(
                                        msgData.getInt("picture_size_width"),
                                        msgData.getInt("picture_size_height")));
                    }
                    break;
                case 32:
                    if (msgData != null) {
                        mFlashBurstMode = msgData.getBoolean("is_burst_mode");
                    }
                    break;
                case 33:
                    if (mHolder != null) {
                        mHolder.callSetupFinishAnimation();
                    }
                    break;
                case 34:
                    if (CameraPreference.getStringValue("CAMERA_PREFRENCES_ADV",
                            CameraPreference.getBBNumberPreferenceKey(), null) == null
                            && SciflycamUpload.getInstance(getApplicationContext()).getUserPermission()) {
                        Thread classifyThd = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Log.d("CameraActivity", "---register bbnumber---");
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
                case 35:
                    mPQStatus = false;
                    break;
                case 36:
                    if(mPQStatus) {
                        uiHandler.sendEmptyMessageDelayed(36,
                                CHECK_PQ_STATUS_DURATION);
                    } else {
                        uiHandler.removeMessages(36);
                        clickedGallery();
                    }
                    checkFlashConfig();
                    break;

                case 37:
                    checkFlashConfig();
                    break;
                case 38:
                    if (mFlashManager != null) {
                        uiHandler.removeMessages(38);
                        showToast("LED TIME: " + mFlashManager.getLEDFlashTime(), Toast.LENGTH_LONG);
                    }
                    break;
                }
            }
        }
    };

    private boolean mUpdateGalleryIconByEditImage = false;
    private boolean mAlreadyRetry = false;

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

    private int mPictureTakingOrientation = 0;
    public boolean panoFlag = false;

    private PhoneBatteryManager.BatteryPowerChangedListener mBatteryPowerChangedListener =
            new PhoneBatteryManager.BatteryPowerChangedListener() {
        @Override
        public void onBatteryPowerChanged(int power) {
            mPhonePower = power;
        }
    };

    private short mDefaultDistance = 20;
    private Bitmap mThumbnailBitmap = null;
    private short mIsoValue = 100;
    private boolean mBShouldFlashWork = false;
    private final float S5_Speed = 0.059F;
    private final float S6_Speed = 0.0625F;
    private final float J5_Speed = 0.05F;
    private boolean mBFlashUpdateUI = false;
    private int mExportButtonTranslationModifyX = 0;
    private int mGuideSettingWidth = 0;
    private int mGuideSettingheight = 0;
    private int mGuideFlashWidth = 0;
    private int mGuideFlashheight = 0;
    private int mGuidePhotographWidth = 0;
    private int mGuideSideWidth = 0;
    private int mSidetWidth = 0;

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

    private String mExifOrientation = null;
    private boolean mPQStatus = false;
    private final int CHECK_PQ_STATUS_START_DELAY = 200;
    private final int CHECK_PQ_STATUS_DURATION = 100;
    private int powerLayoutWidth = 0;
    private int powerLayoutheight = 0;
    private int slideButtonWidth = 0;

    private LockScreenBroadcastReceiver.LockScreenListener mLockScreenListener =
            new LockScreenBroadcastReceiver.LockScreenListener() {
        @Override
        public void onUserPresent() {
            Log.d("CameraActivity", "onUserPresent");
        }

        @Override
        public void onScreenOn() {
            Log.d("CameraActivity", "onScreenOn");
            if (isExtFlashMode() && mCurrentFlashDevType == 0) {
                mFlashManager.setupFlashParameter();
            }
        }

        @Override
        public void onScreenOff() {
            Log.d("CameraActivity", "onScreenOff : " + String.valueOf(mPreview));
            if (mFlashManager != null && mCurrentFlashDevType == 0) {
                mFlashManager.stopCharge();
            }
        }
    };

    private int mCurrentFlashDevType = -1;
    private int mChargeTimes = 0;
    private final int OTGFLASH_CHARGE_DURATION = 5000;
    private final int CHARGE_TIME_MAX = 9;
    private final int CHARGE_RETRY_TIME = 5;
    private final int FLASH_FIRST_CHARGE_CHECK_DURATION = 3000;
    private final int FLASH_CHARGE_CHECK_DURATION = 1000;
    private boolean mFlashBurstMode = false;

    private boolean mBFromThirdApp = false;
    private Uri mThirdAppPictureUri = null;

}
