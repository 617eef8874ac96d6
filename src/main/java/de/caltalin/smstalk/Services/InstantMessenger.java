/*
 * Accessibility service that reads notification events from a fixed set of messenger packages and
 * passes each usable one to NotificationProcessor. onServiceConnected subscribes to notification
 * state changes for those packages once; connected blocks repeats until onInterrupt clears it.
 * onAccessibilityEvent pulls the Notification, its first text entry, the package name, a content
 * view and the content intent, works out whether the notification sounds or vibrates, and drops
 * the event when any of these is missing.
 */
package de.caltalin.smstalk.Services;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Notification;
import android.app.PendingIntent;
import android.os.Build;
import android.view.accessibility.AccessibilityEvent;
import android.widget.RemoteViews;

import de.caltalin.smstalk.libs.NotificationProcessor;

import java.util.List;

import static de.caltalin.smstalk.libs.SmsTalkSettings.logInfo;

public class InstantMessenger extends AccessibilityService {

    private boolean connected = false;

    @Override
    public void onAccessibilityEvent(AccessibilityEvent theEvent) {
        logInfo("SMS Talk InstantMessenger PreJB", "Aaaaand we pass that event!");

        String messenger = null;

        RemoteViews contentView = null;

        PendingIntent intent = null;

        boolean withSound = false;
        boolean withVibration = false;

        Notification data;
        String messageBody;

        // Parse Notification
        try {
            data = (Notification) theEvent.getParcelableData();

            withSound = (data.sound != null);
            // Vibration counts when the default vibrate bit is set, or when a custom pattern's
            // second entry, its first on-duration, exceeds 20 ms. For example, {0, 300} counts,
            // {0, 10} does not, and a one-entry pattern never counts.
            withVibration = (((data.defaults & Notification.DEFAULT_VIBRATE) == Notification.DEFAULT_VIBRATE) || (data.vibrate != null &&
                                                                                                                  data.vibrate.length > 1 && data.vibrate[1] > 20));

            messenger = theEvent.getPackageName().toString();
            List<CharSequence> notificationList = theEvent.getText();

            // An event without text has no message body, so it is skipped.
            if (notificationList.size() < 1) {
                logInfo("SMS Talk InstantMessenger PreJB", "NotficationList Size < 1");
                return;
            }

            messageBody = String.valueOf(notificationList.get(0));

            // From Jelly Bean on, the expanded view is used instead of the normal one; if it is
            // null, the event is dropped below.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                contentView = data.bigContentView;
            } else {
                contentView = data.contentView;
            }

            intent = data.contentIntent;

        } catch (NullPointerException e) {
            e.printStackTrace();
            return;
        }

        if (messageBody == null || messenger == null ||
            contentView == null || intent == null)
            return;

        // Only the constructor call is made; the new processor is not stored.
        new NotificationProcessor(InstantMessenger.this, messenger,
                messageBody, contentView, intent, withSound, withVibration);
    }

    @Override
    protected void onServiceConnected() {
        if (connected)
            return;

        logInfo("SMS Talk InstantMessenger PreJB", "Ha, we are connected!");

        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        info.eventTypes = AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED;
        info.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;
        // Only events from these package names reach onAccessibilityEvent.
        info.packageNames = new String[]{"com.whatsapp", "com.kakao.talk", "com.google.android.gsf",
                                         "com.google.android.talk", "com.facebook.orca",
                                         "com.google.android.apps.googlevoice",
                                         "ch.threema.app", "org.telegram.messenger",
                                         "org.telegram.android", "org.telegram.android.beta"};

        setServiceInfo(info);

        connected = true;
    }

    @Override
    public void onInterrupt() {
        connected = false;
        logInfo("SMS Talk InstantMessenger PreJB", "There it goes...");
    }
}
