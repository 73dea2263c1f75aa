/*
 * A Serializable position with a label, so a list of them can travel as an intent extra;
 * toGeopoint converts it for the maps library.
 */
package dk.garriria.traininfo.stationmap;

import com.google.android.maps.GeoPoint;

import java.io.Serializable;

/**
 * A position in degrees with a description, passed to StationMapView in the "stations" extra.
 */
public class GeoPair implements Serializable {

	double latitude;
	double longitude;
	String description;

	public GeoPair(double latitude, double longitude, String description) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.description = description;
	}

	/**
	 * The maps GeoPoint takes micro-degrees.
	 */
	public GeoPoint toGeopoint() {
		// Degrees are scaled by a million and rounded, so 55.6727 becomes 55672700.
		return new GeoPoint((int) Math.round(latitude * 1E6), (int) Math.round(longitude * 1E6));
	}

	public String getDescription() {
		return description;
	}
}
