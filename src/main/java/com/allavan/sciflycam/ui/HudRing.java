package com.allavan.sciflycam.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

/**
 * A ring drawn over the preview. Its bounds are the preview surface, centred in the parent; until
 * updateRingBound gives the surface size they are the parent's own size.
 */
public abstract class HudRing extends ImageView implements View.OnTouchListener {

	private int mSurfaceWidth = 0;
	private int mSurfaceHeight = 0;

	public HudRing(Context context) {
		super(context);
		setOnTouchListener(this);
	}

	public HudRing(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnTouchListener(this);
	}

	public HudRing(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setOnTouchListener(this);
	}

	/**
	 * Called with the preview surface size (message 24). A size of 0 falls back to the parent's.
	 */
	public void updateRingBound(int width, int height) {
		mSurfaceWidth = width;
		mSurfaceHeight = height;
	}

	private int getParentWidth() {
		View parent = (View) getParent();
		return parent != null ? parent.getWidth() : 0;
	}

	private int getParentHeight() {
		View parent = (View) getParent();
		return parent != null ? parent.getHeight() : 0;
	}

	private int getBoundWidth() {
		return mSurfaceWidth > 0 ? mSurfaceWidth : getParentWidth();
	}

	private int getBoundHeight() {
		return mSurfaceHeight > 0 ? mSurfaceHeight : getParentHeight();
	}

	public int getLeftBound() {
		return (getParentWidth() - getBoundWidth()) / 2;
	}

	public int getTopBound() {
		return (getParentHeight() - getBoundHeight()) / 2;
	}

	public int getRightBound() {
		return getLeftBound() + getBoundWidth();
	}

	public int getBottomBound() {
		return getTopBound() + getBoundHeight();
	}

	/**
	 * Shrinks the ring over ms milliseconds while the work (focusing) goes on.
	 */
	public void animateWorking(int ms) {
		animate().cancel();
		setScaleX(1.0f);
		setScaleY(1.0f);
		animate().scaleX(0.8f).scaleY(0.8f).setDuration(ms).start();
	}

	/**
	 * Brings the ring back to its full size once the work is done.
	 */
	public void animatePressUp() {
		animate().cancel();
		animate().scaleX(1.0f).scaleY(1.0f).setDuration(100).start();
	}
}
