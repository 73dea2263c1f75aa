/*
 * Shows train stations as markers on a map, together with the user's own position. The stations
 * come from the launching intent's "stations" extra and are handed to a StationOverlay. A
 * MyLocationOverlay centres the map when the first location fix arrives. onCreate creates that
 * overlay, so it must run before onResume and onPause, which start and stop location tracking
 * while the activity is visible.
 */
package dk.garriria.traininfo.stationmap;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;

import dk.garriria.traininfo.R;

import java.util.List;

public class StationMapView extends MapActivity {

	MapView mapView;
	MapController mapController;
	MyLocationOverlay myLocation;
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.stationmap);

		mapView = (MapView) findViewById(R.id.mapview);
		mapView.setBuiltInZoomControls(true);
		mapView.setSatellite(false);
		mapController = mapView.getController();
		// The zoom is set here, but no centre is set, so the map keeps its default centre until
		// the first location fix.
		mapController.setZoom(12);

		Intent launchedBy = getIntent();

		Drawable stationMarker = this.getResources().getDrawable(
				R.drawable.train_24);
		StationOverlay stationOverlay = new StationOverlay(stationMarker, this);

		// The extra must hold a serializable list of GeoPair; the cast is unchecked, so a list of
		// another element type only fails when the overlay reads its elements.
		List<GeoPair> stations = (List<GeoPair>) launchedBy.getSerializableExtra("stations");
		stationOverlay.addStations(stations);

		List<Overlay> mapOverlays = mapView.getOverlays();
		mapOverlays.add(stationOverlay);
		
		// center the map on the user's position once it is known
		myLocation = new MyLocationOverlay(this, mapView);
		myLocation.runOnFirstFix(new Runnable() {			
			public void run() {
				mapController.setCenter(myLocation.getMyLocation());				
			}
		});
		mapOverlays.add(myLocation);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Location tracking runs only between onResume and onPause, so the first fix, and with it
		// the centring, can only happen while the activity is visible.
		myLocation.disableMyLocation();
	}
	@Override
	protected void onResume() {
		super.onResume();
		myLocation.enableMyLocation();
	}


	@Override
	protected boolean isRouteDisplayed() {
		// MapActivity requires this answer, and it is false because no route is ever drawn.
		return false;
	}
}
