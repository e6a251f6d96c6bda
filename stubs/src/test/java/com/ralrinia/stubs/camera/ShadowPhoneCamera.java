package com.ralrinia.stubs.camera;

// Stands in for the phone's camera hardware (android.hardware.Camera, API 1): a back camera
// (flash with torch) and a front camera, each listing the parameter values a phone reports
// (sizes, flash, focus, white balance, effects, scenes, vendor ISO / metering / shutter speed,
// exposure, zoom, faces). It refuses values it does not list, answers autofocus, sends NV21
// preview frames while the preview runs and, on takePicture, a JPEG of the set picture size and
// quality with the EXIF orientation of the set rotation, the ISO in use and a small thumbnail; the
// picture is lit by an external flash unit that fired while the shutter was open (flash(delay)).
// It plays the optical flash unit too, which reads the torch: torch switch-ons are counted
// (torchPulses()) and read as packets of bytes (opticalPackets()), and the unit fires into the next
// picture as they tell it. Registered in robolectric.properties over Robolectric's own shadow.

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@Implements(Camera.class)
public class ShadowPhoneCamera extends ShadowCamera {
	private static final String COMMON = "preview-format=yuv420sp;preview-format-values=yuv420sp,yuv420p;"
			+ "preview-frame-rate=30;preview-frame-rate-values=15,24,30;preview-fps-range=7500,30000;"
			+ "preview-fps-range-values=(7500,30000),(30000,30000);picture-format=jpeg;picture-format-values=jpeg;"
			+ "jpeg-quality=95;rotation=0;"
			+ "whitebalance=auto;whitebalance-values=auto,incandescent,fluorescent,warm-fluorescent,daylight,"
			+ "cloudy-daylight,twilight,shade,manual-cct;min-wb-cct=2000;max-wb-cct=8000;wb-manual-cct=5000;"
			+ "effect=none;effect-values=none,mono,negative,solarize,sepia,posterize,whiteboard,blackboard,aqua;"
			+ "antibanding=auto;antibanding-values=off,50hz,60hz,auto;"
			+ "exposure-compensation=0;min-exposure-compensation=-12;max-exposure-compensation=12;"
			+ "exposure-compensation-step=0.166667;"
			+ "iso=auto;iso-values=auto,ISO_HJR,ISO100,ISO200,ISO400,ISO800,ISO1600;"
			+ "auto-exposure=frame-average;auto-exposure-values=frame-average,center-weighted,spot-metering;"
			+ "shutter-speed=0;cur-exposure-time=33.333;max-num-detected-faces-hw=5;max-num-detected-faces-sw=0;"
			+ "recording-hint=false;auto-exposure-lock-supported=true;auto-whitebalance-lock-supported=true;";
	private static final String[] PARAMETERS = {
			COMMON + "picture-size=3264x2448;picture-size-values=3264x2448,3264x1836,2592x1944,1920x1080,"
					+ "1280x960,1280x720,640x480;preview-size=1280x720;preview-size-values=1920x1080,1440x1080,"
					+ "1280x720,960x720,800x480,720x480,640x480,640x360,352x288,320x240,176x144;"
					+ "flash-mode=off;flash-mode-values=off,auto,on,torch;focus-mode=auto;"
					+ "focus-mode-values=auto,infinity,macro,continuous-video,continuous-picture;"
					+ "focus-distances=0.10,1.20,Infinity;max-num-focus-areas=1;max-num-metering-areas=1;"
					+ "scene-mode=auto;scene-mode-values=auto,action,portrait,landscape,night,sunset,sports,hdr;"
					+ "zoom-supported=true;smooth-zoom-supported=false;max-zoom=4;zoom=0;zoom-ratios=100,150,200,300,400;"
					+ "video-size=1920x1080;video-size-values=1920x1080,1280x720,720x480;"
					+ "preferred-preview-size-for-video=1920x1080;horizontal-view-angle=62.9;vertical-view-angle=49.5",
			COMMON + "picture-size=2560x1920;picture-size-values=2560x1920,2560x1440,1920x1080,1280x960,1280x720,"
					+ "640x480;preview-size=1280x720;preview-size-values=1280x720,960x720,800x480,640x480,640x360,"
					+ "352x288,320x240,176x144;focus-mode=fixed;focus-mode-values=fixed;"
					+ "focus-distances=0.50,0.80,Infinity;max-num-focus-areas=0;max-num-metering-areas=0;"
					+ "scene-mode=auto;scene-mode-values=auto,portrait,night;zoom-supported=false;"
					+ "video-size=1280x720;video-size-values=1280x720,720x480;"
					+ "preferred-preview-size-for-video=1280x720;horizontal-view-angle=70.0;vertical-view-angle=55.0" };
	// keys whose value must be one of "<key>-values"
	private static final String[] CHECKED = { "picture-size", "preview-size", "flash-mode", "focus-mode",
			"whitebalance", "effect", "scene-mode", "antibanding", "iso", "auto-exposure" };
	private static final long FRAME_MS = 100;
	private static final long FOCUS_MS = 100;
	private static final long CAPTURE_MS = 150;
	// a flash fired SHUTTER_LAG .. SHUTTER_LAG + SHUTTER_OPEN units after its trigger lights the
	// picture (FLASH_LIGHT more on every colour); -1: none fired
	private static final int SHUTTER_LAG = 240;
	private static final int SHUTTER_OPEN = 400;
	private static final int FLASH_LIGHT = 96;
	private static int sFlashDelay = -1;
	private static int sTorchPulses;
	// the optical unit: a packet runs from the torch forced off to another mode than off or torch
	// coming back; the torch off for BYTE_GAP_MS or more (95 ms at least, 15 ms within a byte)
	// begins a byte, of as many pulses as its value
	private static final long BYTE_GAP_MS = 90;
	private static final List<List<Integer>> sPackets = new ArrayList<List<Integer>>();
	private static List<Integer> sPacket;
	private static long sTorchOff;
	private static int sOpticalDelay;
	private static int sOpticalAdjust;
	// the picture's EXIF thumbnail
	private static final int THUMBNAIL_WIDTH = 160;
	// cameras held open, for the application (one per test) that opened them
	private static final boolean[] IN_USE = new boolean[PARAMETERS.length];
	private static Object inUseBy;

