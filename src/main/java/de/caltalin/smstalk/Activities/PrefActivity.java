/*
 * Hosts the settings screens as preference headers loaded from a resource, each opening one of
 * seven preference fragments. The screen is multi-pane only on extra-large displays. The fragment
 * whitelist keeps headers or intents from loading any other fragment class. An analytics session
 * is opened in onCreate and onResume and closed in onPause, where a backup of the changed settings
 * is also requested.
 */
package de.caltalin.smstalk.Activities;

import android.annotation.TargetApi;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.v7.app.ActionBar;

import com.analytics.session.AnalyticsSession;

import de.caltalin.smstalk.Activities.Fragments.PrefFragActivation;
import de.caltalin.smstalk.Activities.Fragments.PrefFragAdvanced;
import de.caltalin.smstalk.Activities.Fragments.PrefFragAudio;
import de.caltalin.smstalk.Activities.Fragments.PrefFragContact;
import de.caltalin.smstalk.Activities.Fragments.PrefFragInteraction;
import de.caltalin.smstalk.Activities.Fragments.PrefFragLanguage;
import de.caltalin.smstalk.Activities.Fragments.PrefFragSpeechOutput;
import de.caltalin.smstalk.libs.SmsTalkSettings;
import de.caltalin.smstalk.libs.util.UiUtils;
import de.caltalin.smstalkdemo.R;

import java.util.List;

public class PrefActivity extends DelegatingPreferenceActivity {
	private AnalyticsSession tracker;

	@Override
	public void onResume() {
		super.onResume();
		tracker.open();
	}

	@Override
	public void onPause() {
        // Request a backup of the changed settings
        BackupManager backupManager = new BackupManager(this);
        backupManager.dataChanged();

		tracker.close();
		super.onPause();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SmsTalkSettings.logInfo("SMS Talk PrefActivity", "Creating");
		SmsTalkSettings settings = new SmsTalkSettings(this);
		UiUtils.setLocale(getBaseContext(), settings.appLanguage);
		tracker = new AnalyticsSession(this, SmsTalkSettings.getApiKey());
		tracker.open();
		tracker.tagEvent("START: Prefscreen enum");

		setupActionBar();
	}

	private void setupActionBar() {
        ActionBar ab = getSupportActionBar();
        // The action bar can be absent, in which case no up button is shown.
        if (ab != null)
            ab.setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onIsMultiPane() {
		return isXLargeScreen(this);
	}

	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void onBuildHeaders(List<PreferenceActivity.Header> target) {
		loadHeadersFromResource(R.xml.pref_headers, target);
	}

	/**
	 * Accepts exactly the seven listed fragment classes by full class name. Any other name, for
	 * example one supplied through an intent, is refused.
	 */
	@Override
	protected boolean isValidFragment(String fragmentName) {
		return fragmentName.equals(PrefFragActivation.class.getName())
                || fragmentName.equals(PrefFragAdvanced.class.getName())
                || fragmentName.equals(PrefFragAudio.class.getName())
                || fragmentName.equals(PrefFragInteraction.class.getName())
                || fragmentName.equals(PrefFragLanguage.class.getName())
                || fragmentName.equals(PrefFragSpeechOutput.class.getName())
                || fragmentName.equals(PrefFragContact.class.getName());

    }

	/**
	 * Masks out the size bits of the screen layout and compares them with the xlarge size. A large
	 * screen (3) is below xlarge (4) and stays single-pane.
	 */
	private static boolean isXLargeScreen(Context context) {
		return (context.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK)
				>= Configuration.SCREENLAYOUT_SIZE_XLARGE;
	}
}
