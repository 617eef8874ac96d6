/*
 * Keeps a status indicator in line with whether an ActiveChecker reports the app as active, and
 * shows or clears a notification or toast on each change. Both onStartCommand and the config
 * broadcasts run reloadConfig. It reloads the settings, checks once, starts a repeating 20-second
 * timer when the car mode or navigation toggles are on, and re-registers the screen, headset and
 * Bluetooth receivers that trigger extra checks. The monitor and the notificationShown flag are
 * used from both the main thread and the timer thread, so checkActivity is synchronized.
 */
package de.caltalin.smstalk.Services;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;

import de.caltalin.smstalk.libs.ActiveChecker;
import de.caltalin.smstalk.libs.SmsTalkSettings;
import de.caltalin.smstalk.libs.util.PermissionUtils;
import de.caltalin.smstalk.libs.util.UiUtils;

import java.util.Timer;
import java.util.TimerTask;

public class StatusService extends Service {
    Handler handler = new Handler();
    Timer timer;
    TimerTask checkTask;
    ActiveChecker monitor;
    /**
     * True while an active-state indicator is shown. checkActivity acts only when the checker
     * result differs from this flag, so repeated checks never produce repeated notifications.
     */
    boolean notificationShown = false;
    /**
     * Holds the result of the last isTimerRequired call. screenReceiver reads it to decide whether
     * to resume polling when the screen turns on.
     */
    boolean timerRequired = false;
    Object lock = null;
    PowerManager powerManager = null;

    /**
     * Replaces any running timer with a new daemon Timer whose task calls checkActivity after 20
     * seconds and then every 20 seconds. A cancelled Timer cannot take new tasks, so each
     * reschedule needs a fresh one.
     */
    Runnable scheduleCheck = new Runnable() {
        @Override
        public void run() {
            if(timer != null) {
                timer.cancel();
            }
            timer = new Timer(true);
            checkTask = new TimerTask() {
                @Override
                public void run() {
                    checkActivity();
                }
            };
            timer.schedule(checkTask, 20000, 20000);
        }
    };

