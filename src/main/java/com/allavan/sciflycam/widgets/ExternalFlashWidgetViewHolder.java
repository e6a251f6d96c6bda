/*
 * Drives an external flash adjustment stepper made of a number strip, a seek bar and plus/minus
 * buttons, all sharing one index, mExternalFlashNum, into the supported list. The stored
 * preference holds a value centred on zero, which initView shifts into a 0-based index for the
 * seek bar. Taps, long-press repeats and drags all end in setProgress or onProgressChanged. That
 * path keeps the number strip in step and restarts an 800 ms delay, after which mRun compares the
 * choice with the stored value and asks the activity to update the flash parameter.
 */
package com.allavan.sciflycam.widgets;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.allavan.sciflycam.base.CameraPreference;
import com.ralrinia.RealFlashCamera.R;

import java.util.List;

public class ExternalFlashWidgetViewHolder implements SeekBar.OnSeekBarChangeListener {
    private final String TAG = "ExternalFlashWidgetViewHolder";
    private ExternalFlashWidget mExternalFlashWidget;
    private LinearLayout mViewContainer;
    private ExternalFalshSeekbarView mSeekbarNum;
    private boolean mIsTouch = false;
    private SeekBar mSeekbarExp;
    private ViewGroup mRootView;
    private ImageButton mImageButtonAdd;
    private ImageButton mImageButtonMin;
    /**
     * Current 0-based position in mSupportExternalFlash; the buttons and the handler clamp it to 0
     * through size - 1 and mirror it into both views.
     */
    private int mExternalFlashNum;
    private String mCurrentResolution;
    /**
     * Repeat loop for long presses: what 0 steps up, what 1 steps down, and each message moves one
     * position and reschedules itself every 50 ms while the finger stays down.
     */
    private Handler mhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    mExternalFlashNum = mExternalFlashNum + 1;
                    if (mExternalFlashNum > mSupportExternalFlash.size() - 1) {
                        mExternalFlashNum = mSupportExternalFlash.size() - 1;
                    }
                    break;
                case 1:
                    mExternalFlashNum = mExternalFlashNum - 1;
                    if (mExternalFlashNum < 0) {
                        mExternalFlashNum = 0;
                    }
                    break;
                default:
                    break;
            }

            // A repeat that fires just after the release still shows its step.
            mSeekbarNum.setCurrentNum(mExternalFlashNum);
            mSeekbarExp.setProgress(mExternalFlashNum);
            // mIsTouch is cleared by ButtonTouchListener on ACTION_UP, and that is what ends the
            // chain.
            if (mIsTouch) {
                mhandler.sendEmptyMessageDelayed(msg.what, 50);
            }
        }
    };

    private List<Integer> mSupportExternalFlash;
    /**
     * Deferred check run after the seek bar settles; it reads the saved adjustment for the current
     * camera's resolution and calls updateFlashParameter only when getAdjustTiming differs from
     * it.
     */
    private Runnable mRun = new Runnable() {
        @Override
        public void run() {
            if (mExternalFlashWidget != null &&
                    mExternalFlashWidget.getCameraActivity() != null &&
                    mExternalFlashWidget.getCameraActivity().getPreview() != null) {

                String currentResolution = CameraPreference.getStringValue("CAMERA_PREFRENCES_ADV",
                        CameraPreference.getResolutionPreferenceKey(mExternalFlashWidget.getCameraActivity().getPreview().getCameraId()),
                        CameraPreference.IMAGE_SCALE_DEFAULT);
                int value = CameraPreference.getIntValue("CAMERA_PREFRENCES_ADV",
                        CameraPreference.getExternalFlashAdjustKey(currentResolution), 0);
                if (value != getAdjustTiming()) {  //已保存的值与当前选择不同时才更新闪光参数
                    mExternalFlashWidget.getCameraActivity().updateFlashParameter();
                }

            } else {
                Log.d(TAG, "cant get current resolution and return !");
            }
        }
    };

    /**
     * Builds an empty LinearLayout container and inflates the widget into it; getView returns that
     * container whether or not initView filled it.
     */
    public ExternalFlashWidgetViewHolder(ExternalFlashWidget externalFlashWidget, List<Integer> supportExternalFlash, String current) {
        mExternalFlashWidget = externalFlashWidget;
        mSupportExternalFlash = supportExternalFlash;
        mViewContainer = new LinearLayout(mExternalFlashWidget.getCameraActivity());
        LayoutInflater inflater = (LayoutInflater) mExternalFlashWidget.getCameraActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        initView(inflater, mSupportExternalFlash.size(), current);

    }

    private void initView(LayoutInflater inflater, int size, String current) {
        // Fewer than three levels leaves the container empty and the seek bar, buttons and number
        // strip unset.
        if (size < 3) {
            return;
        }
        mRootView = (ViewGroup) inflater.inflate(R.layout.widget_externalflash, mViewContainer);
        mSeekbarNum = (ExternalFalshSeekbarView) mRootView.findViewById(R.id.externalflash_seekbar_num);
        //将闪光档位个数转化成以0为中心、最低为-(n-1)/2、最高为(n-1)/2的显示样式
        int halfv = (size - 1) / 2;
        // With five levels, halfv is 2, so the strip runs from -2 to 2 while the seek bar below
        // runs from 0 to 4.
        mSeekbarNum.setMax(halfv);
        mSeekbarNum.setMin(0 - halfv);

        if (mExternalFlashWidget != null &&
                mExternalFlashWidget.getCameraActivity() != null &&
                mExternalFlashWidget.getCameraActivity().getPreview() != null) {
            mCurrentResolution = CameraPreference.getStringValue("CAMERA_PREFRENCES_ADV",
                    CameraPreference.getResolutionPreferenceKey(mExternalFlashWidget.getCameraActivity().getPreview().getCameraId()),
                    CameraPreference.IMAGE_SCALE_DEFAULT);
        }
        // Read with the resolution found above; if the activity or preview was missing,
        // mCurrentResolution is still null here.
        int currentNum = CameraPreference.getIntValue("CAMERA_PREFRENCES_ADV",
                CameraPreference.getExternalFlashAdjustKey(mCurrentResolution), 0);
        //注意读取的时候要将最低个数是序号最低，正中个数是0，最高个数是序号最大的这个整体偏移为从0开始的序号中.
        currentNum += halfv;
        // A stored -1 with five levels becomes index 1 here, the second seek bar position.
        mSeekbarNum.setCurrentNum(currentNum);

        ButtonClickListener click = new ButtonClickListener();
        ButtonOnLongClickListener lonclick = new ButtonOnLongClickListener();
        ButtonTouchListener touch = new ButtonTouchListener();
        mImageButtonAdd = (ImageButton) mRootView.findViewById(R.id.externalflash_btn_add);
        mImageButtonMin = (ImageButton) mRootView.findViewById(R.id.externalflash_btn_min);
        mImageButtonAdd.setOnClickListener(click);
        mImageButtonAdd.setOnLongClickListener(lonclick);
        mImageButtonAdd.setOnTouchListener(touch);
        mImageButtonMin.setOnClickListener(click);
        mImageButtonMin.setOnLongClickListener(lonclick);
        mImageButtonMin.setOnTouchListener(touch);
        // Seeded before the seek bar exists so the first button press steps from the stored level.
        mExternalFlashNum = currentNum;
        mSeekbarExp = (SeekBar) mRootView.findViewById(R.id.externalflash_progressBarNew);
        // Twice halfv gives size - 1 as the top position for odd sizes, matching the clamp the
        // buttons use.
        mSeekbarExp.setMax(halfv * 2);
        mSeekbarExp.setProgress(currentNum);
        mSeekbarExp.setOnSeekBarChangeListener(this);

        mViewContainer.setVisibility(View.VISIBLE);
    }

    public View getView() {
        return mViewContainer;
    }

    /**
     * Maps the seek bar position back to the value at that index in the supported list, or 0 when
     * the list is empty or the seek bar was never created.
     */
    public int getAdjustTiming() {
        return mSupportExternalFlash == null || mSupportExternalFlash.isEmpty() || mSeekbarExp == null ? 0 :
                mSupportExternalFlash.get(mSeekbarExp.getProgress());

    }

    /**
     * seekbar 拖动监听
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Fires for drags and also for the setProgress calls made by the buttons and the handler,
        // so every path funnels through here.
        mExternalFlashNum = progress;
        mSeekbarNum.setCurrentNum(progress);
        // Removing the pending run first means a burst of changes yields one update, 800 ms after
        // the last one.
        mhandler.removeCallbacks(mRun);
        mhandler.postDelayed(mRun, 800);

    }

    /**
     * seekbar 开始拖动监听
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    /**
     * seekbar 停止拖动监听
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * A single tap moves one position, clamped to the list bounds, then pushes the index into both
     * views; the seek bar change in turn schedules mRun.
     */
    class ButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.externalflash_btn_min:
                    mExternalFlashNum = mExternalFlashNum - 1;
                    if (mExternalFlashNum < 0) {
                        mExternalFlashNum = 0;
                    }
                    break;
                case R.id.externalflash_btn_add:
                    mExternalFlashNum = mExternalFlashNum + 1;
                    if (mExternalFlashNum > mSupportExternalFlash.size() - 1) {
                        mExternalFlashNum = mSupportExternalFlash.size() - 1;
                    }
                    break;
                default:
                    break;
            }
            mSeekbarNum.setCurrentNum(mExternalFlashNum);
            mSeekbarExp.setProgress(mExternalFlashNum);
        }

    }

    /**
     * Starts the repeating step loop in the handler. Returning true consumes the press, so the
     * release adds no click step.
     */
    class ButtonOnLongClickListener implements View.OnLongClickListener {

        @Override
        public boolean onLongClick(View v) {
            switch (v.getId()) {
                case R.id.externalflash_btn_min:
                    mhandler.sendEmptyMessage(1);
                    break;
                case R.id.externalflash_btn_add:
                    mhandler.sendEmptyMessage(0);
                    break;
                default:
                    break;
            }
            return true;
        }

    }

    /**
     * Tracks whether a button is held so the handler knows when to stop repeating.
     */
    class ButtonTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                mIsTouch = false;
            } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                mIsTouch = true;
            }
            // Returning false leaves the event to the button, so its click and long-click
            // listeners still fire.
            return false;
        }

    }

}
