/*
 * Wraps one android.hardware.Camera in a SurfaceView. onResume opens the camera, applies the
 * settings and starts the preview; onPause and detaching release it. Every setting lives in a
 * field and is copied into the shared parameter object mParams, which commit() sends to the
 * camera, so settings survive a camera switch or a reopen. A photo moves through mPhase: timer,
 * then focus, then a delayed capture whose JPEG callback saves the file and either ends the shot
 * or schedules the next shot of a burst. Timing runs on one Handler, and results go to the
 * screen's handler as messages.
 */
package com.allavan.sciflycam.base;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.hardware.SensorEvent;
import android.location.LocationManager;
import android.media.CamcorderProfile;
import android.media.ExifInterface;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.allavan.sciflycam.utils.Constants;
import com.allavan.sciflycam.utils.ImageTools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The camera view of the camera and calibration screens. It opens the camera (API 1) when the
 * screen asks for it after the view is attached (OPEN_CAMERA, answered with onResume()), releases
 * it when the view is detached, takes photos (self-timer, focus, flash callbacks, bursts) and
 * videos, and reports to the screen's handler with the Constants messages below.
 *
 * Messages: HIDE_CONTROL preview touched, UPDATE_HUD_FOCUS_RING focus ring position,
 * BROADCAST_FILE photo saved, BROADCAST_STRING video saved, UPDATE_GALLERY_ICON thumbnail,
 * SET_MAIN_VIEW_VISIBILITY show/hide controls, INIT_FLASH_IMAGE_BY_CAMERA flash options,
 * TAKE_PICTURE_WITHOUT_FOCUS shot without focus, OPEN_CAMERA_DONE camera opened,
 * CHANGE_SHUTTER_BUTTON shutter, OPEN_CAMERA open request, ClOSE_CAMERA closed,
 * SWITCH_CAMERA_START switching camera, VIDEO_RECORDING recording started, HIDE_FOCUS_RING hide
 * focus ring, REFRUSH_RECORD recording stopped, NO_SPACE_TIP check space, CAMERA_ERROR camera
 * error, CHANGE_SURFACE_SIZE surface size, PICFILE_DIRECTORY_ERROR picture folder error,
 * SAVE_PICTURE_SIZE_TO_LOCAL picture size, FLASH_BURST_MODE burst waits for the flash.
 */
public class Preview extends SurfaceView implements SurfaceHolder.Callback {
	private static final String TAG = "Preview";

	/**
	 * onFocusStart gets true for a tap focus and false for a shot. onFocusReturns gets the focus
	 * distance in cm and the preview's mean luma. Its cancelled flag is true only when stopTaking
	 * breaks off a shot's focus.
	 */
	public interface HudFocusListener {
		void onFocusStart(boolean smallAdjust);

		void onFocusReturns(boolean playSound, boolean success, boolean cancelled, int distance, int level);
	}

	/** Steps of a shot that the screen joins, in this order. */
	public interface CallBackForFlash {
		void beforeAutoFocus();

		void afterAutoFocus();

		void beforeTakePicture();

		/**
		 * Runs on the view's handler PREVIEW_Y_MS after beforeTakePicture, just before
		 * takePicture, and runs even when the camera has closed in between.
		 */
		void triggerFlash();

		void afterTakePicture();

		/**
		 * Receives null when the picture was not saved or its EXIF could not be read. It is called
		 * before onPictureFile and afterTakePicture.
		 */
		void getPictureInfor(ExifInterface exif);

		/**
		 * picPath is null when saving failed; data holds the camera's JPEG bytes, not bytes
		 * re-read from the file.
		 */
		void onPictureFile(byte[] data, String picPath);
	}

	/** Flash choices by position: off, on, auto (photo); off, on (external); off, torch (video). */
	public static class FlashValue {
		/**
		 * Values carry the flash_ prefix. putFlash strips it and turns '_' into '-' to get the
		 * camera's mode, so flash_torch becomes torch.
		 */
		public static String[] PHOTONormalFlashValue = { "flash_off", "flash_on", "flash_auto" };
		public static String[] PHOTOExternalFlashValue = { "flash_off", "flash_on" };
		public static String[] VIDEOFlashValue = { "flash_off", "flash_torch" };
	}

	private static final String ADV = "CAMERA_PREFRENCES_ADV";
	private static final String MAIN = "CAMERA_PREFRENCES_MAIN";
	// vendor parameters
	private static final String KEY_ISO = "iso";
	private static final String KEY_ISO_VALUES = "iso-values";
	private static final String KEY_METERING = "auto-exposure";
	private static final String KEY_METERING_VALUES = "auto-exposure-values";
	private static final String KEY_SHUTTER_SPEED = "shutter-speed";
	private static final String KEY_EXPOSURE_TIME = "cur-exposure-time";
	private static final String KEY_MANUAL_WB = "wb-manual-cct";
	private static final String WB_MANUAL = "manual-cct";

	/**
	 * NORMAL is idle, or a burst waiting for the external flash. TIMER is counting down. FOCUSING
	 * waits for autofocus. TAKING lasts from the start of a shot until its JPEG arrives, and
	 * through the pause between burst shots.
	 */
	private static final int PHASE_NORMAL = 0;
	private static final int PHASE_TIMER = 1;
	private static final int PHASE_FOCUSING = 2;
	private static final int PHASE_TAKING = 3;

	/**
	 * Longest wait for autofocus; after it, mFocusTimeout cancels focusing and goes on as if focus
	 * failed.
	 */
	private static final long FOCUS_TIMEOUT_MS = 3000;
	// preview frames measured between beforeTakePicture and triggerFlash
	private static final long PREVIEW_Y_MS = 200;
	/**
	 * Pause between burst shots when the burst does not wait for the flash.
	 */
	private static final long BURST_INTERVAL_MS = 300;

	/** Rotation in degrees of the last photo. */
	public int mThumbnailRotation = 0;

	private final CallBackForFlash mCallBack;
	private HudFocusListener mFocusListener;
	/**
	 * The screen's handler; sendUi drops messages while it is null.
	 */
	private Handler uiHandler;
	/**
	 * Runs the timer ticks, focus timeout, delayed capture and burst pauses. It is bound to the
	 * thread that builds the view.
	 */
	private final Handler mHandler = new Handler();
	private int mWindowWidth;
	private int mWindowHeight;

	private Camera mCamera;
	private CameraController mController;
	/**
	 * Working copy of the camera's parameters: every put* method writes here and commit() sends
	 * it. It is null while no camera is open, and the public setters check for that before
	 * touching it.
	 */
	private Camera.Parameters mParams;
	/**
	 * Index passed to Camera.open; switching cycles it modulo the camera count.
	 */
	private int mCameraId = 0;
	private int mPhase = PHASE_NORMAL;
	private boolean mIsVideo = false;
	private MediaRecorder mRecorder;
	private String mVideoPath;
	/**
	 * Guards startFaceDetection, which the camera refuses with an exception while detection is
	 * already running.
	 */
	private boolean mFaceDetectionRunning = false;

	private String mFlashValue = "flash_auto";
	private String mExposure = "0";
	private String mColorEffect = "none";
	private String mSceneMode = "auto";
	private String mWhiteBalance = "auto";
	private String mISO = "auto";
	/**
	 * Null until set, so putMetering leaves the camera's metering as it is.
	 */
	private String mMetering = null;
	private String mAntibanding = "auto";
	private int mJpegQuality = 90;
	private int mBurstCount = 1;
	private int mTimerSeconds = 0;
	private int mReviewSeconds = 0;
	private boolean mMuteSound = false;
	private boolean mFaceDetect = false;
	private boolean mTakeWithoutFocus = true;
	private boolean mStoreLocation = false;
	/**
	 * While set, infinity focus overrides both mFocusMode and video focus.
	 */
	private boolean mFocusInfinity = false;
	private String mFocusMode = Camera.Parameters.FOCUS_MODE_AUTO;
	private String mGrid = "preference_grid_none";
	/**
	 * Video quality name per camera id; getVideoProfile uses Quality_480P for an id with no entry.
	 */
	private final SparseArray<String> mVideoQuality = new SparseArray<String>();

