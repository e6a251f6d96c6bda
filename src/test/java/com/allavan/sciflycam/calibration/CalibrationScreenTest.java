package com.allavan.sciflycam.calibration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.allavan.sciflycam.about.AboutUSActivity;
import com.allavan.sciflycam.base.CameraPreference;
import com.allavan.sciflycam.dialog.UserAlertDialog;
import com.allavan.sciflycam.ui.PopupWidgetSettingAdapter;
import com.allavan.sciflycam.utils.ImageTools;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ralrinia.RealFlashCamera.CameraActivity;
import com.ralrinia.RealFlashCamera.R;
import com.ralrinia.stubs.AppHost;
import com.ralrinia.stubs.camera.ShadowPhoneCamera;
import com.ralrinia.stubs.server.FeedbackService;
import com.talvevio.FlashManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Flash calibration, opened as About opens it: five taps on its logo with the USB flash unit connected. */
@RunWith(RobolectricTestRunner.class)
public class CalibrationScreenTest {
	private AppHost host;
	private ActivityController<CameraActivity> camera;
	private ActivityController<AboutUSActivity> about;
	private ActivityController<CalibrationActivity> controller;
	private CalibrationActivity cal;

	@After
	public void tearDown() {
		host.stop();
	}

	/** With the USB flash unit: the data server knows the phone's flash, with this timing (0: none yet). */
	private void open(String timing) throws Exception {
		open(true, timing);
	}

	/**
	 * The camera screen with the USB unit plugged in (set up for the phone) or else the optical
	 * flash (unlocked on an earlier run) switched on from the settings popup; then About.
	 */
	private void open(boolean usb, String timing) throws Exception {
		host = new AppHost(usb);
		freeSpace(100000);
		Map<String, String> c = new LinkedHashMap<>();
		c.put("ALS", "0x10"); c.put("ISO", "100"); c.put("Shutter", timing); c.put("Distance", "0x02");
		c.put("Resol", "640x480"); c.put("Brightness", "110"); c.put("ExposureTime", "0"); c.put("Tune", "0x00");
		c.put("LED", "0x02"); c.put("Charger", "0x0B"); c.put("Threshold", "0xC0"); c.put("Delta", "0x30");
		host.server.data.putConfig(Build.MODEL, c);
		// the user confirmed the phone's flash data on an earlier run
		CameraPreference.setBooleanValue("CAMERA_PREFRENCES_ADV", CameraPreference.getExternalFlashMatchKey(), true);
		CameraPreference.setBooleanValue("CAMERA_PREFRENCES_ADV", CameraPreference.getOpticalCommunicationLockKey(), usb);
		camera = host.launch();
		CameraActivity screen = camera.get();
		shadowOf(screen).getNextStartedActivity();
		if (usb) {
			// the flash connects and is set up for this phone
			waitFor(() -> host.flash.frames().contains("AA 0B 30 C0 02 00 00 00"), 10);
		} else {
			// the server's flash data for the phone has come
			waitFor(() -> FlashManager.getInstance(null).isSupportDevice(), 10);
			popup(screen, R.string.set_communication);
			click(shown(UserAlertDialog.class), R.id.sure);
		}
		popup(screen, R.string.img_us);
		camera.pause();
		about = Robolectric.buildActivity(AboutUSActivity.class, shadowOf(screen).getNextStartedActivity()).setup();
		camera.stop();
		startCalibration();
	}

