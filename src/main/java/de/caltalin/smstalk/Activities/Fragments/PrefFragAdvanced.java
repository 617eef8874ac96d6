/*
 * Shows the debug preferences from pref_debug, stored in the private main_prefs file like the
 * other settings fragments. On devices that report telephony, the telephony override option is
 * unticked and locked, so it can only be switched on where telephony is missing.
 */
package de.caltalin.smstalk.Activities.Fragments;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import de.caltalin.smstalk.Activities.PrefActivity;
import de.caltalin.smstalk.libs.util.ErrorFormatter;
import de.caltalin.smstalkdemo.R;

public class PrefFragAdvanced extends PreferenceFragment {

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setHasOptionsMenu(true);
		

		// override SharedPreferences with real file description
		final PreferenceManager prefManager = getPreferenceManager();
		// Set before inflating, so the preferences bind to main_prefs.
		prefManager.setSharedPreferencesName("main_prefs");
		prefManager.setSharedPreferencesMode(Context.MODE_PRIVATE);

		// Prepare the View-combination
		addPreferencesFromResource(R.xml.pref_debug);

		// the telephony override is only offered on devices without telephony
		if (ErrorFormatter.hasSystemFeature(getActivity(), PackageManager.FEATURE_TELEPHONY)) {
			CheckBoxPreference overrideTelephony = (CheckBoxPreference) findPreference("debug_override_telephony");
			// Unticked as well as disabled, so a value saved earlier cannot stay on once the
			// device reports telephony.
			overrideTelephony.setChecked(false);
			overrideTelephony.setEnabled(false);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// Home returns to PrefActivity; other items use the default handling.
		if (itemId == android.R.id.home) {
			startActivity(new Intent(getActivity(), PrefActivity.class));
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}
}
