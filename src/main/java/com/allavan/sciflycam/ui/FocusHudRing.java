/*
 * Shows a focus ring image that extends HudRing: startFocus shows the start image and
 * setFocusImage swaps in a success or fail image, optionally with a sound. Each of these, and any
 * touch on the ring, reschedules a delayed Runnable that hides the ring. The hiding only happens
 * once setHandler has been called; without a handler the ring stays visible. setPosition centers
 * the ring on a point clamped inside the bounds given by HudRing.
 */
package com.allavan.sciflycam.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.allavan.sciflycam.base.CameraPreference;
import com.allavan.sciflycam.base.SoundManager;
import com.ralrinia.RealFlashCamera.R;

public class FocusHudRing extends HudRing {

    /**
     * Handler that runs the delayed hide; it stays null until setHandler is called.
     */
    private Handler mHandler;

    /**
     * The same Runnable instance is removed before every repost, so only the most recent timeout
     * ever hides the ring.
     */
    private Runnable HideHubRing = new Runnable() {
        @Override
        public void run() {
            setVisibility(GONE);
        }
    };

    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    public FocusHudRing(Activity activity) {
        super(activity);
    }
    public FocusHudRing(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FocusHudRing(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    public void startFocus() {
        setVisibility(VISIBLE);
        if (mHandler != null) {
            mHandler.removeCallbacks(HideHubRing);
            // While focusing, the ring stays up for 5 seconds unless a result or touch reschedules
            // the hide.
            mHandler.postDelayed(HideHubRing, 5000);
        }
        setImageResource(R.drawable.hud_focus_ring_start);
    }

    public void setFocusImage(boolean play_sound, boolean success) {
        if (success) {
            setImageResource(R.drawable.hud_focus_ring_success);
            // The focus sound plays only when play_sound is true and the mute preference is off
            // (default off).
            if (false ==CameraPreference.getBooleanValue("CAMERA_PREFRENCES_ADV",
                    CameraPreference.getMuteSoundPreferenceKey(), false) &&
                    play_sound)
                SoundManager.getSingleton().play(SoundManager.SOUND_FOUCE);
        } else {
            setImageResource(R.drawable.hud_focus_ring_fail);
            if (false ==CameraPreference.getBooleanValue("CAMERA_PREFRENCES_ADV",
                        CameraPreference.getMuteSoundPreferenceKey(), false)&&
                        play_sound) {
                // Failure plays the focus-fail sound under the same conditions.
                SoundManager.getSingleton().play(SoundManager.SOUND_FOUCE_FAIL);
            }
        }
        setVisibility(VISIBLE);
        if (mHandler != null) {
            mHandler.removeCallbacks(HideHubRing);
            // After a focus result, the ring hides 2 seconds later.
            mHandler.postDelayed(HideHubRing, 2000);
        }
    }

    public void setPosition(float x, float y) {
        // Width and height are 0 before the view is laid out, and in that case the position is
        // left unchanged.
        int w = getWidth();
        int h = getHeight();

        if (w > 0) {
            // Each check clamps the requested center so the whole ring stays inside the bounds;
            // example: with a 100 px width and a left bound of 0, x = 20 becomes 50 and setX
            // receives 0.
            if (x < getLeftBound() + w / 2.0f) {
                x = getLeftBound() + w / 2.0f;
            }
            if (y < getTopBound() + h / 2.0f) {
                y = getTopBound() + h / 2.0f;
            }
            if (x > getRightBound() - w / 2.0f) {
                x = getRightBound() - w / 2.0f;
            }
            if (y > getBottomBound() - h / 2.0f) {
                y = getBottomBound() - h / 2.0f;
            }
            // setX and setY take the top-left corner, so half the size is subtracted from the
            // clamped center.
            setX(x - w / 2.0f);
            setY(y - h / 2.0f);
        }

    }
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Touching the ring restarts the 2-second hide timer, and the touch is always consumed.
        if (mHandler != null) {
            mHandler.removeCallbacks(HideHubRing);
            mHandler.postDelayed(HideHubRing, 2000);
        }
        return true;
    }
}
