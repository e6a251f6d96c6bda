package com.ralrinia.RealFlashCamera;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ImageButton;
import com.allavan.sciflycam.base.CameraPreference;
import com.allavan.sciflycam.base.ExposureCorrect;
import com.allavan.sciflycam.base.Preview;
import com.allavan.sciflycam.pq.GPUImage;
import com.allavan.sciflycam.pq.GPUImageAutoFixFilter;
import com.allavan.sciflycam.utils.ExifUtil;
import com.allavan.sciflycam.utils.ImageTools;
import com.allavan.sciflycam.widgets.ExposureWidget;
import com.allavan.sciflycam.widgets.ISOWidget;
import com.allavan.sciflycam.widgets.WhiteBalanceWidget;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class CameraActivity extends Activity {
	private Preview mPreview = null;
	private Bitmap mThumbnail = null;
	private CameraHolder mHolder;
	private Handler mHandler;
	private ExposureCorrect mExposureCorrect;
	private boolean mPQStatus;
	private boolean bFlashWork;

	private String mExifOrientation;
	private boolean mLockedImplicitChangeEffectBtnImage;

	protected void unlockScreen() {
	}

	@SuppressLint("HandlerLeak")
	private Handler uiHandler;

	private static final int[] FLASH_IMAGE_RESOURCES = { R.drawable.btn_control_flash_external_close,
			R.drawable.btn_control_flash_external_open };
	private List<FlashOption> mLEDOptions;// 记录 内置 闪光灯 选项
	private List<FlashOption> mVideoLEDOptions;
	private List<FlashOption> mFlashOptions;// 记录 外置 闪光灯 选项

	// 1 = photo mode, 2 = video mode
	private int mCameraMode;
	private int mSelectedPhotoLEDRes;
	private int mSelectedVideoLEDRes;

	private int mCurrentFlashDevType;

	private enum FlashMode {
		FLASH_OFF, FLASH_ON_EX_OPEN
	}

	/**
	 * Pairs a flash button drawable with the flash value applied when that option is selected.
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
	 * Runs on a new thread. mPQStatus is set to true first; saveCorrectDataToFile later posts
	 * message 35 with PQ_STATUS_KEY false.
	 */
	private void correctWithWaterMark(final File file, final boolean dealDateWatermark, final boolean dealLogoWatermark) {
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

	private void saveCorrectDataToFile(Bitmap correctBmp, File saveFile, int pqSelection) {
		if (correctBmp != null && saveFile != null) {
			// On this branch nothing is written and no message 35 is posted.
			if (mExposureCorrect == null) {
				Log.e("CameraActivity", "ExposureCorrect is null, can't copy exif information");
			} else {
				// write the corrected picture to a temp file next to the original
				String old_file_path = saveFile.getAbsolutePath();
				// The temp path drops the last four characters and appends "pq", so "/d/IMG_1.jpg"
				// becomes "/d/IMG_1pq"; this assumes a four-character extension such as ".jpg". A
				// path shorter than four characters throws and is caught by the generic handler
				// below.
				try {
					int len = old_file_path.length() - 4;
					String new_file_path = old_file_path.substring(0, len) + "pq";
					File new_file = new File(new_file_path);
					OutputStream outputStream = new FileOutputStream(new_file);
					if (outputStream != null && !isFinishing()) {
						String quality_value = CameraPreference.getStringValue("CAMERA_PREFRENCES_ADV",
								CameraPreference.getQualityPreferenceKey(), "90");
						// A preference value that is not a number throws here and skips the write;
						// the generic catch handles it.
						int image_quality = Integer.parseInt(quality_value);
						if (bFlashWork) {
							correctBmp.compress(Bitmap.CompressFormat.JPEG, image_quality, outputStream);
						} else {
							// Without flash, the user's quality setting is ignored and a fixed
							// quality of 60 is used.
							correctBmp.compress(Bitmap.CompressFormat.JPEG, 60, outputStream);
						}
						outputStream.flush();
						outputStream.close();

						// EXIF is copied from the original before it is deleted, so this call must
						// stay ahead of saveFile.delete().
						ExifUtil.copyExifData(saveFile, new_file, null, getExifComment(), mExposureCorrect, pqSelection);

						saveFile.delete();

						// rename the temp file to the original path
						new_file.renameTo(new File(old_file_path));

						insertMediaStoreImage(new_file, old_file_path);
						MediaScannerConnection.scanFile(this, new String[] { old_file_path }, null,
								new MediaScannerConnection.OnScanCompletedListener() {
									public void onScanCompleted(String path, final Uri uri) {
										Log.d("CameraActivity", "onScanCompleted===>" + uri);
									}
								});
					} else {
						Log.e("CameraActivity", "open file fault: " + saveFile.getAbsolutePath());
					}
				} catch (IOException e1) {
					e1.printStackTrace();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				// This runs even when the write above failed, so the bitmap is always recycled and
				// message 35 is still posted.
				correctBmp.recycle();
				if (uiHandler != null) {
					Message msg = uiHandler.obtainMessage();
					msg.what = 35;
					Bundle data = new Bundle();
					data.putBoolean("PQ_STATUS_KEY", false);
					msg.setData(data);
					uiHandler.sendMessageDelayed(msg, 200);
				}
			}
		}
		else {
			Log.e("CameraActivity", "saveCorrectDataToFile error, null parameters");
		}
	}

	/**
	 * Exposure correction applies only when the flash fired, burst is a single shot and the colour
	 * temperature option is on.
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
	 * The filtered bitmap is handed to ImageEditUnit rather than written to the file. Nothing runs
	 * unless the flash fired.
	 */
	private void GPUCorrectWithAutoFix(File file) {
		if (file != null && bFlashWork) {
			// Previous auto-fix data is cleared before the thread starts. If decoding fails, no
			// new result is set and the data stays cleared.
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
	 * Writes the rotated picture to the caller's URI, then deletes the local file and finishes
	 * with RESULT_OK. On IOException the file is kept and the activity stays open.
	 */
	private void handleThirdAppPicture(Bitmap srcBitmap, File file) {
		if (srcBitmap != null && file != null) {
			if (srcBitmap.isRecycled()) {
				Log.d("CameraActivity", "handleThirdAppPicture2 bitmap already recycled!");
			} else if (getThirdAppPictureUri() == null) {
				Log.d("CameraActivity", "handleThirdAppPicture2 the third app picture uri is null!");
			} else {
				// correct the orientation
				int picRotation = ExifUtil.getRotationByExifOrientation(mExifOrientation);
				Matrix m = new Matrix();
				// Rotating about the bitmap centre keeps the image content in frame when
				// createBitmap computes the new bounds.
				m.setRotate(picRotation, ((float) srcBitmap.getWidth()) * 0.5f, ((float) srcBitmap.getHeight()) * 0.5f);
				Bitmap correctBitmap = Bitmap.createBitmap(srcBitmap, 0, 0, srcBitmap.getWidth(), srcBitmap.getHeight(),
						m, true);
				srcBitmap.recycle();
				try {
					OutputStream outputStream = getContentResolver().openOutputStream(getThirdAppPictureUri());
					correctBitmap.compress(Bitmap.CompressFormat.JPEG, 60, outputStream);
					outputStream.flush();
					outputStream.close();

					file.delete();
					correctBitmap.recycle();
					setResultCodeForThirdApp(RESULT_OK);
					finish();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		} else {
			Log.d("CameraActivity", "handleThirdAppPicture2 null parameters!");
		}
	}

	public int getCurrentFlashDevType() {
		return mCurrentFlashDevType;
	}

	private void updateGalleryIconToBitmap(String video_name) {
		long time_s = System.currentTimeMillis();
		Bitmap old_thumbnail = mThumbnail;

		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(video_name);
			// A negative time lets the retriever pick any representative frame. On failure
			// mThumbnail keeps its old value, and the identity check below skips the update.
			mThumbnail = retriever.getFrameAtTime(-1);
		} catch (IllegalArgumentException ex) {
			// Assume this is a corrupt video file
		} catch (RuntimeException ex) {
			// Assume this is a corrupt video file.
		} finally {
			try {
				retriever.release();
			} catch (RuntimeException ex) {
				// Ignore failures while cleaning up.
			}
		}

		if (mThumbnail != null && mThumbnail != old_thumbnail) {
			ImageButton galleryButton = (ImageButton) findViewById(R.id.photo_button);
			int width = mThumbnail.getWidth();
			int height = mThumbnail.getHeight();
			Log.d("CameraActivity", "    video mThumbnail size " + width + " x " + height);
			// The thumbnail is scaled down to the button width and keeps its aspect ratio. For
			// example, 1920x1080 with a 120-pixel button gives a scale of 0.0625 and a size of
			// 120x68.
			if (width > galleryButton.getWidth()) {
				float scale = galleryButton.getWidth() / (float) width;
				int new_width = Math.round(scale * width);
				int new_height = Math.round(scale * height);
				Log.d("CameraActivity", "    scale video mThumbnail to " + new_width + " x " + new_height);
				Bitmap scaled_thumbnail = Bitmap.createScaledBitmap(mThumbnail, new_width, new_height, true);
				if (scaled_thumbnail != mThumbnail) {
					mThumbnail.recycle();
					mThumbnail = scaled_thumbnail;
				}
			}
			updateGalleryIconToBitmap(mThumbnail, null);
			// The old thumbnail is recycled only after the button shows the new one.
			if (old_thumbnail != null) {
				old_thumbnail.recycle();
			}
		}
		Log.d("CameraActivity", "    time to create mThumbnail: " + (System.currentTimeMillis() - time_s));
	}

	/**
	 * A null exifOrientation means no rotation. Nothing happens until the holder, its photo button
	 * and the preview exist.
	 */
	private void updateGalleryIconToBitmap(Bitmap bitmap, String exifOrientation) {
		Log.d("CameraActivity", "updateGalleryIconToBitmap");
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

	public Bitmap mGalleryBitmap;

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
	 * The value is saved for the current camera id even when no camera is open; a null value is
	 * ignored entirely.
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

	public void setBrustMode(String value) {
		if (mPreview.getCamera() != null && value != null) {
			mPreview.setBrustMode(value);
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
	 * Only camera id 1 has ISO, EV and white balance reset to auto. The colour effect is reapplied
	 * for every camera.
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
	 * A null effect is stored as "none". The lock flag only stops the main effect button image
	 * from changing; the forced indoor update for the external flash still runs.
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
					CameraPreference.getExternalFlashEffectPreferenceKey(), "effect_indoor");

			if (mHolder != null) {
				mHolder.getExtFlashEffectScrollView().updateEffectBtnImage("effect_indoor");
			}

		} else if (mHolder != null && mHolder.getEffectScrollView() != null && !mLockedImplicitChangeEffectBtnImage) {
			mHolder.getEffectScrollView().updateEffectBtnImage(value);
		}
	}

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

	private void updateFlashByFlashValue() {
		if (mPreview != null && mHolder != null) {
			if (mPreview.getCameraId() == 1) {
				updateFlashBtn(null, isFrontCamera());
			} else {
				boolean isSceneAuto = mPreview.getSceneMode().equals("auto");
				List<String> values = mPreview.getSupportedFlashValues();
				List<String> photoSuppotr = new ArrayList<String>();
				List<String> photoExternalSuppotr = new ArrayList<String>();
				List<String> videoSuppotr = new ArrayList<String>();
				for (int i = 0; i < Preview.FlashValue.PHOTONormalFlashValue.length; i++) {
					if (isSupportedFlashValue(Preview.FlashValue.PHOTONormalFlashValue[i], values)) {
						photoSuppotr.add(Preview.FlashValue.PHOTONormalFlashValue[i]);
					}
				}
				for (int i = 0; i < Preview.FlashValue.PHOTOExternalFlashValue.length; i++) {
					if (isSupportedFlashValue(Preview.FlashValue.PHOTOExternalFlashValue[i], values)) {
						photoExternalSuppotr.add(Preview.FlashValue.PHOTOExternalFlashValue[i]);
					}
				}
				for (int i = 0; i < Preview.FlashValue.VIDEOFlashValue.length; i++) {
					if (isSupportedFlashValue(Preview.FlashValue.VIDEOFlashValue[i], values)) {
						videoSuppotr.add(Preview.FlashValue.VIDEOFlashValue[i]);
					}
				}

				// Each index is taken from a filtered list of supported values but used on the
				// matching FlashOption list. Both must therefore list the same values in the same
				// order.
				int photoFlashModeIndex = photoSuppotr.indexOf(mPreview.getFlashValue());
				int photoExternalflashModeIndex = photoExternalSuppotr.indexOf(mPreview.getFlashValue());
				int videoFlashModeIndex = videoSuppotr.indexOf(mPreview.getFlashValue());
				// A value that is not in the list, or any scene mode other than auto, falls back
				// to the first option.
				if (photoFlashModeIndex < 0 || !isSceneAuto)
					photoFlashModeIndex = 0;
				if (videoFlashModeIndex < 0 || !isSceneAuto)
					videoFlashModeIndex = 0;

				// For the external list, the flash mode alone sets the index: FLASH_OFF gives 0
				// and FLASH_ON_EX_OPEN gives 1.
				if (getExternalFlashMode() == FlashMode.FLASH_OFF)
					photoExternalflashModeIndex = 0;
				else if (getExternalFlashMode() == FlashMode.FLASH_ON_EX_OPEN)
					photoExternalflashModeIndex = 1;

				if (mCameraMode == 1) {
					if (isExtFlashMode() && !mFlashOptions.isEmpty()) {
						// mSelectedPhotoLEDRes is shared by the external and built-in lists.
						// updateFlashBySelectedResIndex reuses it with whichever list is active.
						mSelectedPhotoLEDRes = photoExternalflashModeIndex;
						updateFlashBtn(mFlashOptions.get(photoExternalflashModeIndex), isFrontCamera());
					} else {
						if (!mLEDOptions.isEmpty()) {
							mSelectedPhotoLEDRes = photoFlashModeIndex;
							updateFlashBtn(mLEDOptions.get(photoFlashModeIndex), isFrontCamera());
						}
					}
				} else if (mCameraMode == 2) {
					if (!mVideoLEDOptions.isEmpty()) {
						mSelectedVideoLEDRes = videoFlashModeIndex;
						updateFlashBtn(mVideoLEDOptions.get(videoFlashModeIndex), isFrontCamera());
					}
				}
			}
		}
	}

	/**
	 * Redraws from the stored indexes rather than from the camera's current flash value. Any
	 * camera other than id 0 shows no flash option here.
	 */
	private void updateFlashBySelectedResIndex() {
		if (mPreview != null && mHolder != null) {
			checkFlashPowerVisibility(true);

			if (mPreview.getCameraId() != 0) {
				updateFlashBtn(null, isFrontCamera());
			} else {
				if (mCameraMode == 2) {
					if (!mVideoLEDOptions.isEmpty()) {
						updateFlashBtn(mVideoLEDOptions.get(mSelectedVideoLEDRes), isFrontCamera());
					}
				} else if (mCameraMode == 1) {
					if (isExtFlashMode() && !mFlashOptions.isEmpty()) {
						// The shared photo index may come from the longer built-in list, so it is
						// checked against the external list size first.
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

	private void updateFlashBtn(FlashOption fopt, boolean isFrontCamera) {
		if (fopt == null) {
			// no flash option: show the button without a flash image
			mHolder.updateFlashBtnImage(-1, isFrontCamera, false);
		} else {
			int resID = fopt.getImageRes();
			String flashValue = fopt.getValue();

			// Only the open external flash image turns on the third flag of updateFlashBtnImage.
			if (resID == FLASH_IMAGE_RESOURCES[1]) {
				mHolder.updateFlashBtnImage(resID, isFrontCamera, true);// 开启外置闪光灯
			} else {
				mHolder.updateFlashBtnImage(resID, isFrontCamera, false);
			}

			// Selecting an option also applies its flash value to the camera and saves it, so
			// redrawing the button changes the flash setting.
			setFlashMode(flashValue);
			checkFlashPowerVisibility(false);
		}
	}
}