	@RealObject
	private Camera camera;
	private int cameraId;
	private String parameters;
	private Handler handler;
	private Camera.AutoFocusCallback focusCallback;

	private final Runnable focusTask = new Runnable() {
		@Override
		public void run() {
			Camera.AutoFocusCallback callback = focusCallback;
			cancelAutoFocus();
			if (callback != null && !isReleased()) {
				callback.onAutoFocus(true, camera);
			}
		}
	};

	private final Runnable frameTask = new Runnable() {
		@Override
		public void run() {
			if (isPreviewing() && !isReleased()) {
				invokePreviewCallback(previewFrame());
				handler.postDelayed(this, FRAME_MS);
			}
		}
	};

	@Implementation
	protected static int getNumberOfCameras() {
		return PARAMETERS.length;
	}

	@Implementation
	protected static void getCameraInfo(int cameraId, Camera.CameraInfo info) {
		if (cameraId < 0 || cameraId >= PARAMETERS.length) {
			throw new RuntimeException("Unknown camera ID");
		}
		info.facing = cameraId == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
		info.orientation = cameraId == 0 ? 90 : 270;
		info.canDisableShutterSound = true;
	}

	@Implementation
	protected static Camera open(int cameraId) {
		if (inUseBy != RuntimeEnvironment.getApplication()) {
			inUseBy = RuntimeEnvironment.getApplication();
			Arrays.fill(IN_USE, false);
			flash(-1);
			synchronized (ShadowPhoneCamera.class) {
				sTorchPulses = 0;
				sPackets.clear();
				sPacket = null;
				sOpticalDelay = 0;
				sOpticalAdjust = 0;
			}
		}
		if (cameraId < 0 || cameraId >= PARAMETERS.length || IN_USE[cameraId]) {
			throw new RuntimeException("Fail to connect to camera service");
		}
		IN_USE[cameraId] = true;
		Camera camera = Shadow.newInstanceOf(Camera.class);
		ShadowPhoneCamera shadow = Shadow.extract(camera);
		shadow.cameraId = cameraId;
		shadow.parameters = PARAMETERS[cameraId];
		shadow.handler = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
		return camera;
	}

