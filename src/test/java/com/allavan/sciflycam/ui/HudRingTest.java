package com.allavan.sciflycam.ui;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HudRingTest {

	@Test
	public void ringStaysInsideThePreviewSurface() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FrameLayout parent = new FrameLayout(activity);
		FocusHudRing ring = new FocusHudRing(activity);
		parent.addView(ring);
		parent.layout(0, 0, 1000, 800);
		ring.layout(0, 0, 100, 100);

		// until the surface size is known the parent is the bound
		ring.setPosition(0, 400);
		assertEquals(0f, ring.getX(), 0f);
		// a 600x800 surface centred in the parent starts at x 200
		ring.updateRingBound(600, 800);
		ring.setPosition(0, 400);
		assertEquals(200f, ring.getX(), 0f);
		ring.setPosition(1000, 400);
		assertEquals(700f, ring.getX(), 0f);
		assertEquals(350f, ring.getY(), 0f);
	}
}
