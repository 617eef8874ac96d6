/*
 * Builds the help menu as a list of tappable entries, one per item of a string array, each added
 * under the screen keyed "category_key". The saved language is applied first, so titles and hints
 * load in it. Tapping an entry starts, depending on its position, the help page viewer with the
 * main help file, the compatibility screen or the about screen.
 */
package de.caltalin.smstalk.Activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

import de.caltalin.smstalk.libs.PreferenceStore;
import de.caltalin.smstalk.libs.SmsTalkSettings;
import de.caltalin.smstalk.libs.util.UiUtils;
import de.caltalin.smstalkdemo.R;

public class HelpOverview extends DelegatingPreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        SmsTalkSettings.logInfo("SMS Talk HelpOverview", "Creating");

        // Language override.
        PreferenceStore settingStore = new PreferenceStore(this, 0);
        Context baseContext =  this.getBaseContext();
        // Runs before setContentView and the getStringArray calls below, so those resources
        // resolve in the chosen language.
        UiUtils.setLocale(baseContext, settingStore.getLanguageTag(52));

        setContentView(R.layout.prefscreen);
        addPreferencesFromResource(R.xml.pref_textrep);

        // Read and add help titles.
        Resources res = getResources();
        // Entries and hints are parallel arrays: item i of one pairs with item i of the other. The
        // hint array therefore needs at least as many items as the entry array.
        String[] helpItems = res.getStringArray(R.array.help_overview_entries);
        String[] helpHints = res.getStringArray(R.array.help_overview_hints);

        // Set up the action bar.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.menu_Help);

        // count is also the position that the click handler switches on, so the array order
        // decides which screen each title opens.
        for (int count = 0; count < helpItems.length; count++) {

            addHelpItem(helpItems[count], helpHints[count], count);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Any menu item, the up arrow included, closes the screen.
        finish();
        return true;
    }

    private void addHelpItem(final String title, final String summary, final int index) {

        Preference myPref = new Preference(this);
        myPref.setTitle(title);
        myPref.setSummary(summary);
        PreferenceManager preferenceManager = this.getPreferenceManager();
        // The key must name a PreferenceScreen in pref_textrep, or the cast fails.
        PreferenceScreen preferenceScreen = (PreferenceScreen) preferenceManager.findPreference("category_key");
        preferenceScreen.addItemFromInflater(myPref);

        // Make preference clickable.
        myPref.setOnPreferenceClickListener(
                new OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {

                        Intent clickIntent = null;

                        // Position 0 opens the help page, 1 the compatibility screen and 2 the
                        // about screen.
                        switch (index) {

                        case 0:
                            clickIntent = new Intent(HelpOverview.this, Help.class);
                            // Help appends ".html" to this value and loads that file from the
                            // assets folder.
                            clickIntent.putExtra("open_file", getString(R.string.helpfile));
                            break;

                        case 1:
                            clickIntent = new Intent(HelpOverview.this, Compatibility.class);
                            break;

                        case 2:
                            clickIntent = new Intent(HelpOverview.this, AboutActivity.class);
                            break;
                        }

                        startActivity(clickIntent);
                        // Returning true consumes the click once the new screen has been started.
                        return true;
                    }
                });
    }
}
