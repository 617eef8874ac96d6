/*
 * Listens as an accessibility service for notification-state changes from a fixed set of app
 * packages and passes what each notification carries to NotificationProcessor. onServiceConnected
 * sets that event filter once, guarded by the connected flag, which onInterrupt clears so that a
 * later connection sets it again. onAccessibilityEvent reads the sound and vibrate flags, the
 * first event text as title, a remote view, the content intent and the extras from the
 * Notification parcelled into the event. It then picks the extras-based or the view-based
 * processor constructor by API level. Work starts in that constructor, and the object is not kept.
 */
package de.caltalin.smstalk.Services;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.os.Build;
import android.os.Bundle;
import android.view.accessibility.AccessibilityEvent;
import android.widget.RemoteViews;

import de.caltalin.smstalk.libs.NotificationProcessor;
import de.caltalin.smstalk.libs.SmsTalkSettings;

import java.util.List;

public class InstantMessengerJb extends AccessibilityService {

    private boolean connected = false;

    @Override
    @SuppressLint("NewApi")
    public void onAccessibilityEvent(AccessibilityEvent event) {
        SmsTalkSettings.logInfo("SMS Talk InstantMessenger JB", "Aaaaand we pass that event!");

        boolean sound;
        boolean vibrate;
        String packageName;
        String title;
        RemoteViews view;
        PendingIntent pending;
        Bundle extras;
        try {
            Notification notification = ((Notification) event.getParcelableData());
            sound = (notification.sound != null);
            // Vibrate counts as on when the DEFAULT_VIBRATE bit is set in defaults, for example
            // defaults == DEFAULT_ALL.
            vibrate = ((notification.defaults & Notification.DEFAULT_VIBRATE) == Notification.DEFAULT_VIBRATE);

            // Otherwise a custom pattern counts when its second entry, the first vibration-on time
            // in milliseconds, is above 20; {0, 300} counts, {0, 10} does not.
            if (!vibrate && notification.vibrate != null && notification.vibrate.length > 1 &&
                    notification.vibrate[1] > 20) {
                vibrate = true;
            }

            packageName = event.getPackageName().toString();
            List<CharSequence> notificationList = event.getText();

            // An event without text has no title, so it is logged and dropped.
            if (notificationList.size() < 1) {
                SmsTalkSettings.logInfo("SMS Talk InstantMessenger JB", "NotficationList Size < 1");
                return;
            }

            title = String.valueOf(notificationList.get(0));
            // From API 16 the expanded view is used. If the app set none, view stays null and the
            // check below drops the event below API 19.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                view = notification.bigContentView;
            } else {
                view = notification.contentView;
            }
            pending = notification.contentIntent;
            extras = notification.extras;

        } catch (NullPointerException e) {
            // A null anywhere in the block (no parcelled notification, no package name, no text
            // list) ends handling here, and nothing is processed.
            e.printStackTrace();
            return;
        }

        // From API 19 the processor reads the extras, so the views are not needed there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && title != null && packageName != null) {
            // The last argument is null here; NotificationListener passes its
            // StatusBarNotification in that position, and an accessibility event has none.
            new NotificationProcessor(this, packageName, title, extras, pending, sound, vibrate, null);
        } else if (title != null && packageName != null && view != null && pending != null) {
            // Below API 19 a view and a content intent are both required, and the constructor
            // without the trailing argument is used.
            new NotificationProcessor(this, packageName, title, view, pending, sound, vibrate);
        }
    }

    @Override
    protected void onServiceConnected() {
        // Repeated connection callbacks skip setting the service info until onInterrupt has reset
        // the flag.
        if (connected) {
            return;
        }
        SmsTalkSettings.logInfo("SMS Talk InstantMessenger JB", "Ha, we are connected!");
        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
		// Only these events, and only from the listed packages, reach onAccessibilityEvent.
		info.eventTypes = AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED;
        info.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;
		info.packageNames = new String[]{"com.whatsapp", "com.kakao.talk", "com.google.android.gsf", "com.google.android.talk", "com.facebook.orca",
			"com.google.android.apps.googlevoice","ch.threema.app", "org.telegram.messenger", "org.telegram.android", "org.telegram.android.beta"};
        setServiceInfo(info);
        connected = true;
    }

	@Override
	public void onInterrupt() {
        // Clearing the flag lets the next onServiceConnected apply the service info again.
        connected = false;
        SmsTalkSettings.logInfo("SMS Talk InstantMessenger JB", "There it goes...");
    }
}
