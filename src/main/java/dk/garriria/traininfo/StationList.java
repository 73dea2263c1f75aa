/*
 * Drives one station list through three paths chosen by the type extra: a location search polled
 * each second until a fix or a timeout, a name search dialog, or a favorites lookup. Each path
 * ends in startStationFetcher, which shows the shared progress dialog and runs StationFetcher,
 * whose result fills the adapter or offers a retry. progressMessage is shared state, set before
 * each showDialog so onPrepareDialog displays it and reused by the retry. Rows then open
 * DepartureList, or return the station when the screen is launched as a shortcut, and the menus
 * manage favorites, the map and location details.
 */
package dk.garriria.traininfo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import dk.garriria.android.traininfo.common.StationBean;
import dk.garriria.android.traininfo.common.StationEntry;
import dk.garriria.traininfo.WelcomeScreen.ListType;
import dk.garriria.traininfo.provider.ProviderFactory;
import dk.garriria.traininfo.provider.StationProvider;
import dk.garriria.traininfo.stationmap.GeoPair;
import dk.garriria.traininfo.stationmap.StationMapView;
import dk.garriria.traininfo.util.FavoritesHelper;
import dk.garriria.traininfo.util.MessageBox;

import java.util.ArrayList;

/**
 * Lists stations nearest to the user, found by name or marked as favorites, as the "type" extra
 * says. With the "shortcut" extra a tap returns the station to the caller instead of opening its
 * departures.
 */
public class StationList extends ListActivity {

	static final int DLG_PROGRESS = 1;
	static final int MENU_STATIONMAP = 100;
	static final int MENU_GPSINFO = 101;
	static final int MENU_FAVORITES_ADD = 102;
	static final int MENU_FAVORITES_REMOVE = 103;
	/**
	 * 30 * 1000 = 30000, compared directly with locator.elapsedTime() on every poll, so both are
	 * in the same unit.
	 */
	static final long LOCATION_TIMEOUT = 30 * 1000;

	/**
	 * Read once from the launching intent; listType decides every later branch, including the one
	 * the fetcher takes.
	 */
	ListType listType;
	boolean shortcut;
	/**
	 * Set only after a search passes the two-character check, and read by the fetcher in the
	 * background.
	 */
	String searchName;
	/**
	 * A string resource id, not text; getString turns it into the message when the dialog is
	 * prepared.
	 */
	int progressMessage;

