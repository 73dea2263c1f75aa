/*
 * Static registry that creates each provider on first request and then keeps returning that same
 * instance. The DEBUG constant picks DebugProvider for every role, one separate instance per role,
 * or the network and offline implementations. Stations are served by OfflineStationProvider, which
 * has to be loaded before its searches return anything. purgeOldEntries reaches only providers
 * that have already been created and holds the class lock while doing so.
 */
package dk.garriria.traininfo.provider;

public class ProviderFactory {

	private static final boolean DEBUG = false;

	private static DepartureProvider departureProvider = null;
	private static StationProvider stationProvider = null;
	private static TimetableProvider timetableProvider = null;
	private static MetroProvider metroProvider = null;
	
	
	public static void purgeOldEntries() {
		synchronized(ProviderFactory.class) {
			if (stationProvider != null) {
				stationProvider.purgeOldEntries();
			}
			if (departureProvider != null) {
				departureProvider.purgeOldEntries();
			}
			if (timetableProvider != null) {
				timetableProvider.purgeOldEntries();
			}
			if (metroProvider != null) {
				metroProvider.purgeOldEntries();
			}
		}
	}
	
	public static DepartureProvider getDepartureProvider() {
		// Created on first call; later calls return the same cached instance.
		if (departureProvider == null) {
			if (DEBUG) {
				departureProvider = new DebugProvider();
			} else {
				departureProvider = new XmlDepartureProvider();
			}
		}
		
		return departureProvider;
	}

	public static StationProvider getStationProvider() {
		if (stationProvider == null) {
			if (DEBUG) {
				stationProvider = new DebugProvider();
			} else {
				// Returned empty; callers are expected to load or download stations into it before
				// searching.
				stationProvider = new OfflineStationProvider();
			}
		}

		return stationProvider;
	}

	public static TimetableProvider getTimetableProvider() {
		if (timetableProvider == null) {
			if (DEBUG) {
				timetableProvider = new DebugProvider();
			} else {
				timetableProvider  = new XmlTimetableProvider();
			}
		}

		return timetableProvider;
	}

	public static MetroProvider getMetroProvider() {
		if (metroProvider == null) {
			if (DEBUG) {
				metroProvider = new DebugProvider();
			} else {
				metroProvider = new XmlMetroProvider();
			}
		}

		return metroProvider;
	}


	
}
