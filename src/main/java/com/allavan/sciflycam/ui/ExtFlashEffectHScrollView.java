/*
 * Shows three fixed external-flash effect choices in a horizontal option strip and passes a tapped
 * choice to the camera activity. The items always come from three parallel arrays. The selected
 * item is the value stored in camera preferences. A map from value to array index lets the click
 * listener and updateEffectBtnImage look up an icon, with -1 for a value not in the map. The
 * mIsInited flag stops the strip from being rebuilt until updateEffectBtnImage clears it or a
 * caller forces a rebuild.
 */
package com.allavan.sciflycam.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import com.allavan.sciflycam.base.CameraPreference;
import com.ralrinia.RealFlashCamera.CameraActivity;
import com.ralrinia.RealFlashCamera.R;

import java.util.HashMap;
import java.util.Map;

public class ExtFlashEffectHScrollView extends HScrollView
{
    private static final String TAG = "ExtFlashEffectHScrollView";
    /**
     * Parallel with both image arrays and with ext_flash_effect_text: the same index refers to the
     * same choice in each.
     */
    private static final String[] EXT_FLASH_EFFECT_VALUES = {"effect_indoor", "effect_outdoor", "effect_expert"};
    private static final int[] EXT_FLASH_EFFECT_IMAGE_RESOURCES = {R.drawable.ext_flash_effect_indoor, R.drawable.ext_flash_effect_outdoor, R.drawable.ext_flash_effect_expert};
    private static final int[] EXT_FLASH_EFFECT_IMAGE_PRESS_RESOURCES = {R.drawable.ext_flash_effect_indoor, R.drawable.ext_flash_effect_outdoor, R.drawable.ext_flash_effect_expert};
    private Map<String, Integer> mExtFlashEffectValueMap = null;
    private final String[] EXT_FLASH_EFFECT_TEXT = getResources().getStringArray(R.array.ext_flash_effect_text);
    private Boolean mIsInited = false;
    private CameraActivity mActivity = null;
    
    public ExtFlashEffectHScrollView(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
        mActivity = (CameraActivity)context;
        // Uses the same "Effect" key as the color-effect strip.
        mParameterKey = "Effect";
        mIsInited = false;
        mExtFlashEffectValueMap = new HashMap<String, Integer>();
        
        for(int i = 0; i < EXT_FLASH_EFFECT_VALUES.length; i++)
        {
            mExtFlashEffectValueMap.put(EXT_FLASH_EFFECT_VALUES[i], i);
        }
    }
    
    public void initWithSupportedValues(boolean needForceInit)
    {
        if(!mIsInited || needForceInit)
        {
            if(mActivity != null)
            {                
                initItemListener();
                super.removeViewFromContainer();

                // Reads the stored choice, passing "effect_indoor" as the default value.
                String currentValue = CameraPreference.getStringValue(
                        "CAMERA_PREFRENCES_MAIN",
                        CameraPreference.getExternalFlashEffectPreferenceKey(),
                        "effect_indoor");
                boolean isSelected = false;
                // Each of the three items is added in array order, so the strip always shows
                // indoor, outdoor and expert.
                for(int i = 0; i < EXT_FLASH_EFFECT_VALUES.length; i++)
                {
                    // Matching ignores case. Exactly one item is selected when the stored value is
                    // one of the three; otherwise none is.
                    isSelected = currentValue.equalsIgnoreCase(EXT_FLASH_EFFECT_VALUES[i]);
                    super.addOptionItem(EXT_FLASH_EFFECT_IMAGE_RESOURCES[i],
                                        EXT_FLASH_EFFECT_IMAGE_PRESS_RESOURCES[i],
                                        EXT_FLASH_EFFECT_TEXT[i],
                                        EXT_FLASH_EFFECT_VALUES[i], isSelected);
                }
                
                // Stops repeated calls from rebuilding the strip until the flag is cleared or a
                // rebuild is forced.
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
                    if(mExtFlashEffectValueMap != null)
                    {
                        Integer index = mExtFlashEffectValueMap.get(parameterValue);
                        int resource = -1;
                        // Unlike the color-effect strip, index 0 (indoor) also gets its icon here.
                        // Only an unknown value leaves resource at -1.
                        if(index != null)
                        {
                            resource = EXT_FLASH_EFFECT_IMAGE_RESOURCES[index];
                        }
                        
                        // The cast holds because the item values are the strings from
                        // EXT_FLASH_EFFECT_VALUES.
                        mActivity.setExtFlashEffect((String)parameterValue, resource);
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
            if(mExtFlashEffectValueMap != null)
            {
                Integer index = mExtFlashEffectValueMap.get(effectValue);
                int resource = -1;
                if(index != null)
                {
                    resource = EXT_FLASH_EFFECT_IMAGE_RESOURCES[index];
                }
                // Example: "effect_expert" maps to 2, so the holder's button receives the expert
                // icon.
                mActivity.getHolder().updateEffectBtnImage(resource);
            }
            
            // Clears the flag so the next initWithSupportedValues rebuilds the strip with the new
            // stored selection.
            mIsInited = false;
        }
    }
}
