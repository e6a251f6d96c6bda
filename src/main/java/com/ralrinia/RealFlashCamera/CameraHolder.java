/*
 * Collects the camera screen's widgets from the activity's layout once, at construction. Getters
 * hand them out, so the activity and its controllers share one set of view references. Beyond the
 * lookups, it drives screen-state changes: it swaps visibility between the shutter and the flash
 * charge animation, switches the buttons between photo and video modes, places and rotates the
 * settings popup, and formats the flash power text. It also saves the external flash power and
 * adjust-timing preferences, and it relays the flash setup view's callbacks to the activity. The
 * activity's layout must already be inflated when this is constructed, because every lookup runs
 * in the constructor.
 */
package com.ralrinia.RealFlashCamera;

import android.animation.Animator;
import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.allavan.sciflycam.base.CameraPreference;
import com.allavan.sciflycam.guide.NewGuidelinesView;
import com.allavan.sciflycam.ui.EffectHScrollView;
import com.allavan.sciflycam.ui.ExtFlashEffectHScrollView;
import com.allavan.sciflycam.ui.FlashChargeLoading;
import com.allavan.sciflycam.ui.FlashPowerSeekbar;
import com.allavan.sciflycam.ui.FlashPowerSetupView;
import com.allavan.sciflycam.ui.FocusHudRing;
import com.allavan.sciflycam.ui.Notifier;
import com.allavan.sciflycam.ui.PopupWidgetSetting;
import com.allavan.sciflycam.ui.PreviewImage;
import com.allavan.sciflycam.ui.ShutterBlackClothView;
import com.allavan.sciflycam.ui.ShutterButton;
import com.allavan.sciflycam.ui.SwitchRingPad;
import com.allavan.sciflycam.utils.PhoneModel;
import com.allavan.sciflycam.widgets.SideBar;
import com.allavan.sciflycam.widgets.WidgetRenderer;

import java.text.DecimalFormat;

/**
 * Implements SetupListener so the flash power setup view, registered in findViews, reports the
 * start, need and finish of setup here, and these calls are relayed to the activity.
 */
public class CameraHolder implements FlashPowerSetupView.SetupListener{
	private final String TAG = "CameraHolder";
	/**
	 * Holds the last argument given to showFlashButton and is read back by getShowFlash; in this
	 * class that method is only called from findViews, with false.
	 */
	private boolean mShowFlash = false;


	private CameraActivity mCameraActivity;
	private ImageButton mFlashButton;
	private ImageButton mReverseButton;
	private ImageButton mSettingButton;
	private ImageButton mDescribeButton;
	private LinearLayout mPhotoButtonBg;
	private ImageButton mPhotoButton;
	private ImageButton mSideBarButton;
	private EffectHScrollView mEffectScrollView;
	private ExtFlashEffectHScrollView mExtFlashEffectHScrollView;

	private TextView mRecordTime;

	// Screen transition animaction
	private ImageView mBlackCloth;

	// Main UI container.
	private ViewGroup mMainView;

	// Camera view renderer.
	private WidgetRenderer mWidgetRenderer;

	// Camera focus hud.
	private FocusHudRing mFocusHudRing;

	private SwitchRingPad mSwitchRingPad;

	// This takes care of all the control widgets.
	private SideBar mSideBar;

	private Notifier mNotifier;

	private FlashChargeLoading mAnimationImage;
	private ShutterButton mShutterButton;
	private FlashPowerSeekbar mFlashPower;
	private TextView mFlashStrength;
	private TextView mFlashElectric;
	private PopupWidgetSetting mPopupWidgetSetting;
	private FlashPowerSetupView mOPFlashSetupButton;
	private FrameLayout mLightPower;
	/**
	 * Prefix placed before the formatted number in updateFlashPowerText.
	 */
	private final String POWER_UNIT = " ";

	private NewGuidelinesView mNewGuidelinesView;
	private PreviewImage mPreviewImage;
	private ShutterBlackClothView mShutterBlackClothView;
	
	private ProgressDialog mPQProgressDialog;

