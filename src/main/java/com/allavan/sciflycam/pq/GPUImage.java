package com.allavan.sciflycam.pq;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Applies a filter to a picture. The filter runs on the CPU, so the result does not depend on
 * an OpenGL context.
 */
public class GPUImage {
	private GPUImageAutoFixFilter mFilter;
	private Bitmap mImage;

	public GPUImage(Context context) {
	}

	public void setFilter(GPUImageAutoFixFilter filter) {
		mFilter = filter;
	}

	public void setImage(Bitmap bitmap) {
		mImage = bitmap;
	}

	/** A new mutable bitmap holding the filtered picture; the image set stays unchanged. */
	public Bitmap getBitmapWithFilterApplied() {
		if (mImage == null) {
			return null;
		}
		if (mFilter == null) {
			return mImage.copy(Bitmap.Config.ARGB_8888, true);
		}
		return mFilter.apply(mImage);
	}
}
