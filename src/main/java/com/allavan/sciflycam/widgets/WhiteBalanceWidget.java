/*
 * Builds and drives the white-balance option strip of a camera widget. Each of eight white-balance
 * names maps to an icon pair and a label by its index in Options, through mWBValueMap, which the
 * constructor fills. On open, the widget closes the others, asks the Preview for supported white
 * balances and adds a button only for names it knows. A click marks that button pressed, sets the
 * toggle icon and passes the name to CameraActivity.setWhiteBalance. currentIndex holds the
 * selection across open, close, click and updateUI, and the last reported orientation is kept so
 * the pin help dialog can be rotated to match.
 */
package com.allavan.sciflycam.widgets;

import android.util.Log;
import android.view.View;

import com.allavan.sciflycam.base.Preview;
import com.allavan.sciflycam.widgets.WidgetBase.WidgetBaseListener;
import com.ralrinia.RealFlashCamera.CameraActivity;
import com.ralrinia.RealFlashCamera.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WhiteBalanceWidget extends WidgetBase implements View.OnClickListener,
		WidgetBaseListener {

	/**
	 * Index into Options and the icon tables; 0 is auto, whose toggle uses the widget's own icon
	 * instead of an option icon.
	 */
	private int currentIndex = 0;
	private int[] imgageID = { R.drawable.ic_widget_wb_auto,
			R.drawable.ic_widget_wb_daylight,
			R.drawable.ic_widget_wb_daylight_cloudy,
			R.drawable.ic_widget_wb_incandescent,
			R.drawable.ic_widget_wb_fluorescent,
			R.drawable.ic_widget_wb_fluorescent_warm,
			R.drawable.ic_widget_wb_shade, R.drawable.ic_widget_wb_twilight };
	
	private int[] imgagePressID = { R.drawable.ic_widget_wb_auto_press,
			R.drawable.ic_widget_wb_daylight_press,
			R.drawable.ic_widget_wb_daylight_cloudy_p,
			R.drawable.ic_widget_wb_incandescent_p,
			R.drawable.ic_widget_wb_fluorescent_p,
			R.drawable.ic_widget_wb_fluorescent_warm_p,
			R.drawable.ic_widget_wb_shade_p,
			R.drawable.ic_widget_wb_twilight_p };

	/**
	 * Options, both icon tables and TEXTS_PIN share indices, so all four must keep the same order
	 * and length.
	 */
	private String[] Options={"auto","daylight","cloudy-daylight","incandescent",
			              "fluorescent","warm-fluorescent","shade","twilight"};
	private int[] TEXTS_PIN = { R.string.wb_auto, R.string.wb_daynight, R.string.wb_cloudy,
			R.string.wb_incandescent, R.string.wb_fluorescent,
			R.string.wb_fluorescent_warm, R.string.shade, R.string.twilight };

	private WidgetOptionButton mBtnWB;

	private ItemTag itemTag;
	/**
	 * The last help dialog built by the pin button; it stays null until the pin button is first
	 * clicked.
	 */
	private WidgetHelp mWidgetHelp;
	private List<String> supported_wbs;
	private CameraCapabilities mCameraCapabilities;
	private CameraActivity mCameraActivity;
	private List<WidgetOptionButton> mBtnWBs;
	private List<Integer> mIndexs;
	private Map<String, Integer> mWBValueMap = null;
	/**
	 * The latest orientation passed to notifyOrientationChanged, applied to a newly shown help
	 * dialog.
	 */
	private int currentOrientation = 0;

	public WhiteBalanceWidget(CameraActivity camera,
			CameraCapabilities mCameraCapabilities, String key) {
		super(camera, R.drawable.widget_whilebalance, R.string.widget_wb, true, true);
		this.mCameraCapabilities = mCameraCapabilities;
		mCameraActivity = camera;
		mBtnWBs = new ArrayList<WidgetBase.WidgetOptionButton>();
		mIndexs = new ArrayList<Integer>();
		
		mWBValueMap = new HashMap<String, Integer>();		
		// Name-to-index lookup; for example, cloudy-daylight maps to 2.
		for (int i = 0; i < Options.length; i++) {
			mWBValueMap.put(Options[i], i);
		}
			
		// An empty key or auto selects index 0. Any other key must be in Options, because get
		// returns null for a missing name and unboxing that null throws NullPointerException.
		if (key.length() == 0 || key.equalsIgnoreCase("auto")) {
			currentIndex = 0;
		} else {
			currentIndex = mWBValueMap.get(key);
		}
		
        // Closed-state toggle: the plain widget icon for auto, otherwise the unpressed icon of the
        // chosen option.
        if(currentIndex==0){
		   getToggleButton().setBackground(
				R.drawable.widget_whilebalance);
		}
		else{
		
		// 设置toggle按钮图标
		getToggleButton().setBackground(imgageID[currentIndex]);
		}
		// 注册widget基类监听
		this.setWidgetBaseListener(this);
	}

	private void cleanView() {
		removeAllViewFromContainer();
		// The supported list is cleared together with the buttons, so each open reloads it from
		// the Preview.
		supported_wbs=null;
		mBtnWBs.clear();
		mIndexs.clear();
	}

	private void checkCapability() {
		Log.d("widgetdev", "checkCapability....");
		
		cleanView();
		Preview preview = mCameraActivity.getPreview();
		supported_wbs = preview.getSupportedWhiteBalances();
		if (supported_wbs != null) {
			// Buttons follow the order of the supported list, and names not in Options are
			// skipped, so the strip can have fewer buttons than there are supported modes.
			for (String wb : supported_wbs) {
				Integer index = mWBValueMap.get(wb);
				
				if (index == null) continue;
				
				mBtnWB = new WidgetOptionButton(
						currentIndex == index ? imgagePressID[index] : imgageID[index],
						mCameraActivity);
				// The unpressed icon id doubles as the view id, giving each option a distinct id.
				mBtnWB.setId(imgageID[index]);
				mBtnWB.setOnClickListener(this);
				mBtnWB.setTag(new ItemTag(wb, index));
				mBtnWBs.add(mBtnWB);
				// 添加到widget容器中
				addViewToContainer(mBtnWB);

				mIndexs.add(index);
			}
		}

		// 设置pin按钮监听
		setPinButtonClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				List<Integer> imgs = new ArrayList<Integer>();
				List<String> texts = new ArrayList<String>();
				// Dialog rows follow mIndexs, so they match the buttons built at the last open.
				for (int i : mIndexs) {
					imgs.add(imgageID[i]);
					texts.add(mCameraActivity.getString(TEXTS_PIN[i]));
				}
				String title = mCameraActivity.getString(R.string.wb_title);
				mWidgetHelp = new WidgetHelp();
				mWidgetHelp.viewDialog(mCameraActivity, title, imgs, texts);
				// The dialog is rotated once it is shown and laid out, so it matches the last
				// reported orientation at its real size.
				mWidgetHelp.rootView.post(new Runnable() {
					@Override
					public void run() {
						mWidgetHelp.rotateDialog(currentOrientation);
					}
				});
			}
		});
	}

	public void resetAllImage() {
		for (WidgetOptionButton view : mBtnWBs) {
			view.setImageResource(imgageID[((ItemTag) view.getTag()).index]);
		}
	}

	@Override
	public void onClick(View v) {
		// Clearing all pressed icons first leaves only the clicked button pressed.
		resetAllImage();
		// 获取itemtag
		itemTag = (ItemTag) v.getTag();
		currentIndex = itemTag.index;
		((WidgetOptionButton) v).setImageResource(imgagePressID[currentIndex]);

        // Open-state toggle: auto uses the widget's pressed icon, and other options use their own
        // pressed icon.
        if(currentIndex==0){
		   getToggleButton().setBackground(
				R.drawable.widget_whilebalance_p);
		}
		else{
		
		// 设置toggle按钮图标
		getToggleButton().setBackground(imgagePressID[currentIndex]);
		}
		mCameraActivity.setWhiteBalance(itemTag.option, true);
	}

	@Override
	public void WidgetBaseOpen() {
		// The other widgets are closed first, and then the strip is rebuilt against the current
		// supported list and selection.
		mCameraCapabilities.WidgetBaseCloseAll();
		checkCapability();
		if(currentIndex==0){
		   getToggleButton().setBackground(
				R.drawable.widget_whilebalance_p);
		}
		else{
		// 设置toggle按钮图标
		getToggleButton().setBackground(imgagePressID[currentIndex]);

		}
	}

	@Override
	public void WidgetBaseClose() {
		close();
		if (currentIndex == 0) {
			getToggleButton().setBackground(
					R.drawable.widget_whilebalance);
		} else {
			getToggleButton().setBackground(imgageID[currentIndex]);
		}
	}

	@Override
	public void notifyOrientationChanged(int orientation) {
		// The orientation is stored before the container check, so a dialog shown later still
		// receives it; an existing dialog is rotated only when the container exists.
		this.currentOrientation = orientation;
		if (getWidgetContainer() != null) {
			getWidgetContainer().notifyOrientationChanged(orientation, false);
			if (mWidgetHelp != null) {
				mWidgetHelp.rotateDialog(orientation);
			}
		}
	}

	@Override
	public int widgetSign() {
		return R.drawable.widget_whilebalance;
	}
	
	/**
	 * Syncs the selection with a white-balance name set elsewhere. It updates only currentIndex
	 * and the closed-state toggle icon, and the option buttons pick up the new pressed state at
	 * the next open. Unlike the constructor, it treats a null key as auto.
	 */
	public void updateUI(String key)
	{
		if (key == null || key.length() == 0 || key.equalsIgnoreCase("auto")) {
			currentIndex = 0;
		} else {
			currentIndex = mWBValueMap.get(key);
		}
		
        if(currentIndex==0){
		   getToggleButton().setBackground(
				R.drawable.widget_whilebalance);
		   
		}
		else{
		
		// 设置toggle按钮图标
		getToggleButton().setBackground(imgageID[currentIndex]);
		}
	}

}
