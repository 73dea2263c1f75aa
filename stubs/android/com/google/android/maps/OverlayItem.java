// Stand-in for the Google Maps add-on for Android (com.google.android.maps), which no registry serves.
// It draws no map: it only keeps what the app sets, with just the members the app calls.
package com.google.android.maps;

public class OverlayItem {
	private final GeoPoint point;
	private final String title;
	private final String snippet;

	public OverlayItem(GeoPoint point, String title, String snippet) {
		this.point = point;
		this.title = title;
		this.snippet = snippet;
	}

	/**
	 * This is the only getter here; the add-on also offers getPoint and getTitle.
	 */
	public String getSnippet() {
		return snippet;
	}
}
