package com.ralrinia.RealFlashCamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.allavan.sciflycam.base.CameraPreference;
import com.allavan.sciflycam.database.ConfigData;
import com.allavan.sciflycam.database.DeviceData;
import com.allavan.sciflycam.database.DeviceDataManager;
import com.allavan.sciflycam.database.NewDBAdapter;
import com.allavan.sciflycam.dialog.FlashChargeRetryDialog;
import com.allavan.sciflycam.dialog.NewMobileInfoDialog;
import com.allavan.sciflycam.dialog.UniversalDialog;
import com.allavan.sciflycam.dialog.UserAlertDialog;
import com.allavan.sciflycam.ui.PopupWidgetSettingAdapter;
import com.allavan.sciflycam.utils.ImageTools;
import com.allavan.sciflycam.utils.PhoneModel;
import com.allavan.sciflycam.utils.SciflycamUpload;
import com.allavan.sciflycam.widgets.WidgetBase;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ralrinia.stubs.AppHost;
import com.ralrinia.stubs.camera.ShadowPhoneCamera;
import com.ralrinia.stubs.usb.FlashUnit;
import com.talvevio.FlashManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/** The external and optical flash on the camera screen, as the launcher opens it. */
@RunWith(RobolectricTestRunner.class)
public class ExternalFlashScreenTest {
	private static final String ADV = "CAMERA_PREFRENCES_ADV";
	private AppHost host;
	private ActivityController<CameraActivity> controller;
	private CameraActivity activity;

