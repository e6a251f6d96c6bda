/*
 * Sends data by blinking the camera flash. Each byte becomes that many torch pulses, with a longer
 * pause between bytes. init must run first, because it stores the Camera and picks the pulse
 * length. controlTransfer then drives the flash through Camera.Parameters and sets the old flash
 * mode back when it is done. The read and tone methods do no work.
 */
package com.talvevio;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;

import com.allavan.sciflycam.utils.PhoneModel;

public class LightComm implements FlashComm{
	private final static String TAG = "LightComm" ;
	private final int PULSE_DURATION_NORMAL = 15;
	private final int PULSE_DURATION_S6_EDGE = 40;
	private final int PacketDuration = 80;
	/**
	 * Both the on time and the off time of one pulse, in milliseconds; init sets it, so init
	 * should run first.
	 */
	private int mPulseDuration = PULSE_DURATION_NORMAL;
	private Camera mCamera;
	@Override
	public boolean init(Context context, Object deviceHandler) {
		if(context == null || deviceHandler == null){
			Log.e(TAG, "init usb flash fault: context == null or deviceHandler == null");
			return false;
		}
		// These three phone models get 40 ms pulses; every other model gets 15 ms.
		if(PhoneModel.isS6() || PhoneModel.isS6Edge() || PhoneModel.isS6EdgePlus()) {
			mPulseDuration = PULSE_DURATION_S6_EDGE;
		} else {
			mPulseDuration = PULSE_DURATION_NORMAL;
		}
		mCamera = (Camera)deviceHandler;
		
		return true;
	}

	@Override
	public boolean unInit() {
		mCamera = null;
		return true;
	}

	@Override
	public int getDeviceType() {
		// Fixed device type code for this flash channel.
		return 2;
	}

	@Override
	public int readResult(byte[] buffer, int timeout) {
		return 0;
	}

	@Override
	public boolean controlTransfer(byte[] data, int length, int timeout) {
		if(mCamera != null) {
			try {
				Camera.Parameters parameters = mCamera.getParameters();
				String oldFlashMode = parameters.getFlashMode();
				parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
				mCamera.setParameters(parameters);
				for (int i = 0; i < length; i++){
					// A byte is signed, so values from -128 to 0 give zero pulses and the loop
					// body never runs for them.
					int pulseCount = data[i];
					for(int j = 0 ; j < pulseCount ; j++){
						parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
						mCamera.setParameters(parameters);
						try {
							// Interrupts are caught and only printed, so the sequence goes on; a
							// pulse that is cut short shortens the timing.
							Thread.sleep(mPulseDuration);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}

						parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
						mCamera.setParameters(parameters);
						try {
							Thread.sleep(mPulseDuration);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}

					// The 80 ms gap goes only between bytes. For example, data {3,1} at 15 ms
					// takes 3*30 + 80 + 1*30 = 200 ms.
					if(i < length - 1){
						try {
							Thread.sleep(PacketDuration);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				parameters.setFlashMode(oldFlashMode);
				mCamera.setParameters(parameters);
				return true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Reached when init has not stored a camera, or when a camera call threw; in the second
		// case the earlier flash mode is not set back.
		return false;
	}

	@Override
	public boolean transferSinTone(int freq) {
		return false;
	}

}
