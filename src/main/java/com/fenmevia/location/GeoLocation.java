package com.fenmevia.location;

import android.location.Location;
import android.location.LocationListener;

/**
 * Keeps the device's last location, as text, for the requests that carry it. Register it with
 * the LocationManager.
 */
public class GeoLocation implements LocationListener {
	private static String latitude = "";
	private static String longitude = "";

	@Override
	public void onLocationChanged(Location location) {
		latitude = String.valueOf(location.getLatitude());
		longitude = String.valueOf(location.getLongitude());
	}

	/**
	 * "" until a location came.
	 */
	public static String getLatitude() {
		return latitude;
	}

	public static String getLongitude() {
		return longitude;
	}
}
