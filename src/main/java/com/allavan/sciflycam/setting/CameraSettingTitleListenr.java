/*
 * Handles taps on the settings title: when setting_scrollview is hidden, as after opening an
 * option list, it is shown again; otherwise QuitSetting leaves the settings screen.
 */
package com.allavan.sciflycam.setting;

import android.view.View;

public class CameraSettingTitleListenr implements View.OnClickListener{
	
	private CameraSettingActivity mCameraSettingActivity;
	
	public CameraSettingTitleListenr(CameraSettingActivity Activity) {
		mCameraSettingActivity = Activity;
	}

	@Override
	public void onClick(View v) {
		
		if(mCameraSettingActivity.getCameraSettingHolder().setting_scrollview.getVisibility() == View.GONE){
			mCameraSettingActivity.getCameraSettingHolder().setting_scrollview.setVisibility(View.VISIBLE);
		}else {
			mCameraSettingActivity.QuitSetting();
		}
	}

}