    /**
     * Every action in the filter registered in onCreate, including the active and not-active ones,
     * leads to a full reloadConfig.
     */
    private final BroadcastReceiver configReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            SmsTalkSettings.logInfo("SMS Talk StatusService", "Received broadcast: " + intent.getAction());
            reloadConfig();
        }
    };

    private final BroadcastReceiver headsetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            SmsTalkSettings.logInfo("SMS Talk StatusService", "Received broadcast: "+action);
            if(!action.equals(Intent.ACTION_HEADSET_PLUG)) {
                return;
            }

            checkActivity();
        }
    };

    private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            SmsTalkSettings.logInfo("SMS Talk StatusService", "Received broadcast: "+action);
            // registerReceivers adds ACTION_STATE_CHANGED and the ACL connect and disconnect actions.
            if(!action.equals(BluetoothDevice.ACTION_ACL_CONNECTED) &&
                    !action.equals(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED) &&
                    !action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED) &&
                    !action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                return;
            }

            if(action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // Intermediate states such as turning on or off, and a missing extra (which
                // defaults to ERROR), are ignored. Only the settled ON and OFF states trigger a
                // recheck.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                if(state != BluetoothAdapter.STATE_ON && state != BluetoothAdapter.STATE_OFF) {
                    SmsTalkSettings.logInfo("SMS Talk StatusService", "We're only interested in state ON/OFF");
                    return;
                }
            }

            SmsTalkSettings.logInfo("SMS Talk StatusService", "Bluetooth changes, rechecking in 4 seconds.");

            // The check runs 4 seconds after the event, on a Handler bound to the thread that
            // delivered the broadcast. The checker therefore reads the Bluetooth state after the
            // change rather than during it.
            Runnable recheck = new Runnable() {
                @Override
                public void run() {
                    checkActivity();
                }
            };
            Handler btHandler = new Handler();
            btHandler.postDelayed(recheck, 4000);
        }
    };

    private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            SmsTalkSettings.logInfo("SMS Talk StatusService", "Received broadcast: "+action);
            // Polling stops while the screen is off. Setting timer to null keeps the later null
            // checks from cancelling it a second time.
            if(action.equals(Intent.ACTION_SCREEN_OFF)) {
                SmsTalkSettings.logInfo("SMS Talk StatusService", "Cancelling timer, as screen is off now");
                if (timer != null) {
                    timer.cancel();
                }
                timer = null;
            }
            // Polling resumes only if the last isTimerRequired call found a timer needed. The
            // immediate check covers the time the screen was off, before the new timer first fires
            // 20 seconds later.
            if(action.equals(Intent.ACTION_SCREEN_ON) && timerRequired) {
                SmsTalkSettings.logInfo("SMS Talk StatusService", "Scheduling checks as screen is on again.");
                checkActivity();
                handler.post(scheduleCheck);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        SmsTalkSettings.logInfo("SMS Talk StatusService", "Created service");
        // Without the required permissions the app settings screen is opened and the service stops
        // before the config receiver is registered. The unregister calls in shutdown then hit the
        // caught IllegalArgumentException.
        if(!PermissionUtils.hasRequiredPermissions(this)) {
            SmsTalkSettings.logInfo("SMS Talk StatusService", "Not all permissions are granted, showing notification and shutting down");
            UiUtils.openAppSettings(this, false);
            shutdown();
        } else {
            // This timer and task are not scheduled here. scheduleCheck replaces them once
            // reloadConfig finds that polling is needed.
            timer = new Timer(true);
            monitor = new ActiveChecker(this);
            checkTask = new TimerTask() {
                @Override
                public void run() {
                    checkActivity();
                }
            };
            // The config receiver stays registered for the service's lifetime, unlike the other
            // receivers, which registerReceivers swaps on each reload.
            IntentFilter configFilter = new IntentFilter();
            configFilter.addAction("de.caltalin.smstalkdemo.RELOADCONFIG");
            configFilter.addAction("de.caltalin.smstalkdemo.ISACTIVE");
            configFilter.addAction("de.caltalin.smstalkdemo.ISNOTACTIVE");
            registerReceiver(configReceiver, configFilter);
        }
    }

    private void reloadConfig() {
        SmsTalkSettings.logInfo("SMS Talk StatusService", "Reloading configuration");

        // Polling stops first, so if the new settings need no timer, no old task keeps firing.
        if(timer != null) {
            timer.cancel();
        }

        // monitor is null here if onCreate skipped its setup; in that case a checker is built now.
        if(monitor == null) {
            monitor = new ActiveChecker(this);
        }
        monitor.reloadSettings();

        // With showStatusIcon off, shutdown() cancels the timer, removes all receivers and stops the
        // service.
        if(!monitor.getSettings().showStatusIcon) {
            SmsTalkSettings.logInfo("SMS Talk StatusService", "We're not needed anymore");
            shutdown();
            return;
        }

        // The immediate check updates the indicator right away instead of waiting 20 seconds for
        // the first timer run. isTimerRequired also refreshes timerRequired before the screen
        // receiver is registered.
        checkActivity();
        if(isTimerRequired()) {
            SmsTalkSettings.logInfo("SMS Talk StatusService", "Scheduling checks");
            handler.post(scheduleCheck);
        }

        registerReceivers();
    }

    private void registerReceivers() {
        //monitor may not be initialized
        if(monitor == null) {
            monitor = new ActiveChecker(this);
        }

        // first throw old ones out
        unregisterReceivers();

        // The screen receiver is registered only when polling is needed, because it only pauses
        // and resumes the timer.
        if(isTimerRequired()) {
            SmsTalkSettings.logInfo("SMS Talk StatusService", "Registering receiver screen");
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            registerReceiver(screenReceiver, filter);
        }

        if(monitor.getSettings().toggles.headset) {
            SmsTalkSettings.logInfo("SMS Talk StatusService", "Registering receiver headphone");

            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_HEADSET_PLUG);
            registerReceiver(headsetReceiver, filter);
        }

        if(monitor.getSettings().toggles.bluetooth) {
            SmsTalkSettings.logInfo("SMS Talk StatusService", "Registering receiver BT");
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
            filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            registerReceiver(bluetoothReceiver, filter);
        }
    }

    private void unregisterReceivers() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered. Catching it lets this run whatever the current registrations are, including
        // on the first reload.
        try {
            SmsTalkSettings.logInfo("SMS Talk StatusService", "Unregistering receiver screen");
            unregisterReceiver(screenReceiver);
        } catch(IllegalArgumentException ignored) {}

        try {
            SmsTalkSettings.logInfo("SMS Talk StatusService", "Unregistering receiver headset");
            unregisterReceiver(headsetReceiver);
        } catch(IllegalArgumentException ignored) {}

        try {
            SmsTalkSettings.logInfo("SMS Talk StatusService", "Unregistering receiver BT");
            unregisterReceiver(bluetoothReceiver);
        } catch(IllegalArgumentException ignored) {}
    }

    /**
     * Also runs from onDestroy after stopSelf, so every step must tolerate a second call.
     * Timer.cancel may be repeated, and unregistering a receiver that is already gone is caught.
     */
    private void shutdown() {
        if(timer != null) {
            timer.cancel();
        }
        SmsTalkSettings.logInfo("SMS Talk StatusService", "Stopping service");
        UiUtils.cancelStatusBarNotification(this);

        try {
            SmsTalkSettings.logInfo("SMS Talk StatusService", "Unregistering receiver config");
            unregisterReceiver(configReceiver);
        } catch(IllegalArgumentException ignored) {}

        unregisterReceivers();
        stopSelf();
    }

    /**
     * Polling is needed only for car mode or navigation, which have no broadcast receiver here;
     * headset and Bluetooth changes arrive as broadcasts. Besides returning the result, the method
     * stores it in timerRequired.
     */
    private boolean isTimerRequired() {
        boolean needed = monitor.getSettings().toggles.carMode || monitor.getSettings().toggles.navigation;
        SmsTalkSettings.logInfo("SMS Talk StatusService", "Is a timer required: "+needed);
        timerRequired=needed;
        return needed;
    }

    /**
     * Synchronized because the timer thread and the main-thread receivers both call it and both
     * read and write notificationShown. Headset and navigation modes announce the change with a
     * toast, and the activation toast may play the status sound. Other modes use a status bar
     * notification. On deactivation the mode is read after the new checkActive, so the kind of
     * indicator cleared follows the current mode, not the mode that showed it.
     */
    private synchronized void checkActivity() {
        SmsTalkSettings.logWarning("SMS Talk StatusService", "Checking for activity...");
        monitor.checkActive();
        if(monitor.isActive()) {
            if(!notificationShown) {
                ActiveChecker.ActiveMode mode = monitor.getMode();
                if(mode.equals(ActiveChecker.ActiveMode.HEADSET) || mode.equals(ActiveChecker.ActiveMode.NAVIGATION)) {
                    UiUtils.showStatusToast(this, true, monitor.getSettings().statusSound, true);
                } else {
                    UiUtils.showStatusBarNotification(this);
                }
                notificationShown=true;
            }

        } else {
            if(notificationShown) {
                ActiveChecker.ActiveMode mode = monitor.getMode();
                if(mode.equals(ActiveChecker.ActiveMode.HEADSET) || mode.equals(ActiveChecker.ActiveMode.NAVIGATION)) {
                    UiUtils.showStatusToast(this, false, false, true);
                } else {
                    UiUtils.cancelStatusBarNotification(this);
                }
                notificationShown = false;
            }
        }
    }

    @Override
    public void onDestroy() {
        shutdown();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // Without the permissions onCreate has already shut the service down.
        if(!PermissionUtils.hasRequiredPermissions(this)) {
            return START_NOT_STICKY;
        }
        // START_STICKY asks the system to recreate the service after it is killed; that runs
        // onCreate and this method again.
        reloadConfig();
        SmsTalkSettings.logInfo("SMS Talk StatusService", "Received start command");
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
