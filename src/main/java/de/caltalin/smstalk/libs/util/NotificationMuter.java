/*
 * Temporarily silences the notification stream and restores it later. The constructor snapshots
 * the current notification volume before any change, then mutes to 0 and logs an analytics event
 * when muteOnStart is set. restoreVolume writes the snapshot back only if muting was done, so an
 * instance built with muteOnStart false never touches the volume.
 */
package de.caltalin.smstalk.libs.util;

import android.content.Context;
import android.media.AudioManager;

import com.analytics.session.AnalyticsSession;

@SuppressWarnings("deprecation")
public class NotificationMuter {
    private final Context context;
    private final boolean muteOnStart;
    private final AnalyticsSession logger;
    private final int savedVolume;

    public NotificationMuter(Context context, boolean muteOnStart, AnalyticsSession logger) {
        this.context = context;
        this.logger = logger;
        // Read before muting so the snapshot holds the user's level, not 0.
        savedVolume = AudioUtils.getStreamVolume(AudioManager.STREAM_NOTIFICATION, context);
        this.muteOnStart = muteOnStart;
        if (this.muteOnStart) {
            muteNotification();
        }
    }

    public int getSavedVolume() {
        return savedVolume;
    }

    public void restoreVolume() {
        if (muteOnStart) {
            AudioUtils.setStreamVolume(AudioManager.STREAM_NOTIFICATION, savedVolume, false, context);
        }
    }

    private void muteNotification() {
        AudioUtils.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 0, false, context);
        logger.tagEvent("SET: Disable Notification");
    }

}
