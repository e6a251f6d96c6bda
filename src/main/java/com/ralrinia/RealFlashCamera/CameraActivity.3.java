package com.ralrinia.RealFlashCamera;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;
import com.allavan.sciflycam.base.CameraController;
import com.allavan.sciflycam.base.CameraPreference;
import com.allavan.sciflycam.base.ExposureCorrect;
import com.allavan.sciflycam.base.OptimalityParameter;
import com.allavan.sciflycam.base.Preview;
import com.allavan.sciflycam.base.SoundManager;
import com.allavan.sciflycam.database.Location;
import com.allavan.sciflycam.guide.WelcomeActivity;
import com.allavan.sciflycam.utils.SciflycamUpload;
import com.allavan.sciflycam.utils.Tools;
import com.allavan.sciflycam.utils.Util;
import com.talvevio.FlashManager;
import java.util.ArrayList;
import java.util.List;

public class CameraActivity extends Activity {
    private boolean bFailedToScan;
    private boolean bFlashWork;
    private LockScreenBroadcastReceiver lockScreenBroadcastReceiver;
    private int mCameraMode;
    private boolean mClickAgain;
    private Dialog mCurrentDialog;
    private int mDetectedDistance;
    private short mDistance;
    private ArrayList<String> mEXTFlashPictureSizes;
    private ExposureCorrect mExposureCorrect;
    private List<FlashOption> mFlashOptions;
    public Bitmap mGalleryBitmap;
    private Handler mHandler;
    private CameraHolder mHolder;
    private List<FlashOption> mLEDOptions;
    private Location mLocation;
    private long mMaxRecordingTime;
    private boolean mNeedOPFlashSetup;
    private boolean mNeedRefresh;
    private boolean mNeedRefreshEffects;
    private int mOPFlashSetupFailedTimes;
    private int mOrientation;
    private int mOrientationCompensation;
    private CameraOrientationEventListener mOrientationListener;
    private PhoneBatteryManager mPhoneBatteryManager;
    private int mPhonePower;
    private ArrayList<String> mPictureSize;
    private ArrayList<CameraController.Size> mSupportedPictureSize;
    private boolean mSwitchRingPadFlag;
    private List<FlashOption> mVideoLEDOptions;
    public int mWindowHeight;
    public int mWindowWidth;
    private boolean isCameraCanInBackground = false;
    private SensorManager mSensorManager = null;
    private Sensor mSensorAccelerometer = null;
    private FlashManager mFlashManager = null;
    private FlashManagerListener mFlashManagerListener = null;
    private OptimalityParameter mOptimalityParameter = null;
    private Preview mPreview = null;
    private boolean mNeedShowFlashConnectImage;
    @SuppressLint("HandlerLeak")
    private Handler uiHandler;
    private boolean mUpdateGalleryIconByEditImage;
    private boolean mAlreadyRetry;
    private SensorEventListener accelerometerListener;
    private PhoneBatteryManager.BatteryPowerChangedListener mBatteryPowerChangedListener;
    private boolean mBWillEditPreviewImage;
    private LockScreenBroadcastReceiver.LockScreenListener mLockScreenListener;
    private int mChargeTimes;
    private boolean mBFromThirdApp;
    private Uri mThirdAppPictureUri;
    private BroadcastReceiver mMainBroadCast;