	private TextView mExpertTv;
	private Button mExpertBtn;
	private FrameLayout mExpertBtnWrap;
	private ImageView mExpertLinePic;
	private RelativeLayout mExpertTipRel;

	/**
	 * The context is cast to CameraActivity, so any other Activity throws ClassCastException;
	 * uiHandler is handed on to the focus ring.
	 */
	public CameraHolder(Activity context, Handler uiHandler) {
		mCameraActivity = (CameraActivity) context;
		findViews(uiHandler);
	}

	/**
	 * Looks up each view by id in the activity's current layout. Only the focus ring and the
	 * expert tip are null-checked, while the popup, seekbar, setup view and guidelines view are
	 * used right after lookup, so those ids must exist in the inflated layout.
	 */
	private void findViews(Handler uiHandler) {
		if (mCameraActivity != null) {
			mMainView = (ViewGroup) mCameraActivity
					.findViewById(R.id.gl_renderer_container);

			mFocusHudRing = (FocusHudRing) mCameraActivity
					.findViewById(R.id.hud_ring_focus);
			if (mFocusHudRing != null) {
				mFocusHudRing.setHandler(uiHandler);
			}
			mSideBar = (SideBar) mCameraActivity
					.findViewById(R.id.sidebar_scroller);
			mWidgetRenderer = (WidgetRenderer) mCameraActivity
					.findViewById(R.id.widgets_container);

			mSwitchRingPad = (SwitchRingPad) mCameraActivity
					.findViewById(R.id.switch_ring_pad);

			mFlashButton = (ImageButton) mCameraActivity
					.findViewById(R.id.strobe_button);
			mReverseButton = (ImageButton) mCameraActivity
					.findViewById(R.id.reverse_button);
			mSettingButton = (ImageButton) mCameraActivity
					.findViewById(R.id.setting_button);
			mPhotoButtonBg = (LinearLayout) mCameraActivity
					.findViewById(R.id.photo_button_bg);
			mPhotoButton = (ImageButton) mCameraActivity
					.findViewById(R.id.photo_button);
			mDescribeButton = (ImageButton) mCameraActivity
					.findViewById(R.id.describe_button);
			mNotifier = (Notifier) mCameraActivity
					.findViewById(R.id.notifier_container);
			mSideBarButton = (ImageButton) mCameraActivity
					.findViewById(R.id.btn_slide_Side);
			mFlashStrength = (TextView) mCameraActivity
					.findViewById(R.id.strobe_text);
			mFlashElectric = (TextView)mCameraActivity
					.findViewById(R.id.strobe_electric);

			// Sets the starting flash icon; it needs mFlashButton, which was looked up just above,
			// to be non-null.
			showFlashButton(false);

			mShutterButton = (ShutterButton) mCameraActivity
					.findViewById(R.id.btn_shutter);
			mAnimationImage = (FlashChargeLoading) mCameraActivity
					.findViewById(R.id.im_animation);

			mPopupWidgetSetting = (PopupWidgetSetting) mCameraActivity
					.findViewById(R.id.btn_setting_popup);
			// The popup is given the activity before any other method can open it through
			// clickSettingBtn.
			mPopupWidgetSetting.setWidgetcon(mCameraActivity);

			mEffectScrollView = (EffectHScrollView) mCameraActivity.
					findViewById(R.id.effect_hscrollview);
			mExtFlashEffectHScrollView = (ExtFlashEffectHScrollView)mCameraActivity.
					findViewById(R.id.ext_flash_effect_hscrollview);

			mBlackCloth = (ImageView) mCameraActivity.findViewById(R.id.black_cloth);
			mRecordTime = (TextView) mCameraActivity.findViewById(R.id.record_time);
			
			mFlashPower = (FlashPowerSeekbar)mCameraActivity.findViewById(R.id.flash_light_power);
			mFlashPower.setCameraActivity(mCameraActivity);
			mLightPower = (FrameLayout)mCameraActivity.findViewById(R.id.light_power);
			
			mOPFlashSetupButton = (FlashPowerSetupView)mCameraActivity.findViewById(R.id.opsetup_btn);
			// This holder becomes the setup view's listener, and the view starts out GONE until
			// something else shows it.
			mOPFlashSetupButton.setupListener(this);
			mOPFlashSetupButton.setVisibility(View.GONE);

			mExpertTv = (TextView) mCameraActivity.findViewById(R.id.expert_prompt_text);
			mExpertBtnWrap = (FrameLayout) mCameraActivity.findViewById(R.id.expert_button_bg);
			mExpertBtn = (Button) mCameraActivity.findViewById(R.id.expert_button);
			mExpertLinePic = (ImageView) mCameraActivity.findViewById(R.id.expert_line_pic);
			mExpertTipRel = (RelativeLayout) mCameraActivity.findViewById(R.id.expert_tip_rel);
			// The expert tip stays hidden until showExpertTip(true, ...) fills in its text.
			mExpertTipRel.setVisibility(View.INVISIBLE);
			
			mNewGuidelinesView = (NewGuidelinesView)mCameraActivity.findViewById(R.id.new_guidelines);
			mNewGuidelinesView.setCameraActivity(mCameraActivity);
			
			mPreviewImage = (PreviewImage)mCameraActivity.findViewById(R.id.preview_image);
			mShutterBlackClothView = (ShutterBlackClothView)mCameraActivity.findViewById(R.id.shutter_black_cloth);
			

			// A single dialog is built and reused by showPQProgressDialog; making it not
			// cancelable means back presses cannot close it, so only showPQProgressDialog(false)
			// dismisses it.
			mPQProgressDialog = new ProgressDialog(mCameraActivity);
			mPQProgressDialog
					.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mPQProgressDialog.setMessage(mCameraActivity.getString(R.string.correct_picture));
			mPQProgressDialog.setCancelable(false);
		}
	}

