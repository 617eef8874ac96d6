/*
 * Receives each posted notification and, unless it is ongoing, passes its sound and vibrate flags,
 * ticker text and content to NotificationProcessor. The content depends on API level: the extras
 * from 19 on, the big content view on 16 to 18, and the content view below 16. The three version
 * checks cover disjoint ranges, so exactly one constructor runs for each notification that gets
 * that far. A NullPointerException anywhere drops the notification silently, and removals are
 * ignored.
 */
package de.caltalin.smstalk.Services;

import android.annotation.TargetApi;
import android.app.Notification;
import android.os.Build;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import de.caltalin.smstalk.libs.NotificationProcessor;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class NotificationListener extends NotificationListenerService {
	
	private final String logTag = "SMS Talk NotiListener";

	
    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
	
	@Override
	public void onNotificationPosted(final StatusBarNotification notification) {
        try {
		// Ongoing notifications are skipped
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 || !notification.isOngoing()) {
			final Notification caughtNotification = notification.getNotification();
			final boolean sound = (caughtNotification.sound != null);
			// Same vibrate rule as the accessibility path: the DEFAULT_VIBRATE bit, or a pattern
			// whose second entry is above 20 ms.
			boolean vibrate = ((caughtNotification.defaults & Notification.DEFAULT_VIBRATE) == Notification.DEFAULT_VIBRATE);
			
			
			// Make sure that everything is OK with vibrate
			if(!vibrate && caughtNotification.vibrate != null && caughtNotification.vibrate.length > 1 &&
					caughtNotification.vibrate[1] > 20) {
				vibrate = true;
			}
			
			String ticker;
			
			// Below API 19 a notification without ticker text is ignored
			if(caughtNotification.tickerText == null && !(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)) { 
				return; 
			} else if(caughtNotification.tickerText != null) {
				ticker = caughtNotification.tickerText.toString();
			} else {
				// From API 19 a missing ticker is passed on as null, because the extras can still
				// supply the text.
				ticker = null;
			}

            // Only this branch passes the StatusBarNotification itself as the last argument.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // Android 4.4.x or above , we use the extras from notification
                new NotificationProcessor(this, notification.getPackageName(), ticker, caughtNotification.extras,
                        caughtNotification.contentIntent, sound, vibrate, notification);
            }
			// API 16 to 18 rely on the expanded view, which is null when the app set none.
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				// Android 4.1.x - 4.3.x
				new NotificationProcessor(this, notification.getPackageName(), ticker, caughtNotification.bigContentView,
                        caughtNotification.contentIntent, sound, vibrate);
			}
			
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				// Below Android 4.1
				new NotificationProcessor(this, notification.getPackageName(), ticker, caughtNotification.contentView, 
						caughtNotification.contentIntent, sound, vibrate);
			}

        }
        } catch (NullPointerException e) {
            // Notifications we cannot read are ignored
            return;
        }
	}

	@Override
	public void onNotificationRemoved(StatusBarNotification sbn) {
		// Nothing to do here
	}
}
