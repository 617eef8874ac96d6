/*
 * Builds the activation settings screen on the "main_prefs" store and keeps its options consistent
 * with the device and with external checks. onCreate inflates the preferences, disables options
 * the device cannot support and wires the click listeners, then installs change handlers for the
 * messenger checkboxes as its last step. Ticking a messenger option does not set it directly: it
 * launches AppChecker for a result, and onActivityResult ticks or clears the box according to the
 * request code. The 'when' dialog edits the checkedItems field and keeps its first and last items
 * exclusive; on OK it writes the selection to PreferenceStore and broadcasts the new state.
 */
package de.caltalin.smstalk.Activities.Fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.MenuItem;
import android.widget.Toast;

import de.caltalin.smstalk.Activities.AppChecker;
import de.caltalin.smstalk.Activities.BluetoothSelector;
import de.caltalin.smstalk.Activities.PrefActivity;
import de.caltalin.smstalk.libs.PackageChecker;
import de.caltalin.smstalk.libs.PreferenceStore;
import de.caltalin.smstalk.libs.SmsTalkSettings;
import de.caltalin.smstalk.libs.util.ErrorFormatter;
import de.caltalin.smstalk.libs.util.IntentUtils;
import de.caltalin.smstalk.libs.util.PackageUtils;
import de.caltalin.smstalk.libs.util.UiUtils;
import de.caltalin.smstalkdemo.R;

public class PrefFragActivation extends PreferenceFragment {

    /**
     * Working copy of the six 'when' choices. It is filled from the current toggles when the
     * dialog opens, updated on each tick, and written to the store only when OK is pressed.
     */
    private boolean[] checkedItems;

    /**
     * Kept so onWhenItemChecked can tick and untick rows of the open dialog's list directly. It is
     * assigned in showWhenDialog, so that method must have run before any item click arrives.
     */
    private AlertDialog whenDialog;

    /**
     * Default SMS app package, looked up in setupPreferenceHandlers. Null means none was found,
     * and enabling SMS readout then skips the app check.
     */
    private String smsAppPackage = null;

