/*
 * Runs a request-and-reply exchange with a separately installed service package over Android
 * Messengers. Each public start method first checks that this app and the remote package both hold
 * the matching receive permission, binds to the online or offline package, and then polls every
 * 250 ms until onServiceConnected supplies a messenger. It then sends a request code with a
 * ReplyHandler as replyTo. Replies dismiss the progress dialogs, unbind and report a Result
 * through the Callback, except the not-installed reply, which sends an install request over the
 * same binding. retryCount, bound, serviceMessenger and startExtras are shared by every request,
 * so overlapping requests on one instance would interfere.
 */
package de.caltalin.smstalk.libs;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import de.caltalin.smstalk.libs.util.PackageUtils;
import de.caltalin.smstalk.libs.util.UiUtils;
import de.caltalin.smstalkdemo.R;

public class VcCommunication {

    /**
     * Receives each Result; ReplyHandler unbinds before calling it, so the callback can start
     * another request on this instance.
     */
    private Callback callback;
    private Context context;
    /**
     * Null until onServiceConnected runs, and null again after release or a disconnect; the wait
     * methods poll it to decide when they may send.
     */
    private Messenger serviceMessenger = null;

    /**
     * ReplyHandler maps reply codes to these: 0 Installed, 2 FinishedInstall, 3 InstallFailed, 9
     * UpgradeNeeded, 7 RecResult_Yes, 8 RecResult_No, 6 ActivityFinished and 5 IllegalArguments,
     * while 1 continues with an install. CommunicationFailed comes only from local failures.
     */
    public enum Result {
        Installed, FinishedInstall, InstallFailed, CommunicationFailed, UpgradeNeeded, RecResult_Yes, RecResult_No, ActivityFinished, IllegalArguments;
    }

    /**
     * Counts polls since the last start call; each start method resets it after a successful
     * bindService.
     */
    private int retryCount = 0;
    /**
     * Bound to the Looper of the thread that builds this object, so the retry tasks run on that
     * thread, which must therefore have a Looper.
     */
    private final Handler handler = new Handler();
    /**
     * Sent as the data bundle of code 0 by sendStartActivity; only startRecActivity sets it.
     */
    private Bundle startExtras = null;
    /**
     * True from bindService until releaseService; it guards unbindService and tells
     * onServiceDisconnected whether a drop was unexpected.
     */
    private boolean bound = false;
    /**
     * checkingDialog covers the first request of startFsg; installingDialog covers the install
     * step that follows a not-installed reply.
     */
    private final ProgressDialog checkingDialog, installingDialog;

    public interface Callback {
        public void onResult(Result result);
    }

    /**
     * Both dialogs are built here once, so later steps only show or dismiss them.
     */
    public VcCommunication(Context context, Callback callback) {
        SmsTalkSettings.logInfo("SMS Talk VCInstaller", "VcCommunication init");
        this.callback = callback;
        this.context = context;
        checkingDialog = UiUtils.createProgressDialog(this.context, this.context.getString(R.string.pd_checking));
        installingDialog = UiUtils.createProgressDialog(this.context, this.context.getString(R.string.pd_installing));
    }

    public void startFsg() {
        SmsTalkSettings.logInfo("SMS Talk VCInstaller", "Starting FSG");
        // Shown before binding; if the permission check fails, the releaseService inside
        // bindService dismisses it again.
        checkingDialog.show();
        // startFsg and startRec always bind the offline package; only startRecActivity lets the
        // caller choose.
        if(!bindService(true))
            return;

        retryCount = 0;
        // The messenger arrives later through serviceConnection, so this normally starts the
        // polling loop instead of sending right away.
        waitForServiceToInstall();
    }

    public void startRec() {
        SmsTalkSettings.logInfo("SMS Talk VCInstaller", "Starting Rec");
        if(!bindService(true))
            return;

        retryCount = 0;
        waitForServiceToStartRec();
    }

    public void startRecActivity(boolean offline, Bundle extras) {
        SmsTalkSettings.logInfo("SMS Talk VCInstaller", "Starting Rec Activity");
        if(!bindService(offline))
            return;

        retryCount = 0;
        // Stored before polling because sendStartActivity reads it only when the connection
        // finally appears.
        this.startExtras = extras;
        waitForServiceToStartActivity();
    }

