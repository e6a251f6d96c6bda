/*
 * Shows the camera settings screen as two lists, general and camera, whose rows pair a string
 * resource id from CameraSettingHolder with display text read from the "CAMERA_PREFRENCES_ADV"
 * preferences. refreshListData reads each stored value and turns it into text. getlist drops rows
 * that do not apply, and each list's adapter is created or updated. Listener objects built in
 * initView call back into the public methods here to reset defaults, clear external flash data,
 * start calibration or pick a save folder. The external-flash flag decides which picture sizes and
 * rows are offered, and a USB detach turns it off. On destroy, the picture resolution is compared
 * with the one read at start, and a broadcast is sent if it changed.
 */
package com.allavan.sciflycam.setting;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.allavan.sciflycam.base.CameraPreference;
import com.allavan.sciflycam.calibration.CalibrationActivity;
import com.allavan.sciflycam.utils.ImageTools;
import com.allavan.sciflycam.utils.PhoneModel;
import com.allavan.sciflycam.utils.Tools;
import com.ralrinia.RealFlashCamera.R;
import com.talvevio.FlashManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CameraSettingActivity extends Activity {
	private final String TAG = "CameraSettingActivity";
	private CameraSettingHolder mHolder;
	/**
	 * Request code passed by startLoadFileManager and matched again in onActivityResult.
	 */
	public int FILE_RESULT_CODE = 1;

	public CameraSettingTitleListenr Titlelisten;
	public GeneralSettingListener GeneralSettingListen;
	public CameraSettingListener CameraSettinglisten;
	public MyAdapter generaladapter;
	public MyAdapter cameraadapter;
	public ArrayList<Map<String, Object>> mGeneralListItems;
	public ArrayList<Map<String, Object>> mCameraListItems;
	/**
	 * Resource ids for the camera rows, taken from the holder. Index i lines up with index i of
	 * the attribute array built in refreshListData.
	 */
	public int[] general_setting;
	public int[] camera_setting;
	/**
	 * Reloaded from resources on every refreshListData call. Index 0 is never shown as a number;
	 * it stands for the boost text.
	 */
	public int[] picture_static_time;

	private ArrayList<String> mSupportVideoSize = new ArrayList<String>();
	private ArrayList<String> mSupportPictureSize = new ArrayList<String>();
	private ArrayList<String> mSupportExtFlashPictureSize = new ArrayList<String>();
	private int mCameraId;
	/**
	 * Picks the list getSupportPictureSize returns and the default used by initSettingData. It
	 * also decides whether the logo watermark and colour temperature rows are listed. Set in
	 * initView and cleared by a USB detach or cleanFlash.
	 */
	private boolean mUseExtFlashPictureSize = false;
	/**
	 * Raised only when the picture resolution row reports a change; checkResolChanged does nothing
	 * while it is false.
	 */
	private boolean mNeedCheckPictureResol = false;

	/**
	 * Registered with CameraSettingListener in initView. Every type except img_pop is ignored.
	 */
	private CameraSettingListener.CameraListItemSettingChangedListener mSettingChangedListener = new CameraSettingListener.CameraListItemSettingChangedListener() {

		@Override
		public void onSettingChanged(int type) {
			switch (type) {
			case R.string.img_pop:
				mNeedCheckPictureResol = true;
				break;
			}
		}
	};

	/**
	 * Registered in onCreate and unregistered in onDestroy. Any USB device detach turns off
	 * external-flash mode and rebuilds the lists, so the flash-only rows disappear and the normal
	 * picture sizes apply.
	 */
	private BroadcastReceiver mEXTFlashStateBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {
				mUseExtFlashPictureSize = false;
				refreshListData();
			}
		}
	};

	public CameraSettingActivity() {
		super();
	}

	public CameraSettingHolder getCameraSettingHolder() {
		return mHolder;
	}

	public ArrayList<Map<String, Object>> getGeneralListItems() {
		return mGeneralListItems;
	}

	public ArrayList<Map<String, Object>> getCameraListItems() {
		return mCameraListItems;
	}

	/**
	 * Stays null until the end of the first onCreate. initView relies on that null to tell the
	 * first run apart from a re-run.
	 */
	private String mSavedPictureResol;

	private void getSavedPictrueResolWhenStart() {
		mSavedPictureResol = CameraPreference.getStringValue(
				"CAMERA_PREFRENCES_ADV",
				CameraPreference.getResolutionPreferenceKey(getCameraId()),
				CameraPreference.IMAGE_SCALE_DEFAULT);

	}

	/**
	 * Broadcasts only when the resolution row was touched and the stored value now differs from
	 * the opening value. Picking a size and then picking the original size again raises the flag,
	 * but the strings match, so nothing is sent.
	 */
	private void checkResolChanged() {
		if (mNeedCheckPictureResol) {
			if (mSavedPictureResol == null) {
				Log.e(TAG,
						"we miss the picture resolution which was saved when this activity start !");
			} else {
				String currentResolValue = CameraPreference.getStringValue(
						"CAMERA_PREFRENCES_ADV",
						CameraPreference
								.getResolutionPreferenceKey(getCameraId()),
						CameraPreference.IMAGE_SCALE_DEFAULT);
				if (!mSavedPictureResol.equals(currentResolValue)) {
					Intent broadCast = new Intent(
							"com.ralrinia.RealFlashCamera.CHANGE_RESOLUTION");
					sendBroadcast(broadCast);
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);

		// Must run before refreshListData, which reads mHolder, the id arrays and the
		// external-flash flag that initView sets.
		initView();

		refreshListData();

		registEXTFlashStateReceiver();
		// Read once, after the first refreshListData, so it holds the value the screen opened with
		// (onActivityResult re-runs onCreate).
		if (mSavedPictureResol == null) {
			getSavedPictrueResolWhenStart();
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Runs while the activity is finishing, so the comparison uses whatever the user stored
		// last.
		unregistEXTFlashStateReceiver();
		checkResolChanged();
	}

	private void initView() {
		mHolder = new CameraSettingHolder(this);
		general_setting = mHolder.general_setting;
		camera_setting = mHolder.camera_setting;
		Titlelisten = new CameraSettingTitleListenr(this);
		GeneralSettingListen = new GeneralSettingListener(this);
		CameraSettinglisten = new CameraSettingListener(this);

		CameraSettinglisten.registerSettingChangedListener(mSettingChangedListener);
		mHolder.registerCameraListener(CameraSettinglisten);
		mHolder.registerGeneralListener(GeneralSettingListen);
		mHolder.TitleOnClick(Titlelisten);

		// Defaults to camera 0 when the starting intent carries no id.
		mCameraId = getIntent().getIntExtra("Camera_id", 0);
		// A missing extra leaves these fields null; the getters and helpers below check for null
		// before use.
		mSupportVideoSize = getIntent().getStringArrayListExtra(
				"Video_size");
		mSupportPictureSize = getIntent().getStringArrayListExtra(
				"Picture_size");
		mSupportExtFlashPictureSize = getIntent().getStringArrayListExtra(
				"Extflash_picture_size");

		// External-flash mode depends only on whether the extra is present. An empty list still
		// turns it on. Only the first run reads it, so a re-run after a USB detach or a clean keeps
		// it off.
		if (null != mSupportExtFlashPictureSize && mSavedPictureResol == null) {
			mUseExtFlashPictureSize = true;
		}
	}

	/**
	 * Can be called at any time after initView, and is called again by initSettingData, cleanFlash
	 * and the USB receiver. Each call rebuilds both row lists from the current preferences.
	 */
	public void refreshListData() {
		picture_static_time = getResources().getIntArray(
				R.array.picture_static_time);

		String localPath = CameraPreference.getStringValue(
				"CAMERA_PREFRENCES_ADV",
				CameraPreference.getSaveLocationPreferenceKey(),
				"FlashCamera");
		// Both the literal default and the app's default folder are shown as the localized default
		// label instead of a path.
		if ("FlashCamera".equals(localPath)
				|| ImageTools.getDefaultFolder().equals(localPath)) {
			localPath = intToString(R.string.img_load_default);
		}

		// A stored 0 means no static time and shows the boost text; a stored 3 would show "3 s".
		int time = CameraPreference.getIntValue(
				"CAMERA_PREFRENCES_ADV",
				CameraPreference.getPictureStaticTimePreferenceKey(), 0);
		String staticTime = intToString(R.string.boost);
		if (time != 0) {
			staticTime = time + " s";
		}

		String isOpenColourTemperature;
		if (CameraPreference.getBooleanValue(
				"CAMERA_PREFRENCES_ADV",
				CameraPreference.getColourTemperaturePreferenceKey(),
				CameraPreference.COLOUR_TEMPERATURE_DEFAULT_VALUE)) {
			isOpenColourTemperature = "true";
		} else {
			isOpenColourTemperature = "false";
		}

		String volumeFunction = CameraPreference.getStringValue(
				"CAMERA_PREFRENCES_ADV",
				CameraPreference.getVolumeKeysPreferenceKey(),
				CameraPreference.VOLUME_KEY_FUNCTION_DEFAULT_VAULE);
		if ("volume_key_function_none".equals(volumeFunction)) {
			volumeFunction = intToString(R.string.img_key_close);
		}

		else if ("volume_key_function_take_photo".equals(volumeFunction)) {
			volumeFunction = intToString(R.string.img_key_shutter);
		} else {
			volumeFunction = intToString(R.string.img_key_shutter);
		}

		String isAllowNoFocus;
		if (CameraPreference.getBooleanValue(
				"CAMERA_PREFRENCES_ADV",
				CameraPreference.getTakeWithNoFocusPreferenceKey(), true)) {
			isAllowNoFocus = "true";
		} else {
			isAllowNoFocus = "false";
		}

		String isDateWaterMarkOpen;
		if (CameraPreference.getBooleanValue(
				"CAMERA_PREFRENCES_ADV",
				CameraPreference.getDateWatermarkPreferenceKey(),
				CameraPreference.DATE_WATERMARK_DEFAULT_VALUE)) {
			isDateWaterMarkOpen = "true";
		} else {
			isDateWaterMarkOpen = "false";
		}

		String isLogoWaterMarkOpen;
		if (CameraPreference.getBooleanValue(
				"CAMERA_PREFRENCES_ADV",
				CameraPreference.getLogoWatermarkPreferenceKey(),
				CameraPreference.LOGO_WATERMARK_DEFAULT_VALUE)) {
			isLogoWaterMarkOpen = "true";
		} else {
			isLogoWaterMarkOpen = "false";
		}

		String isExpertMode;
		if (CameraPreference.getBooleanValue(
				"CAMERA_PREFRENCES_ADV",
				CameraPreference.getExpertModePreferenceKey(), false)) {
			isExpertMode = "true";
		} else {
			isExpertMode = "false";
		}

		// getlist reads setting_att[i] for each index of general_setting, so the order here must
		// match that array. The final slot holds no text.
		String[] general_setting_att = { localPath, staticTime,
				isOpenColourTemperature, volumeFunction, isAllowNoFocus,
				isDateWaterMarkOpen, isLogoWaterMarkOpen, isExpertMode, null };

		String quality = CameraPreference.getStringValue(
				"CAMERA_PREFRENCES_ADV",
				CameraPreference.getQualityPreferenceKey(), "90");
		// Only "50", "20" and "90" get labels; any other stored value is shown as it is.
		if ("50".equals(quality)) {
			quality = intToString(R.string.img_qua_2m);
		} else if ("20".equals(quality)) {
			quality = intToString(R.string.img_qua_1m);

		} else if ("90".equals(quality)) {
			quality = intToString(R.string.img_qua_3m);

		}

		// Shown as the stored string, with no translation.
		String ResolutionValue = CameraPreference.getStringValue(
				"CAMERA_PREFRENCES_ADV",
				CameraPreference.getResolutionPreferenceKey(mCameraId),
				CameraPreference.IMAGE_SCALE_DEFAULT);

		// When nothing is stored, the default chosen by getDefaultVideoQuality is passed in and
		// then turned into a label.
		String videoQuality = getVideoQuality(CameraPreference.getStringValue(
				"CAMERA_PREFRENCES_ADV",
				CameraPreference.getVideoQualityPreferenceKey(mCameraId),
				getDefaultVideoQuality()));

		String line = CameraPreference.getStringValue(
				"CAMERA_PREFRENCES_ADV",
				CameraPreference.getShowGridPreferenceKey(),
				"preference_grid_none");
		// Any value other than none or 3x3 shows the gold label.
		if ("preference_grid_none".equals(line)) {
			line = intToString(R.string.close);
		} else if ("preference_grid_3x3".equals(line)) {
			line = intToString(R.string.Sudoku);
		} else {
			line = intToString(R.string.gold);
		}
		String Antibanding = CameraPreference.getStringValue(
				"CAMERA_PREFRENCES_ADV",
				CameraPreference.getAntibandingPreferenceKey(), "auto");
		// Values other than the four known ones are shown raw.
		if ("auto".equals(Antibanding)) {
			Antibanding = intToString(R.string.img_flashexp_auto);
		} else if ("50hz".equals(Antibanding)) {
			Antibanding = intToString(R.string.img_flashexp_50);
		} else if ("60hz".equals(Antibanding)) {
			Antibanding = intToString(R.string.img_flashexp_100);
		} else if ("off".equals(Antibanding)) {
			Antibanding = intToString(R.string.img_flashexp_pli);
		}

		String isOISMode;
		if (CameraPreference.getBooleanValue(
				"CAMERA_PREFRENCES_ADV",
				CameraPreference.getOISModePreferenceKey(), false)) {
			isOISMode = "true";
		} else {
			isOISMode = "false";
		}

		// Parallel to camera_setting, in the same way as the general array.
		String[] camera_setting_att = { quality, ResolutionValue, videoQuality,
				line, Antibanding, isOISMode, null };

		mGeneralListItems = getlist(general_setting, general_setting_att);

		// The adapter is built once and later refreshed in place; setAdapter and the height fix
		// run on both paths.
		if (generaladapter == null) {
			generaladapter = new MyAdapter(mHolder, this, mGeneralListItems);
		} else {
			generaladapter.updateShowList(mGeneralListItems);
		}
		mHolder.generalsetting.setAdapter(generaladapter);
		setListViewHeight(mHolder.generalsetting);

		mCameraListItems = getlist(camera_setting, camera_setting_att);

		if (cameraadapter == null) {
			cameraadapter = new MyAdapter(mHolder, this, mCameraListItems);
		} else {
			cameraadapter.updateShowList(mCameraListItems);
		}
		mHolder.camerasetting.setAdapter(cameraadapter);
		setListViewHeight(mHolder.camerasetting);
		// The scroll view is shown once both lists hold data.
		if (mHolder.setting_scrollview.getVisibility() != View.VISIBLE) {
			mHolder.setting_scrollview.setVisibility(View.VISIBLE);
		}
	}

	private void registEXTFlashStateReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		registerReceiver(mEXTFlashStateBroadcastReceiver, intentFilter);

	}

	private void unregistEXTFlashStateReceiver() {
		unregisterReceiver(mEXTFlashStateBroadcastReceiver);
	}

	/**
	 * A null value falls back to the first supported size, and the three known quality keys become
	 * labels. Other strings pass through unchanged. The result is null only when the input is null
	 * and no sizes were supplied.
	 */
	private String getVideoQuality(String currentQuality) {
		if (currentQuality == null) {
			if (mSupportVideoSize != null && mSupportVideoSize.size() > 0) {
				currentQuality = mSupportVideoSize.get(0);
			}
		}

		if (currentQuality != null) {
			if (currentQuality
					.equals("Quality_1080P")) {
				currentQuality = intToString(R.string.video_quality_1080p);
			} else if (currentQuality
					.equals("Quality_720P")) {
				currentQuality = intToString(R.string.video_quality_720p);
			} else if (currentQuality
					.equals("Quality_480P")) {
				currentQuality = intToString(R.string.video_quality_480p);
			}
		}
		return currentQuality;
	}

	/**
	 * Builds one map per row, with "name" holding the resource id and "attribute" holding the
	 * text. Video quality and expert mode are always skipped. OIS is skipped unless
	 * PhoneModel.isMT8(), and logo watermark and colour temperature are skipped outside
	 * external-flash mode. The attribute array must be at least as long as the id array.
	 */
	private ArrayList<Map<String, Object>> getlist(int[] setting_name,
			String[] setting_att) {
		ArrayList<Map<String, Object>> listItems = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < setting_name.length; i++) {
			if (setting_name[i] == R.string.img_videoqua
					|| setting_name[i] == R.string.expert_mode
					|| ((!PhoneModel.isMT8() && (setting_name[i] == R.string.ois_mode)))
					|| (!mUseExtFlashPictureSize && (setting_name[i] == R.string.logo_watermark))
					|| (!mUseExtFlashPictureSize && (setting_name[i] == R.string.colour_temperature_preview))) {
				continue;
			} else {
				Map<String, Object> listItem = new HashMap<String, Object>();
				listItem.put("name", setting_name[i]);
				listItem.put("attribute", setting_att[i]);
				listItems.add(listItem);
			}
		}
		return listItems;
	}

	public String[] intToString(int[] resIds) {

		String[] texts = new String[resIds.length];
		for (int i = 0; i < resIds.length; i++) {
			texts[i] = getString(resIds[i]);
		}
		return texts;
	}

	public String intToString(int resId) {
		return getString(resId);
	}

	/**
	 * Index 0, a negative index, an index past the end or an unloaded array all give the boost
	 * text. If the array held 5 at index 2, index 2 would give "5 s".
	 */
	public String getPictureStaticTime(int index) {
		String time = intToString(R.string.boost);
		if (picture_static_time != null && picture_static_time.length > index
				&& index > 0) {
			time = picture_static_time[index] + " s";
		}
		return time;
	}

	/**
	 * Writes a default for every setting, then redraws the lists. Exposure is written to the
	 * "CAMERA_PREFRENCES_MAIN" store; the others go to the advanced store.
	 */
	public void initSettingData() {
		CameraPreference.setStringValue("CAMERA_PREFRENCES_ADV",
				CameraPreference.getQualityPreferenceKey(), "90");

		// The default size is chosen from the external-flash size list when that mode is on, and
		// from the normal list otherwise.
		CameraPreference
				.setStringValue(
						"CAMERA_PREFRENCES_ADV",
						CameraPreference
								.getResolutionPreferenceKey(getCameraId()),
						mUseExtFlashPictureSize ? ImageTools
								.getDefaultPictureSizeString(mSupportExtFlashPictureSize)
								: ImageTools
										.getDefaultPictureSizeString(mSupportPictureSize));

		CameraPreference.setStringValue("CAMERA_PREFRENCES_ADV",
				CameraPreference.getSaveLocationPreferenceKey(),
				ImageTools.getDefaultFolder());

		CameraPreference.setStringValue(
				"CAMERA_PREFRENCES_ADV",
				CameraPreference.getVideoQualityPreferenceKey(mCameraId),
				getDefaultVideoQuality());
		CameraPreference.setStringValue("CAMERA_PREFRENCES_MAIN",
				CameraPreference.getExposurePreferenceKey(), "0");

		CameraPreference.setStringValue("CAMERA_PREFRENCES_ADV",
				CameraPreference.getShowGridPreferenceKey(),
				"preference_grid_none");
		CameraPreference.setIntValue("CAMERA_PREFRENCES_ADV",
				CameraPreference.getPictureStaticTimePreferenceKey(), 0);

		CameraPreference.setBooleanValue("CAMERA_PREFRENCES_ADV",
				CameraPreference.getColourTemperaturePreferenceKey(),
				CameraPreference.COLOUR_TEMPERATURE_DEFAULT_VALUE);

		CameraPreference.setStringValue("CAMERA_PREFRENCES_ADV",
				CameraPreference.getVolumeKeysPreferenceKey(),
				CameraPreference.VOLUME_KEY_FUNCTION_DEFAULT_VAULE);

		CameraPreference.setBooleanValue("CAMERA_PREFRENCES_ADV",
				CameraPreference.getTakeWithNoFocusPreferenceKey(), true);

		CameraPreference.setStringValue("CAMERA_PREFRENCES_ADV",
				CameraPreference.getAntibandingPreferenceKey(), "auto");

		CameraPreference.setBooleanValue("CAMERA_PREFRENCES_ADV",
				CameraPreference.getExpertModePreferenceKey(), false);

		CameraPreference.setBooleanValue("CAMERA_PREFRENCES_ADV",
				CameraPreference.getDateWatermarkPreferenceKey(),
				CameraPreference.DATE_WATERMARK_DEFAULT_VALUE);

		CameraPreference.setBooleanValue("CAMERA_PREFRENCES_ADV",
				CameraPreference.getLogoWatermarkPreferenceKey(),
				CameraPreference.LOGO_WATERMARK_DEFAULT_VALUE);

		CameraPreference.setBooleanValue("CAMERA_PREFRENCES_ADV",
				CameraPreference.getOISModePreferenceKey(), false);

		refreshListData();
	}

	public void cleanFlash() {
		// The success toast is shown only when FlashManager reports the flash open, but the
		// clean-up below runs either way.
		if (FlashManager.getInstance(CameraSettingActivity.this).isOpen()) {
			Toast.makeText(getApplicationContext(),
					R.string.clean_extflash_success, Toast.LENGTH_SHORT).show();
		}

		Tools.deleteDatabase(CameraSettingActivity.this, true);

		// The per-device keys are built from the currently stored model and manufacturer. They
		// must be computed before those two values are reset to "0" further down, or other keys
		// would be written.
		CameraPreference.setIntValue(
				"CAMERA_PREFRENCES_ADV",
				CameraPreference.getUserSelectionDevTimesKey(CameraPreference
						.getStringValue(
								"CAMERA_PREFRENCES_ADV",
								CameraPreference
										.getUserSelectionMobileModelKey(), "0"),
						CameraPreference.getStringValue(
								"CAMERA_PREFRENCES_ADV",
								CameraPreference
										.getUserSelectionManufacturerKey(), "0")),
				1);
		CameraPreference
				.setStringValue(
						"CAMERA_PREFRENCES_ADV",
						CameraPreference
								.getUserSelectionDevFilePathKey(
										CameraPreference
												.getStringValue(
														"CAMERA_PREFRENCES_ADV",
														CameraPreference
																.getUserSelectionMobileModelKey(),
														"0"),
										CameraPreference
												.getStringValue(
														"CAMERA_PREFRENCES_ADV",
														CameraPreference
																.getUserSelectionManufacturerKey(),
														"0")), "");
		CameraPreference.setStringValue("CAMERA_PREFRENCES_ADV",
				CameraPreference.getNeedReportUserSelectionDevKey(), "-1");
		CameraPreference.setStringValue("CAMERA_PREFRENCES_ADV",
				CameraPreference.getUserSelectionMobileModelKey(), "0");
		CameraPreference.setStringValue("CAMERA_PREFRENCES_ADV",
				CameraPreference.getUserSelectionManufacturerKey(), "0");
		CameraPreference.setBooleanValue(
				"CAMERA_PREFRENCES_MAIN",
				CameraPreference.getOpticalCommunicationKey(), false);

		CameraPreference.setBooleanValue(
				"CAMERA_PREFRENCES_ADV",
				CameraPreference.getExternalFlashMatchKey(), false);

		// Cleared before refreshListData so the flash-only rows are hidden in the rebuilt lists.
		mUseExtFlashPictureSize = false;

		refreshListData();

		// The extra tells receivers of the clean-flash action to drop their flash parameters.
		Intent intent = new Intent(FlashManager.ACTION_CLEAN_FLASH_PARA);
		intent.putExtra("com.ralrinia.RealFlashCamera.CLEAN_FLASH_PARA", true);
		sendBroadcast(intent);
	}

	/**
	 * Consumes every key press, so all key handling happens in onKeyUp.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return true;
	}

	/*
	 * 返回键响应
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// With the scroll view hidden, Back only shows it again and then falls through to the
		// default handling. Otherwise Back closes the screen and the event is consumed.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if (mHolder.setting_scrollview.getVisibility() == View.GONE) {
				mHolder.setting_scrollview.setVisibility(View.VISIBLE);
			} else {
				QuitSetting();
				return true;
			}
		}

		return super.onKeyUp(keyCode, event);
	}

	public void QuitSetting() {
		this.finish();
	}

	/**
	 * Produces the same labels as getPictureStaticTime, for every index. Returns null before the
	 * first refreshListData has loaded the array.
	 */
	public String[] getPictureStaticTimeList() {
		if (picture_static_time != null) {
			String[] ss = new String[picture_static_time.length];
			for (int i = 0; i < picture_static_time.length; i++) {
				if (i == 0) {
					ss[i] = intToString(R.string.boost);
				} else {
					ss[i] = picture_static_time[i] + " s";
				}
			}
			return ss;
		}
		return null;
	}

	/**
	 * Calibration is offered only in external-flash mode. It always reads the resolution stored
	 * for camera 0, whatever mCameraId holds, and passes a distance of 2 and a timing of 0.
	 */
	public void startCalibration() {
		if (mUseExtFlashPictureSize) {
			Intent intent = new Intent(this, CalibrationActivity.class);

			String ResolutionValue = CameraPreference.getStringValue(
					"CAMERA_PREFRENCES_ADV",
					CameraPreference.getResolutionPreferenceKey(0),
					CameraPreference.IMAGE_SCALE_DEFAULT);

			intent.putExtra(CalibrationActivity.DISTANCE_PARA, 2);
			intent.putExtra(CalibrationActivity.PIC_SIZE, ResolutionValue);
			intent.putExtra(CalibrationActivity.TIMING_PARA, 0);
			startActivity(intent);
		} else {
			Toast.makeText(getBaseContext(),
					R.string.calibration_tip_no_external_flash,
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Gives the list an explicit height so every row shows inside the enclosing scroll view. Each
	 * row is built and measured with an unspecified size, the heights are summed, and one divider
	 * is added between each pair of rows. For example, three rows of 60 px with 1 px dividers give
	 * 182.
	 */
	public void setListViewHeight(ListView listView) {

		ListAdapter listAdapter = listView.getAdapter();
		if (listAdapter == null) {
			return;
		}
		int totalHeight = 0;
		int len = listAdapter.getCount();
		for (int i = 0; i < len; i++) {
			View listItem = listAdapter.getView(i, null, listView);
			listItem.measure(0, 0);
			totalHeight += listItem.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params = listView
				.getLayoutParams();
		params.height = totalHeight
				+ listView.getDividerHeight() * (listAdapter.getCount() - 1);
		listView.setLayoutParams(params);
	}

	public void startLoadFileManager() {
		Intent intent = new Intent(this, LoadFileManager.class);
		startActivityForResult(intent, FILE_RESULT_CODE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only results carrying extras are used. The chosen "file" path is stored, and then
		// onCreate re-runs to rebuild the screen with the new location.
		if (FILE_RESULT_CODE == requestCode && data != null) {
			Bundle bundle = data.getExtras();
			if (bundle != null) {

				GeneralSettingListen.setSaveLocation(bundle
						.getString("file"));
				onCreate(null);
			}
		}
	}

	/**
	 * Prefers 480P, then 720P, then 1080P among the supported sizes. [1080P, 720P] gives 720P. A
	 * null list, an empty list or a list with none of the three gives 480P.
	 */
	private String getDefaultVideoQuality() {
		String videoQuality = "Quality_480P";
		if (mSupportVideoSize != null && mSupportVideoSize.size() > 0) {
			boolean has1080P = false;
			boolean has720P = false;
			boolean has480P = false;
			for (String videoSize : mSupportVideoSize) {
				if (videoSize.equals("Quality_1080P")) {
					has1080P = true;
					continue;
				}
				if (videoSize.equals("Quality_720P")) {
					has720P = true;
					continue;
				}
				if (videoSize.equals("Quality_480P")) {
					has480P = true;
					continue;
				}
			}
			videoQuality = has480P ? "Quality_480P"
					: has720P ? "Quality_720P"
							: has1080P ? "Quality_1080P"
									: "Quality_480P";
		}
		return videoQuality;
	}

	/**
	 * Returns display labels rather than keys, or an empty list when no sizes were supplied.
	 */
	public ArrayList<String> getSupportVideoQuality() {
		ArrayList<String> list = new ArrayList<String>();
		if (mSupportVideoSize != null) {
			for (int i = 0; i < mSupportVideoSize.size(); i++) {
				list.add(getVideoQuality(mSupportVideoSize.get(i)));
			}
			return list;
		}
		return list;
	}

	/**
	 * Follows the external-flash flag, so a USB detach switches the returned list.
	 */
	public ArrayList<String> getSupportPictureSize() {
		return mUseExtFlashPictureSize ? mSupportExtFlashPictureSize
				: mSupportPictureSize;
	}

	public ArrayList<String> getSupportVideoSize() {
		return mSupportVideoSize;
	}

	public int getCameraId() {
		return mCameraId;
	}
}
