/*
 * Builds and drives the metering-mode option strip of a camera widget. When the widget opens, it
 * closes the other widgets through CameraCapabilities, asks the Preview for its supported metering
 * modes and fills the container with up to three option buttons. A click on a button marks it
 * pressed, sets the toggle button's icon and passes the mode string to
 * CameraActivity.setMeteringMode. currentIndex is shared by the build, click, open and close paths
 * and decides which icon each one shows. The pin button opens a help dialog that lists the icons
 * and names of the buttons built last.
 */
package com.allavan.sciflycam.widgets;

import android.view.View;

import com.allavan.sciflycam.base.Preview;
import com.allavan.sciflycam.widgets.WidgetBase.WidgetBaseListener;
import com.ralrinia.RealFlashCamera.CameraActivity;
import com.ralrinia.RealFlashCamera.R;

import java.util.ArrayList;
import java.util.List;

public class MeteringWidget extends WidgetBase implements View.OnClickListener,
		WidgetBaseListener {

	/**
	 * Index of the selected slot, used to pick pressed icons; it starts at 2, so before any click
	 * the third button built is shown pressed.
	 */
	private int currentIndex = 2;
	/**
	 * The unpressed icons, the pressed icons and TEXTS_PIN run in parallel, so entry i of each
	 * belongs to the same slot.
	 */
	private int[] imgageID = { R.drawable.ic_widget_metering_multi,
			R.drawable.ic_widget_metering_centre,
			R.drawable.ic_widget_metering_point };
	private int[] imgagePressID = { R.drawable.ic_widget_metering_multi_p,
			R.drawable.ic_widget_metering_centre_p,
			R.drawable.ic_widget_metering_point_p };

	private WidgetOptionButton mBtnMW;
	private ItemTag itemTag;

	private List<String> supported_mws;
	private CameraCapabilities mCameraCapabilities;
	private CameraActivity mCameraActivity;
	private List<WidgetOptionButton> mBtnMWs;

	private int[] TEXTS_PIN = { R.string.metering_multi, R.string.metering_centre,
			R.string.metering_point };

	/**
	 * Slot indices of the buttons now in the container, in build order; the pin dialog reads this
	 * list so it shows only those slots.
	 */
	private List<Integer> mIndexs;

	public MeteringWidget(CameraActivity camera,
			CameraCapabilities mCameraCapabilities, String key) {
		super(camera, R.drawable.widget_metering, R.string.widget_metering, true, true);
		this.mCameraCapabilities = mCameraCapabilities;
		mCameraActivity = camera;
		mBtnMWs = new ArrayList<WidgetBase.WidgetOptionButton>();
		mIndexs = new ArrayList<Integer>();
		// 注册widget基类的监听
		this.setWidgetBaseListener(this);
	}

	private void cleanView() {
		removeAllViewFromContainer();
		mBtnMWs.clear();
		mIndexs.clear();
	}

	private void checkCapability() {
		cleanView();
		Preview preview = mCameraActivity.getPreview();
		supported_mws = preview.getSupportedMeteringModes();
		if (supported_mws != null) {
			// Icons are chosen by position in the supported list, not by the mode string. The
			// first supported mode gets the multi icon, the second the centre icon and the third
			// the point icon, and any mode past the third gets no button.
			for (int i = 0; i < supported_mws.size(); i++) {
				if (i < imgageID.length) {
					mBtnMW = new WidgetOptionButton(
							currentIndex == i ? imgagePressID[i] : imgageID[i],
							mCameraActivity);
					mBtnMW.setOnClickListener(this);
					// The tag carries the mode string sent to the camera and the slot index used
					// for icon lookups.
					mBtnMW.setTag(new ItemTag(supported_mws.get(i), i));
					mBtnMWs.add(mBtnMW);
					// 添加到容器中
					addViewToContainer(mBtnMW);
					mIndexs.add(i);
				}
			}
		}

		// 设置pin按钮的监听
		setPinButtonClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				List<Integer> imgs = new ArrayList<Integer>();
				List<String> texts = new ArrayList<String>();
				for (int i : mIndexs) {
					imgs.add(imgageID[i]);
					texts.add(mCameraActivity.getString(TEXTS_PIN[i]));
				}
				String title = mCameraActivity
						.getString(R.string.metering_title);
				new WidgetHelp().viewDialog(mCameraActivity, title, imgs,
						texts);
			}
		});
	}

	/**
	 * Returns every built button to its unpressed icon, using the slot index stored in its tag.
	 */
	public void resetAllImage() {
		for (WidgetOptionButton view : mBtnMWs) {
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
		// 设置toggle的背景
		if (currentIndex == 0) {
			// Slot 0 puts the widget's own pressed icon on the toggle, and other slots put the
			// option's pressed icon there.
			getToggleButton().setBackground(R.drawable.widget_metering_p);
		} else {
			getToggleButton().setBackground(imgagePressID[currentIndex]);
		}

		mCameraActivity.setMeteringMode(itemTag.option);
	}

	@Override
	public void WidgetBaseOpen() {
		// The other widgets are closed first, and then the strip is rebuilt so the supported list
		// and pressed state are current each time it opens.
		mCameraCapabilities.WidgetBaseCloseAll();
		checkCapability();
		if (currentIndex == 0) {
			getToggleButton().setBackground(
					R.drawable.widget_metering_p);
		} else {
			getToggleButton().setBackground(imgagePressID[currentIndex]);
		}
	}

	@Override
	public void WidgetBaseClose() {
		// On close, the toggle falls back to an unpressed icon for the selected slot.
		close();

		if (currentIndex == 0) {
			getToggleButton().setBackground(R.drawable.widget_metering);
		} else {
			getToggleButton().setBackground(imgageID[currentIndex]);
		}
	}

	@Override
	public void notifyOrientationChanged(int orientation) {
		if (getWidgetContainer() != null) {
			getWidgetContainer().notifyOrientationChanged(orientation, false);
		}
	}

	@Override
	public int widgetSign() {
		// The widget's drawable id serves as its identifying value.
		return R.drawable.widget_metering;
	}
	
	

}
