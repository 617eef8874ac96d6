/*
 * Reads an incoming SMS aloud through TTSQueue when readout_sms is on and ActiveChecker reports
 * the app active, once BlacklistActivity.isAllowed has passed the sender name and the text. The
 * queued bundle is built by TtsPlayer.MessageBundleBuilder with the ask mode, current notification
 * volume and language settings. After queueing, MarkAsRead may be started, and ReplySender decides
 * whether to send an automatic answer.
 */
package de.caltalin.smstalk.Receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.telephony.SmsMessage;

import de.caltalin.smstalk.Activities.BlacklistActivity;
import de.caltalin.smstalk.Services.MarkAsRead;
import de.caltalin.smstalk.Services.TTSQueue;
import de.caltalin.smstalk.libs.ActiveChecker;
import de.caltalin.smstalk.libs.ReplySender;
import de.caltalin.smstalk.libs.SmsTalkSettings;
import de.caltalin.smstalk.libs.TtsPlayer;
import de.caltalin.smstalk.libs.util.AudioUtils;
import de.caltalin.smstalk.libs.util.ContactUtils;

/**
 * Takes an incoming SMS (readout_sms) while the app is active: queues it for reading, has it
 * marked read (mark_read) and answers it when the auto reply covers SMS.
 */
public class SmsReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ActiveChecker checker = new ActiveChecker(context);
        SmsTalkSettings settings = checker.getSettings();
        if (!settings.featureFlags.readSms) {
            return;
        }
        checker.checkActive();
        if (!checker.isActive()) {
            return;
        }

        // A long SMS arrives in several parts from the same sender.
        String number = null;
        String body = "";
        // Parts are joined in PDU order and the number comes from the last part; with no parts the
        // number stays null and the body stays empty.
        for (Object pdu : (Object[]) intent.getExtras().get("pdus")) {
            SmsMessage part = SmsMessage.createFromPdu((byte[]) pdu);
            number = part.getOriginatingAddress();
            body += part.getMessageBody();
        }
        // The filter is matched against the contact name where one is found, and against the
        // number otherwise.
        String sender = ContactUtils.getDisplayNameOrNumber(number, context);
        if (!BlacklistActivity.isAllowed(context, sender, body, null)) {
            return;
        }
        SmsTalkSettings.logInfo("SMS Talk SmsReceiver", "SMS from " + number);

        TtsPlayer.MessageBundleBuilder builder = new TtsPlayer.MessageBundleBuilder(sender, body, TtsPlayer.MessageType.SMS);
        builder.setPhoneNumber(number);
        builder.setAskMode(settings.askMode);
        // The notification volume is captured now, at receipt, and travels with the message in the
        // bundle.
        builder.setLastVolume(AudioUtils.getStreamVolume(AudioManager.STREAM_NOTIFICATION, context));
        builder.setDefaultLanguage(settings.localeSettings.ttsLanguage);
        builder.setGuessLanguage(settings.localeSettings.enabled);
        builder.setRecheck(settings.recheckActive);
        context.startService(new Intent(context, TTSQueue.class).putExtras(builder.build()));

        if (settings.markRead) {
            // MarkAsRead gets both number and body so it can find this particular message, not
            // just any message from the sender.
            context.startService(new Intent(context, MarkAsRead.class).putExtra("number", number).putExtra("body", body));
        }

        // ReplySender is given the raw number rather than the display name, because the answer is
        // addressed to that number.
        ReplySender replySender = new ReplySender(number, settings, context);
        if (replySender.shouldReply()) {
            replySender.sendReply();
        }
        // stopTracker runs whether or not a reply went out.
        replySender.stopTracker();
    }
}