	@Implementation
	protected Camera.Parameters getParameters() {
		Camera.Parameters p = ReflectionHelpers.callConstructor(Camera.Parameters.class,
				ClassParameter.from(Camera.class, camera));
		p.unflatten(parameters);
		return p;
	}

	@Implementation
	protected void setParameters(Camera.Parameters p) {
		for (String key : CHECKED) {
			String value = p.get(key);
			String values = p.get(key + "-values");
			if (value != null && values != null && !Arrays.asList(values.split(",")).contains(value)) {
				throw new RuntimeException("setParameters failed: " + key + "=" + value);
			}
		}
		// the exposure the camera settles on: the set shutter speed, or 1/30 s at the room's ISO 800
		// turned by the EV, longer in proportion at a lower set ISO
		int speed = p.getInt("shutter-speed");
		double ms = speed > 0 ? 1000.0 / speed
				: 33.333 * Math.pow(2, p.getExposureCompensation() * p.getExposureCompensationStep()) * 800 / iso(p);
		p.set("cur-exposure-time", String.format(Locale.US, "%.3f", ms));
		readTorch(p.getFlashMode(), !"torch".equals(getParameters().getFlashMode()));
		parameters = p.flatten();
	}

	@Implementation
	protected void startPreview() {
		super.startPreview();
		handler.removeCallbacks(frameTask);
		handler.postDelayed(frameTask, FRAME_MS);
	}

	@Implementation
	protected void autoFocus(Camera.AutoFocusCallback callback) {
		// a new autofocus replaces the one under way
		super.autoFocus(callback);
		focusCallback = callback;
		handler.removeCallbacks(focusTask);
		handler.postDelayed(focusTask, FOCUS_MS);
	}

	@Implementation
	protected void cancelAutoFocus() {
		super.cancelAutoFocus();
		focusCallback = null;
		handler.removeCallbacks(focusTask);
	}

