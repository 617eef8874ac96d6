/*
 * Turns a mail app's new-mail broadcast into a start of K9IService, but only when the
 * readout_email flag is on and ActiveChecker reports the app active. The package name cut from the
 * action picks the matching K9IService.MailApp entry and also prefixes the names of the extras
 * read from the broadcast. The service receives the sender, subject, mail URI, app name, current
 * notification volume, and the language, ask and recheck settings.
 */
package de.caltalin.smstalk.Receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import de.caltalin.smstalk.Services.K9IService;
import de.caltalin.smstalk.libs.ActiveChecker;
import de.caltalin.smstalk.libs.SmsTalkSettings;
import de.caltalin.smstalk.libs.util.AudioUtils;

/**
 * Takes the new-mail broadcast of K-9 or Kaiten (readout_email) while the app is active and hands
 * the mail to K9IService. Each mail app prefixes its action and extras with its package name.
 */
public class MailReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ActiveChecker checker = new ActiveChecker(context);
        SmsTalkSettings settings = checker.getSettings();
        if (!settings.featureFlags.readEmail) {
            return;
        }
        // The flag test comes first, so checkActive is skipped when mail reading is off.
        checker.checkActive();
        if (!checker.isActive()) {
            return;
        }

        // Example: action "a.b.intent.action.EMAIL_RECEIVED" gives "a.b", and the sender is then
        // read from extra "a.b.intent.extra.FROM"; an action that matches no MailApp starts
        // nothing.
        String app = intent.getAction().replace(".intent.action.EMAIL_RECEIVED", "");
        for (K9IService.MailApp mailApp : K9IService.MailApp.values()) {
            if (mailApp.packageName.equals(app)) {
                Intent mail = new Intent(context, K9IService.class);
                mail.putExtra("from", intent.getStringExtra(app + ".intent.extra.FROM"));
                mail.putExtra("subj", intent.getStringExtra(app + ".intent.extra.SUBJECT"));
                mail.putExtra("uri", intent.getDataString());
                mail.putExtra("emailtype", mailApp.name());
                mail.putExtra("lastvol", AudioUtils.getStreamVolume(AudioManager.STREAM_NOTIFICATION, context));
                mail.putExtra("ask_mode", settings.askMode);
                mail.putExtra("detectlang", settings.localeSettings.enabled);
                mail.putExtra("defaultLang", settings.localeSettings.ttsLanguage);
                mail.putExtra("recheck", settings.recheckActive);
                context.startService(mail);
            }
        }
    }
}
