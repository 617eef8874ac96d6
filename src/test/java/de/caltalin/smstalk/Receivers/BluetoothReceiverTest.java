/*
 * Tests the Bluetooth activation mode. ACL connect and disconnect broadcasts decide whether
 * ActiveChecker reports the app active in BLUETOOTH mode, and BTService ends the mode when the
 * adapter turns off. StatusService posts its notification once a device connects. The @Before
 * method stores the always-active state and the Bluetooth choice and enables the adapter. Each
 * test then sends broadcasts through acl, which idles the main looper so the receivers run before
 * active() asks a fresh ActiveChecker.
 */
package de.caltalin.smstalk.Receivers;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;

import de.caltalin.smstalk.Services.BTService;
import de.caltalin.smstalk.Services.StatusService;
import de.caltalin.smstalk.libs.ActiveChecker;
import de.caltalin.smstalk.libs.PreferenceStore;
import de.caltalin.smstalkdemo.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BluetoothReceiverTest {
    /**
     * Only CAR is put into the device selection, and only in the first test; HEADSET is never
     * selected.
     */
    private static final String CAR = "00:11:22:33:44:55";
    private static final String HEADSET = "66:77:88:99:AA:BB";
    private final Context context = RuntimeEnvironment.getApplication();

    /** The Bluetooth item chosen in the activation dialog, with Bluetooth on. */
    @Before
    public void bluetoothMode() {
        Phone.activeAlways();
        new PreferenceStore(context, 0).putBooleans(new int[]{33, 35}, new boolean[]{false, true});
        // The adapter starts on: the second test turns it off to end the mode, then turns it back
        // on to show the mode does not return by itself.
        BluetoothAdapter.getDefaultAdapter().enable();
    }

    /** With devices chosen in BluetoothSelector only those turn the mode on, until they disconnect. */
    @Test
    public void chosenDeviceTurnsModeOnUntilItDisconnects() {
        // With a selection holding only CAR, connections from other devices are ignored; the map
        // value is the name shown for the address.
        new PreferenceStore(context, 7).putMap(76, 75, Collections.singletonMap(CAR, "Car kit"));

        // HEADSET is not in the selection, so its connection leaves the mode off.
        acl(BluetoothDevice.ACTION_ACL_CONNECTED, HEADSET);
        assertFalse(active());
        acl(BluetoothDevice.ACTION_ACL_CONNECTED, CAR);
        assertTrue(active());
        acl(BluetoothDevice.ACTION_ACL_DISCONNECTED, CAR);
        assertFalse(active());
    }

    /** A connection starts BTService, which ends the mode and says so when Bluetooth is turned off. */
    @Test
    public void bluetoothOffEndsTheMode() {
        // No selection is stored in this test, so connecting HEADSET turns the mode on.
        acl(BluetoothDevice.ACTION_ACL_CONNECTED, HEADSET);
        assertTrue(active());
        // The connection only records a start of BTService, so the intent is taken from the shadow
        // and run through create and startCommand.
        ServiceController<BTService> service = Robolectric.buildService(BTService.class, Phone.nextService(BTService.class)).create().startCommand(0, 1);

        BluetoothAdapter.getDefaultAdapter().disable();
        // After disable, the state-change broadcast is sent with STATE_OFF so that the service's
        // receiver sees the adapter turn off.
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        // isStoppedBySelf shows the service called stopSelf itself rather than being stopped from
        // outside.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertEquals(context.getString(R.string.toast_deactive), ShadowToast.getTextOfLatestToast());

        BluetoothAdapter.getDefaultAdapter().enable();
        // Turning Bluetooth back on does not restore the mode; only a new connection would.
        assertFalse(active());
    }

    /** In Bluetooth mode the status notification follows a device's connection. */
    @Test
    public void statusNotificationFollowsTheConnection() {
        // commit writes at once, so the service sees the flag when it is created just below.
        context.getSharedPreferences("main_prefs", Context.MODE_PRIVATE).edit().putBoolean("show_notification_icon", true).commit();
        Robolectric.buildService(StatusService.class).create().startCommand(0, 1);
        assertNull(statusNotification());
        acl(BluetoothDevice.ACTION_ACL_CONNECTED, CAR);
        // idleFor moves the clock on by 5 s, running delayed work, because the notification is
        // posted after a delay, not at once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNotNull(statusNotification());
    }

    private Notification statusNotification() {
        // Looks up the notification under the id the status service posts it with; the result is
        // null while none is posted.
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(87798764);
    }

    private void acl(String action, String mac) {
        context.sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean active() {
        // A new checker is made per call, so each answer reflects the state stored at that moment.
        ActiveChecker checker = new ActiveChecker(context);
        checker.checkActive();
        // Being active is not enough: the mode must also be BLUETOOTH, so activation by any other
        // route fails these checks.
        return checker.isActive() && checker.getMode() == ActiveChecker.ActiveMode.BLUETOOTH;
    }
}
