package com.allavan.sciflycam.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.ralrinia.RealFlashCamera.CameraActivity;
import com.ralrinia.RealFlashCamera.R;

/**
 * The side bar on the left edge: a scrolling column of widget toggles that slides in and out.
 */
public class SideBar extends ScrollView {

	public CameraCapabilities mCapabilities;

	private ViewGroup mToggleContainer;
	private boolean mOpen = false;
	private int mOrientation = 0;

	public SideBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The layout's sidebar_container holds the toggles; without one a column is added.
	 */
	private ViewGroup getToggleContainer() {
		if (mToggleContainer == null) {
			View container = findViewById(R.id.sidebar_container);
			if (container instanceof ViewGroup) {
				mToggleContainer = (ViewGroup) container;
			} else {
				LinearLayout column = new LinearLayout(getContext());
				column.setOrientation(LinearLayout.VERTICAL);
				addView(column);
				mToggleContainer = column;
			}
		}
		return mToggleContainer;
	}

	public CameraCapabilities getCameraCapabilities() {
		return mCapabilities;
	}

	/**
	 * Builds the widgets on the first call, and again when needRefresh says the camera or its
	 * settings changed; the old widgets are closed and removed first.
	 */
	public void checkCapabilities(CameraActivity activity, ViewGroup widgetsContainer,
			boolean needRefresh) {
		if (mCapabilities != null && !needRefresh) {
			return;
		}
		if (mCapabilities != null) {
			mCapabilities.WidgetBaseCloseAll();
		}
		getToggleContainer().removeAllViews();
		if (widgetsContainer != null) {
			widgetsContainer.removeAllViews();
		}
		mCapabilities = new CameraCapabilities(activity, getToggleContainer(), widgetsContainer);
		mCapabilities.notifyOrientationChanged(mOrientation);
	}

	public boolean isOpen() {
		return mOpen;
	}

	public void slideOpen() {
		mOpen = true;
		setVisibility(VISIBLE);
		animate().cancel();
		setTranslationX(-getWidth());
		animate().translationX(0).setDuration(200).start();
	}

	public void slideClose() {
		mOpen = false;
		animate().cancel();
		animate().translationX(-getWidth()).setDuration(200).start();
	}

	public void notifyOrientationChanged(int orientation) {
		mOrientation = orientation;
		if (mCapabilities != null) {
			mCapabilities.notifyOrientationChanged(orientation);
		}
	}
}
