/*
 * Builds the interaction settings screen from pref_interact, stored in the private "main_prefs"
 * file, and ties its entries to app behaviour. The ask-mode list enables or disables its two
 * dependent entries. For offline modes it first checks the offline voice recognition through
 * VcCommunication and saves the value only later, in saveAskMode. Turning call accepting on starts
 * AppChecker, and onActivityResult sets the checkbox from its result under request code 107. At
 * the end of onCreate, older SDKs get a reduced reply list, and devices without telephony have the
 * call entries turned off.
 */
package de.caltalin.smstalk.Activities.Fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.widget.Toast;

import de.caltalin.smstalk.Activities.AppChecker;
import de.caltalin.smstalk.Activities.PrefActivity;
import de.caltalin.smstalk.libs.PreferenceStore;
import de.caltalin.smstalk.libs.SmsTalkSettings;
import de.caltalin.smstalk.libs.VcCommunication;
import de.caltalin.smstalk.libs.util.ErrorFormatter;
import de.caltalin.smstalk.libs.util.PackageUtils;
import de.caltalin.smstalk.libs.util.UiUtils;
import de.caltalin.smstalk.libs.wrappers.DependentListPreference;
import de.caltalin.smstalkdemo.R;

public class PrefFragInteraction extends PreferenceFragment
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // The store is named before the XML is loaded, so the entries read their values from
        // "main_prefs".
        PreferenceManager pm = getPreferenceManager();
        pm.setSharedPreferencesName( ("main_prefs"));
        pm.setSharedPreferencesMode(Context.MODE_PRIVATE);

        addPreferencesFromResource(R.xml.pref_interact);

        setupAskMode();

        setupAcceptCalls();


        //toggling the notification icon
        Preference notificationIcon = findPreference("show_notification_icon");
        notificationIcon.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                // A checkbox delivers its new value as a Boolean: true starts the status service,
                // false stops it. Returning true saves the change.
                if ( (Boolean) newValue)
                    UiUtils.startStatusService(getActivity(), false);
                else
                    UiUtils.stopStatusService(getActivity());
                return true;
            }
        });


        // Read once here for the stored reply mode and for the telephony override used below.
        SmsTalkSettings set = new SmsTalkSettings(getActivity());


        //older devices get a reduced list of auto reply options
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH)
        {
            DependentListPreference replies = (DependentListPreference) findPreference("auto_reply_v2");
            replies.setEntries( (getResources().getStringArray(R.array.cb_autoreply_lowsdk)));
            replies.setEntryValues( (getResources().getStringArray(R.array.cb_autoreply_vals_lowsdk)));
            replies.setSummary(R.string.autoreply_old_phone);

            // The list now holds the reduced entry values, so it is set again from the stored mode
            // to select a matching entry. For example, replyMode 2 becomes the string "2".
            replies.setValue("" + set.messageOptions.replyMode);
        }


        // The call options are forced off only when the device has no telephony feature and
        // overrideTelephony is not set.
        if (!ErrorFormatter.hasSystemFeature(getActivity(), PackageManager.FEATURE_TELEPHONY) && !set.overrideTelephony)
        {
            CheckBoxPreference acceptCalls = ((CheckBoxPreference)findPreference("accept_calls"));
            acceptCalls.setEnabled(false);
            acceptCalls.setChecked(false);
            acceptCalls.setSummary(R.string.t_notelephony);

            // When this branch runs after the SDK branch, it overrides that branch's value and
            // summary with "0" and the no-telephony text.
            DependentListPreference replies = (DependentListPreference) findPreference("auto_reply_v2");
            replies.setEnabled(false);
            replies.setValue("0");
            replies.setSummary(R.string.t_notelephony);

            CheckBoxPreference callerID = ((CheckBoxPreference)findPreference("read_callerid"));
            callerID.setEnabled(false);
            callerID.setSummary(R.string.t_notelephony);
            callerID.setChecked(false);
        }




    }



    private void setupAskMode()
    {
        // With askMode 0 the two dependent options start disabled. The change listener below
        // enables them again for any mode other than the first.
        if (new SmsTalkSettings(getActivity()).askMode == 0)
        {
            findPreference("accept_ask_seconds").setEnabled( (false));
            findPreference("askmode_default").setEnabled( (false));
        }


        // The package check runs once, when the screen is built, and the listener below reuses
        // this result on every change.
        final Boolean offlineInstalled = PackageUtils.isPackageInstalled(getActivity(), "de.caltalin.smstalkvc_offline");


        //prepare the changelistener
        ((ListPreference)findPreference("accept_ask_mode")).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference p, Object newValue) {
                final String value = (String) newValue;
                final Context context = getActivity();
                // Modes are compared by their position in cb_askmode_conf_vals. Index 0 disables
                // the dependent entries, and indexes 2 and 3 need offline recognition.
                final String[] vcModes = getResources().getStringArray(R.array.cb_askmode_conf_vals);

                //modes 2 and 3 need the offline voice recognition; check it and handle the result
                if (value.equals(vcModes[2])  || value.equals(vcModes[3])) {
                    if (!offlineInstalled) {
                        // Returning false without the package keeps the old value in the list.
                        Toast.makeText(context, R.string.t_needinstallvc, Toast.LENGTH_LONG).show();
                        return false;
                    } else {

                        VcCommunication vcCom = new VcCommunication(context, new VcCommunication.Callback() {
                            @Override
                            public void onResult(VcCommunication.Result result) 
                            {
                                switch (result) {
                                    // There is no break here, so FinishedInstall shows its toast
                                    // and then runs the Installed case, saving the value as well.
                                    // InstallFailed and CommunicationFailed only show a toast, so
                                    // the old mode stays.
                                    case FinishedInstall:
                                        Toast.makeText(context, R.string.pd_nowInstalled, Toast.LENGTH_SHORT).show();
                                    case Installed:
                                        saveAskMode(value);  //the offline recognition is there, so we save the value
                                        break;
                                    case InstallFailed:
                                        Toast.makeText(context, R.string.pd_notInstalled, Toast.LENGTH_LONG).show();
                                        break;
                                    case CommunicationFailed:
                                        Toast.makeText(context, R.string.pd_noStatus, Toast.LENGTH_LONG).show();
                                        break;
                                }
                            }
                        });
                        vcCom.startFsg();
                        // Returning false keeps the list from saving now. The value is saved only
                        // later, through saveAskMode in the callback, which also enables the
                        // dependent options.
                        return false;
                    }
                }

                // Only modes other than 2 and 3 reach this line. For example, choosing vcModes[1]
                // enables both entries, and choosing vcModes[0] disables them.
                Boolean enable = !value.equals(vcModes[0]);
                findPreference("accept_ask_seconds").setEnabled(enable);
                findPreference("askmode_default").setEnabled(enable);

                //we return true to save the value
                return true;
            }
        });

    }

    /**
     * Saves an offline ask mode once the recognition is there, and shows it in the list. Offline
     * modes are never the first mode, so the dependent options are enabled.
     */
    private void saveAskMode(String value)
    {
        // Writes the mode through PreferenceStore under id 51. It then sets the list directly,
        // because the change listener returned false and the list did not take the value itself.
        PreferenceStore ps = new PreferenceStore(getActivity(), 0);
        ps.putString(51, value);
        ((ListPreference)findPreference("accept_ask_mode")).setValue(value);
        findPreference("accept_ask_seconds").setEnabled(true);
        findPreference("askmode_default").setEnabled(true);
    }

    private void setupAcceptCalls()
    {
        Preference.OnPreferenceChangeListener listener = new Preference.OnPreferenceChangeListener()
        {
            @Override
            public boolean onPreferenceChange(Preference p, Object newValue)
            {
                // Turning the option off is saved at once, without any check.
                if ( !((Boolean)newValue).booleanValue() ) {
                    return true;
                }

                AppChecker.MessengerApp app = AppChecker.MessengerApp.CallAccept;

                //start the app checker now
                Intent intent = new Intent(getActivity(), AppChecker.class);
                intent.putExtra("appname", app.name());
                intent.putExtra("package", (String) null);
                // Request code 107 matches the check in onActivityResult, and the package extra is
                // sent as null.
                PrefFragInteraction.this.startActivityForResult(intent, 107);

                // Returning false leaves the checkbox unchecked for now. onActivityResult checks
                // it only if AppChecker returns RESULT_OK.
                return false;
            }
        };

        findPreference("accept_calls").setOnPreferenceChangeListener(listener);
    }


    /*
     * Result of the AppChecker check for accepting calls
     */
    @Override
    public void onActivityResult(int requestCode,int resultCode,Intent data)
    {
        // Any result other than RESULT_OK, such as a cancelled checker, leaves accept_calls
        // unchecked.
        Boolean checkPassed = (resultCode == Activity.RESULT_OK);

        if (requestCode == 107)
        {
            ((CheckBoxPreference)findPreference("accept_calls")).setChecked(checkPassed);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        // Same home handling as the other screens: the up arrow opens PrefActivity, and other
        // items go to the superclass.
        if (id == android.R.id.home)
        {
            startActivity(new Intent(getActivity(), PrefActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
