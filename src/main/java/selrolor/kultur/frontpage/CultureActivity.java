/*
 * Counts the seconds a user spends in activities and, on a resume after more than timePopup
 * seconds, shows a dialog asking them to rate the app. The running total lives in
 * CultureApplication.timeElapsed and is written to the "CultureActivity" preferences on every
 * pause. startTimerInActivity must run before pauseTimerInActivity, because the pause adds the
 * time since timeStart. The value -1 stops both counting and the dialog, while 0 starts the count
 * over.
 */
package selrolor.kultur.frontpage;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import selrolor.kultur.thisted.CultureApplication;
import selrolor.kultur.thisted.R;

public class CultureActivity extends Activity {

	public static long timeStart;
	/**
	 * Compared with whole seconds, so 420 means seven minutes of use.
	 */
	public static long timePopup = 420L;

	public static void startTimerInActivity(final Activity activity){
		SharedPreferences sharedPref = activity.getSharedPreferences("CultureActivity", Context.MODE_PRIVATE);
		// 0 in memory means the total has not been loaded in this process. A saved -1 is loaded
		// and, not being above 420, never shows the dialog.
		if (CultureApplication.timeElapsed == 0){
			CultureApplication.timeElapsed = sharedPref.getLong("time_elapsed", 0);
		}

		timeStart = System.currentTimeMillis();
		// With a total of 421 the dialog opens on every resume until one of its buttons resets the
		// total.
		if (CultureApplication.timeElapsed > timePopup) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity, AlertDialog.THEME_HOLO_LIGHT);
			builder
			.setPositiveButton(R.string.rate_yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					Uri uri = Uri.parse("market://details?id=" + activity.getPackageName());
					Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
					try {
						// If no app handles the store link the exception is ignored, and the total
						// is still set to -1.
						activity.startActivity(goToMarket);
					} catch (ActivityNotFoundException e) { }
					CultureApplication.timeElapsed = -1;
					dialog.cancel();
				}
			})
			.setNeutralButton(R.string.rate_later, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					// Back to 0, so the dialog comes again after another 420 seconds of use.
					CultureApplication.timeElapsed = 0;
					dialog.cancel();
				}
			})
			.setNegativeButton(R.string.rate_no, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					CultureApplication.timeElapsed = -1;
					dialog.cancel();
				}
			})
			.setTitle(
					String.format(
							activity.getResources().getString(R.string.rate_title),
							activity.getResources().getString(R.string.app_name)
							)
					)
			.setMessage(activity.getResources().getString(R.string.rate_desc));
			builder.show();
		}
	}

	public static void pauseTimerInActivity(Activity activity){
		SharedPreferences sharedPref = activity.getSharedPreferences("CultureActivity", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		// Once timeElapsed is -1, no more time is added; the -1 is saved so it outlasts the process.
		if (CultureApplication.timeElapsed != -1){
			// Example: 90500 ms since the resume adds 90; integer division drops the part second.
			CultureApplication.timeElapsed += (System.currentTimeMillis()-timeStart)/1000;
		}
		editor.putLong("time_elapsed", CultureApplication.timeElapsed);
		editor.apply();
	}

	@Override
	protected void onResume() {
		super.onResume();
		startTimerInActivity(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		pauseTimerInActivity(this);
	}
}