	@Implementation
	protected void takePicture(final Camera.ShutterCallback shutter, final Camera.PictureCallback raw,
			final Camera.PictureCallback jpeg) {
		if (!isPreviewing()) {
			throw new RuntimeException("takePicture failed");
		}
		// the preview stops for the capture
		stopPreview();
		final Camera.Parameters p = getParameters();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (isReleased()) {
					return;
				}
				if (shutter != null) {
					shutter.onShutter();
				}
				if (raw != null) {
					raw.onPictureTaken(null, camera);
				}
				if (jpeg != null) {
					jpeg.onPictureTaken(jpeg(p), camera);
				}
			}
		}, CAPTURE_MS);
	}

	@Implementation
	protected void lock() {
		// taking the camera back from the recorder, as reconnect does
		reconnect();
	}

	@Implementation
	protected void release() {
		super.release();
		handler.removeCallbacksAndMessages(null);
		IN_USE[cameraId] = false;
	}

	/** The ISO in use: the number in the set value, or the room's 800 when automatic. */
	private static int iso(Camera.Parameters p) {
		String digits = String.valueOf(p.get("iso")).replaceAll("\\D", "");
		return digits.isEmpty() ? 800 : Integer.parseInt(digits);
	}

	/**
	 * A flash unit fired for the next picture, delay units after its trigger. The picture is lit
	 * by it when the delay falls while the shutter is open, from SHUTTER_LAG for SHUTTER_OPEN.
	 */
	public static synchronized void flash(int delay) {
		sFlashDelay = delay;
	}

	private static synchronized boolean litByFlash() {
		int delay = sFlashDelay;
		sFlashDelay = -1;
		return delay >= SHUTTER_LAG && delay < SHUTTER_LAG + SHUTTER_OPEN;
	}

	/** How many times the torch was switched on: the pulses an optical flash unit counts. */
	public static synchronized int torchPulses() {
		return sTorchPulses;
	}

	/** The packets the optical unit has read off the torch, each a list of its bytes. */
	public static synchronized List<List<Integer>> opticalPackets() {
		return new ArrayList<List<Integer>>(sPackets);
	}

	/** The optical unit sees the torch set to this mode (switched on when it was not on). */
	private static synchronized void readTorch(String mode, boolean wasNotOn) {
		long now = System.nanoTime() / 1000000;
		if ("torch".equals(mode)) {
			if (wasNotOn) {
				sTorchPulses++;
				if (sPacket != null) {
					if (sPacket.isEmpty() || now - sTorchOff >= BYTE_GAP_MS) {
						sPacket.add(0);
					}
					sPacket.set(sPacket.size() - 1, sPacket.get(sPacket.size() - 1) + 1);
				}
			}
		} else if ("off".equals(mode)) {
			if (sPacket == null) {
				sPacket = new ArrayList<Integer>();
			}
			sTorchOff = now;
		} else if (sPacket != null) {
			sPackets.add(sPacket);
			obey(sPacket);
			sPacket = null;
		}
	}

	/**
	 * A packet to the optical unit: 06 gives the delay as its five decimal digits, each + 1, then
	 * the power; 08 the adjust, its sign (1 +, 2 -) and its size + 1; 04 01 arms the flash to fire
	 * into the next picture at delay + adjust; 01 fires it at once, into no picture.
	 */
	private static void obey(List<Integer> b) {
		if (b.size() == 8 && b.get(0) == 6) {
			sOpticalDelay = 0;
			for (int i = 1; i <= 5; i++) {
				sOpticalDelay = sOpticalDelay * 10 + b.get(i) - 1;
			}
		} else if (b.size() == 3 && b.get(0) == 8) {
			sOpticalAdjust = (b.get(1) == 2 ? -1 : 1) * (b.get(2) - 1);
		} else if (b.equals(Arrays.asList(4, 1))) {
			flash(sOpticalDelay + sOpticalAdjust);
		} else if (b.equals(Arrays.asList(1))) {
			flash(-1);
		}
	}

	/** Scene luma follows the exposure compensation: 1 EV = 32 levels around 120. */
	private int sceneLuma(Camera.Parameters p) {
		int luma = Math.round(120 + 32 * p.getExposureCompensation() * p.getExposureCompensationStep());
		return Math.max(16, Math.min(235, luma));
	}

	/** NV21 frame of the preview size: brighter sky over darker ground, neutral colour. */
	private byte[] previewFrame() {
		Camera.Parameters p = getParameters();
		Camera.Size size = p.getPreviewSize();
		int luma = sceneLuma(p);
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		for (int y = 0; y < size.height; y++) {
			Arrays.fill(frame, y * size.width, (y + 1) * size.width,
					(byte) (y < size.height / 2 ? luma + 20 : luma - 20));
		}
		Arrays.fill(frame, size.width * size.height, frame.length, (byte) 128);
		return frame;
	}

	/**
	 * An EXIF segment (APP1) holding a small JPEG of the picture as its thumbnail: a little-endian
	 * TIFF whose IFD0 has the orientation and leads to IFD1, which gives the thumbnail's place.
	 */
	private static byte[] thumbnail(Bitmap picture) {
		Bitmap small = Bitmap.createScaledBitmap(picture, THUMBNAIL_WIDTH,
				THUMBNAIL_WIDTH * picture.getHeight() / picture.getWidth(), true);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		small.compress(Bitmap.CompressFormat.JPEG, 80, jpeg);
		small.recycle();
		// TIFF header 8, IFD0 18, IFD1 42, then the thumbnail at 68
		ByteBuffer tiff = ByteBuffer.allocate(68 + jpeg.size()).order(ByteOrder.LITTLE_ENDIAN);
		tiff.put(new byte[] { 'I', 'I', 42, 0 }).putInt(8);
		tiff.putShort((short) 1).putShort((short) 0x0112).putShort((short) 3).putInt(1).putInt(1).putInt(26);
		tiff.putShort((short) 3);
		tiff.putShort((short) 0x0103).putShort((short) 3).putInt(1).putInt(6);
		tiff.putShort((short) 0x0201).putShort((short) 4).putInt(1).putInt(68);
		tiff.putShort((short) 0x0202).putShort((short) 4).putInt(1).putInt(jpeg.size());
		tiff.putInt(0).put(jpeg.toByteArray());
		ByteBuffer app1 = ByteBuffer.allocate(10 + tiff.capacity());
		app1.put((byte) 0xFF).put((byte) 0xE1).putShort((short) (8 + tiff.capacity()));
		app1.put(new byte[] { 'E', 'x', 'i', 'f', 0, 0 }).put(tiff.array());
		return app1.array();
	}

	/** The picture: sky, sun and ground at the set size, as a JPEG with the EXIF a phone writes. */
	private byte[] jpeg(Camera.Parameters p) {
		Camera.Size size = p.getPictureSize();
		int luma = sceneLuma(p);
		Bitmap bitmap = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.rgb(luma / 2, luma * 3 / 4, Math.min(255, luma + 60)));
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.rgb(Math.min(255, luma + 120), Math.min(255, luma + 100), luma / 2));
		canvas.drawCircle(size.width * 0.75f, size.height * 0.25f, size.height / 10f, paint);
		paint.setColor(Color.rgb(luma / 3, luma * 2 / 3, luma / 4));
		canvas.drawRect(0, size.height * 0.6f, size.width, size.height, paint);
		if (litByFlash()) {
			canvas.drawColor(Color.rgb(FLASH_LIGHT, FLASH_LIGHT, FLASH_LIGHT), PorterDuff.Mode.ADD);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, p.getInt("jpeg-quality"), out);
		byte[] thumbnail = thumbnail(bitmap);
		bitmap.recycle();
		try {
			File file = File.createTempFile("camera", ".jpg");
			try {
				FileOutputStream fileOut = new FileOutputStream(file);
				// after the start of image: an EXIF segment with the thumbnail, which ExifInterface keeps
				fileOut.write(out.toByteArray(), 0, 2);
				fileOut.write(thumbnail);
				fileOut.write(out.toByteArray(), 2, out.size() - 2);
				fileOut.close();
				ExifInterface exif = new ExifInterface(file.getAbsolutePath());
				int rotation = p.getInt("rotation");
				exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(rotation == 90
						? ExifInterface.ORIENTATION_ROTATE_90 : rotation == 180 ? ExifInterface.ORIENTATION_ROTATE_180
						: rotation == 270 ? ExifInterface.ORIENTATION_ROTATE_270 : ExifInterface.ORIENTATION_NORMAL));
				exif.setAttribute(ExifInterface.TAG_DATETIME,
						new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).format(new Date()));
				exif.setAttribute(ExifInterface.TAG_EXPOSURE_TIME,
						String.valueOf(Float.parseFloat(p.get("cur-exposure-time")) / 1000f));
				exif.setAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS, String.valueOf(iso(p)));
				exif.setAttribute(ExifInterface.TAG_IMAGE_WIDTH, String.valueOf(size.width));
				exif.setAttribute(ExifInterface.TAG_IMAGE_LENGTH, String.valueOf(size.height));
				exif.saveAttributes();
				return Files.readAllBytes(file.toPath());
			} finally {
				file.delete();
			}
		} catch (IOException e) {
			throw new RuntimeException("camera could not encode the picture", e);
		}
	}
}
