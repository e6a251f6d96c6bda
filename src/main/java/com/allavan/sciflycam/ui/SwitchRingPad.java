package com.allavan.sciflycam.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.ralrinia.RealFlashCamera.R;

/**
 * The mode ring around the shutter: photo (1), video (2) and gallery (3) buttons on an arc above
 * the pad's centre, where the shutter sits. Dragging onto a button and lifting the finger activates it.
 */
public class SwitchRingPad extends View {

	public interface RingPadListener {
		void onButtonActivated(int eventId);
	}

	private static final int[] BUTTON_IDS = { 1, 2, 3 };
	private static final int[] BUTTON_ANGLES = { 150, 90, 30 };
	private static final int[] ICONS = { R.drawable.btn_ring_camera_normal,
			R.drawable.btn_ring_video_normal, R.drawable.btn_ring_pano_normal };
	private static final int[] ICONS_HOVER = { R.drawable.btn_ring_camera_hover,
			R.drawable.btn_ring_video_hover, R.drawable.btn_ring_pano_hover };

	private RingPadListener mListener;
	private int mOrientation = 0;
	private float mProgress = 0.0f;
	private boolean mOpen = false;
	private int mHovered = -1;
	private ValueAnimator mAnimator;

	private Runnable mHintClose = new Runnable() {
		@Override
		public void run() {
			animateClose();
		}
	};

	public SwitchRingPad(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setListener(RingPadListener listener) {
		mListener = listener;
	}

	public void notifyOrientationChanged(int orientation) {
		mOrientation = orientation;
		invalidate();
	}

	public void animateOpen() {
		removeCallbacks(mHintClose);
		mOpen = true;
		setVisibility(VISIBLE);
		animateTo(1.0f);
	}

	public void animateClose() {
		removeCallbacks(mHintClose);
		mOpen = false;
		mHovered = -1;
		animateTo(0.0f);
	}

	/**
	 * Shows the ring for a second, so the user learns it is there.
	 */
	public void animateHint() {
		animateOpen();
		postDelayed(mHintClose, 1000);
	}

	private void animateTo(float target) {
		if (mAnimator != null) {
			mAnimator.cancel();
		}
		mAnimator = ValueAnimator.ofFloat(mProgress, target);
		mAnimator.setDuration(200);
		mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				mProgress = (Float) animation.getAnimatedValue();
				invalidate();
			}
		});
		mAnimator.start();
	}

	private float getButtonX(int index) {
		float radius = getResources().getDimension(R.dimen.ringpad_radius) * mProgress;
		return getWidth() / 2.0f + (float) (radius * Math.cos(Math.toRadians(BUTTON_ANGLES[index])));
	}

	private float getButtonY(int index) {
		float radius = getResources().getDimension(R.dimen.ringpad_radius) * mProgress;
		return getHeight() / 2.0f - (float) (radius * Math.sin(Math.toRadians(BUTTON_ANGLES[index])));
	}

	/**
	 * The button under (x, y), within the edge spacing of its centre, or -1.
	 */
	private int findButton(float x, float y) {
		float hit = getResources().getDimension(R.dimen.ringpad_edge_spacing);
		for (int i = 0; i < BUTTON_IDS.length; i++) {
			if (Math.hypot(x - getButtonX(i), y - getButtonY(i)) <= hit) {
				return i;
			}
		}
		return -1;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mProgress <= 0.0f) {
			return;
		}
		for (int i = 0; i < BUTTON_IDS.length; i++) {
			Drawable icon = getContext().getDrawable(i == mHovered ? ICONS_HOVER[i] : ICONS[i]);
			if (icon == null) {
				continue;
			}
			int w = icon.getIntrinsicWidth() > 0 ? icon.getIntrinsicWidth() / 2 : 1;
			int h = icon.getIntrinsicHeight() > 0 ? icon.getIntrinsicHeight() / 2 : 1;
			int x = (int) getButtonX(i);
			int y = (int) getButtonY(i);
			icon.setBounds(x - w, y - h, x + w, y + h);
			icon.setAlpha((int) (255 * mProgress));
			canvas.save();
			canvas.rotate(mOrientation, x, y);
			icon.draw(canvas);
			canvas.restore();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!isEnabled() || !mOpen) {
			return false;
		}
		// from the screen coordinates, so the touches the shutter passes on land right too
		int[] at = new int[2];
		getLocationOnScreen(at);
		float x = ev.getRawX() - at[0];
		float y = ev.getRawY() - at[1];
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			removeCallbacks(mHintClose);
			int hovered = findButton(x, y);
			if (hovered != mHovered) {
				mHovered = hovered;
				invalidate();
			}
			break;
		case MotionEvent.ACTION_UP:
			int index = findButton(x, y);
			animateClose();
			if (index >= 0 && mListener != null) {
				mListener.onButtonActivated(BUTTON_IDS[index]);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			animateClose();
			break;
		default:
			break;
		}
		return true;
	}
}
