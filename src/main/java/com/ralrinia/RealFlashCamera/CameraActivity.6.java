package com.ralrinia.RealFlashCamera;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import com.allavan.sciflycam.base.CameraPreference;
import com.allavan.sciflycam.base.ExposureCorrect;
import com.allavan.sciflycam.base.Preview;
import com.allavan.sciflycam.ui.PreviewImage;
import com.allavan.sciflycam.utils.Constants;
import com.allavan.sciflycam.utils.ExifUtil;
import com.allavan.sciflycam.utils.ImageTools;
import com.allavan.sciflycam.utils.PhoneModel;
import com.allavan.sciflycam.utils.SciflycamUpload;
import com.talvevio.FlashManager;

import java.io.File;
import java.util.List;

public class CameraActivity extends Activity {
	private static final int[] LED_PHOTO_IMAGE_RESOURCES = {
			R.drawable.btn_control_flash_close,
			R.drawable.btn_control_flash_open,
			R.drawable.btn_control_flash_auto };

	private static final int[] FLASH_IMAGE_RESOURCES = {
			R.drawable.btn_control_flash_external_close,
			R.drawable.btn_control_flash_external_open,};

	private static final int[] LED_VIDEO_IMAGE_RESOURCES = {
			R.drawable.btn_control_flash_close,
			R.drawable.btn_control_flash_open };

	private class FlashOption {
		private int mImageRes;
		private String mValue;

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

	private void changeEffectHScrollView(boolean isUpdateExtFlash) {
		updateEffect("none", isUpdateExtFlash);
		mNeedRefreshEffects = true;
		hideMainControl(0);
	}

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
		
		// Runs after the buttons are enabled, so a third-app launch keeps these controls hidden
		// and the ring pad disabled.
		if (isFromThirdApp())
		{
			mHolder.getPhotoButton().setVisibility(View.INVISIBLE);
			mHolder.getPhotoButtonBg().setVisibility(View.INVISIBLE);
			mHolder.getSettingButton().setVisibility(View.INVISIBLE);
			mHolder.getSwitchRingPad().setEnabled(false);
		}
	}

