/*
 * Pairs a SeekBar with a FlashPowerSeekbarNumComplex label strip to pick an external flash power
 * for flash type 0 or 2, with power counted in tenths: SeekBar progress is tenths minus 10, so
 * progress 25 means power 3.5. updateSeekbarByFlashType sets both child views' ranges for a type,
 * and setProgressNum and getProgressNum then pass values in and out as tenths. Drags go through
 * ChangeProgressListener, which redraws the label and sends the tenths value to the CameraActivity
 * given by setCameraActivity. On release it asks that activity to update the flash only if the
 * value differs from the one stored in CameraPreference.
 */
package com.allavan.sciflycam.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import com.allavan.sciflycam.base.CameraPreference;
import com.ralrinia.RealFlashCamera.CameraActivity;
import com.ralrinia.RealFlashCamera.R;

public class FlashPowerSeekbarComplex extends FrameLayout {
	
	public static final String TAG = "FlashPowerSeekbarComplex";
	private FlashPowerSeekbarNumComplex mSeekbarNum;
	/**
	 * Set only by updateSeekbarByFlashType; the methods here act for 0 and 2 and skip any other
	 * value.
	 */
	private int mCurrentFlashType;
	public static final float OTG_FLASH_POWER_NUMBER_DEFAULT_VALUE = 4.8f;
	public static final float LIGHT_FLASH_POWER_NUMBER_DEFAULT_VALUE = 6.5f;
	/**
	 * Each equals (END - START) * ratio, the SeekBar max for that type: 38 and 55.
	 */
	public static final float OTG_FLASH_POWER_NUMBER_DEFAULT_INACTIVE_NUM = 38;
	public static final float LIGHT_FLASH_POWER_NUMBER_DEFAULT_INACTIVE_NUM = 55;
	/**
	 * Factor between power and tenths; both START values are 1, so adding or subtracting it
	 * converts between SeekBar progress and tenths.
	 */
	public static final float FLASH_POWER_NUMBER_AND_PROGRESS_CONVERT_RADIO = 10;
	public static final float OTG_FLASH_POWER_NUMBER_START = 1.0f;
	public static final float OTG_FLASH_POWER_NUMBER_END = 4.8f;
	public static final float LIGHT_FLASH_POWER_NUMBER_START = 1;
	public static final float LIGHT_FLASH_POWER_NUMBER_END = 6.5f;	
	private CameraActivity mCameraActivity;
	
	private ViewGroup mRootView;
	private SeekBar mSeekbarExp;
	public FlashPowerSeekbarComplex(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize();
	}
	
	public FlashPowerSeekbarComplex(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}
	
	public FlashPowerSeekbarComplex(Context context) {
		super(context);
		initialize();
	}
	
	public void setCameraActivity(CameraActivity mActivity){
		mCameraActivity = mActivity;
	}
	
	private void initialize() {
		
		Context context = getContext();
		
		if(context == null){
			Log.e(TAG,"Null context when initializing widget");
			return;
		}
		
		LayoutInflater inflater;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With this view as root the layout's views are attached under this FrameLayout, and
		// inflate returns this view, so mRootView is the frame itself.
		mRootView = (ViewGroup) inflater.inflate(R.layout.flash_power_seekbar, this);
		
		if (mRootView == null) {
			Log.e(TAG, "Error inflating the widget layout XML");
			return;
		}
		
		mSeekbarExp = (SeekBar)mRootView.findViewById(R.id.power_progressBarNew);
		mSeekbarExp.setOnSeekBarChangeListener(new ChangeProgressListener());
		
		mSeekbarNum = (FlashPowerSeekbarNumComplex) mRootView.findViewById(R.id.power_seekbar_num);
		// Must follow both findViewById calls, since it does nothing while either view is null; it
		// sets the type 0 ranges: SeekBar max 38, label range 10 to 48.
		updateSeekbarByFlashType(0);
		
		mSeekbarNum.setCurrentNum(48.0f);
		// 38 puts the thumb at the type 0 top (power 4.8); any onProgressChanged this triggers
		// runs before setCameraActivity, so it only logs.
		mSeekbarExp.setProgress((int)(OTG_FLASH_POWER_NUMBER_DEFAULT_INACTIVE_NUM));
	}
	
	/**
	 * num is in tenths: 35 gives progress 25 and label 3.5 (1 + 25 / 10). The SeekBar listener may
	 * then repeat the label update and call seekCircleChange(35).
	 */
	public void setProgressNum(int num){
		// 0 is the OTG flash type, 2 the LIGHT flash type
		if(mCurrentFlashType == 0){
			float progress = num - FlashPowerSeekbarComplex.FLASH_POWER_NUMBER_AND_PROGRESS_CONVERT_RADIO;
			mSeekbarNum.setCurrentNum(OTG_FLASH_POWER_NUMBER_START+(progress)/FLASH_POWER_NUMBER_AND_PROGRESS_CONVERT_RADIO);
			mSeekbarExp.setProgress((int)progress);
		}else if(mCurrentFlashType == 2){
			float progress = num - FlashPowerSeekbarComplex.FLASH_POWER_NUMBER_AND_PROGRESS_CONVERT_RADIO;
			mSeekbarNum.setCurrentNum(LIGHT_FLASH_POWER_NUMBER_START+(progress)/FLASH_POWER_NUMBER_AND_PROGRESS_CONVERT_RADIO);
			mSeekbarExp.setProgress((int)progress);
		}
	}
	
