/*
 * Covers MainActivity's start paths under Robolectric: the first-run tutorial, later starts with
 * their dialog and snackbar hints, the add-on signature check, the main buttons, the test readout
 * and a rotation. startedMain prepares a later start with no active network and idles the main
 * looper, so start-up posts have run before it returns. page and idle do the same for pager moves
 * and other queued work. The readout test follows the chain by hand: it runs TTSQueue from the
 * service Intent MainActivity started, then ReadOutMessage from the one TTSQueue starts, then
 * completes the TextToSpeech start-up and utterance.
 */
package de.caltalin.smstalk.Activities;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import de.caltalin.smstalk.Services.ReadOutMessage;
import de.caltalin.smstalk.Services.TTSQueue;
import de.caltalin.smstalk.libs.PreferenceStore;
import de.caltalin.smstalk.libs.SmsTalkSettings;
import de.caltalin.smstalk.libs.util.PermissionUtils;
import de.caltalin.smstalkdemo.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** First run: the main screen opens the tutorial, whose pages store the choices and end the first run. */
    @Test
    public void firstRunTutorialSavesChoices() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // On a first run, the main screen starts the tutorial for a result.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Tutorial.class.getName(), intent.getComponent().getClassName());
        Tutorial tutorial = Robolectric.buildActivity(Tutorial.class, intent).setup().get();
        ViewPager pager = (ViewPager) tutorial.findViewById(R.id.pager);

        // Page 1 holds the permission button.
        page(pager, 1);
        tutorial.findViewById(R.id.tutorial_permission_button).performClick();
        String[] asked = shadowOf(tutorial).getLastRequestedPermission().requestedPermissions;
        // The requested permissions are granted on the app, then the result is fed back with a
        // zero-filled array. Zero equals PERMISSION_GRANTED, so every permission counts as granted
        // and the pager moves on to page 2.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(asked);
        tutorial.onRequestPermissionsResult(6546, asked, new int[asked.length]);
        idle();
        assertEquals(2, pager.getCurrentItem());

        // Each click flips a checkbox from its default. The settings read back show bluetooth on
        // and car mode off.
        tutorial.findViewById(R.id.checkBox_bt).performClick();
        tutorial.findViewById(R.id.checkBox_car).performClick();
        page(pager, 3);
        // Choices on page 3. Their stored effect, with the other settings, is checked once the
        // tutorial is finished.
        tutorial.findViewById(R.id.radioButton).performClick();
        tutorial.findViewById(R.id.radioButton4).performClick();
        page(pager, 5);
        // Finishing closes the tutorial and clears firstRun.
        tutorial.findViewById(R.id.b_tut_finish).performClick();

        assertTrue(tutorial.isFinishing());
        SmsTalkSettings settings = new SmsTalkSettings(tutorial);
        assertFalse(settings.firstRun);
        assertTrue(settings.toggles.bluetooth);
        assertFalse(settings.toggles.carMode);
        assertFalse(settings.toggles.enabled);
        assertTrue(settings.bluetoothOutput);
    }

    /**
     * Later starts show the six buttons, the buy dialog and the notification-access hint; with the
     * full version installed only the "demo disabled" hint.
     */
    @Test
    public void nextStartShowsButtonsBuyDialogAndHints() {
        new PreferenceStore(RuntimeEnvironment.getApplication(), 0).putBoolean(60, true);
        // An empty enabled_notification_listeners value means no listener is enabled, so the
        // notification-access hint is expected.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), "enabled_notification_listeners", "");
        MainActivity main = startedMain();
        int[] buttons = {R.id.mainButtonHelp, R.id.mainButtonPref, R.id.mainButtonTxtRep, R.id.mainButtonVC, R.id.mainButtonTest, R.id.mainButtonWhitelist};
        for (int id : buttons)
            assertTrue(main.findViewById(id).isShown() && main.findViewById(id).hasOnClickListeners());
        // The buy dialog is a support DialogFragment found by its "buyme" tag.
        DialogFragment buy = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("buyme");
        assertTrue(buy.getDialog().isShowing());
        assertEquals(main.getString(R.string.appchecker_notiListenerNotActive_lay), snackbarText(main));

        PackageInfo full = new PackageInfo();
        full.packageName = "de.caltalin.smstalk";
        // With this package installed, the next start shows the demo_disabled snackbar in place of
        // the notification-access hint.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(full);
        main = startedMain();
        assertEquals(main.getString(R.string.demo_disabled), snackbarText(main));
    }

    /** An installed add-on that is not signed like the app is reported on start. */
    @Test
    public void unsignedAddOnIsReported() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // Gives the app's own package a signature, which the add-on installed below, created
        // without one, does not share.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[]{new Signature("c0ffee")};
        PackageInfo addOn = new PackageInfo();
        addOn.packageName = "de.caltalin.smstalklanguage";
        shadowOf(app.getPackageManager()).installPackage(addOn);
        // Every missing permission is granted before the start.
        shadowOf(app).grantPermissions(PermissionUtils.toPermissionStrings(PermissionUtils.getMissingPermissions(app)));
        startedMain();
        // The report may come from work off the main thread, so the loop sleeps 50 ms and idles,
        // at most 100 times (about 5 s), until a toast exists.
        for (int i = 0; i < 100 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(50);
            idle();
        }

        // %PKG% in the message is replaced by the add-on's display name.
        assertEquals(app.getString(R.string.e_nosigmatch).replace("%PKG%", "Language Detection"), ShadowToast.getTextOfLatestToast());
    }

    /** Five buttons open their screens; Settings is opened for a result. */
    @Test
    public void buttonsOpenTheirScreens() {
        MainActivity main = startedMain();
        // buttons[i] pairs with screens[i]. Settings is checked apart because it is started for a
        // result.
        int[] buttons = {R.id.mainButtonHelp, R.id.mainButtonTxtRep, R.id.mainButtonVC, R.id.mainButtonWhitelist};
        Class<?>[] screens = {HelpOverview.class, TextReplacement.class, VCBridge.class, BlacklistActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
        main.findViewById(R.id.mainButtonPref).performClick();
        ShadowActivity.IntentForResult prefs = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(PrefActivity.class.getName(), prefs.intent.getComponent().getClassName());
        // Settings is started with request code 0.
        assertEquals(0, prefs.requestCode);
    }

    /** Test speaks the sample message through TTSQueue and the engine; the button returns when it is done. */
    @Test
    public void testButtonSpeaksAndComesBack() {
        MainActivity main = startedMain();
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(
                PermissionUtils.toPermissionStrings(PermissionUtils.getMissingPermissions(main)));
        // Makes the shadow engine report the default locale as available.
        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
        ImageView test = (ImageView) main.findViewById(R.id.mainButtonTest);
        test.performClick();
        // While the test readout runs, the button shows the grey icon. After onDone it goes back
        // to the normal one.
        assertEquals(R.drawable.ic_menu_headphones_grey, shadowOf(test.getDrawable()).getCreatedFromResId());

        // Robolectric records started services without running them, so TTSQueue is built from the
        // recorded Intent and given flags 0 and start id 1.
        Robolectric.buildService(TTSQueue.class, shadowOf(main).getNextStartedService()).create().startCommand(0, 1);
        // Advancing the clock one second also runs work that TTSQueue posted with a delay. The
        // next service it started is ReadOutMessage.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        Intent read = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ReadOutMessage.class.getName(), read.getComponent().getClassName());
        Robolectric.buildService(ReadOutMessage.class, read).create().startCommand(0, 1);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The test reports SUCCESS to the engine's init listener to complete start-up before
        // anything is spoken.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        idle();
        assertTrue(shadowOf(tts).getLastSpokenText().contains("It is working!"));
        // onDone with the "smstalk" utterance id marks the readout as finished.
        shadowOf(tts).getUtteranceProgressListener().onDone("smstalk");
        idle();
        assertEquals(R.drawable.ic_menu_headphones, shadowOf(test.getDrawable()).getCreatedFromResId());
    }

    /** A rotation inflates the screen again, still in the chosen UI language (slot 52). */
    @Test
    public void rotationKeepsUiLanguage() {
        new PreferenceStore(RuntimeEnvironment.getApplication(), 0).putString(52, "de");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The +land qualifier changes the orientation, and configurationChange applies it to the
        // running activity.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        ViewGroup button = (ViewGroup) controller.get().findViewById(R.id.mainButtonPref).getParent();
        // The label is the second child of the button's parent. "Einstellungen" is the German text
        // for the settings button.
        assertEquals("Einstellungen", ((TextView) button.getChildAt(1)).getText());
    }

    /** A later start, with the phone offline so that the update check stays home. */
    private static MainActivity startedMain() {
        new PreferenceStore(RuntimeEnvironment.getApplication(), 0).putBoolean(63, false);
        ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(network).setActiveNetworkInfo(null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs what the start posted, so dialogs and snackbars are in place before the caller
        // checks them.
        idle();
        return main;
    }

    private static String snackbarText(MainActivity main) {
        // Reads the text of the snackbar currently in the view tree, found by its id.
        return ((TextView) main.findViewById(R.id.snackbar_text)).getText().toString();
    }

    private static void page(ViewPager pager, int page) {
        // The page change may post work, so the looper is run before the caller touches the page's
        // views.
        pager.setCurrentItem(page);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
