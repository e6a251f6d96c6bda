package com.ralrinia.RealFlashCamera;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.Toast;

import com.allavan.sciflycam.about.AboutUSActivity;
import com.allavan.sciflycam.base.CameraPreference;
import com.allavan.sciflycam.base.Preview;
import com.allavan.sciflycam.setting.CameraSettingActivity;
import com.allavan.sciflycam.utils.ImageTools;
import com.allavan.sciflycam.utils.PhoneModel;
import com.allavan.sciflycam.utils.SciflycamUpload;
import com.talvevio.FlashManager;
import java.util.ArrayList;

public class CameraActivity extends Activity {
    private FlashManager mFlashManager = null;
    private Preview mPreview = null;

    private boolean mNeedOPFlashSetup = false;
    private CameraHolder mHolder;
    private Handler mHandler;
    private boolean mNeedRefresh;
    private boolean mClickAgain = false;
    private boolean mNeedRefreshEffects;

    private short mDistance;
    private int mOrientationCompensation;
    private int mCameraMode;
    private byte mTimingAdjustOTGNum;
    private short mTimingAdjustOpticalNum;

    private enum FlashMode {
        FLASH_OFF, FLASH_ON_EX_OPEN;
    }

    @SuppressLint("HandlerLeak")
    private Handler uiHandler;

    private ArrayList<String> mEXTFlashPictureSizes;
    private ArrayList<String> mPictureSize;

    private int mCurrentFlashDevType;

    public void setFocusMode(String newMode) {
    }

    public void setColorEffect(String newEffect, int resId) {
        if (mPreview.getCamera() != null) {
            if (newEffect != null) {
                mPreview.setColorEffect(newEffect);
            }
        }
        // The effect is saved even when there is no camera or newEffect is null.
        CameraPreference.setStringValue("CAMERA_PREFRENCES_MAIN",
                CameraPreference.getColorEffectPreferenceKey(), newEffect);
        if (mHolder == null || mHolder.getEffectScrollView() == null) {
            return;
        }
        mHolder.updateEffectBtnImage(resId);
        mHolder.getEffectScrollView().updateSelectedItem();
    }

