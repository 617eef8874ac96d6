/*
 * Starts and stops a Bluetooth SCO audio link to the first connected headset through
 * BluetoothScoHelper, driven by local start and stop broadcasts. onCreate builds the helper with
 * profileListener, which keeps the headset proxy once it connects, and registers scoReceiver.
 * onStartCommand can also trigger a start or stop after 200 ms through the initsco and stopsco
 * extras. The receiver needs both the helper and the headset proxy, looks up and caches the
 * device, and on success broadcasts the matching success action; on failure it falls back to
 * AudioUtils. headset and device are cleared together when the profile disconnects.
 */
package de.caltalin.smstalk.Services;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import de.caltalin.smstalk.libs.util.AudioUtils;
import de.caltalin.smstalk.libs.util.ErrorFormatter;
import de.caltalin.smstalk.libs.wrappers.BluetoothScoHelper;

import static de.caltalin.smstalk.libs.SmsTalkSettings.logInfo;

public class BtCompatService extends Service {

    private BluetoothScoHelper headsetCompat = null;
    private BluetoothHeadset headset = null;
    private BluetoothDevice device = null;

    /**
     * Time in ms of the last successful SCO start; 0 means none yet, so the first start is never
     * throttled.
     */
    private long lastScoTime = 0;

    private BluetoothProfile.ServiceListener profileListener = new BluetoothProfile.ServiceListener(){
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            logInfo("SMS Talk BtCompatService", "onServiceConnected");

            // Only the headset profile is kept; other profiles are ignored.
            if (profile == BluetoothProfile.HEADSET) {
                headset = (BluetoothHeadset) proxy;
            }
        }

        @Override
        public void onServiceDisconnected(int profile) {
            logInfo("SMS Talk BtCompatService", "onServiceDisconnected");

            if (profile == BluetoothProfile.HEADSET) {
                headset = null;
                // device is cleared as well, so the next request looks it up again from the new
                // proxy.
                device = null;
            }
        }
    };

    private BroadcastReceiver scoReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, Intent intent) {
            // Besides local broadcasts, this receiver is called directly from onStartCommand's
            // delayed runnables.
            if (intent == null || intent.getAction() == null) {
                logInfo("SMS Talk BtCompatService", "Intent or Action is null");
                return;
            }

            final String action = intent.getAction();
            logInfo("SMS Talk BtCompatService", "Got a message: " + action);

            if (headsetCompat == null) {
                logInfo("SMS Talk BtCompatService", "bluetoothHeadsetCompatClass is null! Aborting...");
                return;
            }

            if (headset == null) {
                logInfo("SMS Talk BtCompatService", "bluetoothHeadset is null! Aborting...");
                return;
            }

            // The device is looked up once and cached until the headset profile disconnects.
            if (device == null) {
                device = headsetCompat.getFirstConnectedDevice(headset);

                if (device == null) {
                    logInfo("SMS Talk BtCompatService", "Could not get Bluetooth device! Aborting...");
                    return;
                }
            }

            // ignore repeated SCO start requests within 500ms so we dont try to start two SCO connections
            if (action.equals("de.caltalin.smstalk.btcompat.startsco")) {
                // Example: with lastScoTime 10000, a request at 10300 gives 10000 > 9800 and is
                // dropped, while one at 10600 goes through. Only successful starts update
                // lastScoTime.
                if (lastScoTime > System.currentTimeMillis() - 500) {
                    logInfo("SMS Talk BtCompatService", "Already requested SCO init within the last 500ms");
                    return;
                }

                boolean success = headsetCompat.startSco(headset, device);

                if (success) {
                    logInfo("SMS Talk BtCompatService", "Started SCO successfullly");
                    lastScoTime = System.currentTimeMillis();

                    LocalBroadcastManager.getInstance(BtCompatService.this).sendBroadcast(
                            new Intent("de.caltalin.smstalk.btcompat.startsco_success"));
                } else {
                    logInfo("SMS Talk BtCompatService", "Could not start SCO.");

                    // The fallback path sends no startsco_success broadcast.
                    AudioUtils.startBtSco(BtCompatService.this, false);
                }
            }

            if (action.equals("de.caltalin.smstalk.btcompat.stopsco")) {
                boolean success = headsetCompat.stopSco(headset, device);

                if (success) {
                    LocalBroadcastManager.getInstance(BtCompatService.this).sendBroadcast(
                            new Intent("de.caltalin.smstalk.btcompat.stopsco_success"));

                    logInfo("SMS Talk BtCompatService", "Stopped SCO successfullly");
                } else {
                    logInfo("SMS Talk BtCompatService", "Could not stop SCO.");

                    AudioUtils.stopBtSco(BtCompatService.this, false);
                }
            }
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart delivers a null intent, and then there is nothing to do.
        if (intent == null)
            return START_STICKY;

        if (intent.getBooleanExtra("initsco", false)) {
            Handler h = new Handler();
            // Both extras may be set; each one schedules its own call of scoReceiver after 200 ms,
            // with the start posted first.
            h.postDelayed(new Runnable() {

                @Override
                public void run() {
                    logInfo("SMS Talk BtCompatService", "Starting delayed receiver for init");
                    scoReceiver.onReceive(BtCompatService.this, new Intent(
                            "de.caltalin.smstalk.btcompat.startsco"));
                }
            }, 200);
        }

        if (intent.getBooleanExtra("stopsco", false)) {
            Handler h = new Handler();
            h.postDelayed(new Runnable() {

                @Override
                public void run() {
                    logInfo("SMS Talk BtCompatService", "Starting delayed receiver for stop");
                    scoReceiver.onReceive(BtCompatService.this, new Intent(
                            "de.caltalin.smstalk.btcompat.stopsco"));
                }
            }, 200);
        }

        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // On older builds, this service should not have been started at all
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            stopSelf();
        }

        logInfo("SMS Talk BtCompatService", "Creating service...");

        try {
            // headset stays null until profileListener receives the proxy, and until then
            // scoReceiver ignores requests.
            headsetCompat = new BluetoothScoHelper(this, profileListener);
        } catch (IllegalStateException e) {
            logInfo("SMS Talk BtCompatService", "We got an illegal state exception, stopping service");
            logInfo("SMS Talk BtCompatService", ErrorFormatter.formatException(e));

            // Returns before any receiver is registered; headsetCompat stays null, so onDestroy
            // skips closeProfile.
            stopSelf();

            return;
        }

        logInfo("SMS Talk BtCompatService", "Registering receivers");

        LocalBroadcastManager localbroadcastmanager = LocalBroadcastManager.getInstance(this);

        // The same receiver is registered twice, once per action; the single unregisterReceiver in
        // onDestroy removes both registrations.
        localbroadcastmanager.registerReceiver(scoReceiver, new IntentFilter("de.caltalin.smstalk.btcompat.startsco"));
        localbroadcastmanager.registerReceiver(scoReceiver, new IntentFilter("de.caltalin.smstalk.btcompat.stopsco"));
    }

    @Override
    public void onDestroy() {
        logInfo("SMS Talk BtCompatService", "Stopping Service.");

        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(scoReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (headsetCompat != null) {
            // headset may still be null here if the proxy never connected.
            headsetCompat.closeProfile(headset);
        }

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
