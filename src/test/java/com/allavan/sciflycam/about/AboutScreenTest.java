/*
 * Drives the app through Robolectric from the camera screen's settings popup to the About screen
 * and checks what that screen leads to: the version and device number, the upgrade check, the APK
 * download through the download service, the FAQ page per locale, the guide and two hidden
 * five-tap unlocks. Each test builds a fresh AppHost through open and keeps the camera controller
 * in a field, and tearDown closes both. The static helpers are also used by FeedbackScreenTest.
 */
package com.allavan.sciflycam.about;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.allavan.sciflycam.base.CameraPreference;
import com.allavan.sciflycam.database.ConfigData;
import com.allavan.sciflycam.database.DeviceDataManager;
import com.allavan.sciflycam.download.DownloadDialog;
import com.allavan.sciflycam.download.DownloadService;
import com.allavan.sciflycam.guide.WelcomeActivity;
import com.ralrinia.RealFlashCamera.CameraActivity;
import com.ralrinia.RealFlashCamera.R;
import com.ralrinia.stubs.AppHost;
import com.ralrinia.stubs.usb.FlashUnit;
import com.talvevio.FlashManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Random;
import java.util.function.BooleanSupplier;

/** The About screen as the camera screen's settings popup opens it, and what it leads to. */
@RunWith(RobolectricTestRunner.class)
public class AboutScreenTest {
	private AppHost host;
	private ActivityController<CameraActivity> camera;

	@After
	public void tearDown() {
		close(host, camera);
	}

	/** The app is closed: the camera screen's end releases the flash manager it holds. */
	static void close(AppHost host, ActivityController<CameraActivity> camera) {
		if (camera != null) {
			// The camera screen is ended before the host stops; with no camera controller only the
			// host is stopped.
			camera.pause().stop().destroy();
		}
		host.stop();
	}

