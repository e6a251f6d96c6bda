/*
 * Runs GPUImageAutoFixFilter through GPUImage on a small grey ramp and checks the result. The
 * result must be a mutable bitmap, and the source bitmap's pixels must stay as they were. The
 * strength passed to the filter blends the equalised picture with the original, so strength 0
 * gives back the source.
 */
package com.allavan.sciflycam.pq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GPUImageTest {

	@Test
	public void autoFixStretchesADullPictureByItsStrength() {
		// a dull grey ramp, levels 100..140
		Bitmap source = Bitmap.createBitmap(41, 2, Bitmap.Config.ARGB_8888);
		for (int x = 0; x < 41; x++) {
			for (int y = 0; y < 2; y++) {
				source.setPixel(x, y, Color.rgb(100 + x, 100 + x, 100 + x));
			}
		}
		// The filter gets the source bitmap as well as GPUImage, and both are set before
		// getBitmapWithFilterApplied renders.
		GPUImage gpuImage = new GPUImage(RuntimeEnvironment.getApplication());
		gpuImage.setFilter(new GPUImageAutoFixFilter(0.6f, source));
		gpuImage.setImage(source);
		Bitmap fixed = gpuImage.getBitmapWithFilterApplied();

		assertTrue(fixed.isMutable());
		assertEquals(Color.rgb(100, 100, 100), source.getPixel(0, 0));
		// equalised ends are 0 and 255; 60% of the way there
		assertEquals(40, Color.red(fixed.getPixel(0, 0)));
		assertEquals(209, Color.green(fixed.getPixel(40, 1)));
		assertEquals(Color.rgb(120, 120, 120), source.getPixel(20, 0));
		// The middle level 120 equalises to about 127, so the blend is 48 + 76.2 ≈ 124, within 1.
		assertEquals(Color.red(fixed.getPixel(20, 0)), 0.4 * 120 + 0.6 * 127, 1.0);

		gpuImage.setFilter(new GPUImageAutoFixFilter(0f, source));
		// With strength 0 no equalised share is mixed in, so a pixel comes out as the source
		// pixel.
		assertEquals(source.getPixel(30, 1), gpuImage.getBitmapWithFilterApplied().getPixel(30, 1));
	}
}
