/*
 * Animates the level of the view's ClipDrawable to show a flash charging, in two phases.
 * start(times) runs a first animator from 1500 to 8000 over the given duration. stop() reads the
 * level reached so far, then runs a second animator from that level to 10000 over 1500 ms and
 * cancels the first. The listener set through addEndListener is attached only to that second
 * animator, so it must be set before stop or start(times, progress) is called. The view consumes
 * every touch event.
 */
package com.allavan.sciflycam.ui;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.drawable.ClipDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public class FlashChargeLoading extends ImageView {
	private ClipDrawable mClipDrawable;
	private ObjectAnimator mChargeAnimatorS;
	private ObjectAnimator mChargeAnimatorF;
	/**
	 * Drawable levels run from 0 to 10000, so phase one reveals 15% to 80% of the image and phase
	 * two fills the rest.
	 */
	private static final int START_PROGRESS = 1500;
	private static final int MAX_PROGRESS_F = 10000;
	private static final int MAX_PROGRESS_L = 8000;
	private static final String CHANGE_VALUE = "level";
	private Animator.AnimatorListener mListener;
	int newLevel = START_PROGRESS;
	int newDuration  = 1500;
    public FlashChargeLoading(Context context) {
		super(context);
		init(context);
	}
    public FlashChargeLoading(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
    public FlashChargeLoading(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
    private void init(Context context){
    	// The cast requires the ImageView's source drawable to be a ClipDrawable.
    	mClipDrawable = (ClipDrawable) getDrawable();
    	mChargeAnimatorS = ObjectAnimator.ofInt(mClipDrawable, CHANGE_VALUE, START_PROGRESS, MAX_PROGRESS_L); //first phase
    	mChargeAnimatorS.setStartDelay(0);
    	mChargeAnimatorS.setRepeatCount(0);
    }
    public void start(long times){
    	if(mChargeAnimatorS != null){
	    		mChargeAnimatorS.setDuration(times);
	    		mChargeAnimatorS.start();   		
    	}
    }
    public void stop(){
    	if(mChargeAnimatorS != null){
    		newLevel = mClipDrawable.getLevel();
    		// Example: if phase one has reached 5200, phase two animates from 5200 to 10000 in
    		// 1500 ms.
    		start(newDuration, newLevel);  		
    	}
    }
    public void cancelAnimatorS(){
    	if(mChargeAnimatorS != null)
    		mChargeAnimatorS.cancel();
    }
    public void start(long times ,int progress){
		// A new animator is created on each call, and the first-phase animator is canceled
		// afterwards, so the two do not both set the level.
		mChargeAnimatorF = ObjectAnimator.ofInt(mClipDrawable,  CHANGE_VALUE, progress, MAX_PROGRESS_F); //end phase
		mChargeAnimatorF.setStartDelay(0);
		mChargeAnimatorF.setRepeatCount(0);
    	if(mChargeAnimatorF != null){
    		mChargeAnimatorF.addListener(mListener);
    		mChargeAnimatorF.setDuration(times);
    		mChargeAnimatorF.start();
    	}
    	cancelAnimatorS();
    }
    public void addEndListener(Animator.AnimatorListener listener){
    	// Only the latest listener is kept. It is attached when the next second-phase animator is
    	// created.
    	mListener = listener;
    }
    @Override
    public boolean onTouchEvent(MotionEvent event) {//consumes all touch events
    	// Returning true keeps touches on the loader from reaching the views behind it.
    	return true;
    }
}
