/*
 * Drives the app end to end under Robolectric. AppHost starts CameraActivity, with or without a
 * USB flash and a stored calibration. The popup's "more" entry then starts CameraSettingActivity
 * with the intent the camera screen built. Helpers click rows of the settings screen's general and
 * camera lists, read the open submenu's choices and the latest dialog, and return to the camera
 * screen. Each test checks what a change writes to CameraPreference, what the rows show, and what
 * reaches the camera's parameters or the broadcasts sent. Lifecycles are moved by hand in the
 * order of a real switch between the two screens.
 */
package com.allavan.sciflycam.setting;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.allavan.sciflycam.base.CameraPreference;
import com.allavan.sciflycam.database.ConfigData;
import com.allavan.sciflycam.database.DeviceDataManager;
import com.allavan.sciflycam.database.NewDBAdapter;
import com.allavan.sciflycam.ui.PopupWidgetSettingAdapter;
import com.allavan.sciflycam.utils.ImageTools;
import com.allavan.sciflycam.utils.PhoneModel;
import com.ralrinia.RealFlashCamera.CameraActivity;
import com.ralrinia.RealFlashCamera.R;
import com.ralrinia.stubs.AppHost;
import com.talvevio.FlashManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The settings screen's jobs, with CameraSettingActivity opened as the camera screen opens it. */
@RunWith(RobolectricTestRunner.class)
public class CameraSettingScreenTest {
	/**
	 * Names of the preference stores read and written through CameraPreference; most settings live
	 * in ADV, exposure in MAIN.
	 */
	private static final String ADV = "CAMERA_PREFRENCES_ADV";
	private static final String MAIN = "CAMERA_PREFRENCES_MAIN";
	/**
	 * The row labels for the two sizes the calibrated config stores as "1920x1080,1280x720"; with
	 * the flash and calibration in place the size submenu lists exactly these, in this order.
	 */
	private static final List<String> EXT_SIZES = Arrays.asList("1920 x 1080(16:9)", "1280 x 720(16:9)");
	private final Application app = RuntimeEnvironment.getApplication();
	private AppHost host;
	/**
	 * The controllers are kept so openSettings and leave can pause, stop, restart and destroy each
	 * screen themselves.
	 */
	private ActivityController<CameraActivity> cameraCtl;
	private CameraActivity camera;
	private ActivityController<CameraSettingActivity> ctl;
	private CameraSettingActivity settings;

	@After
	public void tearDown() {
		// The PhoneModel series is set to null again because oisShowsOnMt8PhonesAndToggles
		// overrides this static field.
		host.stop();
		ReflectionHelpers.setStaticField(PhoneModel.class, "mSeries", null);
	}

	/** Starts the app; with a calibrated flash config (two sizes), as calibration stores it, if calibrated. */
	private void launch(boolean usbFlash, boolean calibrated) throws Exception {
		// The calibration is stored before AppHost launches, so the camera screen already finds it
		// when it starts.
		if (calibrated) {
			ConfigData cal = new ConfigData();
			cal.setISO("0x64");
			cal.setResol("1920x1080,1280x720");
			cal.setShutter("0x012C");
			cal.setBrightness("110");
			new DeviceDataManager(app).InsetDataCAL(cal);
		}
		host = new AppHost(usbFlash);
		// External storage is given StatFs figures before launch, so storage queries made while
		// the app starts return these numbers.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 262144, 262144, 262144);
		cameraCtl = host.launch();
		camera = cameraCtl.get();
		shadowOf(camera).getNextStartedActivity(); // the guide of the first run
	}