	/**
	 * Hides the shutter and plays the charge animation for intervalTime; the end listener added
	 * here hides the animation and shows the shutter again once it finishes.
	 */
	public void startChargeAnimation(long intervalTime) {
		if (mAnimationImage != null) {
			mAnimationImage.addEndListener(new Animator.AnimatorListener() {

				@Override
				public void onAnimationStart(Animator animation) {
				}

				@Override
				public void onAnimationRepeat(Animator animation) {
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					mAnimationImage.setVisibility(View.INVISIBLE);
					mShutterButton.setVisibility(View.VISIBLE);

				}

				@Override
				public void onAnimationCancel(Animator animation) {
				}
			});
			mAnimationImage.setVisibility(View.VISIBLE);
			mAnimationImage.start(intervalTime);
		}
		mShutterButton.setVisibility(View.GONE);
	}

	/**
	 * Unlike cancelChargeAnimation, this changes no visibility itself.
	 */
	public void stopChargeAnimation() {
		if (mAnimationImage != null)
			mAnimationImage.stop();
	}

	/**
	 * Resets at once: hides the animation and shows the shutter without waiting for an end
	 * callback.
	 */
	public void cancelChargeAnimation() {
		if (mAnimationImage != null) {
			mAnimationImage.setVisibility(View.INVISIBLE);
			mAnimationImage.cancelAnimatorS();
		}
		mShutterButton.setVisibility(View.VISIBLE);
	}

	public TextView getRecordTime() {
		return mRecordTime;
	}

	public ImageView getBlackCloth() {
		return mBlackCloth;
	}

	public ShutterButton getShutterButton() {
		return mShutterButton;
	}

	public ImageView getAnimationImage() {
		return mAnimationImage;
	}

	public SideBar getSideBar() {
		return mSideBar;
	}

	public WidgetRenderer getWidgetRenderer() {
		return mWidgetRenderer;
	}

	public Notifier getNotifier() {
		return mNotifier;
	}

	public ImageButton getReverseButton() {
		return mReverseButton;
	}

	public ImageButton getSettingButton() {
		return mSettingButton;
	}

	public LinearLayout getPhotoButtonBg() {
		return mPhotoButtonBg;
	}

	public ImageButton getPhotoButton() {
		return mPhotoButton;
	}

	public ImageButton getDescribeButton() {
		return mDescribeButton;
	}

