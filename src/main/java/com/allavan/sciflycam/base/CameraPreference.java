/*
 * Static helpers read and write typed values in a private SharedPreferences file of the
 * application, chosen by name on each call. Other helpers build the key strings for camera
 * settings, external flash calibration, one-time tips, device choice and test values. Callers pair
 * a file name with a key getter and a default. Writes go through apply(), so the new value is
 * readable at once and reaches disk in the background.
 */
package com.allavan.sciflycam.base;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralrinia.RealFlashCamera.CameraApplication;

/**
 * The app's settings, kept in two SharedPreferences files named by the callers:
 * "CAMERA_PREFRENCES_ADV" persists, "CAMERA_PREFRENCES_MAIN" is cleared when the camera screen is
 * destroyed. Every key getter returns its own key; a parameterised key includes its argument.
 */
public class CameraPreference {

	/**
	 * Boolean defaults for the watermark and colour temperature keys below.
	 */
	public static final boolean DATE_WATERMARK_DEFAULT_VALUE = false;
	public static final boolean LOGO_WATERMARK_DEFAULT_VALUE = false;
	public static final boolean COLOUR_TEMPERATURE_DEFAULT_VALUE = true;
	public static final boolean FIRST_USE_CT_DEFAULT_VALUE = true;
	/** Placeholder until the preview stores the real "W x H(r:r)" size of the open camera. */
	public static final String IMAGE_SCALE_DEFAULT = "4:3";
	public static final String VOLUME_KEY_FUNCTION_DEFAULT_VAULE = "volume_key_function_take_photo";
	/**
	 * Burst counts are stored as strings under the burst mode key; Preview parses them and turns
	 * anything unreadable or below one into a single shot.
	 */
	public static final String DefaultBurstMode1 = "1";
	public static final String DefaultBurstMode3 = "3";
	public static final String DefaultBurstMode5 = "5";
	public static final String DefaultBurstMode10 = "10";

	/**
	 * Resolves the file through CameraApplication on every call instead of caching it. The
	 * platform keeps one SharedPreferences object per name in a process, so all callers see the
	 * same values.
	 */
	private static SharedPreferences getPreferences(String file) {
		return CameraApplication.getInstance().getSharedPreferences(file, Context.MODE_PRIVATE);
	}

	/**
	 * Returns defValue only when the key is absent. A key that holds a value of another type makes
	 * SharedPreferences throw ClassCastException.
	 */
	public static boolean getBooleanValue(String file, String key, boolean defValue) {
		return getPreferences(file).getBoolean(key, defValue);
	}

	public static void setBooleanValue(String file, String key, boolean value) {
		// apply() changes the in-memory value immediately and writes it to disk later, and it does
		// not report a failed write.
		getPreferences(file).edit().putBoolean(key, value).apply();
	}

	/**
	 * A key's writer and reader must agree on its type. For example, Preview reads the picture
	 * review time as an int but reads quality, burst and timer as strings.
	 */
	public static int getIntValue(String file, String key, int defValue) {
		return getPreferences(file).getInt(key, defValue);
	}

	public static void setIntValue(String file, String key, int value) {
		getPreferences(file).edit().putInt(key, value).apply();
	}

	public static String getStringValue(String file, String key, String defValue) {
		return getPreferences(file).getString(key, defValue);
	}

	public static void setStringValue(String file, String key, String value) {
		getPreferences(file).edit().putString(key, value).apply();
	}

	/**
	 * True even when the stored value equals the default, so this tells a saved choice apart from
	 * an unset one.
	 */
	public static boolean contains(String file, String key) {
		return getPreferences(file).contains(key);
	}

	public static void clearPreferences(String file) {
		// Removes every key in that file, whichever screen wrote it.
		getPreferences(file).edit().clear().apply();
	}

	// camera / capture
	public static String getResolutionPreferenceKey(int cameraId) { return "pref_resolution_" + cameraId; }
	public static String getVideoQualityPreferenceKey(int cameraId) { return "pref_video_quality_" + cameraId; }
	public static String getFlashPreferenceKey(int cameraId) { return "pref_flash_" + cameraId; }
	public static String getQualityPreferenceKey() { return "pref_quality"; }
	public static String getBurstModePreferenceKey() { return "pref_burst_mode"; }
	public static String getDelayTimerPreferenceKey() { return "pref_delay_timer"; }
	public static String getMuteSoundPreferenceKey() { return "pref_mute_sound"; }
	public static String getFaceDetectionPreferenceKey() { return "pref_face_detection"; }
	public static String getISOPreferenceKey() { return "pref_iso"; }
	public static String getWhiteBalancePreferenceKey() { return "pref_white_balance"; }
	public static String getExposurePreferenceKey() { return "pref_exposure"; }
	public static String getColorEffectPreferenceKey() { return "pref_color_effect"; }
	public static String getSceneModePreferenceKey() { return "pref_scene_mode"; }
	public static String getStampPreferenceKey() { return "pref_stamp"; }
	public static String getLocationPreferenceKey() { return "pref_location"; }
	public static String getShowGridPreferenceKey() { return "pref_show_grid"; }
	public static String getAntibandingPreferenceKey() { return "pref_antibanding"; }
	public static String getPictureStaticTimePreferenceKey() { return "pref_picture_static_time"; }
	public static String getTakeWithNoFocusPreferenceKey() { return "pref_take_with_no_focus"; }
	public static String getOISModePreferenceKey() { return "pref_ois_mode"; }
	public static String getSaveLocationPreferenceKey() { return "pref_save_location"; }
	public static String getVolumeKeysPreferenceKey() { return "pref_volume_keys"; }
	public static String getShowWhenLockedPreferenceKey() { return "pref_show_when_locked"; }

