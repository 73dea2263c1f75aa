/*
 * Metro departure information for one station, looked up by id.
 */
package dk.garriria.traininfo.provider;

import dk.garriria.android.traininfo.common.MetroBean;

public interface MetroProvider extends CachingProvider {
	public MetroBean lookupMetroInfo(int station);
}
