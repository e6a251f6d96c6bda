package com.ralrinia.stubs.analyze;

// Stands in for the native calibration-analysis library "ANALYZE" behind
// com.talvevio.LibAnalyzeLoop, which can't be had here (a Robolectric shadow, registered in
// robolectric.properties). It searches the flash delay: each photo's chart is judged from its
// pixels (mean brightness of the top, centre and bottom thirds); while the chart is not lit
// through the delay moves on by the step, then back by mini steps to the earliest lit delay.

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.List;

@Implements(className = "com.talvevio.LibAnalyzeLoop")
public class ShadowLibAnalyzeLoop {
	public static final int STATUS_OK = 1000;
	public static final int STATUS_NO_ALL_BRIGHT = 1001;
	public static final int STATUS_TIME_OUT = 1003;
	/** Mean luma (0..255) every third of the chart must reach to count as lit. */
	private static final int LIT_LEVEL = 64;

	// step mode: mode, start, step, back step, mini step, number, rate, timeout, code
	private static int[] sMode = new int[9];
	private static int sDelay, sLow, sLit, sFound, sResult, sStatus, sShutterSpeed;
	private static boolean sFine, sDone;
	// per photo: delay, top, centre, bottom, lit (1/0), status after it
	private static final List<int[]> sPhotos = new ArrayList<int[]>();

	@Implementation
	protected static void __staticInitializer__() {
		// the native library is not loaded
	}

	@Implementation
	protected static void AnalyzeLoopInitStepMode(int mode, int start, int step, int backStep, int miniStep,
			int number, int rate, int timeout, int code) {
		sMode = new int[] {mode, start, step, backStep, miniStep, number, rate, timeout, code};
		sDelay = start;
		sLow = start - Math.max(step, 1);
		sLit = sFound = sResult = 0;
		sStatus = STATUS_OK;
		sFine = sDone = false;
		sPhotos.clear();
	}

	@Implementation
	protected static void SetPhotoShutterSpeed(int shutterSpeed) {
		sShutterSpeed = shutterSpeed;
	}

	/** True while the search goes on: the delay for the next photo is magic number 0. */
	@Implementation
	protected static boolean AnalyzeLoopCalibrationStartStage() {
		return !sDone;
	}

	/** Judges one photo (packed ARGB, width x height); false once the search has ended. */
	@Implementation
	protected static boolean AnalyzeLoopCalibrationLoopStage(int[] argb, int width, int height) {
		if (sDone || argb == null || width <= 0 || height < 3) {
			return false;
		}
		long[] sum = new long[3];
		long[] count = new long[3];
		for (int y = 0; y < height; y++) {
			int b = y * 3 / height;
			for (int x = 0; x < width; x++) {
				int p = argb[y * width + x];
				sum[b] += (77 * (p >> 16 & 0xFF) + 150 * (p >> 8 & 0xFF) + 29 * (p & 0xFF)) >> 8;
			}
			count[b] += width;
		}
		int top = (int) (sum[0] / count[0]), centre = (int) (sum[1] / count[1]), bottom = (int) (sum[2] / count[2]);
		int min = Math.min(top, Math.min(centre, bottom)), max = Math.max(top, Math.max(centre, bottom));
		// lit through: every third bright, and none brighter than rate % of the darkest
		boolean lit = min >= LIT_LEVEL && max * 100 <= min * Math.max(sMode[6], 100);
		int delay = sDelay, step = Math.max(sMode[2], 1), mini = sMode[4];
		if (lit && sFound == 0) {
			sFound = sPhotos.size() + 1;
		}
		if (!sFine) {
			if (!lit) {
				sLow = sDelay;
				sDelay += step;
			} else if (mini > 0 && mini < step && sDelay - mini > sLow) {
				// lit: go back by mini steps towards the last dark delay
				sFine = true;
				sLit = sDelay;
				sDelay -= mini;
			} else {
				finish(sDelay);
			}
		} else if (lit && sDelay - mini > sLow) {
			sLit = sDelay;
			sDelay -= mini;
		} else {
			finish(lit ? sDelay : sLit);
		}
		if (!sDone && (sPhotos.size() + 1 >= sMode[5] || (sMode[7] > 0 && sDelay > sMode[7]))) {
			sDone = true;
			sStatus = sPhotos.size() + 1 >= sMode[5] ? STATUS_NO_ALL_BRIGHT : STATUS_TIME_OUT;
		}
		sPhotos.add(new int[] {delay, top, centre, bottom, lit ? 1 : 0, sStatus});
		return !sDone;
	}

	private static void finish(int delay) {
		sResult = delay + sMode[3];
		sDelay = sResult;
		sDone = true;
	}

	/** 0 delay (big number), 1 photo number first lit (small number), 2 photos, 3 result, 4 status. */
	@Implementation
	protected static int AnalyzeLoopGetMagicNumber(int which) {
		switch (which) {
		case 0: return sDelay;
		case 1: return sFound;
		case 2: return sPhotos.size();
		case 3: return sResult;
		case 4: return sStatus;
		default: return 0;
		}
	}

	/** 1..9 the step mode as given, 10 photos judged, 11 photo number first lit. */
	@Implementation
	protected static int AnalyzeLoopGetMagicParameter(int which) {
		if (which >= 1 && which <= 9) {
			return sMode[which - 1];
		}
		return which == 10 ? sPhotos.size() : which == 11 ? sFound : 0;
	}

	/** Per-photo records; selectors 1001.. are the same as 1.. */
	@Implementation
	protected static int AnalyzeLoopGetMagicStatus(int selector, int index) {
		if (selector == 12) {
			return sShutterSpeed;
		}
		if (index < 0 || index >= sPhotos.size()) {
			return 0;
		}
		int[] p = sPhotos.get(index);
		switch (selector % 1000) {
		case 1: return p[1];                                   // top
		case 2: return p[3];                                   // bottom
		case 3: return Math.abs(p[2] - (p[1] + p[3]) / 2);     // centre error
		case 4: return index == sPhotos.size() - 1 && sDone ? 1 : 0; // stop
		case 5: case 6: return p[0];                           // delay of the photo
		case 7: return p[4];                                   // lit
		case 10: return 1 - p[4];                              // not lit
		case 8: return Math.min(p[1], Math.min(p[2], p[3]));   // brightness
		case 9: return p[2];                                   // centre
		case 11: return p[5];                                  // status after it
		case 100: return index;
		default: return 0;
		}
	}

	/** row 0 top, 1 bottom, 2 centre of photo column; org 1 gives the first photo's value. */
	@Implementation
	protected static int GetPrivateAnalyzeIndexDataValue(int row, int column, int org) {
		int i = org == 1 ? 0 : column;
		if (i < 0 || i >= sPhotos.size() || row < 0 || row > 2) {
			return 0;
		}
		return sPhotos.get(i)[row == 0 ? 1 : row == 1 ? 3 : 2];
	}

	@Resetter
	public static void reset() {
		sMode = new int[9];
		sDelay = sLow = sLit = sFound = sResult = sStatus = sShutterSpeed = 0;
		sFine = sDone = false;
		sPhotos.clear();
	}
}
