/*
 * Stub station provider: name and id lookups always return null and location lookup an empty bean,
 * so callers must handle both results.
 */
package dk.garriria.traininfo.provider;

import android.location.Location;

import dk.garriria.android.traininfo.common.StationBean;

@Deprecated
public class GoogleStationProvider implements StationProvider {
		
	@Override
	public StationBean lookupStationsByName(String station) {
		return null;
	}

	@Override
	public StationBean lookupStationsByIds(String ids) {
		return null;
	}

	@Override
	public StationBean lookupStationsByLocation(Location location) {
		StationBean stations = new StationBean();
		
		return stations;
	}

	@Override
	public void purgeOldEntries() {
		// NOP
	}

}
