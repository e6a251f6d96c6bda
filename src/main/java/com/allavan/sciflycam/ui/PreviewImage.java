/*
 * Overlay image view that shows a captured photo or an external-flash image with a show animation,
 * keeps it up for a given time, then plays a dismiss animation and hides itself. Each show method
 * sets the content, starts the show animation and schedules mDismissRunnable on the stored
 * handler. Dismissal begins when that delay runs out or when a touch calls cancelByUser, and the
 * dismiss animation's end sets the view to GONE. A PreviewImageListener hears when showing ends,
 * dismissal starts or the user cancels, while mIsDismissAnimationRunning and mDisableUserCancel
 * decide whether a touch may cancel.
 */
package com.allavan.sciflycam.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.ralrinia.RealFlashCamera.R;

public class PreviewImage extends ImageView {

    /**
     * onPreviewImageShow fires when the show animation ends, onPreviewImageDismiss when the
     * dismiss animation starts, and onPreviewImageCancel just before a touch-driven cancel.
     */
    public interface PreviewImageListener {
        void onPreviewImageCancel();

        void onPreviewImageDismiss();

        void onPreviewImageShow();
    }

    private Animation mPreviewImageShowAnimation;
    private Animation mPreviewImageDismissAnimation;
    private Matrix mBitmapRotationMatrix = new Matrix();
    /**
     * Runs the delayed dismissal; it is taken from the first show call and kept for every later
     * call.
     */
    private Handler mUiHanlder = null;
    private PreviewImageListener mListener;
    /**
     * True from start to end of the dismiss animation; cancelByUser does nothing while it is set,
     * so a second dismiss is not started over the first.
     */
    private boolean mIsDismissAnimationRunning = false;
    /**
     * When true, touches are still consumed but do not cancel; set for the flash image and cleared
     * for photo reviews.
     */
    private boolean mDisableUserCancel = false;

    private Runnable mDismissRunnable = new Runnable() {
        public void run() {
            dismissReviewImage();
        }
    };

    public PreviewImage(Context context) {
        super(context);
        initAnimation();
    }

    public PreviewImage(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAnimation();
    }

    public PreviewImage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAnimation();
    }

    /**
     * Lets the anonymous animation listeners reach this view, since this inside them refers to the
     * listener.
     */
    public PreviewImage getPreviewImage() {
        return this;
    }

    public void setListener(PreviewImageListener listener) {
        mListener = listener;
    }

    private void initAnimation() {
        mPreviewImageShowAnimation = AnimationUtils.loadAnimation(getContext(),
                R.anim.review_image_show);
        mPreviewImageDismissAnimation = AnimationUtils.loadAnimation(getContext(),
                R.anim.review_image_dismiss);
        mPreviewImageShowAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (mListener != null) {
                    mListener.onPreviewImageShow();
                }
            }

        });
        mPreviewImageDismissAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                mIsDismissAnimationRunning = true;
                if (mListener != null) {
                    mListener.onPreviewImageDismiss();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Hiding waits for the dismiss animation to finish, so the view stays on screen
                // while it plays.
                getPreviewImage().setVisibility(View.GONE);
                mIsDismissAnimationRunning = false;
            }

        });
    }

    public void showReviewImage(Bitmap bitmap, int picRotation, Handler handler, int reviewTime) {
        if (mPreviewImageShowAnimation == null || mBitmapRotationMatrix == null || handler == null
                || bitmap == null || bitmap.isRecycled()) {
            return;
        }
        if (mUiHanlder == null) {
            mUiHanlder = handler;
        }
        // An image still showing is hidden first, so the new one enters from the hidden state.
        if (getVisibility() == View.VISIBLE) {
            setVisibility(View.GONE);
        }
        mDisableUserCancel = false;
        // Rotates about the bitmap centre; createBitmap sizes the result to the rotated bounds, so
        // a 640x480 frame with picRotation 90 gives a 480x640 bitmap, and true turns on filtering.
        mBitmapRotationMatrix.setRotate(picRotation, bitmap.getWidth() * 0.5f,
                bitmap.getHeight() * 0.5f);
        Bitmap rotated_thumbnail = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                bitmap.getHeight(), mBitmapRotationMatrix, true);
        setImageBitmap(rotated_thumbnail);
        setVisibility(View.VISIBLE);
        startAnimation(mPreviewImageShowAnimation);
        // The dismiss animation begins reviewTime milliseconds after this call.
        dismissReviewImageWithDelay(mUiHanlder, reviewTime);
    }

    public void showEXTFlashConnectImage(Drawable drawable,
            Handler handler, int reviewTime) {
        if (mPreviewImageShowAnimation == null || handler == null) {
            return;
        }
        if (mUiHanlder == null) {
            mUiHanlder = handler;
        }
        if (getVisibility() == View.VISIBLE) {
            setVisibility(View.GONE);
        }
        // The flash image cannot be dismissed by touch; it leaves only after reviewTime.
        mDisableUserCancel = true;
        setImageDrawable(drawable);
        setVisibility(View.VISIBLE);
        startAnimation(mPreviewImageShowAnimation);
        dismissReviewImageWithDelay(mUiHanlder, reviewTime);
    }

    private void dismissReviewImageWithDelay(Handler handler, int delayMillis) {
        // Removing first keeps a single pending dismissal, timed from the latest show call.
        handler.removeCallbacks(mDismissRunnable);
        handler.postDelayed(mDismissRunnable, delayMillis);
    }

    private void dismissReviewImage() {
        startAnimation(mPreviewImageDismissAnimation);
    }

    public void cancelByUser() {
        // Skipped before any show has stored a handler, or while dismissal is already animating.
        if (mPreviewImageShowAnimation == null || mUiHanlder == null
                || mIsDismissAnimationRunning) {
            return;
        }
        if (mListener != null)
            mListener.onPreviewImageCancel();
        mPreviewImageShowAnimation.cancel();
        dismissReviewImage();
        // Drops the scheduled dismissal, which would otherwise start the dismiss animation again
        // later.
        mUiHanlder.removeCallbacks(mDismissRunnable);
        // Returns the show animation to its initial state for the next show.
        mPreviewImageShowAnimation.reset();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch is consumed, so none pass through to views beneath; only a visible,
        // cancellable image is cancelled.
        if (getVisibility() == View.VISIBLE && !mDisableUserCancel) {
            cancelByUser();
        }
        return true;
    }

}
