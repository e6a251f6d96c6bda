package com.allavan.sciflycam.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ImageButton;

/**
 * The shutter. Clicks, long clicks and touches reach the listeners set on it by the activity; a
 * finger that slides off the press is reported to the slide listener instead of clicking.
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

	private ShutterSlideListener mSlideListener;
	private float mDownX;
	private float mDownY;
	private boolean mSliding = false;

	public ShutterButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setShutterSlideListener(ShutterSlideListener listener) {
		mSlideListener = listener;
	}

	/**
	 * Once the finger moves past the touch slop the press ends (no click) and the slide opens; the
	 * rest of the gesture goes to the listener, which hides the slide on lift and closes it on
	 * cancel.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mSlideListener == null) {
			return super.onTouchEvent(ev);
		}
		int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			mDownX = ev.getX();
			mDownY = ev.getY();
			mSliding = false;
		} else if (action == MotionEvent.ACTION_MOVE && !mSliding && isEnabled()
				&& Math.hypot(ev.getX() - mDownX, ev.getY() - mDownY) > ViewConfiguration.get(getContext())
						.getScaledTouchSlop()) {
			mSliding = true;
			MotionEvent cancel = MotionEvent.obtain(ev);
			cancel.setAction(MotionEvent.ACTION_CANCEL);
			super.onTouchEvent(cancel);
			cancel.recycle();
			mSlideListener.onSlideOpen();
		}
		if (!mSliding) {
			return super.onTouchEvent(ev);
		}
		mSlideListener.onMotionEvent(ev);
		if (action == MotionEvent.ACTION_UP) {
			mSliding = false;
			mSlideListener.onSlideHide();
		} else if (action == MotionEvent.ACTION_CANCEL) {
			mSliding = false;
			mSlideListener.onSlideClose();
		}
		return true;
	}

	@Override
	public boolean performClick() {
		if (mSlideListener != null) {
			mSlideListener.onShutterButtonPressed();
		}
		return super.performClick();
	}
}
