/*
 * Activity showing live departures or arrivals for one station passed in its launching intent,
 * with buttons choosing regional trains, S-trains or metro. Each button updates highlights and
 * visibility, stores arrival or trainType, and starts an AsyncTask that queries a provider off the
 * UI thread. onPostExecute dismisses the progress dialog (pgDialog, captured in onPrepareDialog)
 * and fills either the list adapter or the metro table. Results survive rotation through
 * onSaveInstanceState and onCreate, and a failed fetch offers a retry only while commFailCounter
 * is below three.
 */
package dk.garriria.traininfo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import dk.garriria.android.traininfo.common.DepartureBean;
import dk.garriria.android.traininfo.common.DepartureEntry;
import dk.garriria.android.traininfo.common.MetroBean;
import dk.garriria.android.traininfo.common.StationEntry;
import dk.garriria.traininfo.provider.DepartureProvider;
import dk.garriria.traininfo.provider.MetroProvider;
import dk.garriria.traininfo.provider.ProviderFactory;
import dk.garriria.traininfo.util.FavoritesHelper;
import dk.garriria.traininfo.util.MessageBox;
import dk.garriria.traininfo.util.StationEntryCsv;

import java.text.NumberFormat;

public class DepartureList extends ListActivity {
	
	/**
	 * Id of the single progress dialog: onCreateDialog builds it and onPrepareDialog sets its
	 * message each time it is shown.
	 */
	public static final int DLG_PROGRESS = 1;
	/**
	 * Options menu item ids, matched in onOptionsItemSelected.
	 */
	static final int MENU_MAP = 100;
	static final int MENU_NOTIFICATIONS = 101;
	static final int MENU_METROMAP = 102;
	static final int MENU_TOGGLEDETAILS = 103;
	static final int MENU_FAVORITES_ADD = 104;
	static final int MENU_FAVORITES_REMOVE = 105;
	
	FavoritesHelper favorites;
	
	StationEntry station;
	/**
	 * Position of the last tapped list row, saved and restored across rotation.
	 */
	int selectedItemId;
	/**
	 * Train category passed to the provider; only "REGIONAL" and "STOG" are assigned here.
	 */
	String trainType = "REGIONAL";
	/**
	 * True asks the provider for arrivals instead of departures and switches the wording of the
	 * progress and empty-list messages.
	 */
	boolean arrival;
	/**
	 * Consecutive failed fetches. A retry button is offered only while it is below 3; a backend
	 * error code sets it to 10, so no retry is offered then.
	 */
	int commFailCounter;
	
	/**
	 * Captured by onPrepareDialog each time the progress dialog is shown; both fetchers dismiss it
	 * through this reference.
	 */
	ProgressDialog pgDialog;
	DepartureProvider provider;
	DepartureListAdapter adapter;
	DepartureFetcher fetcher;
	/**
	 * Last departure result, or the one restored from saved state; null before the first fetch and
	 * after a failed lookup.
	 */
	DepartureBean departures;

	
	MetroProvider metro;
	/**
	 * Written by MetroFetcher on its background thread and read afterwards on the UI thread by
	 * onPostExecute and loadMetroData.
	 */
	MetroBean metroBean;
	MetroFetcher metroFetcher;
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        commFailCounter = 0;
        setContentView(R.layout.departurelist);       
        this.arrival = false;
        
        favorites = new FavoritesHelper(this);
        
        adapter = new DepartureListAdapter(this);
        setListAdapter(adapter);

        Intent launchedBy = getIntent();
        // Every later step reads from station, so the launching intent must carry it under
        // "stationbean".
        station = (StationEntry)launchedBy.getSerializableExtra("stationbean");

        ((TextView)findViewById(R.id.stationName)).setText(station.getName());
        ((TextView)findViewById(R.id.stationAddr)).setText(station.getAddress());
        
        final Button departureBtn = (Button)findViewById(R.id.departurebtn);
        final Button arrivalBtn = (Button)findViewById(R.id.arrivalbtn);
        
        final Button metroBtn = (Button)findViewById(R.id.metrobtn);
        
