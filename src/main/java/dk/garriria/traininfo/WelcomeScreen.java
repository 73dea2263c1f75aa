/*
 * Start screen whose buttons open the station list in one of three modes or the about screen, and
 * whose menu opens settings or forces a station reload. On creation it registers a crash reporter
 * and checks for app updates. When the station provider keeps an offline list, it loads the stored
 * list and downloads a new one if loading fails or the list is more than 14 days old. Downloads
 * run in a StationLoader task, which stores the success time in shared preferences for that age
 * check. The station buttons start a download instead of opening the list while no stations are
 * held, and onDestroy cancels the last loader started.
 */
package dk.garriria.traininfo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import com.nullwire.trace.ExceptionHandler;

import dk.garriria.androidutils.CheckUpdates;
import dk.garriria.traininfo.provider.OfflineStationProvider;
import dk.garriria.traininfo.provider.ProviderFactory;
import dk.garriria.traininfo.provider.StationProvider;

import java.io.InvalidClassException;

public class WelcomeScreen extends Activity {

	/**
	 * Preference key for the time, in milliseconds, of the last successful station download.
	 */
	static final String stationsreload = "stationsreload";	
	StationLoader stationLoader;
	SharedPreferences prefs;
	Handler handler = new Handler();
	
	/**
	 * Passed to StationList as the "type" extra to choose how it lists stations.
	 */
	public static enum ListType {
		ListNearest, ListSearch, ListFavorites
	};
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		prefs = getSharedPreferences("TrainStation", MODE_PRIVATE);
			
        // Must come before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);		
        
        setContentView(R.layout.welcome);
        
        Button nearest = (Button) findViewById(R.id.nearest);
        nearest.setOnClickListener(new StationListListener(ListType.ListNearest));
        
        Button search = (Button) findViewById(R.id.search);
        search.setOnClickListener(new StationListListener(ListType.ListSearch));
        
        Button favorites = (Button) findViewById(R.id.favorites);
        favorites.setOnClickListener(new StationListListener(ListType.ListFavorites));

        Button about = (Button) findViewById(R.id.about);
        about.setOnClickListener(new AboutListener());
        
        try {
        	 // A failure to register is only logged, and startup continues.
        	 ExceptionHandler.register(this, "http://traininfo.example/android/trace.php");
        } catch(Exception e) {
        	Log.e("TrainInfo", "Error registering exception handler",e);
        }
        
        CheckUpdates update = new CheckUpdates();
        update.checkForUpdates(this, "http://traininfo.example/android/traininfo/version.txt", "TrainInfo DK", null);
                
        StationProvider sp = ProviderFactory.getStationProvider();
        
