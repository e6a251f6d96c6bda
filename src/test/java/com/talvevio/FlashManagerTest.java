/*
 * Drives FlashManager against a simulated USB flash unit (FlashUnit) and a shadowed phone camera
 * that records the torch packets. The tests check the frames sent at attach, shot, stop-charge and
 * power-down, the charge status read back, and a full FlashCalibration run. setUp stores a
 * calibrated config through DeviceDataManager before each test. attach() plugs the unit in, gets
 * the singleton manager and idles the main looper, and tearDown releases the singleton if one
 * exists. Each charge wait is a real sleep of FlashUnit.CHARGE_TIME_MS.
 */
package com.talvevio;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.SystemClock;

import com.allavan.sciflycam.database.ConfigData;
import com.allavan.sciflycam.database.DeviceDataManager;
import com.ralrinia.RealFlashCamera.CameraApplication;
import com.ralrinia.stubs.camera.ShadowPhoneCamera;
import com.ralrinia.stubs.usb.FlashUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = CameraApplication.class)
public class FlashManagerTest {
	private Application app;
	private FlashManager fm;
	/**
	 * The types passed to onFlashDetached, in call order.
	 */
	private final List<Integer> detached = new ArrayList<Integer>();
	/**
	 * The size of ShadowPhoneCamera's packet list when openOptical ran. That list is reached
	 * through a static method and may hold earlier packets, so packets() returns only what came
	 * after this mark.
	 */
	private int packetsFrom;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// a calibrated config, as CalibrationActivity stores it: ISO 100, any size, delay 300
		ConfigData cal = new ConfigData();
		// 0x64 is 100 and 0x012C is 300, the ISO and delay named above.
		cal.setISO("0x64");
		cal.setResol("all");
		cal.setShutter("0x012C");
		cal.setBrightness("110");
		new DeviceDataManager(app).InsetDataCAL(cal);
	}

	@After
	public void tearDown() {
		if (FlashManager.isInstance()) {
			FlashManager.getInstance(app).release();
		}
	}

	/** The flash is plugged in, then the camera screen starts the manager (CameraActivity.onResume). */
	private FlashUnit attach() {
		FlashUnit unit = FlashUnit.plugIn(app);
		fm = FlashManager.getInstance(app);
		fm.setListener(new FlashManager.FlashManagerListener() {
			public void onFlashAttached(int type) {}
			public void onFlashDetached(int type) { detached.add(type); }
			public void onFlashMsg(int type) {}
			public void onNeednotFlash(int reason) {}
		});
		shadowOf(getMainLooper()).idle(); // the permission answer arrives
		return unit;
	}

	private static void waitCharge() {
		// This blocks for real, so each call adds CHARGE_TIME_MS of wall-clock time to the test.
		SystemClock.sleep(FlashUnit.CHARGE_TIME_MS);
	}

	@Test
	public void attachSetsUpTheUnitAndDetachClosesIt() {
		FlashUnit unit = attach();
		assertTrue(fm.isAvailable());
		assertEquals(Arrays.asList("EB 4A 04 05 00 00 00 00", "B5 00 00 00 00 00 00 00",
				"AA 0B 30 C0 02 00 00 00", "EB 4C 04 0B 00 00 00 00"), unit.frames());
		assertTrue(fm.isU05());
		// 0 means charging, as the comments in chargePollRule give it.
		assertEquals(0, fm.getChargeStatus());

		unit.unplug(app);
		shadowOf(getMainLooper()).idle();
		assertFalse(fm.isOpen());
		assertFalse(unit.isConnected());
		assertEquals(Arrays.asList(0), detached);
		// After unplugging, the status reads -1, the same value chargePollRule gets for a fault.
		assertEquals(-1, fm.getChargeStatus());
	}

	@Test
	public void shotFiresWithConfigDelayAndUnitRecharges() {
		FlashUnit unit = attach();
		waitCharge();
		assertTrue(fm.checkShutter((short) 100, "1920x1080", 0, (short) 40, false));
		assertTrue(fm.beginShutter(fm.getOTGFlashPower((short) 40), (byte) -3));
		List<String> frames = unit.frames();
		assertEquals(Arrays.asList("AB FD 00 00 00 00 00 00", "B5 00 00 00 00 00 00 00", "A5 2C 01 23 00 00 00 00"),
				frames.subList(frames.size() - 3, frames.size()));
		assertEquals(1, unit.getShots());
		// The unit records the config's 300 delay plus the -3 offset given to beginShutter: 300 +
		// (-3) = 297.
		assertEquals(300 - 3, unit.getLastTiming());
		// 35 is the power getOTGFlashPower gave for 40 cm, as the unit received it.
		assertEquals(35, unit.getLastPower());

		// Right after the shot the unit is charging again (0), and it reads ready (1) only after
		// another charge wait.
		assertEquals(0, fm.getChargeStatus());
		waitCharge();
		assertEquals(1, fm.getChargeStatus());
	}

	@Test
	public void expertShotInBrightLightTakesTheBrightRow() {
		FlashUnit unit = attach();
		// ISO 100 at 40 cm: a row for a dark room (ALS 0, delay 300) and one for a bright one (ALS 200, delay 400)
		ConfigData rows = new ConfigData();
		rows.setISO("0x64,0x64");
		rows.setResol("all,all");
		rows.setDistance("0x28,0x28");
		// 0x00 and 0xC8 are ALS 0 and 200, and 0x012C and 0x0190 are delays 300 and 400. Rows pair
		// up by their position in each comma list.
		rows.setALS("0x00,0xC8");
		rows.setShutter("0x012C,0x0190");
		fm.updateConfigData(rows, FlashManager.CONFIG_TYPE_LOCAL);
		// An ambient light of 200 equals the second row's ALS, so that row's delay of 400 is
		// expected.
		unit.setAmbientLight(200);
		waitCharge();
		// This overload is given the ISO, size and distance and picks the row itself. With offset
		// 0 the timing is the row's 400 unchanged.
		assertTrue(fm.beginShutter((short) 100, "1920x1080", (short) 40, (short) 35, (byte) 0, true));
		assertEquals(400, unit.getLastTiming());
	}

	@Test
	public void chargePollRule() {
		FlashUnit unit = attach();
		assertEquals(0, fm.getChargeStatus());     // 0x00 charging
		waitCharge();
		assertEquals(1, fm.getChargeStatus());     // 0x01 ready
		unit.setChargeFault(true);
		assertEquals(-1, fm.getChargeStatus());    // error bit, even with the ready bit
	}

	@Test
	public void stopChargeAndPowerDown() {
		FlashUnit unit = attach();
		fm.stopCharge();
		// stopCharge sends one frame, and it must be the last one the unit received.
		assertEquals("AA FF 30 C0 02 00 00 00", last(unit.frames()));
		waitCharge();
		// With charging stopped, the wait no longer brings the status to ready.
		assertEquals(0, fm.getChargeStatus());
		fm.close();

		// The optical path is opened only after the USB manager is closed, and the power-down must
		// add exactly one packet.
		openOptical();
		fm.shutDownOPFlash();
		assertEquals(Arrays.asList(Arrays.asList(10, 6)), packets());
	}

	@Test
	public void opticalFlashSendsTorchFrames() {
		Camera camera = openOptical();
		fm.setupFlashParameter();
		fm.setOpticalFlashParameter((short) 100, (short) 40, (short) 0, "1920x1080", fm.getLightFlashPower((short) 40), false);
		assertTrue(fm.beginShutter(fm.getOTGFlashPower((short) 40), (byte) 0));
		// Each inner list is one packet the optical unit decoded from torch pulses, compared in
		// order from the openOptical mark on.
		assertEquals(Arrays.asList(Arrays.asList(7, 7, 1, 3, 1), Arrays.asList(6, 1, 1, 4, 1, 1, 10, 1), Arrays.asList(3),
				Arrays.asList(8, 1, 1), Arrays.asList(3),
				// B5 of getOTGFlashPower's isU05: bytes of 0x80 and above give no pulse
				Arrays.<Integer>asList(), Arrays.asList(4, 1)), packets());
		// The optical path reads ready (1) right after the shot, while the USB unit in the earlier
		// test read 0 until it recharged.
		assertEquals(1, fm.getChargeStatus());
		assertEquals(Camera.Parameters.FLASH_MODE_AUTO, camera.getParameters().getFlashMode());
	}

	@Test
	public void calibrationRunsToTheLitDelay() {
		FlashCalibration calibration = new FlashCalibration(app);
		// CalibrationParameter's normal mode: start 0, step 10, no mini step, 300 photos, rate 140
		assertTrue(calibration.CalibrationInit(1, 0, 10, 0, 0, 300, 140, 0));
		int shots = 0;
		boolean more = true;
		while (more) {
			calibration.CalibrationStart();
			// The calibrator supplies this shot's delay, and the chart returned depends only on
			// whether that delay has reached 40.
			int delay = calibration.CalibrationGetMagicNumber(true);
			// the chart is lit through once the flash fires at 40 or later
			more = calibration.CalibrationLoop(chart(delay >= 40));
			shots++;
		}
		// If delays climb from 0 by the step of 10 (0, 10, 20, 30, 40), the first lit chart comes
		// on the fifth shot, which matches 5 shots and a result of 40.
		assertEquals(5, shots);
		assertTrue(calibration.CalibrationGetPrivateStatus() < 1001);
		assertEquals(40, calibration.CalibrationGetPrivateData());
	}

	private static Bitmap chart(boolean litThrough) {
		// A 30x30 grey chart. When it is not lit through, its bottom ten rows (y 20 to 29) are
		// painted dark, which is a third of the image.
		Bitmap bmp = Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(Color.rgb(200, 200, 200));
		if (!litThrough) {
			for (int y = 20; y < 30; y++) {
				for (int x = 0; x < 30; x++) {
					bmp.setPixel(x, y, Color.rgb(20, 20, 20));
				}
			}
		}
		return bmp;
	}

	private Camera openOptical() {
		Camera camera = Camera.open(0);
		Camera.Parameters p = camera.getParameters();
		p.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
		camera.setParameters(p);
		// The mark is taken before the manager is given the camera and opened, so packets()
		// includes whatever open and the later calls send.
		packetsFrom = ShadowPhoneCamera.opticalPackets().size();
		fm = FlashManager.getInstance(app);
		fm.setCamera(camera);
		fm.open();
		return camera;
	}

	private static String last(List<String> list) {
		// Throws on an empty list.
		return list.get(list.size() - 1);
	}

	/** The packets the optical unit read off the torch since openOptical. */
	private List<List<Integer>> packets() {
		List<List<Integer>> packets = ShadowPhoneCamera.opticalPackets();
		return packets.subList(packetsFrom, packets.size());
	}
}
