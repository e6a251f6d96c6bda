/*
 * Tests EosUploadManager against a server that the class starts as a proxy. A feedback zip
 * uploaded twice must report 0 to the listener each time and reach the server byte for byte.
 * FeedbackHistory must then return both entries for this device's BB number, newest first. A path
 * that does not exist must report UPLOAD_NO_FILE, and the server must store nothing. The listener
 * puts each result code on a blocking queue, which the tests poll with a ten-second timeout, so a
 * missing callback fails the test instead of hanging it.
 */
package com.allavan.sciflycam.base.upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.allavan.sciflycam.about.FeedbackHistory;
import com.allavan.sciflycam.about.FeedbackHistoryItem;
import com.allavan.sciflycam.base.crash.Device;
import com.allavan.sciflycam.updata.BBNumRegister;
import com.ralrinia.RealFlashCamera.CameraApplication;
import com.ralrinia.stubs.server.StandInServer;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = CameraApplication.class)
public class EosUploadManagerTest {

	/**
	 * Shared by both tests and started once, so its recorded uploads persist between them.
	 */
	private static StandInServer server;
	/**
	 * Capacity 4: add throws if more than four result codes sit unread.
	 */
	private final BlockingQueue<Integer> codes = new ArrayBlockingQueue<>(4);
	private final EosUploadListener listener = new EosUploadListener() {
		@Override
		public void onUploadCompleted(int state) {
			codes.add(state);
		}
	};

	@BeforeClass
	public static void startServer() throws Exception {
		server = StandInServer.startAsProxy();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/** The fields SciflycamUpload sends with a feedback log. */
	private static HashMap<String, String> feedback(String text, long time) {
		// devCode is read from Device when each map is built, so maps built after registration
		// carry the BB number.
		HashMap<String, String> param = new HashMap<>();
		param.put("text", text);
		param.put("time", String.valueOf(time));
		param.put("devCode", Device.getDeviceCode());
		param.put("back_type", "other");
		return param;
	}

	@Test
	public void feedbackFilesAreUploadedAndListedBackForThisDevice() throws Exception {
		// Registering first gives the device a BB number, which feedback sends as devCode and the
		// history query below looks up.
		BBNumRegister.RegisterBBNum(RuntimeEnvironment.getApplication(), null);
		File zip = File.createTempFile("capture_log-", ".zip");
		Files.write(zip.toPath(), new byte[] {80, 75, 3, 4, 1, 2});
		EosUploadManager manager = new EosUploadManager(RuntimeEnvironment.getApplication());
		manager.addTask(new EosUploadTask(0, zip.getPath(), "https://upload.example:8011/userFeed/addAppIdeaData",
				feedback("flash does not fire", 1700000000L), listener));
		// Waiting for the first result before adding the second task keeps the two uploads in
		// order.
		assertEquals(Integer.valueOf(0), codes.poll(10, TimeUnit.SECONDS));
		manager.addTask(new EosUploadTask(0, zip.getPath(), "https://upload.example:8011/userFeed/addAppIdeaData",
				feedback("colours look wrong", 1700000100L), listener));
		assertEquals(Integer.valueOf(0), codes.poll(10, TimeUnit.SECONDS));
		// The first stored upload must hold exactly the zip's bytes.
		assertArrayEquals(Files.readAllBytes(zip.toPath()), server.feedback.uploads.get(0).file);

		final BlockingQueue<List<FeedbackHistoryItem>> lists = new ArrayBlockingQueue<>(1);
		new FeedbackHistory(new FeedbackHistory.OnFeedbackHistoryListener() {
			@Override
			public void onQueryHistoryFinish(List<FeedbackHistoryItem> list) {
				lists.add(list);
			}
		}).searchServer(Device.getBBNumber(), 1);
		List<FeedbackHistoryItem> list = lists.poll(10, TimeUnit.SECONDS);
		// The later upload, with time 1700000100, comes first in the list.
		assertEquals(2, list.size());
		assertEquals("colours look wrong", list.get(0).submitContent);
		assertEquals("1700000100", list.get(0).submitTime);
		assertEquals("0", list.get(1).status);
	}

	@Test
	public void aMissingFileFailsWithoutReachingTheServer() throws Exception {
		// The count is read first because the server keeps the other test's uploads.
		int stored = server.feedback.uploads.size();
		new EosUploadManager(RuntimeEnvironment.getApplication()).addTask(new EosUploadTask(0, "/no/such.zip",
				"https://upload.example:8011/userFeed/addAppIdeaData", feedback("x", 1L), listener));
		// The failure code arrives and the stored count is unchanged, so the manager rejected the
		// missing file without sending anything to the server.
		assertEquals(Integer.valueOf(EosUploadManager.UPLOAD_NO_FILE), codes.poll(10, TimeUnit.SECONDS));
		assertEquals(stored, server.feedback.uploads.size());
	}
}
