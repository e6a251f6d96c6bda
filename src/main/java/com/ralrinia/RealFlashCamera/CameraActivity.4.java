package com.ralrinia.RealFlashCamera;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.hardware.Camera.Parameters;
import android.os.Handler;
import android.view.View;
import android.widget.Toast;
import com.allavan.sciflycam.base.CameraController;
import com.allavan.sciflycam.base.CameraPreference;
import com.allavan.sciflycam.base.Preview;
import com.allavan.sciflycam.dialog.FlashChargeRetryDialog;
import com.allavan.sciflycam.dialog.UserAlertDialog;
import com.allavan.sciflycam.utils.ImageTools;
import com.allavan.sciflycam.utils.PhoneModel;
import com.allavan.sciflycam.utils.SciflycamUpload;
import com.allavan.sciflycam.utils.Util;
import com.talvevio.FlashManager;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CameraActivity extends Activity {

	private static final int CAM_DIALOG_NETWORK_FAILED = 0;
	private static final int CAM_DIALOG_SELECT_PHONE_INFO = 1;
	private static final int CAM_DIALOG_DATA_MATCH = 2;
	private static final int CAM_DIALOG_OPTICAL_FLASH_CLOSE = 3;
	private static final int CAM_DIALOG_WORK_DISTANCE_CHANGE = 4;
	private static final int CAM_DIALOG_ASK_SETUP_OPFLASH = 5;
	private static final int CAM_DIALOG_OPFLASH_SETUP_FINISH = 6;
	private static final int CAM_DALOG_FLASH_CHARGE_TIMEOUT = 7;
	private static final int CAM_DIALOG_OPFLASH_SETUP_TIME_OUT = 8;
	private static final int CAM_DIALOG_NOFLASH_DEVICE_CLOSE = 9;
	private static final int CAM_DIALOG_NOFLASH_DEVICE_CMD_ERROR = 10;
	private static final int CAM_DIALOG_FLASH_CALIBRATION_FINISH = 11;
	private static final int CAM_DIALOG_FLASH_CONNECTED_ERROR = 12;
	private static final int CAM_DIALOG_OPFLASH_CHANGE_RESOL = 13;
	private static final int CAM_DIALOG_FLASH_CHARGE_RETRY = 14;
	private static final int CAM_DIALOG_FLASH_CHARGE_ERROR = 15;
	private static final int CAM_DIALOG_ENTER_EXPERT_MODE = 16;
	
	private static final int OPT_FLASH_SETUP_FAILED_MAX_TIMES = 4;
	private Dialog mCurrentDialog;

	private FlashManager mFlashManager = null;
	private FlashManagerListener mFlashManagerListener = null;
	private CameraHolder mHolder;
	private Preview mPreview = null;


	private byte mTimingAdjustOTGNum;
	private short mTimingAdjustOpticalNum;
	private short mDistance;
	private short mIsoValue;
	private int mPhonePower;
	private int mCurrentFlashDevType;
	private boolean mCalSuccess;
	private int mOrientationCompensation;
	private int mPictureTakingOrientation;
	private ArrayList<String> mEXTFlashPictureSizes;
	private int mOPFlashSetupFailedTimes;
	private boolean mNeedOPFlashSetup;
	@SuppressLint("HandlerLeak")
	private Handler uiHandler;

	public void showCamDialog(final int id) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Only one dialog is tracked at a time, so any open one is cancelled first. This
				// runs via runOnUiThread because callers may be on other threads.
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
					// All of these dialogs are non-cancelable and close only through their
					// buttons.
					mCurrentDialog.setCancelable(false);
					((UserAlertDialog) mCurrentDialog)
							.show(mOrientationCompensation);
					break;

				case CAM_DIALOG_WORK_DISTANCE_CHANGE:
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
					mCurrentDialog = new UserAlertDialog(CameraActivity.this)
							.setDialogTitle(R.string.attention)
							.setDialogMessage(R.string.op_flash_setup_finish)
							.setPositiveButton(
									R.string.alertDialog_yes,
									new UserAlertDialog.UserAlertDialogCallBack() {
										@Override
										public void onClick() {
											// Clears the setup flag and failure count before
											// telling the manager and posting message 26.
											mNeedOPFlashSetup = false;
											mOPFlashSetupFailedTimes = 0;
											if (mFlashManager != null)
												mFlashManager.setupOpFlashSuccess();
											if (uiHandler != null) {
												uiHandler.sendEmptyMessage(26);
											}
										}
									})
							.setNegativeButton(
									R.string.alertDialog_no,
									new UserAlertDialog.UserAlertDialogCallBack() {
										@Override
										public void onClick() {
											// Pre-increment, so the count rises before the test.
											// The fifth "no" in a row (count reaches 5, above the
											// limit of 4) resets the count and shows the
											// setup-timeout dialog. The first four re-enable
											// setup.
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

				case CAM_DALOG_FLASH_CHARGE_TIMEOUT:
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
					final UserAlertDialog noFlashDialog = (UserAlertDialog) new UserAlertDialog(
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
					// Auto-cancels after 5 s. It cancels the captured local dialog, not
					// mCurrentDialog, so a dialog shown in the meantime stays open.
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
					final UserAlertDialog noFlashCmdErrorDialog = (UserAlertDialog) new UserAlertDialog(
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
											// After calibration the manager is closed. In optical
											// mode the link is torn down and re-enabled; otherwise
											// a device search restarts.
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
						// Waits 5 seconds. On expiry, the charge-timeout dialog replaces this one.
						mCurrentDialog = new FlashChargeRetryDialog(CameraActivity.this)
							.setWaitTime(5)
							.setHintText(R.string.flash_charge_timeout_retry)
							.setFlashChargeRetryDialogListener(new FlashChargeRetryDialog.FlashChargeRetryDialogListener() {
								@Override
								public void onChargeRetryTimeOut() {
									// Drops any pending message 25 before switching to the
									// charge-timeout dialog, so it cannot act after the retry wait
									// has expired.
									uiHandler.removeMessages(25);
									closeCamDialog();
									showCamDialog(CAM_DALOG_FLASH_CHARGE_TIMEOUT);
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

	public void closeCamDialog() {
		// Nulled after cancel, so repeated calls do nothing.
		if (mCurrentDialog != null) {
			mCurrentDialog.cancel();
			mCurrentDialog = null;
		}
	}

	public void saveOrientationWhenTaking() {
		// Snapshot taken at capture, so rotation during saving does not change it.
		mPictureTakingOrientation = mOrientationCompensation;
	}
	private void clickRecordButton() {
		if (mPreview == null || !mPreview.isSupportRecordNow()) {
			return;
		}
		// Message 20 goes out before the space check, so it is sent even when recording does not
		// start.
		uiHandler.sendEmptyMessage(20);

		// Stopping an ongoing capture needs no free space; starting one does.
		if (getPreview().isTakingPhoto() || checkSpace()) {
			clickedTakePhoto();
			// isTakingPhoto() is read after clickedTakePhoto(), so the mode change sees the new
			// state.
			mHolder.changeToVideoMode(getPreview().isTakingPhoto(),
					isFrontCamera());

			// Only on stop: hide the record timer and drop any pending message 19.
			if (!getPreview().isTakingPhoto()) {
				mHolder.getRecordTime().setVisibility(View.INVISIBLE);
				uiHandler.removeMessages(19);
			}
		}
	}
	
	private short getISOShortValue(String strIso) {
		short value = (short) 100;
		String[] strNum = { "50", "100", "200" };
		short[] shorts = { 100, 100, 200 };
		if (mPreview != null) {
			for (int i = 0; i < shorts.length; i++) {
				// Matching uses contains() in array order, so "50" is tested first and maps to
				// 100. For example, "ISO200" gives 200 and "ISO50" gives 100. With no match, or
				// with mPreview null, the result stays 100.
				if (strIso.contains(strNum[i])) {
					value = shorts[i];
					break;
				}
			}

		}

		return value;
	}
	private String getCurrentResolutionForTiming() {
		String currentResol = null;
		// Returns null when there is no preview, no external-flash sizes or no current size;
		// otherwise something like "4000x3000". The list must be non-null before this is called.
		if (mPreview != null && !mEXTFlashPictureSizes.isEmpty()) {
			CameraController.Size nowSize = mPreview.getCurrentPicSize();
			if (nowSize != null) {
				
				currentResol = String.format("%dx%d", nowSize.width,
						nowSize.height);
			
			}
		}
		return currentResol;
	}
	public boolean setOpticalFlashParameter() {
		
		boolean isSetSuccess = true;
		// With no flash device type (-1), the front camera, or a closed manager, nothing is sent
		// and true is returned, so callers see success.
		if (mCurrentFlashDevType == -1 || isFrontCamera()
				|| mFlashManager == null || !mFlashManager.isOpen()) {
			return isSetSuccess;
		}
		
		// ISO is fixed at 100 here, unlike checkFlashShutter, which passes mIsoValue.
		short isoValue = 100;

		short distance = mDistance;
		String currentResol = getCurrentResolutionForTiming();
		
		// Parameters go out only over optical communication; otherwise the result stays true.
		if(getOpticalCommunication()){
			
			// Both calls differ only in the last flag, which mirrors mNeedOPFlashSetup.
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
	public boolean checkFlashShutter() {
		boolean isShutterDone = false;
		if (mFlashManager == null || null == mPreview) {
			return isShutterDone;
		}

		// Battery is checked before shutter speed, and both before stopping preview-Y detection.
		// So any early false leaves detection running.
		if (!compareBatteryPower()) {
			return isShutterDone;
		}

		if (!compareShutSpeed()) {
			return isShutterDone;
		}
		// Detection stops before getPreviewY() is read, so the value passed to checkShutter no
		// longer changes.
		mPreview.stopDetectPreviewY();
		short distance = mDistance;
		// Integer division of the distance by 10, so 35 gives 3 and 9 gives 0.
		short hasSlider = (short) (distance / 10);
		isShutterDone = mFlashManager.checkShutter(mIsoValue,
				getCurrentResolutionForTiming(), mPreview.getPreviewY(),
				hasSlider, isExpertMode());
		return isShutterDone;
	}

	private boolean beginFlashShutter() {
		boolean isBeginShutterDown = false;
		if (mPreview == null || mFlashManager == null) {
			return isBeginShutterDown;
		}
		// Order matters: ISO, focus, timing upload, shutter speed and flash time are all set
		// before white balance and before beginShutter.
		mPreview.setIsoForExtFlash(isExpertMode());
		mPreview.setFocusInfinity();
		
		
		if (mFlashManager.isUploadAdjustTiming()) {
			SciflycamUpload.getInstance(getApplicationContext())
					.updataAdjustTimming(mFlashManager.getConfigData());
		}
		
		setShutterSpeed(20);
		updateUseFlashTime();
		// White balance is overridden only while the user's preference is auto. A manual choice is
		// left alone.
		if (CameraPreference.getStringValue("CAMERA_PREFRENCES_MAIN",CameraPreference.getWhiteBalancePreferenceKey(),"auto").contains("auto"))
		{
			List<String> wb_list = mPreview.getSupportedWhiteBalances();
			if (wb_list != null && wb_list.contains(Parameters.WHITE_BALANCE_DAYLIGHT)) {
				if (PhoneModel.isASUS_NEW() && mPreview.getPreviewY() < Util.getLimitBrightness()){
					setWhiteBalance(Parameters.WHITE_BALANCE_DAYLIGHT, false);
				} else if (PhoneModel.isMT8() && mPreview != null) {
					// MT8 gets a manual value of 7000 instead of the daylight preset.
					mPreview.setManualWBValue(7000);
				} else {
					setWhiteBalance(Parameters.WHITE_BALANCE_DAYLIGHT, false);
				}
			}
			
		}
		
		// Vivo and OPPO R1c wait 1.5 seconds before the shutter begins.
		if (PhoneModel.isVivoXshort() || PhoneModel.isOppoR1c()) {
			// An interrupt during the wait is only logged, and the shutter still begins.
			try {
				Thread.sleep(1500L);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		isBeginShutterDown = mFlashManager.beginShutter(
				mFlashManager.getOTGFlashPower(mDistance),
				mTimingAdjustOTGNum);
		return isBeginShutterDown;
	}
	public boolean compareShutSpeed() {
		boolean isNeedShutter = false;
		if (mPreview != null) {
			// Each listed model has its own threshold. Below it, outside expert mode, the listener
			// gets onNeednotFlash(1) and false is returned. For example, an S5 at 0.05 gives 0.05
			// - 0.059 < 0, so no flash. Other models always return true when a preview exists.
			float shutterSleep = mPreview.getSamsungShutterSpeed();
			if (PhoneModel.isS5() && (shutterSleep - 0.059f < 0) && !isExpertMode()) {
				// mFlashManagerListener must be non-null whenever one of these branches fires.
				mFlashManagerListener.onNeednotFlash(1);
			}else if(PhoneModel.isS6() && (shutterSleep - 0.0625f < 0) && !isExpertMode()){
				mFlashManagerListener.onNeednotFlash(1);
			}else if(PhoneModel.isJ5() && (shutterSleep - 0.05f < 0) && !isExpertMode()){
				mFlashManagerListener.onNeednotFlash(1);
			}else {
				isNeedShutter = true;
			}
		}
		return isNeedShutter;
	}

	public boolean compareBatteryPower() {
		boolean isNeedShutter = true;
		// 20 or below blocks the shot and 21 passes. Blocking also cancels the charge animation,
		// stops charging and ends a running burst.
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
	
	  private void refreshEXTFlashResol() {
          if (mFlashManager != null) {
                  String[] support = mFlashManager.getSupportResolution();
                  // A support list whose last entry is "ALL", or one that leaves no matching
                  // picture size, keeps the current resolution.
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
                                  // While the manager is closed no ratio match is tried, so the
                                  // first filtered size is used.
                                  if (mFlashManager.isOpen()) {
                                          if (ImageTools.isSameRatio(resol, getCurrentPictureRatio())) {
                                                  // The first size with the same ratio as the saved
                                                  // preference wins. The preference is stored even on
                                                  // the front camera, but only the rear camera applies
                                                  // it at once.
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

	private boolean refreshEXTFlashPictureSize(String[] resolution) {
		// Cleared first, so with no preview or no supported sizes the list ends empty and false is
		// returned.
		mEXTFlashPictureSizes.clear();
		if (mPreview != null && mPreview.getSupportedPictureSizes() != null && mPreview.getSupportedPictureSizes().size() > 0) {
				Iterator<CameraController.Size> it = mPreview.getSupportedPictureSizes().iterator();
				while (it.hasNext()) {
					// A failure on one size skips only that size; the rest are still checked.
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
	
	
}
