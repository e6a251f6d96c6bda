/*
 * Checks ExposureCorrect.whitebalance_correct on a one-row, three-pixel bitmap. With factors of 1
 * and a last argument of 0, the pixels stay exactly as they were. With entries from
 * Constants.ExposureCorrectU and ExposureCorrectV, the chroma is rotated (last argument 2) or
 * scaled per axis (last argument 0). Results are measured in YUV from yuv: luma, chroma angle and
 * chroma length are compared, each within 1.5.
 */
package com.allavan.sciflycam.base;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.allavan.sciflycam.utils.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExposureCorrectTest {
	/**
	 * Two coloured pixels and one neutral grey; for 128,128,128 the U and V formulas give exactly
	 * 0, so neither rotation nor scaling can move it.
	 */
	private static final int[] COLOURS = { Color.rgb(200, 120, 60), Color.rgb(60, 110, 190), Color.rgb(128, 128, 128) };

	private static Bitmap picture() {
		Bitmap bitmap = Bitmap.createBitmap(COLOURS.length, 1, Bitmap.Config.ARGB_8888);
		// The stride equals the width because the row holds just the three colours.
		bitmap.setPixels(COLOURS, 0, COLOURS.length, 0, 0, COLOURS.length, 1);
		return bitmap;
	}

	/** {Y, U, V} of a colour, BT.601. */
	private static double[] yuv(int c) {
		int r = Color.red(c), g = Color.green(c), b = Color.blue(c);
		// Y is luma and U, V are the blue- and red-difference chroma, so the angle and length of
		// (U, V) capture hue and saturation separately from brightness.
		return new double[] { 0.299 * r + 0.587 * g + 0.114 * b, -0.168736 * r - 0.331264 * g + 0.5 * b,
				0.5 * r - 0.418688 * g - 0.081312 * b };
	}

	@Test
	public void colourTemperatureTurnsOrScalesTheChroma() {
		ExposureCorrect correct = new ExposureCorrect();
		Bitmap same = picture();
		// The identity case uses exact pixel equality, not the tolerance used below.
		correct.whitebalance_correct(same, COLOURS.length, 1, 1f, 1f, 0);
		for (int i = 0; i < COLOURS.length; i++) {
			assertEquals(COLOURS[i], same.getPixel(i, 0));
		}

		// entry 4 turns by 15 degrees, entry 8 scales U by 0.76 and V by 1.4
		Bitmap turned = picture();
		correct.whitebalance_correct(turned, COLOURS.length, 1, Constants.ExposureCorrectU[4],
				Constants.ExposureCorrectV[4], 2);
		Bitmap scaled = picture();
		correct.whitebalance_correct(scaled, COLOURS.length, 1, Constants.ExposureCorrectU[8],
				Constants.ExposureCorrectV[8], 0);
		// Only the two coloured pixels are measured, since grey has a zero chroma vector and no
		// defined angle.
		for (int i = 0; i < 2; i++) {
			double[] before = yuv(COLOURS[i]);
			double[] after = yuv(turned.getPixel(i, 0));
			assertEquals(before[0], after[0], 1.5);
			// For the first pixel, U is about -43.5 and V about 44.9, an angle near 134 degrees,
			// so the turned pixel should sit near 149; neither colour's angle wraps past 180
			// degrees.
			double turn = Math.toDegrees(Math.atan2(after[2], after[1]) - Math.atan2(before[2], before[1]));
			assertEquals(15, turn, 1.5);
			// A pure rotation must keep the chroma length, unlike the scaling case where each axis
			// changes by its own factor.
			assertEquals(Math.hypot(before[1], before[2]), Math.hypot(after[1], after[2]), 1.5);
			double[] s = yuv(scaled.getPixel(i, 0));
			assertEquals(before[1] * 0.76, s[1], 1.5);
			assertEquals(before[2] * 1.4, s[2], 1.5);
		}
		// grey has no chroma to correct
		assertEquals(COLOURS[2], turned.getPixel(2, 0));
		assertEquals(COLOURS[2], scaled.getPixel(2, 0));
	}
}
