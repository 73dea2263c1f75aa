/*
 * Makes Robolectric's location manager act as a phone with GPS off and network location on. The
 * provider states are set lazily, on the first isProviderEnabled call, and the GpsStatus listener
 * removal is swallowed.
 */
package dk.garriria.traininfo;

import android.location.GpsStatus;
import android.location.LocationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * A phone with GPS off and network location on. Robolectric's location manager starts with GPS on
 * in each context, and its GpsStatus calls throw at SDK 35, where the app's target (10) would
 * still allow them.
 */
@Implements(LocationManager.class)
public class GpsOffLocationManager extends ShadowLocationManager {

	/**
	 * Set on the first query, so provider changes a test makes afterwards are not undone by later
	 * calls.
	 */
	boolean configured;

	@Implementation
	@Override
	protected boolean isProviderEnabled(String provider) {
		if (!configured) {
			configured = true;
			setProviderEnabled(LocationManager.GPS_PROVIDER, false);
			setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		}
		return super.isProviderEnabled(provider);
	}

	/** Removing a GpsStatus listener that was never added does nothing on the phone. */
	@Implementation
	@Override
	protected void removeGpsStatusListener(GpsStatus.Listener listener) {
	}
}
