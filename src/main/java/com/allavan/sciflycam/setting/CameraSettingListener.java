/*
 * Handles taps on the camera settings list and on the option list that a tap can open. A tap
 * records the row position, registers the inner option listener, and depending on the row's name
 * resource id fills the option list and hides the scroll view, shows a confirm dialog, or toggles
 * the optical stabilisation flag at once. When an option is then picked, the recorded row position
 * picks the setting to write, the option position picks the value, the value is saved in the
 * CAMERA_PREFRENCES_ADV preferences and the activity refreshes its list data. Only a resolution
 * change is reported to the registered CameraListItemSettingChangedListener.
 */
package com.allavan.sciflycam.setting;

import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.allavan.sciflycam.base.CameraPreference;
import com.allavan.sciflycam.dialog.UserAlertDialog;
import com.ralrinia.RealFlashCamera.R;

public class CameraSettingListener implements AdapterView.OnItemClickListener {

    private final String TAG = "CameraSettingListener";

    // registered listener interface for caller which can call back result according to user's click action
    public interface CameraListItemSettingChangedListener {
        /**
         * called if camera setting item changed due to user's action
         * @param cameraListViewItemId id of camera list view item
         */
        public void onSettingChanged(int cameraListViewItemId);
    }

    private CameraSettingActivity mSettingActivity = null;
    private CameraListItemSettingChangedListener mSettingChangedListener = null;

    private final int[] list_imgqua = new int[]{
            R.string.img_qua_1m,
            R.string.img_qua_2m,
            R.string.img_qua_3m
    };
    private final int[] img_sup_int = new int[]{
            R.string.close,
            R.string.gold,
            R.string.Sudoku
    };

    private final int[] img_flashexp_int = new int[]{
            R.string.img_flashexp_auto,
            R.string.img_flashexp_50,
            R.string.img_flashexp_100,
            R.string.img_flashexp_pli
    };

    /**
     * Position of the last tapped settings row; the option list listener reads it later to know
     * which setting its positions belong to. It stays -1 until the first tap.
     */
    private int mCurrentSettingIndex = -1;
    private UserAlertDialog mSettingPopupDialog = null;

    CameraSettingListener(CameraSettingActivity settingActivity) {
        mSettingActivity = settingActivity;
    }

    /**
     * Only the first non-null listener is kept; later calls, including one meant to replace it,
     * are ignored.
     */
    public void registerSettingChangedListener(CameraListItemSettingChangedListener listener) {
        if (mSettingChangedListener == null) {
            mSettingChangedListener = listener;
        }
    }

