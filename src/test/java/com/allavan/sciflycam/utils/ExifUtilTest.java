/*
 * Checks that ExifUtil copies EXIF tags from a camera JPEG onto a rewritten one, adding a user
 * comment and a white balance, and that it maps rotations to EXIF orientation strings and back,
 * with 0 for unknown values and missing files.
 */
package com.allavan.sciflycam.utils;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.media.ExifInterface;

import com.allavan.sciflycam.base.ExposureCorrect;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExifUtilTest {

	/**
	 * Writes a blank 16x8 JPEG at quality 90 into the app cache, giving a real file whose EXIF
	 * block can be written and read back.
	 */
	private File jpeg(String name) throws Exception {
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		FileOutputStream out = new FileOutputStream(f);
		Bitmap.createBitmap(16, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return f;
	}

	/** The corrected picture keeps the camera's orientation and gets the app comment. */
	@Test
	public void correctedPictureKeepsOrientationAndComment() throws Exception {
		File src = jpeg("IMG_1.jpg");
		ExifInterface exif = new ExifInterface(src.getPath());
		// Stores the orientation string for a 90-degree rotation, which must survive the copy
		// below.
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, ExifUtil.getExifOrientationByRotation(90));
		exif.setAttribute(ExifInterface.TAG_MODEL, "phone");
		exif.saveAttributes();
		File dst = jpeg("IMG_1pq");

		// Copies tags from src onto dst and writes "v1.0 flash" as the user comment.
		ExifUtil.copyExifData(src, dst, null, "v1.0 flash", new ExposureCorrect(), 2);

		assertEquals(90, ExifUtil.getExifOrientation(dst.getPath()));
		ExifInterface copied = new ExifInterface(dst.getPath());
		assertEquals("phone", copied.getAttribute(ExifInterface.TAG_MODEL));
		assertEquals("v1.0 flash", copied.getAttribute(ExifInterface.TAG_USER_COMMENT));
		// The copy carries white balance "1", a tag the test never set on the source.
		assertEquals("1", copied.getAttribute(ExifInterface.TAG_WHITE_BALANCE));
		// A path with no file behind it gives orientation 0 instead of an error.
		assertEquals(0, ExifUtil.getExifOrientation(new File(src.getParent(), "none.jpg").getPath()));
	}

	@Test
	public void orientationValuesMapBothWays() {
		// Round trip for each quarter turn: rotation to orientation string and back must give the
		// same degrees.
		for (int rotation : new int[] { 0, 90, 180, 270 }) {
			assertEquals(rotation, ExifUtil.getRotationByExifOrientation(ExifUtil.getExifOrientationByRotation(rotation)));
		}
		// 450 degrees maps like 90, to orientation "6".
		assertEquals("6", ExifUtil.getExifOrientationByRotation(450));
		// "2" is not among the strings produced for quarter turns and, like null, yields rotation
		// 0.
		assertEquals(0, ExifUtil.getRotationByExifOrientation("2"));
		assertEquals(0, ExifUtil.getRotationByExifOrientation(null));
	}
}
