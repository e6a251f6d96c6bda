/*
 * Launches CameraActivity through a fresh AppHost for each test and checks that the shutter and
 * reverse buttons are enabled. It then checks that the first launch starts WelcomeActivity, that
 * WelcomeActivity can be set up from that intent, and that a second launch starts nothing.
 * tearDown stops the host after each test.
 */
package com.ralrinia.RealFlashCamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.allavan.sciflycam.guide.WelcomeActivity;
import com.ralrinia.stubs.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start: the launcher intent opens the camera screen with the camera open and its controls enabled. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	private AppHost host;

	@Before
	public void setUp() throws Exception {
		host = new AppHost(false);
	}

	@After
	public void tearDown() {
		host.stop();
	}

	@Test
	public void launcherOpensTheCameraScreenAndTheGuideOnce() throws Exception {
		CameraActivity activity = host.<CameraActivity>launch().get();
		assertTrue(activity.findViewById(R.id.btn_shutter).isEnabled());
		assertTrue(activity.findViewById(R.id.reverse_button).isEnabled());
		Intent guide = shadowOf(activity).getNextStartedActivity();
		assertEquals(WelcomeActivity.class.getName(), guide.getComponent().getClassName());
		assertNotNull(Robolectric.buildActivity(WelcomeActivity.class, guide).setup().get());

		// the second run goes straight to the camera
		CameraActivity again = Robolectric.buildActivity(CameraActivity.class, AppHost.launcherIntent()).setup().get();
		assertNull(shadowOf(again).getNextStartedActivity());
	}
}
