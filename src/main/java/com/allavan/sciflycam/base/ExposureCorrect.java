package com.allavan.sciflycam.base;

import android.graphics.Bitmap;

/**
 * Colour-temperature correction of a picture taken with the external flash. It works on the
 * chroma of each pixel (U, V of BT.601 YUV) and keeps its luma, with a pair taken from
 * Constants.ExposureCorrectU / ExposureCorrectV:
 * mode 2 turns the (U, V) plane by the angle whose cosine is u and sine is v;
 * mode 0 scales U by u and V by v. (1, 1) in mode 0 leaves the picture as it is.
 */
public class ExposureCorrect {

	public ExposureCorrect() {
	}

	/** Corrects the w x h area of a mutable bitmap in place. */
	public void whitebalance_correct(Bitmap bitmap, int w, int h, float u, float v, int mode) {
		int[] row = new int[w];
		for (int y = 0; y < h; y++) {
			bitmap.getPixels(row, 0, w, 0, y, w, 1);
			for (int x = 0; x < w; x++) {
				int c = row[x];
				int r = (c >> 16) & 0xff;
				int g = (c >> 8) & 0xff;
				int b = c & 0xff;
				float cu = -0.168736f * r - 0.331264f * g + 0.5f * b;
				float cv = 0.5f * r - 0.418688f * g - 0.081312f * b;
				float nu, nv;
				if (mode == 2) {
					nu = cu * u - cv * v;
					nv = cu * v + cv * u;
				} else {
					nu = cu * u;
					nv = cv * v;
				}
				// Only the change of chroma is converted back, so the luma stays as it was.
				float du = nu - cu;
				float dv = nv - cv;
				r = clamp(r + Math.round(1.402f * dv));
				g = clamp(g - Math.round(0.344136f * du + 0.714136f * dv));
				b = clamp(b + Math.round(1.772f * du));
				row[x] = (c & 0xff000000) | (r << 16) | (g << 8) | b;
			}
			bitmap.setPixels(row, 0, w, 0, y, w, 1);
		}
	}

	private static int clamp(int value) {
		return value < 0 ? 0 : (value > 255 ? 255 : value);
	}
}
