/*
 * Shows the stops of one train for a departure passed in the launching intent, with header fields
 * filled from that departure and a list filled from a timetable fetched in the background.
 * onCreate reads the departure and translates its status and note. It then either starts a
 * TimetableFetcher or restores the timetable that onSaveInstanceState stored before a
 * configuration change. The fetcher writes the shared timetables field off the main thread. Its
 * onPostExecute then hands the result to the adapter or shows an error dialog that may offer a
 * retry. Tapping a stop opens a departure list for that stop's station.
 */
package dk.garriria.traininfo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import dk.garriria.android.traininfo.common.DepartureEntry;
import dk.garriria.android.traininfo.common.TimetableBean;
import dk.garriria.android.traininfo.common.TimetableEntry;
import dk.garriria.traininfo.provider.ProviderFactory;
import dk.garriria.traininfo.provider.TimetableProvider;
import dk.garriria.traininfo.util.MessageBox;

import java.util.regex.Pattern;

public class TimetableList extends ListActivity {
	
	/**
	 * Id of the managed progress dialog; showDialog builds it through onCreateDialog on first use,
	 * and dismissDialog closes it.
	 */
	private final static int DLG_PROGRESS = 8000;
	
	/**
	 * Result of the last lookup. It is written on the fetcher's background thread, read on the UI
	 * thread in onPostExecute, and saved across rotation. It is null until a fetch ends, or when
	 * the provider returned null.
	 */
	TimetableBean timetables;
	DepartureEntry departure;
	TimetableProvider provider;
	TimetableFetcher fetcher;
	TimetableListAdapter adapter;
	/**
	 * Failures since the last success. At 3 or more the retry button is left out, and a backend
	 * error sets it to 10 so no retry is ever offered for that case.
	 */
	int commFailCounter = 0;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.timetablelist);
		
		provider = ProviderFactory.getTimetableProvider();
         
		adapter = new TimetableListAdapter(this);
		
        setListAdapter(adapter);

        // The launching intent must carry a DepartureEntry under "departure"; without it this is
        // null and the next line throws.
        departure = (DepartureEntry) getIntent().getSerializableExtra("departure");
        
        TextView t = (TextView) findViewById(R.id.Train);
        t.setText(departure.getTrainNumber());
        
        t = (TextView) findViewById(R.id.Location);
        t.setText(departure.getLocation());

        
        t = (TextView) findViewById(R.id.Updated);
        // The update code is turned into an age text by getLastUpdateString, for example 2 gives
        // "3-10 " plus the minutes word.
        t.setText(getLastUpdateString(departure.getUpdated()));
        
        String status = "";
        if (departure.getStatus() != null) {
        	status = departure.getStatus();
        }
        
        // a status like "5 min" is a delay
        if (Pattern.matches("[0-9]+.+min", status)) {
			// Pattern.matches must match the whole status: digits, at least one more character,
			// then "min" at the very end. So "5 min" gets the delayed text added, while "5 min
			// late" or an empty status stays unchanged.
			status += " " + getString(R.string.departurebean_delayed);					
		}
        
        
        String note = "";
        if (departure.getNote() != null) {
        	note = departure.getNote();
        }
        
        // Translate note
        note = note.replace("Aflyst", getString(R.string.timetablelist_cancelled));
        // Each replace swaps every occurrence of one Danish phrase in turn; any phrase not listed
        // is shown as it came.
        note = note.replace("Kører kun til", getString(R.string.timetablelist_goesonlyto));
        note = note.replace("Afgår fra", getString(R.string.timetablelist_startsat));
        note = note.replace("Erstattet af", getString(R.string.timetablelist_replacedby));
        note = note.replace("Eksterne forhold", getString(R.string.timetablelist_externalconditions));
        note = note.replace("Teknisk fejl på et signal", getString(R.string.timetablelist_technicalerroronsignal));
        note = note.replace("Materielforhold", getString(R.string.timetablelist_equipmentrelated));
        note = note.replace("Passagerforhold", getString(R.string.timetablelist_passengerrelated));
        note = note.replace("Forventet rettidig afgang", getString(R.string.timetablelist_expectedtimelydeparture));
        
        
        t = (TextView) findViewById(R.id.Status);
        t.setText(status);
        
        
        t = (TextView) findViewById(R.id.Note);
        t.setText(note);
        
		
		
		// Runs on every creation, including after rotation, before any fetch is started.
		ProviderFactory.purgeOldEntries();

		
		// The bundle is null only on a fresh start, so rotation reuses the saved bean instead of
		// fetching again.
		if (savedInstanceState == null) {
			// first load
			this.startTimetableFetcher();
		} else {
			// screen must have rotated, no need to reload timetables
			this.timetables = (TimetableBean) savedInstanceState.getSerializable("timetables");
			// The restored bean is null when the first fetch had not ended: it is fetched again.
			adapter.setTimetable(timetables);
			if (timetables == null) {
				this.startTimetableFetcher();
			}
		}		
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// fetcher is set only once a fetch has started. After cancel, AsyncTask skips
		// onPostExecute, so no dialog is shown on the destroyed activity.
		if (fetcher != null) {
			fetcher.cancel(true);
		}
	}
	
	

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		
		// Guards the index below, which is valid only when entries exist.
		if (timetables == null || timetables.entries ==null || timetables.entries.size()==0) {
			Toast.makeText(this, "No timetables in list !?", Toast.LENGTH_LONG).show();
			return;
		}
		
		// The position is a direct index into entries, because the adapter builds rows in entries
		// order and uses the position as id.
		TimetableEntry tt = timetables.entries.get(position);
		
		Intent intent = new Intent(this, DepartureList.class);
		
		// The adapter disables rows whose entry has no station entry, so clicks normally carry a
		// non-null station here.
		intent.putExtra("stationbean", tt.getStationEntry());
		this.startActivity(intent);
	}



	@Override
	public void onSaveInstanceState(Bundle outState) {
			
		// dismiss pending dialogs; only an instance that fetched has shown one
		if (fetcher != null) {
			this.dismissDialog(DLG_PROGRESS);
		}
		
		// The bean may be null when no fetch has ended yet; onCreate then fetches again.
		outState.putSerializable("timetables", timetables);
	}


	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		// Only DLG_PROGRESS is built here; any other id falls back to the superclass.
		switch(id) {
		case DLG_PROGRESS:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(this.getString(R.string.timetablelist_fetchdata));
			// Back closes only the dialog. No cancel listener is set, so the fetch keeps running
			// and its result is still applied.
			progressDialog.setCancelable(true);
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}
	
	void startTimetableFetcher() {
		// The dialog is shown before the task starts, so onPostExecute always has one to dismiss.
		// Each call creates a new task because an AsyncTask can run only once.
		showDialog(DLG_PROGRESS);
		fetcher = new TimetableFetcher();
		// Argument order is type, then train number; doInBackground reads them by index.
		fetcher.execute(departure.getType(), departure.getTrainNumber());
	}
	
	class TimetableFetcher extends AsyncTask<String, Void, Void> {

		@Override
		protected Void doInBackground(String... params) {
			
			String type = params[0];
			String trainID = params[1];
			
			// Runs off the UI thread; AsyncTask makes this write visible to onPostExecute.
			timetables = provider.lookupTimetable(type, trainID);
		
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			dismissDialog(DLG_PROGRESS);
			
			// A null bean counts as a communication failure, and a bean with errorCode counts as a
			// backend error.
			if (timetables == null || timetables.errorCode != null) {
				commFailCounter++;
				
				
				AlertDialog.Builder builder = new AlertDialog.Builder(TimetableList.this);
				
				if (timetables != null && timetables.errorCode != null) {
					// backend reported an error, no point in retrying
					commFailCounter = 10;
					builder.setMessage(TimetableList.this.getString(R.string.no_backend));
				} else {
					builder.setMessage(TimetableList.this.getString(R.string.timetablelist_fetcherror));
				}
				
				
				builder.setCancelable(true);
				// Example: the first and second network failures leave the counter at 1 and 2 and
				// offer Retry; the third makes it 3, so only Cancel remains. A backend error makes
				// it 10.
				if (commFailCounter < 3) {
					builder.setPositiveButton(TimetableList.this.getString(R.string.generic_retry), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
							startTimetableFetcher();
						}
					});					
				}
				builder.setNegativeButton(TimetableList.this.getString(R.string.generic_cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						TimetableList.this.finish();
					}
				});

				try {
					builder.show();
				} catch (WindowManager.BadTokenException e) {
					// window has gone away meantime
					Log.i("TimetableList","BadTokenException");
				}
			} else {
				// Reset so that a later failure gets its retries again.
				commFailCounter = 0;
				
				
				TimetableList.this.getListView().invalidateViews();
				
				adapter.setTimetable(timetables);
				// On success, entries is assumed to be non-null.
				if (timetables.entries.size() ==0 ) {
					MessageBox.showMessage(TimetableList.this, TimetableList.this.getString(R.string.timetablelist_nodata), true);
				}
			}
		}

	}
	
	/**
	 * Maps the update codes 1 to 4 to age texts in the minutes unit, or to the unknown text. Any
	 * other value gives an empty string.
	 */
	public String getLastUpdateString(int lastUpdate) {
		String unit = getString(R.string.departurebean_minutes);
		String unknown = getString(R.string.departurebean_unknown);
		switch(lastUpdate) {
		case 1:
			return "<3 " + unit;
		case 2:
			return "3-10 " + unit;
		case 3:
			return ">10 " + unit;			
		case 4:
			return unknown;
		default:
			return "";
		}

	}
	
	
}
