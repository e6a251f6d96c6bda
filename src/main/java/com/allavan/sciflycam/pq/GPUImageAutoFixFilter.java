package com.allavan.sciflycam.pq;

import android.graphics.Bitmap;

/**
 * Automatic contrast fix: equalises the luma histogram of the source picture and blends the
 * equalised luma with the original by the strength (0 keeps the picture, 1 equalises fully).
 * The change of luma is added to each colour channel, so the colours keep their chroma.
 */
public class GPUImageAutoFixFilter {
	private final int[] mLumaMap = new int[256];

	public GPUImageAutoFixFilter(float strength, Bitmap source) {
		int w = source.getWidth();
		int h = source.getHeight();
		long[] histogram = new long[256];
		int[] row = new int[w];
		for (int y = 0; y < h; y++) {
			source.getPixels(row, 0, w, 0, y, w, 1);
			for (int x = 0; x < w; x++) {
				histogram[luma(row[x])]++;
			}
		}
		long total = (long) w * h;
		long cdfMin = 0;
		for (int i = 0; i < 256; i++) {
			if (histogram[i] > 0) {
				cdfMin = histogram[i];
				break;
			}
		}
		long cdf = 0;
		for (int i = 0; i < 256; i++) {
			cdf += histogram[i];
			int equalised = total == cdfMin ? i : (int) ((cdf - cdfMin) * 255 / (total - cdfMin));
			mLumaMap[i] = Math.round(i + strength * (Math.max(equalised, 0) - i));
		}
	}

	Bitmap apply(Bitmap image) {
		int w = image.getWidth();
		int h = image.getHeight();
		Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		int[] row = new int[w];
		for (int y = 0; y < h; y++) {
			image.getPixels(row, 0, w, 0, y, w, 1);
			for (int x = 0; x < w; x++) {
				int c = row[x];
				int delta = mLumaMap[luma(c)] - luma(c);
				row[x] = (c & 0xff000000) | (clamp(((c >> 16) & 0xff) + delta) << 16)
						| (clamp(((c >> 8) & 0xff) + delta) << 8) | clamp((c & 0xff) + delta);
			}
			result.setPixels(row, 0, w, 0, y, w, 1);
		}
		return result;
	}

	private static int luma(int c) {
		return (77 * ((c >> 16) & 0xff) + 150 * ((c >> 8) & 0xff) + 29 * (c & 0xff)) >> 8;
	}

	private static int clamp(int value) {
		return value < 0 ? 0 : (value > 255 ? 255 : value);
	}
}
