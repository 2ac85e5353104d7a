/*
 * Subscribes an activity to location updates from the network provider and forwards each fix to an
 * optional listener. start and stop both return early when location permission is denied, and the
 * isStart flag keeps repeated starts from registering twice and stops from removing updates that
 * were never requested. Status and provider callbacks only write log lines.
 */
package tw.obdevan.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import java.util.Arrays;

public class GPSHelper implements LocationListener {

	private final String TAG = "[" + this.getClass().getSimpleName() + "]";

	private boolean isStart = false;
	private Activity activity;
	private OnLocationChangedListener onLocationChangedListener;
	/**
	 * Obtained once in the constructor from the activity's system services.
	 */
	LocationManager locationManager;

	public interface OnLocationChangedListener {

		void onLocationChanged(Location location);
	}

	public GPSHelper(Activity activity) {
		this.activity = activity;
		locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
	}

	public void setOnLocationChangedListener(OnLocationChangedListener l) {
		onLocationChangedListener = l;
	}

	/**
	 * True only when both fine and coarse location are ungranted; holding either one lets updates
	 * run.
	 */
	private boolean isPermissionDenied() {
		return ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
				!= PackageManager.PERMISSION_GRANTED
				&& ContextCompat.checkSelfPermission(activity,
						Manifest.permission.ACCESS_COARSE_LOCATION)
						!= PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Requests updates at least 3000 ms apart and 10 metres moved, from the network provider, with
	 * this object as the listener.
	 */
	public void start() {
		boolean denied = isPermissionDenied();
		trace("GPS start", denied);
		if (denied || isStart) {
			return;
		}
		isStart = true;
		locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 3000, 10, this);
	}

	/**
	 * When permission checks as denied, stop returns without removing updates or clearing isStart.
	 */
	public void stop() {
		trace("GPS stop");
		if (isPermissionDenied() || isStart == false) {
			return;
		}
		isStart = false;
		locationManager.removeUpdates(this);
	}

	@Override
	public void onLocationChanged(Location location) {
		if (onLocationChangedListener != null) {
			onLocationChangedListener.onLocationChanged(location);
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		trace("onStatusChanged");
	}

	@Override
	public void onProviderEnabled(String provider) {
		trace("onProviderEnabled");
	}

	@Override
	public void onProviderDisabled(String provider) {
		trace("onProviderDisabled");
	}

	protected void trace(Object... objects) {
		Log.i(TAG, Arrays.toString(objects));
	}
}