	private void setMainViewVisibility(final boolean show,
			final boolean handleFlashButton, final boolean handleTakePhoto,
			long delay) {
		if (mHolder == null || mHolder.getSideBarButton() == null) {
			return;
		}
		// Posted with a delay, so the holder is read again when the task runs; the null check
		// above covers only the moment of posting.
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				int visibility = show ? View.VISIBLE : View.GONE;
				if (!mHolder.getSideBar().isOpen()) {
					setSideBarButtonVisiable(visibility);
				}
				mHolder.getReverseButton().setVisibility(visibility);
				mHolder.getPhotoButtonBg().setVisibility(visibility);
				mHolder.getSettingButton().setVisibility(visibility);
				if (handleFlashButton) {
					// Hiding always hides the flash button; showing skips it on the front camera.
					if (!show || !isFrontCamera()) {
						mHolder.getFlashButton().setVisibility(visibility);
					}
				}
				setHScrollViewButtonVisibility(visibility);
				mHolder.getShutterButton().setEnabled(handleTakePhoto);
				checkFlashPowerVisibility(!show);
				
				// Applied last so the third-app layout wins over the visibility set above.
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

	private void setSideBarButtonVisiable(int show) {
		if (mHolder == null || mHolder.getSideBarButton() == null) {
			return;
		}

		// Camera 1 always hides the button; with no camera controller it is always shown; any
		// scene mode other than "auto" hides it, whatever show asks for.
		if (getPreview().getCameraId() == 1) {
			mHolder.getSideBarButton().setVisibility(View.INVISIBLE);
		} else if (getPreview().getCameraController() == null) {
			mHolder.getSideBarButton().setVisibility(View.VISIBLE);
		} else {
			if (!getPreview().getSceneMode().equals("auto")) {
				mHolder.getSideBarButton().setVisibility(View.INVISIBLE);
			} else {
				mHolder.getSideBarButton().setVisibility(show);
			}
		}
	}

	private void setHScrollViewButtonVisibility(int visibility) {
		if (mHolder == null) {
			return;
		}

		// Camera 1 in external flash mode forces the buttons invisible whatever visibility is
		// passed.
		if (getPreview().getCameraId() == 1
				&& isExtFlashMode()) {
			mHolder.changeHScrollViewButtonVisibility(View.INVISIBLE, false);
		} else {
			mHolder.changeHScrollViewButtonVisibility(visibility, false);
		}
	}

	protected void initFlashImagebyCamera() {
		// Builds the options only once and only for camera 0; any non-empty list or another camera
		// leaves the lists as they are.
		if (!mLEDOptions.isEmpty() || !mFlashOptions.isEmpty()
				|| !mVideoLEDOptions.isEmpty() || mPreview == null
				|| mPreview.getCameraId() != 0) {
			return;
		}

		List<String> values = mPreview.getSupportedFlashValues();

		// The image is picked by position in the FlashValue array, not in the supported list, so
		// each resource array must be at least as long as its value array and in the same order.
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

	private void resetFlashImageResIndex() {
		mSelectedVideoLEDRes = 0;
		// Photo index is 1 in external flash mode and 2 otherwise; the video index always resets
		// to 0.
		mSelectedPhotoLEDRes = isExtFlashMode() ? 1 : 2;
		updateFlashBySelectedResIndex();
	}

	private boolean isSupportedFlashValue(String value, List<String> modes) {
		// A null mode list counts as supporting nothing.
		return modes != null && -1 != modes.indexOf(value);
	}

	private FlashManager mFlashManager = null;
	private Preview mPreview = null;
	private CameraHolder mHolder;
	private Handler mHandler;
	
	private ExposureCorrect mExposureCorrect;

	private int mPictureTakingOrientation;

	/**
	 * flag 1 leaves the effect scroll views as they are, flag 2 leaves the popup widget setting;
	 * any other value closes everything.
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

		// Only camera mode 1 brings the side bar button back here.
		if (mCameraMode == 1) {
			setSideBarButtonVisiable(View.VISIBLE);
		}
		mHolder.showExpertTip(false, 0);
		checkFlashPowerVisibility(false);
	}

	private short mDistance;
	private int mPhonePower;
	private short mTimingAdjustOpticalNum;
	private boolean mNeedRefreshEffects;
	private int mCameraMode;
	private List<FlashOption> mLEDOptions;
	private List<FlashOption> mFlashOptions;
	private List<FlashOption> mVideoLEDOptions;
	private int mSelectedPhotoLEDRes;
	private int mSelectedVideoLEDRes;
	private boolean bFlashWork;

	private boolean bFailedToScan;

	private PreviewImage.PreviewImageListener mPreviewImageListener;

	private String mExifOrientation;

	private boolean mBWillEditPreviewImage;
	private boolean mPQStatus;

	protected void setExternalFlash() {
	}

	protected void lockScreen() {
	}

	private int mCurrentFlashDevType;

	protected void updateHudFocusRingChanged(float x, float y,
			boolean showFocusRing) {
		// A point of (0,0) counts as no position and moves the ring to the screen centre; on
		// 1080x1920 that is (540, 960).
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
	
	
	@SuppressLint("InlinedApi")
	private void insertMediaStoreImage(File localFile,String path) {
		// A given path replaces the file path in _data, but size and name still come from
		// localFile.
		String filePath = null;
		if(path == null)
			filePath=localFile.getAbsolutePath();
		else
			filePath=path;
		Log.d("CameraActivity", "insertMediaStoreImage= " + filePath);
		
		if (bFlashWork) {
			SciflycamUpload.getInstance(getApplicationContext()).reportUserSelection(filePath,
					bFlashWork);

		}
		
		// With no current picture size the stored width and height are 0.
		int fileWidth=mPreview.getCurrentPicSize() == null ? 0 : mPreview.getCurrentPicSize().width;
		int fileHeight=mPreview.getCurrentPicSize() == null ? 0 : mPreview.getCurrentPicSize().height;
		
		ContentValues localContentValues=new ContentValues();
		localContentValues.put("_data", filePath);
		localContentValues.put("_size", localFile.length());
		localContentValues.put("_display_name", localFile.getName());
		localContentValues.put("mime_type", "image/jpeg");
		localContentValues.put("orientation", getPreview().mThumbnailRotation);
		// MediaStore date_modified is in seconds, hence the division of the millisecond clock.
		localContentValues.put("date_modified", System.currentTimeMillis() / 1000L);
		localContentValues.put("width", fileWidth);
		localContentValues.put("height", fileHeight);
		
		Uri imageFileUri =getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, localContentValues);
		
		Log.d("CameraActivity", "imageFileUri = " + imageFileUri);
		// The new-picture broadcasts go out only when the insert returned a row.
		if (imageFileUri != null) {
			sendBroadcast(new Intent(
					"android.hardware.action.NEW_PICTURE", imageFileUri));
			sendBroadcast(new Intent(
					"com.android.camera.NEW_PICTURE", imageFileUri));
		}
	}

	private void insertMediaStoreVideo(File localFile) {
		Log.d("CameraActivity", "insertMediaStoreVideo= " + localFile.getAbsolutePath());

        ContentValues localContentValues=new ContentValues();
        localContentValues.put("_data", localFile.getAbsolutePath());
        localContentValues.put("_size", localFile.length());
        localContentValues.put("_display_name", localFile.getName());
        localContentValues.put("mime_type", "video/mp4");
        localContentValues.put("date_modified", System.currentTimeMillis() / 1000L);
        Uri imageFileUri =getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, localContentValues);

		Log.d("CameraActivity", "imageFileUri = " + imageFileUri);
		if (imageFileUri != null) {
			sendBroadcast(new Intent(
		       			"android.hardware.action.NEW_VIDEO", imageFileUri));
		}
	}

	protected void broadcastFile(File file, final boolean is_new_picture,
			final boolean is_new_video) {
		Log.d("CameraActivity", "broadcastFile");
		if (!file.isDirectory()) {
			// The flag is read straight after scanFile returns, so the direct MediaStore insert
			// below runs unless the scan callback has already cleared it by then.
			bFailedToScan = true; // so we know if scanner callback didn't
									// occur

			MediaScannerConnection.scanFile(this, new String[] { file
					.getAbsolutePath() }, null,
					new MediaScannerConnection.OnScanCompletedListener() {
						public void onScanCompleted(String path, Uri uri) {
							Log.d("CameraActivity", "Scanned " + path + ":");
							Log.d("CameraActivity", "-> uri=" + uri);
							if (is_new_picture) {
								sendBroadcast(new Intent(
										"android.hardware.action.NEW_PICTURE", uri));
								sendBroadcast(new Intent(
										"com.android.camera.NEW_PICTURE", uri));
								bFailedToScan = false;
							} else if (is_new_video) {
								sendBroadcast(new Intent(
										"android.hardware.action.NEW_VIDEO", uri));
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

	protected String getExifComment() {
		String verName = "";
		try {
			PackageInfo pi = getPackageManager().getPackageInfo(
					getPackageName(), 0);
			verName = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// The version lookup runs first, but null is returned whenever the flash manager or
		// preview is missing; a failed lookup leaves the version field empty.
		if (mFlashManager == null || mPreview == null) {
			return null;
		}
		// Slash-separated record: "0/" when mCurrentFlashDevType is 2, else "1/", then phone
		// power, preview Y, delay timing, optical adjust and flash power from the matching manager
		// call, then the version name.
		return mCurrentFlashDevType == 2 ? "0/"
				+ mPhonePower
				+ "/"
				+ mPreview.getPreviewY()
				+ "/"
				+ (mFlashManager.getCurrentDelayTiming() & 0x0000ffff)
				+ "/"
				+ (int) mTimingAdjustOpticalNum
				+ "/"
				+ (int) mFlashManager.getLightFlashPower(mDistance)
				+ "/"
				+ verName
				: "1/"
						+ mPhonePower
						+ "/"
						+ mPreview.getPreviewY()
						+ "/"
						+ (mFlashManager.getCurrentDelayTiming() & 0x0000ffff)
						+ "/"
						+ (int) mTimingAdjustOpticalNum
						+ "/"
						+ (int) mFlashManager.getOTGFlashPower(mDistance)
						+ "/"
						+ verName;
	}
	

	public boolean WillEditPreviewImage() {
		return mBWillEditPreviewImage;
	}

	private void editPreviewImage(Bitmap original, Bitmap thumbnail,
			String exifOrientation) {
		if (original == null || exifOrientation == null) {
			return;
		}

		int picRotation = ExifUtil.getRotationByExifOrientation(exifOrientation);
		Matrix matrix = new Matrix();
		// Rotates about the bitmap centre; the thumbnail gets its own centre and stays null when
		// none is given.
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
		
		// Set before the edit activity starts; it is started with request code 1.
		mBWillEditPreviewImage = true;

		Intent intent = new Intent(this, ImageEditActivity.class);
		startActivityForResult(intent, 1);
	}

	private void showReviewImage(Bitmap image, String exifOrientation,
			int reviewTime) {
		if (image == null || exifOrientation == null || mHolder == null
				|| mHolder.getPreviewImage() == null || mPreview == null) {
			return;
		}

		mHolder.getPreviewImage().setListener(mPreviewImageListener);
		int picRotation = ExifUtil.getRotationByExifOrientation(exifOrientation);
		if (mPreview.isFrontCamera() && PhoneModel.isMx2()) {
			// MX2 front camera adds 90 degrees before the taking orientation; 270 becomes
			// (270+90)%360 = 0.
			picRotation = (picRotation + 90) % 360;
		}
		// No modulo after this sum, so the value passed on can reach 360 or more.
		picRotation = picRotation + mPictureTakingOrientation;
		mHolder.getPreviewImage().showReviewImage(image, picRotation, mHandler,
				reviewTime);
	}
	
	private void showEXTFlashConnectImage(Drawable drawable, int reviewTime) {
		if (drawable == null || mHolder == null
				|| mHolder.getPreviewImage() == null) {
			return;
		}

		mHolder.getPreviewImage().showEXTFlashConnectImage(drawable, mHandler,
				reviewTime);
	}

	protected void correctExifOrientation(File picFile) {
		if (picFile == null || mPreview == null) {
			return;
		}

		try {
			ExifInterface exifO = new ExifInterface(picFile.getAbsolutePath());
			mExifOrientation = exifO
					.getAttribute(ExifInterface.TAG_ORIENTATION);
			// Only an orientation tag of "0" is rewritten, and only on models
			// PhoneModel.needCorrectExif accepts; any exception is logged and the file stays as it
			// was.
			if (mExifOrientation.equals("0")) {
				int cameraRotation = mPreview.getCameraRotation();
				if (PhoneModel.needCorrectExif()) {
					if (mPreview.isFrontCamera() && PhoneModel.isMx2()) {
						// MX2 front camera turns the sensor rotation by 180; 270 becomes
						// (270+180)%360 = 90.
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

	protected void correctExternalFlashExposure(final File file,
			final int pqSelection) {
		if (file == null) {
			return;
		}
		mPQStatus = true;

		// Runs on a new thread, so the wait below never blocks the UI thread; mPQStatus is set
		// before the thread starts.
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

					// pqSelection indexes both ExposureCorrectU and ExposureCorrectV, so it must
					// be within the shorter one; 0 skips the white balance pass.
					if (mExposureCorrect != null && pqSelection != 0) {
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
						// The watermark angle comes from the EXIF of the saved file.
						int degree = ExifUtil.getExifOrientation(file.getPath());
						correctBmp = ImageTools.dealWithWaterMark(getApplicationContext(), correctBmp, dealDateWatermark, dealLogoWatermark, degree);
					}
				}

				// When bFlashWork is false correctBmp is still null here and is handed on as null.
				if (isFromThirdApp()) {
					handleThirdAppPicture(correctBmp, file);
				} else
					saveCorrectDataToFile(correctBmp, file, pqSelection);
			}
		};

		new Thread(runnable).start();
	}


}
