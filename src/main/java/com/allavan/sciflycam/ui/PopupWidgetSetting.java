/*
 * A settings popup panel: a ListView backed by PopupWidgetSettingAdapter, where each tap changes
 * one camera setting through CameraActivity. setWidgetcon must run before setVideoMode or any
 * click, because those use the adapter without a null check. A click maps the visible row to a
 * setting's string resource id, then cycles or toggles the stored value and hands the new value to
 * the activity. Where the preference key is then present, it pushes the value back into the
 * adapter so the row's icon and text style refresh.
 */
package com.allavan.sciflycam.ui;

import android.app.Dialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.allavan.sciflycam.base.CameraPreference;
import com.ralrinia.RealFlashCamera.CameraActivity;
import com.ralrinia.RealFlashCamera.R;

public class PopupWidgetSetting extends FrameLayout{

	private ListView listViewSetting;
	private PopupWidgetSettingAdapter adapterSetting;
	/**
	 * Set by setWidgetcon. Every click action is carried out through this activity.
	 */
	private CameraActivity CActivity;
	private Dialog mOPFlashTipDialog;

	public PopupWidgetSetting(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public PopupWidgetSetting(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PopupWidgetSetting(Context context) {
		super(context);
	}

	public void initView(){
		if(adapterSetting != null)
			adapterSetting.initView();
	}
		
	/**
	 * Only cancels when a dialog has been set; with none it does nothing.
	 */
	public void closeFlashTipDialog() {
		if (mOPFlashTipDialog != null) {			
			mOPFlashTipDialog.cancel();
		}
	}
	@Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }
	/**
	 * Runs after inflation so btn_setting_list can be found. It creates the adapter that
	 * setVideoMode, initView and the click listener all use.
	 */
	public void setWidgetcon(CameraActivity CActivity) {
		this.CActivity = CActivity;
		listViewSetting = (ListView) findViewById(R.id.btn_setting_list);
        adapterSetting = new PopupWidgetSettingAdapter(CActivity);
        listViewSetting.setAdapter(adapterSetting);
        listViewSetting.setOnItemClickListener(SettinglistClickListener);
	}
	public void setVideoMode(boolean b) {
		adapterSetting.setIsVideo(b);
	}
	
	AdapterView.OnItemClickListener SettinglistClickListener=new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id)
		{
			// position counts only visible rows, and flagPositions maps it to an index in names,
			// skipping unsupported rows. For example, if face detection (index 3) is hidden,
			// flagPositions is [0,1,2,4,5,6], so visible row 3 maps to index 4, communication.
			int myPosition = adapterSetting.getFlagPositions().get(position);
			int names[] = adapterSetting.getNames();
			// Turns the names index into the row's string resource id, which the switch dispatches
			// on.
			if (names != null && names.length > myPosition) {
				myPosition = names[myPosition];// 获取当前点击的position的值
			}
			switch (myPosition) {
			case R.string.set_timing: {
				// The timer cycles "0" → "5" → "10" → "0". Any other stored value is passed on
				// unchanged.
				String shoot_num = CameraPreference.getStringValue(
						"CAMERA_PREFRENCES_ADV",
						CameraPreference.getDelayTimerPreferenceKey(), "0");
				if (shoot_num.equals("0")) {
					shoot_num = "5";
				} else if (shoot_num.equals("5")) {
					shoot_num = "10";
				} else if (shoot_num.equals("10")) {
					shoot_num = "0";
				}
				CActivity.setPhotoTimeDelay(shoot_num);
				// The adapter row is updated only when the key is present in the store. The
				// adapter turns the value into an icon index by dividing by 5.
				if (CameraPreference.contains(
						"CAMERA_PREFRENCES_ADV",
						CameraPreference.getDelayTimerPreferenceKey())) {
					adapterSetting.SettingAdapterFlag(myPosition, true,
							shoot_num);
				}
				break;
			}
			case R.string.set_continuous: {
				// Burst mode cycles through modes 1 → 3 → 5 → 10 → 1. Any unrecognised stored
				// value restarts at DefaultBurstMode1.
				String burst_mode_value = CameraPreference.getStringValue(
						"CAMERA_PREFRENCES_ADV",
						CameraPreference.getBurstModePreferenceKey(),
						CameraPreference.DefaultBurstMode1);
				if (burst_mode_value.equals(CameraPreference.DefaultBurstMode1)) {
					burst_mode_value = CameraPreference.DefaultBurstMode3;
				} else if (burst_mode_value
						.equals(CameraPreference.DefaultBurstMode3)) {
					burst_mode_value = CameraPreference.DefaultBurstMode5;
				} else if (burst_mode_value
						.equals(CameraPreference.DefaultBurstMode5)) {
					burst_mode_value = CameraPreference.DefaultBurstMode10;
				} else {
					burst_mode_value = CameraPreference.DefaultBurstMode1;
				}
				CActivity.setBurstMode(burst_mode_value);
				if (CameraPreference.contains(
						"CAMERA_PREFRENCES_ADV",
						CameraPreference.getBurstModePreferenceKey())) {
					adapterSetting.SettingAdapterFlag(myPosition, true,
							burst_mode_value);
				}
				break;
			}
			case R.string.set_more:
				// The popup is hidden before the full settings screen is opened.
				PopupWidgetSetting.this.setVisibility(View.INVISIBLE);
				CActivity.startSetting();
				break;
			case R.string.set_mute:
				// The default is false, so with no stored value the first tap turns muting on.
				Boolean mute_sound = CameraPreference.getBooleanValue(
						"CAMERA_PREFRENCES_ADV",
						CameraPreference.getMuteSoundPreferenceKey(), false);
				if (mute_sound) {
					mute_sound = false;
				} else {
					mute_sound = true;
				}
				CActivity.setMuteSound(mute_sound);
				if (CameraPreference.contains(
						"CAMERA_PREFRENCES_ADV",
						CameraPreference.getMuteSoundPreferenceKey())) {
					adapterSetting.SettingAdapterFlag(myPosition, mute_sound,
							null);
				}
				CActivity.hideMainControl(0);
				break;
			case R.string.set_face_detection:
				Boolean face_detect = CameraPreference.getBooleanValue(
						"CAMERA_PREFRENCES_ADV",
						CameraPreference.getFaceDetectionPreferenceKey(), false);
				if (face_detect) {
					face_detect = false;
				} else {
					face_detect = true;
				}
				CActivity.setFaceDetect(face_detect);
				if (CameraPreference.contains(
						"CAMERA_PREFRENCES_ADV",
						CameraPreference.getFaceDetectionPreferenceKey())) {
					adapterSetting.SettingAdapterFlag(myPosition, face_detect,
							null);
				}
				CActivity.hideMainControl(0);
				break;
			case R.string.set_communication:
				// This value is read from the MAIN store, not ADV, which is also where the adapter
				// reads it.
				Boolean communication = CameraPreference
						.getBooleanValue(
								"CAMERA_PREFRENCES_MAIN",
								CameraPreference.getOpticalCommunicationKey(), false);
				CActivity.hideMainControl(0);
				// The negated value is sent to the activity, and the same negation is passed to
				// the adapter row.
				CActivity.setOpticalCommunication(!communication);
				if (CameraPreference.contains(
						"CAMERA_PREFRENCES_MAIN",
						CameraPreference.getOpticalCommunicationKey())) {
					adapterSetting.SettingAdapterFlag(myPosition, !communication,
							null);
				}
				break;
			case R.string.img_us:
				// As with set_more, the popup is hidden before the about screen is opened.
				PopupWidgetSetting.this.setVisibility(View.INVISIBLE);
				CActivity.startAboutUS();
				break;
			}
		}
	};
}
