/*
 * Tests for departures, timetables and the screens they lead to, driven end to end against the
 * stub from WelcomeScreen, unless a test builds the activity from a hand-made extra. The expected
 * times, names and counts come from the stub's data. Some tests move the proxy or the AsyncTask
 * executor away from the base setup; startStub puts both back before the next test.
 */
package dk.garriria.traininfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import dk.garriria.android.traininfo.common.DepartureEntry;
import dk.garriria.android.traininfo.common.StationEntry;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class DepartureListTest extends AppTestBase {

	/** Searches the station as a user does and opens the first match's departures. */
	static DepartureList open(String name) {
		// idle runs whatever the welcome screen queued on start before the search button is
		// pressed.
		WelcomeScreen welcome = startApp();
		idle();
		welcome.findViewById(R.id.search).performClick();
		StationList list = follow(welcome, StationList.class);
		search(name);
		// Row 0 is the first match of the name search, and its station reaches DepartureList in
		// the stationbean extra.
		tap(list, 0);
		DepartureList departures = follow(list, DepartureList.class);
		idle();
		return departures;
	}

	static int typeIcon(ListView list, int row) {
		ImageView icon = (ImageView) layout(list).getChildAt(row).findViewById(R.id.TypeIcon);
		// Compares the resource id the icon drawable was created from, not its pixels.
		return shadowOf(icon.getDrawable()).getCreatedFromResId();
	}

	static boolean hasRetry(AlertDialog dialog) {
		View retry = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		// A dialog with no positive button returns none, hence the null check.
		return retry != null && retry.getVisibility() == View.VISIBLE;
	}

	@Test
	public void departuresArrivalsAndStrainsInTimeOrderWithTypeIcons() {
		DepartureList kbh = open("kø");
		ListView list = kbh.getListView();
		assertEquals("København H", text(kbh.getWindow().getDecorView(), R.id.stationName));
		// Departures come sorted by time; the arrival and S-train buttons then refill the same
		// ListView, each again in time order.
		assertEquals(Arrays.asList("06:58", "07:00", "09:20", "15:18", "16:57"), column(list, R.id.Time));
		assertEquals(R.drawable.re, typeIcon(list, 0));
		assertEquals(R.drawable.ic, typeIcon(list, 1));

		kbh.findViewById(R.id.arrivalbtn).performClick();
		idle();
		assertEquals(Arrays.asList("06:55", "09:17", "15:15", "16:54", "21:35"), column(list, R.id.Time));

		kbh.findViewById(R.id.stogbtn).performClick();
		idle();
		assertEquals(Arrays.asList("08:04", "08:15", "11:32", "17:25"), column(list, R.id.Time));
		assertEquals(Arrays.asList("København H", "København H", "Hellerup", "Vanløse"), column(list, R.id.Destination));
		assertEquals(R.drawable.stog_bx, typeIcon(list, 0));
	}

	@Test
	public void failedFetchOffersRetryTwiceThenOnlyCancel() throws Exception {
		DepartureList kbh = open("kø");
		// A port freed right after binding has no listener, so every request through the proxy
		// fails to connect.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		pointAt(closed.getLocalPort());
		kbh.findViewById(R.id.arrivalbtn).performClick();
		idle();
		// Retry is pressed after each of the first two failures, and each retry fails again on the
		// closed port.
		for (int failure = 1; failure < 3; failure++) {
			assertEquals(kbh.getString(R.string.departurelist_fetcherror), message(dialog()));
			assertTrue(hasRetry(dialog()));
			dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			idle();
		}
		assertEquals(kbh.getString(R.string.departurelist_fetcherror), message(dialog()));
		assertFalse(hasRetry(dialog()));
		pointAt(stub.getAddress().getPort());
	}

	@Test
	public void backendErrorCodeShowsNoBackendWithoutRetry() {
		// The stub answers this id with an error code, which the screen reports as no backend
		// rather than as a fetch error, so no Retry is offered.
		StationEntry unknown = new StationEntry();
		unknown.setId(999);
		unknown.setIsRegional(true);
		Intent intent = new Intent().putExtra("stationbean", unknown);
		DepartureList list = Robolectric.buildActivity(DepartureList.class, intent).setup().get();
		idle();
		assertEquals(list.getString(R.string.no_backend), message(dialog()));
		assertFalse(hasRetry(dialog()));
	}

	@Test
	public void emptyListShowsNoDeparturesAndStays() {
		// both regional trains end at Ørestad
		DepartureList orestad = open("ør");
		// No rows are shown, and the message's OK leaves the screen open, unlike the unknown-train
		// case below.
		assertEquals(0, orestad.getListView().getCount());
		assertEquals(orestad.getString(R.string.departurelist_nodepartures), message(dialog()));
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(orestad.isFinishing());
	}

	@Test
	public void metroStationShowsMetroTableAndMetroMap() {
		DepartureList kgn = open("kon");
		assertEquals("Kongens Nytorv", text(kgn.getWindow().getDecorView(), R.id.stationName));
		assertEquals(View.VISIBLE, kgn.findViewById(R.id.metroonly).getVisibility());
		assertEquals(View.GONE, kgn.getListView().getVisibility());
		TableLayout table = (TableLayout) kgn.findViewById(R.id.metrotable);
		// a header, then M1 and M2 each towards both ends
		assertEquals(5, table.getChildCount());
		TableRow m1 = (TableRow) table.getChildAt(1);
		assertEquals("M1", ((TextView) m1.getChildAt(0)).getText().toString());
		assertEquals("Mod Vestamager", ((TextView) m1.getChildAt(1)).getText().toString());
		// Only the shape of the third cell is checked: three numbers separated by single spaces.
		assertTrue(((TextView) m1.getChildAt(2)).getText().toString().matches("\\d+ \\d+ \\d+"));

		// Choosing the metro map menu item must start MetroMap, which follow asserts.
		shadowOf(kgn).clickMenuItem(DepartureList.MENU_METROMAP);
		follow(kgn, MetroMap.class);
	}

	@Test
	public void notificationIconOpensTheStationsNotifications() {
		DepartureList kbh = open("kø");
		View icon = kbh.findViewById(R.id.notifIcon);
		assertEquals(View.VISIBLE, icon.getVisibility());
		icon.performClick();
		NotificationList notes = follow(kbh, NotificationList.class);
		ListView list = notes.getListView();
		// The station's notices arrive as plain strings in the list, in the stub's order.
		assertEquals(2, list.getCount());
		assertEquals("Sporarbejde mellem København H og Roskilde: enkelte tog er aflyst i weekenden.", list.getItemAtPosition(0));
		assertEquals("Rulletrapperne til spor 5 og 6 er ude af drift.", list.getItemAtPosition(1));
	}

	@Test
	public void departureTapShowsTimetableWithCurrentStopAndStopTapOpensItsDepartures() {
		DepartureList kbh = open("kø");
		// Row 1 is the 07:00 IC departure; start keeps the controller so the timetable can be
		// recreated later.
		tap(kbh, 1);
		ActivityController<TimetableList> rotating = start(kbh, TimetableList.class);
		TimetableList ic123 = rotating.get();
		idle();
		View screen = ic123.getWindow().getDecorView();
		assertEquals("IC 123", text(screen, R.id.Train));
		assertEquals("5 min " + ic123.getString(R.string.departurebean_delayed), text(screen, R.id.Status));
		ListView stops = ic123.getListView();
		assertEquals(Arrays.asList("København H", "Roskilde", "Odense", "Aarhus H"), column(stops, R.id.Station));
		for (int i = 0; i < 4; i++) {
			ColorDrawable bg = (ColorDrawable) stops.getChildAt(i).getBackground();
			// Only the current stop's row is white; every other row has either no background or
			// another color.
			if (ic123.timetables.entries.get(i).isCurrent()) {
				assertEquals(Color.WHITE, bg.getColor());
			} else {
				assertTrue(bg == null || bg.getColor() != Color.WHITE);
			}
		}
		// two rotations keep the stops without a refetch
		ic123 = rotating.recreate().recreate().get();
		assertEquals(4, ic123.getListView().getCount());
		tap(ic123, 1);
		DepartureList roskilde = follow(ic123, DepartureList.class);
		assertEquals("Roskilde", text(roskilde.getWindow().getDecorView(), R.id.stationName));

		// Row 4 is the 16:57 departure, which ends early, so its note reads the goes-only-to text
		// plus the last stop.
		tap(kbh, 4);
		TimetableList re4528 = follow(kbh, TimetableList.class);
		assertEquals(re4528.getString(R.string.timetablelist_goesonlyto) + " Roskilde",
				text(re4528.getWindow().getDecorView(), R.id.Note));
	}

	@Test
	public void rotationDuringTheFirstFetchFetchesAgain() {
		// Tasks are collected instead of run, so each activity can be recreated while its first
		// fetch is still pending.
		List<Runnable> inFlight = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(inFlight::add);
		StationEntry station = new StationEntry();
		station.setId(1);
		station.setIsRegional(true);
		Intent intent = new Intent().putExtra("stationbean", station);
		// The recreate happens while the first fetch is still queued, so the count reaches 5 only
		// if the new instance starts a fetch of its own.
		ActivityController<DepartureList> kbh = Robolectric.buildActivity(DepartureList.class, intent).setup().recreate();
		finish(inFlight);
		assertEquals(5, kbh.get().getListView().getCount());

		tap(kbh.get(), 1);
		// The same check for the timetable screen; the earlier rotation test recreated it only
		// after its fetch had finished.
		ActivityController<TimetableList> ic123 = start(kbh.get(), TimetableList.class).recreate();
		finish(inFlight);
		assertEquals(4, ic123.get().getListView().getCount());
	}

	/** Runs the background work that was held back; the rotated-away instance's task was cancelled. */
	static void finish(List<Runnable> inFlight) {
		for (Runnable task : inFlight) {
			task.run();
		}
		// Cleared so a later call does not run a task twice.
		inFlight.clear();
		idle();
	}

	@Test
	public void unknownTrainShowsNoDataAndOkCloses() throws Exception {
		DepartureEntry unknown = new DepartureEntry();
		unknown.setTrainNumber("IC 99999");
		// type has no setter, so it is written by reflection.
		Field type = DepartureEntry.class.getDeclaredField("type");
		type.setAccessible(true);
		type.set(unknown, "REGIONAL");
		Intent intent = new Intent().putExtra("departure", unknown);
		TimetableList timetable = Robolectric.buildActivity(TimetableList.class, intent).setup().get();
		idle();
		// An unknown train yields the no-data message, and its OK closes the timetable, unlike the
		// empty departure list.
		assertEquals(timetable.getString(R.string.timetablelist_nodata), message(dialog()));
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(timetable.isFinishing());
	}

	@Test
	public void showOnMapViewsTheStationsGeoPosition() {
		DepartureList kbh = open("kø");
		shadowOf(kbh).clickMenuItem(DepartureList.MENU_MAP);
		Intent view = shadowOf(kbh).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// A geo URI with the station's coordinates and zoom level 16, which Android hands to
		// whatever map app can view it.
		assertEquals("geo:55.6727,12.5646?z=16", view.getDataString());
	}
}
