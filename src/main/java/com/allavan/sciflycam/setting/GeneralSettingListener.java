/*
 * Reacts to taps on the general settings list and to choices in the secondary option list that
 * some of those taps open. A row tap stores its position in mCurrentSettingIndex and reads the
 * row's "name" string id. Switch-style settings flip at once: the opposite boolean goes to
 * CameraPreference, the matching "true"/"false" text goes into the row's "attribute", and the
 * adapter is rebound so the check icon changes. Multi-choice settings instead fill the option list
 * and hide setting_scrollview. The option listener reads the remembered row to decide which
 * preference the chosen position sets, so it depends on a row tap having come first, and it always
 * asks the activity to refresh the list data afterwards.
 */
package com.allavan.sciflycam.setting;

import android.view.View;
import android.widget.AdapterView;

import com.allavan.sciflycam.base.CameraPreference;
import com.allavan.sciflycam.dialog.UserAlertDialog;
import com.allavan.sciflycam.utils.ImageTools;
import com.ralrinia.RealFlashCamera.R;

public class GeneralSettingListener implements AdapterView.OnItemClickListener {
  private CameraSettingActivity mSettingActivity;

  /**
   * Labels for the save-location options; index 0 is the default-folder entry and index 1 opens
   * the file manager, matching the position check in the option listener.
   */
  private final int[] list_imgload = { R.string.img_load_default, R.string.img_load_diy };

  /**
   * Labels for the volume-key options, in the order setKeyVolumeFunction maps back to stored
   * tokens: 0 becomes the none token, 1 the take-photo token.
   */
  private final int[] list_key_function = { R.string.img_key_close, R.string.img_key_shutter };

  /**
   * Position of the last tapped general row, -1 until the first tap; the option listener reads it
   * to know which setting a chosen option belongs to.
   */
  private int mCurrentSettingIndex = -1;

  public GeneralSettingListener(CameraSettingActivity settingActivity) {
    this.mSettingActivity = settingActivity;
  }

  /**
   * Returns the string resource id stored under "name" for the row at index, or -1 when the
   * activity, the list, the row or its name is null. App resource ids are positive, so -1 selects
   * no setting in either switch.
   */
  private int getClickedItemName(int index) {
    if (mSettingActivity == null) {
      return -1;
    }
    if (mSettingActivity.getGeneralListItems() == null) {
      return -1;
    }
    if (mSettingActivity.getGeneralListItems().get(index) == null) {
      return -1;
    }
    if (mSettingActivity.getGeneralListItems().get(index).get("name") == null) {
      return -1;
    }
    return (Integer) mSettingActivity.getGeneralListItems().get(index).get("name");
  }