    /**
     * On missing permissions it reports CommunicationFailed and returns false; otherwise it only
     * requests the binding and leaves the messenger to serviceConnection. A package that cannot be
     * bound surfaces as the polling timeout, because the result of context.bindService is not
     * inspected.
     */
    private boolean bindService(boolean offline) {
        SmsTalkSettings.logInfo("SMS Talk VCInstaller", "Binding service");
        if(!checkPermissions(offline)) {
            callback.onResult(Result.CommunicationFailed);
            // bound is still false here, so this only dismisses a dialog that startFsg may have
            // shown.
            releaseService();
            return false;
        }

        Intent intent = new Intent();
        // Action plus explicit package restrict the intent to the chosen remote app.
        if(offline) {
            intent.setAction("de.caltalin.smstalkvc_offline.BINDSERVICE");
            intent.setPackage("de.caltalin.smstalkvc_offline");
        }
        else {
            intent.setAction("de.caltalin.smstalkvc_online.BINDSERVICE");
            intent.setPackage("de.caltalin.smstalkvc_online");
        }
        context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        // Set before any connection exists, so releaseService also unbinds a binding that is still
        // pending.
        bound = true;
        return true;
    }

    /**
     * Both this app's package and the remote package must hold the same receive permission, and
     * either one missing gives false; offline selects the offline names, otherwise the online ones
     * are used.
     */
    private boolean checkPermissions(boolean offline) {
        String localPackage = context.getPackageName();
        String remotePackage = "de.caltalin.smstalkvc_online";
        String permissionName = "de.caltalin.smstalkvc_online.PERMISSION.RECEIVE";

        if(offline) {
            remotePackage = "de.caltalin.smstalkvc_offline";
            permissionName = "de.caltalin.smstalkvc_offline.PERMISSION.RECEIVE";
        }
        if(!PackageUtils.hasPermission(context, localPackage, permissionName)) {
            return false;
        }
        return PackageUtils.hasPermission(context, remotePackage, permissionName);
    }

    /**
     * Unbinds once bindService has run, connected or not yet. Clearing bound and the messenger
     * makes a second release a no-op, silences onServiceDisconnected and lets a later request
     * bind again.
     */
    public void releaseService() {
        SmsTalkSettings.logInfo("SMS Talk VCInstaller", "releasing Service");
        if(bound) {
            context.unbindService(serviceConnection);
            bound = false;
            serviceMessenger = null;
        }
        if(checkingDialog.isShowing())
            checkingDialog.dismiss();
        if(installingDialog.isShowing())
            installingDialog.dismiss();
    }

    /**
     * Each call bumps retryCount and re-posts itself after 250 ms while the count stays below 9.
     * Calls 1 to 8 post and call 9 fails, giving eight waits of 250 ms, 2000 ms in all. As soon as
     * the messenger is set, the request is sent instead.
     */
    private void waitForServiceToInstall() {
        if(serviceMessenger == null) {
            retryCount++;
            if(retryCount < 9) { // Wait 2 Secs max for checking
                handler.postDelayed(checkRetryTask, 250L);
            } else {
                SmsTalkSettings.logInfo("SMS Talk VCInstaller", "Could not check FSG");
                callback.onResult(Result.CommunicationFailed);
                releaseService();
            }
        } else {
            sendAskInstall();
        }
    }

    /**
     * Sends code 2 with a fresh ReplyHandler as replyTo, so the answer is handled on this thread;
     * a RemoteException reports CommunicationFailed and unbinds.
     */
    private void sendAskInstall() {
        SmsTalkSettings.logInfo("SMS Talk VCInstaller", "Asking for install");
        Message msg = Message.obtain(null, 2);
        msg.replyTo = new Messenger(new ReplyHandler());
        try {
            serviceMessenger.send(msg);
        } catch (RemoteException e) {
            callback.onResult(Result.CommunicationFailed);
            releaseService();
            e.printStackTrace();
        }
    }

    /**
     * Same polling schedule as waitForServiceToInstall, ending in sendStartActivity or
     * CommunicationFailed.
     */
    private void waitForServiceToStartActivity() {
        if(serviceMessenger == null) {
            retryCount++;
            if(retryCount < 9) { // Wait 2 Secs max for checking
                handler.postDelayed(startActivityRetryTask, 250L);
            } else {
                SmsTalkSettings.logInfo("SMS Talk VCInstaller", "Could not start activity");
                callback.onResult(Result.CommunicationFailed);
                releaseService();
            }
        } else {
            sendStartActivity();
        }
    }

    private void sendStartActivity() {
        SmsTalkSettings.logInfo("SMS Talk VCInstaller", "Activity started");
        // Code 0 is the only request that carries data, the startExtras bundle.
        Message msg = Message.obtain(null, 0);
        msg.setData(startExtras);
        msg.replyTo = new Messenger(new ReplyHandler());
        try {
            serviceMessenger.send(msg);
        } catch (RemoteException e) {
            callback.onResult(Result.CommunicationFailed);
            releaseService();
            e.printStackTrace();
        }
    }

    /**
     * Same polling schedule again, ending in sendStartRec or CommunicationFailed.
     */
    private void waitForServiceToStartRec() {
        if(serviceMessenger == null) {
            retryCount++;
            if(retryCount < 9) { // Wait 2 Secs max for checking
                handler.postDelayed(startRecRetryTask, 250L);
            } else {
                SmsTalkSettings.logInfo("SMS Talk VCInstaller", "Could not start rec");
                callback.onResult(Result.CommunicationFailed);
                releaseService();
            }
        } else {
            sendStartRec();
        }
    }

