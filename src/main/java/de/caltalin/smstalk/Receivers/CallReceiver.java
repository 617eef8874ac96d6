package de.caltalin.smstalk.Receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import de.caltalin.smstalk.Services.ReadOutCallerId;
import de.caltalin.smstalk.libs.ActiveChecker;

/**
 * Announces the caller of a ringing call (read_callerid) while the app is active, and stops the
 * announcement once the call is answered or ends.
 */
public class CallReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ActiveChecker checker = new ActiveChecker(context);
        if (!checker.getSettings().readCallerId) {
            return;
        }

        Intent reader = new Intent(context, ReadOutCallerId.class);
        if (TelephonyManager.EXTRA_STATE_RINGING.equals(intent.getStringExtra(TelephonyManager.EXTRA_STATE))) {
            // From Android 9 on, an app that may read the call log gets each ringing broadcast
            // twice, once without the number; that copy starts no reader.
            String number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
            if (number == null) {
                return;
            }
            checker.checkActive();
            if (!checker.isActive()) {
                return;
            }
            reader.putExtra("number", number);
        } else {
            reader.putExtra("stopme", true);
        }
        context.startService(reader);
    }
}
