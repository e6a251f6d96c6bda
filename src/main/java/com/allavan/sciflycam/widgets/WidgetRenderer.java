package com.allavan.sciflycam.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

/**
 * The container the open widget panels show in. closeAllWidgets only hides them; restoreWidgets
 * brings them back, and a newly opened panel shows the container again.
 */
public class WidgetRenderer extends FrameLayout {

	private boolean mHidden = false;
	private int mOrientation = 0;

	public WidgetRenderer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onViewAdded(View child) {
		super.onViewAdded(child);
		child.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT, Gravity.START | Gravity.CENTER_VERTICAL));
		if (child instanceof WidgetBase.WidgetContainer) {
			((WidgetBase.WidgetContainer) child).notifyOrientationChanged(mOrientation, false);
		}
		restoreWidgets();
	}

	public void notifyOrientationChanged(int orientation) {
		mOrientation = orientation;
		for (int i = 0; i < getChildCount(); i++) {
			if (getChildAt(i) instanceof WidgetBase.WidgetContainer) {
				((WidgetBase.WidgetContainer) getChildAt(i)).notifyOrientationChanged(orientation, true);
			}
		}
	}

	public void closeAllWidgets() {
		mHidden = true;
		setVisibility(INVISIBLE);
	}

	public boolean isHidden() {
		return mHidden;
	}

	public int getWidgetsCount() {
		return getChildCount();
	}

	public void restoreWidgets() {
		mHidden = false;
		setVisibility(VISIBLE);
	}

	/**
	 * The side bar opens: the container shows again for the panels opened from it.
	 */
	public void notifySidebarSlideOpen() {
		restoreWidgets();
	}
}