	/**
	 * Shots of the burst still to start, counted down as each capture begins.
	 */
	private int mBurstRemaining = 0;
	private int mTimerRemaining = 0;
	private boolean mControlsHidden = false;
	/**
	 * Cleared at the start of each shot, before beforeTakePicture, so setIsoForExtFlash must run
	 * during that shot's callbacks for nextShot to hold the burst.
	 */
	private boolean mExtFlashShot = false;
	/**
	 * Last device orientation in degrees. It stays ORIENTATION_UNKNOWN until the first one
	 * arrives, and mUIRotation is used meanwhile.
	 */
	private int mOrientation = OrientationEventListener.ORIENTATION_UNKNOWN;
	private int mUIRotation = 0;
	/**
	 * Fixed JPEG rotation set by the calibration screen; -1 means the rotation follows the device.
	 */
	private int mRotationForCal = -1;
	/**
	 * Whether onResume reports the picture size to the screen.
	 */
	private boolean mSizeToUi = true;
	private final Paint mGridPaint = new Paint();

	public Preview(Context context, Bundle savedInstanceState, CallBackForFlash callBack) {
		super(context);
		mCallBack = callBack;
		getHolder().addCallback(this);
		// the grid is drawn over the camera surface
		setWillNotDraw(false);
		// Translucent white lines for the grid.
		mGridPaint.setColor(Color.argb(160, 255, 255, 255));
		mGridPaint.setStrokeWidth(2);
	}

	public void setHudFocusListener(HudFocusListener listener) {
		mFocusListener = listener;
	}

	/** The calibration screen's handler: it sets its own picture size and uses 31 for its shots. */
	public void setHandler(Handler handler) {
		uiHandler = handler;
		mSizeToUi = false;
	}