	public ImageButton getFlashButton() {
		return mFlashButton;
	}

	public ImageButton getSideBarButton() {
		return mSideBarButton;
	}

	public EffectHScrollView getEffectScrollView() {
		return mEffectScrollView;
	}

	public ExtFlashEffectHScrollView getExtFlashEffectScrollView() {
		return mExtFlashEffectHScrollView;
	}

	public PopupWidgetSetting getBtnPopupWidgetSetting() {
		return mPopupWidgetSetting;
	}
	
	public TextView getFlashTextView() {
	    return mFlashStrength;
	}
	
	public TextView getFlashElectric(){
		return mFlashElectric;
	}
	
	public FlashPowerSeekbar getFlashPower() {
		return mFlashPower;
	}
	
	public FrameLayout getFlashPowerLayout() {
		return mLightPower;
	}
	
	public NewGuidelinesView getNewGuidelinesLayout() {
		return mNewGuidelinesView;
	}
	
	public PreviewImage getPreviewImage() {
		return mPreviewImage;
	}
	
	/**
	 * Acts only when PhoneModel's phone check passes and the view exists: true closes the cloth,
	 * false dismisses it; otherwise it does nothing.
	 */
	public void showShutterBlackClothView(boolean shutterClose){
		if(PhoneModel.isSamsungPhone() && null != mShutterBlackClothView){
			if(shutterClose){
				mShutterBlackClothView.closeSutterBlackCloth();
			}else{
				mShutterBlackClothView.dismissSutterBlackCloth();
			}
		}
	}
	
	public void showPQProgressDialog(boolean isShow) {
		if(mPQProgressDialog != null) {
			if(isShow) {
				mPQProgressDialog.show();
			}else {
				mPQProgressDialog.dismiss();
			}
		}
	}
	
	/**
	 * Sets the flash icon from the stored flash mode. A missing key falls back to
	 * "flash_auto". Any value other than "flash_auto" or "flash_on" shows the
	 * closed icon, as does having no preview yet. Records the argument in mShowFlash for
	 * getShowFlash.
	 */
	private void showFlashButton(boolean bShow){

		if (bShow) {
			mFlashButton.setImageResource(R.drawable.btn_control_flash_external);
		} else {
			if (mCameraActivity.getPreview() != null) {
				int cameraId = mCameraActivity.getPreview().getCameraId();
				String flashModeKey = CameraPreference.getFlashPreferenceKey(cameraId);
				// The key is derived from the camera id, so each camera keeps its own stored flash
				// mode in the main preference group.
				String prefStr = CameraPreference.getStringValue("CAMERA_PREFRENCES_MAIN",
						flashModeKey, "flash_auto");

				if (prefStr.equals("flash_auto")) {
					mFlashButton.setImageResource(R.drawable.btn_control_flash_auto);
				} else {
					if (prefStr.equals("flash_on")) {
						mFlashButton.setImageResource(R.drawable.btn_control_flash_open);
					} else {
						mFlashButton.setImageResource(R.drawable.btn_control_flash_close);
					}
				}
			} else {
				mFlashButton.setImageResource(R.drawable.btn_control_flash_close);
			}
		}
		mShowFlash = bShow;
	}

	/**
	 * Routes clicks from seven buttons to one CameraListener, which dispatches on view id; only
	 * the flash button also gets long clicks.
	 */
	public void setClickListener(CameraListener listener) {
		mFlashButton.setOnClickListener(listener);
		mFlashButton.setOnLongClickListener(listener);
		mReverseButton.setOnClickListener(listener);
		mSettingButton.setOnClickListener(listener);
		mPhotoButton.setOnClickListener(listener);
		mDescribeButton.setOnClickListener(listener);
		mSideBarButton.setOnClickListener(listener);
		mExpertBtn.setOnClickListener(listener);
	}
	
	public FocusHudRing getFocusHudRing() {
		return mFocusHudRing;
	}

	public SwitchRingPad getSwitchRingPad() {
		return mSwitchRingPad;
	}

	public ViewGroup getMainView() {
		return mMainView;
	}
	
