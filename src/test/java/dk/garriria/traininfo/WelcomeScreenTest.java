/*
 * Checks welcome-screen behaviour against the local service, counting requests by path. It covers
 * the station-list download and reload rules, the about screen, the train-type setting, the
 * once-a-day version check, the forced APK update and crash reporting. Tests call startApp and
 * idle before reading results.
 */
package dk.garriria.traininfo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.preference.ListPreference;
import android.preference.PreferenceManager;

import dk.garriria.androidutils.CheckUpdates;
import dk.garriria.traininfo.provider.DebugProvider;
import dk.garriria.traininfo.provider.OfflineStationProvider;
import dk.garriria.traininfo.provider.ProviderFactory;
import dk.garriria.traininfo.stub.TrainInfoService;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class WelcomeScreenTest extends AppTestBase {

	/**
	 * Path and query of the station-list download; counting requests to it shows how many
	 * downloads have run.
	 */
	static final String DUMP = "/TrainInfoService/LocateStations?dump=1";

	@Test
	public void firstStartDownloadsStationsLaterStartsLoadThem() throws Exception {
		WelcomeScreen welcome = startApp();
		idle();
		assertTrue(welcome.getFileStreamPath("stations.bin").exists());
		SharedPreferences prefs = welcome.getSharedPreferences("TrainStation", 0);
		long loaded = prefs.getLong(WelcomeScreen.stationsreload, 0);
		assertTrue(loaded > 0);
		// The first start downloads once and stores the time of the load.
		assertEquals(1, requestsTo(DUMP));

		// With providers reset, the next start reads stations.bin instead of downloading, so the
		// count stays at 1.
		resetProviders();
		startApp();
		idle();
		assertEquals(1, requestsTo(DUMP));
		assertTrue(((OfflineStationProvider) ProviderFactory.getStationProvider()).hasStations());

		// A reload from the menu always downloads, taking the count to 2.
		shadowOf(welcome).clickMenuItem(WelcomeScreen.MENU_RELOAD);
		idle();
		assertEquals(2, requestsTo(DUMP));

		// after 14 days a start reloads them silently
		prefs.edit().putLong(WelcomeScreen.stationsreload, loaded - 15L * 24 * 60 * 60 * 1000).commit();
		// The stored time is 15 days old, more than the 14-day limit, so this start downloads
		// again (count 3) and moves the time forward.
		resetProviders();
		startApp();
		idle();
		assertEquals(3, requestsTo(DUMP));
		assertTrue(prefs.getLong(WelcomeScreen.stationsreload, 0) >= loaded);

		// another station provider has no station list to reload
		Field stationProvider = ProviderFactory.class.getDeclaredField("stationProvider");
		// The static provider field is replaced by reflection; with a DebugProvider, reload sends
		// no request and the count stays at 3.
		stationProvider.setAccessible(true);
		stationProvider.set(null, new DebugProvider());
		shadowOf(welcome).clickMenuItem(WelcomeScreen.MENU_RELOAD);
		idle();
		assertEquals(3, requestsTo(DUMP));
	}

	@Test
	public void aboutShowsTheVersion() {
		WelcomeScreen welcome = startApp();
		welcome.findViewById(R.id.about).performClick();
		AboutScreen about = follow(welcome, AboutScreen.class);
		assertEquals("1.0", text(about.getWindow().getDecorView(), R.id.app_version));
	}

	@Test
	public void trainTypeSettingDecidesTheFirstList() {
		WelcomeScreen welcome = startApp();
		idle();
		shadowOf(welcome).clickMenuItem(WelcomeScreen.MENU_SETTINGS);
		SettingsScreen settings = follow(welcome, SettingsScreen.class);
		// The location setting defaults to "GPS".
		assertEquals("GPS", ((ListPreference) settings.findPreference("location")).getValue());
		((ListPreference) settings.findPreference("traintype")).setValue("STOG");
		assertEquals("STOG", PreferenceManager.getDefaultSharedPreferences(welcome).getString("traintype", null));

		welcome.findViewById(R.id.search).performClick();
		StationList list = follow(welcome, StationList.class);
		// København H has both regional trains and S-trains
		search("kø");
		tap(list, 0);
		follow(list, DepartureList.class);
		// Station 1 is København H. With the setting at STOG, only the STOG departure query is
		// sent, never the REGIONAL one.
		assertEquals(1, requestsTo("/TrainInfoService/DepartureServlet?format=xml&station=1&arrival=0&type=STOG"));
		assertEquals(0, requestsTo("/TrainInfoService/DepartureServlet?format=xml&station=1&arrival=0&type=REGIONAL"));
	}

	@Test
	public void newerPublishedVersionGivesANotificationOncePerDay() {
		WelcomeScreen welcome = startApp();
		idle();
		NotificationManager nm = (NotificationManager) welcome.getSystemService(Context.NOTIFICATION_SERVICE);
		// The first start checks the version once and posts one notification. A second start the
		// same day makes no new check, so the count stays at 1.
		assertEquals(1, shadowOf(nm).getAllNotifications().size());
		assertEquals(1, requestsTo("/android/traininfo/version.txt"));

		startApp();
		idle();
		assertEquals(1, requestsTo("/android/traininfo/version.txt"));
	}

	@Test
	public void forcedUpdateDownloadsTheApkAndOpensIt() throws Exception {
		// A small fixed body, compared byte for byte after the download.
		byte[] apk = {'P', 'K', 3, 4};
		AtomicInteger downloads = new AtomicInteger();
		// Counts the downloads so the test can tell whether the fetch happened before idle ran.
		stub.createContext("/android/traininfo/forced.apk", ex -> {
			downloads.incrementAndGet();
			ex.sendResponseHeaders(200, apk.length);
			ex.getResponseBody().write(apk);
			ex.close();
		});
		Application app = RuntimeEnvironment.getApplication();
		// The last argument is true, so the update is forced.
		new CheckUpdates().checkForUpdates(app, "http://traininfo.example/android/traininfo/version.txt", "TrainInfo DK",
				"http://traininfo.example/android/traininfo/forced.apk", true);
		// downloaded by the background task, not on the UI thread that runs its result
		assertEquals(1, downloads.get());
		idle();
		// kept where other apps can't replace it before it is installed
		assertFalse(new File(Environment.getExternalStorageDirectory(), "forced.apk").exists());
		File file = app.getFileStreamPath("forced.apk");
		assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
		// The install intent points at the file in app-private storage and carries the APK MIME
		// type.
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(Uri.fromFile(file), open.getData());
		assertEquals("application/vnd.android.package-archive", open.getType());
	}

	@Test
	public void uncaughtExceptionReachesTracePhp() throws Exception {
		startApp();
		// An uncaught throw on a plain thread goes to the app's default handler. join waits for
		// it, so the trace has been sent before it is read.
		Thread crash = new Thread(new Runnable() {
			public void run() {
				throw new IllegalStateException("crash report test");
			}
		});
		crash.start();
		crash.join();
		String trace = TrainInfoService.traces.get(TrainInfoService.traces.size() - 1);
		// The trace is form-encoded, so the message's spaces arrive as '+'.
		assertTrue(trace.contains("crash+report+test"));
		assertTrue(trace.contains("package_name=dk.garriria.traininfo"));
	}
}
