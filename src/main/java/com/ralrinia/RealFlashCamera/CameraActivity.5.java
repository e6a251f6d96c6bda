package com.ralrinia.RealFlashCamera;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageButton;
import com.allavan.sciflycam.base.CameraPreference;
import com.allavan.sciflycam.base.Preview;
import com.allavan.sciflycam.dialog.UserAlertDialog;
import com.allavan.sciflycam.utils.PhoneModel;
import java.io.IOException;
import java.util.List;

public class CameraActivity extends Activity {

	private int mOrientationCompensation;

	private boolean mPQStatus;

	private boolean isCameraCanInBackground = false;

	private CameraHolder mHolder;

	private int mCameraMode;

	private Dialog mCurrentDialog;

	// Preview
	private Preview mPreview = null;
	private List<FlashOption> mFlashOptions;
	private List<FlashOption> mLEDOptions;
	private List<FlashOption> mVideoLEDOptions;
	private int mSelectedPhotoLEDRes;
	private int mSelectedVideoLEDRes;
	public Bitmap mGalleryBitmap;

	private boolean mNeedRefresh;
	private Handler mHandler;
	@SuppressLint("HandlerLeak")
	private Handler uiHandler;


	private int mGuideSettingWidth;
	private int mGuideSettingheight;
	private int mGuideFlashWidth;
	private int mGuideFlashheight;
	private int mGuidePhotographWidth;
	private int mGuideSideWidth;
	private int mSidetWidth;

	private int mExportButtonTranslationModifyX;


	private int mChargeTimes;
	private boolean mAlreadyRetry;

	/**
	 * A holder for the latest media item's id, type, uri, date and orientation in degrees.
	 */
	class Media {
		public long id;
		public boolean video;
		public Uri uri;
		public long date;
		public int orientation;

		Media(long id, boolean video, Uri uri, long date, int orientation) {
			this.id = id;
			this.video = video;
			this.uri = uri;
			this.date = date;
			this.orientation = orientation;
		}
	}

