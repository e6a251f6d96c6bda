package com.ralrinia.stubs.camera;

// Stands in for the phone's recording profiles (android.media.CamcorderProfile): H.264 + AAC in
// MP4 at 1080p, 720p and 480p for the back camera and up to 720p for the front one, as a phone of
// ShadowPhoneCamera's kind lists them. Registered in robolectric.properties over Robolectric's
// own shadow.

import android.media.CamcorderProfile;
import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamcorderProfile;

@Implements(CamcorderProfile.class)
public class ShadowPhoneCamcorderProfile extends ShadowCamcorderProfile {

	@Implementation
	protected static boolean hasProfile(int cameraId, int quality) {
		return profile(cameraId, quality) != null;
	}

	@Implementation
	protected static CamcorderProfile get(int cameraId, int quality) {
		return profile(cameraId, quality);
	}

	private static CamcorderProfile profile(int cameraId, int quality) {
		if (cameraId < 0 || cameraId > 1) {
			return null;
		}
		int highest = cameraId == 0 ? CamcorderProfile.QUALITY_1080P : CamcorderProfile.QUALITY_720P;
		int size = quality == CamcorderProfile.QUALITY_HIGH ? highest
				: quality == CamcorderProfile.QUALITY_LOW ? CamcorderProfile.QUALITY_480P : quality;
		int width, height, bitRate;
		if (size == CamcorderProfile.QUALITY_1080P) {
			width = 1920;
			height = 1080;
			bitRate = 17000000;
		} else if (size == CamcorderProfile.QUALITY_720P) {
			width = 1280;
			height = 720;
			bitRate = 12000000;
		} else if (size == CamcorderProfile.QUALITY_480P) {
			width = 720;
			height = 480;
			bitRate = 6000000;
		} else {
			return null;
		}
		if (size > highest) {
			return null;
		}
		return createProfile(30, quality, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264,
				bitRate, 30, width, height, MediaRecorder.AudioEncoder.AAC, 96000, 48000, 2);
	}
}
