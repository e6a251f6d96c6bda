/*
 * Draws FlashPowerSeekbarNumComplex onto a Canvas whose drawText only records each string, with
 * the default locale set to Germany, where the decimal separator is a comma. The labels must still
 * come out with a point. Locale.setDefault changes the whole JVM, so tearDown puts back the locale
 * saved when the test object was built.
 */
package com.allavan.sciflycam.ui;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class FlashPowerSeekbarNumTest {
	private final Locale locale = Locale.getDefault();

	@After
	public void tearDown() {
		Locale.setDefault(locale);
	}

	@Test
	public void labelsAndTheCurrentValueShowOnAPhoneWithADecimalComma() {
		Locale.setDefault(Locale.GERMANY);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FlashPowerSeekbarNumComplex strip = new FlashPowerSeekbarNumComplex(activity);
		// Laying the strip out at 320 × 32 gives it a size before draw; the bitmap matches those
		// bounds.
		strip.layout(0, 0, 320, 32);
		strip.setCurrentNum(3.7f);
		final List<String> drawn = new ArrayList<String>();
		strip.draw(new Canvas(Bitmap.createBitmap(320, 32, Bitmap.Config.ARGB_8888)) {
			// Only drawText is replaced, so other drawing still goes to the bitmap while the text
			// calls are collected in order.
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				drawn.add(text);
			}
		});
		// whole values without their ".0", the maximum in full, then the value's whole number highlighted
		assertEquals(Arrays.asList("1", "2", "3", "4", "4.8", "3"), drawn);
	}
}