    private DialogInterface.OnClickListener emailDialogListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {

            // The box is cleared before the button is looked at, so Cancel and the install button
            // both leave email readout off. Only the positive button ticks it again, and
            // showEmailDialog offers that button only when a listed mail client is installed.
            CheckBoxPreference emailPref = (CheckBoxPreference) findPreference("readout_email");
            emailPref.setChecked(false);

            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    emailPref.setChecked(true);
                    break;
                case DialogInterface.BUTTON_NEUTRAL:
                    // Opens the store page for a mail client instead of enabling the option, so
                    // the box stays off after this button.
                    IntentUtils.openPlayStore(getActivity(), "com.kaitenmail.adsupported");
                    break;
            }
        }
    };

    private DialogInterface.OnClickListener whenDialogListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            Context context = getActivity();
            // Only the positive button saves. Cancel falls through the switch, so edits in
            // checkedItems are dropped, and the next opening reloads them from the toggles.
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE: {
                    PreferenceStore prefStore = new PreferenceStore(context, 0);

                    // The six keys are listed in the order of the dialog's six items, so entry i
                    // of checkedItems lines up with keys[i]. Index 5, the item that is cleared
                    // whenever another item is ticked, lines up with key 37.
                    int[] keys = new int[]{33, 34, 35, 36, 82, 37};
                    prefStore.putBooleans(keys, checkedItems);

                    // The tips read the store after the write, so they reflect the confirmed
                    // choice rather than the one loaded when the dialog opened.
                    if (prefStore.getBoolean(33)) {
                        // display Tip information for widget Functionailty
                        Toast.makeText(context, context.getString(R.string.t_widgethint), Toast.LENGTH_LONG).show();
                    }
                    // The resource tip is shown when key 82 or key 36 is on, unless key 105 is
                    // already set.
                    if (prefStore.getBoolean(82) || prefStore.getBoolean(36)) {
                        if (!prefStore.getBoolean(105)) {
                            // display Tip information for Saving resources
                            Toast.makeText(context, context.getString(R.string.widget_savingres), Toast.LENGTH_LONG).show();
                        }
                    }

                    // Kept in step with the toggles.bluetooth check in onCreate, so the device
                    // selector is usable only while that activation mode is on.
                    Preference bluetoothLink = findPreference("link_selective_bt");
                    bluetoothLink.setEnabled(prefStore.getBoolean(35));

                    // Called only after the new selection is stored, because it builds a fresh
                    // SmsTalkSettings to decide which broadcasts to send.
                    sendStatusBroadcast(context);
                }
                break;
            }
        }
    };


    private PackageChecker.IntCallback activationResultListener = new PackageChecker.IntCallback() {
        @Override
        public void onValue(int result) {
            // Only the result 325 stores true under key 68. Any other value leaves the store
            // untouched, and this listener never sets the key back to false.
            if (result == 325) {
                PreferenceStore store = new PreferenceStore(getActivity(), Context.MODE_PRIVATE);
                store.putBoolean(68, true);
            }

        }
    };


    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);


        // override SharedPreferences with real file description
        final PreferenceManager prefManager = getPreferenceManager();
        // Must be set before addPreferencesFromResource, so the inflated checkboxes load and
        // persist their values in the private main_prefs file rather than the default shared
        // preferences.
        prefManager.setSharedPreferencesName("main_prefs");
        prefManager.setSharedPreferencesMode(Context.MODE_PRIVATE);

        // Prepare the View-combination
        addPreferencesFromResource(R.xml.pref_smsmailgui);

        final SmsTalkSettings settings = new SmsTalkSettings(getActivity());

        // Runs before the intent checks below, because the 'showlist' path calls the click
        // listener installed here. If this ran later, getOnPreferenceClickListener would return
        // null.
        setupPreferenceListeners();

        // some logical handling of options disableing when they don't make sense, eg telephony-related options go away when there is no telephony service or debugOverrideTelephony is not selected
        CheckBoxPreference checkReadMarkAvail = (CheckBoxPreference) findPreference("mark_read");
        boolean markReadReallyAvailable = false;
        // On API 18 and newer, mark-as-read is switched off outright. On older versions the flag
        // records that it is still available, so the telephony check below may disable it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // marking as read is not offered on API level 18 and newer
            checkReadMarkAvail.setSummaryOff(R.string.l_markasread_l_newphone);
            checkReadMarkAvail.setEnabled(false);
            checkReadMarkAvail.setChecked(false);
        } else {
            markReadReallyAvailable = true;
        }

        // Example: a device without telephony and with overrideTelephony false gets SMS readout
        // disabled and unticked. With the override set, both options keep their stored state.
        if (!ErrorFormatter.hasSystemFeature(getActivity(), PackageManager.FEATURE_TELEPHONY) && !settings.overrideTelephony) {
            CheckBoxPreference checkReadAvail = (CheckBoxPreference) findPreference("readout_sms");
            checkReadAvail.setSummaryOff(R.string.t_notelephony);
            checkReadAvail.setEnabled(false);
            checkReadAvail.setChecked(false);
            // Guarded so the newer-phone summary set above is not replaced by the no-telephony
            // summary when both conditions hold.
            if (markReadReallyAvailable) {
                // without telephony marking as read can't work either, so also disable the option
                checkReadMarkAvail.setSummaryOff(R.string.t_notelephony);
                checkReadMarkAvail.setEnabled(false);
                checkReadMarkAvail.setChecked(false);
            }
        }

        if (!settings.toggles.bluetooth) {
            Preference bluetoothLink = findPreference("link_selective_bt");
            bluetoothLink.setEnabled(false);
        }

        final Intent callerIntent = getActivity().getIntent();
        if (callerIntent != null) {
            if (callerIntent.getExtras() != null) {
                // The 'showlist' extra opens the 'when' dialog straight away by invoking the
                // listener with a null preference, which that listener never reads.
                if (callerIntent.getExtras().getBoolean("showlist", false)) {
                    // show the 'when' category list

                    Preference when = findPreference("link_when_to_show");
                    when.getOnPreferenceClickListener().onPreferenceClick(null);
                }
                // With 'isTutorial_v2', the activation key category is removed from the root
                // screen rather than only disabled.
                if (callerIntent.getExtras().getBoolean("isTutorial_v2", false)) {
                    // hide the activation key category
                    PreferenceCategory activationKeyCategory = (PreferenceCategory) findPreference("cat_activation_key");
                    PreferenceScreen rootScreen = (PreferenceScreen) findPreference("preference_screen_smsmail");
                    rootScreen.removePreference(activationKeyCategory);
                }
            }
        }


        // Kept as the last step because it also looks up the default SMS package that the change
        // listener depends on.
        setupPreferenceHandlers();
    }

    private void setupPreferenceListeners() {
        Preference when = findPreference("link_when_to_show");
        /**
         *  Handle click on link_when_to_show
         */
        when.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                SmsTalkSettings settings = new SmsTalkSettings(getActivity());

                // The field gets a clone, so ticks recorded in checkedItems stay separate from the
                // array passed to the dialog.
                checkedItems = settings.toggles.toArray().clone();

                showWhenDialog(settings.toggles.toArray());
                // Returning false lets the framework continue its default click handling.
                return false;
            }
        });

        /**
         * Handle click on Read Email checkbox
         */
        CheckBoxPreference emailChkBox = (CheckBoxPreference) findPreference("readout_email");
        emailChkBox.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // A checkbox click listener runs after the box has toggled, so isChecked true
                // means the user has just switched email readout on. Switching it off shows no
                // dialog.
                if (((CheckBoxPreference) preference).isChecked()) {
                    showEmailDialog();
                }
                return true;
            }
        });
        /**
         * Handle click on Select Bluetooth Devices Link
         */
        Preference bluetoothLink = findPreference("link_selective_bt");
        bluetoothLink.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent startBt = new Intent(getActivity(), BluetoothSelector.class);
                startActivity(startBt);
                return true;
            }
        });
    }


    /**
     * Displays the warning that reading emails is experimental
     */
    private void showEmailDialog() {
        Context context = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(R.string.dlg_experimentalemail);
        builder.setNegativeButton(R.string.b_cancel, emailDialogListener);
        // A positive button appears only when one of three mail client packages is installed.
        // Otherwise the neutral button offers an install, so the dialog never shows both buttons.
        if (PackageUtils.isPackageInstalled(context, "com.fsck.k9") || PackageUtils.isPackageInstalled(context, "com.kaitenmail") || PackageUtils.isPackageInstalled(context, "com.kaitenmail.adsupported")) {
            builder.setPositiveButton(R.string.b_okay, emailDialogListener);
        } else {
            builder.setNeutralButton(R.string.b_installk9, emailDialogListener);
        }

        builder.setTitle(R.string.l_reademail);
        builder.show();
    }

    /**
     * Displays the 'When to Show' dialog
     *
     * @param checkedItems defines which item should be checked by default
     */
    private void showWhenDialog(final boolean[] checkedItems) {
        String[] checkBoxText = getResources().getStringArray(R.array.cb_Entries);
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.l_active));

        builder.setMultiChoiceItems(checkBoxText, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                // The field is updated before onWhenItemChecked runs. That method then replaces
                // the field with a clone of the dialog's array, so both end in the same state.
                PrefFragActivation.this.checkedItems[which] = isChecked;

                onWhenItemChecked(checkedItems, which);
            }
        });

        SmsTalkSettings.logInfo("SMSTalk PrefActivation", "Showing Dialog WHEN");


        builder.setPositiveButton(getString(R.string.b_okay), whenDialogListener);
        builder.setNegativeButton(getString(R.string.b_cancel), whenDialogListener);

        // Stored in whenDialog before show, since item clicks reach onWhenItemChecked, which works
        // on this dialog's list view.
        whenDialog = builder.create();
        whenDialog.show();
    }

    /**
     * Handle checkbox click for 'When to Show' checkbox in options
     *
     * @param checkedItems the current selection of the dialog
     * @param which        the selected item
     */
    private void onWhenItemChecked(boolean[] checkedItems, int which) {
        boolean disableAll = false;
        // Items 0 and 5 are exclusive: ticking or unticking either one clears every other row.
        // Ticking any of items 1 to 4 clears items 0 and 5.
        if (which == 0 || which == 5) {
            for (int i = 0; i < 6; i++) {
                if (i == which) {
                    // don't disable selected item
                    continue;
                }
                checkedItems[i] = false;
                whenDialog.getListView().setItemChecked(i, false);
            }
        } else {
            checkedItems[0] = false;
            whenDialog.getListView().setItemChecked(0, false);
            checkedItems[5] = false;
            whenDialog.getListView().setItemChecked(5, false);
        }
        // Item 5 is recomputed last and ends up checked exactly when items 0 to 4 are all clear.
        // Example: unticking item 0 clears items 1 to 5, finds items 0 to 4 empty and checks 5.
        // Ticking item 2 clears 0 and 5 and leaves 5 clear. Unticking 5 alone clears the rest and
        // then checks 5 again.
        disableAll = !checkedItems[0] && !checkedItems[1] && !checkedItems[2] && !checkedItems[3] && !checkedItems[4];
        checkedItems[5] = disableAll;
        whenDialog.getListView().setItemChecked(5, disableAll);

        // Cloned so the field does not share the array that the dialog keeps editing.
        this.checkedItems = checkedItems.clone();
    }

    /**
     * Sends the activation state and a request to reload the configuration as broadcasts
     */
    private void sendStatusBroadcast(Context context) {
        SmsTalkSettings settings = new SmsTalkSettings(context);
        String requestActionName = "";
        // notDisabled picks the active or inactive action. The inactive branch also removes the
        // status bar notification.
        if (settings.toggles.notDisabled) {
            // INTENT ISACTIVE send it
            requestActionName = "de.caltalin.smstalkdemo.ISACTIVE";
        } else {
            // INTENT ISNOTACTIVE
            requestActionName = "de.caltalin.smstalkdemo.ISNOTACTIVE";
            UiUtils.cancelStatusBarNotification(context);
        }
        SmsTalkSettings.logInfo("SMSTalk PrefActivation", "Send broadcast");
        IntentUtils.sendBroadcast(context, requestActionName);
        // The reload request follows the state broadcast in both branches.
        IntentUtils.sendBroadcast(context, "de.caltalin.smstalkdemo.RELOADCONFIG");

        UiUtils.showUsageAccessNotification(context, settings);

        // On every save the status service follows showStatusIcon, so turning the icon off here
        // also stops the service.
        if (settings.showStatusIcon) {
            UiUtils.startStatusService(context, false);
        } else {
            UiUtils.stopStatusService(context);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        boolean checkIt = false;

        // Only RESULT_OK ticks the box. Any other result code, including a back press in
        // AppChecker, leaves it unticked.
        if (resultCode == Activity.RESULT_OK) {
            checkIt = true;
        }

        String prefKey = null;

        // These request codes match those chosen in setupPreferenceHandlers. A code with no case
        // leaves prefKey null, and nothing changes.
        switch (requestCode) {
            case 100:
                prefKey = "readout_gtalk";
                break;
            case 101:
                prefKey = "readout_kakao";
                break;
            case 102:
                prefKey = "readout_whatsapp";
                break;
            case 103:
                prefKey = "readout_facebook";
                break;
            case 104:
                prefKey = "readout_gvoice";
                break;
            case 105:
                prefKey = "readout_threema";
                break;
            case 106:
                prefKey = "readout_telegram";
                break;

            case 108:
                prefKey = "readout_viber";
                break;
            case 109:
                prefKey = "readout_sms";
                break;
        }

        if (prefKey != null) {
            CheckBoxPreference cb = (CheckBoxPreference) findPreference(prefKey);
            // setChecked does not invoke the change listener, so ticking the box here persists the
            // value without launching AppChecker again.
            cb.setChecked(checkIt);
        }
    }


    /**
     * This function handles the preference change for messaging apps. When a user enables an app, this function also starts the activity
     */
    private void setupPreferenceHandlers() {
        /**
         *  Listener that lets AppChecker verify a messenger app before its option gets enabled
         */
        Preference.OnPreferenceChangeListener listener = new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                // Unticking is accepted immediately; only ticking goes through the check.
                if (!(Boolean) newValue) {
                    return true;
                }

                // These defaults are replaced by the branch that matches the key. Every key this
                // listener is registered on has a matching branch.
                AppChecker.MessengerApp messengerApp = AppChecker.MessengerApp.GTalk;
                String packageName = "com.google.android.gsf";
                int requestCode = 100;

                if (preference.getKey().equals("readout_sms")) {

                    // SMS readout is checked only when the default SMS app is one of the two
                    // listed packages. With any other default app, or none, the change is accepted
                    // directly.
                    if (smsAppPackage != null) {
                        if (smsAppPackage.equals("com.google.android.apps.messaging") || smsAppPackage.equals("com.verizon.messaging.vzmsgs")) {
                            messengerApp = AppChecker.MessengerApp.Wifi_SMS;
                            packageName = smsAppPackage;
                            requestCode = 109;
                        } else {
                            return true;
                        }
                    } else {
                        return true;
                    }
                }
                if (preference.getKey().equals("readout_gtalk")) {
                    messengerApp = AppChecker.MessengerApp.GTalk;
                    packageName = "com.google.android.gsf";
                    requestCode = 100;
                }
                if (preference.getKey().equals("readout_whatsapp")) {
                    requestCode = 102;
                    messengerApp = AppChecker.MessengerApp.WhatsApp;
                    packageName = "com.whatsapp";
                }
                if (preference.getKey().equals("readout_kakao")) {
                    requestCode = 101;
                    messengerApp = AppChecker.MessengerApp.KakaoTalk;
                    packageName = "com.kakao.talk";
                }
                if (preference.getKey().equals("readout_facebook")) {
                    requestCode = 103;
                    messengerApp = AppChecker.MessengerApp.Facebook;
                    packageName = "com.facebook.orca";
                }
                if (preference.getKey().equals("readout_gvoice")) {
                    requestCode = 104;
                    messengerApp = AppChecker.MessengerApp.GVoice;
                    packageName = "com.google.android.apps.googlevoice";
                }
                if (preference.getKey().equals("readout_threema")) {
                    requestCode = 105;
                    messengerApp = AppChecker.MessengerApp.Threema;
                    packageName = "ch.threema.app";
                }
                if (preference.getKey().equals("readout_telegram")) {
                    requestCode = 106;
                    messengerApp = AppChecker.MessengerApp.Telegram;
                    packageName = "org.telegram.messenger";
                }
                if (preference.getKey().equals("readout_viber")) {
                    requestCode = 108;
                    messengerApp = AppChecker.MessengerApp.Viber;
                    packageName = "com.viber.voip";
                }


                // Example: ticking readout_whatsapp sends request 102. When AppChecker returns
                // RESULT_OK, onActivityResult maps 102 back to readout_whatsapp and ticks it.
                Intent startApp = new Intent(getActivity(), AppChecker.class);
                // Define which app should be checked
                startApp.putExtra("appname", messengerApp.name());
                startApp.putExtra("package", packageName);
                startActivityForResult(startApp, requestCode);

                // Returning false rejects the change for now, so the box stays unticked until
                // onActivityResult sets it.
                return false;
            }
        };
        final Activity act = getActivity();
        // Read once per onCreate; the listener above uses this stored value rather than a fresh
        // lookup.
        smsAppPackage = PackageUtils.getDefaultSmsPackage(act);
        if (smsAppPackage != null) {
            findPreference("readout_sms").setIcon(PackageUtils.getAppIcon(act, smsAppPackage));
        } else {
            findPreference("readout_sms").setIcon(R.mipmap.ic_generic_sms);
        }
        findPreference("readout_sms").setOnPreferenceChangeListener(listener);


        // Email readout gets only an icon here. Its checkbox is handled by the click listener and
        // showEmailDialog.
        findPreference("readout_email").setIcon(PackageUtils.getAppIconOrFallback(act, "com.kaitenmail.adsupported", new String[]{"com.kaitenmail", "com.fsck.k9"}));

        findPreference("readout_gtalk").setOnPreferenceChangeListener(listener);
        // getAppIconOrFallback is given a preferred package plus an array of alternative packages.
        findPreference("readout_gtalk").setIcon(PackageUtils.getAppIconOrFallback(act, "com.google.android.talk", new String[]{"com.google.android.gsf"}));

        findPreference("readout_whatsapp").setOnPreferenceChangeListener(listener);
        findPreference("readout_whatsapp").setIcon(PackageUtils.getAppIconOrFallback(act, "com.whatsapp", new String[]{"com.gbwhatsapp"}));

        findPreference("readout_kakao").setOnPreferenceChangeListener(listener);
        findPreference("readout_kakao").setIcon(PackageUtils.getAppIcon(act, "com.kakao.talk"));


        findPreference("readout_facebook").setOnPreferenceChangeListener(listener);
        findPreference("readout_facebook").setIcon(PackageUtils.getAppIconOrFallback(act, "com.facebook.orca", new String[]{"com.facebook.katana", "com.android.chrome"}));

        findPreference("readout_gvoice").setOnPreferenceChangeListener(listener);
        findPreference("readout_gvoice").setIcon(PackageUtils.getAppIcon(act, "com.google.android.apps.googlevoice"));

        findPreference("readout_threema").setOnPreferenceChangeListener(listener);
        findPreference("readout_threema").setIcon(PackageUtils.getAppIconOrFallback(act, "ch.threema.app", new String[]{"ch.threema.app.work"}));

        findPreference("readout_viber").setOnPreferenceChangeListener(listener);
        findPreference("readout_viber").setIcon(PackageUtils.getAppIcon(act, "com.viber.voip"));

        findPreference("readout_telegram").setOnPreferenceChangeListener(listener);
        findPreference("readout_telegram").setIcon(PackageUtils.getAppIconOrFallback(act, "org.telegram.messenger", new String[]{"org.telegram.android.beta", "org.thunderdog.challegram", "org.telegram.android"}));

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The home button opens PrefActivity as a new activity; every other item goes to the
        // default handling.
        if (itemId == android.R.id.home) {
            startActivity(new Intent(getActivity(), PrefActivity.class));
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }
}
