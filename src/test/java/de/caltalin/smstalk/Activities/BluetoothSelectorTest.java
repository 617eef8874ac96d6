/*
 * Drives BluetoothSelector under Robolectric: it seeds preference store 2, opens the selector and
 * simulates two devices connecting while the waiting dialog is up. It then deletes one device with
 * a long press and leaves with Back. connectWhileWaiting is the shared step: it taps the add
 * button, fires an ACL-connected broadcast for a shadow device and runs the main looper so the
 * broadcast can close the dialog. The assertions check that devices are stored only once the
 * screen is left.
 */
package de.caltalin.smstalk.Activities;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;

import de.caltalin.smstalk.libs.PreferenceStore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BluetoothSelectorTest {

    /**
     * Each address is both the device address and the key of the map that loadDevices returns,
     * which the name assertions rely on.
     */
    private static final String CAR = "00:11:22:33:44:55";
    private static final String HEADSET = "66:77:88:99:AA:BB";

    /** Devices that connect while the dialog waits are added, a long press deletes, Back saves. */
    @Test
    public void addDeleteAndSaveOnLeaving() {
        Context context = RuntimeEnvironment.getApplication();
        // The store is seeded before the activity starts. Slot 62 is read back at the end to see
        // what the selector wrote there.
        PreferenceStore bt = new PreferenceStore(context, 2);
        bt.putBoolean(1, true);
        bt.putStringArray(62, new String[] {CAR, HEADSET});

        BluetoothSelector activity = Robolectric.setupActivity(BluetoothSelector.class);
        connectWhileWaiting(activity, CAR, "Car kit");
        connectWhileWaiting(activity, HEADSET, "Headset");
        ListView list = activity.getListView();
        assertEquals(2, list.getAdapter().getCount());
        // Devices added so far are only in the list, so the stored map is still empty until Back.
        assertTrue(BluetoothSelector.loadDevices(context).isEmpty());

        // Position 1 is the second row. The later assertions find only CAR left, so this press
        // removes HEADSET.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 1);
        activity.onBackPressed();

        HashMap<String, String> saved = BluetoothSelector.loadDevices(context);
        assertEquals(1, saved.size());
        assertEquals("Car kit", saved.get(CAR));
        // After saving, the slot holds just the remaining address.
        assertArrayEquals(new String[] {CAR}, bt.getStringArray(62));
        assertTrue(activity.isFinishing());
    }

    private static void connectWhileWaiting(BluetoothSelector activity, String mac, String name) {
        activity.findViewById(de.caltalin.smstalkdemo.R.id.fab).performClick();
        Dialog waiting = ShadowDialog.getLatestDialog();
        assertTrue(waiting.isShowing());
        // getRemoteDevice gives a device for the address, and its shadow lets the test set the
        // name that the selector shows and saves.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setName(name);
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        // Broadcasts are delivered on the main looper, so idling it runs the receiver before the
        // dialog state is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(waiting.isShowing());
    }
}
