/*
 * Runs the device-number registration and the APK version check and download against a
 * StandInServer that starts once as a proxy before all tests and stops after them. The
 * registration test compares the server's stored device count before and after three calls. The
 * upgrade test adds APKs to the server step by step and reads the message VersionCheckThread posts
 * to a main-looper Handler after each step. It then downloads the newest APK, watching the
 * progress reports in a queue, and compares the saved file byte for byte.
 */
package com.allavan.sciflycam.updata;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.allavan.sciflycam.base.crash.Device;
import com.allavan.sciflycam.utils.Constants;
import com.ralrinia.RealFlashCamera.CameraApplication;
import com.ralrinia.stubs.server.StandInServer;
import com.valdafen.utils.upgrade.IDownloadListener;
import com.valdafen.utils.upgrade.impl.ApkUpgradeImpl;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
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
public class UpdataTest {

	/**
	 * Shared by every test in the class for the whole run, so whatever one test stores on it is
	 * still there for the next.
	 */
	private static StandInServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = StandInServer.startAsProxy();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Test
	public void theBBNumberIsRegisteredOnceAndGivenToEveryCallback() throws Exception {
		final List<String> got = new ArrayList<>();
		BBNumRegister.BBNumCallBack callBack = new BBNumRegister.BBNumCallBack() {
			@Override
			public void onBBNumGet(String bbNum) {
				got.add(bbNum);
			}
		};
		// Counted before the calls, so the check below holds whatever earlier tests have already
		// stored on the shared server.
		int devices = server.store.devices.size();
		// Three calls, the first without a callback, must add exactly one device in all, and each
		// non-null callback must receive the number once.
		BBNumRegister.RegisterBBNum(RuntimeEnvironment.getApplication(), null);
		BBNumRegister.RegisterBBNum(RuntimeEnvironment.getApplication(), callBack);
		BBNumRegister.RegisterBBNum(RuntimeEnvironment.getApplication(), callBack);
		assertEquals(devices + 1, server.store.devices.size());
		assertEquals(2, got.size());
		assertEquals(Device.getBBNumber(), got.get(0));
		assertEquals(got.get(0), got.get(1));
		// The number the callbacks receive, parsed as a long, is the key of a device the server
		// has stored.
		assertTrue(server.store.devices.containsKey(Long.parseLong(got.get(0))));
	}

	/** Runs a VersionCheckThread and gives the message it sends. */
	private static int check(ApkUpgradeImpl upgrade) throws Exception {
		// Filled on the main looper: the thread only posts through the handler, and handleMessage
		// runs when the looper is idled below.
		final List<Integer> what = new ArrayList<>();
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				what.add(msg.what);
			}
		};
		VersionCheckThread thread = new VersionCheckThread(handler, upgrade);
		thread.start();
		thread.join(10000);
		// Runs the messages the thread posted to the main looper; without this, what stays empty.
		shadowOf(Looper.getMainLooper()).idle();
		// Only the first message counts; if none arrived within the ten-second join, get(0) throws
		// IndexOutOfBoundsException.
		return what.get(0);
	}

	@Test
	public void aNewerVersionIsFoundAndItsApkDownloaded() throws Exception {
		File dir = Files.createTempDirectory("apk").toFile();
		// Downloads go into dir, and the name "App" becomes the file App.apk that is compared at
		// the end.
		ApkUpgradeImpl upgrade = new ApkUpgradeImpl(RuntimeEnvironment.getApplication(), dir.getPath(), "App", "100001");
		// the server holds no APK of this package yet, then only the installed version 1.0
		assertEquals(Constants.MSG_CHECK_VERSION_NO, check(upgrade));
		File same = new File(dir, "same.apk");
		Files.write(same.toPath(), new byte[10]);
		server.upgrade.addApk("com.ralrinia.RealFlashCamera", "1.0", same, "");
		assertEquals(Constants.MSG_CHECK_VERSION_NO, check(upgrade));

		// 300 KiB of bytes that follow a pattern (i * 31, keeping only the low eight bits), so a
		// truncated or reordered download fails the byte comparison.
		byte[] apk = new byte[300 * 1024];
		for (int i = 0; i < apk.length; i++) {
			apk[i] = (byte) (i * 31);
		}
		File served = new File(dir, "served.apk");
		Files.write(served.toPath(), apk);
		server.upgrade.addApk("com.ralrinia.RealFlashCamera", "1.10", served, "faster flash");
		assertEquals(Constants.MSG_CHECK_NEW_VERSION, check(upgrade));
		assertEquals("1.10", upgrade.getAPKVersion());
		// The size is reported in kilobytes as text: 307200 bytes / 1024 = "300".
		assertEquals("300", upgrade.getAPKsize());
		assertEquals("faster flash", upgrade.getUpdateLog());

		// Holds up to 200 reports, enough for progress from 0 to 100 plus an error; add throws if
		// the queue is full.
		final BlockingQueue<Integer> percents = new ArrayBlockingQueue<>(200);
		upgrade.update(new IDownloadListener() {
			@Override
			public void onDownloadException(int exception) {
				// Errors are stored negated, so the loop below can tell them apart from progress
				// and stop on them.
				percents.add(-exception);
			}

			@Override
			public void onDownloadSizeChange(int percent) {
				percents.add(percent);
			}
		});
		int last = -1;
		Integer p;
		// Reads until no report comes for ten seconds (null), a report is an error (negative) or
		// progress reaches 100; each progress value must be above the one before it.
		while ((p = percents.poll(10, TimeUnit.SECONDS)) != null && p >= 0 && p < 100) {
			assertTrue(p > last);
			last = p;
		}
		// The loop must have ended on 100, not on a timeout or an error.
		assertEquals(Integer.valueOf(100), p);
		// At least one progress report above 0 came before completion.
		assertTrue(last > 0);
		assertArrayEquals(apk, Files.readAllBytes(new File(dir, "App.apk").toPath()));
	}
}
