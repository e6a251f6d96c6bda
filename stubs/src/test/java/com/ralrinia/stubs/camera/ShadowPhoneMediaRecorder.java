package com.ralrinia.stubs.camera;

// Stands in for the phone's video recorder (android.media.MediaRecorder): start creates the
// output file with its MP4 'ftyp' box, stop appends an 'mdat' box of the size the set video and
// audio bit rates give for the time recorded. Registered in robolectric.properties over
// Robolectric's own shadow.

import android.media.MediaRecorder;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

@Implements(MediaRecorder.class)
public class ShadowPhoneMediaRecorder extends ShadowMediaRecorder {
	private long startedAt;

	@Implementation
	protected void start() {
		if (getState() != STATE_PREPARED) {
			throw new IllegalStateException("start called in state " + getState());
		}
		super.start();
		startedAt = SystemClock.elapsedRealtime();
		if (getOutputPath() != null) {
			try {
				DataOutputStream out = new DataOutputStream(new FileOutputStream(getOutputPath()));
				out.writeInt(24);
				out.writeBytes("ftypisom");
				out.writeInt(512);
				out.writeBytes("isommp41");
				out.close();
			} catch (IOException e) {
				throw new IllegalStateException("can't write " + getOutputPath(), e);
			}
		}
	}

	@Implementation
	protected void stop() {
		if (getState() != STATE_RECORDING) {
			throw new IllegalStateException("stop called in state " + getState());
		}
		super.stop();
		long ms = SystemClock.elapsedRealtime() - startedAt;
		int length = (int) ((long) (getVideoEncodingBitRate() + getAudioEncodingBitRate()) / 8 * ms / 1000);
		if (getOutputPath() != null) {
			try {
				DataOutputStream out = new DataOutputStream(new FileOutputStream(getOutputPath(), true));
				out.writeInt(8 + length);
				out.writeBytes("mdat");
				out.write(new byte[length]);
				out.close();
			} catch (IOException e) {
				throw new RuntimeException("stop failed", e);
			}
		}
	}
}
