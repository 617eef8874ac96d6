package de.caltalin.smstalk.Receivers;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import de.caltalin.smstalk.Activities.BluetoothSelector;
import de.caltalin.smstalk.Services.BTService;
import de.caltalin.smstalk.libs.PreferenceStore;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Keeps store 2 up to date for the Bluetooth mode: slot 62 lists the connected devices (only those
 * chosen in BluetoothSelector, when any are chosen) and slot 1 tells whether there is one. BTService
 * clears both when Bluetooth goes off.
 */
public class BluetoothReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String mac = ((BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)).getAddress();
        HashMap<String, String> chosen = BluetoothSelector.loadDevices(context);
        PreferenceStore store = new PreferenceStore(context, 2);
        ArrayList<String> connected = store.getStringList(62);

        connected.remove(mac);
        if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(intent.getAction()) && (chosen.isEmpty() || chosen.containsKey(mac))) {
            connected.add(mac);
            context.startService(new Intent(context, BTService.class));
        }
        store.putStringList(62, connected);
        store.putBoolean(1, !connected.isEmpty());
    }
}
