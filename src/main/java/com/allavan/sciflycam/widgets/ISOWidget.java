/*
 * Shows a row of ISO buttons for the values the activity reports as supported and keeps a toggle
 * button's icon in step with the chosen value. getIsoIndex maps an ISO string to an index shared
 * by Options, imgageID and imgagePressID, and a string it cannot match gets no button.
 * WidgetBaseOpen closes other widgets and rebuilds the row, and a click marks its button pressed
 * and passes the reported string to setISO. updateUI lets outside code move the toggle icon when
 * the ISO changes elsewhere, and the last orientation is kept so the help dialog can be rotated to
 * match.
 */
package com.allavan.sciflycam.widgets;

import android.view.View;

import com.ralrinia.RealFlashCamera.CameraActivity;
import com.ralrinia.RealFlashCamera.R;

import java.util.ArrayList;
import java.util.List;

public class ISOWidget extends WidgetBase implements View.OnClickListener, WidgetBase.WidgetBaseListener {

    private CameraCapabilities mCameraCapabilities;
    private WidgetOptionButton mBtnISO;
    private CameraActivity mCameraActivity;
    private List<WidgetOptionButton> mBtnISOList;
    private ItemTag itemTag;
    /**
     * 0 means auto; otherwise an index into the three tables.
     */
    private int currentIndex = 0;
    private List<String> supported_isos;
    private WidgetHelp mWidgetHelp;

    private int[] imgageID = {
            R.drawable.ic_widget_iso_auto,
            R.drawable.ic_widget_iso_num_50,
            R.drawable.ic_widget_iso_num_100,
            R.drawable.ic_widget_iso_num_200,
            R.drawable.ic_widget_iso_num_400,
            R.drawable.ic_widget_iso_num_800,
            R.drawable.ic_widget_iso_num_1600,
            R.drawable.ic_widget_iso_num_3200
    };
    private int[] imgagePressID = {
            R.drawable.ic_widget_iso_auto_p,
            R.drawable.ic_widget_iso_num_50_p,
            R.drawable.ic_widget_iso_num_100_p,
            R.drawable.ic_widget_iso_num_200_p,
            R.drawable.ic_widget_iso_num_400_p,
            R.drawable.ic_widget_iso_num_800_p,
            R.drawable.ic_widget_iso_num_1600_p,
            R.drawable.ic_widget_iso_num_3200_p
    };
    private String[] Options = {
            "auto",
            "50", "100", "200", "400",
            "800", "1600", "3200"
    };
    /**
     * Last value passed to notifyOrientationChanged, read when the help dialog is first laid out.
     */
    private int currentOrientation = 0;

