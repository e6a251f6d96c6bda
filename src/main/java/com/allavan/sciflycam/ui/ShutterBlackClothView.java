/*
 * Full-screen view that plays a shutter effect by erasing a circle at the screen centre whose
 * radius follows mCircleProgress. closeSutterBlackCloth shows the view and shrinks the circle over
 * 200 ms, then notifies onAnimatorClose. openSutterBlackCloth, accepted only when the close
 * animation is not running, grows the circle after a 200 ms delay over 300 ms, then hides the view
 * and notifies onAnimatorOpen. Both animators write mCircleProgress and call invalidate, and
 * onDraw reads it; dismissSutterBlackCloth skips animation and restores the hidden, fully open
 * state.
 */
package com.allavan.sciflycam.ui;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;

import com.allavan.sciflycam.utils.Util;

public class ShutterBlackClothView extends View {

    public interface ShutterBlackClothViewListener {
        void onAnimatorClose();

        void onAnimatorOpen();
    }

    private Paint mPaint;
    private ValueAnimator mCloseCircleAnimator;
    private ValueAnimator mOpenCircleAnimator;
    private ShutterBlackClothViewListener mListener;

    /**
     * Progress of the cleared circle in the range 0.0f~1.0f; the circle's
     * radius is this progress times mDismissCircleRadius. The close animation
     * moves it from 1.0f to 0f, the open animation from 0f back to 1.0f.
     */
    private float mCircleProgress;
    /**
     * Half the screen diagonal, so at progress 1.0f the circle reaches every corner.
     */
    private float mDismissCircleRadius;

    private int mScreenWidth;
    private int mScreenHeight;

    /**
     * Close values at or below this snap to 0f, so the circle vanishes at 15% of its size instead
     * of shrinking to a point.
     */
    private float LIMIT_CLOSE_CIRCLE_PROGRESS = 0.15f;
    /**
     * Open values at or above this snap to 1.0f, so the last 15% of growth happens in one frame.
     */
    private float LIMIT_OPEN_CIRCLE_PROGRESS = 0.85f;

    public ShutterBlackClothView(Context context) {
        super(context);
        mCircleProgress = 1.0f;
        mDismissCircleRadius = 0.0f;
        initView();
    }

    public ShutterBlackClothView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mCircleProgress = 1.0f;
        mDismissCircleRadius = 0.0f;
        initView();
    }

    public ShutterBlackClothView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mCircleProgress = 1.0f;
        mDismissCircleRadius = 0.0f;
        initView();
    }

    public void setListener(ShutterBlackClothViewListener listener) {
        mListener = listener;
    }

    private void initView() {
        // Screen size is read once here; the circle's centre and radius do not follow later size
        // changes.
        mScreenWidth = Util.getScreenSize(getContext()).x;
        mScreenHeight = Util.getScreenSize(getContext()).y;
        // For 1080x1920: 1080*1080/4 = 291600 and 1920*1920/4 = 921600 in integer division, and
        // sqrt(1213200) is about 1101.5, the distance from centre to corner.
        mDismissCircleRadius = (float) Math.sqrt(mScreenWidth * mScreenWidth / 4 + mScreenHeight
                * mScreenHeight / 4);

        mPaint = new Paint();
        // With the CLEAR transfer mode set below, the circle erases pixels rather than painting
        // them, so this transparent colour has no visible effect.
        mPaint.setColor(0x00000000);
        mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaint.setAntiAlias(true);
        mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        mCloseCircleAnimator = new ValueAnimator();
        mCloseCircleAnimator.setDuration(200);
        mCloseCircleAnimator.setFloatValues(1.0f, 0f);
        mCloseCircleAnimator.setStartDelay(0);
        mCloseCircleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mCircleProgress = (Float) animation.getAnimatedValue();
                // For example, an animated value of 0.12f is at or below 0.15f and becomes 0f,
                // removing the circle.
                if (mCircleProgress - LIMIT_CLOSE_CIRCLE_PROGRESS <= 0)
                    mCircleProgress = 0f;
                invalidate();
            }
        });
        mCloseCircleAnimator.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (mListener != null) {
                    mListener.onAnimatorClose();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }
        });
        mOpenCircleAnimator = new ValueAnimator();
        mOpenCircleAnimator.setDuration(300);
        mOpenCircleAnimator.setFloatValues(0f, 1.0f);
        // The 200 ms delay holds the closed state on screen before reopening, and the growth then
        // speeds up over 300 ms.
        mOpenCircleAnimator.setStartDelay(200);
        mOpenCircleAnimator.setInterpolator(new AccelerateInterpolator());
        mOpenCircleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mCircleProgress = (Float) animation.getAnimatedValue();
                if (mCircleProgress - LIMIT_OPEN_CIRCLE_PROGRESS >= 0)
                    mCircleProgress = 1.0f;
                invalidate();
            }
        });
        mOpenCircleAnimator.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Hidden only once the circle is fully open again, before the listener is told.
                setVisibility(View.GONE);
                if (mListener != null) {
                    mListener.onAnimatorOpen();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Consumes all touches, so views underneath get none while this view receives them.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The centre uses integer halves of the screen size; the radius is progress times half the
        // diagonal, e.g. 0.5f * 1101.5 is about 550.7.
        canvas.drawCircle(mScreenWidth / 2, mScreenHeight / 2, mCircleProgress
                * mDismissCircleRadius, mPaint);
    }

    public void closeSutterBlackCloth() {
        if (mCloseCircleAnimator != null) {
            // Made visible before starting, so the first animation frames are drawn.
            setVisibility(View.VISIBLE);
            mCloseCircleAnimator.start();
        }
    }

    public void openSutterBlackCloth() {
        // While the close animation runs, this call is ignored rather than queued, so a caller
        // should open after onAnimatorClose.
        if (mOpenCircleAnimator != null && !mCloseCircleAnimator.isRunning())
            mOpenCircleAnimator.start();
    }

    public void dismissSutterBlackCloth() {
        // Resets to fully open so the next close starts from an uncovered screen; neither listener
        // callback fires here.
        mCircleProgress = 1.0f;
        invalidate();
        setVisibility(View.GONE);
    }

}
