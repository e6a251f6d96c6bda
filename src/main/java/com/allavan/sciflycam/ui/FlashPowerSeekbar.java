/*
 * Wraps a SeekBar and a companion number strip that let the user choose an external flash power
 * from a short list of fixed steps. Flash type 0 uses the OTG steps and type 2 the light steps.
 * The seek bar's progress is an index into the chosen list, not a power. Powers are passed to and
 * from the activity and preferences as integers scaled by 10, so 4.8 becomes 48.
 * updateSeekbarByFlashType sets the type that every other method reads. setCameraActivity must be
 * called before the user drags, because the listener calls into the activity.
 */
package com.allavan.sciflycam.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import com.allavan.sciflycam.base.CameraPreference;
import com.ralrinia.RealFlashCamera.CameraActivity;
import com.ralrinia.RealFlashCamera.R;

public class FlashPowerSeekbar extends FrameLayout{
	
    public static final String TAG = "FlashPowerSeekbar";

    /**
     * Top step of the light list; used when the seek bar is missing.
     */
    public static final float LIGHT_FLASH_POWER_NUMBER_DEFAULT_VALUE = 6.5f;
    public static final float OTG_FLASH_POWER_NUMBER_DEFAULT_VALUE = 4.8f;

    /**
     * Scale between float powers and stored integers: for example, 6.5 * 10 = 65.
     */
    public static final float FLASH_POWER_NUMBER_AND_PROGRESS_CONVERT_RADIO = 10;

    private CameraActivity mCameraActivity;
    private int mCurrentFlashType;
    
    private ViewGroup mRootView;

    private SeekBar mSeekbarExp;
    private FlashPowerSeekbarNum mSeekbarNum;

    /**
     * Ascending steps. The last entry equals the OTG default, so the top index is the default
     * power.
     */
    private final float SHOW_NUM_FOR_OTG[] = {2.0f, 2.5f, 3.0f, 4.0f, 4.8f};
    private final float SHOW_NUM_FOR_LIGHT[] = {3.0f, 4.0f, 5.0f, 6.0f, 6.5f};

    private final int SHOW_NUM_FOR_OTG_LENGTH = SHOW_NUM_FOR_OTG.length;
    private final int SHOW_NUM_FOR_LIGHT_LENGTH = SHOW_NUM_FOR_LIGHT.length;

    public FlashPowerSeekbar(Context context) 
    {
        super(context);
        initialize();
    }

    public FlashPowerSeekbar(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
        initialize();
    }

    public FlashPowerSeekbar(Context context, AttributeSet attrs,
            int defStyleAttr) 
    {
        super(context, attrs, defStyleAttr);
        initialize();
    }
    
    public void setCameraActivity(CameraActivity cameraActivity)
    {
        mCameraActivity = cameraActivity;
    }
    