	/**
	 * Reverse of setProgressNum: progress 25 returns 35. Without a SeekBar it falls back to each
	 * type's top value, 48 or 65; an unknown type returns 0.
	 */
	public int getProgressNum(){
		int flashNum = 0;
		if(mCurrentFlashType == 0){
			if(mSeekbarExp != null){
				flashNum = (int)(mSeekbarExp.getProgress()+FlashPowerSeekbarComplex.FLASH_POWER_NUMBER_AND_PROGRESS_CONVERT_RADIO);
			}else{
				flashNum = 48;
				Log.e(TAG, "SeekbarExp can't be null and return the max progress number of OTG type !");
			}
		}else if(mCurrentFlashType == 2){
			if(mSeekbarExp != null){
				flashNum = (int)(mSeekbarExp.getProgress()+FlashPowerSeekbarComplex.FLASH_POWER_NUMBER_AND_PROGRESS_CONVERT_RADIO);
			}else{
				flashNum = 65;
				Log.e(TAG, "SeekbarExp can't be null and return the max progress number of LIGHT type !");
			}
		}else{
			Log.e(TAG, "CurrentFlashType is unknown !");
		}
		return flashNum;
	}
	
	/**
	 * Claims every touch that reaches the frame itself so it does not fall through to views
	 * behind; touches the SeekBar handles never arrive here.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event){		
		return true;
	}
			
	class ChangeProgressListener implements SeekBar.OnSeekBarChangeListener{
		
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			// Until setCameraActivity is called, the label is not redrawn either.
			if((mSeekbarNum != null)&&(mCameraActivity != null)){
				if(mCurrentFlashType == 0){
					// The ratio is a float, so progress 25 gives label 3.5 and
					// seekCircleChange(35).
					mSeekbarNum.setCurrentNum(OTG_FLASH_POWER_NUMBER_START+progress/FLASH_POWER_NUMBER_AND_PROGRESS_CONVERT_RADIO);
					mCameraActivity.seekCircleChange((int)(progress+FlashPowerSeekbarComplex.FLASH_POWER_NUMBER_AND_PROGRESS_CONVERT_RADIO));
				}else if(mCurrentFlashType == 2){
					mSeekbarNum.setCurrentNum(LIGHT_FLASH_POWER_NUMBER_START+progress/FLASH_POWER_NUMBER_AND_PROGRESS_CONVERT_RADIO);
					mCameraActivity.seekCircleChange((int)(progress+FlashPowerSeekbarComplex.FLASH_POWER_NUMBER_AND_PROGRESS_CONVERT_RADIO));
				}
			}else{
				Log.e(TAG,"SeekbarNum or CameraActivity can't be null !");
			}
		}
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// Saved power for this flash type, in the same tenths as getProgressNum, defaulting to
			// the type's top value 48 or 65.
			int currentFlashPower = CameraPreference.getIntValue("CAMERA_PREFRENCES_ADV",
					CameraPreference.getExternalFlashPowerKey(mCurrentFlashType), mCurrentFlashType == 0 ?
							48 : 65);
			// A release at the saved value makes no updateFlashParameter call.
			if(getProgressNum() != currentFlashPower){
				mCameraActivity.updateFlashParameter();
			}
		}		
	}
	
	/**
	 * The label setters keep this order because setInactiveNumber derives the label step from max
	 * and min. Type 0 gives SeekBar max 38, label range 10 to 48 and 38 steps; type 2 gives 55, 10
	 * to 65 and 55 steps. If a child view is missing the type is not stored; an unknown type is
	 * stored but leaves the ranges unchanged.
	 */
	public void updateSeekbarByFlashType(int type){
		if((mSeekbarExp == null)||(mSeekbarNum == null)){
			Log.e(TAG, "SeekbarExp or SeekbarNum can't be null !");
		}else{
			mCurrentFlashType = type;
			if(mCurrentFlashType == 0){
				mSeekbarExp.setMax((int)(OTG_FLASH_POWER_NUMBER_END*FLASH_POWER_NUMBER_AND_PROGRESS_CONVERT_RADIO-OTG_FLASH_POWER_NUMBER_START
						*FLASH_POWER_NUMBER_AND_PROGRESS_CONVERT_RADIO));
				mSeekbarNum.setMax(OTG_FLASH_POWER_NUMBER_END*FLASH_POWER_NUMBER_AND_PROGRESS_CONVERT_RADIO);
				mSeekbarNum.setMin(OTG_FLASH_POWER_NUMBER_START*FLASH_POWER_NUMBER_AND_PROGRESS_CONVERT_RADIO);
				mSeekbarNum.setInactiveNumber(OTG_FLASH_POWER_NUMBER_END*FLASH_POWER_NUMBER_AND_PROGRESS_CONVERT_RADIO-OTG_FLASH_POWER_NUMBER_START
						*FLASH_POWER_NUMBER_AND_PROGRESS_CONVERT_RADIO);
			}else if(mCurrentFlashType == 2){
				mSeekbarExp.setMax((int)(LIGHT_FLASH_POWER_NUMBER_END*FLASH_POWER_NUMBER_AND_PROGRESS_CONVERT_RADIO-LIGHT_FLASH_POWER_NUMBER_START
						*FLASH_POWER_NUMBER_AND_PROGRESS_CONVERT_RADIO));
				mSeekbarNum.setMax(LIGHT_FLASH_POWER_NUMBER_END*FLASH_POWER_NUMBER_AND_PROGRESS_CONVERT_RADIO);
				mSeekbarNum.setMin(LIGHT_FLASH_POWER_NUMBER_START*FLASH_POWER_NUMBER_AND_PROGRESS_CONVERT_RADIO);
				mSeekbarNum.setInactiveNumber(LIGHT_FLASH_POWER_NUMBER_END*FLASH_POWER_NUMBER_AND_PROGRESS_CONVERT_RADIO-LIGHT_FLASH_POWER_NUMBER_START
						*FLASH_POWER_NUMBER_AND_PROGRESS_CONVERT_RADIO);
			}
		}
	}
		
}
