/*
 * Inflates the about layout and fills its app_version text with the versionName the package
 * manager reports for this app.
 */
package dk.garriria.traininfo;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

/**
 * Shows the installed version of the app.
 */
public class AboutScreen extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);

		try {
			String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			((TextView) findViewById(R.id.app_version)).setText(version);
		} catch (PackageManager.NameNotFoundException e) {
			// If the lookup fails, the version text keeps whatever the layout gave it and only a
			// log line is written.
			Log.e("TrainInfo", "version lookup failed", e);
		}
	}
}
