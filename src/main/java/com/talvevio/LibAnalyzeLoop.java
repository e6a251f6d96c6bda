/*
 * A thin Java binding to the native library "ANALYZE". Each method is a static native entry point
 * with no Java logic, so results, state and any needed call order all live in the native code. The
 * methods cover setup, shutter-speed and smart-mode settings, a calibration start stage and a loop
 * stage fed with pixel data, and getters for numbers and per-index data.
 */
package com.talvevio;

class LibAnalyzeLoop
{
	static
	{
		// The library loads once, when the class is first initialized; if it cannot be found, that
		// first use fails with an UnsatisfiedLinkError, and every native call here depends on this
		// load.
		System.loadLibrary("ANALYZE");
	}

	public static native void AnalyzeLoopInit();

	public static native void SetDefaultMaxShutterSpeed(int shutterSpeed);

	/**
	 * Parameters: calibration mode, start, step, back step, mini step, number of photos, rate,
	 * timeout and code.
	 */
	public static native void AnalyzeLoopInitStepMode(int calibrationMode, int start, int step, int backStep, int miniStep, int number, int rate, int timeout, int code);

	public static native void SetPhotoShutterSpeed(int shutterSpeed);

	public static native void SetSmartModeDefaultPercentageArea(int percentageArea);

	public static native void SetSmartModeDefaultSS(int ss);

	public static native void SetSmartModeFailCounter(int failCounter);

	public static native void SetSmartModeRepeatCounter(int repeatCounter);

	public static native void SetSmartModeExtraRate(int extraRate);

	public static native void SetSmartModeCenterJudgeRegion(int aveY_range, int variance_range);

	public static native void SetSmartModeCenterErrorRegionValue(int errorRegionValue);

	public static native boolean AnalyzeLoopCalibrationStartStage();

	/**
	 * The pixel array is passed together with its width and height, so the caller must keep all
	 * three consistent.
	 */
	public static native boolean AnalyzeLoopCalibrationLoopStage(int[] pixels, int width, int height);

	public static native int AnalyzeLoopGetMagicParameter(int which);

	public static native int AnalyzeLoopGetModifyNumber(int mode, int magicNumber);

	public static native int AnalyzeLoopGetMagicStatus(int selector, int index);

	public static native int AnalyzeLoopGetMagicNumber(int which);

	public static native int GetPrivateAnalyzeIndexData(int rowIndex, int columnIndex, int dataIndex);

	public static native int GetPrivateAnalyzeIndexDataValue(int rowIndex, int columnIndex, int dataIndex);
}
