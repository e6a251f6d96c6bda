package com.allavan.sciflycam.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ralrinia.RealFlashCamera.R;

/**
 * Shows a short message over the camera screen and hides it again after the given time.
 */
public class Notifier extends FrameLayout {

	private TextView mText;

	private Runnable mHide = new Runnable() {
		@Override
		public void run() {
			animate().alpha(0.0f).setDuration(200).withEndAction(new Runnable() {
				@Override
				public void run() {
					setVisibility(INVISIBLE);
				}
			}).start();
		}
	};

	public Notifier(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The layout's notifier_text shows the message; without one a text view is added.
	 */
	private TextView getTextView() {
		if (mText == null) {
			mText = (TextView) findViewById(R.id.notifier_text);
			if (mText == null) {
				mText = new TextView(getContext());
				mText.setTextColor(Color.WHITE);
				mText.setGravity(Gravity.CENTER);
				addView(mText, new LayoutParams(LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT, Gravity.CENTER));
			}
		}
		return mText;
	}

	/**
	 * A new message replaces the one shown and restarts the timer.
	 */
	public void notify(String text, int lengthMs) {
		removeCallbacks(mHide);
		animate().cancel();
		getTextView().setText(text);
		setAlpha(1.0f);
		setVisibility(VISIBLE);
		postDelayed(mHide, lengthMs);
	}
}