	@Before
	public void setUp() throws Exception {
		// the report singleton and its rules outlive a test's application
		ReflectionHelpers.setStaticField(SciflycamUpload.class, "instance", null);
		SciflycamUpload.DEVUPLOAD_RULE = 20;
		SciflycamUpload.TUNEUPLOAD_RULE = 20;
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 262144, 262144, 262144);
		host = new AppHost(true);
	}

	@After
	public void tearDown() {
		if (controller != null) {
			controller.pause().stop().destroy();
			// the screen's light-sensor poll thread never ends by itself; it would poll the next test's unit
			ReflectionHelpers.setField(ReflectionHelpers.getField(activity, "mOptimalityParameter"), "mThread", null);
		}
		host.stop();
	}

	/** Runs the main looper in 50 ms steps until done holds (threads and the server answer meanwhile). */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		assertTrue(done.getAsBoolean());
	}

	private static Dialog dialog(Class<?> type) {
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() && type.isInstance(d) ? d : null;
	}

	private static void click(Dialog d, int id) {
		d.findViewById(id).performClick();
	}

	/** A config as the data server keeps it: two timing rows at ISO 100 for sizes the camera has. */
	private static Map<String, String> serverConfig() {
		Map<String, String> c = new LinkedHashMap<>();
		String[][] kv = { { "ALS", "0x10,0x10" }, { "ISO", "100,100" }, { "Shutter", "0x012C,0x0136" },
				{ "Distance", "0x02,0x02" }, { "Resol", "3264x2448,1920x1080" }, { "Brightness", "110,110" },
				{ "ExposureTime", "33,33" }, { "Tune", "0x00,0x00" }, { "LED", "0x02" }, { "Charger", "0x0B" },
				{ "Threshold", "0xC0" }, { "Delta", "0x30" }, { "HeadsetOTG", "0x01" } };
		for (String[] e : kv) {
			c.put(e[0], e[1]);
		}
		return c;
	}

	/**
	 * Launches with the unit plugged in and the server knowing this phone. The unit is open before
	 * the server answers, so the phone picker shows first; the server's settings then replace it,
	 * and the user confirms them.
	 */
	private void launchConnected() throws Exception {
		host.server.data.putConfig(Build.MODEL, serverConfig());
		host.server.data.hold = new CountDownLatch(1);
		controller = host.launch();
		activity = controller.get();
		waitFor(() -> dialog(NewMobileInfoDialog.class) != null);
		host.server.data.hold.countDown();
		waitFor(() -> dialog(UniversalDialog.class) != null);
		click(dialog(UniversalDialog.class), R.id.conclusion_button);
		waitFor(() -> activity.isExtFlashMode());
	}

	private Handler ui() {
		return ReflectionHelpers.getField(activity, "uiHandler");
	}

	/** Runs main-looper tasks one by one until message what has been handled. */
	private void runMessage(int what) {
		while (ui().hasMessages(what)) {
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
	}

	private static List<String> framesFrom(FlashUnit unit, int from, String op) {
		List<String> out = new ArrayList<>();
		for (String f : unit.frames().subList(from, unit.frames().size())) {
			if (f.startsWith(op)) {
				out.add(f);
			}
		}
		return out;
	}

	private View view(int id) {
		return activity.findViewById(id);
	}

	@Test
	public void usbFlashConnectsOnLaunchAndOnHotPlugAndDetaches() throws Exception {
		launchConnected();
		shadowOf(Looper.getMainLooper()).idle();
		// connected: the external flash is in use and its option shows open
		assertEquals("flash_on", activity.getPreview().getFlashValue());
		assertEquals(R.drawable.btn_control_flash_external_open,
				shadowOf(((ImageButton) view(R.id.strobe_button)).getDrawable()).getCreatedFromResId());
		assertEquals(View.VISIBLE, view(R.id.strobe_text).getVisibility());
		assertTrue(Arrays.asList("3264x2448", "1920x1080").contains(size()));
		// the external-flash effects replace the colour effects
		view(R.id.describe_button).performClick();
		assertEquals(View.VISIBLE, view(R.id.ext_flash_effect_hscrollview).getVisibility());
		assertEquals(View.INVISIBLE, view(R.id.effect_hscrollview).getVisibility());
		AppHost.settle(5);

		host.flash.unplug(RuntimeEnvironment.getApplication());
		AppHost.settle(1);
		assertFalse(activity.isExtFlashMode());
		assertEquals(View.INVISIBLE, view(R.id.strobe_text).getVisibility());

		// plugged in again: the system hands the camera screen USB_DEVICE_ATTACHED
		FlashUnit unit = FlashUnit.plugIn(RuntimeEnvironment.getApplication());
		UsbDevice device = ((UsbManager) activity.getSystemService(UsbManager.class)).getDeviceList().values().iterator().next();
		controller.newIntent(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
		while (!ui().hasMessages(26)) {
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		int from = unit.frames().size();
		runMessage(26);
		assertTrue(activity.isExtFlashMode());
		// the connect image shows; the shutter waits for the charge
		assertEquals(View.VISIBLE, view(R.id.preview_image).getVisibility());
		assertEquals(View.GONE, view(R.id.btn_shutter).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.im_animation).getVisibility());
		assertTrue(ui().hasMessages(25));
		// message 25 polls the unit until it is charged, then the shutter comes back
		AppHost.settle(5);
		assertFalse(framesFrom(unit, from, "B5").isEmpty());
		assertFalse(ui().hasMessages(25));
		assertEquals(View.VISIBLE, view(R.id.btn_shutter).getVisibility());
	}

	@Test
	public void aU05UnitFiresAtTheTimingOfTheU05Database() throws Exception {
		// on a phone that both phone databases hold; the unit reports a U05 ROM
		String model = PhoneModel.PhoneModel;
		String maker = PhoneModel.PhoneManuF;
		ReflectionHelpers.setStaticField(PhoneModel.class, "PhoneModel", "MI 4LTE");
		ReflectionHelpers.setStaticField(PhoneModel.class, "PhoneManuF", "Xiaomi");
		try {
			controller = host.launch();
			activity = controller.get();
			waitFor(() -> activity.isExtFlashMode());
			AppHost.settle(5);
			// its row: 0x0104 at ISO 100, 3264x2448 (the U03 database's row would give 0x00C8)
			assertEquals(a5(0x0104, 110), shoot());
		} finally {
			ReflectionHelpers.setStaticField(PhoneModel.class, "PhoneModel", model);
			ReflectionHelpers.setStaticField(PhoneModel.class, "PhoneManuF", maker);
		}
	}

	private static List<String> items(Spinner spinner) {
		List<String> out = new ArrayList<>();
		for (int i = 0; i < spinner.getCount(); i++) {
			out.add(spinner.getItemAtPosition(i).toString());
		}
		return out;
	}

	/** The user picks a manufacturer and a model in the select-phone dialog and confirms twice. */
	private void pickPhone(int manufacturer, int model) throws Exception {
		Dialog pick = dialog(NewMobileInfoDialog.class);
		((Spinner) pick.findViewById(R.id.flash_information_manufacturer)).setSelection(manufacturer);
		shadowOf(Looper.getMainLooper()).idle();
		((Spinner) pick.findViewById(R.id.flash_information_series)).setSelection(model);
		shadowOf(Looper.getMainLooper()).idle();
		click(pick, R.id.flash_information_ok);
		click(dialog(UserAlertDialog.class), R.id.sure);
		waitFor(() -> dialog(UniversalDialog.class) != null);
		click(dialog(UniversalDialog.class), R.id.conclusion_button);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void unknownPhoneIsPickedFromTheShippedListAndKept() throws Exception {
		controller = host.launch();
		activity = controller.get();
		waitFor(() -> dialog(NewMobileInfoDialog.class) != null);
		Dialog pick = dialog(NewMobileInfoDialog.class);
		Spinner series = (Spinner) pick.findViewById(R.id.flash_information_series);
		assertEquals(Arrays.asList("Xiaomi", "HUAWEI", "samsung", "Other"),
				items((Spinner) pick.findViewById(R.id.flash_information_manufacturer)));
		assertEquals(Arrays.asList("MI 4LTE", "Redmi Note 3", "Other"), items(series));
		// HUAWEI, and "Other" for the model: the manufacturer's first model is taken
		pickPhone(1, 1);
		assertEquals(Arrays.asList("PLK-AL10", "Other"), items(series));
		assertTrue(activity.isExtFlashMode());
		FlashManager fm = FlashManager.getInstance(null);
		assertEquals(FlashManager.CONFIG_TYPE_SELECT, fm.getConfigType());
		assertEquals("0x00B4,0x00AA,0x00A0", fm.getConfigData().getShutter());
		ConfigData kept = new NewDBAdapter(activity).getConfigData(null, NewDBAdapter.SOURCE_USER_SELECTION);
		assertEquals("0x00B4,0x00AA,0x00A0", kept.getShutter());
		assertEquals("PLK-AL10", CameraPreference.getStringValue(ADV, CameraPreference.getUserSelectionMobileModelKey(), null));
		assertEquals("HUAWEI", CameraPreference.getStringValue(ADV, CameraPreference.getUserSelectionManufacturerKey(), null));
	}

	@Test
	public void offlineTheNetworkFailedDialogQueriesAgainOrOffersAPhone() throws Exception {
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		controller = host.launch();
		activity = controller.get();
		waitFor(() -> dialog(NewMobileInfoDialog.class) != null);
		// a network comes up and goes: the phone is looked up again, still offline
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		waitFor(() -> dialog(UniversalDialog.class) != null);
		Dialog failed = dialog(UniversalDialog.class);
		click(failed, R.id.link_network_button);
		waitFor(() -> dialog(UniversalDialog.class) != null && dialog(UniversalDialog.class) != failed);
		click(dialog(UniversalDialog.class), R.id.calibration_button);
		waitFor(() -> dialog(NewMobileInfoDialog.class) != null);
		// "Other" for the manufacturer: the first listed phone is taken
		pickPhone(3, 0);
		assertTrue(activity.isExtFlashMode());
		assertEquals("0x00C8,0x00BE,0x00B4", FlashManager.getInstance(null).getConfigData().getShutter());
		assertEquals("MI 4LTE", CameraPreference.getStringValue(ADV, CameraPreference.getUserSelectionMobileModelKey(), null));
	}

	/** Connected and charged, the shutter is pressed until the unit has fired; its A5 frame. */
	private String shoot() throws Exception {
		int from = host.flash.frames().size();
		int shots = host.flash.getShots();
		view(R.id.btn_shutter).performClick();
		waitFor(() -> host.flash.getShots() > shots && !activity.getPreview().isTakingPhoto());
		return framesFrom(host.flash, from, "A5").get(0);
	}

	private static String a5(int timing, int power) {
		return String.format("A5 %02X %02X %02X 00 00 00 00", timing & 0xFF, timing >> 8, power);
	}

	private static File picture() {
		File[] files = ImageTools.getImageFolder().listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			if (files[i].getName().startsWith("IMG_")) {
				return files[i];
			}
		}
		return null;
	}

	/** The colour-temperature editor the shot opened, built as the system would start it. */
	private ActivityController<ImageEditActivity> editor() throws Exception {
		waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
		Intent intent = shadowOf(activity).peekNextStartedActivityForResult().intent;
		assertEquals(ImageEditActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(ImageEditActivity.class, intent).setup();
	}

	/** The editor's result goes back to the camera screen. */
	private void returnResult(ImageEditActivity edit) {
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		shadowOf(activity).receiveResult(request.intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
	}

	@Test
	public void flashShotFiresWithTheConfigDelayAndThePickedColourVariantIsSaved() throws Exception {
		CameraPreference.setBooleanValue(ADV, CameraPreference.getDateWatermarkPreferenceKey(), true);
		launchConnected();
		AppHost.settle(5);
		int from = host.flash.frames().size();
		// the config's delay for this size; the U05 power for the default distance 4.8
		int timing = size().equals("3264x2448") ? 300 : 310;
		assertEquals(a5(timing, 110), shoot());
		assertEquals("AB 00 00 00 00 00 00 00", framesFrom(host.flash, from, "AB").get(0));
		// the picture's EXIF thumbnail was read: the shot's info event went to the analytics
		boolean sent = false;
		for (ShadowLog.LogItem hit : ShadowLog.getLogsForTag("Tracker")) {
			sent |= hit.msg.contains("&ea=XEON-ON") && hit.msg.contains("&ec=Info");
		}
		assertTrue(sent);
		// the camera is given back its settings, and the unit recharges
		Camera.Parameters p = activity.getCamera().getParameters();
		assertEquals("auto", p.getWhiteBalance());
		assertEquals("auto", p.get("iso"));
		assertFalse("infinity".equals(p.getFocusMode()));
		AppHost.settle(5);
		assertEquals(View.VISIBLE, view(R.id.btn_shutter).getVisibility());
		File plain = picture();
		long plainSize = plain.length();

		// the colour-temperature preview offers nine variants; the fourth is taken
		ActivityController<ImageEditActivity> edit = editor();
		GridView grid = (GridView) edit.get().findViewById(R.id.image_effect);
		assertEquals(9, grid.getAdapter().getCount());
		// made from that thumbnail (160 wide), not scaled down from the picture (to 320 by 240): a square of its height
		ImageView variant = (ImageView) grid.getAdapter().getView(0, null, grid);
		assertEquals(timing == 300 ? 120 : 90, ((BitmapDrawable) variant.getDrawable()).getBitmap().getWidth());
		grid.performItemClick(null, 3, 3);
		edit.get().findViewById(R.id.sure).performClick();
		assertTrue(edit.get().isFinishing());
		returnResult(edit.get());
		waitFor(() -> plain.length() != plainSize && !Boolean.TRUE.equals(ReflectionHelpers.getField(activity, "mPQStatus")));
		// the corrected picture replaced the plain one under its name, marked as white-balanced
		assertEquals(plain.getAbsolutePath(), picture().getAbsolutePath());
		assertTrue(BitmapFactory.decodeFile(plain.getPath()) != null);
		assertEquals(ExifInterface.WHITEBALANCE_MANUAL,
				new ExifInterface(plain.getPath()).getAttributeInt(ExifInterface.TAG_WHITE_BALANCE, -1));
	}

	@Test
	public void cancellingTheColourPreviewDropsThePicture() throws Exception {
		launchConnected();
		AppHost.settle(5);
		shoot();
		ActivityController<ImageEditActivity> edit = editor();
		edit.get().findViewById(R.id.cancel).performClick();
		assertTrue(picture() != null);
		returnResult(edit.get());
		assertEquals(null, picture());
	}

	@Test
	public void aChargeTooSlowOffersToWaitAgainOrToGiveUp() throws Exception {
		launchConnected();
		AppHost.settle(5);
		host.flash.setChargeTime(60000);
		shoot();
		// nine polls find it charging: the retry dialog counts down, then the charge-timeout dialog asks
		waitFor(() -> dialog(UserAlertDialog.class) != null);
		Dialog timeout = dialog(UserAlertDialog.class);
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		assertTrue(shown.get(shown.size() - 2) instanceof FlashChargeRetryDialog);
		// waiting polls again under a new countdown; still charging, the question comes back
		click(timeout, R.id.sure);
		assertTrue(dialog(FlashChargeRetryDialog.class) != null);
		waitFor(() -> dialog(UserAlertDialog.class) != null && dialog(UserAlertDialog.class) != timeout);
		assertTrue(activity.isExtFlashMode());
		// giving up closes the flash
		click(dialog(UserAlertDialog.class), R.id.cancel);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(activity.isExtFlashMode());
		assertFalse(host.flash.isConnected());
		assertEquals(View.VISIBLE, view(R.id.btn_shutter).getVisibility());
	}

	@Test
	public void powerAndTimingAdjustReachTheUnitOnTheNextShotPerResolution() throws Exception {
		launchConnected();
		AppHost.settle(5);
		String resolution = CameraPreference.getStringValue(ADV, CameraPreference.getResolutionPreferenceKey(0), null);
		int timing = size().equals("3264x2448") ? 300 : 310;
		// the power bar is let go at 2.5
		SeekBar power = (SeekBar) view(R.id.power_progressBarNew);
		power.setProgress(1);
		shadowOf(power).getOnSeekBarChangeListener().onStopTrackingTouch(power);
		// the timing widget of the side bar is stepped up twice
		view(R.id.btn_slide_Side).performClick();
		WidgetBase widget = activity.getHolder().getSideBar().getCameraCapabilities().getWidgetBase(R.drawable.widget_continuous);
		widget.getToggleButton().performClick();
		view(R.id.externalflash_btn_add).performClick();
		view(R.id.externalflash_btn_add).performClick();
		AppHost.settle(1);
		int from = host.flash.frames().size();
		assertEquals(a5(timing, 9), shoot());
		assertEquals("AB 02 00 00 00 00 00 00", framesFrom(host.flash, from, "AB").get(0));
		assertEquals(timing + 2, host.flash.getLastTiming());
		assertEquals(25, CameraPreference.getIntValue(ADV, CameraPreference.getExternalFlashPowerKey(0), 0));
		assertEquals(2, CameraPreference.getIntValue(ADV, CameraPreference.getExternalFlashAdjustKey(resolution), 0));

		// another resolution has its own adjust (none yet); the first one keeps its own
		String other = size().equals("3264x2448") ? ImageTools.getPictureSize(1920, 1080) : ImageTools.getPictureSize(3264, 2448);
		CameraPreference.setStringValue(ADV, CameraPreference.getResolutionPreferenceKey(0), other);
		controller.pause().resume();
		AppHost.settle(5);
		from = host.flash.frames().size();
		shoot();
		assertEquals("AB 00 00 00 00 00 00 00", framesFrom(host.flash, from, "AB").get(0));
		CameraPreference.setStringValue(ADV, CameraPreference.getResolutionPreferenceKey(0), resolution);
		controller.pause().resume();
		AppHost.settle(5);
		from = host.flash.frames().size();
		shoot();
		assertEquals("AB 02 00 00 00 00 00 00", framesFrom(host.flash, from, "AB").get(0));
	}

	private String bbNumber() {
		return CameraPreference.getStringValue(ADV, CameraPreference.getBBNumberPreferenceKey(), null);
	}

	private String cv(JsonObject report, String key) {
		for (JsonElement e : report.getAsJsonArray("cvs")) {
			if (key.equals(e.getAsJsonObject().get("ck").getAsString())) {
				return e.getAsJsonObject().get("cv").getAsString();
			}
		}
		return null;
	}

	@Test
	public void aNetworkComingUpRegistersOnceResendsCachedReportsAndAnAdjustedTimingIsReportedAfterItsCount()
			throws Exception {
		// a calibration report that found no server is waiting in the cache
		DeviceData dev = new DeviceData();
		dev.setMobileModel(Build.MODEL);
		dev.setManufacturer(Build.MANUFACTURER);
		ConfigData cal = new ConfigData();
		cal.setResol("1920x1080");
		cal.setShutter("0x0136");
		assertTrue(new DeviceDataManager(RuntimeEnvironment.getApplication()).writeXML(dev, cal, null, "1") != null);
		host.server.data.tuneUpload = 2;
		launchConnected();
		AppHost.settle(5);
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		waitFor(() -> bbNumber() != null && new DeviceDataManager(activity).getAllXML().isEmpty()
				&& SciflycamUpload.TUNEUPLOAD_RULE == 2);
		assertEquals(1, host.server.data.reports.size());
		assertEquals("1", host.server.data.reports.get(0).get("ty").getAsString());
		String number = bbNumber();
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		AppHost.settle(6);
		assertEquals(number, bbNumber());
		assertEquals(1, host.server.store.devices.size());

		// the user keeps a timing adjust of +3 for this size: reported on its second use
		String resolution = CameraPreference.getStringValue(ADV, CameraPreference.getResolutionPreferenceKey(0), null);
		CameraPreference.setIntValue(ADV, CameraPreference.getExternalFlashAdjustKey(resolution), 3);
		controller.pause().resume();
		CameraPreference.setBooleanValue(ADV, CameraPreference.getColourTemperaturePreferenceKey(), false);
		AppHost.settle(5);
		shoot();
		AppHost.settle(5);
		assertEquals(1, host.server.data.reports.size());
		shoot();
		waitFor(() -> host.server.data.reports.size() == 2);
		JsonObject tune = host.server.data.reports.get(1);
		assertEquals("2", tune.get("ty").getAsString());
		assertEquals("3", cv(tune, "Tune"));
		assertEquals(size(), cv(tune, "Resol"));
	}

	@Test
	public void flashShotsWithAPickedPhoneReportTheChoiceOnceAfterTheRulesCount() throws Exception {
		host.server.data.devUpload = 2;
		CameraPreference.setBooleanValue(ADV, CameraPreference.getColourTemperaturePreferenceKey(), false);
		controller = host.launch();
		activity = controller.get();
		waitFor(() -> dialog(NewMobileInfoDialog.class) != null);
		pickPhone(0, 0);
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		waitFor(() -> SciflycamUpload.DEVUPLOAD_RULE == 2);
		shoot();
		AppHost.settle(5);
		assertTrue(host.server.data.selections.isEmpty());
		shoot();
		waitFor(() -> host.server.data.selections.size() == 1);
		JsonObject dt = host.server.data.selections.get(0).getAsJsonObject("dt");
		assertEquals("MI 4LTE", dt.get("umm").getAsString());
		assertEquals("Xiaomi", dt.get("ufa").getAsString());
		assertEquals(Build.MODEL, dt.get("mm").getAsString());
		AppHost.settle(5);
		shoot();
		AppHost.settle(5);
		assertEquals(1, host.server.data.selections.size());
	}

	/** Taps a row of the settings popup. */
	private void popupRow(int title) {
		view(R.id.setting_button).performClick();
		ListView list = (ListView) view(R.id.btn_setting_list);
		PopupWidgetSettingAdapter adapter = (PopupWidgetSettingAdapter) list.getAdapter();
		for (int p = 0; p < adapter.getCount(); p++) {
			if (adapter.getNames()[adapter.getFlagPositions().get(p)] == title) {
				list.performItemClick(adapter.getView(p, null, list), p, 0);
				return;
			}
		}
		throw new AssertionError("no row " + title);
	}

	@Test
	public void opticalFlashIsSetUpByTorchPulsesAndTurnedOff() throws Exception {
		host.flash.unplug(RuntimeEnvironment.getApplication());
		// the optical mode was unlocked on the About screen
		CameraPreference.setBooleanValue(ADV, CameraPreference.getOpticalCommunicationLockKey(), false);
		host.server.data.putConfig(Build.MODEL, serverConfig());
		controller = host.launch();
		activity = controller.get();
		waitFor(() -> FlashManager.getInstance(null).isSupportDevice());
		popupRow(R.string.set_communication);
		waitFor(() -> dialog(UniversalDialog.class) != null);
		click(dialog(UniversalDialog.class), R.id.conclusion_button);
		click(dialog(UserAlertDialog.class), R.id.sure);
		View setup = activity.getHolder().getOpSetupView();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, setup.getVisibility());
		int from = ShadowPhoneCamera.opticalPackets().size();
		long now = SystemClock.uptimeMillis();
		// tapped, the setup view sends the parameters as torch pulses, one frame a command
		setup.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, setup.getWidth() / 2f, setup.getHeight() / 2f, 0));
		waitFor(() -> dialog(UserAlertDialog.class) != null);
		// setup 07 07 01 03 01; the delay's digits + 1 and the power for 6.5 (06 d d d d d 03 0A);
		// stay awake 03; arm 04 01; test shot 01, 01
		int timing = size().equals("3264x2448") ? 300 : 310;
		int digits = 5 + timing / 100 + timing / 10 % 10 + timing % 10;
		assertEquals(Arrays.asList(19, 6 + digits + 13, 3, 5, 1, 1), pulses(from));
		// the user saw it blink: connected
		click(dialog(UserAlertDialog.class), R.id.sure);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isExtFlashMode());
		// the power bar let go at 3.0: asked first, only the new duration is sent (05 06 01)
		SeekBar power = (SeekBar) view(R.id.power_progressBarNew);
		power.setProgress(0);
		shadowOf(power).getOnSeekBarChangeListener().onStopTrackingTouch(power);
		from = ShadowPhoneCamera.opticalPackets().size();
		click(dialog(UserAlertDialog.class), R.id.sure);
		assertEquals(Arrays.asList(12), pulses(from));
		assertEquals(30, CameraPreference.getIntValue(ADV, CameraPreference.getExternalFlashPowerKey(2), 0));
		popupRow(R.string.set_communication);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(activity.isExtFlashMode());
	}

	/** The torch pulses of each packet that the optical flash was sent from this one on. */
	private static List<Integer> pulses(int from) {
		List<Integer> out = new ArrayList<>();
		List<List<Integer>> packets = ShadowPhoneCamera.opticalPackets();
		for (List<Integer> packet : packets.subList(from, packets.size())) {
			int sum = 0;
			for (int b : packet) {
				sum += b;
			}
			out.add(sum);
		}
		return out;
	}

	private String size() {
		Camera.Size s = activity.getCamera().getParameters().getPictureSize();
		return s.width + "x" + s.height;
	}
}
