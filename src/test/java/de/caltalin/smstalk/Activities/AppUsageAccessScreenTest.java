/*
 * Robolectric tests for the usage-access reminder and the screen it opens. openFromReminder sets
 * slot 34 of store 0, denies usage-stats access through the shadow AppOpsManager, and lets UiUtils
 * post the reminder. It then opens AppUsageAccessScreen with the intent saved in that
 * notification's content PendingIntent. One test checks that the Settings button opens
 * usage-access settings and closes the screen. The other checks that "Don't show" closes the
 * screen and stops the reminder from being posted again.
 */
package de.caltalin.smstalk.Activities;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.caltalin.smstalk.libs.PreferenceStore;
import de.caltalin.smstalk.libs.SmsTalkSettings;
import de.caltalin.smstalk.libs.util.UiUtils;
import de.caltalin.smstalkdemo.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppUsageAccessScreenTest {

    /**
     * The notification id under which the reminder is looked up in the shadow NotificationManager.
     */
    private static final int REMINDER = 334422;

    /** The reminder opens the screen; Settings opens the usage-access settings. */
    @Test
    public void settingsButtonOpensUsageAccessSettings() {
        ResolveInfo settingsApp = new ResolveInfo();
        settingsApp.activityInfo = new ActivityInfo();
        settingsApp.activityInfo.packageName = "com.android.settings";
        settingsApp.activityInfo.name = "com.android.settings.UsageAccess";
        // Registers an activity for the usage-access action so that the intent resolves in the
        // test package manager.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS), settingsApp);

        Activity screen = openFromReminder();
        screen.findViewById(R.id.appusagesettings).performClick();
        // Both the action of the started intent and the finishing of the screen are checked, so
        // the button must do both.
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());
        assertTrue(screen.isFinishing());
    }

    /** "Don't show" turns the reminder off. */
    @Test
    public void dontShowStopsTheReminder() {
        Activity screen = openFromReminder();
        screen.findViewById(R.id.appusagedontshow).performClick();
        assertTrue(screen.isFinishing());

        NotificationManager nm = (NotificationManager) screen.getSystemService(Context.NOTIFICATION_SERVICE);
        // Clearing every notification first means a reminder found afterwards can only come from
        // the call below.
        nm.cancelAll();
        // A fresh SmsTalkSettings is built after the click, so it reads the choice the screen has
        // just stored.
        UiUtils.showUsageAccessNotification(screen, new SmsTalkSettings(screen));
        assertNull(shadowOf(nm).getNotification(REMINDER));
    }

    private static Activity openFromReminder() {
        Context context = RuntimeEnvironment.getApplication();
        new PreferenceStore(context, 0).putBoolean(34, true);
        // MODE_IGNORED makes usage access count as not granted, which the reminder needs before it
        // is posted.
        shadowOf((AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                context.getApplicationInfo().uid, context.getPackageName(), AppOpsManager.MODE_IGNORED);
        UiUtils.showUsageAccessNotification(context, new SmsTalkSettings(context));
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification reminder = shadowOf(nm).getNotification(REMINDER);
        // Opens the screen with exactly the intent that a tap on the reminder would send.
        Intent intent = shadowOf(reminder.contentIntent).getSavedIntent();
        return Robolectric.buildActivity(AppUsageAccessScreen.class, intent).setup().get();
    }
}
