// Stand-in for the Google Maps add-on for Android (com.google.android.maps), which no registry serves.
// It draws no map: it only keeps what the app sets, with just the members the app calls.
package com.google.android.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {
	boolean builtInZoomControls;
	boolean satellite;
	private final MapController controller = new MapController();
	private final List<Overlay> overlays = new ArrayList<Overlay>();

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setBuiltInZoomControls(boolean on) {
		builtInZoomControls = on;
	}

	public void setSatellite(boolean on) {
		satellite = on;
	}

	public MapController getController() {
		return controller;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	/**
	 * Returns null until setCenter is called; the real MapView always reports the centre it shows.
	 */
	public GeoPoint getMapCenter() {
		return controller.center;
	}
}
