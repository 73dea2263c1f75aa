/*
 * Station lookups by name, by an id list in string form, or by nearness to a location; each
 * returns a StationBean.
 */
package dk.garriria.traininfo.provider;

import android.location.Location;

import dk.garriria.android.traininfo.common.StationBean;

public interface StationProvider extends CachingProvider {
	public StationBean lookupStationsByName(String name);
	public StationBean lookupStationsByIds(String ids);
	public StationBean lookupStationsByLocation(Location location);
}
