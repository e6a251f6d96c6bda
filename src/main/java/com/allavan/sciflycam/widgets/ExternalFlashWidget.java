/*
 * Flash timing widget offering whole-number adjustments from -11 to 11. Like the exposure widget,
 * it shows its holder's view in its container when opened. The constructor fills the list of
 * choices and passes it, with the starting value, to an ExternalFlashWidgetViewHolder. Opening
 * asks the capabilities object to close all widgets first, and the pin button shows a help dialog
 * rotated to the last orientation received. getAdjustTiming reads the chosen value back from the
 * holder.
 */
package com.allavan.sciflycam.widgets;

import android.view.View;

import com.ralrinia.RealFlashCamera.CameraActivity;
import com.ralrinia.RealFlashCamera.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class ExternalFlashWidget extends WidgetBase implements WidgetBase.WidgetBaseListener{

	/**
	 * Returned by getAdjustTiming when there is no holder.
	 */
	public static final int EXTERNAL_FLASH_ADJUST_TIME_DEFAULT_VALUE = 0;

	private CameraCapabilities mCameraCapabilities;
	private List<Integer> mExternalFlash = null;

	/**
	 * Both bounds are inclusive: the loop in the constructor yields 23 values, -11 through 11,
	 * with 0 at index 11.
	 */
	private int EXTERNAL_FLASH_ADJUST_TIME_MAX = 11;
	private int EXTERNAL_FLASH_ADJUST_TIME_MIN = -11;

	private CameraActivity mCameraActivity;
	private WidgetHelp mWidgetHelp;
	protected ExternalFlashWidgetViewHolder mExternalFlashWidgetHolder;
	private int currentOrientation = 0;
	


	public ExternalFlashWidget(CameraActivity cameraActivity, CameraCapabilities cameraCapabilities, String currentValue){

		super(cameraActivity, R.drawable.widget_continuous, R.string.widget_externalflash_timming,
                false, false);
		mCameraCapabilities = cameraCapabilities;
		mCameraActivity = cameraActivity;
		mExternalFlash = new Vector<Integer>();
		for (int i = EXTERNAL_FLASH_ADJUST_TIME_MIN; i <= EXTERNAL_FLASH_ADJUST_TIME_MAX; i ++){
			mExternalFlash.add(i);
		}
		// The holder receives the whole list as its set of choices, together with the starting
		// value.
		mExternalFlashWidgetHolder = new ExternalFlashWidgetViewHolder(this, mExternalFlash,currentValue);
		setWidgetBaseListener(this);

		setPinButtonClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {

				List<Integer> imgs = new ArrayList<Integer>();
				List<String> texts = new ArrayList<String>();
				imgs.add(R.drawable.widget_continuous);
				texts.add(mCameraActivity.getString(R.string.widget_externalflash_help));
				String titleStr = mCameraActivity.getString(R.string.widget_externalflash_title);
				mWidgetHelp = new WidgetHelp();
				mWidgetHelp.viewDialog(mCameraActivity, titleStr, imgs, texts);
				// Rotated once the dialog is laid out, so at its real size.
				mWidgetHelp.rootView.post(new Runnable() {
					@Override
					public void run() {
						mWidgetHelp.rotateDialog(currentOrientation);
					}
				});
			}});
	}

	private void checkCapability() {
		// Clears whatever another widget left in the container before adding this slider.
		removeAllViewFromContainer();
		addViewToContainer(mExternalFlashWidgetHolder.getView());
	}

	public CameraActivity getCameraActivity() {
		return mCameraActivity;
	}


	public void WidgetBaseOpen(){
		// All widgets are closed through the capabilities object before this one fills the
		// container.
		mCameraCapabilities.WidgetBaseCloseAll();
		checkCapability();
		getToggleButton().setBackground(R.drawable.widget_continuous_p);
	}

	public void WidgetBaseClose(){
		close();
		getToggleButton().setBackground(R.drawable.widget_continuous);
	}

	@Override
	public void notifyOrientationChanged(int orientation) {
		currentOrientation = orientation;
		// Without a container the orientation is only stored; neither the container nor the help
		// dialog is rotated.
		if(getWidgetContainer() != null){
			getWidgetContainer().notifyOrientationChanged(orientation, false);
			if (mWidgetHelp != null) {
				mWidgetHelp.rotateDialog(orientation);
			}
		}
	}

	public int widgetSign(){
		return R.drawable.widget_continuous;
	}


	public int getAdjustTiming() {              
		// Falls back to 0 when no holder is present.
		return mExternalFlashWidgetHolder != null ? mExternalFlashWidgetHolder
				.getAdjustTiming() : EXTERNAL_FLASH_ADJUST_TIME_DEFAULT_VALUE;
	}

}