	/** Clicks an entry of the camera screen's settings popup. */
	private void popup(int name) {
		camera.findViewById(R.id.setting_button).performClick();
		ListView list = (ListView) camera.findViewById(R.id.btn_setting_list);
		PopupWidgetSettingAdapter adapter = (PopupWidgetSettingAdapter) list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Popup rows map to string resources through getFlagPositions, so row i shows
			// getNames()[flag position of i]; resource ids are ints, so == compares them.
			if (adapter.getNames()[adapter.getFlagPositions().get(i)] == name) {
				list.performItemClick(null, i, i);
				return;
			}
		}
		// An entry not found fails the test here rather than clicking a wrong row.
		throw new AssertionError("no popup entry " + name);
	}

	/** The popup's "more" starts settings; the camera screen goes to the background. */
	private void openSettings() {
		popup(R.string.set_more);
		// The intent the camera screen started is reused, so settings gets the same extras, such
		// as the "Picture_size" list read in later tests.
		Intent intent = shadowOf(camera).getNextStartedActivity();
		// The camera screen is paused before settings is set up and stopped after it, the order
		// Android uses when one activity covers another.
		cameraCtl.pause();
		ctl = Robolectric.buildActivity(CameraSettingActivity.class, intent).setup();
		settings = ctl.get();
		cameraCtl.stop();
	}

	private void key(View target, int code) {
		// Both a down and an up event are sent through the root view, so whichever view handles
		// the key sees a full press.
		target.getRootView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		target.getRootView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
	}

	/** Back on settings until it finishes; the camera screen comes back. */
	private void leave() {
		key(settings.findViewById(R.id.setting_title_text), KeyEvent.KEYCODE_BACK);
		// Back must finish settings from the main lists; when a submenu is open, back only closes
		// the submenu (see the submenu test).
		assertTrue(settings.isFinishing());
		ctl.pause();
		// The camera screen is restarted and resumed before settings is stopped and destroyed,
		// matching a return to the earlier activity; the broadcast and camera checks in the tests
		// come after this.
		cameraCtl.restart().resume();
		ctl.stop().destroy();
		AppHost.settle(2);
	}

	private CameraSettingHolder holder() {
		return settings.getCameraSettingHolder();
	}

	private static int indexOf(List<Map<String, Object>> rows, int name) {
		for (int i = 0; i < rows.size(); i++) {
			// Each row is a map whose "name" holds a string resource id; equals boxes the int, so
			// the match is on the id, and -1 means the row is not in the list.
			if (rows.get(i).get("name").equals(name)) {
				return i;
			}
		}
		return -1;
	}

	/** A row's shown value; null when the row is hidden. */
	private String att(int name) {
		// The general list is searched first and the camera list after, so a row's value is found
		// whichever list holds it.
		int i = indexOf(settings.getGeneralListItems(), name);
		if (i >= 0) {
			return (String) settings.getGeneralListItems().get(i).get("attribute");
		}
		i = indexOf(settings.getCameraListItems(), name);
		return i < 0 ? null : (String) settings.getCameraListItems().get(i).get("attribute");
	}

	private boolean shown(int name) {
		return indexOf(settings.getGeneralListItems(), name) >= 0 || indexOf(settings.getCameraListItems(), name) >= 0;
	}

	private void click(int name) {
		int i = indexOf(settings.getGeneralListItems(), name);
		// The general list is used unless the row is missing there, in which case the camera list
		// and its index are used.
		ListView list = holder().generalsetting;
		if (i < 0) {
			i = indexOf(settings.getCameraListItems(), name);
			list = holder().camerasetting;
		}
		assertTrue("row " + name, i >= 0);
		list.performItemClick(null, i, i);
	}

	/** The choices the open submenu shows; the main lists are hidden meanwhile. */
	private List<String> submenu() {
		// An open submenu replaces the main lists, so the scroll view holding them must be GONE
		// before the choices are read.
		assertEquals(View.GONE, holder().setting_scrollview.getVisibility());
		ListAdapter adapter = holder().updatasetting.Updatalistview.getAdapter();
		List<String> choices = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Each submenu item is a map whose "att" entry is the label shown for that choice.
			choices.add((String) ((Map<?, ?>) adapter.getItem(i)).get("att"));
		}
		return choices;
	}

	private void choose(int position) {
		holder().updatasetting.Updatalistview.performItemClick(null, position, position);
	}

	private static Dialog dialog() {
		// Only the dialog opened last is checked, and it must still be showing.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	private int resolutionBroadcasts() {
		int n = 0;
		// The shadow keeps every broadcast sent since the test began, so the count adds up over
		// the whole test, not per visit to settings.
		for (Intent sent : shadowOf(app).getBroadcastIntents()) {
			n += "com.ralrinia.RealFlashCamera.CHANGE_RESOLUTION".equals(sent.getAction()) ? 1 : 0;
		}
		return n;
	}

	private String str(int id) {
		return app.getString(id);
	}

	/** The custom save location entry opens the folder picker for a result; the folder is picked there. */
	private void pickFolder(File folder) {
		click(R.string.img_load);
		// The save location submenu always has two choices: index 0 for the default folder and
		// index 1 for a custom folder.
		assertEquals(Arrays.asList(str(R.string.img_load_default), str(R.string.img_load_diy)), submenu());
		choose(1);
		// The custom choice starts LoadFileManager for a result instead of storing anything
		// itself.
		ShadowActivity.IntentForResult asked = shadowOf(settings).getNextStartedActivityForResult();
		assertEquals(LoadFileManager.class.getName(), asked.intent.getComponent().getClassName());
		LoadFileManager picker = Robolectric.buildActivity(LoadFileManager.class, asked.intent).setup().get();
		ListView folders = picker.getListView();
		// The picker starts at the storage root and lists folders there, so only a folder directly
		// under it can be clicked; any other folder leaves the root selected.
		for (int i = 0; i < folders.getAdapter().getCount(); i++) {
			if (folder.getAbsolutePath().equals(folders.getAdapter().getItem(i))) {
				folders.performItemClick(null, i, i);
			}
		}
		picker.findViewById(R.id.buttonConfirm).performClick();
		// The picker's result code and intent are handed back to settings as onActivityResult
		// would, which is where the picked folder gets stored.
		shadowOf(settings).receiveResult(asked.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
	}

	@Test
	public void saveLocationIsTheDefaultOrAFolderPickedAndTheNextPhotoLandsThere() throws Exception {
		// The folder is made before launch so the picker lists it at the storage root.
		File trips = new File(Environment.getExternalStorageDirectory(), "Trips");
		assertTrue(trips.mkdirs());
		launch(false, false);
		openSettings();
		assertEquals(str(R.string.img_load_default), att(R.string.img_load));
		click(R.string.img_pop);
		// Without a flash the sizes are the camera's own, so the 1280 x 720 entry is chosen by its
		// label.
		choose(submenu().indexOf("1280 x 720(16:9)"));

		pickFolder(trips);
		assertEquals(trips.getAbsolutePath(), ImageTools.getSaveLocation());
		assertEquals(trips.getAbsolutePath(), att(R.string.img_load));

		leave();
		// the size chosen before the folder is still told to the camera screen, and the camera takes it
		assertEquals(1, resolutionBroadcasts());
		assertEquals(1280, camera.getCamera().getParameters().getPictureSize().width);
		camera.findViewById(R.id.btn_shutter).performClick();
		AppHost.settle(2);
		// The shutter photo lands in the picked folder, which was empty before, so it now holds
		// exactly one file.
		assertEquals(1, trips.list().length);

		// the default entry stores the default folder
		openSettings();
		click(R.string.img_load);
		// Choice 0 is the default entry; storing it also closes the submenu, which the last
		// assertion checks.
		choose(0);
		assertEquals(ImageTools.getDefaultFolder(), ImageTools.getSaveLocation());
		assertEquals(str(R.string.img_load_default), att(R.string.img_load));
		assertEquals(View.VISIBLE, holder().setting_scrollview.getVisibility());
	}

	@Test
	public void reviewTimeVolumeKeysAndTheSwitches() throws Exception {
		launch(true, true);
		openSettings();
		// The submenu's first entry is the boost label and entry 2 shows times[2] with " s";
		// choosing it stores times[2] itself as an int.
		int[] times = app.getResources().getIntArray(R.array.picture_static_time);
		click(R.string.img_preview);
		assertEquals(str(R.string.boost), submenu().get(0));
		assertEquals(times[2] + " s", submenu().get(2));
		choose(2);
		assertEquals(times[2], CameraPreference.getIntValue(ADV, CameraPreference.getPictureStaticTimePreferenceKey(), -1));
		assertEquals(times[2] + " s", att(R.string.img_preview));

		// volume keys: no action leaves the keys to the system; take photo takes them
		KeyEvent volume = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
		// With the default key setting the camera screen consumes volume-up; once "none" is
		// stored, onKeyDown returns false, leaving the key to the system.
		assertTrue(camera.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, volume));
		click(R.string.img_key);
		assertEquals(Arrays.asList(str(R.string.img_key_close), str(R.string.img_key_shutter)), submenu());
		choose(0);
		assertEquals("volume_key_function_none", CameraPreference.getStringValue(ADV, CameraPreference.getVolumeKeysPreferenceKey(), null));
		assertEquals(str(R.string.img_key_close), att(R.string.img_key));
		assertFalse(camera.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, volume));

		// the switches (colour temperature and logo only with the flash's sizes) flip row and key together
		int[] rows = { R.string.colour_temperature_preview, R.string.img_nofocus, R.string.time_watermark, R.string.logo_watermark };
		String[] keys = { CameraPreference.getColourTemperaturePreferenceKey(), CameraPreference.getTakeWithNoFocusPreferenceKey(),
				CameraPreference.getDateWatermarkPreferenceKey(), CameraPreference.getLogoWatermarkPreferenceKey() };
		// Each switch starts at its default, and one click must flip both the row's "true"/"false"
		// text and the stored boolean.
		boolean[] defaults = { true, true, false, false };
		for (int i = 0; i < rows.length; i++) {
			assertEquals(String.valueOf(defaults[i]), att(rows[i]));
			click(rows[i]);
			assertEquals(String.valueOf(!defaults[i]), att(rows[i]));
			assertEquals(!defaults[i], CameraPreference.getBooleanValue(ADV, keys[i], defaults[i]));
		}
		// Switching colour temperature also clears its first-use flag.
		assertFalse(CameraPreference.getBooleanValue(ADV, CameraPreference.getFirstUseColourTemperaturePreferenceKey(), true));
		// After the loop no-focus is off, so one more click turns it back on.
		click(R.string.img_nofocus);
		assertTrue(CameraPreference.getBooleanValue(ADV, CameraPreference.getTakeWithNoFocusPreferenceKey(), false));
	}

	@Test
	public void resetAsksFirstThenRestoresTheDefaults() throws Exception {
		launch(true, true);
		openSettings();
		click(R.string.img_pop);
		assertEquals(EXT_SIZES, submenu());
		// Size 1 is 1280 x 720 and quality choice 0 stores "20", so reset has values to restore.
		choose(1);
		click(R.string.img_qua);
		choose(0);
		click(R.string.time_watermark);
		// Exposure is written straight into MAIN to check that reset also reaches that store.
		CameraPreference.setStringValue(MAIN, CameraPreference.getExposurePreferenceKey(), "2");

		click(R.string.img_reset);
		Dialog ask = dialog();
		assertEquals(str(R.string.dialog_reset_description), text(ask, R.id.setting_dialog_description));
		ask.findViewById(R.id.cancel).performClick();
		// Cancel must leave every stored value, such as quality "20", untouched.
		assertEquals("20", CameraPreference.getStringValue(ADV, CameraPreference.getQualityPreferenceKey(), null));

		click(R.string.img_reset);
		dialog().findViewById(R.id.sure).performClick();
		// After confirming, quality is "90", which the quality row shows as the 3m label.
		assertEquals("90", CameraPreference.getStringValue(ADV, CameraPreference.getQualityPreferenceKey(), null));
		// the default size is the first 16:9 one of the flash's sizes
		assertEquals(EXT_SIZES.get(0), CameraPreference.getStringValue(ADV, CameraPreference.getResolutionPreferenceKey(0), null));
		assertEquals(ImageTools.getDefaultFolder(), ImageTools.getSaveLocation());
		assertEquals("0", CameraPreference.getStringValue(MAIN, CameraPreference.getExposurePreferenceKey(), null));
		assertEquals("preference_grid_none", CameraPreference.getStringValue(ADV, CameraPreference.getShowGridPreferenceKey(), null));
		assertEquals("auto", CameraPreference.getStringValue(ADV, CameraPreference.getAntibandingPreferenceKey(), null));
		assertEquals(str(R.string.img_qua_3m), att(R.string.img_qua));
		assertEquals(EXT_SIZES.get(0), att(R.string.img_pop));
		assertEquals("false", att(R.string.time_watermark));
		assertEquals(str(R.string.boost), att(R.string.img_preview));
		assertEquals(str(R.string.img_key_shutter), att(R.string.img_key));
	}

	@Test
	public void qualityGridAndAntibandingReachTheCamera() throws Exception {
		// Launching without the flash or calibration, and without PhoneModel's series overridden,
		// leaves these three rows out.
		launch(false, false);
		openSettings();
		// no flash sizes, not an MT8: no colour temperature, logo or OIS rows
		assertFalse(shown(R.string.colour_temperature_preview) || shown(R.string.logo_watermark) || shown(R.string.ois_mode));
		click(R.string.img_qua);
		assertEquals(Arrays.asList(str(R.string.img_qua_1m), str(R.string.img_qua_2m), str(R.string.img_qua_3m)), submenu());
		// Quality choice 1 shows the 2m label and, once back on the camera screen, gives JPEG
		// quality 50.
		choose(1);
		assertEquals(str(R.string.img_qua_2m), att(R.string.img_qua));
		click(R.string.img_line);
		// Grid choice 2 stores the 3x3 key and shows the Sudoku label.
		choose(2);
		assertEquals("preference_grid_3x3", CameraPreference.getStringValue(ADV, CameraPreference.getShowGridPreferenceKey(), null));
		assertEquals(str(R.string.Sudoku), att(R.string.img_line));
		click(R.string.img_flashexp);
		assertEquals(4, submenu().size());
		// Of the four flash exposure choices, index 1 shows the 50 label and turns into camera
		// antibanding "50hz".
		choose(1);
		assertEquals(str(R.string.img_flashexp_50), att(R.string.img_flashexp));

		leave();
		assertEquals(50, camera.getCamera().getParameters().getJpegQuality());
		assertEquals("50hz", camera.getCamera().getParameters().getAntibanding());
	}

	@Test
	public void aResolutionChangeIsBroadcastOnLeavingAndTheOpticalFlashScreenAsksToApplyIt() throws Exception {
		// The optical lock is off and the flash match is on before launch, so the optical flash
		// setup can be reached from the popup.
		CameraPreference.setBooleanValue(ADV, CameraPreference.getOpticalCommunicationLockKey(), false);
		CameraPreference.setBooleanValue(ADV, CameraPreference.getExternalFlashMatchKey(), true);
		launch(false, true);
		// the optical flash is set up from the popup
		popup(R.string.set_communication);
		dialog().findViewById(R.id.sure).performClick();
		View setup = camera.findViewById(R.id.opsetup_btn);
		// Twice the small circle's radius is used for both x and y, giving a touch point that
		// AppHost then lets the setup button act on.
		int centre = app.getResources().getDimensionPixelSize(R.dimen.flash_setup_small_circle_radius) * 2;
		long now = SystemClock.uptimeMillis();
		setup.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, centre, centre, 0));
		AppHost.settle(10);
		// A second confirmation ends the setup, after which the camera screen reports external
		// flash mode.
		dialog().findViewById(R.id.sure).performClick();
		assertTrue(camera.isExtFlashMode());

		// the same size again: nothing is sent
		openSettings();
		click(R.string.img_pop);
		// Choosing the size already shown is not a change, so leaving sends no broadcast.
		choose(EXT_SIZES.indexOf(att(R.string.img_pop)));
		leave();
		assertEquals(0, resolutionBroadcasts());

		openSettings();
		click(R.string.img_pop);
		// With two sizes, 1 minus the current index picks the other one.
		String other = EXT_SIZES.get(1 - EXT_SIZES.indexOf(att(R.string.img_pop)));
		choose(EXT_SIZES.indexOf(other));
		assertEquals(other, att(R.string.img_pop));
		assertEquals(other, CameraPreference.getStringValue(ADV, CameraPreference.getResolutionPreferenceKey(0), null));
		leave();
		// The camera's picture size, turned into a label by ImageTools.getPictureSize, must match
		// the new choice.
		assertEquals(other, ImageTools.getPictureSize(camera.getCamera().getParameters().getPictureSize().width,
				camera.getCamera().getParameters().getPictureSize().height));
		assertEquals(1, resolutionBroadcasts());
		// Back on the camera screen in optical flash mode, the resolution change also brings up a
		// dialog about it.
		assertEquals(str(R.string.opflash_change_resolution), text(dialog(), R.id.setting_dialog_description));
	}

	@Test
	public void oisShowsOnMt8PhonesAndToggles() throws Exception {
		// Overriding PhoneModel's static series makes the OIS row appear; tearDown puts the field
		// back to null.
		ReflectionHelpers.setStaticField(PhoneModel.class, "mSeries", "HUAWEI MT8");
		launch(false, false);
		openSettings();
		assertEquals("false", att(R.string.ois_mode));
		click(R.string.ois_mode);
		assertEquals("true", att(R.string.ois_mode));
		assertTrue(CameraPreference.getBooleanValue(ADV, CameraPreference.getOISModePreferenceKey(), false));
		click(R.string.ois_mode);
		assertFalse(CameraPreference.getBooleanValue(ADV, CameraPreference.getOISModePreferenceKey(), true));
	}

	@Test
	public void cleaningTheFlashParametersClearsRowsAndSelectionAndRequeries() throws Exception {
		launch(true, true);
		Map<String, String> served = new LinkedHashMap<String, String>();
		served.put("ISO", "100");
		served.put("Resol", "3264x2448");
		served.put("Shutter", "0x012C");
		// The host's server now has a config for this device model, which the flash fetches after
		// its calibration is cleaned.
		host.server.data.putConfig(Build.MODEL, served);
		CameraPreference.setStringValue(ADV, CameraPreference.getUserSelectionMobileModelKey(), "ZX-1");
		CameraPreference.setStringValue(ADV, CameraPreference.getUserSelectionManufacturerKey(), "Zeta");
		// User selection data for model "ZX-1" of "Zeta" is stored so the test can check how
		// cleaning resets each key.
		CameraPreference.setIntValue(ADV, CameraPreference.getUserSelectionDevTimesKey("ZX-1", "Zeta"), 7);
		CameraPreference.setStringValue(ADV, CameraPreference.getUserSelectionDevFilePathKey("ZX-1", "Zeta"), "/x.xml");
		CameraPreference.setBooleanValue(ADV, CameraPreference.getExternalFlashMatchKey(), true);
		openSettings();
		assertTrue(shown(R.string.colour_temperature_preview));

		click(R.string.img_clean_extflash_parameter);
		assertEquals(str(R.string.dialog_clean_extflash_tip), text(dialog(), R.id.setting_dialog_title));
		dialog().findViewById(R.id.sure).performClick();
		assertEquals(str(R.string.clean_extflash_success), ShadowToast.getTextOfLatestToast());
		// Confirming deletes the stored calibration config and resets the selection keys: model
		// and manufacturer to "0", times to 1, file path to "", report flag to "-1", and flash
		// matching to false.
		assertNull(new NewDBAdapter(app).getConfigData(null, NewDBAdapter.SOURCE_CALIBRATION));
		assertEquals("0", CameraPreference.getStringValue(ADV, CameraPreference.getUserSelectionMobileModelKey(), null));
		assertEquals("0", CameraPreference.getStringValue(ADV, CameraPreference.getUserSelectionManufacturerKey(), null));
		assertEquals(1, CameraPreference.getIntValue(ADV, CameraPreference.getUserSelectionDevTimesKey("ZX-1", "Zeta"), -1));
		assertEquals("", CameraPreference.getStringValue(ADV, CameraPreference.getUserSelectionDevFilePathKey("ZX-1", "Zeta"), null));
		assertEquals("-1", CameraPreference.getStringValue(ADV, CameraPreference.getNeedReportUserSelectionDevKey(), null));
		assertFalse(CameraPreference.getBooleanValue(ADV, CameraPreference.getExternalFlashMatchKey(), true));
		// Without the calibration the flash's sizes are gone, and so is the colour temperature
		// row.
		assertFalse(shown(R.string.colour_temperature_preview));

		// the flash drops the calibration and asks again: the server's parameters come in
		FlashManager flash = FlashManager.getInstance(app);
		// The new query finishes some time after the dialog, so the test polls for up to 100
		// rounds of AppHost.settle(1) plus 20 ms until the server's only size shows up.
		for (int i = 0; i < 100 && !Arrays.equals(new String[] { "3264x2448" }, flash.getSupportResolution()); i++) {
			AppHost.settle(1);
			Thread.sleep(20);
		}
		assertArrayEquals(new String[] { "3264x2448" }, flash.getSupportResolution());
	}

	@Test
	public void submenusCloseWithTheTitleAndBackAndUsbDetachLeavesFlashMode() throws Exception {
		launch(true, true);
		openSettings();
		click(R.string.img_qua);
		assertEquals(3, submenu().size());
		// A click on the title text closes the open submenu and brings the main lists back.
		settings.findViewById(R.id.setting_title_text).performClick();
		assertEquals(View.VISIBLE, holder().setting_scrollview.getVisibility());
		click(R.string.img_pop);
		assertEquals(EXT_SIZES, submenu());
		// Back on an open submenu only closes it and does not finish settings.
		key(holder().updatasetting, KeyEvent.KEYCODE_BACK);
		assertEquals(View.VISIBLE, holder().setting_scrollview.getVisibility());
		assertFalse(settings.isFinishing());

		// the flash is pulled out: its rows go, and the sizes are the camera's
		host.flash.unplug(app);
		AppHost.settle(1);
		assertFalse(shown(R.string.colour_temperature_preview) || shown(R.string.logo_watermark));
		click(R.string.img_pop);
		// Without the flash the size choices are the camera's own, as sent in the intent's
		// "Picture_size" extra, which has more entries than the flash's two.
		assertEquals(settings.getIntent().getStringArrayListExtra("Picture_size"), submenu());
		assertTrue(submenu().size() > EXT_SIZES.size());
		settings.findViewById(R.id.setting_title_image).performClick();
		settings.findViewById(R.id.setting_title_image).performClick();
		// After two clicks on the title image the settings screen is finishing.
		assertTrue(settings.isFinishing());
	}

	@Test
	public void aFolderPickedAfterTheFlashIsPulledOutKeepsTheCamerasSizes() throws Exception {
		File trips = new File(Environment.getExternalStorageDirectory(), "Trips");
		assertTrue(trips.mkdirs());
		launch(true, true);
		openSettings();
		// The flash is unplugged before the folder is picked, so the result coming back from the
		// picker must not bring back the flash's rows or sizes.
		host.flash.unplug(app);
		AppHost.settle(1);
		pickFolder(trips);
		assertEquals(trips.getAbsolutePath(), att(R.string.img_load));
		assertFalse(shown(R.string.colour_temperature_preview) || shown(R.string.logo_watermark));
		click(R.string.img_pop);
		assertEquals(settings.getIntent().getStringArrayListExtra("Picture_size"), submenu());
	}
}
