/*
 * Sends clicks from the camera screen's main buttons, by view id, to the matching CameraActivity
 * handler. It then records each handled click as a "main ui" / "button click" event through the
 * upload singleton, with the id name as the value. Unknown ids do nothing and send no event.
 */
package com.ralrinia.RealFlashCamera;

import android.view.View;

import com.allavan.sciflycam.utils.SciflycamUpload;

public class CameraListener implements View.OnClickListener,View.OnLongClickListener{
    private CameraActivity mActivity;
    public CameraListener(CameraActivity cameraActivity){
        mActivity = cameraActivity ;
    }

    @Override
    public void onClick(View v) {
    	String value = "";
        switch(v.getId()){
        case R.id.btn_slide_Side:
            mActivity.clickSlideButton();
            value = "btn_slide_Side";
            break ;
            
        case R.id.expert_button:
            mActivity.clickExpertButton();
            value  = "expert_button";
        	break;

        case R.id.photo_button:
            mActivity.clickPhotoButton();
            value  = "photo_button";
            break ;
            
        case R.id.describe_button:
           mActivity.clickDescribeButton();
           value  = "describe_button";
           break ;
           
        case R.id.strobe_button:
            mActivity.clickFlashButton();
            value  = "strobe_button";
            break ;
            
        case R.id.reverse_button:
            mActivity.clickReverseButton();
            value  = "reverse_button";
            break ;
            
        case R.id.setting_button:
            mActivity.clickSettingButton();
            value  = "setting_button";
            break ;
            
        default:break ;
        }

        // value stays empty for unmatched ids, so this check skips the upload; every value that is
        // set is longer than one character.
        if(value.length() > 1){
        	String sub = "main ui";
        	String verb = "button click";
        	SciflycamUpload upload = SciflycamUpload.getInstance(mActivity.getApplicationContext());
        	upload.setupEvent(sub, verb, value);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        switch(v.getId()){
        case R.id.strobe_button :
            mActivity.longClickFlashButton();
            break ;
        default:break ;
        
        }
        // Returns true for every view, so each long click counts as consumed and the platform does
        // not follow it with a normal click, even for views with no handler here.
        return true ;
    }
}
