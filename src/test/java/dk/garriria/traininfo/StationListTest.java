/*
 * Drives the station list through the welcome screen buttons and the location shadow. It covers
 * the nearest list, location timeouts, name search, favorites, the station map and shortcut
 * creation. Each test starts the app and idles until the first-start station download is done
 * before opening a list.
 */
package dk.garriria.traininfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.ListView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;

import dk.garriria.traininfo.stationmap.StationMapView;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

@Config(shadows = GpsOffLocationManager.class)
public class StationListTest extends AppTestBase {

	/**
	 * A 50 m network fix stamped with the current wall-clock time.
	 */
	static Location fix(double latitude, double longitude) {
		Location l = new Location(LocationManager.NETWORK_PROVIDER);
		l.setLatitude(latitude);
		l.setLongitude(longitude);
		l.setAccuracy(50);
		l.setTime(System.currentTimeMillis());
		return l;
	}

	/**
	 * The Robolectric shadow of the context's LocationManager, through which tests push fixes or
	 * turn location off.
	 */
	static ShadowLocationManager locationOf(Context context) {
		return shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
	}

	/**
	 * Clicks a welcome-screen button and returns the StationList activity it started.
	 */
	static StationList open(WelcomeScreen welcome, int button) {
		welcome.findViewById(button).performClick();
		return follow(welcome, StationList.class);
	}

	static List<String> names(StationList list) {
		return column(list.getListView(), R.id.stationName);
	}

	/** Long-presses the row and picks the one item of its context menu, which must read itemText. */
	static void longPress(StationList list, int position, int itemText) {
		// The row is taken from the laid-out children, so position counts from the first visible
		// row.
		ListView lv = layout(list.getListView());
		lv.showContextMenuForChild(lv.getChildAt(position));
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		// The item's text is checked before it is clicked, so a wrong menu fails here instead of
		// acting on the wrong station.
		assertEquals(list.getString(itemText), menu.getListView().getAdapter().getItem(0).toString());
		shadowOf(menu).clickOnItem(0);
		idle();
	}

	@Test
	public void nearestListsTheEightNearestWithDistances() {
		WelcomeScreen welcome = startApp();
		idle();
		StationList list = open(welcome, R.id.nearest);
		locationOf(list).simulateLocation(fix(55.6770, 12.5700));
		// One second on the main looper lets the simulated fix reach the list and the list fill.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

		assertEquals(Arrays.asList("Vesterport", "København H", "Nørreport", "Kongens Nytorv", "Christianshavn",
				"Østerport", "Frederiksberg", "Vanløse"), names(list));
		// Vesterport comes first at "0.5 km" from the fix at 55.6770, 12.5700.
		assertEquals("0.5 km", column(list.getListView(), R.id.stationDistance).get(0));
		assertEquals(list.getString(R.string.stationlist_nearbystations), text(list.getWindow().getDecorView(), R.id.header));
	}

	@Test
	public void nearestWithoutProviderOrFixSaysSo() {
		WelcomeScreen welcome = startApp();
		idle();
		StationList list = open(welcome, R.id.nearest);
		// At 29 s the list still shows the wait dialog. Two seconds later, 31 s in all, it shows
		// the timeout message, so the timeout lies between those two marks.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
		assertEquals(list.getString(R.string.stationlist_waitforlocation), message(dialog()));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(list.getString(R.string.stationlist_gpstimeout), message(dialog()));

		// With location disabled, reopening the list shows the no-provider dialog straight away,
		// without waiting.
		locationOf(list).setLocationEnabled(false);
		list = open(welcome, R.id.nearest);
		assertEquals(list.getString(R.string.stationlist_nolocationprovider), message(dialog()));
	}

	@Test
	public void searchNeedsTwoLettersAndMatchesNamesSpellingsAndAliases() {
		WelcomeScreen welcome = startApp();
		idle();
		StationList list = open(welcome, R.id.search);
		search("n");
		// A one-letter search is refused with a toast and does not search.
		assertEquals(list.getString(R.string.stationlist_twocharmin), ShadowToast.getTextOfLatestToast());

		// "oes" matches Østerport and "hovedban" matches København H, though neither name starts
		// with those letters as written.
		search("oes");
		assertEquals(Arrays.asList("Østerport"), names(list));
		// Clicking the search view again starts a new search on the same list.
		list.findViewById(R.id.stationsearch).performClick();
		search("hovedban");
		assertEquals(Arrays.asList("København H"), names(list));
	}