        final Button regionalBtn = (Button)findViewById(R.id.regionalbtn);
        final Button stogBtn = (Button)findViewById(R.id.stogbtn);


        final View metroView = findViewById(R.id.metroonly);
        
        // Each mode button below resets the highlights in its group, switches between the list and
        // the metro table, stores its choice, and then starts a new fetch.
        departureBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				arrivalBtn.setBackgroundResource(R.drawable.custom_button);
				departureBtn.setBackgroundResource(R.drawable.custom_button_hilight);
				metroBtn.setBackgroundResource(R.drawable.custom_button);

				getListView().setVisibility(View.VISIBLE);
				metroView.setVisibility(View.GONE);
				
				arrival = false;
            	startDepartureFetcher();			
				
			}
		});
        
        arrivalBtn.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		arrivalBtn.setBackgroundResource(R.drawable.custom_button_hilight);
        		departureBtn.setBackgroundResource(R.drawable.custom_button);
        		metroBtn.setBackgroundResource(R.drawable.custom_button);
        		
        		getListView().setVisibility(View.VISIBLE);
        		metroView.setVisibility(View.GONE);
        		
        		arrival = true;
        		startDepartureFetcher();
        	}
        });
        
        regionalBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				regionalBtn.setBackgroundResource(R.drawable.custom_button_hilight);
				stogBtn.setBackgroundResource(R.drawable.custom_button);
        		metroBtn.setBackgroundResource(R.drawable.custom_button);
        		
        		departureBtn.setVisibility(View.VISIBLE);
        		arrivalBtn.setVisibility(View.VISIBLE);
        		
        		getListView().setVisibility(View.VISIBLE);
        		metroView.setVisibility(View.GONE);
        		
				trainType = "REGIONAL";
            	startDepartureFetcher();       	
			}
		});
        
        stogBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				regionalBtn.setBackgroundResource(R.drawable.custom_button);
				stogBtn.setBackgroundResource(R.drawable.custom_button_hilight);
        		metroBtn.setBackgroundResource(R.drawable.custom_button);        		
        	
        		departureBtn.setVisibility(View.VISIBLE);
        		arrivalBtn.setVisibility(View.VISIBLE);

        		getListView().setVisibility(View.VISIBLE);
        		metroView.setVisibility(View.GONE);
				
				trainType = "STOG";
            	startDepartureFetcher();
			}
		});
        
        metroBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				regionalBtn.setBackgroundResource(R.drawable.custom_button);
				stogBtn.setBackgroundResource(R.drawable.custom_button);
        		metroBtn.setBackgroundResource(R.drawable.custom_button_hilight);
        		
        		// The departure/arrival choice does not apply to metro, so those buttons are
        		// hidden while metro is shown.
        		departureBtn.setVisibility(View.GONE);
        		arrivalBtn.setVisibility(View.GONE);
        		
        		getListView().setVisibility(View.GONE);
        		metroView.setVisibility(View.VISIBLE);
        		
            	startMetroFetcher();
			}
		});
        
        /**
         * Show distance to station
         */
        int distance = station.getCalcdist();
        // The distance is in metres and 0 means it was not calculated. For example, 1234 is shown
        // as 1.2 km with exactly one fractional digit, using the locale's separator.
        if (distance != 0) {
	        /*
	         * Visualize distance to station, only if calculated
	         */
	        NumberFormat format = NumberFormat.getNumberInstance();
	        format.setMaximumFractionDigits(1);
	        format.setMinimumFractionDigits(1);
	        ((TextView)findViewById(R.id.stationDistance)).setText(format.format(distance / 1000.0) + " km.");
        } else {
        	findViewById(R.id.stationDistance).setVisibility(View.GONE);
        }
        
        
        ProviderFactory.purgeOldEntries();
        
        Log.e("Station",StationEntryCsv.toCSV(station));
        
        /**
         * Select train type buttons based on station data
         */
        if (!station.isMetro()) {
        	 metroBtn.setVisibility(View.GONE);
        }
        
        
        metro = ProviderFactory.getMetroProvider();
        
        if (!station.isRegional()) {
        	regionalBtn.setVisibility(View.GONE);
        }
        if (!station.isStrain()) {
        	stogBtn.setVisibility(View.GONE);
        }
        
        // With only regional trains, the S-train button is already hidden; the regional button
        // also stays visible only when metro is offered as an alternative.
        if (station.isRegional() && !station.isStrain()) {
        	if (!station.isMetro()) {
        		regionalBtn.setVisibility(View.GONE);
        	}
        	trainType = "REGIONAL";
        }
        
        // With only S-trains, that button is highlighted from the start and stays visible only
        // when metro is offered as well.
        if (!station.isRegional() && station.isStrain()) {
        	if (!station.isMetro()) {
        		stogBtn.setVisibility(View.GONE);
        	}
	        stogBtn.setBackgroundResource(R.drawable.custom_button_hilight);
        	trainType = "STOG";        	
        }
        
        // With both categories, the stored "traintype" preference picks the starting one,
        // defaulting to REGIONAL; only the STOG choice changes the highlights here.
        if (station.isRegional() && station.isStrain()) {
        	
                
	        SharedPreferences prefs = PreferenceManager
			.getDefaultSharedPreferences(this);
	        
	        trainType = prefs.getString("traintype", "REGIONAL");

	        if (trainType.equals("STOG")) {
	        	stogBtn.setBackgroundResource(R.drawable.custom_button_hilight);
	        	regionalBtn.setBackgroundResource(R.drawable.custom_button);
	        }
        }

        // Any train category uses the departure list; a station with neither shows only the metro
        // table.
        if (station.isRegional() || station.isStrain()) {       
        	/**
        	 * Regional / STOG initialisation
        	 */
        	provider = ProviderFactory.getDepartureProvider();
        	
	        // A fresh start fetches; after rotation the saved departures are shown without a new
	        // request, or fetched again if none had come yet.
	        if (savedInstanceState == null) {
	        	startDepartureFetcher();
	        } else {
	        	departures = (DepartureBean)savedInstanceState.getSerializable("departures");
	        	// A saved bean whose entries are null is neither shown nor fetched again.
	        	if (departures != null && departures.entries != null) {
	        		adapter.setDepartures(departures.entries);
	        	} else if (departures == null) {
	        		startDepartureFetcher();
	        	}
	        	selectedItemId = savedInstanceState.getInt("selectedItemId");
	        	
	        	// Here the icon is only made visible; its click listener is attached in
	        	// DepartureFetcher.onPostExecute.
	        	if (hasNotifications()) {
	        		findViewById(R.id.notifIcon).setVisibility(View.VISIBLE);
	        	}
	        }
        
        } else {
        	/**
        	 * Metro only init
        	 */

        	getListView().setVisibility(View.GONE);
    		// Metro-only station: hide the list and every mode button, and show the metro table.
    		metroView.setVisibility(View.VISIBLE);
    		departureBtn.setVisibility(View.GONE);
    		arrivalBtn.setVisibility(View.GONE);
    		metroBtn.setVisibility(View.GONE);
        	
        	if (savedInstanceState == null) {
        		startMetroFetcher();
        	} else {
        		metroBean = (MetroBean)savedInstanceState.getSerializable("metro");

        		if (metroBean != null) {
        			loadMetroData();
        		} else {
        			startMetroFetcher();
        		}
        	}
        
        }
    }
    
    boolean hasNotifications() {
	// Requires departures.notifications to be non-null whenever departures is set.
	return departures != null && departures.notifications.size() > 0;
}

	/**
     * Method for saving instance data after screen rotation
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	
        // The progress dialog is dismissed before saving so the activity does not restore it after
        // recreation.
        if (pgDialog != null && pgDialog.isShowing()) {
        	dismissDialog(DLG_PROGRESS);
        }       

        outState.putInt("selectedItemId", selectedItemId);
        outState.putSerializable("departures", departures);
        outState.putSerializable("metro", metroBean);
    }

    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	
    	// Cancelling stops a pending result from reaching onPostExecute after the activity is
    	// destroyed, because a cancelled AsyncTask calls onCancelled instead.
    	if (fetcher != null) {
    		fetcher.cancel(true);
    	}

    	if (metroFetcher != null) {
    		metroFetcher.cancel(true);
    	}
    }

    /**
     * Launch timetable activity for a selected departure
     */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		// The row position indexes departures.entries directly; this matches the rows because the
		// adapter is filled from that same list.
		if (departures != null && departures.entries != null && departures.entries.size() != 0) {
			selectedItemId = position;
			DepartureEntry dep = departures.entries.get(selectedItemId);
			
			Intent intent = new Intent(this,TimetableList.class);
			intent.putExtra("departure", dep);
			this.startActivity(intent);			
		} else  {
			Toast.makeText(this, "No departures in list ?!?", Toast.LENGTH_LONG).show();
		}
		
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		switch (id) {
		case DLG_PROGRESS:
			// The reference is taken here rather than in onCreateDialog, so it is refreshed on
			// every showDialog call, and the message follows the current arrival flag.
			pgDialog = (ProgressDialog)dialog;
			
			int i = (!arrival) ? R.string.departurelist_fetchdepartures : R.string.departurelist_fetcharrivals;

			pgDialog.setMessage(getString(i));
	
			break;
		}		
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		
		switch (id) {
		case DLG_PROGRESS:				
			ProgressDialog dlg = new ProgressDialog(this);
			// Back cancels the dialog but not the fetch, which still delivers its result.
			dlg.setCancelable(true);

			dialog = dlg;
			break;
		
		default:
			dialog = super.onCreateDialog(id);
		}	
		
		return dialog;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		
		// Re-evaluated each time the menu opens, because notifications change with every fetch.
		MenuItem item = menu.findItem(MENU_NOTIFICATIONS);
		item.setEnabled(hasNotifications());
		
		return true;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {  
	       
		MenuItem item = null;
		
		item = menu.add(0, MENU_TOGGLEDETAILS, 0, getString(R.string.departurelist_toggledetails));
		item.setIcon(android.R.drawable.ic_menu_view);

		item = menu.add(0, MENU_MAP, 0, getString(R.string.departurelist_showonmap));
		item.setIcon(android.R.drawable.ic_menu_mapmode);			

        item = menu.add(0, MENU_NOTIFICATIONS, 0, getString(R.string.departurelist_notifications));
        item.setIcon(android.R.drawable.ic_menu_info_details);
		item.setEnabled(hasNotifications());
        
		// Only one of add or remove is shown, chosen by whether the station id is already a
		// favorite.
		if (!favorites.hasFavorite(station.getId())) {
			item = menu.add(0, MENU_FAVORITES_ADD, 0, getString(R.string.stationlist_addfavorite));				
		} else {
			item = menu.add(0, MENU_FAVORITES_REMOVE, 0, getString(R.string.stationlist_removefavorite));				
		}
        item.setIcon(android.R.drawable.ic_menu_save);
        
        if (station.isMetro()) {
	        item = menu.add(0, MENU_METROMAP, 0, "Metro");
	        item.setIcon(android.R.drawable.ic_menu_mapmode);
        }
        
        return true;
	}
	
	/* Handles item selections */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		boolean res = true;
		
		switch (item.getItemId()) {
		case MENU_MAP:
			// Builds a geo URI at zoom 16, such as geo:55.67,12.56?z=16; if no app can handle it,
			// a toast is shown instead.
			Uri uri = Uri.parse("geo:" + station.getLatitude() + "," + station.getLongitude() + "?z=16");

			try {
				startActivity(new Intent(Intent.ACTION_VIEW, uri));
			} catch (ActivityNotFoundException e) {
				Toast.makeText(this, "Could not launch google maps", Toast.LENGTH_LONG).show();				
			}
			
			break;
			
		case MENU_NOTIFICATIONS:
			Intent i = new Intent(this,NotificationList.class);
			// Reachable only while the item is enabled, that is, when hasNotifications() held as
			// the menu was prepared.
			i.putExtra("notifications", departures.notifications);
			
			startActivity(i);
			
			break;
			
			
			
		case MENU_METROMAP:
			Intent metroMap = new Intent(this,MetroMap.class);
			startActivity(metroMap);
			break;
			
		case MENU_TOGGLEDETAILS:
			adapter.toggleShowDetails();
			break;
		
		case MENU_FAVORITES_ADD:
			favorites.addFavorite(station.getId());
			Toast.makeText(this, getString(R.string.stationlist_stationadded), Toast.LENGTH_SHORT).show();
			break;
		
		case MENU_FAVORITES_REMOVE:
			favorites.removeFavorite(station.getId());				
			Toast.makeText(this, getString(R.string.stationlist_stationremoved), Toast.LENGTH_SHORT).show();
			break;
		
		default:
			res = super.onOptionsItemSelected(item);
		}  
		
		return res;
	}
	
	void startDepartureFetcher() {		

		// The progress dialog is shown first; onPostExecute dismisses it through pgDialog.
		showDialog(DLG_PROGRESS);
		
		fetcher = new DepartureFetcher();
		// arrival and trainType are read when doInBackground runs, so callers set them before this
		// call.
		fetcher.execute(station.getId());		
		
	}
	
	
	void startMetroFetcher() {
		showDialog(DLG_PROGRESS);
		
		metroFetcher = new MetroFetcher();
		metroFetcher.execute(station.getId());
		
	}
	
	class DepartureFetcher extends AsyncTask<Integer,Void,Void> {

		DepartureBean result;

		@Override
		protected void onPostExecute(Void b) {
			super.onPostExecute(b);

			pgDialog.dismiss();
			// A null result means the lookup failed outright; a non-null errorCode means the
			// backend answered with an error.
			departures = result;
			
			if (departures != null && departures.errorCode == null) {
				
				commFailCounter = 0;
				
				getListView().setVisibility(View.GONE);
				adapter.setDepartures(departures.entries);
				getListView().setVisibility(View.VISIBLE);
				
				View notifIcon = findViewById(R.id.notifIcon);
				if (hasNotifications()) {
					notifIcon.setVisibility(View.VISIBLE);
					notifIcon.setClickable(true);
					notifIcon.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							Intent i = new Intent(DepartureList.this,NotificationList.class);
							i.putExtra("notifications", departures.notifications);
							
							startActivity(i);
						}
					});
					
					
				} else {
					notifIcon.setVisibility(View.INVISIBLE);
				}
				
				
				// An empty result is still a success, so the counter has already been reset and
				// only a message is shown.
				if (departures.entries.size() == 0) {	
					
					int i = (!arrival) ? R.string.departurelist_nodepartures : R.string.departurelist_noarrivals;						
					MessageBox.showMessage(DepartureList.this, getString(i), false);
					
				}
			} else {
				// Two network failures leave the counter at 2, and the dialog still offers retry.
				// The third makes it 3, so only Cancel remains, and Cancel finishes the activity.
				commFailCounter++;
								
				AlertDialog.Builder builder = new AlertDialog.Builder(DepartureList.this);
				
				
				if (departures != null && departures.errorCode != null) {
					// Setting 10 puts the counter past the retry limit, so a backend error never
					// offers retry.
					commFailCounter = 10;
					builder.setMessage(getString(R.string.no_backend));					
				} else {
					builder.setMessage(getString(R.string.departurelist_fetcherror));
				}
				builder.setCancelable(true);
				if (commFailCounter < 3) {
					builder.setPositiveButton(getString(R.string.generic_retry), new DialogInterface.OnClickListener() {
					           public void onClick(DialogInterface dialog, int id) {
					        	   dialog.dismiss();
					               startDepartureFetcher();
					           }
					           
					       });
				} 
				
				builder.setNegativeButton(getString(R.string.generic_cancel), new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   dialog.dismiss();
			               finish();
			           }
			       });
				
				// Showing a dialog after the activity's window is gone throws BadTokenException;
				// the exception is logged and the dialog is skipped.
				try {
					builder.show();
				} catch (WindowManager.BadTokenException ex) {
					Log.i("DepartureList","BadTokenException");
				}				
			}		

		}

		@Override
		protected Void doInBackground(Integer... params) {

			// Runs off the UI thread; onPostExecute hands the result to the list on the UI thread,
			// so a tap meanwhile still indexes the departures that the list shows.
			result = provider.lookupDepartures(params[0],arrival,trainType);
			
			return null;
		}
		
	}
	
	/**
	 * Closes its dialog on click only if the dialog is still showing, so a repeated click does
	 * nothing.
	 */
	class DialogDismisser implements View.OnClickListener {
		
		Dialog dlg;
		
		public DialogDismisser(Dialog d) {
			dlg = d;
		}
		
		public void onClick(View v) {
			if (dlg.isShowing()) {
				dlg.dismiss();
			}
		}
		
	}
	
	/**
	 * Requires metroBean to be set. The table is cleared first, so a reload replaces the rows
	 * instead of appending to them. The "Metro" header spans the first two columns, then each
	 * entry adds a row with its line, destination and minutes.
	 */
	public void loadMetroData() {

		((TextView)findViewById(R.id.operations)).setText(metroBean.operationInfo);
		((TextView)findViewById(R.id.plan)).setText(metroBean.plan);
		
		TableLayout table = (TableLayout)findViewById(R.id.metrotable);
		table.removeAllViews();

		TableRow head = new TableRow(this);
		
		TextView h1 = new TextView(this);
		h1.setText("Metro");
		h1.setTextSize(16);
		h1.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		TableRow.LayoutParams params = new TableRow.LayoutParams();
		params.span = 2;
		head.addView(h1, params);

		TextView h2 = new TextView(this);
		h2.setTextSize(16);
		h2.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		h2.setText("Om minutter");
		TableRow.LayoutParams params1 = new TableRow.LayoutParams();
		params1.weight = 2;
		head.addView(h2, params1);
		
		table.addView(head);
		
		for (MetroBean.MetroEntry entry : metroBean.entries) {
			
			TableRow row = new TableRow(this);
			
			Log.e("Test",entry.destination + ""); 
			
			TextView v1 = new TextView(this);
			v1.setTextSize(16);
			v1.setText(entry.metro);
			
			row.addView(v1);
			
			TextView v2 = new TextView(this);
			v2.setTextSize(16);
			v2.setText(entry.destination);
			
			row.addView(v2);
			
			TextView v3 = new TextView(this);
			v3.setTextSize(16);
			v3.setText(entry.minutes);
			
			row.addView(v3);
			
			table.addView(row);
		}
		
		// Asks the root view to lay out again so the rebuilt table is measured and drawn.
		findViewById(R.id.rootView).requestLayout();
    	
}

	class MetroFetcher extends AsyncTask<Integer,Void,Void> {

		@Override
		protected void onPostExecute(Void b) {
			super.onPostExecute(b);

			pgDialog.dismiss();
						
			// Unlike the departure fetch, success here is just a non-null bean; there is no
			// error-code case.
			if (metroBean != null) {
				
				loadMetroData();
				
			} else {
				// This counter is shared with the departure fetcher, so failures of both kinds add
				// up toward the limit of three, and only a successful departure fetch resets it.
				commFailCounter++;
				
				AlertDialog.Builder builder = new AlertDialog.Builder(DepartureList.this);
				
				builder.setMessage("Error finding metro data");
				
				builder.setCancelable(true);
				if (commFailCounter < 3) {
					builder.setPositiveButton(getString(R.string.generic_retry), new DialogInterface.OnClickListener() {
					           public void onClick(DialogInterface dialog, int id) {
					        	   dialog.dismiss();
					               startMetroFetcher();
					           }
					           
					       });
				} 
				
				builder.setNegativeButton(getString(R.string.generic_cancel), new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   dialog.dismiss();
			               finish();
			           }
			       });
								
				try {
					builder.show();
				} catch (WindowManager.BadTokenException ex) {
					Log.i("DepartureList","BadTokenException");
				}	
				
			}		
			
		}

		@Override
		protected Void doInBackground(Integer... params) {

			// The shared field is assigned from the background thread; a failed lookup overwrites
			// an earlier result with whatever the provider returns.
			metroBean = metro.lookupMetroInfo(params[0]);

			return null;
		}
		
	}	
	
}
