/*
 * Draws an overlay of onboarding hints that advances one step per touch. The steps run from the
 * setting panel to flash, photograph, side, and finally the prompt panel together with its frame.
 * After the prompt it returns to the setting panel and asks the CameraActivity to hide the
 * overlay. init inflates the layout into this view and hides every panel except the setting one,
 * whose visibility is left as the layout defines it; resetVisiblityIndex forces the first step.
 * Touches change nothing until setCameraActivity supplies the activity. The getters hand out hint
 * texts and images so callers can fill them in.
 */
package com.allavan.sciflycam.guide;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralrinia.RealFlashCamera.CameraActivity;
import com.ralrinia.RealFlashCamera.R;

public class NewGuidelinesView extends RelativeLayout {
    public static final String TAG = "NewGuidelinesView";
    /**
     * In setShowType, HIDE maps to INVISIBLE and VISIBLE to VISIBLE, so the overlay keeps its
     * layout space in both states.
     */
    public enum GuideViewShowType{
        SHOW_TYPE_HIDE,
        SHOW_TYPE_VISIBLE
    }
    
    /**
     * Because inflate is given this view as the parent, the returned root is this view itself, and
     * the panels are found as its children.
     */
    private ViewGroup mRootView;
    
    private FrameLayout mNewGuideLayoutSetting;
    private TextView    mSettingText;
    private FrameLayout mNewGuideLayoutFlash;
    private TextView    mFlashText;
    private ImageView   mFlashImage;
    
    private FrameLayout mNewGuideLayoutPhotograph;
    private TextView    mPhotographText;
    private ImageView   mPhotographImage;
    
    private FrameLayout mNewGuideLayoutSide;
    private TextView    mSideText;
    
    private RelativeLayout    mNewGuideLayoutPrompt;
    private TextView    mPromptText;
    private FrameLayout mNewGuideFrameLayoutPrompt;
    
    private CameraActivity mCameraActivity;
    
    public NewGuidelinesView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public NewGuidelinesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NewGuidelinesView(Context context) {
        super(context);
        init();
    }

    private void init() {

        // Load the widget XML, and make a reference to the root view
        // for adding children
        Context context = getContext();

        // A null context stops init before inflation, leaving mRootView and every panel field
        // null.
        if (null == context) {
            Log.e(TAG, "Null context when initializing widget");
            return;
        }
        
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mRootView =  (ViewGroup) inflater.inflate(R.layout.new_guidelines_view, this);

        if (null == mRootView) {
            Log.e(TAG, "Error inflating the widget layout XML");
            return;
        }

        mNewGuideLayoutSetting = (FrameLayout) mRootView.findViewById(R.id.new_guidelins_setting_layout);
        mSettingText = (TextView) mRootView.findViewById(R.id.new_guidelins_setting_text);

        mNewGuideLayoutFlash = (FrameLayout) mRootView.findViewById(R.id.new_guidelins_flash_layout);
        mNewGuideLayoutFlash.setVisibility(View.INVISIBLE);
        mFlashText = (TextView) mRootView.findViewById(R.id.new_guidelins_flash_text);
        mFlashImage = (ImageView) mRootView.findViewById(R.id.new_guidelins_flash_image);
        
        mNewGuideLayoutPhotograph = (FrameLayout) mRootView.findViewById(R.id.new_guidelins_photograph_layout);
        mNewGuideLayoutPhotograph.setVisibility(View.INVISIBLE);
        mPhotographText = (TextView) mRootView.findViewById(R.id.new_guidelins_photograph_text);
        mPhotographImage = (ImageView) mRootView.findViewById(R.id.new_guidelins_photograph_image);
        
        mNewGuideLayoutSide = (FrameLayout) mRootView.findViewById(R.id.new_guidelins_side_layout);
        mNewGuideLayoutSide.setVisibility(View.INVISIBLE);
        mSideText = (TextView) mRootView.findViewById(R.id.new_guidelins_side_text);
        
        mNewGuideLayoutPrompt = (RelativeLayout) mRootView.findViewById(R.id.new_guidelins_prompt_layout);
        mNewGuideLayoutPrompt.setVisibility(View.INVISIBLE);
        mPromptText = (TextView) mRootView.findViewById(R.id.new_guidelins_prompt_text);
        
        mNewGuideFrameLayoutPrompt = (FrameLayout) mRootView.findViewById(R.id.new_guidelins_prompt_framelayout);
        mNewGuideFrameLayoutPrompt.setVisibility(View.INVISIBLE);
    }
    