    private void initLocalVar() {
        mClickAgain = false;

        bFlashWork = false;
        bFailedToScan = false;
        mVideoLEDOptions = new ArrayList<FlashOption>();
        mFlashOptions = new ArrayList<FlashOption>();
        mLEDOptions = new ArrayList<FlashOption>();
        // photo mode
        mCameraMode = 1;

        mNeedRefresh = false;
        mNeedRefreshEffects = false;

        mGalleryBitmap = null;

        mOrientationCompensation = 0;
        // Orientation stays unknown until the orientation listener reports a value.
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

    private void initActivityVars(Bundle savedInstanceState) {
        // Fields are reset first, so the listeners and preview created below never see values left
        // from an earlier run.
        initLocalVar();
        Util.getScreenSize(this);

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
        // When the device has no accelerometer, mSensorAccelerometer stays null.
        if (mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null) {
            Log.d("CameraActivity", "found accelerometer");
            mSensorAccelerometer = mSensorManager
                    .getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        } else {
            Log.d("CameraActivity", "no support for accelerometer");
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.ralrinia.RealFlashCamera.CALIBRATION_RESULT");
        filter.addAction("com.ralrinia.RealFlashCamera.CHANGE_RESOLUTION");
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(mMainBroadCast, filter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("CameraActivity", "onCreate");

        Util.cleanMemory(getApplicationContext());
        long time_s = System.currentTimeMillis();
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_camera);
        // Posted so the orientation update runs after the content view is set and attached, when
        // getRootView can return a child.
        getRootView(this).post(new Runnable() {
            @Override
            public void run() {
                updateInterfaceOrientation();
            }
        });

        // Calls carrying this action are treated as third-party capture requests; without extras
        // the output URI stays null.
        if ("take_photo_from_third_app".equals(getIntent().getAction())) {
            mBFromThirdApp = true;
            if (getIntent().getExtras() != null) {
                mThirdAppPictureUri = (Uri) getIntent().getExtras().getParcelable(android.provider.MediaStore.EXTRA_OUTPUT);
            }
        } else {
            mBFromThirdApp = false;
        }
        Tools.deleteDatabase(this, false);
        SciflycamUpload.getInstance(this.getApplicationContext());
        SciflycamUpload.getInstance(this.getApplicationContext())
                .setCameraActivity(this);
        SoundManager.getSingleton().preload(this);

        int runcount = CameraPreference.getIntValue("CAMERA_PREFRENCES_ADV",
                CameraPreference.getRunCountKey(), -1);

        // A missing run count reads back as the default of -1, which marks the first launch.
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
        // Window flags are set before the views, preview and receivers are built.
        initActivityVars(savedInstanceState);
        resetFlashImageResIndex();
        mNeedShowFlashConnectImage = false;
        Log.d("CameraActivity", "time for Activity startup: "
                + (System.currentTimeMillis() - time_s));
        // The main view starts disabled; onStop disables it again.
        setMainViewEnable(false);
    }

    protected boolean checkSpace() {
        // With no preview the check always passes.
        if (mPreview != null) {
            int bitRate = mPreview.getBitRate();
            Log.i("CameraActivity", "bitRate : " + bitRate);
            // The bit rate is divided by 8 to give bytes for the remaining-time estimate.
            mMaxRecordingTime = Tools.getRecordTimeUsable(bitRate / 8);

            // A positive recording time passes without the free-space test; only when no time is
            // left is the 10-unit space check applied.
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

    protected void checkSpaceLeft() {

        if (!(Tools.isAvaiableSpace(50))) {
            showToast(R.string.no_space, Toast.LENGTH_SHORT);
        }
    }

    private void setVideoQuality(String quality, int cameraId) {
        // A null quality leaves the current video quality unchanged.
        if (mPreview != null && quality != null) {
            mPreview.setVideoQuality(quality, cameraId);
        }
    }

    /**
     * Returns the first child of the content frame, which is null before setContentView.
     */
    private static View getRootView(Activity context) {
        return ((ViewGroup) context.findViewById(android.R.id.content))
                .getChildAt(0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // request code of the image edit activity
        if (1 == requestCode) {
            // Cleared so that onStop can finish the activity for a third-party caller again.
            mBWillEditPreviewImage = false;

            if (data != null && data.getExtras() != null
                    && ImageEditUnit.getInstance().getPQDealFile() != null) {
                Bundle bundle = data.getExtras();
                int selectIndex = bundle.getInt("image_edit_select_index");

                // An index of -1 means the edited image is dropped: its file is deleted, and a
                // third-party caller gets RESULT_CANCELED.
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
                    // With no edited bitmap, nothing is corrected and the edit data is not
                    // cleared.
                    if (ImageEditUnit.getInstance().getEditResultBitmap() != null) {
                        correctExternalFlashExposure(ImageEditUnit
                                .getInstance().getPQDealFile(), selectIndex);
                        updateGalleryIconToBitmap(ImageEditUnit.getInstance()
                                .getEditResultBitmap(), null);

                        ImageEditUnit.getInstance().cleanImageEditData();
                        // Makes the next onResume skip updateGalleryIcon once, so the icon keeps
                        // the edited bitmap set just above.
                        mUpdateGalleryIconByEditImage = true;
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

    @Override
    protected void onResume() {
        Log.d("CameraActivity", "onResume");

        super.onResume();

        // The preview is re-added only when the main view has no first child, which undoes the
        // removal done in onStop.
        if (mPreview != null && mHolder != null && mHolder.getMainView() != null && mHolder.getMainView().getChildAt(0) == null) {
            mHolder.getMainView().addView(mPreview);
        }

        if (mHolder != null) {
            mHolder.showShutterBlackClothView(false);
        }

        if (uiHandler != null) {
            uiHandler.sendEmptyMessage(20);
        }

        // Registered on every resume and unregistered in onPause, so the sensor is read only while
        // in the foreground.
        mSensorManager.registerListener(accelerometerListener,
                mSensorAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);

        if (!isCameraCanInBackground) {
            setImmersiveMode(true);
        }

        // The flag is consumed here, so only the resume right after an edit result skips the
        // refresh.
        if (!mUpdateGalleryIconByEditImage) {
            updateGalleryIcon();
        } else {
            mUpdateGalleryIconByEditImage = false;
        }

        if (mPreview != null) {
            // The preview is given the UI handler and window size again on every resume.
            mPreview.initPreviewVar(uiHandler, mWindowWidth, mWindowHeight);
            updateAdjustTimingValue();
        }

        if (mFlashManager != null) {
            mFlashManager.setListener(mFlashManagerListener);
        }
    }

    @Override
    protected void onPause() {
        Log.d("CameraActivity", "onPause");
        super.onPause();
        mSensorManager.unregisterListener(accelerometerListener);
    }

    @Override
    protected void onStop() {
        Log.d("CameraActivity", "onStop");
        setMainViewEnable(false);
        // Removes the preview on stop; onResume adds it back.
        if (mHolder != null && mHolder.getMainView() != null && mHolder.getMainView().getChildAt(0) != null) {
            mHolder.getMainView().removeView(mPreview);
        }

        // For a third-party caller the activity finishes on stop, unless an edit of the preview
        // image is pending.
        if (isFromThirdApp() && !WillEditPreviewImage()) {
            // For a third-party caller, finish when stopped unless the preview image is being edited.
            finish();
        }

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Log.d("CameraActivity", "onDestroy");
        super.onDestroy();
        // Receivers registered in initActivityVars are unregistered here, once per created
        // activity.
        unregisterReceiver(mMainBroadCast);
        lockScreenBroadcastReceiver.unRegisterScreenActionReceiver(this);
        if (mFlashManager != null) {
            mFlashManager.stopCharge();
            mFlashManager.release();
            // The listener is cleared after release so no callback reaches this activity once it
            // is gone.
            mFlashManager.setListener(null);
            mFlashManager = null;
        }
        if (mLocation != null) {
            mLocation.stopLocation();
        }
        if (mPhoneBatteryManager != null) {
            mPhoneBatteryManager.stopBatteryStateCapture();
        }
        if (uiHandler != null) {
            // Pending messages and callbacks are dropped so none runs after destroy.
            uiHandler.removeCallbacksAndMessages(null);
        }
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }

        closeCamDialog();
        CameraPreference.clearPreferences("CAMERA_PREFRENCES_MAIN");

        if (isFromThirdApp()) {
            // A result already set, such as by the edit flow, is kept; otherwise the caller gets
            // RESULT_CANCELED.
            setResultCodeIfNotSetBefore(RESULT_CANCELED);
        }
    }

    private void flashChargeTimeOutWait() {
        if (uiHandler != null) {
            // Marks that a retry is in progress; flashChargeTimeOutCancel clears it.
            mAlreadyRetry = true;
            int chargeTimeSec = CameraPreference.getIntValue("CAMERA_PREFRENCES_ADV",
                    CameraPreference.getTestPreviewYInputPreferenceKey(), 9);
            // Keeps five seconds back from the stored charge time and clamps at zero, so the
            // default of 9 gives 4 and any value of 5 or less gives 0.
            mChargeTimes = chargeTimeSec - 5 < 0 ? 0 : chargeTimeSec - 5;
            // start the charge countdown and show the retry dialog
            uiHandler.sendEmptyMessage(25);
            showCamDialog(14);
        }
    }

    private void flashChargeTimeOutCancel() {
        // Without a holder or preview nothing is reset, including mChargeTimes and mAlreadyRetry.
        if (mHolder == null || mPreview == null) {
            return;
        }
        mHolder.stopChargeAnimation();
        mPreview.stopTaking();
        closeFlashDevice();
        mChargeTimes = 0;
        mAlreadyRetry = false;
    }
}
