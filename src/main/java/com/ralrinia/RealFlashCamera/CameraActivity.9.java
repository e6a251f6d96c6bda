package com.ralrinia.RealFlashCamera;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.OrientationEventListener;
import com.allavan.sciflycam.base.CameraController;
import com.allavan.sciflycam.base.CameraPreference;
import com.allavan.sciflycam.base.Preview;
import com.allavan.sciflycam.dialog.NewMobileInfoDialog;
import com.allavan.sciflycam.dialog.UniversalDialog;
import com.allavan.sciflycam.guide.NewGuidelinesView;
import com.allavan.sciflycam.utils.PhoneModel;
import com.allavan.sciflycam.utils.ToastFactory;
import com.allavan.sciflycam.utils.Tools;
import com.allavan.sciflycam.utils.Util;
import com.talvevio.FlashManager;
import java.util.ArrayList;
import java.util.List;

public class CameraActivity extends Activity
{
  private FlashManager mFlashManager = null;

  private byte mTimingAdjustOTGNum;
  private ArrayList<String> mEXTFlashPictureSizes;
  private enum FlashMode
  {
    FLASH_OFF,
    FLASH_ON_EX_OPEN
  }

  private class CameraOrientationEventListener extends OrientationEventListener
  {
    public CameraOrientationEventListener(Context context)
    {
      super(context);
    }

    public void onOrientationChanged(int orientation)
    {
      // -1 is OrientationEventListener.ORIENTATION_UNKNOWN, reported when the device lies flat.
      // Keeping the last orientation avoids spinning the interface.
      if (orientation == -1)
        return;
      mOrientation = Util.roundOrientation(orientation, mOrientation);
      int rotation = getWindowManager().getDefaultDisplay().getRotation();
      Util.getDisplayRotation(CameraActivity.this);
      int degrees = 0;
      switch (rotation)
      {
      case 0:
        degrees = 0;
        break;
      case 1:
        degrees = 90;
        break;
      case 2:
        degrees = 180;
        break;
      case 3:
        degrees = 270;
        break;
      default:
        break;
      }
      // Worked example: mOrientation 0 with display rotation 1 gives 90, which the swap turns into
      // 270. mOrientation 90 with rotation 1 gives 180, which stays 180.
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
      // Without this the interface would turn the long way round; for example, going from 0 to 270
      // is stored as -90, so stored values can be negative.
      if (orientationCompensation - mOrientationCompensation >= 270.0F)
        orientationCompensation -= 360;
      // The interface and preview are only updated when the compensated angle actually changes.
      if (mOrientationCompensation != orientationCompensation)
      {
        mOrientationCompensation = orientationCompensation;
        updateInterfaceOrientation();
        if (mPreview != null)
          mPreview.onOrientationChanged(orientation);
      }
    }
  }

  @SuppressLint({"HandlerLeak"})
  private Handler uiHandler;
  private boolean mNeedRefreshEffects;
  private boolean mNeedRefresh;
  private boolean mAlreadyRetry;
  private CameraHolder mHolder;
  private boolean mNeedShowFlashConnectImage;
  private short mDefaultDistance;
  private Preview mPreview = null;
  private int mCurrentFlashDevType;
  private int mChargeTimes;
  private PhoneBatteryManager mPhoneBatteryManager;
  private int mOrientation;
  private int mOrientationCompensation;
  private int mCameraMode;
  private boolean mNeedOPFlashSetup;
  private boolean mBFromThirdApp;
  private Uri mThirdAppPictureUri;

  public void clickDescribeButton()
  {
    if ((mHolder != null) && (mHolder.getEffectScrollView() != null) && (mHolder.getExtFlashEffectScrollView() != null))
    {
      if (isExtFlashMode())
      {
        mHolder.getExtFlashEffectScrollView().initWithSupportedValues(mNeedRefreshEffects);
        mHolder.getEffectScrollView().setVisibility(4);
        // toggle between visible and invisible
        int visibility = mHolder.getExtFlashEffectScrollView().getVisibility() != 0 ? 0 : 4;
        mHolder.getExtFlashEffectScrollView().setVisibility(visibility);
        mHolder.getExtFlashEffectScrollView().onOrientationChanged(mOrientationCompensation);
      }
      else
      {
        mHolder.getEffectScrollView().initWithSupportedValues(mNeedRefreshEffects);
        mHolder.getExtFlashEffectScrollView().setVisibility(4);
        // toggle between visible and invisible
        int visibility = mHolder.getEffectScrollView().getVisibility() != 0 ? 0 : 4;
        mHolder.getEffectScrollView().setVisibility(visibility);
        mHolder.getEffectScrollView().onOrientationChanged(mOrientationCompensation);
      }
      // Cleared after use, so the list is rebuilt only once after a refresh request.
      mNeedRefreshEffects = false;
      hideMainControl(1);
    }
  }

