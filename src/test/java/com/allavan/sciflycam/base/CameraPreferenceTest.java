/*
 * Checks CameraPreference's stores and its key methods. Clearing the MAIN store must leave the ADV
 * store intact, and every public key method must give a distinct key, including across different
 * arguments. Device must report the stored BB number as its device code. All reads and writes go
 * through CameraPreference's static setters and getters, which name the store by its string.
 */
package com.allavan.sciflycam.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.allavan.sciflycam.base.crash.Device;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CameraPreferenceTest {

	/** The camera screen's onDestroy clears the one-run MAIN file; ADV settings survive it. */
	@Test
	public void clearingMainKeepsAdv() {
		// Two entries go into MAIN and two into ADV, so the clear can be seen to remove entries
		// from one store only.
		CameraPreference.setStringValue("CAMERA_PREFRENCES_MAIN", CameraPreference.getISOPreferenceKey(), "400");
		CameraPreference.setBooleanValue("CAMERA_PREFRENCES_MAIN", CameraPreference.getOpticalCommunicationKey(), true);
		CameraPreference.setIntValue("CAMERA_PREFRENCES_ADV", CameraPreference.getExternalFlashPowerKey(0), 30);
		CameraPreference.setStringValue("CAMERA_PREFRENCES_ADV", CameraPreference.getBurstModePreferenceKey(),
				CameraPreference.DefaultBurstMode5);

		CameraPreference.clearPreferences("CAMERA_PREFRENCES_MAIN");

		// After the clear, the getter returns the default passed in, so getting "auto" back proves
		// the stored "400" is gone.
		assertEquals("auto", CameraPreference.getStringValue("CAMERA_PREFRENCES_MAIN",
				CameraPreference.getISOPreferenceKey(), "auto"));
		assertFalse(CameraPreference.contains("CAMERA_PREFRENCES_MAIN", CameraPreference.getOpticalCommunicationKey()));
		// 48 is only the fallback, so reading 30 proves the ADV value survived the clear of MAIN.
		assertEquals(30, CameraPreference.getIntValue("CAMERA_PREFRENCES_ADV", CameraPreference.getExternalFlashPowerKey(0), 48));
		assertTrue(CameraPreference.contains("CAMERA_PREFRENCES_ADV", CameraPreference.getBurstModePreferenceKey()));
	}

	/** Settings must not overwrite each other: every key differs, also across the parameterised ones. */
	@Test
	public void everyKeyIsDistinct() throws Exception {
		Set<String> keys = new HashSet<String>();
		int count = 0;
		// Reflection picks every public method whose name ends in "Key", so a new key method is
		// checked without editing this test.
		for (Method m : CameraPreference.class.getDeclaredMethods()) {
			if (!Modifier.isPublic(m.getModifiers()) || !m.getName().endsWith("Key")) {
				continue;
			}
			Class<?>[] p = m.getParameterTypes();
			Object[][] argSets;
			// Arguments follow the signature: none, an int id (0 and 1), one string (two
			// resolutions), or, for any other signature, three string pairs that each vary one
			// value at a time. Keys built from arguments must therefore differ per argument as
			// well.
			if (p.length == 0) {
				argSets = new Object[][] { {} };
			} else if (p.length == 1 && p[0] == int.class) {
				argSets = new Object[][] { { 0 }, { 1 } };
			} else if (p.length == 1) {
				argSets = new Object[][] { { "3264x2448" }, { "1920x1080" } };
			} else {
				argSets = new Object[][] { { "M1", "F1" }, { "M2", "F1" }, { "M1", "F2" } };
			}
			for (Object[] args : argSets) {
				count++;
				// Invoking with a null target works only for static methods; a repeated key
				// collapses into the set's existing entry.
				keys.add((String) m.invoke(null, args));
			}
		}
		// A set smaller than the number of calls means two calls returned the same key.
		assertEquals(count, keys.size());
		// The lower bound fails the test if the name filter stops matching most of the key
		// methods, which would make the distinctness check vacuous.
		assertTrue(count > 61);
	}

	/** Uploads carry the BB number as the device code, so the feedback history can find them. */
	@Test
	public void deviceCodeIsTheRegisteredBBNumber() {
		// With no BB number stored yet, the device code is the empty string; after storing one,
		// both getters return it.
		assertEquals("", Device.getDeviceCode());
		CameraPreference.setStringValue("CAMERA_PREFRENCES_ADV", CameraPreference.getBBNumberPreferenceKey(), "BB1234");
		assertEquals("BB1234", Device.getBBNumber());
		assertEquals(Device.getBBNumber(), Device.getDeviceCode());
	}
}
