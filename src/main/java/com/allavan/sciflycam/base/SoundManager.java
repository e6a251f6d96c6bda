/*
 * Lazily created single instance that loads five sounds into a SoundPool on the notification
 * stream and plays them by the SOUND_* constants. preload must run before play, because the id
 * array holds zeros until then. A sound value outside 0 to 4 makes play throw
 * ArrayIndexOutOfBoundsException.
 */
package com.allavan.sciflycam.base;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.ralrinia.RealFlashCamera.R;

public class SoundManager {

	/** 作坊类，单例模式 */
	private static SoundManager mSingleton = null;

	private SoundPool mSoundPool = null;

	public static final int SOUND_SHUTTER = 0;
	public static final int SOUND_FOUCE = 1;
	public static final int SOUND_FOUCE_FAIL = 2;
	public static final int SOUND_TIMER = 3;
	public static final int SOUND_CALIBRATION_OK = 4;
	private static final int SOUND_MAX = 5;

	/**
	 * Indexed by the SOUND_* constants and holds the ids that load returns.
	 */
	private int[] mSoundIds = new int[SOUND_MAX];

	public static SoundManager getSingleton() {
		if (mSingleton == null) {
			mSingleton = new SoundManager();
		}
		return mSingleton;
	}

	private SoundManager() {
		mSoundPool = new SoundPool(SOUND_MAX, AudioManager.STREAM_NOTIFICATION, 0);
	}

	public void preload(Context ctx) {
		mSoundIds[SOUND_SHUTTER] = mSoundPool.load(ctx, R.raw.snd_capture, 1);
		mSoundIds[SOUND_FOUCE] = mSoundPool.load(ctx, R.raw.camera_focus, 1);
		mSoundIds[SOUND_FOUCE_FAIL] = mSoundPool.load(ctx,
				R.raw.focus_failure, 1);
		mSoundIds[SOUND_TIMER] = mSoundPool.load(ctx, R.raw.camera_timer, 1);
		mSoundIds[SOUND_CALIBRATION_OK] = mSoundPool.load(ctx,
				R.raw.calibration_ok, 1);

	}

	public void play(int sound) {
		// Plays at full volume on both channels, with priority 0, no looping and normal rate.
		mSoundPool.play(mSoundIds[sound], 1.0f, 1.0f, 0, 0, 1.0f);
	}

}
