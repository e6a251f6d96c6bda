package com.allavan.sciflycam.base;

import android.hardware.Camera;

/**
 * The open camera as Preview drives it: the camera and the listener that measures the
 * brightness of its preview frames. Preview makes one when a camera opens and drops it when the
 * camera closes.
 */
public class CameraController {

	public static class Size {
		public int width;
		public int height;

		public Size(int width, int height) {
			this.width = width;
			this.height = height;
		}
	}

	private final Camera mCamera;
	private final PreviewCallbackListener mPreviewCallbackListener = new PreviewCallbackListener();

	CameraController(Camera camera) {
		mCamera = camera;
	}

	public PreviewCallbackListener getPreviewCallbackListener() {
		return mPreviewCallbackListener;
	}

	/**
	 * Starts the preview with the brightness listener attached, since a camera may drop its
	 * preview callback when the preview stops (as it does after a picture).
	 */
	void startPreview() {
		mCamera.setPreviewCallback(mPreviewCallbackListener);
		mCamera.startPreview();
	}
}