	public FlashPowerSetupView getOpSetupView() {
	    return mOPFlashSetupButton;
	}
	
	/**
	 * A resource id of -1 hides the flash button. Otherwise the icon is set, and the button is
	 * made visible only for a non-front camera, so a front camera keeps whatever visibility it
	 * had. The strength text is hidden first and shown again only when an icon is given and
	 * containFlashText is true.
	 */
	public void updateFlashBtnImage(int btnImageRes, boolean isFrontCamera, boolean containFlashText){
		mFlashStrength.setVisibility(View.INVISIBLE);
		if( -1 == btnImageRes){
			mFlashButton.setVisibility(View.INVISIBLE);
		}else{
			mFlashButton.setImageResource(btnImageRes);
			if(!isFrontCamera){
				mFlashButton.setVisibility(View.VISIBLE);
			}
			if(containFlashText){
				mFlashStrength.setVisibility(View.VISIBLE);
			}
		}
	}
	
	public void notify(String text, int lengthMs) {
		mNotifier.notify(text, lengthMs);
	}
	
	/**
	 * Hides the photo button area and, through the non-forced path, the describe button.
	 */
	public void hideBottom() {
		mPhotoButtonBg.setVisibility(View.INVISIBLE);
		changeHScrollViewButtonVisibility(View.INVISIBLE,false);
	}

	/**
	 * Restores only views that are INVISIBLE, so a view set to GONE elsewhere stays gone.
	 */
	public void showBottom() {
		if (mPhotoButtonBg.getVisibility() == View.INVISIBLE)
			mPhotoButtonBg.setVisibility(View.VISIBLE);
		if (mSideBarButton.getVisibility() == View.INVISIBLE)
			mSideBarButton.setVisibility(View.VISIBLE);
		changeHScrollViewButtonVisibility(View.VISIBLE,false);
	}

	/** Method to control the visibility of the EffectHScrollView
	 * button.
	 * 
	 * @param visibility the visibility of {@link mDescribeButton}
	 * @param forceSet
	 *            true: will set the visibility directly, no matter what current
	 *            visibility is. false: will set the visibility if visibility
	 *            actually changes
	 */
	public void changeHScrollViewButtonVisibility(int visibility,boolean forceSet) {
	    if(forceSet){
	        mDescribeButton.setVisibility(visibility);
	    }else{
	        if (mDescribeButton.getVisibility() != visibility) {
	                mDescribeButton.setVisibility(visibility);
	        }
	    }
	}

	/**
	 * While recording, the shutter gets its pressed video icon and every other control is hidden.
	 * When not recording, the controls come back except the sidebar button, and the flash button
	 * is shown only for a non-front camera. In both cases the describe button ends up INVISIBLE.
	 */
	public void changeToVideoMode(Boolean isRecording, boolean isFrontCamera) {
		if (isRecording) {
			mShutterButton.setImageResource(R.drawable.btn_ring_video_normal_press);
			mFlashButton.setVisibility(View.INVISIBLE);
			mReverseButton.setVisibility(View.INVISIBLE);
			mPhotoButtonBg.setVisibility(View.INVISIBLE);
			mSideBarButton.setVisibility(View.INVISIBLE);
			mSettingButton.setVisibility(View.INVISIBLE);
		}else{
			mShutterButton.setImageResource(R.drawable.btn_ring_video_normal);
			mSideBarButton.setVisibility(View.INVISIBLE);
			mPhotoButtonBg.setVisibility(View.VISIBLE);
			if(!isFrontCamera){
				mFlashButton.setVisibility(View.VISIBLE);
			}
			mReverseButton.setVisibility(View.VISIBLE);
			mSettingButton.setVisibility(View.VISIBLE);
		}
		changeHScrollViewButtonVisibility(View.INVISIBLE, false);
	}

	/**
	 * Shows every control, including the flash button regardless of camera, and the describe
	 * button only if its visibility differs.
	 */
	public void changeToPhotoMode() {
			changeHScrollViewButtonVisibility(View.VISIBLE, false);
			mSideBarButton.setVisibility(View.VISIBLE);
			mPhotoButtonBg.setVisibility(View.VISIBLE);
			mFlashButton.setVisibility(View.VISIBLE);
			mReverseButton.setVisibility(View.VISIBLE);
			mSettingButton.setVisibility(View.VISIBLE);
	}

