/*
 * Drives Preview inside a minimal ShotActivity under Robolectric, whose ShadowCamera supplies the
 * camera. The tests cover: opening and releasing the camera across the lifecycle; a single photo;
 * a self-timer with a burst; cancelling the timer; a burst with an external flash; video
 * recording; switching cameras; and settings mapped onto Camera.Parameters. ShotActivity records
 * every callback and every handler message in one ordered list. Tests advance the main looper with
 * idle, then assert on that list, on messages picked by their what code, on files in ImageTools'
 * image folder, and on the shadow camera's state.
 */
package com.allavan.sciflycam.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.FrameLayout;

import com.allavan.sciflycam.utils.ImageTools;
import com.ralrinia.RealFlashCamera.CameraApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = CameraApplication.class)
public class PreviewTest {

	/**
	 * Drives the preview as CameraActivity does: adds it in onCreate, hands it the handler in
	 * onResume, removes it in onStop, opens the camera on message 14, and joins every shot step.
	 */
	public static class ShotActivity extends Activity implements Preview.CallBackForFlash, Preview.HudFocusListener {
		/**
		 * Holds callback names and "msg" plus the what code in arrival order, so tests can assert
		 * how callbacks and handler messages interleave.
		 */
		final List<String> events = new ArrayList<String>();
		/**
		 * Message.obtain copies each message, because the looper recycles the original after
		 * handleMessage returns, while the tests read its data later.
		 */
		final List<Message> messages = new ArrayList<Message>();
		FrameLayout frame;
		Preview preview;
		boolean extFlash;
		/**
		 * Stays -1 until triggerFlash stores the detected value, so a positive value shows
		 * detection ran between beforeTakePicture and triggerFlash.
		 */
		int previewY = -1;

