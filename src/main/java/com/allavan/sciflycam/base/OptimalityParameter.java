/*
 * Polls the ambient light sensor on a background thread every 50 ms and picks a flash power from
 * what it sees. autoOptimalize records a baseline reading and starts peak tracking, then
 * analyseOptimalityPower stops tracking and maps the baseline band and the rise above it to a
 * power. release interrupts and joins the polling thread.
 */
package com.allavan.sciflycam.base;

import android.util.Log;

import com.talvevio.FlashManager;

import java.util.Random;

//
//  测光相关的功能
//
public class OptimalityParameter implements Runnable {

	final static private String TAG = "OptimalityParameter";

	private static final boolean GET_REAL_DATA = true;
	private static final short AMBLIGHT_LOW_THRESHOLD = 0x20;
	private static final short AMBLIGHT_MID_THRESHOLD = 0x70;
	private static final short DEFAULT_FLASH_POWER = 0x1a;

	// test
	static Random test1 = new Random(100);

	private final static short AMBLIGHT_DIFF_HIGH = 0x10;
	private final static short AMBLIGHT_DIFF_MID = 0x02;

	private short mFlashPower = DEFAULT_FLASH_POWER;

	private volatile int mBaseALS = 0, mMaxALS = 0;
	private volatile boolean mStopGetALS = true;
	volatile Thread mThread = null; // the auto retrieve Thread

	public void autoOptimalize() {
		// Baseline and peak both start at the current reading, so the rise is zero unless a
		// brighter reading arrives before analysis.
		mMaxALS = mBaseALS = getALS();
		mStopGetALS = false; // start to get max ALS
	}

	public OptimalityParameter() {
		mThread = new Thread(this);
		mThread.start();
	}

	@Override
	public void run() {
		// The loop may run only on the thread the constructor created.
		if (mThread != Thread.currentThread()) {
			throw new RuntimeException();
		}
		while (!Thread.interrupted() && mThread != null) {
			if (!mStopGetALS) {
				int currentALS = getALS();
				// Keeps the highest reading seen since autoOptimalize.
				mMaxALS = currentALS > mMaxALS ? currentALS : mMaxALS;
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
				// keep the interrupt so the loop ends
				Thread.currentThread().interrupt();
			}
		}
	}

	private int getALS(){
		return FlashManager.isInstance()?FlashManager.getInstance(null).getALS():0;
	}

	public int analyseOptimalityPower() {
		int ALSDiff = 0;
		mStopGetALS = true;
		// Example: baseline 0x10 and peak 0x25 give a rise of 0x15, at least 0x10 with baseline
		// below 0x20, so power is 70.
		ALSDiff = mMaxALS > mBaseALS ? mMaxALS - mBaseALS : 0;
		if (mBaseALS < AMBLIGHT_LOW_THRESHOLD) {// bad ambient light
			if (ALSDiff >= AMBLIGHT_DIFF_HIGH) {// good back light
				mFlashPower = 70;
			} else {
				mFlashPower = 100;
			}
		} else if (mBaseALS < AMBLIGHT_MID_THRESHOLD) { // middle ambient light
			if (ALSDiff >= AMBLIGHT_DIFF_HIGH) {// good back light
				mFlashPower = 90;
			} else {
				mFlashPower = 130;
			}

		} else {// good ambient light
			if (ALSDiff >= AMBLIGHT_DIFF_HIGH) {// good back light
				mFlashPower = 150;
			} else {
				mFlashPower = 250;
			}
		}
		Log.d(TAG, "Auto Optimalize before ALS =" + mBaseALS
				+ ", after ALS = " + mMaxALS + ", power = " + mFlashPower);
		return mFlashPower;
	}

	void release() {
		if (mThread != null) {
			mThread.interrupt();
			try {
				// Waits for the loop to see the interrupt and exit.
				mThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
				Thread.currentThread().interrupt();
			}
		}
	}

	/** 返回 mFlashPower 除以 10 的值 */
	public short getAutoPower() {
		// Integer division truncates, so 250 gives 25 and 70 gives 7.
		return (short) (mFlashPower / 10);
	}

}
