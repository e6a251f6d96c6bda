package com.allavan.sciflycam.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageButton;

/**
 * The shutter. Clicks, long clicks and touches reach the listeners set on it by the activity.
 */
public class ShutterButton extends ImageButton {

	/**
	 * Slide gestures from the shutter towards the mode ring pad.
	 */
	public interface ShutterSlideListener {
		void onSlideOpen();

		void onSlideClose();

		void onSlideHide();

		boolean onMotionEvent(MotionEvent ev);

		void onShutterButtonPressed();
	}

	public ShutterButton(Context context) {
		super(context);
	}

	public ShutterButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ShutterButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
