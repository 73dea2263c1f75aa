/*
 * Serves two launch modes. With ACTION_CREATE_SHORTCUT it shows a picker: three buttons open
 * StationList in nearest, search or favorites mode, the chosen station comes back under
 * SHOW_STATIONS and enables OK, and OK packs it as CSV into a shortcut intent returned to the
 * launcher. With any other action it treats the intent as an opened shortcut: it parses the CSV
 * station extra and starts DepartureList, then finishes when that returns under SHOW_DEPARTURES.
 * The station field links the result callback to the OK handler.
 */
package dk.garriria.traininfo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import dk.garriria.android.traininfo.common.StationEntry;
import dk.garriria.traininfo.provider.OfflineStationProvider;
import dk.garriria.traininfo.provider.ProviderFactory;
import dk.garriria.traininfo.util.StationEntryCsv;

public class ShortcutActivity extends Activity {
  
  /**
   * Request codes that let onActivityResult tell the station picker apart from the departure list.
   */
  static final int SHOW_DEPARTURES = 1000;
  static final int SHOW_STATIONS = 2000;

  Button okBtn;
  
  /**
   * Set only by a SHOW_STATIONS result; OK stays disabled until then, so setupShortcut receives a
   * station.
   */
  StationEntry station;
  
  @Override
  public void onCreate(Bundle icicle) {
      super.onCreate(icicle);
      
      Intent intent = getIntent();
      String action = intent.getAction();
      
      if (Intent.ACTION_CREATE_SHORTCUT.equals(action)) {
          setContentView(R.layout.shortcut);
          
          // make sure stations are loaded
          OfflineStationProvider osp=(OfflineStationProvider) ProviderFactory.getStationProvider();
          // The station provider must be an OfflineStationProvider for this cast to hold; a load
          // failure is shown as a toast and logged, and the picker is still shown.
          try {
            osp.loadStations(this);
          } catch (Exception e) { 
            // The concatenation shows a null message as the text "null".
            Toast.makeText(ShortcutActivity.this, ""+ e.getMessage(), Toast.LENGTH_SHORT).show(); 
            Log.e("TrainInfo", "load error", e);
          }
          
          Button cancelBtn = (Button) findViewById(R.id.shortcut_cancel);
          cancelBtn.setOnClickListener(new View.OnClickListener() {
              public void onClick(View v) {
                  // RESULT_CANCELED tells the launcher not to create a shortcut.
                  setResult(RESULT_CANCELED);
                  finish();
              }
          });

          okBtn = (Button) findViewById(R.id.shortcut_ok);
          okBtn.setEnabled(false);
          okBtn.setOnClickListener(new View.OnClickListener() {
              public void onClick(View v) {
                
                  // setupShortcut sets the result before finish, so the launcher receives it.
                  setupShortcut(station);
                  finish();
              }
          });

          
          Button nearestBtn = (Button) findViewById(R.id.nearest);
          nearestBtn.setOnClickListener(new StationListener(WelcomeScreen.ListType.ListNearest));

          Button searchBtn = (Button) findViewById(R.id.search);
          searchBtn.setOnClickListener(new StationListener(WelcomeScreen.ListType.ListSearch));

          Button favoritesBtn = (Button) findViewById(R.id.favorites);
          favoritesBtn.setOnClickListener(new StationListener(WelcomeScreen.ListType.ListFavorites));
          
      } else {
          // Reads the CSV text that setupShortcut stored in the shortcut intent.
          String stationStr = intent.getStringExtra("station");
          
          if (stationStr != null) {
            StationEntry station = StationEntryCsv.fromCSV(stationStr);
            Intent launcher = new Intent(this, DepartureList.class);
            launcher.putExtra("stationbean", station);
            // Started for a result so onActivityResult can finish this activity once DepartureList
            // closes.
            startActivityForResult(launcher, SHOW_DEPARTURES);
          } else {
            Toast.makeText(this, "Invalid TrainInfo shortcut - please delete and re-create", Toast.LENGTH_LONG).show();
          }
      }
  }
  
  private void setupShortcut(StationEntry station)
  {
      // Create the Intent used as the shortcut target
      Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);
      // The shortcut targets this same activity with ACTION_MAIN, so opening it takes the
      // non-create branch of onCreate.
      shortcutIntent.setClassName(this, getClass().getName());
      // The station travels as CSV text, and StationEntryCsv.fromCSV in onCreate turns it back
      // into an entry.
      shortcutIntent.putExtra("station", StationEntryCsv.toCSV(station));

      // Create the Intent used by the Launcher to create a shortcut;
      // it wraps shortcutIntent
      Intent resultIntent = new Intent();
      resultIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
      resultIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, station.getName());
      Parcelable iconResource = Intent.ShortcutIconResource.fromContext(
              this, R.drawable.train);
      resultIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);

      setResult(RESULT_OK, resultIntent);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    
    super.onActivityResult(requestCode, resultCode, data);
    
    switch(requestCode) {
      case SHOW_STATIONS:
        // With no returned intent, or no station in it, the selection and OK button stay as they
        // were.
        if (data!=null) {
          station = (StationEntry)data.getSerializableExtra("station");
          if (station!=null) {
            okBtn.setEnabled(true);
            
            TextView tv = (TextView) findViewById(R.id.current_selection);
            tv.setText(station.getName());
          }
        }
        break;
      
      case SHOW_DEPARTURES:
        // Any result code from the departure list closes this activity.
        finish();
        break;
    
    }
    
  }
  
  /**
   * Opens StationList for a result with its list type and the "shortcut" flag set, so the pick
   * returns to onActivityResult under SHOW_STATIONS.
   */
  class StationListener implements View.OnClickListener {
    
    WelcomeScreen.ListType launchType;
    
    StationListener(WelcomeScreen.ListType type) {
      super();
      launchType=type;
    }
    
    public void onClick(View v) { 
      Intent intent=new Intent(ShortcutActivity.this, StationList.class);
      intent.putExtra("type", launchType);
      intent.putExtra("shortcut", true);
      ShortcutActivity.this.startActivityForResult(intent,SHOW_STATIONS);
    }
  }
  
  
  
  
}