    /**
     * The mRootView check makes the call do nothing when init stopped early, since the panel
     * fields would then still be null.
     */
    public void resetVisiblityIndex() {
        if (mRootView == null) {
            return;
        }
        mNewGuideLayoutSetting.setVisibility(View.VISIBLE);
        mNewGuideLayoutFlash.setVisibility(View.INVISIBLE);
        mNewGuideLayoutPhotograph.setVisibility(View.INVISIBLE);
        mNewGuideLayoutSide.setVisibility(View.INVISIBLE);
        mNewGuideLayoutPrompt.setVisibility(View.INVISIBLE);
        mNewGuideFrameLayoutPrompt.setVisibility(View.INVISIBLE);
    }
    
    public TextView getNewGuideSettingText() {
        return mSettingText;
    }
    
    public TextView getNewGuideFlashText() {
        return mFlashText;
    }
    
    public TextView getNewGuidePhotographText() {
        return mPhotographText;
    }
    
    public TextView getNewGuideSideText() {
        return mSideText;
    }
    
    public TextView getNewGuidePromptText() {
        return mPromptText;
    }
    
    public ImageView getNewGuidePhotographImageView() {
        return mPhotographImage;
    }
    
    public ImageView getNewGuideFlashImageView() {
        return mFlashImage;
    }
    
    public RelativeLayout getNewGuidePromptLayout() {
        return mNewGuideLayoutPrompt;
    }
    
    public void setCameraActivity(CameraActivity mActivity) {
        mCameraActivity = mActivity;
    }
    
    public void setShowType(GuideViewShowType showType) {
        if (showType == GuideViewShowType.SHOW_TYPE_HIDE) {
            setVisibility(View.INVISIBLE);
        } else {
            setVisibility(View.VISIBLE);
        }
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only ACTION_DOWN advances, so one tap moves exactly one step; the other actions are
        // received but change nothing.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            changeShowView();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {

        } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
            
        }
        // Returning true claims every gesture, so touches do not reach views beneath the overlay
        // while it is shown.
        return true;
    }
    
    public void changeShowView() {
        if (mCameraActivity == null) {
            return ;
        }
        // The branches test panels in step order and the first visible one wins, so at most one
        // step runs per call; if none of the five is visible, nothing changes.
        if (mNewGuideLayoutSetting.getVisibility() == View.VISIBLE) {
            mNewGuideLayoutSetting.setVisibility(View.INVISIBLE);
            mNewGuideLayoutFlash.setVisibility(View.VISIBLE);
        } else if (mNewGuideLayoutFlash.getVisibility() == View.VISIBLE) {
            mNewGuideLayoutFlash.setVisibility(View.INVISIBLE);
            // The photograph hint image is set just before that panel appears.
            mPhotographImage.setImageResource(R.drawable.btn_ring_camera_flash);
            mNewGuideLayoutPhotograph.setVisibility(View.VISIBLE);
        } else if (mNewGuideLayoutPhotograph.getVisibility() == View.VISIBLE) {
            mNewGuideLayoutPhotograph.setVisibility(View.INVISIBLE);
            mNewGuideLayoutSide.setVisibility(View.VISIBLE);
        } else if (mNewGuideLayoutSide.getVisibility() == View.VISIBLE) {
            mNewGuideLayoutSide.setVisibility(View.INVISIBLE);
            mNewGuideLayoutPrompt.setVisibility(View.VISIBLE);
            mNewGuideFrameLayoutPrompt.setVisibility(View.VISIBLE);
        } else if (mNewGuideLayoutPrompt.getVisibility() == View.VISIBLE) {
            mNewGuideLayoutPrompt.setVisibility(View.INVISIBLE);
            mNewGuideFrameLayoutPrompt.setVisibility(View.INVISIBLE);
            // The setting panel is made visible again before the overlay is hidden, so the next
            // showing starts at step one.
            mNewGuideLayoutSetting.setVisibility(View.VISIBLE);
            mCameraActivity.changeNewGuidelinesShowType(GuideViewShowType.SHOW_TYPE_HIDE);
        }
    }

}