		final Handler ui = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				messages.add(Message.obtain(msg));
				events.add("msg" + msg.what);
				// Calling preview.onResume only when this message arrives is why the first test
				// expects "msg14" before every message that opening the camera posts.
				if (msg.what == 14) {
					preview.onResume();
				}
			}
		};

		@Override
		protected void onCreate(Bundle state) {
			super.onCreate(state);
			frame = new FrameLayout(this);
			setContentView(frame);
			preview = new Preview(this, state, this);
			preview.setHudFocusListener(this);
			frame.addView(preview);
		}

		@Override
		protected void onResume() {
			super.onResume();
			// onStop removed the preview, so a restart adds it back; the check avoids adding a
			// view that already has this parent, which addView rejects with an exception.
			if (frame.getChildCount() == 0) {
				frame.addView(preview);
			}
			// Runs on every resume, so after a stop and start the preview is given the handler
			// again before it opens the camera.
			preview.initPreviewVar(ui, 480, 640);
		}

		@Override
		protected void onStop() {
			frame.removeView(preview);
			super.onStop();
		}

		public void onFocusStart(boolean smallAdjust) {
			events.add("focusStart");
		}

		public void onFocusReturns(boolean sound, boolean success, boolean cancelled, int distance, int level) {
			events.add("focus:" + success);
		}

		public void beforeAutoFocus() {
			events.add("beforeAutoFocus");
		}

		public void afterAutoFocus() {
			events.add("afterAutoFocus");
		}

		public void beforeTakePicture() {
			events.add("beforeTakePicture");
			// Detection starts here and stops in triggerFlash, so previewY covers exactly the span
			// between these two callbacks.
			preview.startDetectPreviewY();
		}

		public void triggerFlash() {
			events.add("triggerFlash");
			preview.stopDetectPreviewY();
			previewY = preview.getPreviewY();
			if (extFlash) {
				// This is the path under test in burstWaitsForTheExternalFlashToRecharge, which
				// then expects ISO100 and a burst that pauses after its first shot.
				preview.setIsoForExtFlash(false);
			}
		}

		public void afterTakePicture() {
			events.add("afterTakePicture");
		}

		public void getPictureInfor(ExifInterface exif) {
			events.add("exif:" + exif.getAttribute(ExifInterface.TAG_ORIENTATION));
		}

		public void onPictureFile(byte[] data, String picPath) {
			events.add("file");
		}

		/**
		 * Matching is by prefix, so "focus" selects both "focusStart" and "focus:true"; "msg3"
		 * would also match codes such as "msg31", so callers rely on no such message arriving
		 * after events.clear.
		 */
		List<String> only(String... kinds) {
			List<String> list = new ArrayList<String>();
			for (String event : events) {
				for (String kind : kinds) {
					if (event.startsWith(kind)) {
						list.add(event);
					}
				}
			}
			return list;
		}

		List<Message> messages(int what) {
			List<Message> list = new ArrayList<Message>();
			for (Message msg : messages) {
				if (msg.what == what) {
					list.add(msg);
				}
			}
			return list;
		}
	}

	/**
	 * Moves the main looper's clock forward by ms and runs every message due in that span; idle(0)
	 * runs only what is already due.
	 */
	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Small pictures keep the JPEGs quick to make. */
	private static ActivityController<ShotActivity> open() {
		// Ids 0 and 1 set the resolution for both cameras, so pictures stay 640x480 after a camera
		// switch.
		for (int id = 0; id < 2; id++) {
			CameraPreference.setStringValue("CAMERA_PREFRENCES_ADV", CameraPreference.getResolutionPreferenceKey(id),
					"640 x 480(4:3)");
		}
		// setup runs create, start and resume; idle(0) then delivers message 14 and the messages
		// that opening the camera posts.
		ActivityController<ShotActivity> controller = Robolectric.buildActivity(ShotActivity.class).setup();
		idle(0);
		return controller;
	}

	private static ShadowCamera shadow(Camera camera) {
		return Shadow.extract(camera);
	}

	@Test
	public void opensWhenAttachedAndReleasesWhenDetached() {
		ActivityController<ShotActivity> controller = open();
		ShotActivity a = controller.get();
		Camera camera = a.preview.getCamera();
		assertNotNull(camera);
		assertTrue(shadow(camera).isPreviewing());
		// The exact list also proves that no focus or picture callback fires merely from opening.
		assertEquals(Arrays.asList("msg14", "msg31", "msg24", "msg9", "msg11"), a.events);
		Bundle size = a.messages(31).get(0).getData();
		assertEquals(640, size.getInt("picture_size_width"));
		// The width comes from message 31's data and the height from the Preview itself, and both
		// follow the 640 x 480 setting.
		assertEquals(480, a.preview.getCurrentPicSize().height);

		// Stopping removes the view, which must release the camera, clear both references and post
		// message 15 exactly once.
		controller.pause().stop();
		idle(0);
		assertTrue(shadow(camera).isReleased());
		assertNull(a.preview.getCamera());
		assertNull(a.preview.getCameraController());
		assertEquals(1, a.messages(15).size());

		// A restart adds the view again, and a second message 11 shows the opening sequence ran
		// again.
		controller.start().resume();
		idle(0);
		assertNotNull(a.preview.getCamera());
		assertEquals(2, a.messages(11).size());
	}

	@Test
	public void takesAPhotoWithTheCallbacksInOrder() throws IOException {
		ShotActivity a = open().get();
		// With the back sensor at 90 degrees, orientation 0 should give EXIF orientation 6, the
		// standard code for a 90-degree rotation.
		a.preview.onOrientationChanged(0);
		// Dropping the open-time events leaves only the shot's own sequence for comparison.
		a.events.clear();
		a.preview.takePicturePressed();
		// The flag is set during the press itself, before any looper time passes.
		assertTrue(a.preview.isTakingPhoto());
		idle(1000);

		assertEquals(Arrays.asList("focusStart", "beforeAutoFocus", "focus:true", "afterAutoFocus",
				"beforeTakePicture", "triggerFlash", "exif:6", "file", "afterTakePicture", "msg3", "msg7"),
				a.only("focus", "before", "after", "trigger", "exif", "file", "msg3", "msg7"));
		// Message 3 carries the saved File under "File"; the file must decode at the configured
		// 640x480.
		File file = (File) a.messages(3).get(0).getData().getSerializable("File");
		assertEquals(ImageTools.getImageFolder(), file.getParentFile());
		assertTrue(file.getName().endsWith(".jpg"));
		byte[] jpeg = Files.readAllBytes(file.toPath());
		Bitmap picture = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		assertEquals(640, picture.getWidth());
		assertEquals(480, picture.getHeight());
		Message thumbnail = a.messages(7).get(0);
		assertNotNull(thumbnail.getData().getParcelable("Bitmap"));
		// An arg2 of 1 marks the thumbnail for review, as in selfTimerThenBurst, where only the
		// last shot gets it.
		assertEquals(1, thumbnail.arg2);
		// the sensor is mounted at 90 degrees
		assertEquals(90, a.preview.mThumbnailRotation);
		assertTrue(a.previewY > 0);
		assertFalse(a.preview.isTakingPhoto());
		// Once the shot completes, the flag is clear and the camera is previewing again.
		assertTrue(shadow(a.preview.getCamera()).isPreviewing());
	}

	@Test
	public void selfTimerThenBurst() {
		ShotActivity a = open().get();
		// A 2-second delay with a 3-shot burst: after 1500 ms nothing has been taken, and after
		// 5000 more all three pictures are saved.
		a.preview.setPhotoTimeDelay("2");
		a.preview.setBurstMode("3");
		a.preview.takePicturePressed();
		assertTrue(a.preview.isTakingPhotoOrOnTimer());
		// While only the timer runs, isTakingPhotoOrOnTimer is true but isTakingPhoto is false.
		assertFalse(a.preview.isTakingPhoto());
		idle(1500);
		assertTrue(a.only("beforeTakePicture").isEmpty());

		idle(5000);
		List<Message> saved = a.messages(3);
		assertEquals(3, saved.size());
		List<Integer> review = new ArrayList<Integer>();
		for (Message msg : a.messages(7)) {
			review.add(msg.arg2);
		}
		// only the last shot of the burst is shown for review
		assertEquals(Arrays.asList(0, 0, 1), review);
		// Exactly three files assumes the image folder was empty when this test began.
		assertEquals(3, ImageTools.getImageFolder().list().length);
		assertFalse(a.preview.isBursting());
		assertTrue(a.preview.isPhaseEq(0));
		List<Message> controls = a.messages(8);
		// The first message 8 has "Show" false and the last has it true, so the controls are
		// hidden for the whole run and shown again at its end.
		assertFalse(controls.get(0).getData().getBoolean("Show"));
		assertTrue(controls.get(controls.size() - 1).getData().getBoolean("Show"));
	}

	@Test
	public void shutterDuringTheTimerCancelsIt() {
		ShotActivity a = open().get();
		a.preview.setPhotoTimeDelay("5");
		a.preview.takePicturePressed();
		// The second press lands 1 second into the 5-second timer; 6000 more ms pass with no
		// picture started, so the press cancelled the timer rather than shooting.
		idle(1000);
		a.preview.takePicturePressed();
		idle(6000);
		assertTrue(a.only("beforeTakePicture").isEmpty());
		assertFalse(a.preview.isTakingPhotoOrOnTimer());
	}

	@Test
	public void burstWaitsForTheExternalFlashToRecharge() {
		ShotActivity a = open().get();
		a.extFlash = true;
		a.preview.setBurstMode("2");
		a.preview.takePicturePressed();
		// With the external flash, only the first of two burst shots is saved within 2000 ms, and
		// the burst is still marked as running.
		idle(2000);
		assertEquals(1, a.messages(3).size());
		assertTrue(a.messages(32).get(0).getData().getBoolean("is_burst_mode"));
		assertTrue(a.preview.isBursting());
		assertFalse(a.preview.isTakingPhoto());
		assertEquals("ISO100", a.preview.getCamera().getParameters().get("iso"));

		// takePictureOnTimer resumes the paused burst; its second shot is saved and the burst
		// ends.
		a.preview.takePictureOnTimer(200, false);
		idle(2000);
		assertEquals(2, a.messages(3).size());
		assertFalse(a.preview.isBursting());
	}

	@Test
	public void recordsAVideo() throws IOException {
		ShotActivity a = open().get();
		a.preview.setVideoMode();
		assertTrue(a.preview.isSupportRecordNow());
		a.preview.takePicturePressed();
		assertTrue(a.preview.isTakingPhoto());
		idle(1000);
		// Recording reports a positive start time in message 18 and posts message 22 once.
		assertTrue(a.messages(18).get(0).getData().getLong("Video_start_time") > 0);
		assertEquals(1, a.messages(22).size());

		// A second press stops recording; it posts message 21 once, and message 4 gives the video
		// file's path.
		a.preview.takePicturePressed();
		idle(0);
		assertFalse(a.preview.isTakingPhoto());
		assertEquals(1, a.messages(21).size());
		File video = new File(a.messages(4).get(0).getData().getString("video_name"));
		DataInputStream in = new DataInputStream(new FileInputStream(video));
		// Skips the first four bytes; the fifth must be 'f'.
		in.readInt();
		assertEquals('f', in.read());
		in.close();
		// one second at the 480p profile's rates
		assertEquals(24 + 8 + (6000000 + 96000) / 8, video.length());
		assertEquals(a.preview.getBitRate(), 6000000 + 96000);
		// After the recording stops, the camera is locked again.
		assertTrue(shadow(a.preview.getCamera()).isLocked());
	}

	@Test
	public void switchesToTheFrontCameraAndBack() {
		ShotActivity a = open().get();
		Camera back = a.preview.getCamera();
		// Before any switch, the id to switch to is 1.
		assertEquals(1, a.preview.getCameraIdAfterSwitch());
		assertTrue(a.preview.switchCamera());
		idle(0);
		assertTrue(shadow(back).isReleased());
		assertEquals(1, a.preview.getCameraId());
		assertTrue(a.preview.isFrontCamera());
		assertNull(a.preview.getSupportedFlashValues());
		assertEquals(1, a.messages(16).size());
		// Message 16 arrives once, and a second message 11 shows the opening sequence ran for the
		// front camera.
		assertEquals(2, a.messages(11).size());

		a.preview.onOrientationChanged(0);
		a.preview.takePicturePressed();
		idle(1000);
		// the front sensor is mounted at 270 degrees
		assertTrue(a.events.contains("exif:8"));

		// Switching back changes the id at once, with no idle needed.
		assertTrue(a.preview.switchCamera());
		assertEquals(0, a.preview.getCameraId());
		assertFalse(a.preview.isFrontCamera());
	}

	@Test
	public void settingsMapOntoTheCameraParameters() {
		// These values are stored before opening, so they are applied as the camera opens.
		CameraPreference.setStringValue("CAMERA_PREFRENCES_MAIN", CameraPreference.getFlashPreferenceKey(0), "flash_on");
		CameraPreference.setStringValue("CAMERA_PREFRENCES_MAIN", CameraPreference.getISOPreferenceKey(), "ISO200");
		CameraPreference.setStringValue("CAMERA_PREFRENCES_ADV", CameraPreference.getQualityPreferenceKey(), "50");
		Preview preview = open().get().preview;
		Camera.Parameters p = preview.getCamera().getParameters();
		assertEquals("on", p.getFlashMode());
		assertEquals("ISO200", p.get("iso"));
		assertEquals(50, p.getJpegQuality());

		assertTrue(preview.getSupportedFlashValues().containsAll(Arrays.asList(Preview.FlashValue.VIDEOFlashValue)));
		preview.setFlashMode("flash_torch");
		assertEquals("torch", preview.getCamera().getParameters().getFlashMode());
		assertEquals("flash_torch", preview.getFlashValue());

		List<String> exposures = preview.getSupportedExposures();
		// Exposure values are listed as strings, with "0" at the middle index.
		assertEquals("0", exposures.get(exposures.size() / 2));
		preview.setExposureCompensation("6");
		assertEquals(6, preview.getExposureCompensation());
		assertTrue(preview.getSupportedISOs() instanceof ArrayList);
		assertTrue(preview.getSupportedFocusValues().contains("focus_mode_continuous_picture"));

		preview.setFocusInfinity();
		assertEquals("infinity", preview.getCamera().getParameters().getFocusMode());
		// Leaving infinity focus returns the focus mode to "auto".
		preview.unsetFocusInfinity();
		assertEquals("auto", preview.getCamera().getParameters().getFocusMode());

		preview.setSceneMode("night");
		assertEquals("night", preview.getSceneMode());
		// a value the camera does not list is not sent
		preview.setWhiteBalance("sodium", true);
		assertEquals("auto", preview.getCamera().getParameters().getWhiteBalance());
	}
}
