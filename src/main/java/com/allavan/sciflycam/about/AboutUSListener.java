/*
 * Routes the About screen's clicks by view id. The update, feedback, help and share rows call
 * straight into the activity and then reset all three tap counters. The logo, version label and
 * company service text each need five taps, counted separately, before their action runs. Hidden
 * taps return early, so they never reset each other's counters. For example, tapping the logo
 * three times, the version once and the logo twice more starts calibration.
 */
package com.allavan.sciflycam.about;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.allavan.sciflycam.base.CameraPreference;
import com.ralrinia.RealFlashCamera.R;

public class AboutUSListener implements View.OnClickListener, AdapterView.OnItemClickListener {
	private AboutUSActivity mContext;
	/**
	 * The number of taps needed to trigger each hidden action.
	 */
	private int SHOW_CLICK_TIME_DEFAULT = 5;
	private int clickLogoTime = 0;
	private int clickVersionTime = 0;
	private int clickServiceTime = 0;

	public AboutUSListener(AboutUSActivity context) {
		mContext = context;
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.update:
			mContext.clickUpdate();
			break;
			
		case R.id.feedback:
			mContext.feedback();
			break;		
		case R.id.help:
			mContext.help();
			break;
		case R.id.share:
			mContext.share();
			break;
		case R.id.logo:
			clickLogoTime++;
			// The counter restarts at zero once it triggers, so calibration needs another five
			// taps.
			if (clickLogoTime >= SHOW_CLICK_TIME_DEFAULT) {
				clickLogoTime = 0;
				mContext.startCalibration();
			}
			return;
			
		case R.id.aboutus_vesion:
			clickVersionTime++;
			if (clickVersionTime >= SHOW_CLICK_TIME_DEFAULT) {
				clickVersionTime = 0;
				// A missing key counts as locked (default true). The lock is cleared and the toast
				// shown only once; later unlocks do nothing visible.
				if(CameraPreference.getBooleanValue("CAMERA_PREFRENCES_ADV", CameraPreference.getOpticalCommunicationLockKey(), true)){
					CameraPreference.setBooleanValue("CAMERA_PREFRENCES_ADV", CameraPreference.getOpticalCommunicationLockKey(), false);
					Toast.makeText(mContext, R.string.unlock_battery_mode, Toast.LENGTH_LONG).show();
				}
			}
			return;
			
		case R.id.company_service:
			clickServiceTime++;
			if (clickServiceTime >= SHOW_CLICK_TIME_DEFAULT && mContext != null) {
				clickServiceTime = 0;
				mContext.showTimingTestInputDialog();
			}
			return;
		}
		// Reached only by the four plain rows or an unknown id, since every hidden-tap case
		// returns first.
		clickLogoTime = 0;
		clickVersionTime = 0;
		clickServiceTime = 0;
	}

}