	// post-processing
	public static String getColourTemperaturePreferenceKey() { return "pref_colour_temperature"; }
	public static String getFirstUseColourTemperaturePreferenceKey() { return "pref_first_use_colour_temperature"; }
	public static String getDateWatermarkPreferenceKey() { return "pref_date_watermark"; }
	public static String getLogoWatermarkPreferenceKey() { return "pref_logo_watermark"; }

	// external / optical flash
	public static String getExternalFlashPowerKey(int flashDevType) { return "pref_ext_flash_power_" + flashDevType; }
	public static String getExternalFlashAdjustKey(String resolution) { return "pref_ext_flash_adjust_" + resolution; }
	public static String getAdjustTimingNumPreferenceKey(String resolution) { return "pref_adjust_timing_num_" + resolution; }
	public static String getAdjustTimingMaxPreferenceKey(String resolution) { return "pref_adjust_timing_max_" + resolution; }
	public static String getAdjustTimingMaxNumPreferenceKey(String resolution) { return "pref_adjust_timing_max_num_" + resolution; }
	public static String getAdjustTimingNeedUploadPreferenceKey() { return "pref_adjust_timing_need_upload"; }
	public static String getExternalFlashEffectPreferenceKey() { return "pref_ext_flash_effect"; }
	public static String getExternalFlashMatchKey() { return "pref_ext_flash_match"; }
	public static String getExternalFlashNewGuideKey() { return "pref_ext_flash_new_guide"; }
	public static String getOpticalCommunicationKey() { return "pref_optical_communication"; }
	public static String getOpticalCommunicationEnableKey() { return "pref_optical_communication_enable"; }
	public static String getOpticalCommunicationLockKey() { return "pref_optical_communication_lock"; }
	public static String getUseFlashTimePreferenceKey() { return "pref_use_flash_time"; }
	public static String getFirstUseFlashTimePreferenceKey() { return "pref_first_use_flash_time"; }
	public static String getExpertModePreferenceKey() { return "pref_expert_mode"; }

	// "do not show again" tips
	public static String getOPFlashCloseTipShowKey() { return "tip_op_flash_close"; }
	public static String getOPFlashBeginSetupTipShowKey() { return "tip_op_flash_begin_setup"; }
	public static String getNOFlashTooCloseTipShowKey() { return "tip_no_flash_too_close"; }
	public static String getExpertTipShowKey() { return "tip_expert"; }
	public static String getUserSelectTipShowKey() { return "tip_user_select"; }

	// device selection / upload / misc
	public static String getUserSelectionMobileModelKey() { return "pref_user_selection_model"; }
	public static String getUserSelectionManufacturerKey() { return "pref_user_selection_manufacturer"; }
	/**
	 * Manufacturer comes first in the key even though model is the first parameter: model "m" and
	 * manufacturer "k" give pref_user_selection_times_k_m.
	 */
	public static String getUserSelectionDevTimesKey(String model, String manufacturer) {
		return "pref_user_selection_times_" + manufacturer + "_" + model;
	}
	public static String getUserSelectionDevFilePathKey(String model, String manufacturer) {
		return "pref_user_selection_file_" + manufacturer + "_" + model;
	}
	public static String getNeedReportUserSelectionDevKey() { return "pref_need_report_user_selection"; }
	public static String getUserPermissonKey() { return "pref_user_permission"; }
	public static String getBBNumberPreferenceKey() { return "pref_bb_number"; }
	public static String getRunCountKey() { return "pref_run_count"; }

	// test values (TimingTestInputDialog)
	public static String getTestTimingInputPreferenceKey() { return "test_timing_input"; }
	public static String getTestPreviewYInputPreferenceKey() { return "test_preview_y_input"; }
	public static String getTestBrightnessInputPreferenceKey() { return "test_brightness_input"; }
	public static String getTestSharpnessInputPreferenceKey() { return "test_sharpness_input"; }
	public static String getTestSaturationInputPreferenceKey() { return "test_saturation_input"; }
	public static String getTestContrastInputPreferenceKey() { return "test_contrast_input"; }
}
