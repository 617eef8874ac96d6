/*
 * Robolectric tests for AppChecker, started for WhatsApp with that package installed in the shadow
 * package manager. Notification-listener access is granted by writing the app's listener component
 * to the secure setting enabled_notification_listeners. Because the checks run off the main
 * thread, each test polls the main looper until the activity finishes or a snackbar appears. The
 * tests then assert the result code, the status row text, and the settings screen the snackbar
 * action opens.
 */
package de.caltalin.smstalk.Activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.caltalin.smstalkdemo.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppCheckerTest {

    /**
     * Component of the app's listener, in package/class form, as the secure setting lists granted
     * listeners.
     */
    private static final String LISTENER = "de.caltalin.smstalkdemo/de.caltalin.smstalk.Services.NotificationListener";

    @Test
    public void listenerGrantedGivesOk() throws InterruptedException {
        grantListener();
        AppChecker checker = start();
        // With access already granted, every check passes and the activity finishes on its own
        // with RESULT_OK.
        waitUntil(checker, true);
        assertEquals(Activity.RESULT_OK, shadowOf(checker).getResultCode());
    }

    /** Without access: the row says so, the snackbar opens the settings, and access granted there gives OK. */
    @Test
    public void listenerMissingShowsRowAndSnackbar() throws InterruptedException {
        AppChecker checker = start();
        waitUntil(checker, false);
        // The status row shows the check's label and its failure text, separated by three spaces.
        assertEquals(checker.getString(R.string.appchecker_checkingListener) + "   " + checker.getString(R.string.appchecker_notiListenerNotActive_lay),
                ((TextView) checker.findViewById(R.id.checkText2)).getText().toString());
        assertEquals(checker.getString(R.string.appchecker_notiListenerNotActive),
                ((TextView) checker.findViewById(R.id.snackbar_text)).getText().toString());
        // The activity stays open with RESULT_CANCELED so the user can act on the snackbar.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(checker).getResultCode());
        assertFalse(checker.isFinishing());

        checker.findViewById(R.id.snackbar_action).performClick();
        Intent settings = shadowOf(checker).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", settings.getAction());
        grantListener();
        // Access is granted before the settings screen returns, and the settings screen reports
        // RESULT_CANCELED; the check runs again anyway and now succeeds.
        shadowOf(checker).receiveResult(settings, Activity.RESULT_CANCELED, null);
        waitUntil(checker, true);
        assertEquals(Activity.RESULT_OK, shadowOf(checker).getResultCode());
    }

    private static AppChecker start() {
        PackageInfo whatsApp = new PackageInfo();
        whatsApp.packageName = "com.whatsapp";
        // Installing the package lets the check for the installed messenger pass, so only the
        // listener check decides the outcome.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(whatsApp);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppChecker.class)
                .putExtra("appname", AppChecker.MessengerApp.WhatsApp.name()).putExtra("package", "com.whatsapp");
        return Robolectric.buildActivity(AppChecker.class, intent).setup().get();
    }

    private static void grantListener() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), "enabled_notification_listeners", LISTENER);
    }

    /** The checks run on background threads; waits until the activity finishes or the snackbar shows. */
    private static void waitUntil(AppChecker checker, boolean finishing) throws InterruptedException {
        // Polls up to 100 times with 50 ms pauses, about five seconds in all, running pending
        // main-looper work before each test.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (finishing ? checker.isFinishing() : checker.findViewById(R.id.snackbar_text) != null) {
                return;
            }
            Thread.sleep(50);
        }
        // Reached only if neither state appeared in time, which fails the test with this message.
        assertTrue("checks did not end", false);
    }
}