	FavoritesHelper favorites;
	StationProvider provider;
	StationListAdapter adapter;
	StationFetcher fetcher;
	LocationLookup locator;
	ProgressDialog pgDialog;
	/**
	 * Created with the activity on the main thread, so locationPoller runs there and may touch the
	 * dialogs directly.
	 */
	Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.stationlist);

		listType = (ListType) getIntent().getSerializableExtra("type");
		shortcut = getIntent().getBooleanExtra("shortcut", false);

		favorites = new FavoritesHelper(this);
		provider = ProviderFactory.getStationProvider();
		adapter = new StationListAdapter(this);
		setListAdapter(adapter);
		registerForContextMenu(getListView());

		TextView header = (TextView) findViewById(R.id.header);
		Button searchBtn = (Button) findViewById(R.id.stationsearch);
		searchBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showSearchDialog();
			}
		});

		// The type extra must be present, since the switch cannot take null; only the search type
		// keeps the search button, so a user can search again after a result.
		switch (listType) {
		case ListNearest:
			header.setText(R.string.stationlist_nearbystations);
			searchBtn.setVisibility(View.GONE);
			startLocationSearch();
			break;

		case ListSearch:
			header.setText(R.string.stationlist_search);
			showSearchDialog();
			break;

		case ListFavorites:
			header.setText(R.string.stationlist_favorites);
			searchBtn.setVisibility(View.GONE);
			// With no favorites nothing is fetched, and the message's OK closes the list.
			if (favorites.getSize() == 0) {
				MessageBox.showMessage(this, getString(R.string.stationlist_nofavorites), true);
			} else {
				startStationFetcher(R.string.stationlist_loadfavorites);
			}
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Stops the poller, the location search and any running fetch, so nothing calls back into
		// this destroyed activity or its dialogs.
		handler.removeCallbacks(locationPoller);
		if (locator != null) {
			locator.stopSearch();
		}
		if (fetcher != null) {
			fetcher.cancel(true);
		}
	}

	void startLocationSearch() {
		locator = new LocationLookup(this);
		locator.locateStations();

		// The state is checked right after locateStations; NOPROVIDER ends here with a message
		// whose OK closes the list, and no poller is posted.
		if (locator.getState() == LocationLookup.LookupStates.NOPROVIDER) {
			MessageBox.showMessage(this, getString(R.string.stationlist_nolocationprovider), true);
			return;
		}

		progressMessage = R.string.stationlist_waitforlocation;
		showDialog(DLG_PROGRESS);
		// The first poll comes a second later, and the poller reposts itself until it reaches a
		// result.
		handler.postDelayed(locationPoller, 1000);
	}

	/**
	 * Checks the location search every second: a fix starts the station lookup, and after the
	 * timeout the best fix so far is used, if there is one.
	 */
	Runnable locationPoller = new Runnable() {
		public void run() {
			// A fix stops the rescheduling and hands off to the fetcher, whose doInBackground
			// reads locator.getLocation().
			if (locator.getState() == LocationLookup.LookupStates.GOTLOCATION) {
				dismissDialog(DLG_PROGRESS);
				startStationFetcher(R.string.stationlist_findingnearby);
			} else if (locator.elapsedTime() > LOCATION_TIMEOUT) {
				locator.stopSearch();
				dismissDialog(DLG_PROGRESS);
				if (locator.hasLocation()) {
					startStationFetcher(R.string.stationlist_findingnearby);
				} else {
					MessageBox.showMessage(StationList.this, getString(R.string.stationlist_gpstimeout), true);
				}
			} else {
				// Still waiting: the message gains a satellite count line when GPS is in use, then
				// the poll repeats; pgDialog was stored by onPrepareDialog when the dialog showed.
				String msg = getString(R.string.stationlist_waitforlocation);
				if (locator.hasGps()) {
					msg += "\n" + getString(R.string.stationlist_satellitecount, locator.getSatCount());
				}
				pgDialog.setMessage(msg);
				handler.postDelayed(this, 1000);
			}
		}
	};

	void showSearchDialog() {
		final View input = LayoutInflater.from(this).inflate(R.layout.textinput, null);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.stationlist_stationsearch);
		builder.setView(input);
		builder.setPositiveButton(getString(R.string.generic_search), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				String name = ((EditText) input.findViewById(R.id.EditText)).getText().toString().trim();
				// Trimmed input under two characters, such as " a " which trims to "a", shows a
				// toast and opens a fresh dialog rather than searching.
				if (name.length() < 2) {
					Toast.makeText(StationList.this, getString(R.string.stationlist_twocharmin), Toast.LENGTH_SHORT).show();
					showSearchDialog();
				} else {
					searchName = name;
					startStationFetcher(R.string.stationlist_findbyname);
				}
			}
		});
		// Cancel only closes the dialog; the list stays as it is, which is empty on the first
		// open.
		builder.setNegativeButton(getString(R.string.generic_cancel), null);
		builder.show();
	}

	/**
	 * Each call makes a new task because an AsyncTask executes only once; the field keeps the
	 * newest so onDestroy cancels it.
	 */
	void startStationFetcher(int message) {
		progressMessage = message;
		showDialog(DLG_PROGRESS);

		fetcher = new StationFetcher();
		fetcher.execute((Void) null);
	}

	/**
	 * Looks up the stations for the list type: by the location fix, by the searched name or by
	 * the favorite ids.
	 */
	class StationFetcher extends AsyncTask<Void, Void, StationBean> {

		@Override
		protected StationBean doInBackground(Void... params) {
			// Runs off the main thread; the default branch serves the favorites type with the
			// stored favorites string.
			switch (listType) {
			case ListNearest:
				return provider.lookupStationsByLocation(locator.getLocation());
			case ListSearch:
				return provider.lookupStationsByName(searchName);
			default:
				return provider.lookupStationsByIds(favorites.getString());
			}
		}

		@Override
		protected void onPostExecute(StationBean stations) {
			super.onPostExecute(stations);

			dismissDialog(DLG_PROGRESS);

			// A null result is treated as a failed lookup: Retry repeats the same kind of lookup
			// with the saved progressMessage, and Cancel closes the list.
			if (stations == null) {
				AlertDialog.Builder builder = new AlertDialog.Builder(StationList.this);
				builder.setMessage(getString(R.string.stationlist_fetcherror));
				builder.setCancelable(true);
				builder.setPositiveButton(getString(R.string.generic_retry), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						startStationFetcher(progressMessage);
					}
				});
				builder.setNegativeButton(getString(R.string.generic_cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						finish();
					}
				});

				try {
					builder.show();
				} catch (WindowManager.BadTokenException ex) {
					// window has gone away meantime
				}
				return;
			}

			adapter.setStations(stations.entries);
			// An empty result is still set, as an empty list, and its message does not close the
			// activity.
			if (stations.entries.size() == 0) {
				MessageBox.showMessage(StationList.this, getString(R.string.stationlist_nostations), false);
			}
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		StationEntry station = adapter.getStation(position);

		// Both branches carry the same StationEntry as a Serializable extra, but under different
		// keys for the two kinds of receiver.
		if (shortcut) {
			Intent result = new Intent();
			result.putExtra("station", station);
			setResult(RESULT_OK, result);
			finish();
		} else {
			Intent intent = new Intent(this, DepartureList.class);
			intent.putExtra("stationbean", station);
			startActivity(intent);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		StationEntry station = adapter.getStation(((AdapterContextMenuInfo) menuInfo).position);
		menu.setHeaderTitle(station.getName());

		// Exactly one of add or remove is offered, chosen by whether the station's id is already a
		// favorite.
		if (!favorites.hasFavorite(station.getId())) {
			menu.add(0, MENU_FAVORITES_ADD, 0, getString(R.string.stationlist_addfavorite));
		} else {
			menu.add(0, MENU_FAVORITES_REMOVE, 0, getString(R.string.stationlist_removefavorite));
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// In the favorites list a removed station stays shown until the list is loaded again; only
		// the stored favorites change.
		StationEntry station = adapter.getStation(((AdapterContextMenuInfo) item.getMenuInfo()).position);

		switch (item.getItemId()) {
		case MENU_FAVORITES_ADD:
			favorites.addFavorite(station.getId());
			Toast.makeText(this, getString(R.string.stationlist_stationadded), Toast.LENGTH_SHORT).show();
			return true;

		case MENU_FAVORITES_REMOVE:
			favorites.removeFavorite(station.getId());
			Toast.makeText(this, getString(R.string.stationlist_stationremoved), Toast.LENGTH_SHORT).show();
			return true;

		default:
			return super.onContextItemSelected(item);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem item = menu.add(0, MENU_STATIONMAP, 0, getString(R.string.stationlist_stationmap));
		item.setIcon(android.R.drawable.ic_menu_mapmode);

		item = menu.add(0, MENU_GPSINFO, 0, getString(R.string.stationlist_gpsinfo));
		item.setIcon(android.R.drawable.ic_menu_mylocation);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_STATIONMAP:
			// Copies every row now in the adapter into GeoPairs for the map extra, which gives
			// none before a fetch has finished.
			ArrayList<GeoPair> stations = new ArrayList<GeoPair>();
			for (int i = 0; i < adapter.getCount(); i++) {
				StationEntry station = adapter.getStation(i);
				stations.add(new GeoPair(station.getLatitude(), station.getLongitude(), station.getName()));
			}

			Intent intent = new Intent(this, StationMapView.class);
			intent.putExtra("stations", stations);
			startActivity(intent);
			return true;

		case MENU_GPSINFO:
			// locator is created only for the nearest type, so the other lists always show the
			// no-location text.
			Location location = (locator != null) ? locator.getLocation() : null;
			String msg;
			if (location == null) {
				msg = getString(R.string.stationlist_nolocation);
			} else {
				msg = getString(R.string.stationlist_obtainedby) + ": " + location.getProvider() + "\n"
					+ getString(R.string.stationlist_accuracy) + ": " + location.getAccuracy() + "\n"
					+ getString(R.string.stationlist_latitude) + ": " + location.getLatitude() + "\n"
					+ getString(R.string.stationlist_longitude) + ": " + location.getLongitude();
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.stationlist_locationinfo);
			builder.setMessage(msg);
			builder.setPositiveButton(android.R.string.ok, null);
			builder.show();
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == DLG_PROGRESS) {
			// Kept so the location poller can refresh the message.
			pgDialog = (ProgressDialog) dialog;
			pgDialog.setMessage(getString(progressMessage));
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// The framework creates this once per id and reuses it on later showDialog calls, which is
		// why the message is set in onPrepareDialog rather than here.
		if (id == DLG_PROGRESS) {
			ProgressDialog dlg = new ProgressDialog(this);
			dlg.setCancelable(true);
			return dlg;
		}
		return super.onCreateDialog(id);
	}
}
