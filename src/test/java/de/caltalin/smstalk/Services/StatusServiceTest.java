/*
 * Checks that StatusService shows or removes its status notification, and that the home-screen
 * widget switches its image, as the user picks items in the activation dialog. It also checks that
 * the service stops itself, and drops its headset receiver, when the status icon is turned off or
 * permissions are denied. setUp stores the preferences and creates a widget, each test builds the
 * service directly, and choose drives PrefFragActivation's dialog as a tap would. Results are read
 * from the shadow NotificationManager by a fixed id, and from the resource the widget image was
 * created from.
 */
package de.caltalin.smstalk.Services;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import de.caltalin.smstalk.Activities.Fragments.PrefFragActivation;
import de.caltalin.smstalk.Activities.Fragments.PrefFragmentsTest;
import de.caltalin.smstalk.Receivers.WidgetClass;
import de.caltalin.smstalk.libs.util.IntentUtils;
import de.caltalin.smstalkdemo.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The status notification (StatusService) and the home-screen widget follow the activation
 * setting the user changes in the activation screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StatusServiceTest {
    /**
     * The id under which the notification is looked up; the assertions find it only if the service
     * posts with this same id.
     */
    private static final int STATUS_NOTIFICATION = 87798764;
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private int widget;

    @Before
    public void setUp() throws Exception {
        // Permissions granted, tutorial done, status icon on, activation "Never"; a widget on the
        // home screen.
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        // Key 37 true is the "Never" item, matching item 5 in ActiveCheckerTest;
        // show_notification_icon lets the service post its notification once active.
        app.getSharedPreferences("main_prefs", 0).edit().putBoolean("63", false).putBoolean("37", true)
                .putBoolean("show_notification_icon", true).commit();
        // Creating the widget runs its provider; idling runs what that creation posted to the main
        // looper before the service starts.
        widget = shadowOf(AppWidgetManager.getInstance(app)).createWidget(WidgetClass.class, R.layout.widget);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void notificationAndWidgetFollowTheActivationSetting() {
        // Started while "Never" is chosen, so no notification is expected yet.
        ServiceController<StatusService> status = Robolectric.buildService(StatusService.class).create().startCommand(0, 1);
        assertNull(shadowOf(notifications).getNotification(STATUS_NOTIFICATION));
        // The new widget asked for the state and got the answer.
        assertEquals(R.drawable.w_notactive, widgetImage());

        PreferenceFragment activation = PrefFragmentsTest.open(PrefFragActivation.class);
        // Item 0 makes reading active, so both the notification and the active widget image should
        // appear.
        choose(activation, 0);
        assertNotNull(shadowOf(notifications).getNotification(STATUS_NOTIFICATION));
        assertEquals(R.drawable.w_active, widgetImage());

        choose(activation, 5);
        assertNull(shadowOf(notifications).getNotification(STATUS_NOTIFICATION));
        assertEquals(R.drawable.w_notactive, widgetImage());

        // Without the status icon the service stops on the next change.
        app.getSharedPreferences("main_prefs", 0).edit().putBoolean("show_notification_icon", false).commit();
        // Turning the icon off only changes the preference; the service notices it on the next
        // activation change, here item 0, and stops itself.
        assertFalse(shadowOf(status.get()).isStoppedBySelf());
        choose(activation, 0);
        assertTrue(shadowOf(status.get()).isStoppedBySelf());
    }

    /** In headset mode the service listens for the headset until it stops (status icon off). */
    @Test
    public void headsetIsNoLongerWatchedOnceStopped() {
        headsetMode();
        ServiceController<StatusService> status = Robolectric.buildService(StatusService.class).create().startCommand(0, 1);
        // In headset mode the running service holds a receiver for ACTION_HEADSET_PLUG.
        assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_HEADSET_PLUG)));

        app.getSharedPreferences("main_prefs", 0).edit().putBoolean("show_notification_icon", false).commit();
        // RELOADCONFIG makes the service reread its settings; with the icon off it then stops and
        // unregisters the receiver.
        IntentUtils.sendBroadcast(app, "de.caltalin.smstalkdemo.RELOADCONFIG");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(status.get()).isStoppedBySelf());
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_HEADSET_PLUG)));
    }

    /** Without the permissions the service stops at once and its start command watches nothing. */
    @Test
    public void withoutPermissionsTheHeadsetIsNotWatched() throws Exception {
        headsetMode();
        // Denies every requested permission before the start command runs.
        shadowOf(app).denyPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        ServiceController<StatusService> status = Robolectric.buildService(StatusService.class).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(status.get()).isStoppedBySelf());
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_HEADSET_PLUG)));
    }

    /** Activation "Headset" instead of "Never". */
    private void headsetMode() {
        // Clears key 37 and sets key 36, which sits at item 3, the wired-headset item, in the
        // activation dialog's order.
        app.getSharedPreferences("main_prefs", 0).edit().putBoolean("37", false).putBoolean("36", true).commit();
    }

    /** Taps "When to read out", picks one item in the dialog and confirms. */
    private void choose(PreferenceFragment activation, int item) {
        PrefFragmentsTest.click(activation, "link_when_to_show");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The position follows the dialog's list order: 0 is "Always" and 5 is "Never" in these
        // tests; idling lets the confirm handler's work reach the service and widget.
        dialog.getListView().performItemClick(null, item, 0);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int widgetImage() {
        // The drawable's source resource id is how the active and inactive widget states are told
        // apart.
        ImageView image = (ImageView) shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget).findViewById(R.id.w_image);
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }
}