    /**
     * Returns the row's "name" entry, a string resource id, or -1 when the activity, the list, the
     * row or the name is null. Since -1 matches no case label, callers fall to their default
     * branch and do nothing.
     */
    private int getClickedItemName(int index) {
        if (mSettingActivity == null) {
            return -1;
        } else if (mSettingActivity.getCameraListItems() == null) {
            return -1;
        } else if (mSettingActivity.getCameraListItems().get(index) == null) {
            return -1;
        } else if (mSettingActivity.getCameraListItems().get(index).get("name") == null) {
            return -1;
        } else {
            return (int)(mSettingActivity.getCameraListItems().get(index).get("name"));
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        mCurrentSettingIndex = position;
        // Registered on every tap, before the switch, so the option list always reports to this
        // class even if the holder was rebuilt.
        mSettingActivity.getCameraSettingHolder().registerUpdataSettingListener(mCameraListItemClickListener);
        switch (getClickedItemName(position)) {
        case R.string.img_qua:
            mSettingActivity.getCameraSettingHolder().updatasetting.setList(mSettingActivity.intToString(list_imgqua));
            mSettingActivity.getCameraSettingHolder().setting_scrollview.setVisibility(View.GONE);
            break;
        case R.string.img_pop:
            mSettingActivity.getCameraSettingHolder().updatasetting.setList(mSettingActivity.getSupportPictureSize());
            mSettingActivity.getCameraSettingHolder().setting_scrollview.setVisibility(View.GONE);
            break;
        case R.string.img_videoqua:
            mSettingActivity.getCameraSettingHolder().updatasetting.setList(mSettingActivity.getSupportVideoQuality());
            mSettingActivity.getCameraSettingHolder().setting_scrollview.setVisibility(View.GONE);
            break;
        case R.string.img_line:
            mSettingActivity.getCameraSettingHolder().updatasetting.setList(mSettingActivity.intToString(img_sup_int));
            mSettingActivity.getCameraSettingHolder().setting_scrollview.setVisibility(View.GONE);
            break;
        case R.string.img_flashexp:
            mSettingActivity.getCameraSettingHolder().setting_scrollview.setVisibility(View.GONE);
            mSettingActivity.getCameraSettingHolder().updatasetting.setList(mSettingActivity.intToString(img_flashexp_int));
            break;
        // This row opens no option list: the dialog cannot be dismissed by back or outside touch,
        // and only the positive button calls cleanFlash.
        case R.string.img_clean_extflash_parameter:
            mSettingPopupDialog = new UserAlertDialog(mSettingActivity);
            mSettingPopupDialog.setPositiveButton(new UserAlertDialog.UserAlertDialogCallBack() {
                @Override
                public void onClick() {
                    mSettingActivity.cleanFlash();
                }
            }).setNegativeButton(null)
                    .setDialogTitle(R.string.dialog_clean_extflash_tip)
                    .setDialogMessage(R.string.dialog_clean_extflash_description);
            mSettingPopupDialog.setCancelable(false);
            mSettingPopupDialog.show();
            break;
        case R.string.ois_mode:
            clickOISMode();
            break;
        default:
            break;
        }

    }

    /**
     * The option position must index the same list that onItemClick passed to setList, in the same
     * order; for example, with image quality open, position 2 reads list_imgqua[2], the 3M label.
     * After any pick, including an unmatched one, refreshListData runs so the rows show the new
     * values.
     */
    private AdapterView.OnItemClickListener mCameraListItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            switch (getClickedItemName(mCurrentSettingIndex)) {
                case R.string.img_qua:
                    setImageQuality(mSettingActivity.intToString(list_imgqua[position]));
                    break;
                case R.string.img_pop:
                    setImageResolution(mSettingActivity.getSupportPictureSize().get(position));
                    break;
                case R.string.img_videoqua:
                    // The list shown came from getSupportVideoQuality, but the stored value is
                    // read from getSupportVideoSize at the same position, so both lists must have
                    // the same length and order.
                    setVideoQuality(mSettingActivity.getSupportVideoSize().get(position));
                    break;
                case R.string.img_line:
                    setPreviewLine(img_sup_int[position]);
                    break;
                case R.string.img_flashexp:
                    setAntibanding(mSettingActivity.intToString(img_flashexp_int[position]));
                    break;
                default:
                    break;
            }
            mSettingActivity.refreshListData();
        }
    };

    /**
     * Turns the shown label back into a stored quality number by comparing it with each resource
     * string: the 1M label becomes "20", 2M "50", 3M "90". A label matching none is stored
     * unchanged; a null label stores nothing.
     */
    private void setImageQuality(String tempString) {
        if (tempString == null) {
            return;
        }
        if (tempString.equals(mSettingActivity.intToString(R.string.img_qua_2m))) {
            tempString = "50";
        } else if (tempString.equals(mSettingActivity.intToString(R.string.img_qua_1m))) {
            tempString = "20";
        } else if (tempString.equals(mSettingActivity.intToString(R.string.img_qua_3m))) {
            tempString = "90";
        }
        CameraPreference.setStringValue(
                "CAMERA_PREFRENCES_ADV",
                CameraPreference.getQualityPreferenceKey(),
                tempString);
    }

    /**
     * Reads the resolution stored for the current camera id, using IMAGE_SCALE_DEFAULT when none
     * is saved, and writes and notifies only if the new value differs, so picking the current size
     * again does nothing. The notified id is that of the row still recorded in
     * mCurrentSettingIndex.
     */
    private void setImageResolution(final String tempString1) {
        if (mSettingActivity == null) {
            Log.e(TAG, "can't get current camera id because of null mSettingActivity");
            return;
        }
        String currentResolValue = CameraPreference.getStringValue(
                "CAMERA_PREFRENCES_ADV",
                CameraPreference.getResolutionPreferenceKey(mSettingActivity.getCameraId()),
                CameraPreference.IMAGE_SCALE_DEFAULT);
        if (!currentResolValue.equals(tempString1)) {
            CameraPreference.setStringValue(
                    "CAMERA_PREFRENCES_ADV",
                    CameraPreference.getResolutionPreferenceKey(mSettingActivity.getCameraId()),
                    tempString1);
            if (mSettingChangedListener != null) {
                mSettingChangedListener.onSettingChanged(getClickedItemName(mCurrentSettingIndex));
            }
        }
    }

    private void setVideoQuality(final String tempString1) {
        CameraPreference.setStringValue(
                "CAMERA_PREFRENCES_ADV",
                CameraPreference.getVideoQualityPreferenceKey(mSettingActivity.getCameraId()),
                tempString1);
    }

    /**
     * Takes the resource id itself rather than its text; any id other than Sudoku or gold, close
     * included, stores "preference_grid_none".
     */
    private void setPreviewLine(int tempInt) {
        String tempString1 = "preference_grid_none";

        switch (tempInt) {
        case R.string.Sudoku:
            tempString1 = "preference_grid_3x3";
            break;
        case R.string.gold:
            tempString1 = "preference_grid_gold";
            break;
        case R.string.close:
        default:
            break;
        }
        CameraPreference.setStringValue(
                                    "CAMERA_PREFRENCES_ADV",
                                    CameraPreference.getShowGridPreferenceKey(),
                                    tempString1);
    }

    /**
     * Maps the four shown labels to the stored antibanding values by string comparison; a label
     * matching none is stored as the label text, and null stores nothing.
     */
    private void setAntibanding(String tempString) {
        if (tempString == null) {
            return;
        }
        if (tempString.equals(mSettingActivity.intToString(R.string.img_flashexp_auto))) {
            tempString = "auto";
        } else if (tempString.equals(mSettingActivity.intToString(R.string.img_flashexp_50))) {
            tempString = "50hz";
        } else if (tempString.equals(mSettingActivity.intToString(R.string.img_flashexp_100))) {
            tempString = "60hz";
        } else if (tempString.equals(mSettingActivity.intToString(R.string.img_flashexp_pli))) {
            tempString = "off";
        }
        CameraPreference.setStringValue(
                "CAMERA_PREFRENCES_ADV",
                CameraPreference.getAntibandingPreferenceKey(),
                tempString);
    }

    /**
     * Toggles the stored boolean, which defaults to false, and writes the new state into the row's
     * "attribute" entry as the text "true" or "false". Resetting the adapter and notifying it
     * redraws the row at once, since no option list is shown and refreshListData is not called
     * here.
     */
    private void clickOISMode() {
        if (CameraPreference.getBooleanValue(
                "CAMERA_PREFRENCES_ADV", CameraPreference.getOISModePreferenceKey(), false)) {
            mSettingActivity.getCameraListItems().get(mCurrentSettingIndex).put("attribute", "false");
            CameraPreference.setBooleanValue(
                    "CAMERA_PREFRENCES_ADV", CameraPreference.getOISModePreferenceKey(), false);
        } else {
            mSettingActivity.getCameraListItems().get(mCurrentSettingIndex).put("attribute", "true");
            CameraPreference.setBooleanValue(
                    "CAMERA_PREFRENCES_ADV", CameraPreference.getOISModePreferenceKey(), true);
        }
        mSettingActivity.getCameraSettingHolder().camerasetting.setAdapter(mSettingActivity.cameraadapter);
        mSettingActivity.cameraadapter.notifyDataSetChanged();
    }
}