  public void clickPhotoButton()
  {
    hideMainControl(0);
    clickedGallery();
  }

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

  private byte intChangeByte(int data)
  {
    // Only bytes[0] is returned, which is the lowest 8 bits as a signed byte. For example, 0x1234
    // gives 0x34 and 200 gives -56.
    byte[] bytes = { (byte)(data & 0xff), (byte)((0xff00 & data) >> 8), (byte)((0xff0000 & data) >> 16), (byte)((~0xffffff & data) >> 24) };
    return bytes[0];
  }

  private boolean isFrontCamera()
  {
    // Camera id 1 is treated as the front camera. Returns false when there is no preview.
    return (mPreview != null) && (mPreview.getCameraId() == 1);
  }

  public boolean isExtFlashMode()
  {
    return (mFlashManager != null) && (mFlashManager.isAvailable());
  }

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
    // A null or unrecognized flash value falls back to FLASH_ON_EX_OPEN.
    return FlashMode.FLASH_ON_EX_OPEN;
  }


  private void updateShutterButtonBg(boolean isBursting)
  {
    // Mode 1 chooses by burst state first, then by flash mode. Mode 2 uses a fixed image, and any
    // other mode leaves the button unchanged.
    if (mCameraMode == 1)
    {
      if (isBursting)
        mHolder.getShutterButton().setImageResource(R.drawable.btn_ring_camera_hover);
      else if (!isExtFlashMode())
        mHolder.getShutterButton().setImageResource(R.drawable.btn_ring_camera_normal);
      else
        mHolder.getShutterButton().setImageResource(R.drawable.btn_ring_camera_flash);
    }
    else if (mCameraMode == 2)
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
    // Takes the camera id explicitly, while the getter uses the current preview's camera id.
    CameraPreference.setStringValue("CAMERA_PREFRENCES_ADV", CameraPreference.getResolutionPreferenceKey(id), pictureSize);
  }

  public byte getAdjustNum()
  {
    return mTimingAdjustOTGNum;
  }

  public void showToast(final int textId, final int duration)
  {
    // Posted to the UI thread, so it can be called from any thread. The previous toast is hidden
    // first so toasts do not queue up.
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

  public boolean isExpertMode()
  {
    String currentExtEffect = CameraPreference.getStringValue("CAMERA_PREFRENCES_MAIN", CameraPreference.getExternalFlashEffectPreferenceKey(), "effect_indoor");
    // Requests from a third-party app always count as expert mode, whatever effect is stored.
    if (isFromThirdApp())
      return true;
    return currentExtEffect.equalsIgnoreCase("effect_expert");
  }

  public void openExpertMode()
  {
    if (mHolder != null)
    {
      CameraPreference.setStringValue("CAMERA_PREFRENCES_MAIN", CameraPreference.getExternalFlashEffectPreferenceKey(), "effect_expert");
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

    public void setResultCodeForThirdApp(int resultCode)
    {
            ThirdAppCamera.setResultCode(resultCode);
    }

    public void setResultCodeIfNotSetBefore(int resultCode)
    {
      ThirdAppCamera.setResultCodeIfNotSetBefore(resultCode);
  }

  protected void onNewIntent(Intent intent)
  {
    Log.d("CameraActivity", "onNewIntent : " + intent);
    // Any new intent makes the next flash connection show the connect image.
    this.mNeedShowFlashConnectImage = true;
    if (intent.getAction().equals("android.hardware.usb.action.USB_DEVICE_ATTACHED"))
    {
      UsbDevice device = (UsbDevice)intent.getParcelableExtra("device");
      // Permission is only requested if a FlashManager instance already exists.
      if (FlashManager.isInstance())
        FlashManager.getInstance(this).requestDevicePermission(device);
    }
    else if (intent.getAction().equals("take_photo_from_third_app"))
    {
      this.mBFromThirdApp = true;
      // Without extras, any previously stored output URI is kept.
      if (intent.getExtras() != null)
        this.mThirdAppPictureUri = ((Uri)intent.getExtras().getParcelable("output"));
    }
    else
    {
      // Other actions clear the third-app flag but leave the stored URI unchanged.
      this.mBFromThirdApp = false;
     }
    super.onNewIntent(intent);
  }

  public boolean checkFlashConfig()
  {
    // Returns true when there is no manager. Returns false, and starts a fresh configuration
    // query, when the manager does not support this device.
    if ((mFlashManager != null) && (!mFlashManager.isSupportDevice()))
    {
      if (mFlashManager != null)
        mFlashManager.newQueryConfigData(PhoneModel.PhoneModel, PhoneModel.PhoneManuF);
      return false;
    }
    return true;
  }

  public Dialog createNetworkFailedDialog()
  {
    UniversalDialog confirmDialog = new UniversalDialog(this, getResources().getString(R.string.dialog_flash_network_failed_title), getResources().getString(R.string.dialog_flash_network_failed), getResources().getString(R.string.dialog_flash_network_failed_button), getResources().getString(R.string.dialog_flash_link_network_failed_button));
    // Feature 1 is Window.FEATURE_NO_TITLE. The dialog cannot be cancelled, so the user must
    // choose one of its buttons.
    confirmDialog.requestWindowFeature(1);
    confirmDialog.setCancelable(false);
    confirmDialog.setClicklistener(new UniversalDialog.ClickListenerInterface()
    {
      public void selectFlashInformation()
      {
        showCamDialog(1);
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
    flashInformation.requestWindowFeature(1);
    flashInformation.setOwnerActivity(this);
    flashInformation.setCancelable(false);
    flashInformation.setClicklistener(new FlashInformationclickListener());
    return flashInformation;
  }

  public Dialog createDataMatchDialog()
  {
    // The match flag is stored as soon as the dialog is created, before the user presses its
    // button.
    CameraPreference.setBooleanValue("CAMERA_PREFRENCES_ADV", CameraPreference.getExternalFlashMatchKey(), true);
    UniversalDialog confirmDialog = new UniversalDialog(this, getResources().getString(R.string.dialog_flash_network_success_title), R.drawable.dialog_falsh_ok, getResources().getString(R.string.dialog_flash_network_success), getResources().getString(R.string.dialog_flash_network_success_button));
    confirmDialog.requestWindowFeature(1);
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
        // Type 0 applies flash parameters at once and posts message 26. Type 2 instead marks the
        // optical setup as pending and opens dialog 5.
        if ((mFlashManager != null) && (mCurrentFlashDevType == 0))
        {
          mFlashManager.setupFlashParameter();
          mNeedShowFlashConnectImage = false;
          uiHandler.sendEmptyMessage(26);
          return;
        }
        if ((mFlashManager != null) && (mCurrentFlashDevType == 2))
        {
          mNeedOPFlashSetup = true;
          showCamDialog(5);
        }
      }
    });
    return confirmDialog;
  }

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

  private List<String> getInitMobileSeries()
  {
    List<String> data = null;
    if (mFlashManager != null)
      data = mFlashManager.getDeviceMobileModel((String)getMobileManufacturer().get(0));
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

  private void flashConnected()
  {
    if (mCurrentFlashDevType == -1)
      return;
    // Until the flash has been matched, only the match dialog is shown, and none of the setup
    // below runs.
    if (!CameraPreference.getBooleanValue("CAMERA_PREFRENCES_ADV", CameraPreference.getExternalFlashMatchKey(), false))
    {
      showCamDialog(2);
      return;
    }
    // The connect image is shown before the mode check, so it appears even when the manager
    // reports the flash unavailable.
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
    setHScrollViewButtonVisibility(0);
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
    // For type 0, charging only starts when compareBatteryPower() holds. Message 25 is posted
    // after 3000 ms, while the animation runs for 5000 ms. Other types use the manager's charge
    // duration for both.
    if ((mHolder != null) && (mCameraMode == 1))
    {
      if (mCurrentFlashDevType == 0)
      {
        if (compareBatteryPower())
        {
          uiHandler.sendEmptyMessageDelayed(25, 3000L);
          mHolder.startChargeAnimation(5000L);
        }
      }
      else
      {
        uiHandler.sendEmptyMessageDelayed(25, mFlashManager.getOpChargeDuration(mDefaultDistance));
        mHolder.startChargeAnimation(mFlashManager.getOpChargeDuration(mDefaultDistance));
      }
    }
    if ((mHolder.getNewGuidelinesLayout().getVisibility() == 0) && (!isFromThirdApp()))
      changeNewGuidelinesShowType(NewGuidelinesView.GuideViewShowType.SHOW_TYPE_HIDE);
    // The guide is shown at most once, because the flag is stored before showing it. Requests from
    // a third-party app never show it.
    if ((CameraPreference.getBooleanValue("CAMERA_PREFRENCES_ADV", CameraPreference.getExternalFlashNewGuideKey(), false)) || (isFromThirdApp()))
      return;
    CameraPreference.setBooleanValue("CAMERA_PREFRENCES_ADV", CameraPreference.getExternalFlashNewGuideKey(), true);
    changeNewGuidelinesShowType(NewGuidelinesView.GuideViewShowType.SHOW_TYPE_VISIBLE);
  }

  private void flashDisconnected()
  {
    mCurrentFlashDevType = -1;
    if (mPreview != null)
    {
      mPreview.stopTaking();
      // Restores the ISO and white balance stored in preferences, which flashConnected had forced
      // to auto.
      setISO(CameraPreference.getStringValue("CAMERA_PREFRENCES_MAIN", CameraPreference.getISOPreferenceKey(), "auto"), false);
      setWhiteBalance(CameraPreference.getStringValue("CAMERA_PREFRENCES_MAIN", CameraPreference.getWhiteBalancePreferenceKey(), "auto"), false);
    }
    if (mHolder.getNewGuidelinesLayout().getVisibility() == 0)
      changeNewGuidelinesShowType(NewGuidelinesView.GuideViewShowType.SHOW_TYPE_HIDE);
    // Drops any pending message 25 queued by flashConnected, so it cannot fire after the flash is
    // gone.
    uiHandler.removeMessages(25);
    mChargeTimes = 0;
    mAlreadyRetry = false;
    mEXTFlashPictureSizes.clear();
    resetFlashImageResIndex();
    updateShutterButtonBg(false);
    if ((mHolder != null) && (mCameraMode == 1))
      mHolder.cancelChargeAnimation();
    lockImplicitChangeEffectBtnImage(false);
    changeEffectHScrollView(false);
    setHScrollViewButtonVisibility(0);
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

  private boolean phoneCanAccessShutterSpeed()
  {
    return (PhoneModel.isAsusPhone()) || (PhoneModel.isVivoXshort()) || (PhoneModel.isOppoR1c()) || (PhoneModel.isMxNote()) || (PhoneModel.isMT8());
  }

  private void setShutterSpeed(int speed)
  {
    if (mPreview != null)
    {
      // Speed 20 is replaced by a resolution-based value, but only on the listed phones and only
      // when a picture size is known.
      if ((speed == 20) && (phoneCanAccessShutterSpeed()))
      {
        CameraController.Size currentSize = mPreview.getCurrentPicSize();
        if (currentSize != null)
          speed = (int)mFlashManager.getShutterSpeedByResol(currentSize.width, currentSize.height);
      }
	   mPreview.setShutterSpeed(speed);
    }
  }

  private void updateUseFlashTime()
  {
    int time = CameraPreference.getIntValue("CAMERA_PREFRENCES_ADV", CameraPreference.getUseFlashTimePreferenceKey(), 0);
    if (time == 0)
      CameraPreference.setStringValue("CAMERA_PREFRENCES_ADV", CameraPreference.getFirstUseFlashTimePreferenceKey(), Tools.formatDateTime(System.currentTimeMillis()));
    // Only type 2 increments the counter. For other types it stays 0, so the first-use time is
    // rewritten on every call.
    if (mCurrentFlashDevType == 2)
      CameraPreference.setIntValue("CAMERA_PREFRENCES_ADV", CameraPreference.getUseFlashTimePreferenceKey(), time + 1);
  }

  /**
   * The unchecked cast to T lets a checked Throwable be thrown without declaring it. The method
   * never returns normally, and the return type only lets callers write "throw rethrow$(e)".
   */
  private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T
  {
    throw (T) thrown;
  }
}
