/*
 * Drives CameraActivity through an AppHost, with or without the external flash. The outcomes are
 * checked on the live camera parameters, the IMG_ and VID_ files in the image folder, media store
 * rows, started intents, dialogs and stored preferences. Most tests start the screen through
 * launch(), and tearDown takes down whatever controller and host a test left set. Actions go in as
 * clicks by view id, views found by tag, or touch and key events sent through the activity's
 * dispatch methods. Each action is followed by AppHost.settle before the next check.
 */
package com.ralrinia.RealFlashCamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.allavan.sciflycam.about.AboutUSActivity;
import com.allavan.sciflycam.base.CameraPreference;
import com.allavan.sciflycam.dialog.NewMobileInfoDialog;
import com.allavan.sciflycam.dialog.UniversalDialog;
import com.allavan.sciflycam.guide.WelcomeActivity;
import com.allavan.sciflycam.setting.CameraSettingActivity;
import com.allavan.sciflycam.ui.PopupWidgetSetting;
import com.allavan.sciflycam.ui.PopupWidgetSettingAdapter;
import com.allavan.sciflycam.utils.ImageTools;
import com.allavan.sciflycam.widgets.CameraCapabilities;
import com.allavan.sciflycam.widgets.ItemTag;
import com.allavan.sciflycam.widgets.WidgetBase;
import com.ralrinia.stubs.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * The camera screen's jobs, through CameraActivity as the launcher opens it, against the camera,
 * recorder and media store stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraScreenTest {
	/**
	 * The preference set passed to CameraPreference for every setting these tests change or read,
	 * except the flash effect, which is read from "CAMERA_PREFRENCES_MAIN".
	 */
	private static final String ADV = "CAMERA_PREFRENCES_ADV";
	/**
	 * The settings the server holds for Build.MODEL when a test runs with the flash; filled once,
	 * when the class loads, from the pairs below.
	 */
	private static final Map<String, String> FLASH_CONFIG = new HashMap<String, String>();
	static {
		String[] pairs = { "ALS", "0x10,0x10", "ISO", "100,100", "Shutter", "0x012C,0x0136", "Distance", "0x02,0x02",
				"Resol", "3264x2448,1920x1080", "Brightness", "110,110", "ExposureTime", "33,33", "Tune", "0x00,0x00",
				"LED", "0x02", "Charger", "0x0B", "Threshold", "0xC0", "Delta", "0x30", "HeadsetOTG", "0x01" };
		// Steps two at a time: pairs[i] is a key and pairs[i + 1] its value.
		for (int i = 0; i < pairs.length; i += 2) {
			FLASH_CONFIG.put(pairs[i], pairs[i + 1]);
		}
	}
	/**
	 * Set by launch or directly by a test; tearDown stops it only when it is set.
	 */
	private AppHost host;
	/**
	 * Kept so tearDown can pause, stop and destroy the activity; a test that destroys it itself
	 * sets it back to null.
	 */
	private ActivityController<CameraActivity> controller;
	private CameraActivity activity;

	/**
	 * Runs before each test, so every launch sees the same free space for saving pictures and
	 * videos.
	 */
	@Before
	public void setUp() {
		// the phone has 1 GB free
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 262144, 262144, 262144);
	}

	@After
	public void tearDown() {
		// controller and host stay null if a test fails before creating them, or if a test has
		// already taken them down.
		if (controller != null) {
			controller.pause().stop().destroy();
		}
		if (host != null) {
			host.stop();
		}
	}

	/**
	 * Creates the host, optionally primed with the flash settings, and starts CameraActivity
	 * through it with window focus granted, keeping both the controller and the activity for
	 * helpers and tearDown.
	 */
	private CameraActivity launch(boolean withFlash) throws Exception {
		host = new AppHost(withFlash);
		if (withFlash) {
			// the server knows this phone's flash settings, and answers once the unit is open
			host.server.data.putConfig(Build.MODEL, FLASH_CONFIG);
			// The latch starts at one; only externalFlashEffectsAndExpertMode, the single
			// launch(true) caller, counts it down, after the phone picker appears.
			host.server.data.hold = new CountDownLatch(1);
		}
		// the screen in front has the window focus, as on a phone
		controller = host.<CameraActivity>launch().windowFocusChanged(true);
		activity = controller.get();
		return activity;
	}

	/**
	 * Clicks the view found by id through performClick, skipping touch dispatch, then calls
	 * AppHost.settle(2).
	 */
	private void click(int id) {
		activity.findViewById(id).performClick();
		AppHost.settle(2);
	}

	/**
	 * Reads the parameters of the activity's open camera, so the assertions see what the screen
	 * actually set.
	 */
	private Camera.Parameters camera() {
		return activity.getCamera().getParameters();
	}

	/**
	 * Files in the image folder whose names start with prefix; when listFiles returns null (no
	 * folder), the list is empty.
	 */
	private static List<File> files(String prefix) {
		List<File> found = new ArrayList<File>();
		File[] files = ImageTools.getImageFolder().listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			if (files[i].getName().startsWith(prefix)) {
				found.add(files[i]);
			}
		}
		return found;
	}

	/** The media store rows of a table: _data, _size, _display_name, content uri. */
	private static List<String[]> rows(Uri table) {
		List<String[]> rows = new ArrayList<String[]>();
		// Ordered by _id, so later inserts come later; the tests rely on this when they use get(1)
		// and get(3).
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(table,
				new String[] { "_data", "_size", "_display_name", "_id" }, null, null, "_id");
		while (c.moveToNext()) {
			// The fourth column is the item's content uri, made by appending the _id to the table
			// uri, for example table + "/5".
			rows.add(new String[] { c.getString(0), c.getString(1), c.getString(2),
					table + "/" + c.getString(3) });
		}
		c.close();
		return rows;
	}

	/** The view under root whose tag is the option (an effect value or a widget's ItemTag). */
	private static View option(View root, String value) {
		// A tag matches when it equals value (effect buttons) or when it is an ItemTag whose
		// option equals value (widget rows).
		Object tag = root.getTag();
		if (value.equals(tag) || (tag instanceof ItemTag && value.equals(((ItemTag) tag).option))) {
			return root;
		}
		// Searches depth first through the children; the first match in child order wins, and null
		// comes back when nothing under root matches.
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			View found = option(((ViewGroup) root).getChildAt(i), value);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static void touch(Activity activity, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// Goes through the activity's dispatchTouchEvent, so the view tree routes the event by
		// position, as it would a finger, unlike performClick.
		activity.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
		AppHost.settle(1);
	}

	/** A finger's touch, through the window, at this part of the view's width across its middle. */
	private void finger(View view, int action, float part) {
		// Window coordinates of the view's top-left corner; part 0 is the left edge and 1 the
		// right, so part 0.5 on a 200 px view at x = 40 touches x = 140.
		int[] at = new int[2];
		view.getLocationInWindow(at);
		touch(activity, action, at[0] + view.getWidth() * part, at[1] + view.getHeight() / 2f);
	}

	private void tap(View view) {
		finger(view, MotionEvent.ACTION_DOWN, 0.5f);
		finger(view, MotionEvent.ACTION_UP, 0.5f);
	}

	/**
	 * True only when the activity handled both the down and the up event; false from either means
	 * the key was left unused.
	 */
	private boolean key(int code) {
		boolean down = activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		boolean up = activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		AppHost.settle(1);
		return down && up;
	}

	@Test
	public void theGuideChoiceDecidesAnalyticsAndDoubleBackExits() throws Exception {
		// On a first start the screen opens the welcome guide; its intent is taken here and
		// replayed to build the guide for each choice.
		launch(false);
		Intent guide = shadowOf(activity).getNextStartedActivity();
		// The refusal runs first, so its count is taken before any Tracker line exists.
		boolean[] choices = { false, true };
		int[] hits = new int[2];
		for (int i = 0; i < choices.length; i++) {
			WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, guide).setup().get();
			((ViewPager) welcome.findViewById(R.id.welcome)).setCurrentItem(4, false);
			AppHost.settle(1);
			// Page 4 holds the on/off choice; the start button then closes the guide and stores
			// the choice under the user permission key.
			welcome.findViewById(choices[i] ? R.id.start_tip_imon : R.id.start_tip_imoff).performClick();
			welcome.findViewById(R.id.start_tip_6).performClick();
			assertTrue(welcome.isFinishing());
			// Read with the opposite default, so the check fails if nothing was stored.
			assertEquals(choices[i], CameraPreference.getBooleanValue(ADV, CameraPreference.getUserPermissonKey(), !choices[i]));
			click(R.id.btn_shutter);
			// Counts all Tracker log lines so far; they add up across passes, so the second count
			// includes the first.
			hits[i] = ShadowLog.getLogsForTag("Tracker").size();
		}
		// refused: the shot reports nothing; allowed: the shutter click goes to the analytics tracker
		assertEquals(0, hits[0]);
		assertTrue(hits[1] > 0);
		assertTrue(ShadowLog.getLogsForTag("Tracker").get(0).msg.contains("&el=shutter clicik"));

		// back once warns, and the warning lapses after two seconds; back twice in a row exits
		assertTrue(key(KeyEvent.KEYCODE_BACK));
		assertEquals(activity.getString(R.string.click_exit), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		AppHost.settle(2);
		// After the pause this press only warns again; the press right after it exits.
		key(KeyEvent.KEYCODE_BACK);
		assertFalse(activity.isFinishing());
		key(KeyEvent.KEYCODE_BACK);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void photoWithTheLedOffOnAndAutoIsSavedStoredAndShown() throws Exception {
		// Set before launch, so the screen finds it when it starts.
		CameraPreference.setIntValue(ADV, CameraPreference.getPictureStaticTimePreferenceKey(), 5);
		launch(false);
		assertEquals("auto", camera().getFlashMode());
		// Each strobe click moves the flash mode one step from auto, to off, then on, then back to
		// auto, and one photo is taken in each mode.
		String[] cycle = { "off", "on", "auto" };
		for (int i = 0; i < cycle.length; i++) {
			click(R.id.strobe_button);
			assertEquals(cycle[i], camera().getFlashMode());
			click(R.id.btn_shutter);
			// Each shot adds exactly one IMG_ file, and the screen shows it in the review image.
			assertEquals(i + 1, files("IMG_").size());
			// the review image shows the new picture
			assertEquals(View.VISIBLE, activity.findViewById(R.id.preview_image).getVisibility());
		}
		assertNotNull(activity.mGalleryBitmap);
		List<String[]> rows = rows(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		assertEquals(3, rows.size());
		// Each media store row must match its file on disk in size and display name.
		for (String[] row : rows) {
			File file = new File(row[0]);
			assertEquals(file.length(), Long.parseLong(row[1]));
			assertEquals(file.getName(), row[2]);
		}

		// the volume key shoots; with a date watermark the rewritten picture goes to the media
		// store under its own name and size
		CameraPreference.setBooleanValue(ADV, CameraPreference.getDateWatermarkPreferenceKey(), true);
		assertTrue(key(KeyEvent.KEYCODE_VOLUME_UP));
		// The fourth row can appear after key() has returned, so the loop polls in real time, up
		// to 50 × 100 ms = 5 s.
		for (int i = 0; i < 50 && rows(MediaStore.Images.Media.EXTERNAL_CONTENT_URI).size() < 4; i++) {
			Thread.sleep(100);
			AppHost.settle(1);
		}
		rows = rows(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		assertEquals(4, files("IMG_").size());
		// With rows ordered by _id, index 3 is the watermarked picture's row.
		String[] marked = rows.get(3);
		assertEquals(new File(marked[0]).getName(), marked[2]);
		assertEquals(new File(marked[0]).length(), Long.parseLong(marked[1]));
		// set to do nothing, the volume key is left to the system
		CameraPreference.setStringValue(ADV, CameraPreference.getVolumeKeysPreferenceKey(), "volume_key_function_none");
		assertFalse(key(KeyEvent.KEYCODE_VOLUME_UP));
		// No new picture was taken, so the count stays at 4.
		assertEquals(4, files("IMG_").size());
	}

	@Test
	public void theRingPadSwitchesToVideoWhichRecordsAFileAndTheGalleryIcon() throws Exception {
		launch(false);
		View shutter = activity.findViewById(R.id.btn_shutter);
		View pad = activity.findViewById(R.id.switch_ring_pad);
		int[] at = new int[2];
		// Screen coordinates of the shutter's centre; the press starts there and moves up 40 px
		// before heading for the pad's video button.
		shutter.getLocationOnScreen(at);
		float x = at[0] + shutter.getWidth() / 2f;
		float y = at[1] + shutter.getHeight() / 2f;
		touch(activity, MotionEvent.ACTION_DOWN, x, y);
		touch(activity, MotionEvent.ACTION_MOVE, x, y - 40);
		pad.getLocationOnScreen(at);
		float videoX = at[0] + pad.getWidth() / 2f;
		// The video button sits one ring radius above the pad's centre.
		float videoY = at[1] + pad.getHeight() / 2f - activity.getResources().getDimension(R.dimen.ringpad_radius);
		touch(activity, MotionEvent.ACTION_MOVE, videoX, videoY);
		touch(activity, MotionEvent.ACTION_UP, videoX, videoY);
		assertTrue(activity.getPreview().isVideo());
		// Switching modes takes no picture.
		assertEquals(0, files("IMG_").size());

		click(R.id.btn_shutter);
		// The first shutter click in video mode starts recording and creates the VID_ file.
		assertEquals(1, files("VID_").size());
		File video = files("VID_").get(0);
		// the phone's decoder gives the recorded video's first frame
		ShadowMediaMetadataRetriever.addFrame(video.getAbsolutePath(), -1,
				Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));
		// While recording, the settings button is hidden.
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.setting_button).getVisibility());
		AppHost.settle(2);
		// The second click stops recording; the file then holds more than 24 bytes, a video row
		// points at it, and the gallery icon gets a bitmap.
		click(R.id.btn_shutter);
		assertFalse(activity.getPreview().isTakingPhoto());
		assertTrue(video.length() > 24);
		assertEquals(video.getAbsolutePath(), rows(MediaStore.Video.Media.EXTERNAL_CONTENT_URI).get(0)[0]);
		assertNotNull(activity.mGalleryBitmap);
	}

	@Test
	public void switchesToTheFrontCameraAndBackAndOpensTheGallery() throws Exception {
		launch(false);
		// Camera id 1 is the front camera, and the strobe button is hidden while it is in use.
		click(R.id.reverse_button);
		assertEquals(1, activity.getPreview().getCameraId());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.strobe_button).getVisibility());
		click(R.id.reverse_button);
		assertEquals(0, activity.getPreview().getCameraId());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.strobe_button).getVisibility());

		// with no picture the gallery opens the whole collection, then the latest picture
		click(R.id.photo_button);
		Intent review = shadowOf(activity).getNextStartedActivity();
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, review.getData());
		click(R.id.btn_shutter);
		click(R.id.btn_shutter);
		click(R.id.photo_button);
		review = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.android.camera.action.REVIEW", review.getAction());
		// After two shots the review intent carries the content uri of the second one, the row at
		// index 1.
		assertEquals(rows(MediaStore.Images.Media.EXTERNAL_CONTENT_URI).get(1)[3], review.getData().toString());
	}

	@Test
	public void colourEffects() throws Exception {
		launch(false);
		// The describe button shows the colour effect strip; picking an effect sets it on the
		// camera and hides the strip again.
		click(R.id.describe_button);
		View effects = activity.findViewById(R.id.effect_hscrollview);
		assertEquals(View.VISIBLE, effects.getVisibility());
		option(effects, "sepia").performClick();
		AppHost.settle(1);
		assertEquals("sepia", camera().getColorEffect());
		assertEquals(View.INVISIBLE, effects.getVisibility());
	}

	@Test
	public void externalFlashEffectsAndExpertMode() throws Exception {
		launch(true);
		// the flash unit talks on its own threads: wait in real time for the phone picker of the
		// opened unit, then for the settings found for the phone, which the user confirms, and for
		// the flash to be set up
		for (int i = 0; i < 500 && !(ShadowDialog.getLatestDialog() instanceof NewMobileInfoDialog); i++) {
			Thread.sleep(20);
			AppHost.settle(0);
		}
		// Releases the server's held answer once the phone picker is showing.
		host.server.data.hold.countDown();
		for (int i = 0; i < 500 && !(ShadowDialog.getLatestDialog() instanceof UniversalDialog); i++) {
			Thread.sleep(20);
			AppHost.settle(0);
		}
		ShadowDialog.getLatestDialog().findViewById(R.id.conclusion_button).performClick();
		for (int i = 0; i < 500 && !activity.isExtFlashMode(); i++) {
			Thread.sleep(20);
			AppHost.settle(0);
		}
		AppHost.settle(2);
		assertTrue(activity.isExtFlashMode());
		click(R.id.describe_button);
		View effects = activity.findViewById(R.id.ext_flash_effect_hscrollview);
		assertEquals(View.VISIBLE, effects.getVisibility());
		// The chosen flash effect is stored in the main preference set, not in ADV.
		option(effects, "effect_outdoor").performClick();
		AppHost.settle(1);
		assertEquals("effect_outdoor", CameraPreference.getStringValue("CAMERA_PREFRENCES_MAIN",
				CameraPreference.getExternalFlashEffectPreferenceKey(), null));
		assertFalse(activity.isExpertMode());
		// the flash sets ISO itself unless in expert mode
		click(R.id.btn_slide_Side);
		WidgetBase iso = activity.getHolder().getSideBar().getCameraCapabilities().getWidgetBase(R.drawable.widget_iso);
		assertFalse(iso.getToggleButton().isEnabled());
		click(R.id.describe_button);
		assertEquals(View.VISIBLE, effects.getVisibility());
		// Expert mode needs a confirmation in the dialog that opens, hence the click on sure.
		option(effects, "effect_expert").performClick();
		AppHost.settle(1);
		ShadowDialog.getLatestDialog().findViewById(R.id.sure).performClick();
		AppHost.settle(1);
		assertTrue(activity.isExpertMode());
		click(R.id.btn_slide_Side);
		iso = activity.getHolder().getSideBar().getCameraCapabilities().getWidgetBase(R.drawable.widget_iso);
		assertTrue(iso.getToggleButton().isEnabled());
	}

	@Test
	public void theSideBarSettingsReachTheCamera() throws Exception {
		launch(false);
		click(R.id.btn_slide_Side);
		CameraCapabilities caps = activity.getHolder().getSideBar().getCameraCapabilities();
		// the first options of their panels, where a finger picks them on screen
		String[][] picks = { { "iso", "ISO100" }, { "whitebalance", "incandescent" },
				{ "auto-exposure", "center-weighted" }, { "focus-mode", "infinity" } };
		int[] widgets = { R.drawable.widget_iso, R.drawable.widget_whilebalance, R.drawable.widget_metering,
				R.drawable.widget_face };
		// Each widget is opened and its option picked with real taps; the camera parameter named
		// in picks[i][0] must then hold picks[i][1].
		for (int i = 0; i < picks.length; i++) {
			WidgetBase widget = caps.getWidgetBase(widgets[i]);
			tap(widget.getToggleButton());
			// The focus row is tagged focus_mode_infinity while the camera value is infinity;
			// every other row is tagged with the camera value itself.
			String value = i == 3 ? "focus_mode_infinity" : picks[i][1];
			tap(option(widget.getWidgetContainer(), value));
			assertEquals(picks[i][1], camera().get(picks[i][0]));
		}
		WidgetBase exposure = caps.getWidgetBase(R.drawable.widget_exposure);
		tap(exposure.getToggleButton());
		// dragged to its end
		View seekBar = exposure.getWidgetContainer().findViewById(R.id.progressBarNew);
		// Pressed at the middle, then dragged to and lifted at the right edge (part 1), which must
		// set the highest compensation the camera allows.
		finger(seekBar, MotionEvent.ACTION_DOWN, 0.5f);
		finger(seekBar, MotionEvent.ACTION_MOVE, 1);
		finger(seekBar, MotionEvent.ACTION_UP, 1);
		assertEquals(camera().getMaxExposureCompensation(), camera().getExposureCompensation());
	}

	/** Clicks the popup row named by its title. */
	private void popupRow(int title) {
		// Opens the settings popup anew on each call, then looks for the row.
		activity.findViewById(R.id.setting_button).performClick();
		PopupWidgetSetting popup = (PopupWidgetSetting) activity.findViewById(R.id.btn_setting_popup);
		ListView list = (ListView) popup.findViewById(R.id.btn_setting_list);
		PopupWidgetSettingAdapter adapter = (PopupWidgetSettingAdapter) list.getAdapter();
		for (int p = 0; p < adapter.getCount(); p++) {
			// Row p shows the name at getFlagPositions().get(p); titles are resource ids, compared
			// as ints.
			if (adapter.getNames()[adapter.getFlagPositions().get(p)] == title) {
				list.performItemClick(adapter.getView(p, null, list), p, 0);
				AppHost.settle(1);
				return;
			}
		}
		// Fails the test when no row in the adapter has the title.
		throw new AssertionError("no row " + title);
	}

	@Test
	public void theSettingsPopupSetsTimerBurstMuteFaceDetectionAndOpensSettingsAndAbout() throws Exception {
		launch(false);
		// One click on the timer row sets a 5 s delay; the shot then waits, and no file exists
		// until AppHost.settle(5).
		popupRow(R.string.set_timing);
		assertEquals("5", CameraPreference.getStringValue(ADV, CameraPreference.getDelayTimerPreferenceKey(), null));
		click(R.id.btn_shutter);
		assertEquals(0, files("IMG_").size());
		AppHost.settle(5);
		assertEquals(1, files("IMG_").size());
		// Two more clicks bring the delay to 0, so the row steps through three values, from 5 via
		// one more to 0.
		popupRow(R.string.set_timing);
		popupRow(R.string.set_timing);
		assertEquals("0", CameraPreference.getStringValue(ADV, CameraPreference.getDelayTimerPreferenceKey(), null));

		// With burst on, one shutter press adds three pictures, taking the count from 1 to 4.
		popupRow(R.string.set_continuous);
		click(R.id.btn_shutter);
		AppHost.settle(2);
		assertEquals(4, files("IMG_").size());

		popupRow(R.string.set_mute);
		assertTrue(CameraPreference.getBooleanValue(ADV, CameraPreference.getMuteSoundPreferenceKey(), false));
		popupRow(R.string.set_face_detection);
		assertTrue(CameraPreference.getBooleanValue(ADV, CameraPreference.getFaceDetectionPreferenceKey(), false));

		// The last two rows start other screens; each started intent is built into its activity,
		// which must not finish on start.
		popupRow(R.string.set_more);
		Intent settings = shadowOf(activity).getNextStartedActivity();
		assertEquals(CameraSettingActivity.class.getName(), settings.getComponent().getClassName());
		assertFalse(Robolectric.buildActivity(CameraSettingActivity.class, settings).setup().get().isFinishing());
		popupRow(R.string.img_us);
		Intent about = shadowOf(activity).getNextStartedActivity();
		assertEquals(AboutUSActivity.class.getName(), about.getComponent().getClassName());
		assertFalse(Robolectric.buildActivity(AboutUSActivity.class, about).setup().get().isFinishing());
	}

	@Test
	public void capturesForAnotherAppIntoItsOutput() throws Exception {
		// No launch() here: the camera is reached through ThirdAppCamera, with an
		// ACTION_IMAGE_CAPTURE intent that names out.jpg as the output.
		host = new AppHost(false);
		File out = new File(RuntimeEnvironment.getApplication().getCacheDir(), "out.jpg");
		Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(out));
		ActivityController<ThirdAppCamera> caller = Robolectric.buildActivity(ThirdAppCamera.class, capture).setup();
		// ThirdAppCamera starts CameraActivity, and that started intent is replayed to build the
		// camera screen.
		Intent camera = shadowOf(caller.get()).getNextStartedActivity();
		controller = Robolectric.buildActivity(CameraActivity.class, camera).setup();
		activity = controller.get();
		AppHost.settle(3);
		click(R.id.btn_shutter);
		// The picture goes to the given output, the camera screen finishes, and nothing is saved
		// in the image folder.
		assertNotNull(BitmapFactory.decodeFile(out.getPath()));
		assertTrue(activity.isFinishing());
		assertEquals(0, files("IMG_").size());
		// After a pause and resume, the caller must finish with RESULT_OK.
		caller.pause().resume();
		assertTrue(caller.get().isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(caller.get()).getResultCode());
	}

	@Test
	public void leavingTheScreenStopsItsOrientationSensor() throws Exception {
		// the phone has an accelerometer
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		launch(false);
		// While running, the screen has a sensor listener registered.
		assertFalse(shadowOf(sensors).getListeners().isEmpty());
		controller.pause().stop().destroy();
		// Set to null so tearDown does not take the destroyed activity down a second time.
		controller = null;
		assertTrue(shadowOf(sensors).getListeners().isEmpty());
	}

	@Test
	public void aNewIntentWithoutActionKeepsTheScreen() throws Exception {
		launch(false);
		// An intent with no action reaches the running activity through newIntent; it must not
		// mark the screen as started by another app, and the shutter still saves to the image
		// folder.
		controller.newIntent(new Intent(activity, CameraActivity.class));
		AppHost.settle(1);
		assertFalse(activity.isFromThirdApp());
		click(R.id.btn_shutter);
		assertEquals(1, files("IMG_").size());
	}
}
