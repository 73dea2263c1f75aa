/*
 * Runs the app once as from the launcher and prints what the welcome screen shows. After the
 * first-start station download, it prints whether stations.bin exists, every visible text, and any
 * showing dialog or latest toast.
 */
package dk.garriria.traininfo;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: `mvn -q test -Dtest=StartApp` starts the stub service, starts WelcomeScreen as the
 * launcher does, lets the first-start station download finish and prints what the screen shows.
 */
public class StartApp extends AppTestBase {

	@Test
	public void start() {
		WelcomeScreen welcome = startApp();
		// Lets the first-start station download and its callbacks finish before anything is read.
		idle();

		System.out.println("Station list downloaded: " + welcome.getFileStreamPath("stations.bin").exists());
		print(welcome.getWindow().getDecorView());
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("Dialog showing: " + dialog);
		}
		if (ShadowToast.getTextOfLatestToast() != null) {
			System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
		}
	}

	/**
	 * Walks the view tree depth-first and prints each visible TextView's text in bracketed lines.
	 * A view that is not VISIBLE hides its whole subtree, so nothing on a GONE row prints.
	 */
	static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			System.out.println("[" + ((TextView) view).getText() + "]");
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
