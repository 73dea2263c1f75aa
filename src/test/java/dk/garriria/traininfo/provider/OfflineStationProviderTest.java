/*
 * Checks OfflineStationProvider's lookups against 13 stations filled in directly. They cover the
 * eight nearest by location, name matching by start of name, international spelling or alias, and
 * lookup by an id list. setUp builds the list through updateSearchStrings so name lookups have
 * their match strings.
 */
package dk.garriria.traininfo.provider;

import static org.junit.Assert.assertEquals;

import android.location.Location;

import dk.garriria.android.traininfo.common.StationBean;
import dk.garriria.android.traininfo.common.StationEntry;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OfflineStationProviderTest {

	// Listed out of distance order: station i+1 lies OFFSETS[i] hundredths of a degree north of HERE.
	static final String[] NAMES = {"København H", "Nørreport", "Østerport", "Aarhus H", "Ålborg",
		"Kongens Nytorv", "Valby", "Hellerup", "Roskilde", "Køge", "Lyngby", "Glostrup", "Hillerød"};
	static final int[] OFFSETS = {5, 12, 1, 9, 3, 13, 7, 2, 11, 4, 10, 6, 8};

	/**
	 * A new provider per test, filled in by setUp.
	 */
	OfflineStationProvider provider = new OfflineStationProvider();

	@Before
	public void setUp() throws Exception {
		// The lookups' statistics pings go to a closed local port, so nothing leaves the machine.
		ServerSocket s = new ServerSocket(0);
		// The port is taken free and then closed, so the statistics pings meet a refused
		// connection.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(s.getLocalPort()));
		s.close();
		for (int i = 0; i < NAMES.length; i++) {
			StationEntry e = new StationEntry();
			e.setId(i + 1);
			e.setName(NAMES[i]);
			e.setLatitude(55 + OFFSETS[i] / 100.0);
			e.setLongitude(12);
			if (i == 5) {
				// Only Kongens Nytorv (id 6) gets an alias.
				e.setAliases(new String[] {"kgs nytorv"});
			}
			// Builds the search strings that name lookups match; an entry added without this call
			// would not be found by name.
			provider.updateSearchStrings(e);
			provider.stations.entries.add(e);
		}
	}

	static List<Integer> ids(StationBean bean) {
		List<Integer> ids = new ArrayList<Integer>();
		for (StationEntry e : bean.entries) {
			ids.add(e.getId());
		}
		return ids;
	}

	@Test
	public void locationKeepsTheEightNearestInOrder() {
		Location here = new Location("test");
		here.setLatitude(55);
		here.setLongitude(12);
		StationBean found = provider.lookupStationsByLocation(here);
		// The eight smallest offsets, 1 to 8, belong to indices 2, 7, 4, 9, 0, 11, 6 and 12, which
		// are ids 3, 8, 5, 10, 1, 12, 7 and 13.
		assertEquals(List.of(3, 8, 5, 10, 1, 12, 7, 13), ids(found));
		// The tolerance grows with k, 2 m per step of 0.01°.
		for (int k = 1; k <= 8; k++) {
			// 0.01 degree of latitude is about 1113 m here.
			assertEquals(1113.0 * k, found.entries.get(k - 1).getCalcdist(), 2.0 * k);
		}
	}

	@Test
	public void nameMatchesStartOfNameInternationalSpellingOrAlias() {
		assertEquals(List.of(2), ids(provider.lookupStationsByName("Nø")));
		assertEquals(List.of(2), ids(provider.lookupStationsByName("noerre")));
		// "aa" finds both Aarhus H and Ålborg, because Å matches as "aa".
		assertEquals(List.of(4, 5), ids(provider.lookupStationsByName("aa")));
		assertEquals(List.of(6), ids(provider.lookupStationsByName("kgs")));
		// A word in the middle of a name does not match; only the alias "kgs nytorv" is searched
		// from its start.
		assertEquals(List.of(), ids(provider.lookupStationsByName("nytorv")));
	}

	@Test
	public void idsGivesExactlyThoseStations() {
		// The ids arrive as one comma-separated string.
		assertEquals(List.of(2, 5), ids(provider.lookupStationsByIds("2,5")));
	}
}