    private void sendStartRec() {
        SmsTalkSettings.logInfo("SMS Talk VCInstaller", "Starting rec");
        Message msg = Message.obtain(null, 1);
        msg.replyTo = new Messenger(new ReplyHandler());
        try {
            serviceMessenger.send(msg);
        } catch (RemoteException e) {
            callback.onResult(Result.CommunicationFailed);
            releaseService();
            e.printStackTrace();
        }
    }

    /**
     * Called from ReplyHandler after a not-installed reply, over the binding that is still open;
     * it sends code 3 with the same error handling as the other send methods.
     */
    private void sendInstallAfterCheck() {
        Message msg = Message.obtain(null, 3);
        msg.replyTo = new Messenger(new ReplyHandler());
        try {
            serviceMessenger.send(msg);
        } catch (RemoteException e) {
            callback.onResult(Result.CommunicationFailed);
            releaseService();
            e.printStackTrace();
        }
    }

    /**
     * Each final reply dismisses its dialog and unbinds before calling back, so the callback may
     * bind again; unknown codes fall through to the default Handler and leave the binding open.
     */
    private class ReplyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case 0:
                    SmsTalkSettings.logInfo("SMS Talk VCInstaller", "MSG_RESULT_IS_INSTALLED");
                    checkingDialog.dismiss();
                    releaseService();
                    callback.onResult(Result.Installed);
                    break;
                case 1:
                    SmsTalkSettings.logInfo("SMS Talk VCInstaller", "MSG_RESULT_IS_NOT_INSTALLED");
                    checkingDialog.dismiss();
                    installingDialog.show();
                    // No release here: the install request reuses the current binding, and its
                    // answer is handled by the cases that dismiss installingDialog.
                    sendInstallAfterCheck();
                    break;
                case 2:
                    SmsTalkSettings.logInfo("SMS Talk VCInstaller", "MSG_RESULT_INSTALL_SUCC");
                    installingDialog.dismiss();
                    releaseService();
                    callback.onResult(Result.FinishedInstall);
                    break;
                case 3:
                    SmsTalkSettings.logInfo("SMS Talk VCInstaller", "MSG_RESULT_INSTALL_FAIL");
                    installingDialog.dismiss();
                    releaseService();
                    callback.onResult(Result.InstallFailed);
                    break;
                case 9:
                    SmsTalkSettings.logInfo("SMS Talk VCInstaller", "MSG_RESULT_OLD_VERSION");
                    installingDialog.dismiss();
                    releaseService();
                    callback.onResult(Result.UpgradeNeeded);
                    break;
                case 7:
                    SmsTalkSettings.logInfo("SMS Talk VCInstaller", "MSG_REC_RESULT_YES");
                    releaseService();
                    callback.onResult(Result.RecResult_Yes);
                    break;
                case 8:
                    SmsTalkSettings.logInfo("SMS Talk VCInstaller", "MSG_REC_RESULT_NO");
                    releaseService();
                    callback.onResult(Result.RecResult_No);
                    break;
                case 6:
                    SmsTalkSettings.logInfo("SMS Talk VCInstaller", "MSG_RESULT_ACTIVITY_FINISHED");
                    releaseService();
                    callback.onResult(Result.ActivityFinished);
                    break;
                case 5:
                    SmsTalkSettings.logInfo("SMS Talk VCInstaller", "MSG_RESULT_ILLEGAL_ARGUMENTS");
                    releaseService();
                    callback.onResult(Result.IllegalArguments);
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

    /**
     * Only stores or clears the messenger and sends nothing itself; the polling methods pick up
     * the messenger on their next tick.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            SmsTalkSettings.logInfo("SMS Talk VCInstaller", "Service connected");
            serviceMessenger = new Messenger(binder);
        }
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            SmsTalkSettings.logInfo("SMS Talk VCInstaller", "Service disconnected");
            serviceMessenger = null;
            // After releaseService bound is false, so only an unexpected drop reports
            // CommunicationFailed.
            if(bound)
                callback.onResult(Result.CommunicationFailed);
        }
    };

    /**
     * Each retry task re-enters its wait method, which decides whether to post it again.
     */
    private Runnable checkRetryTask = new Runnable() {
        @Override
        public void run() {
            waitForServiceToInstall();
        }
    };

    private Runnable startActivityRetryTask = new Runnable() {
        @Override
        public void run() {
            waitForServiceToStartActivity();
        }
    };

    private Runnable startRecRetryTask = new Runnable() {
        @Override
        public void run() {
            waitForServiceToStartRec();
        }
    };
}
