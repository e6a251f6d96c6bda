/*
 * Tests that Location publishes GPS fixes into its static LOCATION_LATITUDE and LOCATION_LONGITUDE
 * strings. The test takes the last known fix at start, then later fixes while started, and none
 * after stop. Robolectric's shadow LocationManager supplies the fixes.
 */
package com.allavan.sciflycam.database;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {

	private static android.location.Location fix(double lat, double lon) {
		android.location.Location l = new android.location.Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setTime(System.currentTimeMillis());
		return l;
	}

	@After
	public void resetDefaults() {
		// The fields are static, so a fix written here would carry into later tests; resetting
		// both to "0" after each test keeps every test starting from the same values.
		Location.LOCATION_LONGITUDE = "0";
		Location.LOCATION_LATITUDE = "0";
	}

	/** The last known fix is published at once, later fixes while started, none after stop. */
	@Test
	public void publishesFixesWhileStarted() {
		Context context = RuntimeEnvironment.getApplication();
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(48.5, 2.25));

		Location location = new Location(context);
		location.startLocation();
		// The last known fix is already published when startLocation returns, before any update
		// arrives; the doubles 48.5 and 2.25 read back as "48.5" and "2.25".
		assertEquals("48.5;2.25", Location.LOCATION_LATITUDE + ";" + Location.LOCATION_LONGITUDE);

		shadowOf(lm).simulateLocation(fix(-33.75, 151.5));
		// Idling runs any delivery queued on the main looper, so the check sees the new fix.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("-33.75;151.5", Location.LOCATION_LATITUDE + ";" + Location.LOCATION_LONGITUDE);

		location.stopLocation();
		shadowOf(lm).simulateLocation(fix(1.0, 1.0));
		shadowOf(Looper.getMainLooper()).idle();
		// After stopLocation the fix at 1.0, 1.0 is not taken, so latitude keeps the earlier
		// "-33.75".
		assertEquals("-33.75", Location.LOCATION_LATITUDE);
	}
}
