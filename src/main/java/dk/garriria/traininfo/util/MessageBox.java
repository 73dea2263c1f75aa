/*
 * Builds and shows the dialog at once and returns without waiting for OK.
 */
package dk.garriria.traininfo.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Shows a message in a dialog with an OK button. With finishActivity, OK also closes the activity
 * that shows it.
 */
public class MessageBox {

	public static void showMessage(final Context context, String message, final boolean finishActivity) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(message);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				if (finishActivity) {
					((Activity) context).finish();
				}
			}
		});
		builder.show();
	}
}