    private void initialize() 
    {
        final Context context = getContext();
        if (context == null) 
        {
            Log.e(TAG, "Null context when initializing widget");
            return;
        }
        
        // inflate with a non-null root attaches the layout to this view and returns the root, so
        // mRootView is this FrameLayout.
        mRootView = (ViewGroup) ((LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.flash_power_seekbar, this);

        if (mRootView == null) 
        {
            Log.e(TAG, "Error inflating the widget layout XML");
            return;
        }
        
        mSeekbarExp = (SeekBar) mRootView.findViewById(R.id.power_progressBarNew);
        mSeekbarExp.setOnSeekBarChangeListener(new ChangeProgressListener());
        
        mSeekbarNum = (FlashPowerSeekbarNum) mRootView.findViewById(R.id.power_seekbar_num);
        
        // Starts in OTG mode, with both the bar and the number strip at the top index 4, which is
        // 4.8.
        updateSeekbarByFlashType(0);
        mSeekbarNum.setCurrentNumIndex(SHOW_NUM_FOR_OTG_LENGTH - 1);
        mSeekbarExp.setProgress(SHOW_NUM_FOR_OTG_LENGTH - 1);        
    }
    
    /**
     * Linear nearest-value search. The <= comparison means a tie goes to the later index. Example:
     * in the OTG list, 3.5 is 0.5 away from both 3.0 and 4.0, so the result is index 3 (4.0). An
     * empty list returns 0.
     */
    private int getApproachValueIndexFromListF(float valueList[], float power)
    {
        float disparity = Float.MAX_VALUE;
        int currentIndex = 0;
        int currentValueIndex = 0;

        for (float currentValue : valueList) {
            if (Math.abs(currentValue - power) - disparity <= 0) 
            {
                disparity = Math.abs(currentValue - power);
                currentValueIndex = currentIndex;
            }
            currentIndex++;
        }
        return currentValueIndex;
    }

    public int getApproachValueIndex(float power)
    {
        // Any type other than 0 uses the light list here, while setProgressNum and getProgressNum
        // act only for types 0 and 2.
        if (mCurrentFlashType == 0)            
        {
            return getApproachValueIndexFromListF(SHOW_NUM_FOR_OTG, power);
        }
        else
        {
            return getApproachValueIndexFromListF(SHOW_NUM_FOR_LIGHT, power);
        }
    }

    public void setProgressNum(int currentFlashPower)
    {
        int currentNumIndex; 
        // Example: an input of 35 becomes 3.5. In OTG mode that selects index 3, so the bar and
        // number strip move to 4.0.
        float currentFlashPowerF = currentFlashPower / FLASH_POWER_NUMBER_AND_PROGRESS_CONVERT_RADIO;

        if (mCurrentFlashType == 0)
        {
            currentNumIndex = getApproachValueIndexFromListF(SHOW_NUM_FOR_OTG, currentFlashPowerF);

            mSeekbarNum.setCurrentNumIndex(currentNumIndex);
            mSeekbarExp.setProgress(currentNumIndex);
        }
        else if (mCurrentFlashType == 2)
        {
            currentNumIndex = getApproachValueIndexFromListF(SHOW_NUM_FOR_LIGHT, currentFlashPowerF);

            mSeekbarNum.setCurrentNumIndex(currentNumIndex);
            mSeekbarExp.setProgress(currentNumIndex);
        }
    }

    public int getProgressNum()
    {
        int convertFlashPower;
        if (mCurrentFlashType == 0)
        {
            if (mSeekbarExp !=null)
            {   
                // The cast truncates the result. Example: progress 4 in OTG mode gives 4.8f * 10,
                // which becomes 48.
                convertFlashPower = (int)(SHOW_NUM_FOR_OTG[mSeekbarExp.getProgress()]
                                * FLASH_POWER_NUMBER_AND_PROGRESS_CONVERT_RADIO);
            }
            else
            {
                convertFlashPower = (int)(OTG_FLASH_POWER_NUMBER_DEFAULT_VALUE
                                * FLASH_POWER_NUMBER_AND_PROGRESS_CONVERT_RADIO);
                Log.e(TAG, "SeekbarExp can't be null and return the max progress number of OTG type !");
            }
        }
        else if (mCurrentFlashType == 2)
        {
            if (mSeekbarExp != null)
            {
                convertFlashPower = (int)(SHOW_NUM_FOR_LIGHT[mSeekbarExp.getProgress()]
                                * FLASH_POWER_NUMBER_AND_PROGRESS_CONVERT_RADIO);
            }
            else
            {
                convertFlashPower = (int)(LIGHT_FLASH_POWER_NUMBER_DEFAULT_VALUE
                                * FLASH_POWER_NUMBER_AND_PROGRESS_CONVERT_RADIO);
                Log.e(TAG, "SeekbarExp can't be null and return the max progress number of LIGHT type !");
            }
        }
        else
        {
            // Any type other than 0 or 2 reports a power of 0.
            convertFlashPower = 0;
            Log.e(TAG, "CurrentFlashType is unknown !");
        }
        return convertFlashPower;
    }

    class ChangeProgressListener implements SeekBar.OnSeekBarChangeListener 
    {
        public void onStopTrackingTouch(SeekBar seekBar) 
        {
            // Reads the saved power for the current type, with a default of 48 for type 0 and 65
            // for any other type.
            int currentProgressNum = CameraPreference.getIntValue(
                    "CAMERA_PREFRENCES_ADV",
                    CameraPreference.getExternalFlashPowerKey(mCurrentFlashType),
                    (mCurrentFlashType == 0) ? 
                    (int)(OTG_FLASH_POWER_NUMBER_DEFAULT_VALUE * FLASH_POWER_NUMBER_AND_PROGRESS_CONVERT_RADIO)
                    : (int)(LIGHT_FLASH_POWER_NUMBER_DEFAULT_VALUE * FLASH_POWER_NUMBER_AND_PROGRESS_CONVERT_RADIO));
            // The activity is asked to update the flash only when the chosen step differs from the
            // saved power. Releasing on the saved step does nothing.
            if (getProgressNum() != currentProgressNum)
            {
                mCameraActivity.updateFlashParameter();
            }
        }

        public void onStartTrackingTouch(SeekBar seekBar) {}

        public void onProgressChanged(SeekBar seekBar, int progress,
                boolean fromUser) 
        {
            if (mSeekbarNum != null && mCameraActivity != null)
            {
                // The number strip follows the bar while it is being dragged, not just when it is
                // released.
                mSeekbarNum.setCurrentNumIndex(progress);
                if (mCurrentFlashType == 0)
                {
                    // Reports the scaled power of the new step during the drag. For example,
                    // progress 2 in light mode gives 50.
                    mCameraActivity.seekCircleChange((int)(SHOW_NUM_FOR_OTG[progress]
                            * FLASH_POWER_NUMBER_AND_PROGRESS_CONVERT_RADIO));
                }
                else if (mCurrentFlashType == 2)
                {
                    mCameraActivity.seekCircleChange((int)(SHOW_NUM_FOR_LIGHT[progress]
                            * FLASH_POWER_NUMBER_AND_PROGRESS_CONVERT_RADIO));
                }
            }
            else
            {
                Log.e(TAG, "SeekbarNum or CameraActivity can't be null !");
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        //consumes all touch events
        return true;
    }
    
    /**
     * A flashType other than 0 or 2 is stored but leaves the maximum and list length unchanged.
     * Nothing is stored if either child view is missing.
     */
    public void updateSeekbarByFlashType(int flashType) 
    {
        if (mSeekbarExp != null && mSeekbarNum != null)
        {    
            mCurrentFlashType = flashType;
                
            if (mCurrentFlashType == 0)
            {
                // The maximum is the last index, so progress runs from 0 to 4 and indexes the step
                // array directly.
                mSeekbarExp.setMax(SHOW_NUM_FOR_OTG_LENGTH - 1);
                mSeekbarNum.setListLengthForShow(SHOW_NUM_FOR_OTG_LENGTH);
            }
            else if (mCurrentFlashType == 2)
            {
                mSeekbarExp.setMax(SHOW_NUM_FOR_LIGHT_LENGTH - 1);
                mSeekbarNum.setListLengthForShow(SHOW_NUM_FOR_LIGHT_LENGTH);
            }
        }
        else
        {
            Log.e(TAG, "SeekbarExp or SeekbarNum can't be null !");
        }
    }
}