	/**
	 * Toggles the popup. On opening, abs(orientation)/90 picks the placement: 0, 2 or 4 quarter
	 * turns use no offset, while 1 or 3 shift it by (width - height)/2 on both axes. For example,
	 * orientation -90 gives degrees 90, which is case 1; with width 600 and height 400, x is 100.
	 * The rotation itself uses the signed orientation, and values of 450 or more match no case and
	 * keep the previous translation.
	 */
	public void clickSettingBtn(float orientation) {
		if (mPopupWidgetSetting.getVisibility() == View.VISIBLE) {
			mPopupWidgetSetting.setVisibility(View.INVISIBLE);
		} else {
			int degrees = Math.abs((int) orientation);
			switch (degrees / 90) {
			case 0:
			case 2:
			case 4:
				mPopupWidgetSetting.setTranslationX(0);
				mPopupWidgetSetting.setTranslationY(0);
				break;

			case 1:
			case 3:
				int x = (mPopupWidgetSetting.getWidth() - mPopupWidgetSetting
						.getHeight()) / 2;
				mPopupWidgetSetting.setTranslationX(x);
				mPopupWidgetSetting.setTranslationY(x);
				break;
			}

			mPopupWidgetSetting.setRotation(orientation);
			mPopupWidgetSetting.setVisibility(View.VISIBLE);
		}
	}

	public void refreshSettingPopupView() {
		mPopupWidgetSetting.initView();
	}
	
	public void closeSettingPopupViewDialog() {
	    mPopupWidgetSetting.closeFlashTipDialog();
	}

	public void setupFlashLight() {
		mFlashButton.setVisibility(View.VISIBLE);
	}

	public boolean getShowFlash () {
		return mShowFlash;
	}
	
	public Button getExpertBtn() {
	    return mExpertBtn;
	}

	public FrameLayout getExpertBtnWrap(){
		return mExpertBtnWrap;
	}

	public TextView getExpertTv() {
	    return mExpertTv;
	}
	
	public ImageView getExpertLinePic() {
		return mExpertLinePic;
	}

