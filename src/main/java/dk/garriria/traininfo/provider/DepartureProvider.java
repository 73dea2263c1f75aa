/*
 * Departure or arrival lookup for one station, filtered by a type string.
 */
package dk.garriria.traininfo.provider;

import dk.garriria.android.traininfo.common.DepartureBean;

public interface DepartureProvider extends CachingProvider {
	public DepartureBean lookupDepartures(int stationID, boolean arrival,
			String type);
}
