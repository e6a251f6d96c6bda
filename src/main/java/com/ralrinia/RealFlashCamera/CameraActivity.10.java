package com.ralrinia.RealFlashCamera;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;
import com.allavan.sciflycam.base.CameraPreference;
import com.allavan.sciflycam.base.OptimalityParameter;
import com.allavan.sciflycam.base.Preview;
import com.allavan.sciflycam.database.ConfigData;
import com.allavan.sciflycam.dialog.NewMobileInfoDialog;
import com.allavan.sciflycam.dialog.UserAlertDialog;
import com.allavan.sciflycam.ui.ShutterButton;
import com.allavan.sciflycam.ui.SwitchRingPad;
import com.allavan.sciflycam.utils.PhoneModel;
import com.allavan.sciflycam.utils.SciflycamUpload;
import com.allavan.sciflycam.utils.Tools;
import com.talvevio.FlashManager;

import java.io.File;

public class CameraActivity extends Activity {

	private Preview mPreview = null;
	
	private Handler mHandler;

	private int mCameraMode;
	
	private FlashManager mFlashManager = null;

	private OptimalityParameter mOptimalityParameter = null;

	private CameraHolder mHolder;
	
	// note that this flag shows the actual effect is working now
	private boolean bFlashWork;

	private int mDetectedDistance;

	private short mDistance;

	private boolean mSwitchRingPadFlag;

	private boolean mAlreadyRetry;

	private short mIsoValue;

	private boolean mBShouldFlashWork;

	private boolean mBFlashUpdateUI;

	private int mChargeTimes;
	
	private Bitmap mThumbnailBitmap;
	
	/**
	 * FLASH_ON_EX_OPEN is the only mode in which the external flash may fire or report why it is
	 * not needed.
	 */
	private enum FlashMode {
		FLASH_OFF, 
		FLASH_ON_EX_OPEN,
	}

	private int mCurrentFlashDevType;

	@SuppressLint("HandlerLeak") private Handler uiHandler;

	private class FlashManagerListener implements FlashManager.FlashManagerListener {

