/*
 * Draws a tappable "SETUP" button as a circle in a small square view that always places itself at
 * a fixed screen point, and runs a three-stage animation around a setup step. A touch inside the
 * small circle asks the SetupListener whether setup is needed. If it is, touches are blocked, a
 * 200 ms press flash plays and is followed by a 500 ms ring that grows from the small radius to
 * the big one. When that ring ends, the result of onSetupStart decides whether the completion fade
 * starts at once; otherwise completeAnimationStart must be called later. Each animator only writes
 * its progress field and invalidates, and onDraw checks which animator is running to choose what
 * to draw.
 */
package com.allavan.sciflycam.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.animation.ValueAnimator.AnimatorUpdateListener;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.allavan.sciflycam.utils.Util;
import com.ralrinia.RealFlashCamera.R;

public class FlashPowerSetupView extends View {
    
    private static final String STRING_SETUP = "SETUP";
    
    /**
     * Receiver of setup callbacks; both animation-end handlers skip it when null.
     */
    private SetupListener mSetupListener;

    /**
     * Short and long sides of the screen regardless of current orientation, so the layout position
     * below is always computed as if in portrait.
     */
    private int mScreenWidth;
    private int mScreenHeight;
    
    /**
     * Circle center in view-local coordinates, equal to the big radius so the largest ring just
     * fits inside the square view.
     */
    private int mCircleCenterX;
    private int mCircleCenterY;
    
    private Paint mPaint;
    private int mSmallCircleRadius;
    private int mBigCircleRadius;
    
    private AnimatorSet mAnimatorSet;
    private ValueAnimator mClickCircleAnimator;
    private ValueAnimator mStartCircleAnimator;
    private ValueAnimator mCompleteAnimator;
    
    private Rect mTextRect = new Rect();
    /**
     * Progress values written by the animator update listeners; they are boxed Float because
     * getAnimatedValue returns an Object that is cast to Float.
     */
    private Float mSmallCircleProgress = 0.0f;
    private Float mBigCircleProgress = 0.0f;
    private Float mCompleteProgress = 0.0f;

    /**
     * Where the view centers itself in its parent (middle of the short side, three quarters down
     * the long side) and its size, which is the big circle's diameter.
     */
    private int mViewLayoutCenterX;
    private int mViewLayoutCenterY;
    private int mViewWidth;
    private int mViewHeight;
    
    /**
     * While true, onTouchEvent skips hit-testing; it is set by hitAnimationStart and
     * disableTouchEvent and cleared only when the completion animation ends.
     */
    private boolean mTouchEventDisable = false;


    public FlashPowerSetupView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    public FlashPowerSetupView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public FlashPowerSetupView(Context context) {
        super(context);
        initView(context);
    }
    
    public View getView() {
        return this;
    }
    
    public interface SetupListener{
        public boolean onSetupStart();
        public void onSetupFinish();
        public boolean needSetup();
    }
    
    public void setupListener(SetupListener setupListener) {
        mSetupListener = setupListener;
    }
    
    private void initView(Context context) {
        // The context is cast to Activity, so creating this view from any other kind of context
        // throws ClassCastException.
        Point screenSize = Util.getScreenSize((Activity)context);
        mScreenWidth = Math.min(screenSize.x, screenSize.y);
        mScreenHeight = Math.max(screenSize.x, screenSize.y);
        
        mSmallCircleRadius = getResources().getDimensionPixelSize(R.dimen.flash_setup_small_circle_radius);
        // Example: a small radius of 50 px gives a big radius of 100 px and a 200 by 200 px view.
        mBigCircleRadius = 2 * mSmallCircleRadius;
        
        mViewWidth = 2 * mBigCircleRadius;
        mViewHeight = 2 * mBigCircleRadius;
        
        // Example: a 1080 by 1920 screen puts the view center at (540, 1440).
        mViewLayoutCenterX = mScreenWidth / 2;
        mViewLayoutCenterY = 3 * mScreenHeight / 4;
        
        mCircleCenterX = mBigCircleRadius;
        mCircleCenterY = mBigCircleRadius;
        
        mPaint = new Paint();
        
        mAnimatorSet = new AnimatorSet();
        mClickCircleAnimator = new ValueAnimator();
        mClickCircleAnimator.setDuration(200);
        // The values 0, 1, 0 make the press flash rise and fall again within its 200 ms.
        mClickCircleAnimator.setFloatValues(0,1,0);
        mClickCircleAnimator.setStartDelay(0);
        mClickCircleAnimator.addUpdateListener(new AnimatorUpdateListener(){

            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                mSmallCircleProgress = (Float) animator.getAnimatedValue();
                invalidate();
            }
            
        });
        