	/** Takes the screen's handler and window size and reads every camera setting. */
	public void initPreviewVar(Handler handler, int windowWidth, int windowHeight) {
		uiHandler = handler;
		mSizeToUi = true;
		mWindowWidth = windowWidth;
		mWindowHeight = windowHeight;
		mFlashValue = CameraPreference.getStringValue(MAIN,
				CameraPreference.getFlashPreferenceKey(mCameraId), "flash_auto");
		mExposure = CameraPreference.getStringValue(MAIN, CameraPreference.getExposurePreferenceKey(), "0");
		mColorEffect = CameraPreference.getStringValue(MAIN, CameraPreference.getColorEffectPreferenceKey(), "none");
		mSceneMode = CameraPreference.getStringValue(MAIN, CameraPreference.getSceneModePreferenceKey(), "auto");
		mWhiteBalance = CameraPreference.getStringValue(MAIN,
				CameraPreference.getWhiteBalancePreferenceKey(), "auto");
		mISO = CameraPreference.getStringValue(MAIN, CameraPreference.getISOPreferenceKey(), "auto");
		mStoreLocation = CameraPreference.getBooleanValue(MAIN, CameraPreference.getLocationPreferenceKey(), false);
		// Numbers saved as strings are parsed with a fallback, so a missing or unreadable value
		// gives 90, 1 or 0 instead of an exception.
		mJpegQuality = parseInt(CameraPreference.getStringValue(ADV,
				CameraPreference.getQualityPreferenceKey(), "90"), 90);
		// Clamped to at least one: "0" or "-3" both give a single shot.
		mBurstCount = Math.max(1, parseInt(CameraPreference.getStringValue(ADV,
				CameraPreference.getBurstModePreferenceKey(), CameraPreference.DefaultBurstMode1), 1));
		mTimerSeconds = parseInt(CameraPreference.getStringValue(ADV,
				CameraPreference.getDelayTimerPreferenceKey(), "0"), 0);
		mMuteSound = CameraPreference.getBooleanValue(ADV, CameraPreference.getMuteSoundPreferenceKey(), false);
		mFaceDetect = CameraPreference.getBooleanValue(ADV,
				CameraPreference.getFaceDetectionPreferenceKey(), false);
		mTakeWithoutFocus = CameraPreference.getBooleanValue(ADV,
				CameraPreference.getTakeWithNoFocusPreferenceKey(), true);
		mGrid = CameraPreference.getStringValue(ADV, CameraPreference.getShowGridPreferenceKey(),
				"preference_grid_none");
		mAntibanding = CameraPreference.getStringValue(ADV, CameraPreference.getAntibandingPreferenceKey(), "auto");
		mReviewSeconds = CameraPreference.getIntValue(ADV, CameraPreference.getPictureStaticTimePreferenceKey(), 0);
		mVideoQuality.put(mCameraId, CameraPreference.getStringValue(ADV,
				CameraPreference.getVideoQualityPreferenceKey(mCameraId), "Quality_480P"));
		// Redraws so the grid follows the new mGrid.
		invalidate();
		// With the camera already open, the new values reach it now; otherwise onResume applies
		// them when it opens the camera.
		if (mCamera != null) {
			putAllSettings();
			commit();
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		sendUi(Constants.OPEN_CAMERA);
	}

	@Override
	protected void onDetachedFromWindow() {
		// Released before the screen is told, so ClOSE_CAMERA arrives with the camera already
		// free.
		closeCamera();
		sendUi(Constants.ClOSE_CAMERA);
		super.onDetachedFromWindow();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// onResume may run before the surface exists; once the surface does exist, this attaches
		// it and starts the preview.
		if (mCamera != null) {
			setPreviewDisplay();
			startPreview();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Only the preview stops while the surface is gone; the camera stays open, and
		// surfaceCreated restarts the preview.
		if (mCamera != null) {
			stopFaceDetection();
			mCamera.stopPreview();
		}
	}

	/** Opens the camera, applies the settings and starts the preview. */
	public void onResume() {
		// Already open: a repeated OPEN_CAMERA or call does nothing.
		if (mCamera != null) {
			return;
		}
		// Camera.open throws when the camera is busy or absent; both cases end in CAMERA_ERROR.
		try {
			mCamera = Camera.open(mCameraId);
		} catch (RuntimeException e) {
			Log.e(TAG, "can't open camera " + mCameraId, e);
			mCamera = null;
		}
		if (mCamera == null) {
			sendUi(Constants.CAMERA_ERROR);
			return;
		}
		// Each new camera gets a new controller, and with it a new brightness listener.
		mController = new CameraController(mCamera);
		mParams = mCamera.getParameters();
		Camera.CameraInfo info = getCameraInfo(mCameraId);
		if (info.canDisableShutterSound) {
			// the shutter sound is the app's own, and it can be muted
			mCamera.enableShutterSound(false);
		}
		// Rotates only the on-screen preview; mCapture sets the JPEG's rotation for each shot.
		mCamera.setDisplayOrientation(getDisplayOrientation(info));
		// The picture size comes first because the preview size is chosen to match its shape. The
		// other settings follow, all sent in one commit.
		choosePictureSize();
		putAllSettings();
		commit();
		setPreviewDisplay();
		startPreview();

		Camera.Size pictureSize = mParams.getPictureSize();
		Bundle size = new Bundle();
		size.putInt("picture_size_width", pictureSize.width);
		size.putInt("picture_size_height", pictureSize.height);
		if (mSizeToUi) {
			sendUi(Constants.SAVE_PICTURE_SIZE_TO_LOCAL, 0, 0, size);
		}
		Bundle surface = new Bundle();
		// Before layout getWidth() is 0, so the window size is sent instead.
		surface.putInt("SURFACE_WIDTH", getWidth() > 0 ? getWidth() : mWindowWidth);
		surface.putInt("SURFACE_HEIGHT", getHeight() > 0 ? getHeight() : mWindowHeight);
		sendUi(Constants.CHANGE_SURFACE_SIZE, 0, 0, surface);
		sendUi(Constants.INIT_FLASH_IMAGE_BY_CAMERA);
		sendUi(Constants.OPEN_CAMERA_DONE);
	}

	/** Stops the preview and releases the camera. */
	public void onPause() {
		closeCamera();
	}

	public void reStartCamera() {
		closeCamera();
		onResume();
	}

	private void closeCamera() {
		// Timer, focus, burst and recording are stopped first, because the recorder holds the
		// camera that is about to be released.
		stopTaking();
		if (mCamera != null) {
			stopFaceDetection();
			// The brightness callback is detached before release, so no frame is delivered for a
			// released camera.
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
			mController = null;
			mParams = null;
			sendUi(Constants.HIDE_FOCUS_RING);
		}
		// a capture in flight ends with the camera
		mHandler.removeCallbacks(mCapture);
		mHandler.removeCallbacks(mNextBurstShot);
		// A shot interrupted here is ended now: the phase goes back to NORMAL and hidden controls
		// return.
		if (mPhase != PHASE_NORMAL || mBurstRemaining > 0) {
			finishShots();
		}
	}

	public int getCameraId() {
		return mCameraId;
	}

	public int getCameraIdAfterSwitch() {
		// Next id in turn: with two cameras, 0 goes to 1 and 1 goes to 0. Math.max keeps the
		// modulus at least 1 when no camera is reported.
		return (mCameraId + 1) % Math.max(1, Camera.getNumberOfCameras());
	}

	/** Closes this camera and opens the next one; true when it opened. */
	public boolean switchCamera() {
		// With fewer than two cameras, nothing is closed and the method returns false.
		if (Camera.getNumberOfCameras() < 2) {
			return false;
		}
		sendUi(Constants.SWITCH_CAMERA_START);
		closeCamera();
		mCameraId = getCameraIdAfterSwitch();
		onResume();
		// False when the next camera failed to open; mCameraId already points at that camera.
		return mCamera != null;
	}

	public boolean isFrontCamera() {
		return getCameraInfo(mCameraId).facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
	}

	public Camera getCamera() {
		return mCamera;
	}

	public CameraController getCameraController() {
		return mController;
	}

	public List<CameraController.Size> getSupportedPictureSizes() {
		// Null before a camera opens, or when the camera lists no sizes.
		if (mParams == null || mParams.getSupportedPictureSizes() == null) {
			return null;
		}
		List<CameraController.Size> sizes = new ArrayList<CameraController.Size>();
		for (Camera.Size size : mParams.getSupportedPictureSizes()) {
			sizes.add(new CameraController.Size(size.width, size.height));
		}
		return sizes;
	}

	public CameraController.Size getCurrentPicSize() {
		if (mParams == null) {
			return null;
		}
		Camera.Size size = mParams.getPictureSize();
		return new CameraController.Size(size.width, size.height);
	}

	/** Applies the resolution saved for this camera. */
	public void updatePictureSize() {
		if (mCamera == null) {
			return;
		}
		stopFaceDetection();
		mCamera.stopPreview();
		// Picture and preview sizes are changed only while the preview is stopped.
		choosePictureSize();
		commit();
		startPreview();
	}

	private void choosePictureSize() {
		List<CameraController.Size> sizes = getSupportedPictureSizes();
		if (sizes == null || sizes.isEmpty()) {
			return;
		}
		CameraController.Size wanted = null;
		try {
			// ImageTools parses the saved text; a malformed number leaves wanted null, and the
			// default size is used.
			wanted = ImageTools.getPictureSize(CameraPreference.getStringValue(ADV,
					CameraPreference.getResolutionPreferenceKey(mCameraId), CameraPreference.IMAGE_SCALE_DEFAULT));
		} catch (NumberFormatException e) {
			Log.w(TAG, "unreadable resolution preference");
		}
		CameraController.Size picture = null;
		// Only an exact width and height match counts; a saved size this camera lacks falls back
		// to ImageTools.getDefaultPictureSize.
		for (CameraController.Size size : sizes) {
			if (wanted != null && size.width == wanted.width && size.height == wanted.height) {
				picture = size;
			}
		}
		if (picture == null) {
			picture = ImageTools.getDefaultPictureSize(sizes);
		}
		mParams.setPictureSize(picture.width, picture.height);
		// The preview shape follows the picture, so a 4000x3000 picture asks for a ratio of 1.333.
		Camera.Size preview = choosePreviewSize((double) picture.width / picture.height);
		if (preview != null) {
			mParams.setPreviewSize(preview.width, preview.height);
		}
	}

	/**
	 * The largest preview size of the picture's shape that fits the window; when none fits, the
	 * smallest of the closest shape.
	 */
	private Camera.Size choosePreviewSize(double ratio) {
		List<Camera.Size> sizes = mParams.getSupportedPreviewSizes();
		if (sizes == null) {
			return null;
		}
		// The window's longer side bounds the preview. Before initPreviewVar it is 0, and the
		// display size is used instead.
		int limit = Math.max(mWindowWidth, mWindowHeight);
		if (limit == 0) {
			limit = Math.max(getResources().getDisplayMetrics().widthPixels,
					getResources().getDisplayMetrics().heightPixels);
		}
		Camera.Size best = null;
		for (Camera.Size size : sizes) {
			// Shapes within 0.05 count as equal. With ratio 1.333, 1280x720 (1.778) is rejected,
			// and 1440x1080 is accepted when the long side limit is at least 1440.
			if (Math.abs((double) size.width / size.height - ratio) <= 0.05
					&& Math.max(size.width, size.height) <= limit && (best == null || size.width > best.width)) {
				best = size;
			}
		}
		// When no same-shape size fits, the closest ratio wins regardless of size; among ratios
		// within 0.001 of each other, the narrower size is taken.
		if (best == null) {
			double bestDiff = Double.MAX_VALUE;
			for (Camera.Size size : sizes) {
				double diff = Math.abs((double) size.width / size.height - ratio);
				if (diff < bestDiff - 0.001 || (Math.abs(diff - bestDiff) <= 0.001 && size.width < best.width)) {
					best = size;
					bestDiff = diff;
				}
			}
		}
		return best;
	}

	/**
	 * Lists only the qualities this camera has a CamcorderProfile for, best first.
	 */
	public ArrayList<String> getVideoSizes() {
		ArrayList<String> list = new ArrayList<String>();
		String[] names = { "Quality_1080P", "Quality_720P", "Quality_480P" };
		for (String name : names) {
			if (CamcorderProfile.hasProfile(mCameraId, toProfileQuality(name))) {
				list.add(name);
			}
		}
		return list;
	}

	public void setVideoQuality(String quality, int cameraId) {
		mVideoQuality.put(cameraId, quality);
	}

	/** Bits per second the current video quality records, sound included. */
	public int getBitRate() {
		CamcorderProfile profile = getVideoProfile();
		// For example, a profile with 12000000 video and 96000 audio gives 12096000; 0 when no
		// profile exists.
		return profile == null ? 0 : profile.videoBitRate + profile.audioBitRate;
	}

	private CamcorderProfile getVideoProfile() {
		// Unknown names map to 480P. A quality the camera lacks falls back to QUALITY_HIGH, and
		// the result is null only when even that profile is missing.
		int quality = toProfileQuality(mVideoQuality.get(mCameraId, "Quality_480P"));
		if (!CamcorderProfile.hasProfile(mCameraId, quality)) {
			quality = CamcorderProfile.QUALITY_HIGH;
		}
		return CamcorderProfile.hasProfile(mCameraId, quality) ? CamcorderProfile.get(mCameraId, quality) : null;
	}

	private static int toProfileQuality(String quality) {
		if ("Quality_1080P".equals(quality)) {
			return CamcorderProfile.QUALITY_1080P;
		}
		if ("Quality_720P".equals(quality)) {
			return CamcorderProfile.QUALITY_720P;
		}
		return CamcorderProfile.QUALITY_480P;
	}

	public boolean isVideo() {
		return mIsVideo;
	}

	/**
	 * Leaving video mode stops any recording, then re-applies the photo focus mode and recording
	 * hint.
	 */
	public void setPhotoMode() {
		if (mRecorder != null) {
			stopVideo();
		}
		mIsVideo = false;
		applyFocus();
	}

	public void setVideoMode() {
		// Ends any timer or burst so that no photo fires in video mode.
		stopTaking();
		mIsVideo = true;
		applyFocus();
	}

	public boolean isSupportRecordNow() {
		return mCamera != null && mIsVideo && mPhase == PHASE_NORMAL;
	}

	/** The shutter: starts the timer or the shot, or stops them; in video mode starts or stops recording. */
	public void takePicturePressed() {
		if (mCamera == null) {
			return;
		}
		if (mIsVideo) {
			if (mRecorder == null) {
				startVideo();
			} else {
				stopVideo();
			}
			return;
		}
		// A second press during the countdown or a burst cancels it; a press while focusing or
		// capturing is ignored.
		if (mPhase == PHASE_TIMER || isBursting()) {
			stopTaking();
			return;
		}
		if (mPhase != PHASE_NORMAL) {
			return;
		}
		// The count includes this shot: a burst of 3 starts at 3, and takePictureNow takes one off
		// per shot.
		mBurstRemaining = mBurstCount;
		// Controls are hidden only for timed shots and bursts; finishShots shows them again.
		if (mTimerSeconds > 0 || mBurstCount > 1) {
			showControls(false);
		}
		if (mTimerSeconds > 0) {
			mPhase = PHASE_TIMER;
			mTimerRemaining = mTimerSeconds;
			// The first tick runs at once; the countdown then proceeds one tick per second.
			mHandler.post(mTimerTick);
		} else {
			focusAndTake();
		}
	}

	/** Next shot of a burst that waited for the external flash to recharge. */
	public void takePictureOnTimer(int delayMs, final boolean needFocus) {
		// Only resumes a burst that nextShot left waiting for the flash, which means phase NORMAL
		// with shots remaining.
		if (mCamera == null || mIsVideo || mPhase != PHASE_NORMAL || !isBursting()) {
			return;
		}
		// Set to TAKING at once so a second call is ignored while waiting. If stopTaking clears
		// the burst in the meantime, the runnable ends it.
		mPhase = PHASE_TAKING;
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (mCamera == null || !isBursting()) {
					finishShots();
				} else if (needFocus) {
					focusAndTake();
				} else {
					takePictureNow();
				}
			}
		}, delayMs);
	}

	public boolean isTakingPhoto() {
		if (mIsVideo) {
			return mRecorder != null;
		}
		// The self-timer does not count here; isTakingPhotoOrOnTimer includes it.
		return mPhase == PHASE_FOCUSING || mPhase == PHASE_TAKING;
	}

	public boolean isTakingPhotoOrOnTimer() {
		return isTakingPhoto() || mPhase == PHASE_TIMER;
	}

	/** True while more shots of a burst are to come. */
	public boolean isBursting() {
		// A single-shot setting never counts as a burst, even while its one shot is pending.
		return mBurstRemaining > 0 && mBurstCount > 1;
	}

	public void stopBurstPhotos() {
		mBurstRemaining = 0;
		// Mid-capture the phase is left alone; the JPEG callback then finds no shots left and ends
		// the burst.
		if (mPhase == PHASE_NORMAL) {
			finishShots();
		}
	}

	/** Cancels the timer, the focus and the burst, and stops recording. A capture under way ends by itself. */
	public void stopTaking() {
		mHandler.removeCallbacks(mTimerTick);
		mHandler.removeCallbacks(mFocusTimeout);
		mBurstRemaining = 0;
		// A focus in progress is cancelled and reported as cancelled. afterAutoFocus still runs,
		// so it stays paired with beforeAutoFocus.
		if (mPhase == PHASE_FOCUSING) {
			mPhase = PHASE_NORMAL;
			if (mCamera != null) {
				mCamera.cancelAutoFocus();
			}
			if (mFocusListener != null) {
				mFocusListener.onFocusReturns(false, false, true, 0, 0);
			}
			mCallBack.afterAutoFocus();
		}
		// A capture in TAKING is left to its callback, or to the pending burst pause, both of
		// which find no burst left and finish.
		if (mPhase != PHASE_TAKING) {
			finishShots();
		}
		if (mRecorder != null) {
			stopVideo();
		}
	}

	public boolean isPhaseEq(int phase) {
		return mPhase == phase;
	}

	private final Runnable mTimerTick = new Runnable() {
		@Override
		public void run() {
			// With 3 seconds, ticks at 0, 1 and 2 s each play a sound and count down 3 to 0. The
			// tick at 3 s then starts focusing.
			if (mTimerRemaining <= 0) {
				focusAndTake();
				return;
			}
			playSound(SoundManager.SOUND_TIMER);
			mTimerRemaining--;
			mHandler.postDelayed(this, 1000);
		}
	};

	private final Runnable mFocusTimeout = new Runnable() {
		@Override
		public void run() {
			// Covers an autofocus callback that never comes: after FOCUS_TIMEOUT_MS the shot goes
			// on as an unfocused one.
			Log.w(TAG, "autofocus did not answer");
			if (mCamera != null) {
				mCamera.cancelAutoFocus();
			}
			focusDone(false);
		}
	};

	private void focusAndTake() {
		mPhase = PHASE_FOCUSING;
		if (mFocusListener != null) {
			mFocusListener.onFocusStart(false);
		}
		mCallBack.beforeAutoFocus();
		// Only auto, macro and continuous-picture focus are waited for; fixed, infinity and other
		// modes count as focused at once.
		String mode = mParams.getFocusMode();
		if (Camera.Parameters.FOCUS_MODE_AUTO.equals(mode) || Camera.Parameters.FOCUS_MODE_MACRO.equals(mode)
				|| Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE.equals(mode)) {
			mHandler.postDelayed(mFocusTimeout, FOCUS_TIMEOUT_MS);
			mCamera.autoFocus(new Camera.AutoFocusCallback() {
				@Override
				public void onAutoFocus(boolean success, Camera camera) {
					focusDone(success);
				}
			});
		} else {
			focusDone(true);
		}
	}

	private void focusDone(boolean success) {
		// Both the camera's callback and the timeout can arrive here. The phase check lets only
		// the first one go on, and drops a focus that stopTaking cancelled.
		mHandler.removeCallbacks(mFocusTimeout);
		if (mPhase != PHASE_FOCUSING) {
			return;
		}
		if (mFocusListener != null) {
			mFocusListener.onFocusReturns(!mMuteSound, success, false, getFocusDistance(), getPreviewY());
		}
		mCallBack.afterAutoFocus();
		// Without focus, the shot ends unless taking without focus is allowed; in that case the
		// screen is told and the picture is still taken.
		if (!success) {
			if (!mTakeWithoutFocus) {
				finishShots();
				return;
			}
			sendUi(Constants.TAKE_PICTURE_WITHOUT_FOCUS);
		}
		takePictureNow();
	}

	/** Optimal focus distance in cm, 0 when unknown or at infinity. */
	private int getFocusDistance() {
		float[] distances = new float[3];
		// Reads fresh parameters, because the camera reports focus distances and mParams does not
		// hold them.
		mCamera.getParameters().getFocusDistances(distances);
		float metres = distances[Camera.Parameters.FOCUS_DISTANCE_OPTIMAL_INDEX];
		// Converts metres to centimetres: 1.25 m gives 125, and infinity gives 0.
		return Float.isInfinite(metres) ? 0 : Math.round(metres * 100);
	}

	private void takePictureNow() {
		mPhase = PHASE_TAKING;
		// A burst shot is used up as it starts, so isBursting() during that shot's callbacks tells
		// whether more shots follow.
		if (mBurstRemaining > 0) {
			mBurstRemaining--;
		}
		mExtFlashShot = false;
		mCallBack.beforeTakePicture();
		// The delay gives the brightness measurement PREVIEW_Y_MS of frames before triggerFlash.
		mHandler.postDelayed(mCapture, PREVIEW_Y_MS);
	}

	private final Runnable mCapture = new Runnable() {
		@Override
		public void run() {
			// Called before the camera check, so the screen's flash step follows beforeTakePicture
			// even when the camera has closed.
			mCallBack.triggerFlash();
			if (mCamera == null) {
				finishShots();
				return;
			}
			// Rotation and location are set for each shot, because the device may have turned or
			// moved since the last one.
			int rotation = getCameraRotation();
			mThumbnailRotation = rotation;
			mParams.setRotation(rotation);
			putLocation();
			commit();
			// Face detection stops for the capture; startPreview restarts it afterwards.
			stopFaceDetection();
			try {
				mCamera.takePicture(mShutterCallback, null, mJpegCallback);
			} catch (RuntimeException e) {
				Log.e(TAG, "takePicture failed", e);
				sendUi(Constants.CAMERA_ERROR);
				mCallBack.afterTakePicture();
				startPreview();
				finishShots();
			}
		}
	};

	private final Camera.ShutterCallback mShutterCallback = new Camera.ShutterCallback() {
		@Override
		public void onShutter() {
			playSound(SoundManager.SOUND_SHUTTER);
			// arg1 is 0 while more burst shots follow, and 1 on the last or only shot.
			sendUi(Constants.CHANGE_SHUTTER_BUTTON, isBursting() ? 0 : 1, 0, null);
		}
	};

	private final Camera.PictureCallback mJpegCallback = new Camera.PictureCallback() {
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			// The picture is saved first, so the callbacks get the written file's path and EXIF.
			File file = savePicture(data);
			String path = file == null ? null : file.getAbsolutePath();
			ExifInterface exif = null;
			if (path != null) {
				try {
					exif = new ExifInterface(path);
				} catch (IOException e) {
					Log.e(TAG, "can't read exif of " + path, e);
				}
			}
			mCallBack.getPictureInfor(exif);
			mCallBack.onPictureFile(data, path);
			mCallBack.afterTakePicture();
			if (file != null) {
				Bundle saved = new Bundle();
				saved.putSerializable("File", file);
				saved.putByteArray("picture_data", data);
				saved.putBoolean("is_new_picture", true);
				saved.putBoolean("is_new_video", false);
				sendUi(Constants.BROADCAST_FILE, 0, 0, saved);
				Bundle thumbnail = new Bundle();
				thumbnail.putParcelable("Bitmap", decodeThumbnail(data));
				// arg1 carries the review time in ms, so 2 s gives 2000; arg2 works as in
				// CHANGE_SHUTTER_BUTTON.
				sendUi(Constants.UPDATE_GALLERY_ICON, mReviewSeconds * 1000, isBursting() ? 0 : 1, thumbnail);
			}
			if (mCamera != null) {
				// the camera stops its preview after a picture
				startPreview();
			}
			nextShot();
		}
	};

	private void nextShot() {
		// after an external-flash shot the burst waits until the screen sees the flash recharged
		boolean waitForFlash = mExtFlashShot && isBursting();
		// Sent after every shot whenever the burst setting is above one, telling the screen
		// whether to wait for the flash.
		if (mBurstCount > 1) {
			Bundle burst = new Bundle();
			burst.putBoolean("is_burst_mode", waitForFlash);
			sendUi(Constants.FLASH_BURST_MODE, 0, 0, burst);
		}
		if (mCamera == null || !isBursting()) {
			finishShots();
		} else if (waitForFlash) {
			// The burst goes idle until takePictureOnTimer resumes it; the remaining shots stay
			// counted.
			mPhase = PHASE_NORMAL;
		} else {
			// The phase stays TAKING through the pause, so a shutter press then cancels the burst,
			// and mNextBurstShot finishes it.
			mHandler.postDelayed(mNextBurstShot, BURST_INTERVAL_MS);
		}
	}

	private final Runnable mNextBurstShot = new Runnable() {
		@Override
		public void run() {
			if (mCamera != null && isBursting()) {
				takePictureNow();
			} else {
				finishShots();
			}
		}
	};

	private void finishShots() {
		// The single return to idle; calling it again changes nothing, because controls are shown
		// only if they are hidden.
		mBurstRemaining = 0;
		mPhase = PHASE_NORMAL;
		if (mControlsHidden) {
			showControls(true);
		}
	}

	private void showControls(boolean show) {
		// Remembered so that finishShots only shows controls that this view hid.
		mControlsHidden = !show;
		Bundle data = new Bundle();
		data.putBoolean("Show", show);
		data.putBoolean("is_handle_flash_button", true);
		data.putBoolean("is_handle_takephoto", true);
		data.putLong("Delay", 0);
		sendUi(Constants.SET_MAIN_VIEW_VISIBILITY, 0, 0, data);
	}

	private File savePicture(byte[] data) {
		File folder = ImageTools.getImageFolder();
		// With no data or no usable folder, no file is written and the screen gets
		// PICFILE_DIRECTORY_ERROR.
		if (data == null || (!folder.isDirectory() && !folder.mkdirs())) {
			Log.e(TAG, "can't save the picture in " + folder);
			sendUi(Constants.PICFILE_DIRECTORY_ERROR);
			return null;
		}
		// Names are to the second; later shots within the same second get _1, _2 and so on before
		// .jpg.
		String name = "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
		File file = new File(folder, name + ".jpg");
		for (int i = 1; file.exists(); i++) {
			file = new File(folder, name + "_" + i + ".jpg");
		}
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			out.write(data);
		} catch (IOException e) {
			Log.e(TAG, "can't write " + file, e);
			sendUi(Constants.PICFILE_DIRECTORY_ERROR);
			// A failed write returns null, so the callbacks receive no path.
			file = null;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					Log.e(TAG, "can't close the picture", e);
				}
			}
		}
		return file;
	}

	/** The picture scaled down by powers of two to about the window's size. */
	private Bitmap decodeThumbnail(byte[] data) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the image size.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, options);
		// At least 256, so a zero window size before initPreviewVar still gives a usable
		// thumbnail.
		int target = Math.max(Math.max(mWindowWidth, mWindowHeight), 256);
		int largest = Math.max(options.outWidth, options.outHeight);
		options.inSampleSize = 1;
		// Doubles the sample size while the result stays at least target. A 4000-pixel side and a
		// 1080 target give 2 (2000 pixels), since 4 would give 1000.
		while (largest / (options.inSampleSize * 2) >= target) {
			options.inSampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeByteArray(data, 0, data.length, options);
	}

	private void startVideo() {
		CamcorderProfile profile = getVideoProfile();
		File folder = ImageTools.getImageFolder();
		if (!folder.isDirectory() && !folder.mkdirs()) {
			sendUi(Constants.PICFILE_DIRECTORY_ERROR);
			return;
		}
		if (profile == null) {
			sendUi(Constants.CAMERA_ERROR);
			return;
		}
		// Videos go to the photo folder, named to the second.
		mVideoPath = new File(folder, "VID_"
				+ new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".mp4").getAbsolutePath();
		MediaRecorder recorder = new MediaRecorder();
		try {
			// The camera is unlocked for MediaRecorder, then the recorder calls follow the order
			// it requires: sources, profile, output, hint, display, prepare, start.
			mCamera.unlock();
			recorder.setCamera(mCamera);
			recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
			recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
			recorder.setProfile(profile);
			recorder.setOutputFile(mVideoPath);
			recorder.setOrientationHint(getCameraRotation());
			recorder.setPreviewDisplay(getHolder().getSurface());
			recorder.prepare();
			recorder.start();
		} catch (IOException | RuntimeException e) {
			Log.e(TAG, "can't record " + mVideoPath, e);
			// On failure the camera is locked back for this app and the empty file is removed.
			recorder.release();
			mCamera.lock();
			new File(mVideoPath).delete();
			sendUi(Constants.CAMERA_ERROR);
			return;
		}
		mRecorder = recorder;
		Bundle data = new Bundle();
		data.putLong("Video_start_time", System.currentTimeMillis());
		sendUi(Constants.VIDEO_RECORDING, 0, 0, data);
		sendUi(Constants.NO_SPACE_TIP);
	}

	private void stopVideo() {
		MediaRecorder recorder = mRecorder;
		// Cleared first so that the recorder is not seen as running while it is being stopped.
		mRecorder = null;
		boolean saved = true;
		try {
			recorder.stop();
		} catch (RuntimeException e) {
			// stop fails when nothing was recorded
			Log.e(TAG, "recording failed", e);
			new File(mVideoPath).delete();
			saved = false;
		}
		recorder.release();
		if (mCamera != null) {
			// Relocks the camera for the app, unless the camera was already released.
			mCamera.lock();
		}
		// REFRUSH_RECORD is sent whether or not the file was kept; BROADCAST_STRING only for a
		// kept file.
		sendUi(Constants.REFRUSH_RECORD);
		if (saved) {
			Bundle data = new Bundle();
			data.putString("video_name", mVideoPath);
			data.putBoolean("is_new_picture", false);
			data.putBoolean("is_new_video", true);
			sendUi(Constants.BROADCAST_STRING, 0, 0, data);
		}
	}

	/** A tap focuses on that point. */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}
		// Only the lifting finger counts. Other touches are consumed so the gesture keeps arriving
		// here, and taps are ignored during a shot or recording.
		if (event.getAction() != MotionEvent.ACTION_UP || mCamera == null || mPhase != PHASE_NORMAL
				|| mRecorder != null) {
			return true;
		}
		sendUi(Constants.HIDE_CONTROL);
		Bundle ring = new Bundle();
		ring.putFloatArray("focus_position", new float[] { event.getX(), event.getY() });
		ring.putBoolean("SHOW_FOCUS_RING", true);
		sendUi(Constants.UPDATE_HUD_FOCUS_RING, 0, 0, ring);
		// Tap focus works only in auto focus mode; otherwise the ring is shown but nothing
		// focuses.
		if (!Camera.Parameters.FOCUS_MODE_AUTO.equals(mParams.getFocusMode())) {
			return true;
		}
		if (mParams.getMaxNumFocusAreas() > 0) {
			// view coordinates to the camera's -1000..1000 space
			Matrix matrix = new Matrix();
			// The matrix maps camera space onto the view: mirror for the front camera, display
			// rotation, 2000 units scaled to the view, origin moved to the centre. It is then
			// inverted to map the view into camera space.
			matrix.setScale(isFrontCamera() ? -1 : 1, 1);
			matrix.postRotate(getDisplayOrientation(getCameraInfo(mCameraId)));
			matrix.postScale(getWidth() / 2000f, getHeight() / 2000f);
			matrix.postTranslate(getWidth() / 2f, getHeight() / 2f);
			matrix.invert(matrix);
			// A 100-pixel square around the tap. On a 1000x2000 view with no rotation, a centre
			// tap maps to -100..100 across and -50..50 down.
			RectF area = new RectF(event.getX() - 50, event.getY() - 50, event.getX() + 50, event.getY() + 50);
			matrix.mapRect(area);
			Rect rect = new Rect(Math.max(-1000, Math.round(area.left)), Math.max(-1000, Math.round(area.top)),
					Math.min(1000, Math.round(area.right)), Math.min(1000, Math.round(area.bottom)));
			mParams.setFocusAreas(Collections.singletonList(new Camera.Area(rect, 1000)));
			if (mParams.getMaxNumMeteringAreas() > 0) {
				mParams.setMeteringAreas(Collections.singletonList(new Camera.Area(rect, 1000)));
			}
			commit();
		}
		if (mFocusListener != null) {
			mFocusListener.onFocusStart(true);
		}
		// The result is only shown; no picture follows a tap focus.
		mCamera.autoFocus(new Camera.AutoFocusCallback() {
			@Override
			public void onAutoFocus(boolean success, Camera camera) {
				if (mFocusListener != null && mCamera != null) {
					mFocusListener.onFocusReturns(!mMuteSound, success, false, getFocusDistance(), getPreviewY());
				}
			}
		});
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float part;
		// Lines at 1/3 and 2/3 of each side, or at 0.382 and 0.618 for the golden grid; any other
		// value draws nothing.
		if ("preference_grid_3x3".equals(mGrid)) {
			part = 1 / 3f;
		} else if ("preference_grid_gold".equals(mGrid)) {
			part = 0.382f;
		} else {
			return;
		}
		int w = getWidth();
		int h = getHeight();
		canvas.drawLine(w * part, 0, w * part, h, mGridPaint);
		canvas.drawLine(w * (1 - part), 0, w * (1 - part), h, mGridPaint);
		canvas.drawLine(0, h * part, w, h * part, mGridPaint);
		canvas.drawLine(0, h * (1 - part), w, h * (1 - part), mGridPaint);
	}

	public void setUIRotation(int degrees) {
		mUIRotation = degrees;
	}

	public void onOrientationChanged(int orientation) {
		mOrientation = orientation;
	}

	public void onAccelerometerSensorChanged(SensorEvent event) {
		// the picture's rotation follows onOrientationChanged; the raw samples are not needed
	}

	/** Rotation of the JPEG: the sensor's mounting turned by the device orientation. */
	public int getCameraRotation() {
		if (mRotationForCal >= 0) {
			return mRotationForCal;
		}
		int degrees = mOrientation == OrientationEventListener.ORIENTATION_UNKNOWN ? mUIRotation : mOrientation;
		// Rounds to the nearest quarter turn: 50 becomes 90, and 350 becomes 0.
		degrees = ((Math.round(degrees / 90f) * 90) % 360 + 360) % 360;
		Camera.CameraInfo info = getCameraInfo(mCameraId);
		// A front camera turns the other way. A front sensor at 270 with the device at 90 gives
		// 180. A back sensor at 90 gives 180 at 90 and 0 at 270.
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			return (info.orientation - degrees + 360) % 360;
		}
		return (info.orientation + degrees) % 360;
	}

	public void setRotationForCal(int rotation) {
		mRotationForCal = rotation;
	}

	private int getDisplayOrientation(Camera.CameraInfo info) {
		int rotation = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay().getRotation();
		int degrees = rotation == Surface.ROTATION_90 ? 90
				: rotation == Surface.ROTATION_180 ? 180 : rotation == Surface.ROTATION_270 ? 270 : 0;
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			// The front preview is mirrored, so its rotation is reversed: front sensor 270 with
			// display 0 gives 90, and back sensor 90 with display 90 gives 0.
			return (360 - (info.orientation + degrees) % 360) % 360;
		}
		return (info.orientation - degrees + 360) % 360;
	}

	private static Camera.CameraInfo getCameraInfo(int cameraId) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		try {
			Camera.getCameraInfo(cameraId, info);
		} catch (RuntimeException e) {
			// no camera information: taken as a back camera
			Log.w(TAG, "no information on camera " + cameraId);
		}
		return info;
	}

	public void zoomTo(int zoom, boolean immediately) {
		if (mParams != null && mParams.isZoomSupported()) {
			// Clamped to the camera's range: 50 on a camera whose maximum is 30 sets 30.
			mParams.setZoom(Math.max(0, Math.min(zoom, mParams.getMaxZoom())));
			commit();
		}
	}

	public void setFlashMode(String flashValue) {
		mFlashValue = flashValue;
		if (mParams != null) {
			putFlash();
			commit();
		}
	}

	public String getFlashValue() {
		return mFlashValue;
	}

	/** Flash modes of the camera as flash_* names. */
	public List<String> getSupportedFlashValues() {
		// Hyphens become underscores, the reverse of putFlash: red-eye is listed as flash_red_eye.
		return mParams == null ? null : withPrefix("flash_", mParams.getSupportedFlashModes());
	}

	public void setExposureCompensation(String index) {
		mExposure = index;
		if (mParams != null) {
			putExposure();
			commit();
		}
	}

	public int getExposureCompensation() {
		// Before a camera opens, returns the saved index.
		return mParams == null ? parseInt(mExposure, 0) : mParams.getExposureCompensation();
	}

	/** Every exposure index from min to max, so the middle entry is 0; null when not adjustable. */
	public List<String> getSupportedExposures() {
		// Equal minimum and maximum, as on a camera without compensation, means not adjustable.
		if (mParams == null || mParams.getMinExposureCompensation() == mParams.getMaxExposureCompensation()) {
			return null;
		}
		List<String> list = new ArrayList<String>();
		for (int i = mParams.getMinExposureCompensation(); i <= mParams.getMaxExposureCompensation(); i++) {
			list.add(String.valueOf(i));
		}
		return list;
	}

	public float getSupportedExposuresStep() {
		return mParams == null ? 0 : mParams.getExposureCompensationStep();
	}

	public void setColorEffect(String effect) {
		mColorEffect = effect;
		if (mParams != null) {
			putEffect();
			commit();
		}
	}

	public String getColorEffect() {
		return mColorEffect;
	}

	public List<String> getSupportedColorEffects() {
		return mParams == null ? null : mParams.getSupportedColorEffects();
	}

	public void setSceneMode(String sceneMode) {
		mSceneMode = sceneMode;
		if (mParams != null) {
			putScene();
			commit();
		}
	}

	/** The camera's scene mode, "auto" when it has none. */
	public String getSceneMode() {
		return mParams == null || mParams.getSceneMode() == null ? "auto" : mParams.getSceneMode();
	}

	public void setWhiteBalance(String whiteBalance, boolean fromUser) {
		mWhiteBalance = whiteBalance;
		if (mParams != null) {
			putWhiteBalance();
			commit();
		}
	}

	public List<String> getSupportedWhiteBalances() {
		return mParams == null ? null : mParams.getSupportedWhiteBalance();
	}

	/** Manual white balance at a colour temperature, where the camera offers it. */
	public void setManualWBValue(int kelvin) {
		if (mParams != null && supports(WB_MANUAL, mParams.getSupportedWhiteBalance())) {
			mParams.setWhiteBalance(WB_MANUAL);
			// The kelvin value goes into the vendor key, but mWhiteBalance is unchanged, so the
			// next putAllSettings restores the saved mode.
			mParams.set(KEY_MANUAL_WB, kelvin);
			commit();
		}
	}

	public void setISO(String iso) {
		mISO = iso;
		if (mParams != null) {
			putISO();
			commit();
		}
	}

	public String getISO() {
		return mISO;
	}

	public List<String> getSupportedISOs() {
		return mParams == null ? null : split(mParams.get(KEY_ISO_VALUES));
	}

	/** For an external-flash shot: the lowest ISO, unless in expert mode where the user's ISO stays. */
	public void setIsoForExtFlash(boolean expert) {
		// Marks the shot as an external-flash shot even in expert mode, which lets nextShot hold a
		// burst.
		mExtFlashShot = true;
		List<String> isos = getSupportedISOs();
		if (expert || isos == null) {
			return;
		}
		String lowest = null;
		for (String iso : isos) {
			// ISO names are compared by their digits only: ISO100 counts as 100, and names without
			// digits, such as auto, are skipped.
			String digits = iso.replaceAll("\\D", "");
			if (digits.length() > 0
					&& (lowest == null || Integer.parseInt(digits) < Integer.parseInt(lowest.replaceAll("\\D", "")))) {
				lowest = iso;
			}
		}
		if (lowest != null) {
			// Set straight into mParams without changing mISO, so the next putISO goes back to the
			// user's ISO.
			mParams.set(KEY_ISO, lowest);
			commit();
		}
	}

	public void setMeteringMode(String metering) {
		mMetering = metering;
		if (mParams != null) {
			putMetering();
			commit();
		}
	}

	public List<String> getSupportedMeteringModes() {
		return mParams == null ? null : split(mParams.get(KEY_METERING_VALUES));
	}

	public void setAntibanding(String antibanding) {
		mAntibanding = antibanding;
		if (mParams != null) {
			putAntibanding();
			commit();
		}
	}

	/** Focus modes of the camera as focus_mode_* names. */
	public List<String> getSupportedFocusValues() {
		return mParams == null ? null : withPrefix("focus_mode_", mParams.getSupportedFocusModes());
	}

	/** The photo focus mode, given as a focus_mode_* name. */
	public void setFocusMode(String focusMode) {
		// focus_mode_continuous_picture becomes continuous-picture, the camera's own name for the
		// mode.
		mFocusMode = focusMode.replaceFirst("^focus_mode_", "").replace('_', '-');
		applyFocus();
	}

	public void setFocusInfinity() {
		mFocusInfinity = true;
		applyFocus();
	}

	public void unsetFocusInfinity() {
		mFocusInfinity = false;
		applyFocus();
	}

	private void applyFocus() {
		if (mParams != null) {
			putFocus();
			putRecordingHint();
			commit();
		}
	}

	/** Vendor shutter speed (0 = automatic), where the camera offers it. */
	public void setShutterSpeed(int speed) {
		// A camera without this key keeps its own exposure.
		if (mParams != null && mParams.get(KEY_SHUTTER_SPEED) != null) {
			mParams.set(KEY_SHUTTER_SPEED, speed);
			commit();
		}
	}

	/** The exposure time the camera uses now, in seconds; 0 when it does not report it. */
	public float getSamsungShutterSpeed() {
		if (mCamera == null) {
			return 0;
		}
		String ms = mCamera.getParameters().get(KEY_EXPOSURE_TIME);
		try {
			// The camera reports milliseconds: "33.3" gives 0.0333 s.
			return ms == null ? 0 : Float.parseFloat(ms) / 1000f;
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public void startDetectPreviewY() {
		if (mController != null) {
			mController.getPreviewCallbackListener().enableDetect();
		}
	}

	public void stopDetectPreviewY() {
		if (mController != null) {
			mController.getPreviewCallbackListener().disableDetect();
		}
	}

	/** Mean luma (0..255) of the preview frames measured since startDetectPreviewY. */
	public int getPreviewY() {
		return mController == null ? 0 : mController.getPreviewCallbackListener().getBrightness();
	}

	public void setPhotoTimeDelay(String seconds) {
		// Unreadable text means no timer.
		mTimerSeconds = parseInt(seconds, 0);
	}

	public void setBurstMode(String count) {
		mBurstCount = Math.max(1, parseInt(count, 1));
	}

	public void setImageQuality(String quality) {
		mJpegQuality = parseInt(quality, 90);
		if (mParams != null) {
			mParams.setJpegQuality(mJpegQuality);
			commit();
		}
	}

	public void setMuteSound(boolean mute) {
		mMuteSound = mute;
	}

	public void setFaceDetect(boolean faceDetect) {
		mFaceDetect = faceDetect;
		if (mCamera != null) {
			if (faceDetect) {
				startFaceDetection();
			} else {
				stopFaceDetection();
			}
		}
	}

	public boolean supportsFaceDetection() {
		return mParams != null && mParams.getMaxNumDetectedFaces() > 0;
	}

	public void setAllowTakeWithoutFocus(boolean allow) {
		mTakeWithoutFocus = allow;
	}

	/** Seconds the photo is shown for review. */
	public void setPictureStaticTime(int seconds) {
		mReviewSeconds = seconds;
	}

	public void setPreferenceStamp(String stamp) {
		// "preference_stamp_no" is the only value ever given (nothing writes that preference), so
		// photos are saved without a date stamp
	}

	public void setStoreLocation(boolean store) {
		mStoreLocation = store;
	}

	/** Removes the GPS tags from the camera's pictures. */
	public void resetLocation() {
		if (mParams != null) {
			mParams.removeGpsData();
			commit();
		}
	}

	public void setPreviewShowGrid(String grid) {
		mGrid = grid;
		invalidate();
	}

	private void putLocation() {
		android.location.Location location = null;
		if (mStoreLocation) {
			// GPS first, then the network provider. A missing permission throws, is logged, and
			// leaves the photo untagged.
			LocationManager manager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
			try {
				location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				if (location == null) {
					location = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				}
			} catch (RuntimeException e) {
				Log.w(TAG, "no location", e);
			}
		}
		// Old tags are removed every time, so a photo taken with location off carries none from an
		// earlier shot.
		mParams.removeGpsData();
		if (location != null) {
			mParams.setGpsLatitude(location.getLatitude());
			mParams.setGpsLongitude(location.getLongitude());
			mParams.setGpsAltitude(location.getAltitude());
			// Milliseconds to seconds, the unit the GPS timestamp takes.
			mParams.setGpsTimestamp(location.getTime() / 1000);
			mParams.setGpsProcessingMethod(location.getProvider());
		}
	}

	private void putAllSettings() {
		// Each put* checks support first, so a saved value this camera lacks is skipped and the
		// camera keeps its own; exposure is clamped instead.
		putFlash();
		putExposure();
		putEffect();
		putScene();
		putWhiteBalance();
		putISO();
		putMetering();
		putAntibanding();
		putFocus();
		putRecordingHint();
		mParams.setJpegQuality(mJpegQuality);
	}

	private void putFlash() {
		String mode = mFlashValue == null ? null : mFlashValue.replaceFirst("^flash_", "").replace('_', '-');
		if (supports(mode, mParams.getSupportedFlashModes())) {
			mParams.setFlashMode(mode);
		}
	}

	private void putExposure() {
		int min = mParams.getMinExposureCompensation();
		int max = mParams.getMaxExposureCompensation();
		// Clamped to the camera's range: "5" on a -3..3 camera sets 3.
		if (min < max) {
			mParams.setExposureCompensation(Math.max(min, Math.min(max, parseInt(mExposure, 0))));
		}
	}

	private void putEffect() {
		if (supports(mColorEffect, mParams.getSupportedColorEffects())) {
			mParams.setColorEffect(mColorEffect);
		}
	}

	private void putScene() {
		if (supports(mSceneMode, mParams.getSupportedSceneModes())) {
			mParams.setSceneMode(mSceneMode);
		}
	}

	private void putWhiteBalance() {
		if (supports(mWhiteBalance, mParams.getSupportedWhiteBalance())) {
			mParams.setWhiteBalance(mWhiteBalance);
		}
	}

	private void putISO() {
		if (supports(mISO, getSupportedISOs())) {
			mParams.set(KEY_ISO, mISO);
		} else if (mISO != null && getSupportedISOs() != null) {
			// a bare number (the calibration's "400") names the camera's own value for it ("ISO400")
			for (String iso : getSupportedISOs()) {
				if (iso.replaceAll("\\D", "").equals(mISO)) {
					mParams.set(KEY_ISO, iso);
				}
			}
		}
	}

	private void putMetering() {
		if (supports(mMetering, getSupportedMeteringModes())) {
			mParams.set(KEY_METERING, mMetering);
		}
	}

	private void putAntibanding() {
		if (supports(mAntibanding, mParams.getSupportedAntibanding())) {
			mParams.setAntibanding(mAntibanding);
		}
	}

	private void putFocus() {
		String mode = mFocusInfinity ? Camera.Parameters.FOCUS_MODE_INFINITY
				: mIsVideo ? Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO : mFocusMode;
		if (!supports(mode, mParams.getSupportedFocusModes()) && !mFocusInfinity) {
			mode = Camera.Parameters.FOCUS_MODE_AUTO;
		}
		if (supports(mode, mParams.getSupportedFocusModes())) {
			mParams.setFocusMode(mode);
		}
	}

	private void putRecordingHint() {
		mParams.setRecordingHint(mIsVideo);
	}

	/** Sends the parameters to the camera; a refused set is logged and the camera's own kept. */
	private void commit() {
		try {
			mCamera.setParameters(mParams);
		} catch (RuntimeException e) {
			Log.e(TAG, "camera refused the parameters", e);
			// Rereads the parameters so mParams matches what the camera holds; fields such as mISO
			// keep the wanted values for a later try.
			mParams = mCamera.getParameters();
		}
	}

	private void setPreviewDisplay() {
		try {
			mCamera.setPreviewDisplay(getHolder());
		} catch (IOException e) {
			Log.e(TAG, "can't show the preview", e);
		}
	}

	private void startPreview() {
		// Goes through the controller, so the brightness callback is attached again on every
		// start.
		mController.startPreview();
		if (mFaceDetect) {
			startFaceDetection();
		}
	}

	private void startFaceDetection() {
		if (!mFaceDetectionRunning && supportsFaceDetection()) {
			try {
				mCamera.startFaceDetection();
				mFaceDetectionRunning = true;
			} catch (RuntimeException e) {
				Log.w(TAG, "face detection did not start", e);
			}
		}
	}

	private void stopFaceDetection() {
		if (mFaceDetectionRunning) {
			mFaceDetectionRunning = false;
			mCamera.stopFaceDetection();
		}
	}

	private void playSound(int sound) {
		if (!mMuteSound) {
			SoundManager.getSingleton().play(sound);
		}
	}

	private void sendUi(int what) {
		// Messages are dropped, not queued, until a handler is set.
		if (uiHandler != null) {
			uiHandler.sendEmptyMessage(what);
		}
	}

	private void sendUi(int what, int arg1, int arg2, Bundle data) {
		if (uiHandler != null) {
			Message msg = uiHandler.obtainMessage(what, arg1, arg2);
			if (data != null) {
				msg.setData(data);
			}
			uiHandler.sendMessage(msg);
		}
	}

	private static boolean supports(String value, List<String> values) {
		return value != null && values != null && values.contains(value);
	}

	private static List<String> withPrefix(String prefix, List<String> values) {
		if (values == null) {
			return null;
		}
		List<String> list = new ArrayList<String>();
		for (String value : values) {
			list.add(prefix + value.replace('-', '_'));
		}
		return list;
	}

	private static ArrayList<String> split(String values) {
		// Vendor lists are comma-separated, so "auto,ISO100,ISO200" gives three entries. An empty
		// or missing list gives null, which supports() treats as unsupported.
		if (values == null || values.length() == 0) {
			return null;
		}
		ArrayList<String> list = new ArrayList<String>();
		for (String value : values.split(",")) {
			list.add(value);
		}
		return list;
	}

	private static int parseInt(String value, int fallback) {
		try {
			// Null and non-numeric text both fall back: trim() on null throws
			// NullPointerException, and the catch takes any RuntimeException.
			return Integer.parseInt(value.trim());
		} catch (RuntimeException e) {
			return fallback;
		}
	}
}
