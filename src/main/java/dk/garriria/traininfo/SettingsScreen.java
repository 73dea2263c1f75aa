/*
 * Builds the settings screen wholly from the preferences XML resource, and the framework saves
 * each change itself.
 */
package dk.garriria.traininfo;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The "location" and "traintype" choices, kept in the default shared preferences.
 */
public class SettingsScreen extends PreferenceActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