	/**
	 * resId is a string resource, applied to the prompt text only when showing; hiding leaves the
	 * old text in place.
	 */
	public void showExpertTip(boolean isShow, int resId){
		if(mExpertTipRel != null){
			if(isShow){
				mExpertTv.setText(resId);
				mExpertTipRel.setVisibility(View.VISIBLE);
			}else{
				mExpertTipRel.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * -1 falls back to the default filter icon instead of a caller-supplied one.
	 */
	public void updateEffectBtnImage(int btnImageRes){
		if( -1 == btnImageRes){
			mDescribeButton.setImageResource(R.drawable.btn_control_filter);
		}else{
			mDescribeButton.setImageResource(btnImageRes);
		}
	}

	public void updateFocusRingBound(int width, int height) {
	    mFocusHudRing.updateRingBound(width, height);
	}
	
	/**
	 * Divides the stored power by 10 to get a seekbar position, asks the seekbar for the index
	 * getApproachValueIndex returns for it, and shows that index plus one with one decimal. For
	 * example, 480 becomes 48.0; if the index returned is 5, the text reads " 6.0". Only the
	 * seekbar is null-checked before the text view is written.
	 */
	public void updateFlashPowerText(int renderFlashPower) {
		if(mFlashPower != null) {
			float seekBarProgress = renderFlashPower / 10.0f;
			DecimalFormat df=new DecimalFormat("##0.0");
			String flashProgress = df.format(mFlashPower.getApproachValueIndex(seekBarProgress) + 1);
			String flashPowerChange = POWER_UNIT + flashProgress;
			mFlashStrength.setText(flashPowerChange);
		}
	}
	
	/**
	 * With isSave false, reloads the saved external flash power for the current device type
	 * (default 48 for type 0, else 65), applies it to the seek circle, refreshes adjust timing,
	 * hides the main control and returns false. With isSave true, it saves the seekbar progress
	 * and the side bar's adjust timing, then returns what updateOpFlashParameter reports. Returns
	 * false and logs when any dependency is null.
	 */
	public boolean updateFlashPowerAndAdjustTiming(boolean isSave) {
		boolean parameterUpdated = false;
		if(mFlashPower != null && mCameraActivity != null && mSideBar != null
				&& mSideBar.getCameraCapabilities() != null) {
			if(!isSave) {
				int progress = CameraPreference.getIntValue("CAMERA_PREFRENCES_ADV",
		                CameraPreference.getExternalFlashPowerKey(mCameraActivity.getCurrentFlashDevType()),
		                mCameraActivity.getCurrentFlashDevType() == 0 ? 48 : 65);
				mCameraActivity.seekCircleChange(progress);
				mCameraActivity.updateAdjustTimingValue();
				mCameraActivity.hideMainControl(0);
				parameterUpdated = false;
			}else {
				// Saved under the same device-type key that the isSave false branch reads back.
				CameraPreference.setIntValue("CAMERA_PREFRENCES_ADV",
						CameraPreference.getExternalFlashPowerKey(mCameraActivity.getCurrentFlashDevType()),
						mFlashPower.getProgressNum());
				mCameraActivity.seekCircleChange(mFlashPower.getProgressNum());
				// The resolution key is per camera id, so the adjust timing below is stored per
				// resolution of the current camera.
				String cameraResolution = CameraPreference.getStringValue("CAMERA_PREFRENCES_ADV",
						CameraPreference.getResolutionPreferenceKey(mCameraActivity.getPreview().getCameraId()), 
						CameraPreference.IMAGE_SCALE_DEFAULT);
				// Reads the old value, defaulting to 0, before it is overwritten, so the
				// comparison below can see a change.
				int adjustTimingValue = CameraPreference.getIntValue("CAMERA_PREFRENCES_ADV",
						CameraPreference.getExternalFlashAdjustKey(cameraResolution),
						0);
				// A changed adjust timing invalidates the stored timing counter
				if(adjustTimingValue != mSideBar.getCameraCapabilities().getExternalFlashWidgetAdjustTiming()) {
					CameraPreference.setIntValue("CAMERA_PREFRENCES_ADV",
							CameraPreference.getAdjustTimingNumPreferenceKey(cameraResolution), 0);
				}
				// Must come after the comparison, because writing first would make both values
				// equal and the counter reset would never run.
				CameraPreference.setIntValue("CAMERA_PREFRENCES_ADV",
						CameraPreference.getExternalFlashAdjustKey(cameraResolution), 
						mSideBar.getCameraCapabilities().getExternalFlashWidgetAdjustTiming());
				mCameraActivity.updateAdjustTimingValue();
				mCameraActivity.hideMainControl(0);
				parameterUpdated = mCameraActivity.updateOpFlashParameter();
			}
		}else {
			Log.e(TAG, "updateFlashPowerAndAdjustTiming failed cause by somethings null !");
		}
		return parameterUpdated;
	}
	
	public void updateFlashPowerSeekbarByFlashType(int flashType) {
		if(mFlashPower != null) {
			mFlashPower.updateSeekbarByFlashType(flashType);
		}
	}

	/**
	 * Starts setup on the activity when present, and always returns true.
	 */
	@Override
	public boolean onSetupStart() {
		if(mCameraActivity != null) {
			mCameraActivity.setupOpFlashBegin();
		}
		return true;
	}

	@Override
	public boolean needSetup() {
		return mCameraActivity != null ?
				mCameraActivity.needSetupOnCurrentMode() : false;
	}

	@Override
	public void onSetupFinish() {
		if(mCameraActivity != null) {
			mCameraActivity.setupOpFlashFinish();
		}
	}

	/**
	 * Plays the setup view's completion animation; callers use it once setup is done.
	 */
	public void callSetupFinishAnimation() {
		if(mOPFlashSetupButton!=null) {
			mOPFlashSetupButton.completeAnimationStart();
		}
	}
}
