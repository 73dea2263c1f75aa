/*
 * Gets one device position by registering itself for updates from GPS (only when the "location"
 * preference is "GPS", its default, and the provider is enabled) and from the network provider.
 * locateStations moves the state from IDLE to STARTED, or to NOPROVIDER when neither provider is
 * on. A fix can end the search with GOTLOCATION, and stopSearch returns a running search to IDLE.
 * The most accurate fix seen so far is kept. GPS status events refresh the satellite count.
 * Callers poll the getters and elapsedTime.
 */
package dk.garriria.traininfo;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

public class LocationLookup implements LocationListener, GpsStatus.Listener {

  public enum LookupStates {
    GOTLOCATION, NOPROVIDER, STARTED, IDLE 
  }
  
  private Context cntx;
  
  private LocationManager locManager;
  private Location savedLocation=null;
  private boolean hasGps;
  private int satCount;
  /**
   * Taken from elapsedRealtime, which counts since boot and is not moved by wall-clock changes.
   */
  private long startTime;

  private LookupStates state = LookupStates.IDLE;
  
  public LocationLookup(Context c) {
    cntx=c;
  }

  public boolean hasLocation() { return savedLocation!=null; }
  public Location getLocation() { return savedLocation; } 
  public boolean hasGps() { return hasGps; }
  public int getSatCount() { return satCount; }
  
  public LookupStates getState() { return state; }
  
  
  /**
   * Before the first locateStations startTime is 0, so this returns time since boot.
   */
  public long elapsedTime() {
    return SystemClock.elapsedRealtime() - startTime;
  }
  
  
  public void locateStations() {
    
    state = LookupStates.STARTED;
    hasGps=false;
    
    // The manager is fetched here only; stopSearch touches it only in STARTED, which is set only
    // by this method.
    locManager= (LocationManager) cntx.getSystemService(Context.LOCATION_SERVICE);

    // Locate stations
    satCount=0;
    
    startTime=SystemClock.elapsedRealtime();
    
    boolean hasProvider=false;
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(cntx);
    // Any value other than "GPS" skips GPS and relies on the network provider alone.
    String locpref = prefs.getString("location", "GPS");
    
    if (locpref.equals("GPS") && locManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
      locManager.addGpsStatusListener(this);
      // A minimum time and distance of 0 ask for every update.
      locManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
      hasProvider=true;
      hasGps=true;
    }
    
    if (locManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
      locManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
      hasProvider=true;
    }

    // No listener was registered here, and since the state is not STARTED a later stopSearch does
    // nothing.
    if (!hasProvider) {
      state = LookupStates.NOPROVIDER;
    }
  }  
  
  
  public void onLocationChanged(Location location) {
    Log.i("Location", "Got location fix "+location.getLatitude() + ", " + location.getLongitude() + " accuracy=" + location.getAccuracy() + " provider=" + location.getProvider());
    
    // A smaller accuracy value means a tighter error radius; the fix is copied into a new Location
    // rather than stored by reference.
    if (savedLocation==null || location.getAccuracy()<savedLocation.getAccuracy()) { 
      savedLocation=new Location(location);
    }
    
    // with GPS available, keep searching until a reasonably accurate GPS fix arrives
    if (!hasGps || (location.getProvider().equals(LocationManager.GPS_PROVIDER) && !(location.getAccuracy() > 512))) {
      // Without GPS the first fix ends the search; with GPS, network fixes are only stored and a
      // GPS fix ends it only at accuracy ≤ 512, e.g. 600 keeps searching and 30 stops. stopSearch
      // must come first, since it sets IDLE and acts only while STARTED.
      stopSearch();
      state = LookupStates.GOTLOCATION;
    }
  }

  public void stopSearch() {
    // The guard makes repeated calls harmless.
    if (state == LookupStates.STARTED) {
      state = LookupStates.IDLE;
      locManager.removeGpsStatusListener(this);
      locManager.removeUpdates(this);
    }
  }
  
  
  public void onProviderDisabled(String provider) {}
  public void onProviderEnabled(String provider) {}
  public void onStatusChanged(String provider, int status, Bundle extras) {}

  public void onGpsStatusChanged(int event) {
    switch (event) {
      case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
        // Passing null makes the manager allocate a fresh status object on each event.
        GpsStatus status = locManager.getGpsStatus(null);
        int count=0;
        // Counts every satellite the status reports, whether or not it is used in the fix.
        for (GpsSatellite sat : status.getSatellites()) {
          count++;
        }
        satCount=count;
        break;
      default:
        break;
    }
  }  
  
}
