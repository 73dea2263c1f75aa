// Stand-in for the Google Maps add-on for Android (com.google.android.maps), which no registry serves.
// It draws no map: it only keeps what the app sets, with just the members the app calls.
package com.google.android.maps;

/**
 * Empty here; the add-on's Overlay draws onto a MapView.
 */
public class Overlay {
}