    public void setExtFlashEffect(String newEffect, int resId) {
        if (newEffect == null || -1 == resId) {
            return;
        }
        // The expert effect only opens dialog 16 and saves nothing. Any other effect resets ISO to
        // auto and saves both values.
        if (newEffect.equalsIgnoreCase("effect_expert")) {
            showCamDialog(16);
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

    public void setISO(String iso, boolean notifyChanged) {
        if (mPreview == null || iso == null) {
            return;
        }
        mPreview.setISO(iso);

        // If the camera did not take the ISO, it is set once more. On S5 the calling thread then
        // sleeps 300 ms. The preference below is still written when the retry fails.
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
        int value = CameraPreference.getIntValue("CAMERA_PREFRENCES_ADV",
                CameraPreference.getExternalFlashAdjustKey(resolution), 0);
        // report the resolution in use
        if (resolution != null) {
            SciflycamUpload.getInstance(getApplicationContext()).updataAdjusttimingResolution(resolution);
        }
        // The next clickSlideButton then re-checks side bar capabilities.
        mNeedRefresh = true;
        // keep the adjust timing value, the optical one clamped to [-11, 11]
        try {
            // The OTG value is taken from the raw preference before clamping, so only the optical
            // value is limited to [-11, 11]. For example, 20 gives an optical value of 11, and -30
            // gives -11. If intChangeByte throws, neither field changes.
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

    private boolean isCustomPathFile(String filePath, String sPath) {
        String fileNamePath;
        if (filePath != null) {
            // directory part of the file path
            fileNamePath = filePath.substring(0, filePath.lastIndexOf("/"));
        } else {
            return false;
        }
        Log.d("CameraActivity", "fileName====>" + filePath);
        Log.d("CameraActivity", "CustomPath====>" + sPath);
        // The directory part must match sPath in length as well as be contained, so only files
        // directly inside the folder count. For "/a/b/x.jpg" against "/a/b" this is true; for
        // "/a/b/c/x.jpg" the directory "/a/b/c" is longer, so it is false.
        if (fileNamePath.length() != sPath.length()) {
            return false;
        } else {
            return filePath.contains(sPath);
        }
    }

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
                // Rows come newest first (datetaken, then _id), so the first row inside the image
                // folder is the latest one. Returning early still closes the cursor in finally.
                do {
                    if (video) {
                        path = cursor.getString(2);
                    } else {
                        // The column indexes follow the projection above: DATA is index 2 for
                        // video but index 3 for images, because images also carry ORIENTATION.
                        path = cursor.getString(3);
                    }

                    if (isCustomPathFile(path, ImageTools.getImageFolder().getAbsolutePath())) {
                        // Get the media information from the cursor.
                        id = cursor.getLong(0);
                        dateTaken = cursor.getLong(1);
                        // ORIENTATION exists only in the image projection, so video always gets 0.
                        orientation = !video ? cursor.getInt(2) : 0;
                        Uri uri = ContentUris.withAppendedId(baseUri, id);
                        Log.d("CameraActivity", "found most recent uri for " + (video ? "video" : "images") + ": "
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
        // Null when the query fails, returns no rows, or no row lies directly in the image folder.
        return media;
    }

    private Media getLatestMedia(final int mode) {
        Media imageMedia = null;
        Media videoMedia = null;
        // Mode 2 looks for video first and falls back to images. Every other mode does the
        // reverse. The second kind is queried only when the first finds nothing.
        if (mode == 2) {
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
            Log.d("CameraActivity", "only found images");
            media = imageMedia;
        } else if (imageMedia == null && videoMedia != null) {
            // Have video
            Log.d("CameraActivity", "only found videos");
            media = videoMedia;
        } else if (imageMedia != null && videoMedia != null) {
            // Have both
            Log.d("CameraActivity", "found images and videos");
            Log.d("CameraActivity", "latest image date: " + imageMedia.date);
            Log.d("CameraActivity", "latest video date: " + videoMedia.date);
            if (imageMedia.date >= videoMedia.date) {
                Log.d("CameraActivity", "latest image is newer");
                media = imageMedia;
            } else {
                Log.d("CameraActivity", "latest video is newer");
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

    public void startSetting() {
        Intent intent = new Intent(CameraActivity.this, CameraSettingActivity.class);
        intent.putExtra("Camera_id", getPreview().getCameraId());
        intent.putStringArrayListExtra("Video_size", getPreview().getVideoSizes());

        // external flash picture sizes, rear camera only
        if (isExtFlashMode() && !isFrontCamera() && !mEXTFlashPictureSizes.isEmpty()) {
            intent.putStringArrayListExtra("Extflash_picture_size", mEXTFlashPictureSizes);
        }
        intent.putStringArrayListExtra("Picture_size", mPictureSize);
        startActivity(intent);
    }

    public void startAboutUS() {
        Intent intentAboutUS = new Intent(CameraActivity.this, AboutUSActivity.class);
        intentAboutUS.putExtra("Camera_id", isFrontCamera());
        intentAboutUS.putStringArrayListExtra("Picture_size", mPictureSize);
        intentAboutUS.putStringArrayListExtra("Support_iso",
                (ArrayList<String>) (getPreview().getSupportedISOs()));
        startActivity(intentAboutUS);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            String volumeKeysPreferenceKey = CameraPreference.getStringValue("CAMERA_PREFRENCES_ADV",
                    CameraPreference.getVolumeKeysPreferenceKey(), CameraPreference.VOLUME_KEY_FUNCTION_DEFAULT_VAULE);
            // The volume keys are consumed on key down so the system volume does not change. The
            // photo is taken on key up.
            if ("volume_key_function_take_photo".equals(volumeKeysPreferenceKey)) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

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
                // A second back press within 2000 ms exits. The external optical flash is shut
                // down first, and the caller gets RESULT_CANCELED.
                if (mClickAgain) {
                    if (isExtFlashMode()) {
                        mFlashManager.shutDownOPFlash();
                    }
                    setResultCodeForThirdApp(RESULT_CANCELED);
                    finish();
                } else {
                    mClickAgain = true;
                    showToast(R.string.click_exit, Toast.LENGTH_SHORT);
                    // Without mHandler, mClickAgain is never reset, so the next back press exits
                    // at once.
                    if (null != mHandler) {
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mClickAgain = false;
                            }
                        }, 2000);
                    }
                }
                return true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            String volumeKeysPreferenceKey = CameraPreference.getStringValue("CAMERA_PREFRENCES_ADV",
                    CameraPreference.getVolumeKeysPreferenceKey(), CameraPreference.VOLUME_KEY_FUNCTION_DEFAULT_VAULE);
            if ("volume_key_function_take_photo".equals(volumeKeysPreferenceKey)) {
                // The key is consumed even when the shutter is hidden, so the volume never changes
                // in take-photo mode.
                if (mHolder != null && mHolder.getShutterButton().getVisibility() != View.GONE) {
                    clickedTakePhoto();
                }
                return true;
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    public void seekCircleChange(int value) {
        // The value is narrowed to short. Text shows the int as passed.
        mDistance = (short) value;
        mHolder.updateFlashPowerText(value);
    }

    public void updateFlashParameter() {
        // Type 2 shows dialog 4 until optical setup has been requested. Other types refresh power
        // and timing directly.
        if (mCurrentFlashDevType == 2) {
            // not setup yet
            if (!mNeedOPFlashSetup) {
                showCamDialog(4);
            }
        } else {
            if (null != mHolder) {
                mHolder.updateFlashPowerAndAdjustTiming(true);
            }
        }
    }

    private int powerLayoutWidth, powerLayoutheight, slideButtonWidth;
    private void setFlahsPowerRotation(float orientation) {
        // The sign is dropped so -90 and 90 are treated alike. rotation / 90 truncates, so 135
        // falls into case 1.
        int rotation = Math.abs((int) orientation);
        // Zero means the layout had not been measured yet, so the sizes are read again. Once all
        // three are non-zero they are cached.
        if (0 == powerLayoutWidth || 0 == powerLayoutheight || 0 == slideButtonWidth) {
            powerLayoutWidth = mHolder.getFlashPowerLayout().getWidth();
            powerLayoutheight = mHolder.getFlashPowerLayout().getHeight();
            slideButtonWidth = mHolder.getSideBarButton().getWidth();
        }
        // This is half the width/height difference. A 400 x 100 layout gives 150, so in landscape
        // it moves by x = -150 + slideButtonWidth and y = 150.
        int sideWidth = Math.abs((powerLayoutWidth - powerLayoutheight) / 2);
        switch (rotation / 90) {
            // Cases 1 and 3 fall through on purpose and share the same translation. The same is
            // true of cases 0, 2 and 4.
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
        setFlahsPowerRotation(mOrientationCompensation);
    }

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
                    // This stores mDistance again and refreshes the power text.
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
        // closed and camera mode 1.
        return getExternalFlashMode() == FlashMode.FLASH_ON_EX_OPEN && isExtFlashMode()
                && mHolder.getBtnPopupWidgetSetting().getVisibility() == View.INVISIBLE && !mHolder.getSideBar().isOpen()
                && 1 == mCameraMode;
    }

    protected void closeFlashDevice() {
        if (null != mFlashManager) {
            mFlashManager.close();
        }
        // Message 27 is sent even when there is no flash manager.
        uiHandler.sendEmptyMessage(27);
    }

    public boolean needSetupOnCurrentMode() {
        // Only camera mode 1 on the rear camera with phase 0 needs setup.
        if (1 != mCameraMode || null == mPreview) {
            return false;
        }
        if (isFrontCamera() || !mPreview.isPhaseEq(0)) {
            return false;
        } else {
            return true;
        }
    }

    public void setOpticalCommunication(boolean enable) {
        CameraPreference.setBooleanValue("CAMERA_PREFRENCES_MAIN",
                CameraPreference.getOpticalCommunicationKey(), enable);
        // The device type is forced to 2 before choosing a dialog. Dialog 1 means the device is
        // unsupported, 2 means it is not matched yet, and 5 is shown otherwise.
        mNeedOPFlashSetup = enable;
        if (mNeedOPFlashSetup) {
            mCurrentFlashDevType = 2;
            if (null != mFlashManager) {
                mFlashManager.open();
            }
            if (!mFlashManager.isSupportDevice()) {
                showCamDialog(1);
            } else if (!CameraPreference.getBooleanValue("CAMERA_PREFRENCES_ADV",
                    CameraPreference.getExternalFlashMatchKey(), false)) {
                showCamDialog(2);
            } else {
                showCamDialog(5);
            }
        } else {
            closeFlashDevice();
        }
    }

    public boolean getOpticalCommunication() {
        return CameraPreference.getBooleanValue("CAMERA_PREFRENCES_MAIN",
                CameraPreference.getOpticalCommunicationKey(), false);
    }

    public void enableOpticalCommunication(boolean enable) {
        // Only rear-camera use with a device type other than 0 or 1 can enable this. Every other
        // case stores false and closes the popup.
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

    public void setupOpFlashBegin() {
        // The main view stays disabled until setupOpFlashFinish, even when the conditions below
        // fail and nothing is set up.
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

    public void setupOpFlashFinish() {
        setMainViewEnable(true);
        if (mCurrentFlashDevType == 2) {
            showCamDialog(6);
        }
    }

    public boolean updateOpFlashParameter() {
        final int defaultPowerNum = mCurrentFlashDevType == 0 ? 48 : 65;
        int value = CameraPreference.getIntValue("CAMERA_PREFRENCES_ADV",
                CameraPreference.getExternalFlashPowerKey(mCurrentFlashDevType), defaultPowerNum);
        mDistance = (short) value;
        // Only device type 2 sends parameters. Other types return true after updating mDistance.
        if ((mCurrentFlashDevType == 2) && !setOpticalFlashParameter()) {
            showToast(R.string.op_flash_set_failed, Toast.LENGTH_LONG);
            return false;
        } else {
            return true;
        }
    }

    public void LongclickFlashButton() {

    }

    public void clickFlashButton() {
        onFlashButtonClick();
        hideMainControl(3);
    }

    public void clickReverseButton() {
        if (null != mHolder) {
            // The preview stays covered while the camera switches. The switch is posted, so the
            // hide and disable above take effect first.
            mHolder.getBlackCloth().setVisibility(View.VISIBLE);
        }
        hideMainControl(3);
        setMainViewEnable(false);
        // These flags make the next side bar open re-check capabilities for the new camera.
        mNeedRefresh = true;
        mNeedRefreshEffects = true;

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // On failure the cover is removed here. On success it is not touched here, and
                // message 17 follows after 800 ms on S5 or 400 ms otherwise.
                if (!clickedSwitchCamera()) {
                    if (null != mHolder) {
                        mHolder.getBlackCloth().setVisibility(View.GONE);
                    }
                } else {
                    updateFlashBySelectedResIndex();
                    updateAuto();
                    setSideBarButtonVisiable(View.VISIBLE);
                    setHScrollViewButtonVisibility(View.VISIBLE);
                    uiHandler.sendEmptyMessageDelayed(17, PhoneModel.isS5() ? 800 : 400);
                }
            }
        });
    }

    public void clickSlideButton() {
        // The refresh request is consumed here, so capabilities are re-checked once per camera or
        // resolution change.
        checkSideBarCapabilities(mNeedRefresh);
        mNeedRefresh = false;
        // Values are read back from preferences with "auto" as the default and are not written
        // again.
        updateWB(CameraPreference.getStringValue("CAMERA_PREFRENCES_MAIN",
                CameraPreference.getWhiteBalancePreferenceKey(), "auto"), false);
        updateISO(
                CameraPreference.getStringValue("CAMERA_PREFRENCES_MAIN",
                        CameraPreference.getISOPreferenceKey(), "auto"), false);
        updateEV(mPreview.getExposureCompensation(), false);
        setSideBarButtonVisiable(View.INVISIBLE);
        mHolder.getSideBar().setVisibility(View.VISIBLE);
        // Hidden widgets are restored instead of sliding the bar open.
        if (mHolder.getWidgetRenderer().isHidden() && mHolder.getWidgetRenderer().getWidgetsCount() > 0) {
            mHolder.getWidgetRenderer().restoreWidgets();
        } else {
            mHolder.getSideBar().slideOpen();
            mHolder.getWidgetRenderer().notifySidebarSlideOpen();
        }
        checkFlashPowerVisibility(false);
    }
}
