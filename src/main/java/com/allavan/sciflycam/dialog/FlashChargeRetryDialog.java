/*
 * Shows a borderless countdown dialog with a transparent background, in which a spinning image
 * also serves as the timer. One full 360-degree turn lasts one second, and each restart of the
 * animation lowers the displayed number. The caller sets the count with setWaitTime, and
 * optionally a hint and a listener, then calls show, which starts the animation before the dialog
 * appears. When the last turn ends, the listener's onChargeRetryTimeOut fires; the dialog does not
 * dismiss itself.
 */
package com.allavan.sciflycam.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrinia.RealFlashCamera.R;

public class FlashChargeRetryDialog extends Dialog {
	
    private ImageView mLoadingImage;
    private TextView mLoadingText;
    private TextView mLoadingNum;
    /**
     * Seconds still to display. onAnimationRepeat decrements this field itself, so call
     * setWaitTime again before a second show to count down from the full value.
     */
    private int mWaitTime;
    private Animation mLoadingAnimation;

    private FlashChargeRetryDialogListener mListener;
    
    public interface FlashChargeRetryDialogListener {
    	void onChargeRetryTimeOut();
    }
    
    public FlashChargeRetryDialog setFlashChargeRetryDialogListener(FlashChargeRetryDialogListener listener) {
    	mListener = listener;
        return this;
	}
	

    public FlashChargeRetryDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_charge_retry);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // The pivot at half the view's own width and height spins the image about its centre, and
        // the linear interpolator keeps the speed even so each cycle matches one second.
        mLoadingAnimation = new RotateAnimation(0, 360,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        mLoadingAnimation.setDuration(1000);
        mLoadingAnimation.setInterpolator(new LinearInterpolator());
        mLoadingAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				mLoadingNum.setText("" + mWaitTime);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				// Example with setWaitTime(3): the start shows 3, the repeats after one and two
				// seconds show 2 and 1, and onAnimationEnd fires at three seconds.
				mLoadingNum.setText("" + --mWaitTime);
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (mListener != null) {
					mListener.onChargeRetryTimeOut();
				}
			}
		});
        findViews();
    }

    /**
     * The repeat count is time - 1 because the first run is not a repeat, which gives time cycles
     * in total. Without this call the count stays 0, the number shows 0 and the timeout fires
     * after one second.
     */
    public FlashChargeRetryDialog setWaitTime(int time) {
    	if (mLoadingAnimation != null) {
    		mLoadingAnimation.setRepeatMode(Animation.RESTART);
			mLoadingAnimation.setRepeatCount(time - 1);
    	}
		mWaitTime = time;
        return this;
	}

    public FlashChargeRetryDialog setHintText(int resid) {
    	mLoadingText.setText( resid);
        return this;
	}
    
	private void findViews() {
		mLoadingImage = (ImageView) findViewById(R.id.loading_img);
		mLoadingNum = (TextView) findViewById(R.id.loading_num);
        mLoadingText = (TextView) findViewById(R.id.loading_text);
	}
	
	@Override
	public void show() {
		// If the layout lacks the image view, neither the animation nor the dialog is shown.
		if (mLoadingImage != null && mLoadingAnimation != null) {
			mLoadingImage.startAnimation(mLoadingAnimation);
			super.show();
		}
	}
	
}