    public ISOWidget(CameraActivity mainActivity, CameraCapabilities mCameraCapabilities, String defaultValue) {
        super(mainActivity, R.drawable.widget_iso, R.string.widget_iso, true, true);
        this.mCameraCapabilities = mCameraCapabilities;
        this.mCameraActivity = mainActivity;
        if (defaultValue.length() == 0 || defaultValue.equalsIgnoreCase("auto")) {
            currentIndex = 0;
        } else {
            currentIndex = getIsoIndex(defaultValue);
        }
        if (currentIndex == 0) getToggleButton().setBackground(R.drawable.widget_iso);
        else getToggleButton().setBackground(imgageID[currentIndex]);

        mBtnISOList = new ArrayList<>();
        setWidgetBaseListener(this);
        // Registered once here, unlike the button row, because the dialog content does not depend
        // on the supported list.
        setPinButtonClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                List<Integer> imgs = new ArrayList<Integer>();
                List<String> texts = new ArrayList<String>();
                imgs.add(R.drawable.widget_iso);
                texts.add(mCameraActivity.getString(R.string.iso));
                String title = mCameraActivity.getString(R.string.iso_title);
                mWidgetHelp = new WidgetHelp();
                mWidgetHelp.viewDialog(mCameraActivity, title, imgs, texts);
                // Applies the last known orientation once the dialog is laid out, so it is
                // rotated at its real size.
                mWidgetHelp.rootView.post(new Runnable() {
                    @Override
                    public void run() {
                        mWidgetHelp.rotateDialog(currentOrientation);
                    }
                });
            }
        });
    }

    public void resetAllImage() {
        for (WidgetOptionButton button : mBtnISOList) {
            button.setImageResource(imgageID[((ItemTag) button.getTag()).index]);
        }

    }

    private void cleanView() {
        removeAllViewFromContainer();
        mBtnISOList.clear();
    }

    /**
     * Clears the previous row before adding buttons, so repeated opens do not duplicate it.
     */
    private void checkCapability() {
        cleanView();

        supported_isos = mCameraActivity.getSupportedISOs();
        if (supported_isos != null) {
            for (String iso : supported_isos) {
                int index = getIsoIndex(iso);
                if (index > -1) {
                    // The view id is set to the drawable id, which differs for each table entry.
                    mBtnISO = new WidgetOptionButton(currentIndex == index ? imgagePressID[index] : imgageID[index], mCameraActivity);
                    mBtnISO.setId(imgageID[index]);
                    mBtnISO.setOnClickListener(this);
                    mBtnISO.setTag(new ItemTag(iso, index));
                    mBtnISOList.add(mBtnISO);
                    addViewToContainer(mBtnISO);
                }
            }
        }

    }

    /**
     * Substring matching accepts decorated strings such as "ISO400", which gives 4; the first
     * Options entry found inside the string wins, checked from "auto" upward.
     */
    public int getIsoIndex(String iso) {
        for (int i = 0; i < Options.length; i++) {
            if (iso.contains(Options[i])) {
                // "3200" also contains "200"
                if (i == 3 && iso.contains(Options[7])) {
                    i = 7;
                }
                // "1600" passes over 50, 100, 200, 400 and 800 without a match and returns 6.
                return i;
            }
        }

        // No entry was found inside the string; checkCapability skips such values.
        return -1;
    }

    @Override
    public void onClick(View v) {
        // Unmarks every button first so only the clicked one shows its pressed icon.
        resetAllImage();
        itemTag = (ItemTag) v.getTag();

        currentIndex = itemTag.index;

        ((WidgetOptionButton) v).setImageResource(imgagePressID[currentIndex]);
        if (currentIndex == 0) getToggleButton().setBackground(R.drawable.widget_iso_p);
        else getToggleButton().setBackground(imgagePressID[currentIndex]);

        // The string from the tag is passed as the activity reported it, not the Options entry.
        mCameraActivity.setISO(itemTag.option, true);
    }

    @Override
    public void WidgetBaseOpen() {


        //close other wedgits
        mCameraCapabilities.WidgetBaseCloseAll();
        checkCapability();

        if (currentIndex == 0)
            getToggleButton().setBackground(R.drawable.widget_iso_p);
        else getToggleButton().setBackground(imgagePressID[currentIndex]);
    }

    @Override
    public void WidgetBaseClose() {

        close();

        if (currentIndex == 0) getToggleButton().setBackground(R.drawable.widget_iso);
        else getToggleButton().setBackground(imgageID[currentIndex]);
    }

    @Override
    public void notifyOrientationChanged(int orientation) {
        // Saved even when no container exists, so a dialog opened later still uses it.
        currentOrientation = orientation;
        if (getWidgetContainer() != null) {
            getWidgetContainer().notifyOrientationChanged(orientation, false);
            // An already open help dialog follows the rotation too.
            if (mWidgetHelp != null) mWidgetHelp.rotateDialog(orientation);
        }
    }

    @Override
    public int widgetSign() {
        return R.drawable.widget_iso;
    }

    /**
     * Updates only currentIndex and the toggle icon; the button row picks up the change on its
     * next rebuild.
     */
    public void updateUI(String currentValue) {
        if (currentValue == null || currentValue.length() == 0 || currentValue.equalsIgnoreCase("auto")) {
            currentIndex = 0;
        } else {
            currentIndex = getIsoIndex(currentValue);
        }
        if (currentIndex == 0) getToggleButton().setBackground(R.drawable.widget_iso);
        else getToggleButton().setBackground(imgageID[currentIndex]);
    }
}
