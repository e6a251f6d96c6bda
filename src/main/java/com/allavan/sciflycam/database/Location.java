package com.allavan.sciflycam.database;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Follows the device position while the camera screen runs and publishes the latest fix in the
 * static LOCATION_* strings that the server requests and uploads send. They keep their defaults
 * until a fix arrives.
 */
public class Location {
	private static final String TAG = "Location";

	private static final long MIN_TIME_MS = 60 * 1000;
	private static final float MIN_DISTANCE_M = 50;

	public static String LOCATION_LONGITUDE = "0";
	public static String LOCATION_LATITUDE = "0";
	public static String LOCATION_ADDRESS = "";

	private final Context mContext;
	private final LocationManager mLocationManager;

	private final LocationListener mListener = new LocationListener() {
		@Override
		public void onLocationChanged(android.location.Location location) {
			updateLocation(location);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	public Location(Context context) {
		mContext = context;
		mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	/** Takes the last known fix at once, then listens to every enabled provider. */
	public void startLocation() {
		if (mLocationManager == null) {
			return;
		}
		String[] providers = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };
		for (String provider : providers) {
			if (!mLocationManager.isProviderEnabled(provider)) {
				continue;
			}
			android.location.Location last = mLocationManager.getLastKnownLocation(provider);
			if (last != null) {
				updateLocation(last);
			}
			mLocationManager.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M, mListener);
		}
	}

	public void stopLocation() {
		if (mLocationManager != null) {
			mLocationManager.removeUpdates(mListener);
		}
	}

	private void updateLocation(android.location.Location location) {
		LOCATION_LONGITUDE = String.valueOf(location.getLongitude());
		LOCATION_LATITUDE = String.valueOf(location.getLatitude());
		Log.d(TAG, "location : " + LOCATION_LONGITUDE + ";" + LOCATION_LATITUDE);
		if (!Geocoder.isPresent()) {
			return;
		}
		try {
			List<Address> addresses = new Geocoder(mContext, Locale.getDefault())
					.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
			if (addresses != null && !addresses.isEmpty()) {
				Address address = addresses.get(0);
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
					if (sb.length() > 0) {
						sb.append(' ');
					}
					sb.append(address.getAddressLine(i));
				}
				LOCATION_ADDRESS = sb.toString();
			}
		} catch (IOException e) {
			Log.e(TAG, "getFromLocation : " + e);
		}
	}
}
