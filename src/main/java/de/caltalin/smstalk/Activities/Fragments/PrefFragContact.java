/*
 * Lets the user contact support by mail from a settings screen. The three contact entries share
 * one click listener. It picks a mail subject from the clicked key, fills a plain-text send intent
 * with a device report from ErrorFormatter and opens a chooser, then logs the same report as a
 * warning. The home button in the action bar leads back to PrefActivity.
 */
package de.caltalin.smstalk.Activities.Fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import de.caltalin.smstalk.Activities.PrefActivity;
import de.caltalin.smstalk.libs.SmsTalkSettings;
import de.caltalin.smstalk.libs.util.ErrorFormatter;
import de.caltalin.smstalkdemo.R;

import java.io.File;

public class PrefFragContact extends PreferenceFragment
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.pref_contact);
        // Needed so that onOptionsItemSelected receives the home button.
        setHasOptionsMenu(true);

        PreferenceManager pm = getPreferenceManager();
        // Entries on this screen are read and written in the private "main_prefs" file, not in the
        // default shared preferences.
        pm.setSharedPreferencesName( ("main_prefs"));
        pm.setSharedPreferencesMode(Context.MODE_PRIVATE);


        findPreference("link_sendhelp").setOnPreferenceClickListener(clickListener);
        findPreference("link_sendbugreport").setOnPreferenceClickListener(clickListener);
        findPreference("link_sendfeedback").setOnPreferenceClickListener(clickListener);
    }


    /**
     * The clicked key changes only the subject, so all three entries send the same body and
     * recipient.
     */
    private Preference.OnPreferenceClickListener clickListener = new Preference.OnPreferenceClickListener()
    {
        @Override
        public boolean onPreferenceClick(Preference preference)
        {
            // Default subject, kept for any key other than the three checked below.
            String subject = "SMS, my Car and Me Request";

            if (preference.getKey().equals("link_sendhelp"))
                subject = "SMS, my Car and Me Enquiry";

            if (preference.getKey().equals("link_sendbugreport"))
                subject = "SMS, my Car and Me Report";

            if (preference.getKey().equals("link_sendfeedback"))
                subject = "SMS, my Car and Me Feedback";

            Context context = getActivity();
            // The entry stays disabled while the intent is built and the chooser is started, and
            // is enabled again right after.
            preference.setEnabled( (false));

            Intent sendMail = new Intent(android.content.Intent.ACTION_SEND);


            sendMail.setType( ("text/plain"));

            sendMail.putExtra(Intent.EXTRA_SUBJECT, subject);
            // The body is built by one buildReport call and the log line by a second call, so the
            // two are generated separately.
            sendMail.putExtra(Intent.EXTRA_TEXT, ErrorFormatter.buildReport(context, false));
            sendMail.putExtra(Intent.EXTRA_EMAIL, new String[] {"support@mail.example"});


            //the log file is checked, but not attached
            File log = new File(context.getExternalFilesDir(null) + "/smstalk_log.txt");
            log.exists();

            PrefFragContact.this.startActivity(Intent.createChooser(sendMail, (context.getString(R.string.c_sendmail))));

            preference.setEnabled( (true));
            SmsTalkSettings.logWarning("SMSTalk Fragment Contact", ErrorFormatter.buildReport(context, false));

            // Returning false reports the click as not handled here, so the entry's default click
            // handling still runs.
            return false;
        }
    };


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        // The up arrow opens PrefActivity with a new intent, and every other item goes to the
        // default handling.
        if (id == android.R.id.home)
        {
            startActivity(new Intent(getActivity(), PrefActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }



}
