/*
 * Keeps the favourite station numbers in private shared preferences named "TrainStation", as one
 * comma-separated string under the key "favorites". Every read parses that string again into an
 * IntSet. addFavorite and removeFavorite load the set, change it, write it back and commit. No
 * copy is cached, so each call sees the last committed value.
 */
package dk.garriria.traininfo.util;

import android.content.Context;
import android.content.SharedPreferences;

public class FavoritesHelper {
	static final String FAVORITES = "favorites";

	Context cxt;

	public FavoritesHelper(Context cxt) {
		this.cxt = cxt;
	}

	protected SharedPreferences getPrefs() {
		return cxt.getSharedPreferences("TrainStation", Context.MODE_PRIVATE);
	}

	/**
	 * Load the list of favorites.
	 */
	protected IntSet getFavorites() {
		SharedPreferences prefs = getPrefs();
		String favoriteString = prefs.getString(FAVORITES, "");

		IntSet favorites = new IntSet();
		// An empty string is also the default when nothing is stored. It must be skipped, because
		// parsing "" would throw NumberFormatException.
		if (!favoriteString.equals("")) {
			favorites.fromString(favoriteString);
		}
		return favorites;
	}

	public int getSize() {
		return getFavorites().size();
	}
	
	public String getString() {
		return getFavorites().toString();
	}

	public boolean hasFavorite(int station) {
		return getFavorites().contains(station);
	}

	public void addFavorite(int newfav) {
		SharedPreferences prefs = getPrefs();
		IntSet favorites = getFavorites();
		favorites.add(newfav);
		SharedPreferences.Editor ed = prefs.edit();
		ed.putString(FAVORITES, favorites.toString());
		// Adding a number that is already present leaves the set unchanged, but the string is
		// still written back.
		ed.commit();
	}


	public void removeFavorite(int fav) {
		SharedPreferences prefs = getPrefs();
		IntSet favorites = getFavorites();
		favorites.remove(fav);
		SharedPreferences.Editor ed = prefs.edit();
		ed.putString(FAVORITES, favorites.toString());
		ed.commit();
	}

}