		@Override
		public void onNeednotFlash(int resonCode) {
			
			// Reasons are reported only while the external flash is open, and all of them,
			// including the toast and dialog cases, are dropped when uiHandler is null. Codes 0
			// and 1 travel as message 28 with the string resource in arg1; unknown codes are
			// ignored.
			if (getExternalFlashMode() == FlashMode.FLASH_ON_EX_OPEN) {
				if (uiHandler != null) {
					Message msg = uiHandler.obtainMessage();
	                msg.what = 28;
	                switch (resonCode) {
				    case 0:
					    msg.arg1 = R.string.external_not_need_work_too_close;
				        uiHandler.sendMessage(msg);
						break;
					case 1:
					    msg.arg1 = R.string.external_flash_ambient_light;
				        uiHandler.sendMessage(msg);
						break;
					case 2:
						showToast(R.string.external_flash_nonsupport_iso,
								Toast.LENGTH_LONG);
						break;
					case 3:
						showToast(R.string.external_flash_nonsupport_rel,
								Toast.LENGTH_LONG);
						break;
					case 4:
						showCamDialog(10);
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
				mCurrentFlashDevType = devType;
				closeCamDialog();
				// Any device type other than 2 turns optical communication off and stores false in
				// the preference, so it stays off across sessions.
				if (mCurrentFlashDevType != 2) {
					enableOpticalCommunication(false);
					
					enableOpFlashSetup(false);
					CameraPreference.setBooleanValue("CAMERA_PREFRENCES_MAIN",
							CameraPreference.getOpticalCommunicationKey(), false);
				}

				if (!mFlashManager.isSupportDevice()) {
					showCamDialog(1);
				} else {
					// While a photo is being taken, the UI update is deferred until the picture file arrives
					if (mPreview != null && mPreview.isTakingPhoto()) {
						mBFlashUpdateUI = true;
					} else {
						mBFlashUpdateUI = false;
						uiHandler.sendEmptyMessage(26);
					}
				}
			}
		}

		@Override
		public void onFlashDetached(int devType) {
			closeCamDialog();
			uiHandler.sendEmptyMessage(27);
		}

		@Override
		public void onFlashMsg(int msg) {
			switch (msg) {
			case 1:
				showToast(R.string.op_flash_setup_failed, Toast.LENGTH_SHORT);
				break;
			case 2:
				showCamDialog(2);
				break;
			case 3:
				showCamDialog(0);
				break;
			case 4:
				showCamDialog(1);
				break;
			case 5:
				showToast(R.string.op_flash_will_close, Toast.LENGTH_LONG);
				break;
			case 6:
				showCamDialog(3);
				setOpticalCommunication(false);
				break;
			case 7:
				showCamDialog(12);
				break;
			default:
				break;
			}
		}
	}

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
	
	private class MainFocusListener implements Preview.HudFocusListener {
		@Override
		public void onFocusStart(final boolean smallAdjust) {
			if (isExtFlashMode() && mOptimalityParameter != null) {
				mOptimalityParameter.autoOptimalize();
			}

			if (mHandler != null) {
				// The HUD ring update is posted 100 ms later.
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
				mDetectedDistance = distance;
			}
			if (mHandler != null) {
				mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The holder or its ring may be gone by the time the delayed update runs.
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
	
	private class MainRingPadListener implements SwitchRingPad.RingPadListener {
		@Override
		public void onButtonActivated(int eventId) {
			switch (eventId) {
			case 1:
				mPreview.setPhoteMode();
				setCameraMode(1);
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
				setCameraMode(2);
				setFaceDetectChangeMode();
				break;
			case 3:
				setCameraMode(3);
				break;
			default:
				break;
			}
			// The gallery icon is refreshed after every event, including unknown ids.
			updateGalleryIcon();
		}

	}
	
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
				// Mode 1 brings back the bottom bar and side buttons; mode 2 only restores the
				// photo button background.
				if (mCameraMode == 1) {
					
					mHolder.showBottom();
					setSideBarButtonVisiable(View.VISIBLE);
				}
				if (mCameraMode == 2) {
					if (mHolder.getPhotoButtonBg().getVisibility() == View.INVISIBLE) {
						mHolder.getPhotoButtonBg().setVisibility(View.VISIBLE);
					}
				}
			}
		}

		@Override
		public void onSlideHide() {
			if (!mPreview.isTakingPhotoOrOnTimer() && !mPreview.isBursting() && !isFromThirdApp()) {
				if (mCameraMode == 1) {
					mHolder.showBottom();
					setSideBarButtonVisiable(View.VISIBLE);
				}
				if (mCameraMode == 2) {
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
			Log.d("CameraActivity", "onShutterButtonPressed");
		}
	}
	
	public class MainShutterClickListener implements View.OnClickListener, View.OnLongClickListener, View.OnTouchListener {

		@Override
		@SuppressLint("ClickableViewAccessibility")
		public boolean onTouch(View v, MotionEvent event) {
			Log.d("CameraActivity", "onTouch");
			// hide
			if (!mPreview.isTakingPhotoOrOnTimer() && !mPreview.isBursting()) {
				hideMainControl(0);
			}
			switch (event.getAction()) {
			}
			// Returning false leaves the touch unconsumed, so click and long-click handling still
			// receive it.
			return false;

		}

		@Override
		public boolean onLongClick(View v) {
			mHolder.getSwitchRingPad().animateHint();
			// Returning true consumes the long press, so onClick does not also fire for it.
			return true;
		}

		@Override
		public void onClick(View v) {
			Log.d("CameraActivity", "onClick==" + mCameraMode);
			String category = "main ui";
			String action = "button click";
			SciflycamUpload.getInstance(getApplicationContext()).setupEvent(category, action, "shutter clicik");

			// The ring pad cannot be opened by sliding until the shutter has been clicked once,
			// because onSlideOpen checks this flag.
			mSwitchRingPadFlag = true;
			if (mCameraMode == 1) {
				clickedTakePhoto();
			} else if (mCameraMode == 2) {
				clickRecordButton();
			} else {
				Log.e("CameraActivity", "Unknown Camera Mode: " + mCameraMode
						+ " ; No capture transformer");
			}
			
		}
	}
	

	/**
	 * Extension for Flash effect
	 */
	private class MyCallBackForFlash implements Preview.CallBackForFlash {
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
		
		@Override
		public void beforeTakePicture() {
			saveOrientationWhenTaking();		
			
			if (mHolder != null)
				mHolder.showShutterBlackClothView(true);
			
			// The ISO value is reset to 100 at the start of every shot.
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
			// The flash only fires when every condition holds; a device type of -1 is treated as
			// no flash attached. bFlashWork is cleared first so a skipped shot never reports a
			// firing left over from the previous one.
			mBShouldFlashWork = isExtFlashMode() && !isFrontCamera()
					&& (mCurrentFlashDevType != -1)
					&& (getExternalFlashMode() == FlashMode.FLASH_ON_EX_OPEN)
					&& checkFlashShutter();
			
			if (mBShouldFlashWork) {
				bFlashWork = beginFlashShutter();
				// For device type 2 this blocks the calling thread for one full second after the
				// flash is started and before the capture continues.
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
			// Restoring shutter speed, focus, ISO and white balance only happens on shots where
			// the flash was meant to fire, and the saved preferences fall back to "auto".
			if (mBShouldFlashWork) {
				setShutterSpeed(0);
				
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
				// The retry and charge counters are reset on every flash shot, whether or not the
				// flash actually fired.
				if (bFlashWork) {
					// Wait for charge animation after taking picture
					if (mCurrentFlashDevType == 0) {
						uiHandler.sendEmptyMessageDelayed(25, 3000L);
						mHolder.startChargeAnimation(5000L);
					} else {
						uiHandler.sendEmptyMessageDelayed(25,
								mFlashManager.getOpChargeDuration(mDistance));
						mHolder.startChargeAnimation(
								mFlashManager.getOpChargeDuration(mDistance));
					}
				} else if (mPreview.isBursting())
					uiHandler.sendEmptyMessageDelayed(25, 1000L);				
			}
			
			if (mHolder != null) 
				mHolder.showShutterBlackClothView(false);
		}

		@Override
		public void getPictureInfor(ExifInterface exif) {
			if (exif != null && exif.getThumbnail() != null) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inMutable = true;
				options.inPurgeable = true;
				mThumbnailBitmap  = BitmapFactory.decodeByteArray(
						exif.getThumbnail(), 0, exif.getThumbnail().length, options);
				
				// The shot is recorded as "XEON-ON" when the flash fired, otherwise under the
				// preview's flash value.
				if (bFlashWork) {
					SciflycamUpload.getInstance(getApplicationContext())
						.GAInfoCollect("XEON-ON", exif, mPreview.getPreviewY());
				} else
					SciflycamUpload.getInstance(getApplicationContext())
					.GAInfoCollect(mPreview.getFlashValue(), 
							exif, mPreview.getPreviewY());
				
			}
			
			if (exif != null) {
				// The text file is created once per callback instance, and every later picture
				// appends its preview Y value and exposure time to it.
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
				uiHandler.sendEmptyMessage(26);
			}
		}
	}
	
	public class FlashInformationclickListener implements NewMobileInfoDialog.ClickListenerInterface {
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
									String mobilemodle;
									// A manufacturer of "other" takes precedence and uses the
									// first manufacturer and series entries; an empty list makes
									// get(0) throw.
									if (manufacturerIsOther) {
										manufacturer = getMobileManufacturer()
												.get(0);
										mobilemodle = getInitMobileSeries()
												.get(0);
									} else if (devicenameIsOther) {
										manufacturer = devicemanufacturer;
										mobilemodle = getChangeMobileSeries(
												devicemanufacturer).get(0);
									} else {
										manufacturer = devicemanufacturer;
										mobilemodle = devicename;
									}

									if (mFlashManager != null) {
										ConfigData configdata = mFlashManager
												.queryDatabase(mobilemodle,
														manufacturer);
										
										mFlashManager.InsetDataUSER(configdata);
										mFlashManager.updateConfigData(
												configdata,
												2);
									}

									CameraPreference
											.setStringValue(
													"CAMERA_PREFRENCES_ADV",
													CameraPreference
															.getUserSelectionMobileModelKey(),
													mobilemodle);
									CameraPreference
											.setStringValue(
													"CAMERA_PREFRENCES_ADV",
													CameraPreference
															.getUserSelectionManufacturerKey(),
													manufacturer);
								}
							}).setNegativeButton(R.string.alertDialog_cancle,
							null);
			// The dialog can only be dismissed through its buttons, and the cancel button has no
			// callback.
			myalertDialog.setCancelable(false);
			myalertDialog.show();
		}
	}

	/*
	 * Gallery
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
}