  // Handles a choice made in the secondary option list for the current setting
  private AdapterView.OnItemClickListener mGeneralListItemClickListener = new AdapterView.OnItemClickListener() {

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      int name = getClickedItemName(mCurrentSettingIndex);
      switch (name) {
        case R.string.img_load:
          // Position 0 is the default entry, whose label setSaveLocation turns into the default
          // folder path; any other position hands the choice to the file manager instead of
          // storing a label.
          if (position == 0) {
            setSaveLocation(mSettingActivity.intToString(list_imgload[position]));
          } else {
            mSettingActivity.startLoadFileManager();
          }
          break;
        case R.string.img_preview:
          setPictureStaticTime(position);
          break;
        case R.string.img_key:
          // The position indexes the same two-entry array that filled the option list, so the
          // label passed here is the one the user saw.
          setKeyVolumeFunction(mSettingActivity.intToString(list_key_function[position]));
          break;
      }
      // Runs for every choice, including one whose remembered row matched no case.
      mSettingActivity.refreshListData();
    }
  };

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // A fresh holder is made on each tap to register the option listener; most toggles rebind
    // through the activity's own holder, while expert mode uses this one.
    final CameraSettingHolder holder = new CameraSettingHolder(mSettingActivity);
    holder.registerUpdataSettingListener(mGeneralListItemClickListener);
    // Stored before any branch so that a later option choice can be matched to this row.
    mCurrentSettingIndex = position;
    int name = getClickedItemName(position);
    switch (name) {
      case R.string.img_nofocus:
        // With no stored value the default is true, so the first tap turns this option off. The
        // row text and the preference are always written to the same new value.
        if (CameraPreference.getBooleanValue("CAMERA_PREFRENCES_ADV", CameraPreference
                .getTakeWithNoFocusPreferenceKey(), true)) {
          mSettingActivity.getGeneralListItems().get(position).put("attribute", "false");
          CameraPreference.setBooleanValue("CAMERA_PREFRENCES_ADV", CameraPreference
                  .getTakeWithNoFocusPreferenceKey(), false);

        } else {
          mSettingActivity.getGeneralListItems().get(position).put("attribute", "true");
          CameraPreference.setBooleanValue("CAMERA_PREFRENCES_ADV", CameraPreference
                  .getTakeWithNoFocusPreferenceKey(), true);
        }
        // Reassigning the adapter and notifying redraws the rows so MyAdapter shows the new check
        // icon.
        mSettingActivity.getCameraSettingHolder().generalsetting.setAdapter(mSettingActivity.generaladapter);
        mSettingActivity.generaladapter.notifyDataSetChanged();
        break;
      case R.string.img_load:
        // Shows the two save-location labels in the option list and hides the main scroll view;
        // the choice itself is handled by the option listener.
        mSettingActivity.getCameraSettingHolder().updatasetting.setList(mSettingActivity
            .intToString(list_imgload));
        mSettingActivity.getCameraSettingHolder().setting_scrollview.setVisibility(View.GONE);
        break;
      case R.string.img_reset:
        // Settings are only reset from the positive button; the dialog is made non-cancelable and
        // the negative button gets no callback.
        UserAlertDialog mSettingPopupDialog = new UserAlertDialog(mSettingActivity);
        mSettingPopupDialog.setCancelable(false);
        mSettingPopupDialog.setPositiveButton(new UserAlertDialog.UserAlertDialogCallBack() {
          @Override
          public void onClick() {
            mSettingActivity.initSettingData();
          }
        });
        mSettingPopupDialog.setNegativeButton(null);
        mSettingPopupDialog.setDialogTitle(R.string.attention).setDialogMessage(
            R.string.dialog_reset_description);
        mSettingPopupDialog.show();
        break;
      case R.string.img_preview:
        mSettingActivity.getCameraSettingHolder().updatasetting.setList(mSettingActivity
            .getPictureStaticTimeList());
        mSettingActivity.getCameraSettingHolder().setting_scrollview.setVisibility(View.GONE);
        break;
      case R.string.colour_temperature_preview:
        if (CameraPreference.getBooleanValue("CAMERA_PREFRENCES_ADV", CameraPreference
                .getColourTemperaturePreferenceKey(),
            CameraPreference.COLOUR_TEMPERATURE_DEFAULT_VALUE)) {
          mSettingActivity.getGeneralListItems().get(position).put("attribute", "false");
          CameraPreference.setBooleanValue("CAMERA_PREFRENCES_ADV", CameraPreference
                  .getColourTemperaturePreferenceKey(), false);
        } else {
          mSettingActivity.getGeneralListItems().get(position).put("attribute", "true");
          CameraPreference.setBooleanValue("CAMERA_PREFRENCES_ADV", CameraPreference
                  .getColourTemperaturePreferenceKey(), true);
        }
        // Any tap on this row clears the first-use flag, whichever way the value flips.
        CameraPreference.setBooleanValue("CAMERA_PREFRENCES_ADV", CameraPreference
                .getFirstUseColourTemperaturePreferenceKey(), false);
        mSettingActivity.getCameraSettingHolder().generalsetting.setAdapter(
            mSettingActivity.generaladapter);

        mSettingActivity.generaladapter.notifyDataSetChanged();
        break;
      case R.string.time_watermark:
        // Same flip as the other switches; both branches rebind the adapter and notify.
        if (CameraPreference.getBooleanValue("CAMERA_PREFRENCES_ADV", CameraPreference
                .getDateWatermarkPreferenceKey(),
            CameraPreference.DATE_WATERMARK_DEFAULT_VALUE)) {
          mSettingActivity.getGeneralListItems().get(position).put("attribute", "false");
          CameraPreference.setBooleanValue("CAMERA_PREFRENCES_ADV", CameraPreference
                  .getDateWatermarkPreferenceKey(), false);
          mSettingActivity.getCameraSettingHolder().generalsetting.setAdapter(
              mSettingActivity.generaladapter);
          mSettingActivity.generaladapter.notifyDataSetChanged();
        } else {
          mSettingActivity.getGeneralListItems().get(position).put("attribute", "true");
          CameraPreference.setBooleanValue("CAMERA_PREFRENCES_ADV", CameraPreference
                  .getDateWatermarkPreferenceKey(), true);
          mSettingActivity.getCameraSettingHolder().generalsetting.setAdapter(
              mSettingActivity.generaladapter);
          mSettingActivity.generaladapter.notifyDataSetChanged();
        }
        break;
      case R.string.logo_watermark:
        if (CameraPreference.getBooleanValue("CAMERA_PREFRENCES_ADV", CameraPreference
                .getLogoWatermarkPreferenceKey(),
            CameraPreference.LOGO_WATERMARK_DEFAULT_VALUE)) {
          mSettingActivity.getGeneralListItems().get(position).put("attribute", "false");
          CameraPreference.setBooleanValue("CAMERA_PREFRENCES_ADV", CameraPreference
                  .getLogoWatermarkPreferenceKey(), false);
          mSettingActivity.getCameraSettingHolder().generalsetting.setAdapter(
              mSettingActivity.generaladapter);
          mSettingActivity.generaladapter.notifyDataSetChanged();
        } else {
          mSettingActivity.getGeneralListItems().get(position).put("attribute", "true");
          CameraPreference.setBooleanValue("CAMERA_PREFRENCES_ADV", CameraPreference
                  .getLogoWatermarkPreferenceKey(), true);
          mSettingActivity.getCameraSettingHolder().generalsetting.setAdapter(
              mSettingActivity.generaladapter);
          mSettingActivity.generaladapter.notifyDataSetChanged();
        }
        break;
      case R.string.img_key:
        mSettingActivity.getCameraSettingHolder().updatasetting.setList(mSettingActivity
            .intToString(list_key_function));
        mSettingActivity.getCameraSettingHolder().setting_scrollview.setVisibility(View.GONE);
        break;
      case R.string.expert_mode:
        // Turning expert mode off takes effect at once; turning it on waits for the user to
        // confirm the tip dialog.
        if (CameraPreference.getBooleanValue("CAMERA_PREFRENCES_ADV", CameraPreference
                .getExpertModePreferenceKey(), false)) {
          mSettingActivity.getGeneralListItems().get(position).put("attribute", "false");
          CameraPreference.setBooleanValue("CAMERA_PREFRENCES_ADV", CameraPreference
                  .getExpertModePreferenceKey(), false);
          holder.generalsetting.setAdapter(mSettingActivity.generaladapter);
          mSettingActivity.generaladapter.notifyDataSetChanged();
        } else {
          UserAlertDialog dialog = new UserAlertDialog(mSettingActivity);
          dialog.setCancelable(false);
          // The dialog's checkbox is tied to the expert-tip preference key and starts unchecked.
          dialog.setCheckBoxButton(CameraPreference.getExpertTipShowKey(), false);
          dialog.setDialogTitle(R.string.attention)
              .setDialogMessage(R.string.expert_tip_description);
          dialog.setPositiveButton(new UserAlertDialog.UserAlertDialogCallBack() {
            @Override
            public void onClick() {
              openExpertMode(holder);
            }
          });
          dialog.setNegativeButton(null);
          dialog.show();
        }
        break;
      default:
        break;
    }
  }

  /**
   * Stores the chosen folder. The default entry's localized label is replaced by
   * ImageTools.getDefaultFolder(), while any other string, such as a folder from the file manager,
   * is stored unchanged.
   */
  public void setSaveLocation(String location) {
    if (location != null && location.equals(mSettingActivity
        .intToString(R.string.img_load_default))) {
      location = ImageTools.getDefaultFolder();
    }
    CameraPreference.setStringValue("CAMERA_PREFRENCES_ADV",
        CameraPreference.getSaveLocationPreferenceKey(), location);
  }

  /**
   * Copies the value at position from the activity's picture_static_time array into the
   * preference. With three values, position 2 stores the third and position 3 changes nothing; a
   * null array also changes nothing.
   */
  private void setPictureStaticTime(int position) {
    int[] picture_static_time_list = mSettingActivity.picture_static_time;
    if (picture_static_time_list != null && picture_static_time_list.length > position) {
      CameraPreference.setIntValue("CAMERA_PREFRENCES_ADV", CameraPreference
              .getPictureStaticTimePreferenceKey(), picture_static_time_list[position]);
    }
  }

  /**
   * Maps the shown label back to a stored token by comparing it with the localized strings; a null
   * or unrecognised label stores the default constant.
   */
  private void setKeyVolumeFunction(String function) {
    if (function != null
        && function.equals(mSettingActivity.intToString(R.string.img_key_close))) {
      function = "volume_key_function_none";
    } else if (function != null
        && function.equals(mSettingActivity.intToString(R.string.img_key_shutter))) {
      function = "volume_key_function_take_photo";
    } else {
      function = CameraPreference.VOLUME_KEY_FUNCTION_DEFAULT_VAULE;
    }
    CameraPreference.setStringValue("CAMERA_PREFRENCES_ADV",
        CameraPreference.getVolumeKeysPreferenceKey(), function);
  }

  /**
   * Writes to row 4 rather than the tapped position, so the expert-mode row has to stay fifth in
   * the general list for its icon to change. It runs from the dialog's confirm button and then
   * rebinds like the immediate toggles.
   */
  protected void openExpertMode(CameraSettingHolder holder) {
    mSettingActivity.getGeneralListItems().get(4).put("attribute", "true");
    CameraPreference.setBooleanValue("CAMERA_PREFRENCES_ADV",
        CameraPreference.getExpertModePreferenceKey(), true);
    holder.generalsetting.setAdapter(mSettingActivity.generaladapter);
    mSettingActivity.generaladapter.notifyDataSetChanged();
  }

}