        mStartCircleAnimator = new ValueAnimator();
        mStartCircleAnimator.setDuration(500);
        mStartCircleAnimator.setFloatValues(0,1);
        mStartCircleAnimator.setStartDelay(0);
        mStartCircleAnimator.addUpdateListener(new AnimatorUpdateListener(){

            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                mBigCircleProgress = (Float) animator.getAnimatedValue();
                invalidate();
            }
        });
        
        // After the expanding ring finishes, the boolean returned by onSetupStart picks whether
        // the completion fade runs now or waits for an external completeAnimationStart call.
        mStartCircleAnimator.addListener(new AnimatorListenerAdapter(){
            @Override
            public void onAnimationEnd(Animator animation) {
                if (mSetupListener != null) {
                    boolean needComplete = mSetupListener.onSetupStart();
                    if (needComplete) {
                        completeAnimationStart();
                    }
                }
            }
        });
        
        // Starting mAnimatorSet plays the press flash first and then the expanding ring.
        mAnimatorSet.play(mClickCircleAnimator).before(mStartCircleAnimator);
        
        mCompleteAnimator = new ValueAnimator();
        mCompleteAnimator.setDuration(1000);
        mCompleteAnimator.setFloatValues(0,1);
        // For the first 1200 ms after start, isRunning stays false, so onDraw keeps drawing the
        // idle button at full alpha until the fade actually begins.
        mCompleteAnimator.setStartDelay(1200);
        mCompleteAnimator.addUpdateListener(new AnimatorUpdateListener(){

            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                mCompleteProgress = (Float) animator.getAnimatedValue();
                invalidate();
            }
            
        });

        mCompleteAnimator.addListener(new AnimatorListenerAdapter(){
            
            @Override
            public void onAnimationEnd(Animator animation) {
                // Finishing hides the view and re-enables touches before the listener is told
                // setup is done.
                getView().setVisibility(View.GONE);
                mTouchEventDisable = false;
                if (mSetupListener != null) {
                    mSetupListener.onSetupFinish();
                }
                super.onAnimationEnd(animation);
            }
            
        });
        
        
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
            int bottom) {
        // The bounds from the parent are ignored and replaced by a box centered on the layout
        // center; with a 100 px big radius and center (540, 1440) this gives left 440, top 1340,
        // right 640, bottom 1540.
        setLeft(mViewLayoutCenterX - mViewWidth / 2);
        setTop(mViewLayoutCenterY - mViewHeight / 2);
        setRight(mViewLayoutCenterX + mViewWidth / 2);
        setBottom(mViewLayoutCenterY + mViewHeight / 2);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The measure specs are ignored; the size is always the big circle's diameter in both
        // directions.
        setMeasuredDimension(mViewWidth, mViewHeight);
    }
    
    private void hitAnimationStart() {
        // If needSetup returns false, nothing plays and touches stay enabled, so a later tap asks
        // again.
        if (mSetupListener.needSetup() == true) {
            mTouchEventDisable = true;
            mAnimatorSet.start();
        }
    }
    
    public void completeAnimationStart() {
        mCompleteAnimator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // general circle
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setStyle(Style.STROKE);
        mPaint.setStrokeWidth(4.0f);
        mPaint.setColor(Color.WHITE);
        // The base outline fades with the completion progress; at progress 0.5 the alpha is 255 -
        // 127.5, truncated to 127.
        if (mCompleteAnimator.isRunning() == false) {
            mPaint.setAlpha(255);
        } else {
            mPaint.setAlpha((int)(255 - 255 * mCompleteProgress));
        }
        canvas.drawCircle(mCircleCenterX, mCircleCenterY, mSmallCircleRadius, mPaint);
        
        // animating circle and "SETUP" string
        canvas.save();
        // After this translate, the circle center is the origin for the flash, the text and the
        // ring until restore.
        canvas.translate(mCircleCenterX, mCircleCenterY);
        
        if (mClickCircleAnimator.isRunning()) {
            mPaint.setStyle(Style.FILL);
            mPaint.setColor(Color.GRAY);
            // The gray fill peaks at alpha 125 halfway through the press flash and returns to 0.
            mPaint.setAlpha((int) (125 * mSmallCircleProgress));
            canvas.drawCircle(0, 0, mSmallCircleRadius, mPaint);
        }

        mPaint.setStyle(Style.FILL);
        mPaint.setColor(Color.GREEN);
        mPaint.setTextSize(70);
        mPaint.setTextAlign(Align.CENTER);
        // drawText places its baseline at the y value, so shifting down by half the measured text
        // height roughly centers the text vertically on the circle; Align.CENTER handles the
        // horizontal centering.
        mPaint.getTextBounds(STRING_SETUP, 0, STRING_SETUP.length(), mTextRect);
        if (mCompleteAnimator.isRunning() == false) {
            mPaint.setAlpha(255);
        } else {
            mPaint.setAlpha((int)(255 - 255 * mCompleteProgress));
        }
        canvas.drawText(STRING_SETUP, 0, 0+mTextRect.height()/2, mPaint);
        
        // circle expanding
        if(mStartCircleAnimator.isRunning()) {
            mPaint.setStyle(Style.STROKE);
            mPaint.setStrokeWidth(4.0f);
            mPaint.setColor(Color.WHITE);
            mPaint.setAlpha((int) (255 - 255 * mBigCircleProgress));
            canvas.drawCircle(0, 0,
                    mSmallCircleRadius + (mBigCircleRadius - mSmallCircleRadius) * mBigCircleProgress,
                    mPaint);
        } else if (mCompleteAnimator.isRunning()) {
            mPaint.setStyle(Style.STROKE);
            mPaint.setStrokeWidth(4.0f);
            mPaint.setColor(Color.WHITE);
            mPaint.setAlpha((int) (255 - 255 * mCompleteProgress));
            canvas.drawCircle(0, 0,
                    mSmallCircleRadius + (mBigCircleRadius - mSmallCircleRadius) * mCompleteProgress,
                    mPaint);
        }
        
        
        // Undoes the translate so the next frame starts from the view's own origin.
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mTouchEventDisable) {
            // While touches are disabled, events go to the default View handling without starting
            // any animation.
            return super.onTouchEvent(event);
        } 
        // Touches during the press flash or the expanding ring are consumed so they cannot restart
        // the sequence.
        if (mStartCircleAnimator.isRunning() || mClickCircleAnimator.isRunning()){
            return true;
        }
        
        // Euclidean distance from the touch point, in view coordinates, to the circle center.
        double distance = Math.sqrt((event.getX() - mCircleCenterX)*(event.getX() - mCircleCenterX)
                                   +(event.getY() - mCircleCenterY)*(event.getY() - mCircleCenterY));
            
        // The test includes the edge: a touch exactly one small radius away still counts as a hit.
        if (distance <= mSmallCircleRadius) {
            hitAnimationStart();
            return true;
        } 
        
        return super.onTouchEvent(event);
    }

    /**
     * Blocks taps until the completion animation ends, since that is the only place the flag is
     * cleared.
     */
    public void disableTouchEvent() {
        mTouchEventDisable = true;
    }
}
