/*
 * Checks that Util.roundOrientation snaps a sensor angle to 0, 90, 180 or 270, given the
 * orientation currently in use.
 */
package com.allavan.sciflycam.utils;

import static org.junit.Assert.assertEquals;

import android.view.OrientationEventListener;

import org.junit.Test;

public class UtilTest {

	/** The interface orientation snaps to quarter turns and only flips 5 degrees past the midpoint. */
	@Test
	public void roundOrientationHysteresis() {
		int unknown = OrientationEventListener.ORIENTATION_UNKNOWN;
		// With no current orientation the nearest quarter turn wins: 44 goes to 0, 46 to 90 and
		// 359 to 0.
		assertEquals(0, Util.roundOrientation(44, unknown));
		assertEquals(90, Util.roundOrientation(46, unknown));
		assertEquals(0, Util.roundOrientation(359, unknown));

		// From 0, the switch to 90 needs 50 (45 + 5); from 90, the switch back to 0 needs 40 (45 -
		// 5).
		assertEquals(0, Util.roundOrientation(49, 0));
		assertEquals(90, Util.roundOrientation(50, 0));
		assertEquals(90, Util.roundOrientation(41, 90));
		assertEquals(0, Util.roundOrientation(40, 90));
		// across 0/360
		assertEquals(0, Util.roundOrientation(311, 0));
		assertEquals(270, Util.roundOrientation(310, 0));
		assertEquals(270, Util.roundOrientation(319, 270));
		assertEquals(0, Util.roundOrientation(320, 270));
	}
}
