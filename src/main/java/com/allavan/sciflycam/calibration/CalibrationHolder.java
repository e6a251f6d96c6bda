/*
 * Holds the calibration screen's views, looked up once from the given activity's layout at
 * construction, and offers setters for the step tip, next button, step image, progress bar and
 * title text. One click listener can be attached to the next button, the mode frames and the step
 * image together. selectMode checks exactly one of three mode boxes to match a
 * CalibrationParameter mode constant.
 */
package com.allavan.sciflycam.calibration;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralrinia.RealFlashCamera.R;

public class CalibrationHolder {
	private Activity mContext;

	/*Button*/
	private Button mNextBtn;
	
	/*TextView*/
	private TextView mStepTip;
	private TextView mStepState;
	private TextView mTextViewTip;

	/*Image*/
	private ImageView mStepImage;
	
	/*Container*/
	private ViewGroup mMainView; 

	/*ProgressBar*/
	private ProgressBar mProgressBar;
	
	/* mode select */
	private LinearLayout mModeSelect;
	private FrameLayout mOptimizeMode;
	private FrameLayout mNormalMode;
	private CheckBox mOptimizeBox;
	private CheckBox mNormalBox;
	
	private FrameLayout mWisdomMode;
	private CheckBox mWisdomBox;

	/**
	 * The activity must already have its content view set, since findViews looks each view up in
	 * it.
	 */
	public CalibrationHolder(Activity activity, Handler handler) {
		mContext = activity;
		findViews(handler);
	}

	private void findViews(Handler handler) {
		// With a null activity every field stays null and the null-tested setters do nothing.
		if (mContext != null) {
			mMainView = (ViewGroup) mContext
					.findViewById(R.id.preview_renderer_container);
			
			mNextBtn = (Button) mContext.findViewById(R.id.next_button);
			mStepTip = (TextView) mContext.findViewById(R.id.step_tip);
			mStepState = (TextView) mContext.findViewById(R.id.step_state);
			mStepImage = (ImageView) mContext.findViewById(R.id.step_tip_image);
			mTextViewTip=(TextView)mContext.findViewById(R.id.calibration_text);
			mProgressBar=(ProgressBar)mContext.findViewById(R.id.calibration_progress);
			/* mode select */
			mModeSelect = (LinearLayout) mContext.findViewById(R.id.mode_select);
			mOptimizeMode = (FrameLayout) mContext.findViewById(R.id.optimize_mode);
			mNormalMode = (FrameLayout) mContext.findViewById(R.id.normal_mode);
			mOptimizeBox = (CheckBox) mContext.findViewById(R.id.optimize_check);
			mNormalBox = (CheckBox) mContext.findViewById(R.id.normal_check);
			
			/* wisdom mode select*/
			mWisdomMode = (FrameLayout) mContext.findViewById(R.id.wisdom_mode);
			mWisdomBox = (CheckBox)mContext.findViewById(R.id.wisdom_check);
		}
	}
	
	public void setProgressVisible(int visible) {
		if (mProgressBar != null) {
			mProgressBar.setVisibility(visible);
		}
	}

	public void updateTip(String tip, String state) {
		// Both texts are updated together, under the test on mStepTip alone.
		if (mStepTip != null) {
			mStepTip.setText(tip);
			mStepState.setText(state);
		}
	}
	
	/**
	 * resid is a string resource id.
	 */
	public void updateButton(int resid){
		if(mNextBtn != null){
			mNextBtn.setText(resid);
		}
	}
	
	public Button getButton(){
		return mNextBtn;
	}
	
	/**
	 * resid is a drawable set as the background, replacing any earlier one.
	 */
	public void updateImage(int resid){
		if(mStepImage != null){
			mStepImage.setBackgroundResource(resid);
		}
	}

	/**
	 * One listener serves the next button, the three mode frames and the step image, so the caller
	 * tells clicks apart by view id; all are wired only when the next button was found.
	 */
	public void setClickListener(View.OnClickListener listener) {
		if (mNextBtn != null) {
			mNextBtn.setOnClickListener(listener);

			mOptimizeMode.setOnClickListener(listener);
			mNormalMode.setOnClickListener(listener);
			mWisdomMode.setOnClickListener(listener);
			mStepImage.setOnClickListener(listener);
		}
	}
	
	/**
	 * Prefixes the status, e.g. "120" shows as "timing:120"; replaceTitleText shows text without
	 * the prefix.
	 */
	public void setTitleText(String strStatue){
		if (mTextViewTip != null) {
			
			String strTitle = "timing:"+strStatue;
			mTextViewTip.setText(strTitle);
		}
	}
	
	public void replaceTitleText(String strTitle){
		if (mTextViewTip != null) {
			mTextViewTip.setText(strTitle);
		}
	}

	public ViewGroup getCalibrationView() {
		return mMainView;
	}
	
	/**
	 * visible is a View visibility constant such as View.VISIBLE or View.GONE.
	 */
	public void setModeSelectVisible(int visible){
		mModeSelect.setVisibility(visible);
	}
	
	/**
	 * Checks the box matching mode and clears the other two; CALIBRATION_QUICK or any other value
	 * leaves all boxes unchanged.
	 */
	public void selectMode(int mode)
	{
		switch(mode)
		{
		case CalibrationParameter.CALIBRATION_NORMAL:
			mNormalBox.setChecked(true);
			mOptimizeBox.setChecked(false);
			mWisdomBox.setChecked(false);
			break;
		case CalibrationParameter.CALIBRATION_NORMAL_OPTIMIZATION:
			mNormalBox.setChecked(false);
			mOptimizeBox.setChecked(true);
			mWisdomBox.setChecked(false);
			break;
			
		case CalibrationParameter.CALIBRATION_WISDOM:
			mNormalBox.setChecked(false);
			mOptimizeBox.setChecked(false);
			mWisdomBox.setChecked(true);
			break;
		}
	}
}
