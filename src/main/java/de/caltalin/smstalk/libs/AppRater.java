/*
 * Shows a rate-this-app dialog once the app has been launched often enough and installed long
 * enough, keeping its counters in the apprater shared preferences. incrementLaunchCount counts
 * launches and stamps the first launch; showRatingIfDue only reads the count, checks both
 * thresholds and opens showRatingDialog, whose buttons write through the same editor. Once
 * dontshowagain is set, both entry points return at once.
 */
package de.caltalin.smstalk.libs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import de.caltalin.smstalk.libs.util.IntentUtils;
import de.caltalin.smstalkdemo.R;

import java.util.Collections;

@SuppressWarnings("deprecation")
public class AppRater {
	public static void showRatingIfDue(final Context context, final com.analytics.session.AnalyticsSession tracker, SmsTalkSettings settings) {
		final SharedPreferences prefs = context.getSharedPreferences("apprater", 0);
		if (prefs.getBoolean("dontshowagain", false))
			return;
		// Users with analyticsOptIn, darkTheme or proEdition set never see the prompt, and nothing
		// is written for them.
		if (settings.analyticsOptIn || settings.darkTheme || settings.proEdition) return;

		SharedPreferences.Editor prefsEditor = prefs.edit();
		long launch_count = prefs.getLong("launch_count", 0);
		// A stored 0 means no first launch is recorded; it is stamped now and saved by the apply
		// below.
		Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
		if (date_firstLaunch == 0) {
			date_firstLaunch = System.currentTimeMillis();
			prefsEditor.putLong("date_firstlaunch", date_firstLaunch);
		}

		// Wait for at least 25 launches and 2 weeks
		if (launch_count >= 25) {
			if (System.currentTimeMillis() >= date_firstLaunch +
					(14L * 24L * 60L * 60L * 1000L)) {
				showRatingDialog(context, prefsEditor, tracker);
			}
		}
		prefsEditor.apply();
	}

	public static void incrementLaunchCount(final Context context) {
		final SharedPreferences prefs = context.getSharedPreferences("apprater", 0);
		if (prefs.getBoolean("dontshowagain", false))
			return;

		SharedPreferences.Editor prefsEditor = prefs.edit();
		long launch_count = prefs.getLong("launch_count", 0);
		launch_count++;
		prefsEditor.putLong("launch_count", launch_count);
		Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
		if (date_firstLaunch == 0)
			prefsEditor.putLong("date_firstlaunch", System.currentTimeMillis());

		prefsEditor.apply();
	}

	/**
	 * Rate and Never both set dontshowagain and commit, while Remind later only commits the
	 * editor. With a null editor nothing is stored or tracked and the dialog just closes, though
	 * Rate still calls IntentUtils.openPlayStore.
	 */
	public static void showRatingDialog(final Context context, final SharedPreferences.Editor prefsEditor, final com.analytics.session.AnalyticsSession tracker) {
		final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						if (prefsEditor != null) {
							tracker.tagEvent("EVENT: App Rating Click", Collections.singletonMap("Button", "Rate"));
							prefsEditor.putBoolean("dontshowagain", true);
							prefsEditor.commit();
						}
						dialog.dismiss();
						IntentUtils.openPlayStore(context, "de.caltalin.smstalk");
						break;
					case DialogInterface.BUTTON_NEUTRAL:
						if (prefsEditor != null) {
							tracker.tagEvent("EVENT: App Rating Click", Collections.singletonMap("Button", "Never"));
							prefsEditor.putBoolean("dontshowagain", true);
							prefsEditor.commit();
						}
						dialog.dismiss();
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						if (prefsEditor != null) {
							tracker.tagEvent("EVENT: App Rating Click", Collections.singletonMap("Button", "RemindLater"));
							prefsEditor.commit();
						}
						dialog.dismiss();
						break;
				}
			}
		};
		new AlertDialog.Builder(context)
				.setTitle(R.string.apprater_rate)
				.setMessage(R.string.apprater_pleaserate)
				.setPositiveButton(R.string.apprater_rate, listener)
				.setNegativeButton(R.string.apprater_remindlater, listener)
				.setNeutralButton(R.string.apprater_never, listener)
				.setOnCancelListener(null)
				.create().show();
	}
}
