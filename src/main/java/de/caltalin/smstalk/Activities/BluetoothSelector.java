/*
 * Lets the user build a list of Bluetooth devices, keyed by hardware address, that the app should
 * work with. Tapping the add button shows a cancelable progress dialog and registers a one-shot
 * receiver. The first ACL connection that follows adds that device and then closes the dialog. A
 * long press on a listed device removes it from the in-memory map. The map is written to storage
 * only by saveSettings, which runs on the back key and the toolbar home button and also prunes a
 * stored selection down to devices still in the map.
 */
package de.caltalin.smstalk.Activities;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.analytics.session.AnalyticsSession;

import de.caltalin.smstalk.libs.ActiveChecker;
import de.caltalin.smstalk.libs.PreferenceStore;
import de.caltalin.smstalk.libs.SmsTalkSettings;
import de.caltalin.smstalk.libs.util.UiUtils;
import de.caltalin.smstalkdemo.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Activity, containing a view allowing the user
 * to enable/disable specific devices to work
 * with this app
 */
public class BluetoothSelector extends DelegatingPreferenceActivity {

    /**
     * Maps address to display name. It is loaded in onCreate and changed only in memory by the
     * receiver and removeDevice until saveSettings persists it.
     */
    private HashMap<String, String> devices;
    /**
     * Handles the first ACL connection after the add button is tapped. A known address only shows
     * a message. A null name is rejected, while an empty name is still stored with a long warning.
     * The receiver then closes the dialog and unregisters itself, so each tap adds at most one
     * device.
     */
    private BroadcastReceiver deviceReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            Parcelable extra = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (!(extra instanceof BluetoothDevice))
                return;
            BluetoothDevice foundDevice = (BluetoothDevice) extra;
            String foundName = foundDevice.getName();
            String foundMac = foundDevice.getAddress();
            // Because the key is the address, reconnecting an already listed device never creates
            // a duplicate or renames it.
            if (devices.containsKey(foundMac)) {
                showMessage(R.string.l_errarlreadyexist_bt);
            } else {
                if (foundName != null) {
                    if (foundName.length() == 0)
                        showMessageDuration(R.string.toast_emptyBtDeviceName, true);
                    else
                        showMessage(R.string.toast_device_added);
                    devices.put(foundMac, foundName);
                    refreshList();
                    tracker.tagEvent("EVENT: Added selective BT");
                } else
                    showMessageDuration(R.string.toast_DeviceNameNull, true);
            }
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // Marking the receiver idle before unregistering stops the dialog's cancel listener
            // from trying a second unregister.
            receiverIdle = true;
            try {
                //Unregister this receiver in order to
                //not fire for other dialogs
                unregisterReceiver(this);
            } catch (IllegalArgumentException e){
                //Could already have been stopped...
            }
        }
    };
    private ProgressDialog progressDialog;
    /**
     * True while deviceReceiver is not registered. The add button sets it false just before
     * registering, and the receiver, the cancel listener and onDestroy rely on it to avoid
     * duplicate unregistering.
     */
    private boolean receiverIdle = true;
    private SmsTalkSettings settings;
    private AnalyticsSession tracker;

    @Override
    public void onResume(){
        super.onResume();
        tracker.open();
    }

    @Override
    public void onPause(){
        tracker.close();
        super.onPause();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // This sets the disabled state to false for as long as the selector is open; onDestroy
        // sets it back to true.
        ActiveChecker.saveDisabledState(this, false);

        settings = new SmsTalkSettings(this);
        UiUtils.setLocale(getBaseContext(), settings.appLanguage);

        setContentView(R.layout.textreplacement);

        tracker = new AnalyticsSession(this, SmsTalkSettings.getApiKey());
        tracker.open();

        //Prepare load the preference layout
        addPreferencesFromResource(R.xml.pref_textrep);

        //Registering add-functionality
        ((FloatingActionButton)findViewById(R.id.fab)).setOnClickListener(addClickListener);

        //Configure the toolbar
        android.support.v7.app.ActionBar toolbar = getSupportActionBar();
        toolbar.setDisplayHomeAsUpEnabled(true);
        toolbar.setTitle(R.string.menu_specificbt_h);

        SmsTalkSettings.logInfo("SMS Talk BTSelector", "Creating...");
        devices = loadDevices(this);
        refreshList();

        //Ensure that we support long presses on every device
        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> l, View v, int position, long id) {
                // Adapter items are the preferences themselves, so a long press is forwarded to
                // any item that implements OnLongClickListener, which here is DevicePreference.
                Object o = ((ListView) l).getAdapter().getItem(position);
                if (o != null && o instanceof View.OnLongClickListener) {
                    View.OnLongClickListener listener = (View.OnLongClickListener) o;
                    return listener.onLongClick(v);
                }
                return false;
            }
        });

        tracker.tagEvent("START: Selective BT");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem pItem){
        // Home saves before finishing, just as back does, so edits are kept whichever way the user
        // leaves.
        if (pItem.getItemId() == android.R.id.home){
            //Save current settings
            saveSettings();
            //Return to settings
            finish();
        }
        return true;
    }

    /**
     * Writes the map first, then checks the stored selection in the second store. If the map is
     * non-empty and the flag under key 1 is set, addresses no longer in the map are dropped. If
     * none remain, the flag is cleared. For example, a selection of A and B with only B still
     * configured is saved as just B. A status service restart follows when the icon is shown.
     */
    private void saveSettings(){
        PreferenceStore ps = new PreferenceStore(this, 7);
        ps.putMap(76, 75, devices);

        ps = new PreferenceStore(this, 2);
        // When the map is empty or the flag is off, the stored address array is left unchanged.
        if (!devices.isEmpty() && ps.getBoolean(1)) {
            //Keep only selected devices that are still configured
            String[] availableDevices = ps.getStringArray(62);
            List<String> validDevices = new ArrayList<>();
            for (String device : availableDevices){
                if (devices.containsKey(device)){
                    validDevices.add(device);
                }
            }
            if (validDevices.isEmpty()){
                //If no single device is available, disable the flag again
                ps.putBoolean(1, false);
            }
            //Save this back to the perferences
            ps.putStringArray(62, validDevices.toArray(new String[validDevices.size()]));
        }

        if (settings.showStatusIcon){
            UiUtils.startStatusService(this, true);
        }
    }

    private void refreshList(){
        ((PreferenceGroup) getPreferenceManager().findPreference("category_key"))
                .removeAll();

        SmsTalkSettings.logInfo("SMS Talk BTSelector", "Showing user list");
        // Keys are sorted, so devices are listed by address rather than by name.
        if (this.devices.size() > 0){
            String[] deviceSet = new String[devices.size()];
            devices.keySet().toArray(deviceSet);
            Arrays.sort(deviceSet);
            for (String mac : deviceSet){
                String deviceName = devices.get(mac);
                addDeviceItem(deviceName, mac, true);
            }
        } else {
            SmsTalkSettings.logInfo("SMS Talk BTSelector", "No entry found");
            // The placeholder is created non-deletable, so long-pressing it does nothing.
            addDeviceItem(getString(R.string.li_noentry_l1_bt),
                    getString(R.string.li_noentry_l2),
                    false);
            showSnackbar(R.string.li_noentry_l1_bt_toast, true, true);
        }
    }

    private void showMessage(int resId){
        showSnackbar(resId, false, false);
    }

    private void showMessageDuration(int resId, boolean longDuration){
        showSnackbar(resId, longDuration, false);
    }

    /**
     * When insideCard is set, the snackbar text keeps its default alignment instead of being
     * centered.
     */
    private void showSnackbar(int resId, boolean longDuration, boolean insideCard){
        Snackbar bar = Snackbar.make(findViewById(R.id.layout_coordinator),
                resId, (longDuration ? Snackbar.LENGTH_LONG : Snackbar.LENGTH_SHORT));
        if (!insideCard){
            TextView tv = (TextView) bar.getView().findViewById(R.id.snackbar_text);
            tv.setGravity(Gravity.CENTER_HORIZONTAL);
        }
        bar.show();
    }

    /**
     * A callback that is executed when the + button is clicked
     */
    private View.OnClickListener addClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // The dialog is cancelable so the user can stop waiting for a connection; cancelling
            // unregisters the receiver.
            progressDialog = ProgressDialog.show(BluetoothSelector.this, "", getString(R.string.toast_connectBtDeviceNow), true);
            progressDialog.setCancelable(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog){
                    // The receiver is unregistered only if still registered. The try block covers
                    // the case where it was already removed.
                    if (!receiverIdle){
                        //Unregister this receiver in order to
                        //not fire for other dialogs
                        try {
                            unregisterReceiver(deviceReceiver);
                        } catch (IllegalArgumentException e){
                            //Could already have been stopped...
                        }

                        receiverIdle = true;
                    }
                }
            });
            progressDialog.show();

            //Register a broadcast receiver
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
            SmsTalkSettings.logInfo("SMS Talk BTSelector", "Registering Receiver");
            // The flag is cleared before registering so a cancel that arrives right away still
            // unregisters the receiver.
            receiverIdle = false;
            registerReceiver(deviceReceiver, intentFilter);
        }
    };

    /**
     * A list row whose summary holds the address. Long press removes the device only when the row
     * was created as deletable.
     */
    private class DevicePreference extends Preference implements View.OnLongClickListener {

        private Boolean deletable = false;

        /**
         * Construct an extended Preference of this type
         * @param context Host context
         * @param pCanDelete Whether this preference can be deleted
         */
        public DevicePreference(Context context, Boolean pCanDelete){
            super(context);
            deletable = pCanDelete;
        }

        @Override
        public boolean onLongClick(View v) {
            if (deletable){
                // The summary was set to the address by addDeviceItem, so it serves as the map
                // key.
                String mac = this.getSummary().toString();
                //Delete the item
                removeDevice(mac);
                return true;
            }
            return false;
        }
    }

    private void addDeviceItem(String dname, String dmac, Boolean deletable){
        DevicePreference item = new DevicePreference(this, deletable);
        item.setTitle(dname);
        item.setSummary(dmac);
        ((PreferenceScreen) getPreferenceManager().findPreference("category_key"))
                .addItemFromInflater(item);
    }

    /**
     * Removal is not persisted here; it is stored only when saveSettings runs on back or home.
     */
    private void removeDevice(String deviceMac){
        SmsTalkSettings.logInfo("SMS Talk BTSelector", "Deleting item");
        devices.remove(deviceMac);
        showMessage(R.string.t_del);
        refreshList();
    }

    /**
     * Saving before the default back handling means a removal or addition is stored even though no
     * explicit save button exists.
     */
    @Override
    public void onBackPressed(){
        saveSettings();

        super.onBackPressed();
    }

    /**
     * Load all configured bluetooth devices
     * @param pContext The context to use
     * @return A list of the currently loaded devices
     */
    public static HashMap<String, String> loadDevices(Context pContext){
        // Reads the map written by saveSettings using the same store and key pair.
        PreferenceStore ps = new PreferenceStore(pContext, 7);
        return ps.getMap(76, 75);
    }

    @Override
    public void onConfigurationChanged(Configuration conf) {
        super.onConfigurationChanged(conf);

        // The chosen app language is reapplied because a configuration change can reset the
        // locale.
        UiUtils.setLocale(getBaseContext(), settings.appLanguage);
        SmsTalkSettings.logInfo("SMS Talk BTSelector", "Orientation Change");
    }

    @Override
    public void onDestroy(){
        SmsTalkSettings.logInfo("SMS Talk BTSelector", "Unregistering receiver");
        // This restores the disabled state that onCreate cleared.
        ActiveChecker.saveDisabledState(this, true);
        // The receiver may already be unregistered after a connection or a cancel, so the
        // resulting IllegalArgumentException is ignored.
        try {
            //Unregister this receiver in order to
            //not fire for other dialogs
            unregisterReceiver(deviceReceiver);
        } catch (IllegalArgumentException e){
            //Could already have been stopped...
        }
        super.onDestroy();
    }
}
