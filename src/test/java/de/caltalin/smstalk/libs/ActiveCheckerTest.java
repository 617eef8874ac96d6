/*
 * Checks which ActiveMode ActiveChecker reports for single activation items while the phone's
 * state changes between checks: wired headset, Bluetooth adapter and connection, and a running
 * StatusService. check writes one item and builds a new checker each time, so every call sees the
 * preferences and phone state as they are at that moment. The steps build on each other: Bluetooth
 * is enabled and connected before the BLUETOOTH check and disabled afterwards.
 */
package de.caltalin.smstalk.libs;

import android.app.ActivityManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import de.caltalin.smstalk.Services.StatusService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Whether reading is active for the activation item chosen in the activation dialog (always,
 * car mode, Bluetooth, wired headset, navigation, never) and the phone's state.
 */
@RunWith(RobolectricTestRunner.class)
public class ActiveCheckerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Grants every requested permission, so no check is refused for lack of one.
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        new PreferenceStore(app, 0).putBoolean(63, false);
    }

    @Test
    public void answersForAlwaysNeverHeadsetAndBluetooth() {
        assertEquals(ActiveChecker.ActiveMode.ALWAYS, check(0));
        assertNull(check(5));

        // The headset item reports inactive until a wired headset is plugged in.
        assertNull(check(3));
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setWiredHeadsetOn(true);
        assertEquals(ActiveChecker.ActiveMode.HEADSET, check(3));

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        adapter.enable();
        // An enabled adapter alone leaves the Bluetooth item inactive; the connection broadcast,
        // delivered by the idle below, is what makes it active.
        assertNull(check(2));
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, adapter.getRemoteDevice("00:11:22:33:44:55")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ActiveChecker.ActiveMode.BLUETOOTH, check(2));

        // Bluetooth off: inactive, and a running status service is told to reload.
        ActivityManager.RunningServiceInfo status = new ActivityManager.RunningServiceInfo();
        // StatusService is listed as running, so turning Bluetooth off is expected to end with a
        // RELOADCONFIG broadcast as the last one recorded.
        status.service = new ComponentName(app, StatusService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(status));
        adapter.disable();
        assertNull(check(2));
        assertEquals("de.caltalin.smstalkdemo.RELOADCONFIG", shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1).getAction());
    }

    /** Stores one activation item the way the activation dialog does; the mode when active. */
    private ActiveChecker.ActiveMode check(int item) {
        // Exactly one of six flags is true, written to the six keys in dialog order; per the
        // assertions, index 0 is always, 2 Bluetooth, 3 headset and 5 never.
        boolean[] items = new boolean[6];
        items[item] = true;
        new PreferenceStore(app, 0).putBooleans(new int[]{33, 34, 35, 36, 82, 37}, items);
        ActiveChecker checker = new ActiveChecker(app);
        checker.checkActive();
        // An inactive result becomes null, so getMode is read only when the checker is active.
        return checker.isActive() ? checker.getMode() : null;
    }
}
