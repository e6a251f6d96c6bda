/*
 * Exposure-compensation widget. On construction it reads the preview's supported exposure values
 * and their step, and hands them with the starting value to an ExposureWidgetViewHolder, which
 * owns the slider. It registers itself as its own WidgetBaseListener: opening first asks the
 * CameraCapabilities object to close all widgets and then puts the holder's view into the
 * container, and closing restores the plain icon. The last orientation received is kept so the pin
 * button's help dialog can be rotated to it when it appears.
 */
package com.allavan.sciflycam.widgets;

import android.view.View;

import com.allavan.sciflycam.base.Preview;
import com.ralrinia.RealFlashCamera.CameraActivity;
import com.ralrinia.RealFlashCamera.R;

import java.util.ArrayList;
import java.util.List;

public class ExposureWidget extends WidgetBase implements WidgetBase.WidgetBaseListener{
	
	private CameraCapabilities cameraCapabilities;
	private CameraActivity mCameraActivity;
	private WidgetHelp mWidgetHelp;
	protected ExposureWidgetViewHolder mExposureWidgetHolder;
	/**
	 * Last value passed to notifyOrientationChanged; read whenever a help dialog is opened later.
	 */
	private int currentOrientation = 0;

	public ExposureWidget(CameraActivity cameraActivity, CameraCapabilities cameraCapabilities, String currentValue) {
		super(cameraActivity, R.drawable.widget_exposure, R.string.widget_exposure, false, false); 	
		this.cameraCapabilities = cameraCapabilities;
		mCameraActivity = cameraActivity;
		Preview p = mCameraActivity.getPreview();
		mExposureWidgetHolder = new ExposureWidgetViewHolder(this, p.getSupportedExposures(),p.getSupportedExposuresStep(),currentValue);
		setWidgetBaseListener(this);

		setPinButtonClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {

				List<Integer> imgs = new ArrayList<Integer>();
				List<String> texts = new ArrayList<String>();
				imgs.add(R.drawable.widget_exposure);
				texts.add(mCameraActivity.getString(R.string.exp_com_text));
				String titleStr = mCameraActivity.getString(R.string.exp_help);
				mWidgetHelp = new WidgetHelp();
				mWidgetHelp.viewDialog(mCameraActivity, titleStr, imgs, texts);
				// The new help dialog is rotated to the last known orientation once it is laid
				// out, so it matches the screen at its real size.
				mWidgetHelp.rootView.post(new Runnable() {
					@Override
					public void run() {
						mWidgetHelp.rotateDialog(currentOrientation);
					}
				});
			}});
	}

	private void checkCapability() {
		// Empties the container first, so only the exposure slider is shown whatever another
		// widget left there.
		removeAllViewFromContainer();
		addViewToContainer(mExposureWidgetHolder.getView());
	}

	public CameraActivity getCameraActivity() {
		return mCameraActivity;
	}
	
	public void WidgetBaseOpen(){
		// All widgets are closed through the capabilities object before this one fills the
		// container.
		cameraCapabilities.WidgetBaseCloseAll();
		checkCapability();
		getToggleButton().setBackground(R.drawable.widget_exposure_p);
	}

	public void WidgetBaseClose(){
		close();
		getToggleButton().setBackground(R.drawable.widget_exposure);
	}

	@Override
	public void notifyOrientationChanged(int orientation) {
		currentOrientation = orientation;
		// With no container, nothing is forwarded and the help dialog is not rotated either,
		// though the orientation is still stored above.
		if(getWidgetContainer() != null){
			getWidgetContainer().notifyOrientationChanged(orientation, false);
			if (mWidgetHelp != null) {
				mWidgetHelp.rotateDialog(orientation);
			}
		}
	}
	
	public int widgetSign(){
		return R.drawable.widget_exposure;
	}
	
	/**
	 * evpoint is an offset from the slider centre and is passed on unchanged.
	 */
	public void updateUI(int evpoint){
		mExposureWidgetHolder.updateUI(evpoint);
	}
}
