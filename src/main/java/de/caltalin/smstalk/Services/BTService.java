/*
 * Watches the Bluetooth adapter while running and cleans up when the adapter turns off.
 * onStartCommand registers stateReceiver for ACTION_STATE_CHANGED. On STATE_OFF the receiver
 * refreshes an ActiveChecker, resets a stored flag and a stored string array, shows a status toast
 * if needed, and stops the service. onDestroy unregisters the receiver and tolerates the case
 * where it was never registered.
 */
package de.caltalin.smstalk.Services;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import de.caltalin.smstalk.libs.ActiveChecker;
import de.caltalin.smstalk.libs.PreferenceStore;
import de.caltalin.smstalk.libs.util.UiUtils;

import static de.caltalin.smstalk.libs.SmsTalkSettings.logInfo;

public class BTService extends Service {
    PreferenceStore p;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Created on each start, so p is set before stateReceiver can run.
        p = new PreferenceStore(this, 2);

        logInfo("SMS Talk BTService", "Service started");

        /* Define the broadcast receivers */
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);

        logInfo("SMS Talk BTService", "registering Receiver2");
        registerReceiver(stateReceiver, filter);

        // START_STICKY asks the system to recreate the service after it is killed, so watching can
        // resume.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        try {
            logInfo("SMS Talk BTService", "Stopping Service.");
            logInfo("SMS Talk BTService", "Unregisterig f2");
            unregisterReceiver(stateReceiver);
        } catch (IllegalArgumentException e) {
            logInfo("SMS Talk BTService", "Could not unregister filters");
        }

        super.onDestroy();
    }

    /* Waits for the Bluetooth adapter to be turned off. */
    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // -1 stands for a missing state; every state other than STATE_OFF is ignored.
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
            switch(state) {
            case(BluetoothAdapter.STATE_OFF):
                // When Bluetooth is turned off, reset the stored values, notify
                // the user if needed and stop this service.

                logInfo("SMS Talk BTService", "BT turned off, stopping");
                ActiveChecker checker = new ActiveChecker(BTService.this);

                checker.refresh();

                // Read before the stored values below are reset.
                boolean started = checker.wasStarted();

                p.putBoolean(1, false);
                p.putStringArray(62, new String[0]);

                // The toast appears only when the checker had been started and is now inactive.
                if (!checker.isActive() && started) {
                    UiUtils.showStatusToast(context, false, false, checker.getSettings().showStatusIcon);
                }

                stopSelf();
                break;
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