	/** Runs the main looper until done holds (work on other threads posts back to it), 20 s at most. */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
			// Idling the main looper runs callbacks that other threads have posted, and the sleep
			// gives those threads time to post. The final assert fails the test if done never
			// held.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertTrue(done.getAsBoolean());
	}

	/** The position of the popup row showing the given text, or -1. */
	static int row(ListView list, int text) {
		for (int i = 0; i < list.getCount(); i++) {
			// Each row is built fresh from the adapter with no recycled view, so rows off screen
			// are checked too, and the title is compared with the resolved string.
			TextView title = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.set_title);
			if (title.getText().toString().equals(list.getContext().getString(text))) {
				return i;
			}
		}
		return -1;
	}

	/** The camera screen's popup: settings button, then the given row. */
	static void clickPopupRow(CameraActivity camera, int text) {
		camera.findViewById(R.id.setting_button).performClick();
		ListView list = (ListView) camera.findViewById(R.id.btn_setting_list);
		// The caller must ask for a row the popup shows, since row gives -1 for any other text.
		int i = row(list, text);
		list.performItemClick(list.getAdapter().getView(i, null, list), i, 0);
	}

	/** The activity the given one started last, built with that intent. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T follow(Activity from, Class<T> type) {
		// getNextStartedActivity removes the intent it returns, so each follow consumes one start;
		// setup takes the new activity through create, start and resume.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Launches the app, opens the popup and clicks "about us". */
	static AboutUSActivity openAbout(AppHost host, ActivityController<CameraActivity>[] cameraOut) throws Exception {
		ActivityController<CameraActivity> controller = host.<CameraActivity>launch();
		CameraActivity camera = controller.get();
		// Emptying the queue of starts here means the next start that follow reads is the About
		// screen's, not one made at launch.
		while (shadowOf(camera).getNextStartedActivity() != null) {
			// the guide of the first run
		}
		clickPopupRow(camera, R.string.img_us);
		if (cameraOut != null) {
			cameraOut[0] = controller;
		}
		return follow(camera, AboutUSActivity.class);
	}

	private AboutUSActivity open() throws Exception {
		return open(false);
	}

	private AboutUSActivity open(boolean withFlash) throws Exception {
		// the upgrade checker outlives a run of the app; this run's files are elsewhere
		ReflectionHelpers.setStaticField(AboutUSActivity.class, "mApkUpdate", null);
		// Only the timing test passes true for the host's flash flag.
		host = new AppHost(withFlash);
		@SuppressWarnings("unchecked")
		ActivityController<CameraActivity>[] out = new ActivityController[1];
		AboutUSActivity about = openAbout(host, out);
		camera = out[0];
		return about;
	}

	private static void tap(Activity activity, int id, int times) {
		for (int i = 0; i < times; i++) {
			activity.findViewById(id).performClick();
		}
	}

	@Test
	public void aboutShowsVersionAndNumberAndUpgrades() throws Exception {
		AboutUSActivity first = open();
		assertEquals("Version: 1.0", ((TextView) first.findViewById(R.id.aboutus_vesion)).getText().toString());
		assertEquals("", ((TextView) first.findViewById(R.id.bb_number)).getText().toString());

		// the server holds no newer version; the check registers the device's number
		first.findViewById(R.id.update).performClick();
		waitFor(() -> first.getString(R.string.no_new_version).equals(ShadowToast.getTextOfLatestToast()));
		// The server's device store holds exactly one entry after the check, and its key is the
		// number the reopened About screen must show.
		assertEquals(1, host.server.store.devices.size());
		long number = host.server.store.devices.keySet().iterator().next();
		first.onBackPressed();
		clickPopupRow(camera.get(), R.string.img_us);
		AboutUSActivity about = follow(camera.get(), AboutUSActivity.class);
		assertEquals(String.valueOf(number), ((TextView) about.findViewById(R.id.bb_number)).getText().toString());

		// a new version is put on the server
		File apk = File.createTempFile("upgrade", ".apk");
		// 300 * 1024 = 307200 bytes, or 300 KB, which the dialog is expected to show as 0.3 MB.
		// Random with seed 1 fills the same bytes on every run.
		byte[] bytes = new byte[300 * 1024];
		new Random(1).nextBytes(bytes);
		Files.write(apk.toPath(), bytes);
		host.server.upgrade.addApk(about.getPackageName(), "1.2", apk, "faster flash");
		about.findViewById(R.id.update).performClick();
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof DownloadDialog);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("faster flash", ((TextView) dialog.findViewById(R.id.update_log)).getText().toString());
		assertTrue(((TextView) dialog.findViewById(R.id.new_version)).getText().toString().contains("1.2 (0.3 MB)"));
		dialog.findViewById(R.id.update_confirm).performClick();
		// Confirming starts the download; isDownloading is expected to be false again once the
		// service reaches 100%.
		assertTrue(about.isDownloading());

		// the service the dialog started downloads the APK, shows its progress and asks to install it
		Intent start = shadowOf(about).getNextStartedService();
		assertEquals(DownloadService.class.getName(), start.getComponent().getClassName());
		// Robolectric records started services without running them, so the test builds the
		// service from the recorded intent and delivers start id 1 itself.
		DownloadService service = Robolectric.buildService(DownloadService.class, start).create().startCommand(0, 1).get();
		waitFor(() -> "100%".equals(percent(service)));
		assertFalse(about.isDownloading());
		Intent install = shadowOf(service).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The file the install intent points to must hold exactly the bytes put on the server.
		assertArrayEquals(bytes, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
	}

	@Test
	public void aFailedDownloadEndsTheDownload() throws Exception {
		AboutUSActivity about = open();
		File apk = File.createTempFile("upgrade", ".apk");
		// A 2048-byte file of zeros; its content does not matter, because the download never gets
		// it.
		Files.write(apk.toPath(), new byte[2048]);
		host.server.upgrade.addApk(about.getPackageName(), "1.2", apk, "faster flash");
		about.findViewById(R.id.update).performClick();
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof DownloadDialog);
		ShadowDialog.getLatestDialog().findViewById(R.id.update_confirm).performClick();
		// the APK is gone from the server when the download starts
		apk.delete();
		// The service starts only after the file is deleted, so its request finds no APK, and the
		// download must end with the download_error toast and isDownloading false.
		Robolectric.buildService(DownloadService.class, shadowOf(about).getNextStartedService()).create().startCommand(0, 1);
		waitFor(() -> about.getString(R.string.download_error).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(about.isDownloading());
	}

	/** The percent the service's notification shows. */
	private static String percent(DownloadService service) {
		// Reads notification id 1, giving null before it exists, which waitFor treats as not done.
		Notification shown = shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(1);
		if (shown == null) {
			return null;
		}
		// The notification's RemoteViews are inflated into a real view so its percent text can be
		// read.
		View progress = shown.contentView.apply(service, null);
		return ((TextView) progress.findViewById(R.id.notificationPercent)).getText().toString();
	}

	@Test
	public void faqShowsThePageOfThePhonesLanguage() throws Exception {
		AboutUSActivity about = open();
		Locale old = Locale.getDefault();
		try {
			// Both Chinese cases share the language zh, so the page must depend on the country as
			// well.
			String[][] cases = { { "en", "US", "faq_en" }, { "zh", "TW", "faq_tw" }, { "zh", "CN", "faq_cn" } };
			for (String[] c : cases) {
				// The default Locale is changed before each click so the FAQ screen that follow
				// builds reads it; finally puts the old one back for later tests.
				Locale.setDefault(new Locale(c[0], c[1]));
				about.findViewById(R.id.share).performClick();
				FAQActivity faq = follow(about, FAQActivity.class);
				assertEquals("file:///android_asset/" + c[2] + ".html",
						shadowOf((WebView) faq.findViewById(R.id.WebView)).getLastLoadedUrl());
			}
		} finally {
			Locale.setDefault(old);
		}
	}

	@Test
	public void helpOpensTheGuidePages() throws Exception {
		AboutUSActivity about = open();
		about.findViewById(R.id.help).performClick();
		WelcomeActivity guide = follow(about, WelcomeActivity.class);
		assertTrue(((ViewPager) guide.findViewById(R.id.welcome)).getAdapter().getCount() > 1);
	}

	@Test
	public void fiveTapsOnTheVersionUnlockTheBatteryMode() throws Exception {
		AboutUSActivity about = open();
		ListView list = (ListView) camera.get().findViewById(R.id.btn_setting_list);
		// Before the unlock, the popup offers no communication row.
		assertEquals(-1, row(list, R.string.set_communication));
		camera.pause().stop(); // About covers the camera screen
		tap(about, R.id.aboutus_vesion, 4);
		about.findViewById(R.id.help).performClick(); // an ordinary click starts the count again
		tap(about, R.id.aboutus_vesion, 4);
		// Eight taps in all, but split by the help click, so the lock key still reads true.
		assertTrue(CameraPreference.getBooleanValue("CAMERA_PREFRENCES_ADV", CameraPreference.getOpticalCommunicationLockKey(), true));
		tap(about, R.id.aboutus_vesion, 1);
		assertEquals(about.getString(R.string.unlock_battery_mode), ShadowToast.getTextOfLatestToast());

		// back on the camera screen the popup offers the battery (optical) mode
		about.onBackPressed();
		// The camera screen comes back through restart, start and resume before the popup list,
		// kept from before, is read again.
		camera.restart().start().resume();
		AppHost.settle(2);
		assertTrue(row(list, R.string.set_communication) >= 0);
	}

	@Test
	public void fiveTapsOnTheCompanyLineSetTheTimingTheFlashUses() throws Exception {
		// a calibrated phone (ISO 100, any size, delay 300) with the flash plugged in
		ConfigData cal = new ConfigData();
		// "0x64" is hex for 100 and "0x012C" is hex for 300: the ISO and the delay that the first
		// checkShutter and getCurrentDelayTiming expect.
		cal.setISO("0x64");
		cal.setResol("all");
		cal.setShutter("0x012C");
		cal.setBrightness("110");
		// The calibration is stored before the app opens so the flash manager can find it for ISO
		// 100.
		new DeviceDataManager(RuntimeEnvironment.getApplication()).InsetDataCAL(cal);
		AboutUSActivity about = open(true);
		FlashManager flash = FlashManager.getInstance(about);
		// Waits the flash unit's charge time before the first shot check.
		Thread.sleep(FlashUnit.CHARGE_TIME_MS);
		assertTrue(flash.checkShutter((short) 100, "1920x1080", 0, (short) 40, false));
		assertEquals(300, flash.getCurrentDelayTiming());

		tap(about, R.id.company_service, 4);
		assertFalse(ShadowDialog.getLatestDialog() instanceof TimingTestInputDialog);
		tap(about, R.id.company_service, 1);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof TimingTestInputDialog && dialog.isShowing());
		EditText timing = (EditText) dialog.findViewById(R.id.timing_input);
		// The dialog starts at 0, not at the calibrated 300.
		assertEquals("0", timing.getText().toString());
		timing.setText("250");
		dialog.findViewById(R.id.sure).performClick();
		assertFalse(dialog.isShowing());

		assertTrue(flash.checkShutter((short) 100, "1920x1080", 0, (short) 40, false));
		assertTrue(flash.beginShutter(flash.getOTGFlashPower((short) 40), (byte) 0));
		// The timing entered, 250, replaces the calibrated 300 in what the flash receives for the
		// shot.
		assertEquals(250, host.flash.getLastTiming());
	}
}