	/**
	 * Checks whether a "WIDTHxHEIGHT" entry in support matches the given size.
	 */
	private boolean checkResolSupport(int width, int height, String[] support) {
		// Entries are stripped of spaces and lowercased before splitting, so "1920 X 1080" matches
		// 1920x1080. An empty array or one with no match returns false.
		boolean support_temp = false;
		for (String resolution : support) {
			if (resolution == null || resolution.length() <= 0) {
				continue;
			}
			try {
				String key = resolution.toString().replaceAll(" ", "")
						.toLowerCase();
				// Splits at the first 'x'. Entries without one are skipped, and entries with
				// non-numeric parts throw and are logged and skipped, so one bad entry does not
				// stop the scan.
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

	private void setWindowFlagsForCamera() {
		Log.d("CameraActivity", "setWindowFlagsForCamera");

		// Keeps the screen on while the camera is shown.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Here the show-when-locked preference is only read and logged.
		boolean show_over_lock = CameraPreference.getBooleanValue(
				"CAMERA_PREFRENCES_MAIN",
				CameraPreference.getShowWhenLockedPreferenceKey(), true);
		if (show_over_lock) {
			Log.d("CameraActivity", "do show when locked");
		} else {
			Log.d("CameraActivity", "don't show when locked");
		}
		setImmersiveMode(true);
		// The activity is marked as not allowed to keep the camera in the background.
		isCameraCanInBackground = false;
	}

	/**
	 * Applies the current compensation to every control. mHolder must already be set, because its
	 * getters are called without a check.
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
		startViewRotationtranslationAnimate(mHolder.getBtnPopupWidgetSetting(),
				mOrientationCompensation);
		startViewRotationtranslationAnimate(mHolder.getRecordTime(),
				mOrientationCompensation);
		startViewRotationtranslationAnimate(mHolder.getExpertBtnWrap(),
				mOrientationCompensation);

		setFlahsPowerRotation(mOrientationCompensation);
		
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
	private void startViewRotationtranslationAnimate(View view, float rotation) {

		// Only visible views move. A hidden view keeps its old rotation and translation until it
		// is visible on a later orientation change.
		if (view != null
				&& (view == null || view.getVisibility() == View.VISIBLE)) {
			int rotationnum = Math.abs((int) rotation);

			// rotationnum / 90 sorts angles: 0, 180 and 360 are upright (cases 0, 2, 4), 90 and
			// 270 are sideways (cases 1, 3). Angles of 450 or more match no case and only rotate.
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

				if (view.getId() == R.id.expert_button_bg) {
					// The expert button offset is computed once and cached while nonzero. If it
					// works out to 0, it is recomputed on every sideways rotation.
					if (mExportButtonTranslationModifyX == 0 && mHolder != null) {
						mExportButtonTranslationModifyX = (mHolder
								.getExpertBtnWrap().getWidth() - mHolder
								.getExpertBtnWrap().getHeight()) / 2
								- mHolder.getExpertLinePic().getWidth();
					}
					view.animate().translationX(mExportButtonTranslationModifyX)
							.setDuration(200)
							.setInterpolator(new DecelerateInterpolator())
							.start();

				} else {
					// Half the width-height difference puts a turned view back over its old
					// footprint. For 200x100 this is 50, so X moves by -50 and Y by +50. A
					// taller-than-wide view moves Y by -50 instead.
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

	private void setViewRotation(View v, float rotation) {
		v.animate().rotation(rotation).setDuration(200)
				.setInterpolator(new DecelerateInterpolator()).start();
	}

	/**
	 * Rotates the new-user guide views once their sizes are known.
	 */
	private void setNewGuidelinesViewRotation(float rotation) {
		// Nothing is rotated until every guide size is cached, so early calls leave the guide
		// upright.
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

			// Offsets come from the cached sizes. A 300x60 setting text moves X by 150 - 60 = 90
			// and Y by 150.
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
					.translationX(-mGuideSideWidth / 2 + mSidetWidth)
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
		if (mHolder == null) {
			return false;
		}

		// Each size is cached from its first nonzero measurement and is never measured again, so
		// later size changes are not picked up. An early return leaves the remaining sizes for a
		// later call.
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

		if (mSidetWidth == 0) {
			if (mHolder.getSideBarButton().getWidth() == 0) {
				return false;
			}

			mSidetWidth = mHolder.getSideBarButton().getWidth();
		}


		return true;
	}

	public void clickedGallery() {
		// While mPQStatus is set, the gallery is not opened now; message 36 is posted to uiHandler
		// after 200 ms instead.
		if (mPQStatus) {
			uiHandler.sendEmptyMessageDelayed(36, 200);
		} else {
			Uri uri = null;
			Media media = getLatestMedia(mCameraMode);
			if (media != null) {
				uri = media.uri;
			}
			if (uri != null) {
				Log.d("CameraActivity", "found most recent uri: " + uri);
				// check uri exists
				try {
					// Opening a descriptor checks that the latest media still exists. It is closed
					// right away because only its existence matters.
					ParcelFileDescriptor pfd = getContentResolver()
							.openFileDescriptor(uri, "r");
					if (pfd == null) {
						Log.d("CameraActivity", "uri no longer exists (1): " + uri);
						uri = null;
					} else {
						pfd.close();
					}
				} catch (IOException e) {
					Log.d("CameraActivity", "uri no longer exists (2): " + uri);
					uri = null;
				}
			}

			// With no usable item, the whole external images collection is opened.
			if (uri == null) {
				uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			}

			Log.d("CameraActivity", "launch uri:" + uri);
			String REVIEW_ACTION = "com.android.camera.action.REVIEW";

			// Only video mode on this model uses a different review action.
			if (PhoneModel.isOppoR1c() && 2 == mCameraMode) {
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
				Log.d("CameraActivity",
						"REVIEW_ACTION intent didn't work, try ACTION_VIEW");
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				// The fallback is resolved first so that a missing viewer does not throw a second
				// time. If nothing resolves, the click does nothing.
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
		Log.d("CameraActivity", "clickedSwitchCamera");
		// The id is read before switching so that the stored video quality is applied to the
		// camera being switched to. The default is "Quality_480P".
		int cameraId = getPreview().getCameraIdAfterSwitch();

		String videoqality = CameraPreference.getStringValue(
				"CAMERA_PREFRENCES_ADV",
				CameraPreference.getVideoQualityPreferenceKey(cameraId),
				"Quality_480P");
		setVideoQuality(videoqality, cameraId);

		return mPreview.switchCamera();

	}
	
	public void onFlashButtonClick() {
		if (mCameraMode == 2) {
			if (mVideoLEDOptions.isEmpty()) {
				return;
			}
			// The index steps forward and wraps to 0. With 3 options it goes 1, 2, 0.
			mSelectedVideoLEDRes++;
			mSelectedVideoLEDRes = (mSelectedVideoLEDRes < mVideoLEDOptions
					.size()) ? mSelectedVideoLEDRes : 0;
		} else if (mCameraMode == 1) {
			// Photo mode needs both lists non-empty, even though only one of them is cycled. The
			// shared index is bounded by whichever list is active.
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

	public void clickedTakePhoto() {
		Log.d("CameraActivity", "clickedTakePhoto");
		takePicture();
		// The counters are reset after the capture request is issued.
		mChargeTimes = 0;
		mAlreadyRetry = false;
	}

	private void takePicture() {
		Log.d("CameraActivity", "takePicture");

		// A press during a photo in progress is dropped, except in video mode, where it is always
		// passed on.
		if (!mPreview.isTakingPhoto() || mPreview.isVideo()) {
			mPreview.takePicturePressed();
		}
	}

	public void updateGalleryIcon() {
		Log.d("CameraActivity", "updateGalleryIcon");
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

		// Only thumbnails with a nonzero orientation are rotated, turning about their centre.
		if (thumbnail != null && media.orientation != 0) {
			Log.d("CameraActivity", "mThumbnail size is " + thumbnail.getWidth() + " x "
					+ thumbnail.getHeight());
			Matrix matrix = new Matrix();
			matrix.setRotate(media.orientation, thumbnail.getWidth() * 0.5f,
					thumbnail.getHeight() * 0.5f);
			try {
				Bitmap rotated_thumbnail = Bitmap.createBitmap(thumbnail, 0, 0,
						thumbnail.getWidth(), thumbnail.getHeight(), matrix,
						true);
				// createBitmap may return the same instance, so the source is recycled only when a
				// new bitmap was made.
				if (rotated_thumbnail != thumbnail) {
					thumbnail.recycle();
					thumbnail = rotated_thumbnail;
				}
			} catch (Throwable t) {
				Log.d("CameraActivity", "failed to rotate mThumbnail");
			}
		}

		if (thumbnail != null) {
			Log.d("CameraActivity", "set gallery button to mThumbnail");
			updateGalleryIconToBitmap(thumbnail, null);
		} else {
			Log.d("CameraActivity", "set gallery button to blank");
			updateGalleryIconToBlank();
		}

		long time = System.currentTimeMillis() - time_s;
		Log.d("CameraActivity", "time to update gallery icon: " + time);
	}

	private void updateGalleryIconToBlank() {
		Log.d("CameraActivity", "updateGalleryIconToBlank");
		ImageButton galleryButton = (ImageButton) this
				.findViewById(R.id.photo_button);
		// The padding is read before the image is replaced so it can be set again afterwards.
		int bottom = galleryButton.getPaddingBottom();
		int top = galleryButton.getPaddingTop();
		int right = galleryButton.getPaddingRight();
		int left = galleryButton.getPaddingLeft();
		Log.d("CameraActivity", "padding: " + bottom);
		galleryButton.setImageBitmap(null);
		galleryButton.setImageResource(R.drawable.btn_control_photo);
		// re-apply the padding saved above
		galleryButton.setPadding(left, top, right, bottom);
		// The cached bitmap is cleared so it matches the blank button.
		mGalleryBitmap = null;
	}

	public void setCameraMode(int mode) {
		Log.d("CameraActivity", "setCameraMode = " + mode);
		switch (mode) {
		case 1:
			mCameraMode = 1;
			mHolder.changeToPhotoMode();
			mHolder.getBtnPopupWidgetSetting().setVideoMode(false);
			break;
		case 2:
			mCameraMode = 2;
			mHolder.changeToVideoMode(false, isFrontCamera());
			mHolder.getBtnPopupWidgetSetting().setVideoMode(true);
			break;
		// Mode 3 opens the gallery without changing mCameraMode. The refresh below still runs for
		// every mode, including unknown ones.
		case 3:
			clickedGallery();
			break;
		}
		
		updateFlashBySelectedResIndex();
		updateShutterButtonBg(false);
		updateCapabilities();
	}

	protected void updateCapabilities() {
		// The refresh is posted, so it runs after the current call returns, not inline.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// close any open widgets before refreshing the side bar
				mHolder.getWidgetRenderer().closeAllWidgets();
				checkSideBarCapabilities(mNeedRefresh);
				// mNeedRefresh is used for one refresh and then cleared.
				mNeedRefresh = false;
				// The current rotation is applied again to views that were just refreshed.
				updateInterfaceOrientation();
			}
		});
	}

}
