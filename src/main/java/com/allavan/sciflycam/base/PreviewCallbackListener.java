package com.allavan.sciflycam.base;

import android.hardware.Camera;

/**
 * Measures the brightness of the preview: the mean luma (0..255) of the NV21 frames that arrive
 * while detection is enabled.
 */
public class PreviewCallbackListener implements Camera.PreviewCallback {
	// Every SAMPLE_STEP-th luma byte is read; the mean of a whole frame changes little.
	private static final int SAMPLE_STEP = 16;

	private volatile boolean mDetect = false;
	private long mLumaSum = 0;
	private long mLumaCount = 0;

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		if (!mDetect || data == null) {
			return;
		}
		// NV21 holds the luma plane (w*h bytes) first, followed by w*h/2 bytes of chroma.
		int lumaLength = data.length * 2 / 3;
		long sum = 0;
		long count = 0;
		for (int i = 0; i < lumaLength; i += SAMPLE_STEP) {
			sum += data[i] & 0xff;
			count++;
		}
		synchronized (this) {
			mLumaSum += sum;
			mLumaCount += count;
		}
	}

	/** Starts a new measurement. */
	public synchronized void enableDetect() {
		mLumaSum = 0;
		mLumaCount = 0;
		mDetect = true;
	}

	/** Stops measuring; the frames seen so far keep their mean. */
	public void disableDetect() {
		mDetect = false;
	}

	/** Mean luma of the frames seen while enabled, 0 when none arrived. */
	public synchronized int getBrightness() {
		return mLumaCount == 0 ? 0 : (int) (mLumaSum / mLumaCount);
	}
}
