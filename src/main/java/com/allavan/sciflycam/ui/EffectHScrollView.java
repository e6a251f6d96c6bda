/*
 * Builds a horizontal strip of color-effect options from the effects the camera preview reports as
 * supported, and passes a tapped effect to the camera activity. The constructor maps each effect
 * value to its position in three parallel arrays: normal icons, pressed icons and labels. Every
 * lookup by value uses that position to pick the matching resources. initWithSupportedValues
 * rebuilds the strip only if it has not been built yet or if the caller forces it.
 * updateEffectBtnImage clears the built flag, so the next init call rebuilds the strip. Both the
 * click listener and updateEffectBtnImage turn a value into an icon, and pass -1 for the first
 * entry.
 */
package com.allavan.sciflycam.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import com.allavan.sciflycam.base.Preview;
import com.ralrinia.RealFlashCamera.CameraActivity;
import com.ralrinia.RealFlashCamera.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EffectHScrollView extends HScrollView
{
    private static final String TAG = "EffectHScrollView";
    /**
     * The order matters: position i here must match position i in both image arrays and in the
     * camera_effect_text string array, because the map's index is used to read all four.
     */
    private static final String[] EFFECT_VALUES = {"none", "mono", "negative", "solarize", "sepia", "posterize", "whiteboard", "blackboard", "aqua"};
    private static final int[] EFFECT_IMAGE_RESOURCES = {R.drawable.effect_none, R.drawable.effect_mono, 
        R.drawable.effect_negative, R.drawable.effect_solarize, R.drawable.effect_sepia, R.drawable.effect_posterize, 
        R.drawable.effect_whiteboard, R.drawable.effect_blackboard, R.drawable.effect_aqua};
    private static final int[] EFFECT_IMAGE_PRESS_RESOURCES = {R.drawable.effect_none, R.drawable.effect_mono, 
        R.drawable.effect_negative, R.drawable.effect_solarize, R.drawable.effect_sepia, R.drawable.effect_posterize, 
        R.drawable.effect_whiteboard, R.drawable.effect_blackboard, R.drawable.effect_aqua};
    /**
     * Maps each effect value string to its index in the parallel arrays. It is filled once in the
     * constructor.
     */
    private Map<String, Integer> mEffectValueMap = null;
    /**
     * Instance field initializers run after the superclass constructor returns, so getResources
     * can be called here.
     */
    private final String[] EFFECT_TEXT = getResources().getStringArray(R.array.camera_effect_text);
    private Preview mPreview = null;
    /**
     * Set true after a build and cleared by updateEffectBtnImage, so the strip is not rebuilt on
     * every call.
     */
    private Boolean mIsInited = false;
    private CameraActivity mActivity = null;
    
    public EffectHScrollView(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
        // The cast requires the view to be inflated with a CameraActivity context; any other
        // context throws ClassCastException.
        mActivity = (CameraActivity)context;
        mParameterKey = "Effect";
        mIsInited = false;
        mEffectValueMap = new HashMap<String, Integer>();
        
        for(int i = 0; i < EFFECT_VALUES.length; i++)
        {
            mEffectValueMap.put(EFFECT_VALUES[i], i);
        }
    }
    
    public void initWithSupportedValues(boolean needForceInit)
    {
        if(!mIsInited || needForceInit)
        {
            if(mActivity != null)
            {
                if(mPreview == null)
                {
                    // The preview is fetched once, on the first build, and reused after that.
                    mPreview = mActivity.getPreview();
                }
                
                initItemListener();
                // Existing items are removed before new ones are added, so a forced rebuild starts
                // from an empty strip.
                super.removeViewFromContainer();
                List<String> supportedParametersValues = mPreview.getSupportedColorEffects();
                
                if(supportedParametersValues != null && mEffectValueMap != null)
                {
                    String currentValue = mPreview.getColorEffect();
                    boolean isSelected = false;
                    for(String parameterValue:supportedParametersValues)
                    {
                        // A supported value with no entry in the map is skipped, because no icon
                        // or label exists for it.
                        Integer index = mEffectValueMap.get(parameterValue);
                        
                        if(index != null)
                        {
                            // The match ignores case. If currentValue is null, no item is marked
                            // selected.
                            if(currentValue != null && currentValue.equalsIgnoreCase(parameterValue))
                            {
                                isSelected = true;
                            }
                            else
                            {
                                isSelected = false;
                            }
                            
                            super.addOptionItem(EFFECT_IMAGE_RESOURCES[index], EFFECT_IMAGE_PRESS_RESOURCES[index], EFFECT_TEXT[index], EFFECT_VALUES[index], isSelected);
                        }
                    }
                }
                else
                {
                    // If no supported list is available, a single "none" item is added and shown
                    // as selected.
                    super.addOptionItem(EFFECT_IMAGE_RESOURCES[0], EFFECT_IMAGE_PRESS_RESOURCES[0], EFFECT_TEXT[0], EFFECT_VALUES[0], true);
                }
                
                // Also set after the fallback path, so a single-item strip is not rebuilt until it
                // is forced or the flag is cleared.
                mIsInited = true;
            }
        }
    }
    
    private void initItemListener()
    {
        super.setOnClickItemListener(new OnClickItemListener()
        {
            public void onClickItem(Object parameterValue) 
            {
                if(mActivity != null)
                {
                    mActivity.hideMainControl(0);
                    if(mEffectValueMap != null)
                    {
                        // Example: "sepia" maps to 4, so resource becomes the sepia icon. "none"
                        // maps to 0, so resource stays -1.
                        Integer index = mEffectValueMap.get(parameterValue);
                        int resource = -1;
                        if(index > 0)
                        {
                            resource = EFFECT_IMAGE_RESOURCES[index];
                        }
                        // The cast holds because the values given to addOptionItem are the strings
                        // from EFFECT_VALUES.
                        mActivity.setColorEffect((String)parameterValue, resource);
                    }
                    
                    Log.d(TAG, "onClickItem" + parameterValue);
                }
            }
        });
    }
    
    public void updateEffectBtnImage(String effectValue)
    {
        if(effectValue != null && mActivity != null)
        {
            if(mEffectValueMap != null)
            {
                // Uses the same index-to-icon rule as the click listener: index 0 gives -1.
                Integer index = mEffectValueMap.get(effectValue);
                int resource = -1;
                if(index > 0)
                {
                    resource = EFFECT_IMAGE_RESOURCES[index];
                }
                // Sends the chosen icon to the holder's effect button.
                mActivity.getHolder().updateEffectBtnImage(resource);
            }
            
            // Clears the flag so the next initWithSupportedValues rebuilds the strip and reflects
            // the new selection.
            mIsInited = false;
        }
    }
}