	@Test
	public void favoritesAreAddedListedAndRemoved() {
		WelcomeScreen welcome = startApp();
		idle();
		StationList list = open(welcome, R.id.favorites);
		// With no favorites stored, the list opens to a dialog saying so.
		assertEquals(list.getString(R.string.stationlist_nofavorites), message(dialog()));

		list = open(welcome, R.id.search);
		search("nø");
		// Favorites can be added in two ways: from a search row's context menu here, and from the
		// departure list's menu below.
		longPress(list, 0, R.string.stationlist_addfavorite);
		assertEquals(list.getString(R.string.stationlist_stationadded), ShadowToast.getTextOfLatestToast());
		list.findViewById(R.id.stationsearch).performClick();
		search("vest");
		tap(list, 0);
		DepartureList departures = follow(list, DepartureList.class);
		shadowOf(departures).clickMenuItem(DepartureList.MENU_FAVORITES_ADD);

		list = open(welcome, R.id.favorites);
		// Listed in the order Nørreport then Vesterport, so the first long-press below removes
		// Nørreport.
		assertEquals(Arrays.asList("Nørreport", "Vesterport"), names(list));
		longPress(list, 0, R.string.stationlist_removefavorite);
		list = open(welcome, R.id.favorites);
		assertEquals(Arrays.asList("Vesterport"), names(list));
	}

	@Test
	public void stationMapMarksTheListedStationsAndCentresAtTheFirstFix() throws Exception {
		WelcomeScreen welcome = startApp();
		idle();
		StationList list = open(welcome, R.id.search);
		search("nø");
		shadowOf(list).clickMenuItem(StationList.MENU_STATIONMAP);
		StationMapView map = follow(list, StationMapView.class);

		MapView mapView = (MapView) map.findViewById(R.id.mapview);
		ItemizedOverlay<?> stations = (ItemizedOverlay<?>) mapView.getOverlays().get(0);
		// Overlay 0 holds one marker per listed station; "nø" lists only Nørreport.
		assertEquals(1, stations.size());
		assertEquals("Nørreport", stations.getItem(0).getSnippet());
		// onTap is protected, so it is called by reflection; the app's overlay answers with a
		// toast of the station name.
		Method onTap = ItemizedOverlay.class.getDeclaredMethod("onTap", int.class);
		onTap.setAccessible(true);
		onTap.invoke(stations, 0);
		assertEquals("Nørreport", ShadowToast.getTextOfLatestToast());

		locationOf(map).simulateLocation(fix(55.6770, 12.5700));
		idle();
		// A second fix does not move the map, so the centre stays at the first fix: 55.6770 gives
		// 55677000 in micro-degrees.
		locationOf(map).simulateLocation(fix(55.7, 12.6));
		idle();
		GeoPoint centre = mapView.getMapCenter();
		assertEquals(55677000, centre.getLatitudeE6());
		assertEquals(12570000, centre.getLongitudeE6());
	}

	@Test
	public void shortcutForAPickedStationOpensItsDepartures() {
		startApp();
		idle();
		ShortcutActivity picker = Robolectric.buildActivity(ShortcutActivity.class,
				new Intent(Intent.ACTION_CREATE_SHORTCUT)).setup().get();
		picker.findViewById(R.id.search).performClick();
		// The picker asks for a station with startActivityForResult. The test builds that
		// StationList from the same intent and hands its result back with receiveResult.
		Intent pick = shadowOf(picker).getNextStartedActivityForResult().intent;
		StationList list = Robolectric.buildActivity(StationList.class, pick).setup().get();
		search("nø");
		tap(list, 0);
		assertTrue(list.isFinishing());
		shadowOf(picker).receiveResult(pick, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		assertEquals("Nørreport", text(picker.getWindow().getDecorView(), R.id.current_selection));

		picker.findViewById(R.id.shortcut_ok).performClick();
		Intent result = shadowOf(picker).getResultIntent();
		assertEquals("Nørreport", result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		// The shortcut's saved intent reopens ShortcutActivity, which forwards to the departures
		// of the chosen station.
		ShortcutActivity shortcut = Robolectric.buildActivity(ShortcutActivity.class,
				(Intent) result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT)).setup().get();
		DepartureList departures = follow(shortcut, DepartureList.class);
		assertEquals("Nørreport", text(departures.getWindow().getDecorView(), R.id.stationName));
	}
}
