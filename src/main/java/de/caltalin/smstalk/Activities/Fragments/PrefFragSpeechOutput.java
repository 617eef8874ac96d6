package de.caltalin.smstalk.Activities.Fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.MenuItem;
import android.widget.Toast;

import de.caltalin.smstalk.Activities.PrefActivity;
import de.caltalin.smstalk.libs.PreferenceStore;
import de.caltalin.smstalk.libs.SmsTalkSettings;
import de.caltalin.smstalk.libs.util.IntentUtils;
import de.caltalin.smstalk.libs.util.PackageUtils;
import de.caltalin.smstalkdemo.R;

import java.util.ArrayList;
import java.util.Locale;
import java.util.TreeMap;

/**
 * Preference screen for text to speech: the greeting text, the TTS language, the detection
 * languages and a link to the system TTS settings.
 */
public class PrefFragSpeechOutput extends PreferenceFragment
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        PreferenceManager pm = getPreferenceManager();
        pm.setSharedPreferencesName( ("main_prefs"));
        pm.setSharedPreferencesMode(Context.MODE_PRIVATE);

        addPreferencesFromResource(R.xml.pref_tts);

        setupTtsPreferences();

        //set up the link to the tts settings
        Preference ttsLink = findPreference("link_ttssettings");
        ttsLink.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {

            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                PrefFragSpeechOutput.this.openTtsSettings();
                return false;
            }
        });


        //set up link "detect languages" (the dialog)
        Preference detectLanguageLink = findPreference("link_detect_lang_TTS");
        detectLanguageLink.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                //if lang pack is installed
                if (PackageUtils.isPackageInstalled(getActivity(), "de.caltalin.smstalklanguage"))
                {
                    //show language selection dialog
                    showLanguageDialog(getSelectedLanguages());
                }
                else
                {
                    //let the user get the language pack
                    IntentUtils.openPlayStore(getActivity(), "de.caltalin.smstalklanguage");
                }
                return false;
            }
        });

    }


    private void showLanguageDialog(boolean[] checked)
    {
        // This array and cb_langselect_val must have the same length and order: index i names the
        // entry whose value is values[i], and index 0 is "All".
        final String[] names = getResources().getStringArray(R.array.cb_langselect);
        // The same array is handed to the dialog and to updateLanguageSelection, so changing it
        // there also changes the dialog's own checked state.
        final boolean[] checkedItem = checked;

        // The dialog needs a copy so that cancelling does not touch the array read from the
        // settings.
        this.checkedLanguages = checked.clone();

        AlertDialog.Builder dialog_builder = new AlertDialog.Builder(getActivity());
        dialog_builder.setTitle(R.string.l_detectlang_h);
        dialog_builder.setMultiChoiceItems(names, checkedItem, new DialogInterface.OnMultiChoiceClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int i, boolean b)
            {
                checkedLanguages[i] = b;
                updateLanguageSelection(checkedItem, i);
            }
        });
        dialog_builder.setPositiveButton(getString(R.string.b_okay), dialogClickListener);
        dialog_builder.setNegativeButton(getString(R.string.b_cancel), dialogClickListener);

        this.languageDialog = dialog_builder.create();
        this.languageDialog.show();
    }





    /**
     * This handles the language dialog "all" entry:
     * - checking "all" unchecks every single language
     * - checking a single language unchecks "all"
     * - "all" is checked again when no single language is left
     */
    private void updateLanguageSelection(boolean[] checkedItem, int i)
    {
        final boolean[] checkedItemF = checkedItem;
        int len = checkedItemF.length;

        //user checked "All"
        if (i == 0)
        {
            //uncheck everything
            for (int j = 0; j < len; ++j)
            {
                if (i != j)
                {
                    checkedItemF[j] = false;
                    languageDialog.getListView().setItemChecked(j, false);
                }
            }
        }
        else
        {
            //uncheck "all" button
            checkedItemF[0] = false;
            languageDialog.getListView().setItemChecked(0, false);
        }

        //"all" is checked if no single language is selected
        boolean doCheck = true;

        for (int j = 1; j < len; ++j)
        {
            if (checkedItemF[j])
            {
                doCheck = false;
                break;
            }
        }

        checkedItemF[0] = doCheck;
        languageDialog.getListView().setItemChecked(0, doCheck);

        // The click handler sets checkedLanguages[i] before this call, but this line replaces it
        // with the adjusted selection.
        checkedLanguages = checkedItemF.clone();
    }


    private DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
    {

        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            Activity activity = getActivity();

            //if ok
            if (which == DialogInterface.BUTTON_POSITIVE)
            {
                Boolean everythingOk = true;
                PreferenceStore ls = new PreferenceStore(activity, 0);
                String[] values = getResources().getStringArray(R.array.cb_langselect_val);
                ArrayList<String> newSettings = new ArrayList<String>();

                if (checkedLanguages[0]) //if "All" option is checked
                {
                    // "All" is stored as the single entry "disabled" rather than as a list of
                    // every language.
                    newSettings.add("disabled");
                }
                else
                {
                    //check each entry and build the new array if some are active
                    for (int i = 1; i < checkedLanguages.length; ++i)
                    {
                        if (checkedLanguages[i]) // if i (prefItem value) selected
                            newSettings.add(values[i]);
                    }


                    //if only one is selected
                    if (newSettings.size() == 1)
                    {
                        Toast.makeText(activity, R.string.e_onlyonelangsel, Toast.LENGTH_LONG).show();
                        everythingOk = false;
                    }

                }


                //save stringarray to language settings
                if (everythingOk)
                    ls.putStringList(66, newSettings);

            }
        }
    };

    private boolean[] checkedLanguages;  //current selection of the language dialog
    private AlertDialog languageDialog;



    /**
     * Gets the selected languages for the check-list
     */
    private boolean[] getSelectedLanguages()
    {
        String[] values = getResources().getStringArray(R.array.cb_langselect_val);
        boolean[] checked = new boolean[ values.length ];

        SmsTalkSettings set = new SmsTalkSettings(getActivity());

        // Index 0 is matched against the stored list too, so "All" is checked when that list
        // contains values[0].
        for (int i = 0; i < checked.length; ++i)
            checked[i] = set.localeSettings.languageIds.contains(values[i]);

        return checked;
    }


    /**
     * This opens the tts settings screen. If that activity is missing,
     * it tries the TTS_SETTINGS action instead
     */
    private void openTtsSettings()
    {

        Context mContext = getActivity();
        Intent i = new Intent();
        String packageName = "com.android.settings";

        // First this tries the settings activity directly by its component name. If it is missing,
        // the TTS_SETTINGS action is tried, and if that fails too, a toast is shown.
        ComponentName cn = new ComponentName( packageName, "com.android.settings.TextToSpeechSettings");

        i.addCategory( Intent.CATEGORY_LAUNCHER );
        i.setComponent( cn );
        // The context comes from getActivity(), and the intent is started with NEW_TASK on both
        // attempts.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try
        {
            mContext.startActivity(i);
        }
        catch(ActivityNotFoundException e)
        {
            i = new Intent();
            i.setAction("com.android.settings.TTS_SETTINGS");
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try
            {
                mContext.startActivity(i);
            }
            catch(Exception ex)
            {
                Toast.makeText(mContext, R.string.no_ttssettings, Toast.LENGTH_LONG).show();
                return;
            }

        }

    }

    private void setupTtsPreferences()
    {
        // greeting text preference listeners: the change listener checks, 
        // the click listener shows helpful information (a toast)
        EditTextPreference textPref = (EditTextPreference) findPreference("text_to_speak");


        //show help toast on click
        textPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {

            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                Toast toast = Toast.makeText(getActivity(), R.string.l_TTS_toast, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.TOP, 0, 0);
                toast.show();
                return false;
            }
        });

        //change listener to avoid setting with invalid values
        textPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {

                // If newValue is null, the check falls back to the text currently in the
                // preference.
                String text = newValue != null ? newValue.toString() : ((EditTextPreference) preference).getText();

                //if either one of the variables isnt set, display hint
                if( !text.contains("%b") && !text.contains("%s"))
                {
                    Toast.makeText(getActivity(), R.string.warning_novariable, Toast.LENGTH_LONG).show();

                    //write the stored text back
                    PreferenceStore ps = new PreferenceStore(getActivity(), 0);
                    // The value stored under key 15 is written back unchanged.
                    ps.putString(15, ps.getString(15));

                    return false;
                }

                return true;
            }
        });



        // find default preference and fill it with the available locales
        ListPreference langPref = (ListPreference) findPreference("lang_TTS");
        Locale[] availableLocales = Locale.getAvailableLocales();

        //TreeMap here because it is sorted automatically
        TreeMap<String, String> localesMap = new TreeMap<String, String>();

        // map of display names to their locale codes
        for (int i = 0; i < availableLocales.length; ++i)
        {
            // only short codes like "en" or "en_US"
            if (availableLocales[i].toString().length() < 6)
                localesMap.put(availableLocales[i].getDisplayName(new Locale("en", "US")), availableLocales[i].toString());
        }

        // Entries and values are filled in the same key order, so entry i always maps to code i.
        CharSequence[] keys = new CharSequence[localesMap.size()];
        localesMap.keySet().toArray(keys);

        CharSequence[] values = new CharSequence[localesMap.size()];

        langPref.setEntries(keys);

        for (int i = 0; i < keys.length; ++i)
            values[i] = localesMap.get(keys[i]);

        langPref.setEntryValues(values);

        // set default value to current locale value
        String selectedLang = Locale.getDefault().toString();

        // if the language doesn't exist in the list,
        // the country part is uppercased (cd_CD)
        if ( !localesMap.containsValue((selectedLang))) {
            int length = selectedLang.length();

            //if it's a 5 char string
            if (length == 5)
                selectedLang = selectedLang.substring(0, 3)
                        + selectedLang.substring(3, 5).toUpperCase(new Locale("en","US"));
        }

        // if not a valid locale is set by the user, the default gets set
        langPref.setDefaultValue(selectedLang);

        PreferenceStore ls = new PreferenceStore(getActivity(), 0);

        // show the locale if the stored value matches it
        if (ls.getString(14).equalsIgnoreCase(selectedLang))
            langPref.setValue(selectedLang);

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        if (id == android.R.id.home)
        {
            startActivity(new Intent(getActivity(), PrefActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
