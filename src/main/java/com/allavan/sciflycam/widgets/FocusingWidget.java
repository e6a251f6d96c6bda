/*
 * Shows a row of focus mode buttons for the modes the preview supports and keeps a toggle button's
 * icon in step with the chosen mode. Options, imgageID, imgagePressID and TEXTS_PIN are parallel
 * tables sharing one index, and mFSValueMap turns a mode string into that index. WidgetBaseOpen
 * closes the other widgets and rebuilds the buttons through checkCapability. A button click marks
 * that button pressed and passes its mode string to the activity, and WidgetBaseClose restores the
 * unpressed toggle icon.
 */
package com.allavan.sciflycam.widgets;

import android.view.View;

import com.allavan.sciflycam.base.Preview;
import com.ralrinia.RealFlashCamera.CameraActivity;
import com.ralrinia.RealFlashCamera.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FocusingWidget extends WidgetBase implements View.OnClickListener, WidgetBase.WidgetBaseListener {

    private CameraCapabilities mCameraCapabilities;
    private WidgetOptionButton mBtnFW;
    private CameraActivity mCameraActivity;
    private List<String> supported_fws;
    private List<WidgetOptionButton> mBtnFWs;
    /**
     * Table indexes of the buttons currently shown, in the preview's order, reused by the help
     * dialog.
     */
    private List<Integer> mIndexs;
    private ItemTag itemTag;
    /**
     * Index of the selected mode; 0 is auto and uses the widget's own drawable on the toggle
     * instead of the auto table icon.
     */
    private int currentIndex;

    private int[] imgageID = {
            R.drawable.ic_widget_face_auto,
            R.drawable.ic_widget_face_continuous_picture,
            R.drawable.ic_widget_face_continuous_video,
            R.drawable.ic_widget_face_edof,
            R.drawable.ic_widget_face_fixed,
            R.drawable.ic_widget_face_infinity,
            R.drawable.ic_widget_face_macro};
    private int[] imgagePressID = {
            R.drawable.ic_widget_face_auto_p,
            R.drawable.ic_widget_face_continuous_picture_p,
            R.drawable.ic_widget_face_continuous_video_p,
            R.drawable.ic_widget_face_edof_p,
            R.drawable.ic_widget_face_fixed_p,
            R.drawable.ic_widget_face_infinity_p,
            R.drawable.ic_widget_face_macro_p};
    private String[] Options = {
            "focus_mode_auto",
            "focus_mode_continuous_picture",
            "focus_mode_continuous_video",
            "focus_mode_edof",
            "focus_mode_fixed",
            "focus_mode_infinity",
            "focus_mode_macro"};
    private int[] TEXTS_PIN = {
            R.string.face_auto,
            R.string.face_facial,
            R.string.face_autofocusing,
            R.string.face_focusing,
            R.string.face_scenery,
            R.string.face_infinite,
            R.string.face_macro
    };
    /**
     * Filled in the constructor so that, for example, "focus_mode_macro" maps to 6.
     */
    private Map<String, Integer> mFSValueMap = null;

    public FocusingWidget(CameraActivity mainActivity, CameraCapabilities mCameraCapabilities, String defaultValue) {
        super(mainActivity, R.drawable.widget_face, R.string.widget_fouse, true, true);

        this.mCameraCapabilities = mCameraCapabilities;
        this.mCameraActivity = mainActivity;
        mBtnFWs = new ArrayList<WidgetBase.WidgetOptionButton>();
        mFSValueMap = new HashMap<>();
        mIndexs = new ArrayList<Integer>();
        for (int i = 0; i < Options.length; i++) {
            mFSValueMap.put(Options[i], i);
        }
        // An empty default or the literal "auto" selects index 0; any other value is looked up
        // among the Options strings.
        if (defaultValue.length() == 0 || defaultValue.equalsIgnoreCase("auto")) {
            currentIndex = 0;
        } else {
            currentIndex = mFSValueMap.get(defaultValue);
        }
        if (currentIndex == 0) getToggleButton().setBackground(R.drawable.widget_face);
        else getToggleButton().setBackground(imgageID[currentIndex]);

        setWidgetBaseListener(this);

    }

    private void cleanView() {
        removeAllViewFromContainer();
        mBtnFWs.clear();
        mIndexs.clear();
    }

    /**
     * Runs on each open, so the button row reflects the preview's current support list.
     */
    private void checkCapability() {

        // Clears old buttons and indexes first; without this each open would append a second copy
        // of the row.
        cleanView();

        Preview preview = mCameraActivity.getPreview();
        supported_fws = preview.getSupportedFocusValues();
        if (supported_fws != null) {
            for (String fs : supported_fws) {
                Integer index = mFSValueMap.get(fs);
                // Mode strings not in Options get no button, so mIndexs and mBtnFWs hold only
                // known modes.
                if (index != null) {
                    // The button for the current mode starts with its pressed icon.
                    mBtnFW = new WidgetOptionButton(currentIndex == index ? imgagePressID[index] : imgageID[index], mCameraActivity);
                    mBtnFW.setOnClickListener(this);
                    mBtnFW.setTag(new ItemTag(fs, index));
                    mBtnFWs.add(mBtnFW);
                    addViewToContainer(mBtnFW);
                    mIndexs.add(index);
                }
            }
        }

        // Replaced on every rebuild so the help dialog lists exactly the modes shown in the row.
        setPinButtonClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                List<Integer> imgs = new ArrayList<Integer>();
                List<String> texts = new ArrayList<String>();
                for (int i : mIndexs) {
                    imgs.add(imgageID[i]);
                    texts.add(mCameraActivity.getString(TEXTS_PIN[i]));
                }
                String title = mCameraActivity.getString(R.string.face_title);
                WidgetHelp wh = new WidgetHelp();
                wh.viewDialog(mCameraActivity, title, imgs, texts);
            }
        });

    }

    /**
     * Puts every button back to its normal icon, using the index stored in its ItemTag.
     */
    public void resetAllImage() {
        for (WidgetOptionButton button : mBtnFWs) {
            button.setImageResource(imgageID[((ItemTag) button.getTag()).index]);
        }
    }

    @Override
    public void onClick(View v) {
        // Resets all icons before marking the clicked one, so only one button looks pressed.
        resetAllImage();
        itemTag = (ItemTag) v.getTag();
        currentIndex = itemTag.index;
        ((WidgetOptionButton) v).setImageResource(imgagePressID[currentIndex]);
        if (currentIndex == 0) getToggleButton().setBackground(R.drawable.widget_face_p);
        else getToggleButton().setBackground(imgagePressID[currentIndex]);
        mCameraActivity.setFocusMode(itemTag.option);
    }

    @Override
    public void WidgetBaseOpen() {


        //close other wedgits
        mCameraCapabilities.WidgetBaseCloseAll();
        // Rebuilt after closing the others, then the toggle is shown in its pressed state.
        checkCapability();

        if (currentIndex == 0)
            getToggleButton().setBackground(R.drawable.widget_face_p);
        else getToggleButton().setBackground(imgagePressID[currentIndex]);
    }

    @Override
    public void WidgetBaseClose() {

        close();
        if (currentIndex == 0)
            getToggleButton().setBackground(R.drawable.widget_face);
        else getToggleButton().setBackground(imgageID[currentIndex]);
    }

    /**
     * Forwards the rotation to the container only when one exists.
     */
    @Override
    public void notifyOrientationChanged(int orientation) {
        if (getWidgetContainer() != null) {
            getWidgetContainer().notifyOrientationChanged(orientation, false);
        }
    }

    @Override
    public int widgetSign() {
        return R.drawable.widget_face;
    }

}
