/*
 * Checks three utilities. AndroidTimeoutCache's expiry and purge are timed on Robolectric's clock,
 * FavoritesHelper is checked as a stored sorted set, and a StationEntry must survive a CSV round
 * trip.
 */
package dk.garriria.traininfo.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import dk.garriria.android.traininfo.common.StationEntry;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilRulesTest {

	static void advance(long millis) {
		// Moves the main looper's clock, which the cache's expiry follows.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void cacheEntryLivesExactlyItsTimeoutAndPurgeDropsOnlyExpired() throws Exception {
		AndroidTimeoutCache<String, String> cache = new AndroidTimeoutCache<String, String>(1000);
		cache.put("old", "a");
		// At exactly the 1000 ms timeout the entry is still returned; 1 ms later it is gone.
		advance(1000);
		assertEquals("a", cache.get("old"));
		cache.put("new", "b");
		advance(1);
		assertNull(cache.get("old"));
		cache.purgeOldEntries();
		// Reads the private map to show that purge dropped the expired "old" and kept "new", which
		// was then 1 ms old.
		Field f = AndroidTimeoutCache.class.getDeclaredField("cache");
		f.setAccessible(true);
		assertEquals(Map.of("new", "b").keySet(), ((Map<?, ?>) f.get(cache)).keySet());
		assertEquals("b", cache.get("new"));
	}

	@Test
	public void favoritesAreAStoredSortedSet() {
		FavoritesHelper fav = new FavoritesHelper(RuntimeEnvironment.getApplication());
		assertEquals(0, fav.getSize());
		assertEquals("", fav.getString());
		fav.addFavorite(12);
		fav.addFavorite(3);
		// A second add of 12 is ignored, so the size stays 2.
		fav.addFavorite(12);
		assertEquals(2, fav.getSize());
		// Sorted by number, not by text: 3 comes before 12.
		assertEquals("3,12", fav.getString());
		assertTrue(fav.hasFavorite(12));
		assertFalse(fav.hasFavorite(5));
		fav.removeFavorite(12);
		assertFalse(fav.hasFavorite(12));
		assertEquals("3", fav.getString());
		fav.removeFavorite(3);
		assertEquals(0, fav.getSize());
	}

	@Test
	public void stationCsvRoundTrip() {
		StationEntry e = new StationEntry();
		e.setId(42);
		// Danish letters in the name and a comma in the address must survive the CSV round trip.
		e.setName("Ærø Købing Å");
		e.setLatitude(54.8893);
		e.setLongitude(10.4102);
		e.setCalcdist(1234);
		e.setAddress("Havnevej 1, Ærøskøbing");
		e.setIsRegional(true);
		e.setIsMetro(true);
		StationEntry r = StationEntryCsv.fromCSV(StationEntryCsv.toCSV(e));
		assertEquals(42, r.getId());
		assertEquals("Ærø Købing Å", r.getName());
		assertEquals(54.8893, r.getLatitude(), 0);
		assertEquals(10.4102, r.getLongitude(), 0);
		assertEquals(1234, r.getCalcdist());
		assertEquals("Havnevej 1, Ærøskøbing", r.getAddress());
		assertTrue(r.isRegional());
		// Strain was never set, so it comes back false.
		assertFalse(r.isStrain());
		assertTrue(r.isMetro());
	}
}
