/*
 * Checks SwitchRingPad's touch handling: while closed it returns false, so touches pass through,
 * and once opened it reports through RingPadListener the event id of the button under the finger
 * when it lifts. The pad is opened and the main looper idled before each down-and-up pair, and
 * every activation is collected in a list that is checked at the end.
 */
package com.allavan.sciflycam.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.MotionEvent;

import com.ralrinia.RealFlashCamera.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SwitchRingPadTest {

	@Test
	public void liftingOnAButtonActivatesIt() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		SwitchRingPad pad = new SwitchRingPad(activity, null);
		// Lays the pad out as a 400 by 400 square, so its centre is at (200, 200), the point both
		// touch positions below are measured from.
		pad.layout(0, 0, 400, 400);
		final List<Integer> activated = new ArrayList<Integer>();
		pad.setListener(new SwitchRingPad.RingPadListener() {
			@Override
			public void onButtonActivated(int eventId) {
				activated.add(eventId);
			}
		});
		// closed: touches pass through
		assertFalse(pad.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, 200, 0)));

		// The ring radius in pixels, read from the same dimension resource the pad is built with.
		float radius = activity.getResources().getDimension(R.dimen.ringpad_radius);
		// The first pass lifts one radius above the centre (with a radius of 100 px, at y = 100);
		// the second lifts on the centre itself.
		for (float y : new float[] { 200 - radius, 200 }) {
			// Opens the pad anew for each pass and runs the main looper one second ahead, so the
			// opening animation can run before the touch arrives.
			pad.animateOpen();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			pad.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, y, 0));
			pad.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 200, y, 0));
		}
		// the video button sits straight above the centre; lifting at the centre activates nothing
		assertEquals(1, activated.size());
		// The single activation came from the lift above the centre, and it carries event id 2.
		assertEquals(2, (int) activated.get(0));
	}
}
