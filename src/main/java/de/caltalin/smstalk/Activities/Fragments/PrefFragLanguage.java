/*
 * Shows the language settings from pref_language, stored in the private "main_prefs" file, with
 * two link entries. One link opens EmptyFragmentActivity with the boolean extra "show_tts". The
 * other opens the translation web page through IntentUtils. The home button returns to
 * PrefActivity.
 */
package de.caltalin.smstalk.Activities.Fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import de.caltalin.smstalk.Activities.EmptyFragmentActivity;
import de.caltalin.smstalk.Activities.PrefActivity;
import de.caltalin.smstalk.libs.util.IntentUtils;
import de.caltalin.smstalkdemo.R;

public class PrefFragLanguage extends PreferenceFragment
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // The store is named before the XML is loaded, so the entries read from "main_prefs".
        PreferenceManager pm = getPreferenceManager();
        pm.setSharedPreferencesName( ("main_prefs"));
        pm.setSharedPreferencesMode(Context.MODE_PRIVATE);

        addPreferencesFromResource(R.xml.pref_language);

        findPreference("link_tts").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {

            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                Intent tts = new Intent(getActivity(), EmptyFragmentActivity.class);
                tts.putExtra( "show_tts",  true);
                startActivity(tts);
                return false;
            }
        });

        findPreference("link_translate").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {

            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                IntentUtils.openUrl(getActivity(), "http://www.getlocalization.com/smsmycarandme/", false);
                // This listener returns true, marking the click as handled, while the
                // text-to-speech link above returns false.
                return true;
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        // The up arrow opens PrefActivity, and every other item goes to the default handling.
        if (id == android.R.id.home)
        {
            startActivity(new Intent(getActivity(), PrefActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }



}
