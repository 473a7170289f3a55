/*
 * Reads the device position without requesting a new fix: doInBackground scans the last known
 * location of each provider off the main thread, and onPostExecute writes the chosen fix into the
 * Result and Constants.
 */
package com.quavinix.speedtestlibrary.async;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.util.Log;

import com.quavinix.speedtestlibrary.Constants;
import com.quavinix.speedtestlibrary.Result;

/**
 * Stores the newest last known location of any enabled provider in the result and in Constants.
 * Without one, both keep their values.
 */
public class GetLocation extends AsyncTask<Void, Void, Location> {
	private final Context context;
	private final Result result;

	public GetLocation(Context context, Result result) {
		this.context = context;
		this.result = result;
	}

	@Override
	protected Location doInBackground(Void... params) {
		Location newest = null;
		try {
			LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			// true limits the scan to enabled providers; a provider with no fix yet returns null
			// and is skipped.
			for (String provider : manager.getProviders(true)) {
				Location location = manager.getLastKnownLocation(provider);
				// The newest fix is chosen by its timestamp, so a GPS fix from an hour ago loses
				// to a network fix from a minute ago.
				if (location != null && (newest == null || location.getTime() > newest.getTime())) {
					newest = location;
				}
			}
		} catch (SecurityException e) {
			// Without location permission the scan stops and returns what it found so far, and
			// earlier values stay in place.
			Log.w("GetLocation", "No location permission: " + e);
		}
		return newest;
	}

	@Override
	protected void onPostExecute(Location location) {
		if (location != null) {
			// Latitude and longitude always come from the same fix.
			result.setLatitude(location.getLatitude());
			result.setLongitude(location.getLongitude());
			Constants.setLatitude(location.getLatitude());
			Constants.setLongitude(location.getLongitude());
		}
	}
}
