/*
 * Checks screen rules under the GPS-off location shadow. It covers departure row icons and the
 * details toggle, the timetable header's translated status, note and update age, and how
 * LocationLookup picks its state and keeps the most accurate fix. Each test builds its own
 * adapter, activity or lookup from the application context.
 */
package dk.garriria.traininfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import dk.garriria.android.traininfo.common.DepartureEntry;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The rules under the departure rows, the timetable header and the location search.
 */
@Config(shadows = GpsOffLocationManager.class)
public class ScreenRulesTest extends AppTestBase {

	/**
	 * Only train number, status and note are set; every other field keeps the DepartureEntry
	 * default.
	 */
	static DepartureEntry departure(String trainNumber, String status, String note) {
		DepartureEntry d = new DepartureEntry();
		d.setTrainNumber(trainNumber);
		d.setStatus(status);
		d.setNote(note);
		return d;
	}

	/**
	 * Gives the resource id the drawable was created from, or null when the ImageView shows
	 * nothing, so "no icon" compares as null.
	 */
	static Integer icon(View row, int id) {
		ImageView image = (ImageView) row.findViewById(id);
		return image.getDrawable() == null ? null : shadowOf(image.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void departureRowIconsFollowTrainTypeStatusAndNote() {
		Context context = RuntimeEnvironment.getApplication();
		List<DepartureEntry> rows = new ArrayList<DepartureEntry>();
		rows.add(departure("IC 123", "Aflyst", null));
		rows.add(departure("RE 4521", null, "Kører kun til Roskilde"));
		rows.add(departure("Bx 15121", null, "Forventet rettidig afgang"));
		rows.add(departure("ØR 12", "", null));
		rows.add(departure("A2 12345", null, "Afgår fra Hellerup"));
		rows.add(departure("XY 1", null, null));
		DepartureListAdapter adapter = new DepartureListAdapter(context);
		adapter.setDepartures(rows);
		// One pair per row, in the same order as rows: type icon, then info icon, where 0 means no
		// icon and is turned into null below. For example, status "Aflyst" gives warn20, a note
		// gives warnyellow20 or info20, and the empty status "" with no note gives no info icon.
		int[][] expected = { { R.drawable.ic, R.drawable.warn20 }, { R.drawable.re, R.drawable.warnyellow20 },
				{ R.drawable.stog_bx, R.drawable.info20 }, { R.drawable.or, 0 }, { R.drawable.stog_a, R.drawable.warnyellow20 },
				{ R.drawable.unknown, 0 } };
		for (int i = 0; i < rows.size(); i++) {
			// A null convertView makes the adapter inflate a fresh row each time, so no state
			// carries over between rows.
			View row = adapter.getView(i, null, new FrameLayout(context));
			assertEquals((Integer) expected[i][0], icon(row, R.id.TypeIcon));
			assertEquals(expected[i][1] == 0 ? null : (Integer) expected[i][1], icon(row, R.id.InfoIcon));
			assertEquals(View.GONE, row.findViewById(R.id.departureRow2).getVisibility());
		}
		// The row is fetched again after the toggle because the visibility of departureRow2 is
		// decided when getView builds it.
		adapter.toggleShowDetails();
		View row = adapter.getView(1, null, new FrameLayout(context));
		assertEquals(View.VISIBLE, row.findViewById(R.id.departureRow2).getVisibility());
		assertEquals("RE 4521", text(row, R.id.TrainNumber));
	}

	@Test
	public void timetableHeaderTranslatesDelayNoteAndUpdateAge() {
		DepartureEntry d = departure("IC 123", "5 min", "Aflyst - Eksterne forhold");
		// Age code 2 shows as "3-10 min", matching index 2 of the ages table below.
		d.setUpdated(2);
		TimetableList timetable = Robolectric.buildActivity(TimetableList.class,
				new Intent().putExtra("departure", d)).setup().get();
		View screen = timetable.getWindow().getDecorView();
		assertEquals("5 min delayed", text(screen, R.id.Status));
		assertEquals("Cancelled - External conditions", text(screen, R.id.Note));
		assertEquals("3-10 min", text(screen, R.id.Updated));

		// Indexed by age code: codes 0 and 5 both give the empty string.
		String[] ages = { "", "<3 min", "3-10 min", ">10 min", "unknown", "" };
		for (int age = 0; age < ages.length; age++) {
			assertEquals(ages[age], timetable.getLastUpdateString(age));
		}

		// A status without a delay form, such as "Aflyst", is shown untranslated.
		d = departure("IC 123", "Aflyst", null);
		timetable = Robolectric.buildActivity(TimetableList.class, new Intent().putExtra("departure", d)).setup().get();
		assertEquals("Aflyst", text(timetable.getWindow().getDecorView(), R.id.Status));
	}

	/**
	 * Same network-provider position every time; only the accuracy differs.
	 */
	static Location fix(float accuracy) {
		Location l = new Location(LocationManager.NETWORK_PROVIDER);
		l.setLatitude(55.68);
		l.setLongitude(12.57);
		l.setAccuracy(accuracy);
		return l;
	}

	@Test
	public void locationSearchEndsAtAFixWithoutGpsAndKeepsTheBestFix() {
		Context context = RuntimeEnvironment.getApplication();
		LocationLookup lookup = new LocationLookup(context);
		lookup.locateStations();
		assertEquals(LocationLookup.LookupStates.STARTED, lookup.getState());
		// hasGps is false because the GPS-off shadow reports the GPS provider disabled.
		assertTrue(!lookup.hasGps() && !lookup.hasLocation());

		lookup.onLocationChanged(fix(100));
		assertEquals(LocationLookup.LookupStates.GOTLOCATION, lookup.getState());
		// A larger accuracy radius counts as worse, so the 500 m fix is dropped and the 100 m fix
		// kept; the 20 m fix then replaces it.
		lookup.onLocationChanged(fix(500));
		assertEquals(100, lookup.getLocation().getAccuracy(), 0);
		lookup.onLocationChanged(fix(20));
		assertEquals(20, lookup.getLocation().getAccuracy(), 0);

		// With location turned off altogether, a new lookup ends at once in NOPROVIDER and holds
		// no location.
		shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
		lookup = new LocationLookup(context);
		lookup.locateStations();
		assertEquals(LocationLookup.LookupStates.NOPROVIDER, lookup.getState());
		assertNull(lookup.getLocation());
	}
}
