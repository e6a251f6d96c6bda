package com.allavan.sciflycam.utils;

import android.media.ExifInterface;
import android.util.Log;

import com.allavan.sciflycam.base.ExposureCorrect;

import java.io.File;
import java.io.IOException;
import java.util.Map;

/** EXIF orientation values and copying a picture's EXIF to its corrected copy. */
public class ExifUtil {
	private static final String TAG = "ExifUtil";

	/** The tags a corrected picture keeps from the one the camera saved. */
	private static final String[] COPIED_TAGS = {
			ExifInterface.TAG_DATETIME, ExifInterface.TAG_DATETIME_ORIGINAL,
			ExifInterface.TAG_DATETIME_DIGITIZED, ExifInterface.TAG_MAKE, ExifInterface.TAG_MODEL,
			ExifInterface.TAG_ORIENTATION, ExifInterface.TAG_FLASH, ExifInterface.TAG_FOCAL_LENGTH,
			ExifInterface.TAG_F_NUMBER, ExifInterface.TAG_EXPOSURE_TIME,
			ExifInterface.TAG_ISO_SPEED_RATINGS, ExifInterface.TAG_WHITE_BALANCE,
			ExifInterface.TAG_EXPOSURE_BIAS_VALUE, ExifInterface.TAG_METERING_MODE,
			ExifInterface.TAG_SCENE_CAPTURE_TYPE, ExifInterface.TAG_DIGITAL_ZOOM_RATIO,
			ExifInterface.TAG_GPS_LATITUDE, ExifInterface.TAG_GPS_LATITUDE_REF,
			ExifInterface.TAG_GPS_LONGITUDE, ExifInterface.TAG_GPS_LONGITUDE_REF,
			ExifInterface.TAG_GPS_ALTITUDE, ExifInterface.TAG_GPS_ALTITUDE_REF,
			ExifInterface.TAG_GPS_TIMESTAMP, ExifInterface.TAG_GPS_DATESTAMP,
			ExifInterface.TAG_GPS_PROCESSING_METHOD };

	/** The rotation in degrees that the picture's EXIF orientation asks for, 0 when unreadable. */
	public static int getExifOrientation(String path) {
		try {
			ExifInterface exif = new ExifInterface(path);
			return getRotationByExifOrientation(exif.getAttribute(ExifInterface.TAG_ORIENTATION));
		} catch (IOException e) {
			Log.e(TAG, "getExifOrientation : " + e);
			return 0;
		}
	}

	public static int getRotationByExifOrientation(String exifOrientation) {
		if (String.valueOf(ExifInterface.ORIENTATION_ROTATE_90).equals(exifOrientation)) {
			return 90;
		} else if (String.valueOf(ExifInterface.ORIENTATION_ROTATE_180).equals(exifOrientation)) {
			return 180;
		} else if (String.valueOf(ExifInterface.ORIENTATION_ROTATE_270).equals(exifOrientation)) {
			return 270;
		}
		return 0;
	}

	public static String getExifOrientationByRotation(int rotation) {
		switch ((rotation % 360 + 360) % 360) {
		case 90:
			return String.valueOf(ExifInterface.ORIENTATION_ROTATE_90);
		case 180:
			return String.valueOf(ExifInterface.ORIENTATION_ROTATE_180);
		case 270:
			return String.valueOf(ExifInterface.ORIENTATION_ROTATE_270);
		default:
			return String.valueOf(ExifInterface.ORIENTATION_NORMAL);
		}
	}

	/**
	 * Copies src's EXIF tags into the JPEG dst, then sets the extra attributes (may be null) and
	 * stores comment as the user comment. A picture whose colours were corrected (a corrector and a
	 * pqSelection other than 0) is marked with manual white balance.
	 */
	public static void copyExifData(File src, File dst, Map<String, String> extraAttributes,
			String comment, ExposureCorrect exposureCorrect, int pqSelection) throws IOException {
		ExifInterface srcExif = new ExifInterface(src.getAbsolutePath());
		ExifInterface dstExif = new ExifInterface(dst.getAbsolutePath());
		for (String tag : COPIED_TAGS) {
			String value = srcExif.getAttribute(tag);
			if (value != null) {
				dstExif.setAttribute(tag, value);
			}
		}
		if (extraAttributes != null) {
			for (Map.Entry<String, String> entry : extraAttributes.entrySet()) {
				dstExif.setAttribute(entry.getKey(), entry.getValue());
			}
		}
		if (comment != null) {
			dstExif.setAttribute(ExifInterface.TAG_USER_COMMENT, comment);
		}
		if (exposureCorrect != null && pqSelection != 0) {
			dstExif.setAttribute(ExifInterface.TAG_WHITE_BALANCE,
					String.valueOf(ExifInterface.WHITEBALANCE_MANUAL));
		}
		dstExif.saveAttributes();
	}
}
