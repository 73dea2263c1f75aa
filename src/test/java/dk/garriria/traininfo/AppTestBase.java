/*
 * Shared setup and helpers for the app's Robolectric tests. Before each test, the stub service is
 * started once per JVM, the proxy properties are pointed at its port, AsyncTask work is set to run
 * inline, the provider singletons are cleared and the stub's request log is emptied. The helpers
 * then drive the UI as a user would: they start activities from the intents that were recorded,
 * lay out lists so rows exist, fill the search dialog, tap rows and read dialogs and row texts.
 */
package dk.garriria.traininfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import dk.garriria.traininfo.provider.ProviderFactory;
import dk.garriria.traininfo.stub.TrainInfoService;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Runs the app under Robolectric against the stub service, which the JVM's proxy settings point
 * the app's URLs at. AsyncTasks run their background work at once, their results on the next idle.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	/**
	 * Static, so one stub serves every test in the JVM; port 0 lets the system pick a free port.
	 */
	static HttpServer stub;

	@Before
	public void startStub() throws Exception {
		if (stub == null) {
			stub = TrainInfoService.start(0);
		}
		pointAt(stub.getAddress().getPort());
		// Set again before every test because a test may install its own executor, as
		// DepartureListTest does to hold tasks back.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		resetProviders();
		TrainInfoService.requests.clear();
	}

	/** The providers are singletons that outlive an app run; a new run starts from none. */
	static void resetProviders() throws Exception {
		for (Field f : ProviderFactory.class.getDeclaredFields()) {
			// Only reference fields are cleared, since a primitive field cannot be set to null.
			if (!f.getType().isPrimitive()) {
				f.setAccessible(true);
				f.set(null, null);
			}
		}
	}

	static void pointAt(int port) {
		// The app reaches the stub only through this HTTP proxy, so a test that moves it elsewhere
		// changes where every later request goes.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
	}

	static void idle() {
		// Runs the tasks due on the main looper, which includes delivering AsyncTask results.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static WelcomeScreen startApp() {
		return Robolectric.buildActivity(WelcomeScreen.class).setup().get();
	}

	/** Starts the activity that from asked for last, as the system would. */
	static <T extends Activity> T follow(Activity from, Class<T> cls) {
		return start(from, cls).get();
	}

	/** As follow, keeping the controller that can recreate the activity. */
	static <T extends Activity> ActivityController<T> start(Activity from, Class<T> cls) {
		// Fails if nothing was started or the intent names another class; getNextStartedActivity
		// consumes the intent, so each start can be followed only once.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup();
	}

	/** Lays the list out so that its rows exist as views. */
	static ListView layout(ListView list) {
		// An exact 480 by 4000 pixel size, tall enough that a short list creates a child view for
		// every row.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 4000);
		return list;
	}

	/** Types the name into the search dialog that shows and presses Search. */
	static void search(String name) {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.EditText)).setText(name);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	static void tap(ListActivity activity, int position) {
		ListView list = layout(activity.getListView());
		// The position doubles as the id, as StationListAdapter.getItemId returns, and the child
		// index equals the position because the list is not scrolled.
		list.performItemClick(list.getChildAt(position), position, position);
		idle();
	}

	/** The dialog that shows last; a ProgressDialog is an AlertDialog too, but it is dismissed by then. */
	static AlertDialog dialog() {
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** The text of one view in each row of the list. */
	static List<String> column(ListView list, int id) {
		layout(list);
		List<String> texts = new ArrayList<String>();
		// Only children that were laid out count, so the result matches getCount only while all
		// rows fit the 4000-pixel height.
		for (int i = 0; i < list.getChildCount(); i++) {
			texts.add(text(list.getChildAt(i), id));
		}
		return texts;
	}

	static int requestsTo(String path) {
		int n = 0;
		for (String r : TrainInfoService.requests) {
			// Matches by prefix, so requests carrying a query string after the path still count.
			if (r.startsWith(path)) {
				n++;
			}
		}
		return n;
	}
}
