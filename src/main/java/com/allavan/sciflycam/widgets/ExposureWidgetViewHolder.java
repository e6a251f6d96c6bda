/*
 * Builds and drives the exposure slider: a SeekBar whose positions index the supported exposure
 * list, with the middle entry as zero, and a SeekbarNumView label above it. Dragging only updates
 * the label. The chosen exposure string goes to the camera activity when the finger lifts, and
 * updateUI moves both views from outside using an offset from the centre.
 */
package com.allavan.sciflycam.widgets;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.ralrinia.RealFlashCamera.R;

import java.util.List;

public class ExposureWidgetViewHolder  implements SeekBar.OnSeekBarChangeListener {
	private ViewGroup mRootView;
	private ExposureWidget mExposureWidget;
	private SeekbarNumView seekbarnum;
	private List<String> mSupportExposures;
	private float step_exposure_num;
	private SeekBar mSeekbarExp;
	private int centreIndex = 0;

	public ExposureWidgetViewHolder(ExposureWidget exposureWidget, List<String> mSupports, float step_exposure, String currentValue){
		mExposureWidget = exposureWidget;
		mSupportExposures = mSupports;
		LayoutInflater mLayoutInflater = (LayoutInflater) mExposureWidget.getCameraActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		initView(mLayoutInflater, mSupportExposures.size(), step_exposure, currentValue);
	}

	private void initView(LayoutInflater layoutInflater, int supportNum, float step_exposure, String currentValue){
		// With fewer than three supported values nothing is inflated, so getView returns null and
		// the slider and label fields stay null.
		if(supportNum >= 3){
			step_exposure_num = step_exposure;
			mRootView = (ViewGroup) layoutInflater.inflate(R.layout.widget_exposure, null);
			seekbarnum = (SeekbarNumView) mRootView.findViewById(R.id.seekbar_num);
			// Half the EV span, rounded to the nearest whole number: 13 values at step 0.5 span 6
			// EV, so (12*0.5*5+5)/10 = 3.5, which truncates to 3 and gives labels -3 to 3.
			int labelRange = (int)(((supportNum - 1) * step_exposure * 5 + 5)/10);	  
			centreIndex = (supportNum -1)/2;	
			seekbarnum.setMax(labelRange);
			seekbarnum.setMin(0-labelRange);
			// With 13 values at step 0.5 this 3 equals centre progress 6 times the step, so the
			// label starts at the centre value.
			seekbarnum.setCurrentMum(labelRange);
			mSeekbarExp = (SeekBar) mRootView.findViewById(R.id.progressBarNew);  
			mSeekbarExp.setMax(supportNum-1);   
			int pro = (supportNum-1)/2; 
			try {
				// currentValue is an offset from the centre. If it is null or not an integer the
				// parse throws, and the slider stays centred.
				pro = pro + Integer.parseInt(currentValue);
			} catch (Exception e) {
				e.printStackTrace();
			}
			mSeekbarExp.setProgress(pro);
			// The listener is attached after setProgress, so the initial position does not pass
			// through onProgressChanged.
			mSeekbarExp.setOnSeekBarChangeListener(this);

		}
	}

	public View getView(){
		return mRootView;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// The label value is measured from the left end, not the centre: progress 8 at step 0.5
		// gives 4.0.
		float num = progress * step_exposure_num;
		seekbarnum.setCurrentMum(num);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// The exposure is sent only on release. Progress max is size minus 1, so the index always
		// falls inside the list.
		mExposureWidget.getCameraActivity().setExposureCompensation(mSupportExposures.get(seekBar.getProgress()));
	}

	/**
	 * position is relative to the centre. For example, with centreIndex 6 and position -2, the progress
	 * is 4.
	 */
	public void updateUI(int position){
		mSeekbarExp.setProgress(centreIndex+position);
		// The label is also set directly, so it updates even when setProgress produces no
		// callback.
		seekbarnum.setCurrentMum((centreIndex+position) * step_exposure_num);
	}
}
