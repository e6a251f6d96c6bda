package com.ralrinia.stubs;

// The host's part of a run under Robolectric: what a phone gives the app before it starts.
// It brings up the stand-ins (the app's servers, the media store, and the USB flash unit when
// asked) and starts the app's launcher activity through its launcher intent, as a launcher does.

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.provider.MediaStore;

import com.allavan.sciflycam.base.OptimalityParameter;
import com.ralrinia.stubs.media.MediaStoreProvider;
import com.ralrinia.stubs.server.StandInServer;
import com.ralrinia.stubs.usb.FlashUnit;
import com.talvevio.FlashManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

public class AppHost {
	public StandInServer server;
	public FlashUnit flash;

	/** Starts the servers and the media store; plugs in a USB flash unit if withFlash. */
	public AppHost(boolean withFlash) throws IOException {
		// a fresh start: no flash manager singleton left from an earlier test's app
		ReflectionHelpers.setStaticField(FlashManager.class, "gFlashManager", null);
		endLightPolls();
		server = StandInServer.startAsProxy();
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		if (withFlash) {
			flash = FlashUnit.plugIn(RuntimeEnvironment.getApplication());
		}
	}

	/**
	 * Ends the light-sensor polls (OptimalityParameter's threads) that earlier tests' camera screens
	 * left running: they would keep querying this test's flash unit between its own commands.
	 */
	private static void endLightPolls() {
		for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
			for (StackTraceElement e : t.getValue()) {
				if (e.getClassName().equals(OptimalityParameter.class.getName())) {
					// an interrupt that lands in the flash query's own sleep is dropped: repeat it
					for (int i = 0; i < 100 && t.getKey().isAlive(); i++) {
						t.getKey().interrupt();
						try {
							t.getKey().join(20);
						} catch (InterruptedException x) {
							Thread.currentThread().interrupt();
							return;
						}
					}
					break;
				}
			}
		}
	}

	/**
	 * Lets the app's own background threads (uploads, picture analysis, flash commands) end, running
	 * what they hand to the main looper, so that none of it reaches what the test does next.
	 */
	public static void awaitAppThreads() {
		long end = System.currentTimeMillis() + 30000;
		while (appThreadRunning() && System.currentTimeMillis() < end) {
			settle(1);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	/** An app thread at work: not the test's, not waiting in its looper, not the endless light poll. */
	private static boolean appThreadRunning() {
		for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
			String stack = Arrays.toString(t.getValue());
			if (t.getKey() != Thread.currentThread() && !stack.contains("android.os.MessageQueue.next(")
					&& !stack.contains(OptimalityParameter.class.getName()) && (stack.contains("com.allavan.")
					|| stack.contains("com.talvevio.") || stack.contains("com.ralrinia.RealFlashCamera."))) {
				return true;
			}
		}
		return false;
	}

	/** Waits, 20 s at most, until no other thread runs code whose name starts with owner; true when none is left. */
	public static boolean noThreadOf(String owner) throws InterruptedException {
		for (int i = 0; i < 400; i++) {
			boolean left = false;
			for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
				left |= t.getKey() != Thread.currentThread() && Arrays.toString(t.getValue()).contains(owner);
			}
			if (!left) {
				return true;
			}
			Thread.sleep(50);
		}
		return false;
	}

	/** The launcher's intent for this app, resolved as the launcher does. */
	public static Intent launcherIntent() {
		Context app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
		return intent.setClassName(app, info.activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	}

	/** Starts the launcher activity and lets it settle. */
	@SuppressWarnings("unchecked")
	public <T extends Activity> ActivityController<T> launch() throws ClassNotFoundException {
		Intent intent = launcherIntent();
		Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		settle(5);
		return controller;
	}

	/** Runs the main looper's work due in the next seconds. */
	public static void settle(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	public void stop() {
		awaitAppThreads();
		server.stop();
		ReflectionHelpers.setStaticField(FlashManager.class, "gFlashManager", null);
	}
}