        if (sp instanceof OfflineStationProvider) {
        	
        	OfflineStationProvider osp = (OfflineStationProvider) sp;
            
        	// The value is 0 when it was never stored, so a list that loads without a recorded
        	// download counts as old and is refreshed silently.
        	long lastload = prefs.getLong(stationsreload, 0);
        	long now = System.currentTimeMillis();
        	
        	Log.i("TrainInfo","Last Load: " + lastload);
        	
        	boolean loadres = false;
        	// loadres stays false on any exception, which leads to a visible download below.
        	try {
        		loadres = osp.loadStations(WelcomeScreen.this);
        	} catch (InvalidClassException e) {
        		// class change - skip old serialized version and download new stationlist
        		Log.i("TrainInfo","invalid class - do a new download of stationlist");
        	} catch (Exception e) {
        		Toast.makeText(this, "" + e.getMessage(), Toast.LENGTH_SHORT).show();
        		Log.e("TrainInfo","load error",e);
        	}
        	
        	
        	// A visible download runs when no list could be loaded.
        	if (!loadres) {
        		stationLoader = new StationLoader(osp, false);
        		stationLoader.execute((Void)null);
        	} else {
        		// check if stationlist needs update !?
        		
        		// update every 2 weeks
        		if (now - lastload > 1000*60*60*24 * 14) {
        			// The limit is 1000*60*60*24*14 = 1,209,600,000 ms; it is computed in int
        			// arithmetic but stays below the int maximum, so it does not overflow.
        			Log.i("TrainInfo","Stationlist too old, do a silent download");
        			stationLoader = new StationLoader(osp, true);
            		stationLoader.execute((Void)null);        			
        		}
        	}        	
    	}
	}
	
			
	class StationListListener implements View.OnClickListener {
				
		ListType launchType;
		
		StationListListener(ListType type) {
			launchType = type;
		}
		
		@Override
	    public void onClick(View v) {
			
			StationProvider sp = ProviderFactory.getStationProvider();
			
			if (sp instanceof OfflineStationProvider) {				
	        	OfflineStationProvider osp = (OfflineStationProvider) sp;
	        	
	        	// With no stations held, a visible download starts and the list is not opened; the
	        	// user taps again after it ends.
	        	if (!osp.hasStations()) {
	        		// No stations available
	        		stationLoader = new StationLoader(osp, false);
	        		stationLoader.execute((Void)null);
	        		
	        		
	        		return;
	        	}    
	        }
			
				
			Intent intent = new Intent(WelcomeScreen.this, StationList.class);
			intent.putExtra("type", launchType);
				
			startActivity(intent);
					
		}
		
	}
	
	class AboutListener implements View.OnClickListener {
		
        @Override
        public void onClick(View v) {
                Intent intent = new Intent(WelcomeScreen.this, AboutScreen.class);
                WelcomeScreen.this.startActivity(intent);
        }
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// After cancel, the task's onPostExecute is skipped, so it does not touch this finished
		// activity; its progress dialog is closed here instead.
		if (stationLoader != null) {
			if (stationLoader.dlg != null) {
				stationLoader.dlg.dismiss();
			}
			stationLoader.cancel(true);
			stationLoader = null;
		}
		
		ProviderFactory.purgeOldEntries();
		
	}
	
	class StationLoader extends AsyncTask<Void, Void, Void> {
		
		/**
		 * Set only for non-silent downloads; it stays null for silent ones.
		 */
		ProgressDialog dlg;
		/**
		 * Written on the background thread and read in onPostExecute after the task ends.
		 */
		boolean succeeded;
		String exMsg;
		OfflineStationProvider osp;
		boolean silent;
		
		public StationLoader(OfflineStationProvider osp, boolean silentDownload) {
			this.osp = osp;
			silent = silentDownload;
		}

		@Override
		protected Void doInBackground(Void... params) {
	        try {
	        	// Any exception marks the download as failed and keeps its message for the toast.
	        	osp.downloadStations(WelcomeScreen.this);    
	        	succeeded = true;
	        	
	        } catch(Exception e) {
	        	succeeded = false;
	        	exMsg = e.getMessage();
	        	
	        	Log.e("TrainInfo","download error",e);
	        }
			return null;
		}
		
		
	    @Override
	    protected void onPreExecute() {
	    	super.onPreExecute();
	    	Log.i("TrainInfo", "StationLoader.onPreExecute() ");
	    	
	    	// A silent download shows no dialog and, on failure, no toast.
	    	if (!silent) {
		    	dlg = new ProgressDialog(WelcomeScreen.this);
		    	dlg.setMessage(WelcomeScreen.this.getText(R.string.welcome_downloadingstations));
		    	// The dialog cannot be cancelled, so the user waits until the download ends.
		    	dlg.setCancelable(false);
		    	
		    	dlg.show();
	    	}
	    }
		
		
	    @Override
	    protected void onPostExecute(Void result) {
	    	super.onPostExecute(result);
	    	
	    	Log.i("TrainInfo", "StationLoader.onPostExecute() ");
	    	
	    	if (!silent) {
		    	try {
		    		// Dismissing may fail if the window has already gone, so the error is only
		    		// logged.
		    		dlg.dismiss();
		    	} catch(Exception e) {
		    		Log.e("TrainInfo","Exception while closing dialog",e);
		    	}
		    	dlg = null;
	    	}
	    	
	    	// Only a success updates the timestamp, so a failed silent refresh is tried again on
	    	// the next start.
	    	if (succeeded) {
	    		SharedPreferences.Editor edit = prefs.edit();
	    		edit.putLong(stationsreload, System.currentTimeMillis());
	    		edit.commit();
	    	} else {
	        	if (!silent) Toast.makeText(WelcomeScreen.this, "Error " + exMsg, Toast.LENGTH_LONG).show();
	        }
	    }		
	}
	
	/**
	 * Item ids counted from Menu.FIRST; onOptionsItemSelected switches on them.
	 */
	static final int MENU_SETTINGS = Menu.FIRST;
	static final int MENU_RELOAD = Menu.FIRST+1;
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		MenuItem item = menu.add(Menu.NONE, MENU_SETTINGS, Menu.NONE, this.getString(R.string.welcome_settings));
		item.setIcon(android.R.drawable.ic_menu_preferences);
		
		item = menu.add(Menu.NONE, MENU_RELOAD, Menu.NONE, this.getString(R.string.welcome_reloadstations));
		item.setIcon(android.R.drawable.ic_menu_rotate);
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		boolean retval = true;
		
		switch(item.getItemId()) {
			case MENU_SETTINGS:
			{
				Intent intent = new Intent(this, SettingsScreen.class);
				this.startActivity(intent);
				break;
			}
			
			case MENU_RELOAD:
			{
				// Only the offline provider keeps a station list to reload. The loader is stored
				// in stationLoader, so onDestroy cancels it.
				StationProvider sp = ProviderFactory.getStationProvider();
				if (sp instanceof OfflineStationProvider) {
					stationLoader = new StationLoader((OfflineStationProvider) sp, false);
					stationLoader.execute((Void)null);
				}
				
				
				break;				
			}
			
			default:
				// Items this screen does not handle go to the superclass.
				retval = super.onOptionsItemSelected(item);
				break;			
		}
				
		return retval;
	}
	
}