	/** Taps this entry of the camera screen's settings popup. */
	private static void popup(CameraActivity screen, int name) {
		screen.findViewById(R.id.setting_button).performClick();
		ListView list = screen.findViewById(R.id.btn_setting_list);
		PopupWidgetSettingAdapter adapter = (PopupWidgetSettingAdapter) list.getAdapter();
		int row = 0;
		while (adapter.getNames()[adapter.getFlagPositions().get(row)] != name) {
			row++;
		}
		list.performItemClick(null, row, row);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Five taps on About's logo; the calibration it starts comes up over About. */
	private void startCalibration() {
		// an earlier run's uploads end first
		AppHost.awaitAppThreads();
		for (int i = 0; i < 5; i++) {
			about.get().findViewById(R.id.logo).performClick();
		}
		Intent intent = shadowOf(about.get()).getNextStartedActivity();
		about.pause();
		controller = Robolectric.buildActivity(CalibrationActivity.class, intent).setup();
		about.stop();
		cal = controller.get();
		// the parameter fetch that the screen starts on opening ends, with its toast
		AppHost.awaitAppThreads();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void waitFor(BooleanSupplier done, int seconds) throws InterruptedException {
		for (int i = 0; i < seconds * 50 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		}
		assertTrue(done.getAsBoolean());
	}

	/** The last dialog of this kind shown. */
	private static Dialog shown(Class<? extends Dialog> kind) {
		Dialog found = null;
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			found = kind.isInstance(d) ? d : found;
		}
		return found;
	}

	private static void click(Dialog d, int id) {
		d.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	private String text(int id) {
		return ((TextView) cal.findViewById(id)).getText().toString();
	}

	private static void type(Dialog d, int id, String s) {
		((EditText) d.findViewById(id)).append(s);
	}

	private boolean toast(int id) {
		return cal.getString(id).equals(ShadowToast.getTextOfLatestToast());
	}

	private String title() {
		return ((TextView) cal.findViewById(R.id.calibration_text)).getText().toString();
	}

	private void next() {
		cal.findViewById(R.id.next_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void battery(int level) {
		RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra("level", level).putExtra("scale", 100));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void freeSpace(int blocks) {
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), blocks, blocks, blocks);
	}

	/** Skips the user info and waits for the starting parameters. */
	private void skipUserInfo() throws InterruptedException {
		closeUserInfo(R.id.user_info_skip);
	}

	/** Closes the user info with this button and waits for the starting parameters that it fetches. */
	private void closeUserInfo(int button) throws InterruptedException {
		// not the opening fetch's toast
		ShadowToast.reset();
		click(shown(UserInfoInputDialog.class), button);
		waitFor(() -> toast(R.string.calibration_access_var_success), 10);
	}

	/** Battery and storage steps (from the battery step) to the start; the check begins. */
	private void startCheck() {
		battery(80);
		next();
		next();
		next();
	}

	/** The shutter commands the unit got after the camera screen's setup. */
	private List<String> shots() {
		List<String> frames = host.flash.frames();
		return new ArrayList<>(frames.subList(Math.max(0, frames.indexOf("D7 55 00 00 00 00 00 00")), frames.size()));
	}

	private static int pictures() {
		String[] files = ImageTools.getImageFolder().list();
		return files == null ? 0 : files.length;
	}

	/** The log upload (to the feedback server) whose text has this, or null. */
	private FeedbackService.Upload log(String text) {
		synchronized (host.server.feedback.uploads) {
			for (FeedbackService.Upload u : host.server.feedback.uploads) {
				if (u.fields.get("text").contains(text)) {
					return u;
				}
			}
		}
		return null;
	}

	@Test
	public void userInfoIsValidatedBeforeTheParametersAreFetched() throws Exception {
		open("0");
		Dialog info = shown(UserInfoInputDialog.class);
		type(info, R.id.user_info_email_edit, "me@mail");
		type(info, R.id.user_info_number_edit, "12345");
		click(info, R.id.user_info_ok);
		assertTrue(toast(R.string.dialog_user_info_email_error));
		type(info, R.id.user_info_email_edit, ".com");
		type(info, R.id.user_info_number_edit, "-6");
		click(info, R.id.user_info_ok);
		assertTrue(toast(R.string.dialog_user_info_number_error));
		assertTrue(info.isShowing());

		((EditText) info.findViewById(R.id.user_info_number_edit)).getText().delete(5, 7);
		click(info, R.id.user_info_ok);
		assertFalse(info.isShowing());
		assertEquals(cal.getString(R.string.calibration_access_var), text(shown(UpLoadDialog.class), R.id.content_text));
		waitFor(() -> !shown(UpLoadDialog.class).isShowing(), 10);
	}

	@Test
	public void parametersComeFromTheServerOrAreChosenByHand() throws Exception {
		open("0");
		skipUserInfo();
		assertTrue(cal.findViewById(R.id.next_button).isClickable());
		controller.pause().stop().destroy();

		// the server is out: nothing answers on its address
		String port = System.getProperty("https.proxyPort");
		host.server.stop();
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", port);
		startCalibration();
		click(shown(UserInfoInputDialog.class), R.id.user_info_skip);
		waitFor(() -> shown(SelectVarDialog.class) != null, 15);
		assertTrue(toast(R.string.calibration_access_var_fail));
		Dialog select = shown(SelectVarDialog.class);
		Spinner resolution = select.findViewById(R.id.flash_information_manufacturer);
		Spinner iso = select.findViewById(R.id.flash_information_series);
		assertEquals("100", iso.getSelectedItem().toString());
		resolution.setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("3264 x 1836(16:9)", resolution.getSelectedItem().toString());
		click(select, R.id.flash_information_ok);
		assertEquals("3264 x 1836(16:9)", CameraPreference.getStringValue("CAMERA_PREFRENCES_ADV",
				CameraPreference.getResolutionPreferenceKey(0), null));
		// a hand-set timing is unknown: the mode choice comes next
		assertEquals(View.VISIBLE, cal.findViewById(R.id.mode_select).getVisibility());
	}

	@Test
	public void theWizardChecksModeBatteryAndStorage() throws Exception {
		open("0");
		skipUserInfo();
		next();
		assertEquals(View.VISIBLE, cal.findViewById(R.id.mode_select).getVisibility());
		int[] modes = {R.id.normal_mode, R.id.wisdom_mode, R.id.optimize_mode};
		int[] boxes = {R.id.normal_check, R.id.wisdom_check, R.id.optimize_check};
		for (int m = 0; m < 3; m++) {
			cal.findViewById(modes[m]).performClick();
			for (int b = 0; b < 3; b++) {
				assertEquals(m == b, ((CheckBox) cal.findViewById(boxes[b])).isChecked());
			}
		}
		next();
		battery(45);
		assertEquals(cal.getString(R.string.calibration_step_first_state) + "45%", text(R.id.step_state));
		next();
		assertTrue(toast(R.string.battery_low));
		battery(50);
		freeSpace(40000);
		next();
		next();
		assertTrue(toast(R.string.space_low));
		freeSpace(60000);
		controller.pause().resume();
		assertEquals(cal.getString(R.string.calibration_step_second_state) + "234M", text(R.id.step_state));
		next();
		assertEquals(cal.getString(R.string.start_check), text(R.id.next_button));
	}

	@Test
	public void theCheckShootsThroughTheFlashUntilTheTimingIsFound() throws Exception {
		open("0");
		skipUserInfo();
		// five taps on the step image: the inner command keeps the pictures when the word is right
		for (int i = 0; i < 5; i++) {
			cal.findViewById(R.id.step_tip_image).performClick();
		}
		Dialog inner = shown(InnerCommandDialog.class);
		type(inner, R.id.input_content, "keep");
		click(inner, R.id.sure);
		assertTrue(toast(R.string.input_calibration_password));
		type(inner, R.id.input_content, "pictures");
		click(inner, R.id.sure);
		assertFalse(inner.isShowing());

		next();
		next();
		startCheck();
		assertEquals(View.VISIBLE, cal.findViewById(R.id.calibration_progress).getVisibility());
		waitFor(() -> title().endsWith("%") && shots().size() > 3, 15);
		waitFor(() -> title().startsWith("timing:"), 60);
		assertEquals("timing:242", title());
		// optimise: up by 50 until the picture is lit through, then back by 4 to the last lit delay
		List<String> shots = shots();
		assertEquals("D7 AA 00 00 00 00 00 00", shots.get(1));
		int[] delays = {50, 100, 150, 200, 250, 246, 242, 238};
		for (int i = 0; i < delays.length; i++) {
			int at = shots.indexOf(String.format("A5 %02X %02X 07 00 00 00 00", delays[i] & 0xFF, delays[i] >> 8));
			assertTrue(at > 0 && shots.get(at - 1).equals("AA 0B 30 C0 02 00 00 00"));
		}
		assertEquals(delays.length + 1, pictures());
		assertEquals(cal.getString(R.string.check_success), text(shown(CalibrationDialog.class), R.id.dialog_theme));
	}

	@Test
	public void anOpticalFlashIsToldEverythingInTorchPulsesUntilTheTimingIsFound() throws Exception {
		open(false, "0");
		assertTrue(cal.getIntent().getBooleanExtra(CalibrationActivity.LIGHT_FLASH, false));
		skipUserInfo();
		next();
		next();
		startCheck();
		// the first shot: setup 07 07 01 03 01 (delta, threshold, LED, no red eye), one pulse per unit
		waitFor(() -> ShadowPhoneCamera.torchPulses() > 0, 10);
		assertEquals(19, ShadowPhoneCamera.torchPulses());
		// the next: the analysis stand-in's delay 50 as 06 01 01 01 06 01 08 01, then fire: 04 01
		waitFor(() -> ShadowPhoneCamera.torchPulses() >= 49, 20);
		assertEquals(49, ShadowPhoneCamera.torchPulses());
		// the unit fires at the delays it is sent until a picture is lit through, as the USB one does
		waitFor(() -> title().startsWith("timing:"), 120);
		assertEquals("timing:242", title());
	}

	/** A value of the report's list of config entries. */
	private static String cv(JsonObject report, String key) {
		for (JsonElement e : report.getAsJsonArray("cvs")) {
			if (key.equals(e.getAsJsonObject().get("ck").getAsString())) {
				return e.getAsJsonObject().get("cv").getAsString();
			}
		}
		return null;
	}

	@Test
	public void successIsStoredReportedAndHeardByTheCameraScreen() throws Exception {
		open("0xFA");
		Dialog info = shown(UserInfoInputDialog.class);
		type(info, R.id.user_info_email_edit, "me@mail.com");
		type(info, R.id.user_info_number_edit, "12345");
		closeUserInfo(R.id.user_info_ok);
		// a known timing: a quick check, with no mode choice
		next();
		assertEquals(View.GONE, cal.findViewById(R.id.mode_select).getVisibility());
		String port = System.getProperty("https.proxyPort");
		try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
			// the servers take the report but never answer: after a minute the upload is offered again
			System.setProperty("https.proxyPort", String.valueOf(silent.getLocalPort()));
			startCheck();
			waitFor(() -> title().startsWith("timing:") && shown(UpLoadDialog.class).isShowing()
					&& cal.getString(R.string.calibration_uploading).equals(text(shown(UpLoadDialog.class), R.id.content_text)), 60);
			assertEquals("timing:254", title());
			AppHost.settle(61);
		}
		// the hung upload ends when its connection drops
		AppHost.awaitAppThreads();
		System.setProperty("https.proxyPort", port);
		Dialog retry = shown(UserAlertDialog.class);
		if (retry != null && retry.isShowing()) {
			// the minute passed first: the user sends the report again
			assertEquals(cal.getString(R.string.calibration_uploading_fail), text(retry, R.id.setting_dialog_description));
			click(retry, R.id.sure);
			waitFor(() -> log(" finish:0 ") != null, 30);
			assertEquals("calibrationSucc", log(" finish:0 ").fields.get("back_type"));
			assertTrue(log(" finish:0 ").fileName.endsWith(".zip"));
		} else {
			// the request timed out first: the app says so, and sends its cached report when the network comes back
			assertTrue(toast(R.string.upload_fail_net_disconnect));
			RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
			AppHost.settle(6);
		}
		waitFor(() -> !host.server.data.reports.isEmpty(), 30);
		JsonObject report = host.server.data.reports.get(host.server.data.reports.size() - 1);
		assertEquals("1", report.get("ss").getAsString());
		assertEquals("me@mail.com", report.getAsJsonObject("at").get("em").getAsString());
		assertEquals("0xfe", cv(report, "Shutter"));
		assertEquals("640x480", cv(report, "Resol"));

		// leaving: the camera screen hears the result, and its flash fires with the found timing
		click(shown(CalibrationDialog.class), R.id.button_down);
		controller.pause().stop().destroy();
		about.pause().stop().destroy();
		camera.restart().resume();
		AppHost.settle(1);
		Dialog heard = shown(UserAlertDialog.class);
		assertEquals(cal.getString(R.string.calibration_finish_success), text(heard, R.id.setting_dialog_description));
		click(heard, R.id.sure);
		AppHost.settle(5);
		int shots = host.flash.getShots();
		camera.get().findViewById(R.id.btn_shutter).performClick();
		waitFor(() -> host.flash.getShots() > shots, 10);
		assertEquals(254, host.flash.getLastTiming());
	}

	@Test
	public void leavingTheScreenStopsItsOrientationListener() throws Exception {
		// the phone's accelerometer, which the screens' orientation listeners read
		ShadowSensorManager sensors = shadowOf((SensorManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.SENSOR_SERVICE));
		sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		open("0");
		int listening = sensors.getListeners().size();
		controller.pause().stop().destroy();
		assertEquals(listening - 1, sensors.getListeners().size());
	}

	/** The fail dialog: its reason, and whether it offers to check again. */
	private void failed(int reason, boolean again) {
		Dialog d = shown(CalibrationDialog.class);
		assertTrue(d.isShowing());
		assertEquals(cal.getString(reason), text(d, R.id.dialog_description));
		assertEquals(again, d.findViewById(R.id.button_up).getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, d.findViewById(R.id.button_down).getVisibility());
	}

	@Test
	public void aStoppedChargeOrAnUnpluggedUnitEndsTheCheckWithItsLog() throws Exception {
		// Next during the check asks first, and stopping leaves the screen
		open("0x3E8");
		skipUserInfo();
		next();
		startCheck();
		waitFor(() -> shots().size() > 1, 20);
		next();
		assertEquals(cal.getString(R.string.stop_check_sure), text(shown(UserAlertDialog.class), R.id.setting_dialog_description));
		click(shown(UserAlertDialog.class), R.id.sure);
		assertTrue(cal.isFinishing());
		controller.pause().stop().destroy();

		host.flash.setChargeFault(true);
		startCalibration();
		skipUserInfo();
		next();
		startCheck();
		waitFor(() -> shown(CalibrationDialog.class) != null, 60);
		failed(R.string.check_fail_charge_fail, false);
		waitFor(() -> log(" fail:1206 ") != null, 10);
		assertEquals("calibrationFail", log(" fail:1206 ").fields.get("back_type"));
		click(shown(CalibrationDialog.class), R.id.button_down);
		assertTrue(cal.isFinishing());
		controller.pause().stop().destroy();

		startCalibration();
		skipUserInfo();
		host.flash.unplug(cal);
		shadowOf(Looper.getMainLooper()).idle();
		failed(R.string.check_fail_usb_device_detached, false);
		waitFor(() -> log(" fail:1207 ") != null, 10);
	}

	@Test
	public void noTimingFoundOffersToCheckAgain() throws Exception {
		// the stored timing is far off: no picture is lit through in the quick check's 20 shots
		open("0x3E8");
		skipUserInfo();
		next();
		startCheck();
		waitFor(() -> shots().size() > 1, 20);
		next();
		next();
		assertFalse(shown(UserAlertDialog.class).isShowing());
		waitFor(() -> shown(CalibrationDialog.class) != null, 60);
		failed(R.string.check_fail_no_all_bright, true);
		assertEquals(19, host.flash.getShots());
		waitFor(() -> log(" fail:1001 ") != null, 10);

		click(shown(CalibrationDialog.class), R.id.button_up);
		assertEquals(cal.getString(R.string.calibration_step_third_tip), text(R.id.step_tip));
		assertEquals(cal.getString(R.string.next_step), text(R.id.next_button));
	}
}
