/*
 * Opens each settings fragment inside PrefActivity, taps it the way a user would, then reads the
 * result back through a fresh SmsTalkSettings. This checks the keys a screen writes together with
 * the fields the settings object exposes. open starts PrefActivity with EXTRA_SHOW_FRAGMENT and
 * takes the first fragment. click, choose, type and pickLanguages drive preferences and their
 * dialogs, and each ends with idle so that queued main-looper work, such as change handling and
 * toasts, has run before any assertion. Package, feature and service shadows are set up before a
 * screen is opened, so the screen sees that environment from the start.
 */
package de.caltalin.smstalk.Activities.Fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.widget.CheckBox;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;

import de.caltalin.smstalk.Activities.AppChecker;
import de.caltalin.smstalk.Activities.PrefActivity;
import de.caltalin.smstalk.libs.SmsTalkSettings;
import de.caltalin.smstalkdemo.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What each settings screen writes is what SmsTalkSettings reads. */
@RunWith(RobolectricTestRunner.class)
public class PrefFragmentsTest {

    /** The "when" dialog stores the six activation modes. */
    @Test
    public void activationDialogSetsModes() {
        // The "when" entry opens a multi-choice AlertDialog over the six activation modes.
        PrefFragActivation screen = open(PrefFragActivation.class);
        click(screen, "link_when_to_show");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Rows 3 and 4 are ticked. After confirming, exactly those two toggles read true, so
        // toArray shows true at indexes 3 and 4 only.
        dialog.getListView().performItemClick(null, 3, 0);
        dialog.getListView().performItemClick(null, 4, 0);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button's handling may post work, so the looper is run before a new
        // SmsTalkSettings reads the stored values.
        idle();
        SmsTalkSettings settings = new SmsTalkSettings(screen.getActivity());
        assertEquals("[false, false, false, true, true, false]", Arrays.toString(settings.toggles.toArray()));
    }

    /** A messenger box stays off until AppChecker answers RESULT_OK. */
    @Test
    public void messengerCheckboxWaitsForAppChecker() {
        PrefFragActivation screen = open(PrefFragActivation.class);
        // The tap itself leaves the box unchecked. Instead it starts AppChecker for a result, with
        // the app name and package as extras.
        CheckBoxPreference whatsapp = (CheckBoxPreference) click(screen, "readout_whatsapp");
        assertFalse(whatsapp.isChecked());
        ShadowActivity.IntentForResult check = shadowOf(screen.getActivity()).getNextStartedActivityForResult();
        assertEquals(AppChecker.class.getName(), check.intent.getComponent().getClassName());
        assertEquals("WhatsApp", check.intent.getStringExtra("appname"));
        assertEquals("com.whatsapp", check.intent.getStringExtra("package"));
        // Returning RESULT_OK to the activity is what turns the box on and writes the WhatsApp
        // flag, as the two assertions after it show.
        shadowOf(screen.getActivity()).receiveResult(check.intent, Activity.RESULT_OK, null);
        assertTrue(whatsapp.isChecked());
        assertTrue(new SmsTalkSettings(screen.getActivity()).featureFlags.readWhatsapp);
    }

    /** OK stores the fixed volume and puts the previewed music volume back. */
    @Test
    public void volumeDialogStoresFixedVolume() {
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // A starting music volume of 7 is what must come back after OK, even though the bar is
        // moved to 4 during the preview.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        click(open(PrefFragAudio.class), "link_volume_to_use");
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((CheckBox) dialog.findViewById(R.id.sb_usevol)).setChecked(false);
        ((SeekBar) dialog.findViewById(R.id.sb_volumesb)).setProgress(4);
        // The OK view stores the checkbox and bar state, which SmsTalkSettings then reports as
        // useCurrentVolume false and readoutVolume 4.
        dialog.findViewById(R.id.sb_ok).performClick();
        SmsTalkSettings settings = new SmsTalkSettings(RuntimeEnvironment.getApplication());
        assertFalse(settings.useCurrentVolume);
        assertEquals(4, settings.readoutVolume);
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    /** A ringtone that cannot be loaded gives no preview, and the dialog still closes. */
    @Test
    public void volumeDialogWithoutPreviewSound() {
        Context app = RuntimeEnvironment.getApplication();
        // Registers an IOException for the default ringtone's data source, so any MediaPlayer that
        // loads it fails as if the file could not be read.
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)), new IOException("unreadable"));
        // Every player created from here on gets ASSERT behaviour, so any call made in a wrong
        // state throws and fails the test.
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                // As on a phone, a call in the wrong state throws.
                shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
            }
        });
        click(open(PrefFragAudio.class), "link_volume_to_use");
        Dialog dialog = ShadowDialog.getLatestDialog();
        SeekBar bar = (SeekBar) dialog.findViewById(R.id.sb_volumesb);
        // Starting a touch on the bar is the point where a preview would begin. With no playable
        // sound, this must not throw.
        shadowOf(bar).getOnSeekBarChangeListener().onStartTrackingTouch(bar);
        // Cancel must still close the dialog after the failed load.
        dialog.findViewById(R.id.sb_cancel).performClick();
        assertFalse(dialog.isShowing());
    }

    /** With the offline recognition there, an offline ask mode shows in the list and opens its options. */
    @Test
    public void offlineAskModeWithRecognition() {
        Application app = RuntimeEnvironment.getApplication();
        // Telephony is reported present before the interaction screen opens.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        String offline = "de.caltalin.smstalkvc_offline";
        String receive = offline + ".PERMISSION.RECEIVE";
        // The offline add-on is installed with its RECEIVE permission marked as granted.
        PackageInfo addOn = new PackageInfo();
        addOn.packageName = offline;
        addOn.requestedPermissions = new String[] {receive};
        addOn.requestedPermissionsFlags = new int[] {PackageInfo.REQUESTED_PERMISSION_GRANTED};
        shadowOf(app.getPackageManager()).installPackage(addOn);
        // The recognition answers the install check with "installed".
        Messenger recognition = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                try {
                    // Replies with a message whose what is 0 to the replyTo messenger that the
                    // caller supplied.
                    msg.replyTo.send(Message.obtain(null, 0));
                } catch (RemoteException e) {
                    // A failed reply turns into a test failure instead of being swallowed.
                    throw new AssertionError(e);
                }
            }
        });
        // Binding with the add-on's BINDSERVICE action, limited to the offline package, now
        // connects to this handler's binder, so the screen's install check gets the reply above.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(offline + ".BINDSERVICE").setPackage(offline),
                new ComponentName(offline, "Recognition"), recognition.getBinder());

        PrefFragInteraction screen = open(PrefFragInteraction.class);
        // Before an ask mode is chosen, the seconds field is off.
        assertFalse(screen.findPreference("accept_ask_seconds").isEnabled());
        choose(screen, "accept_ask_mode", "2");
        // idleFor moves the main looper clock on by a second, so delayed posts up to then run as
        // well as those already due, which covers the bind and reply round trip.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(2, new SmsTalkSettings(screen.getActivity()).askMode);
        // The list must show the chosen value, not only store it.
        assertEquals("2", ((ListPreference) screen.findPreference("accept_ask_mode")).getValue());
        assertTrue(screen.findPreference("accept_ask_seconds").isEnabled());
        assertTrue(screen.findPreference("askmode_default").isEnabled());
    }

    /** Ask mode and auto-reply; the offline ask modes are refused without the voice add-on. */
    @Test
    public void askModeAndAutoReply() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        PrefFragInteraction screen = open(PrefFragInteraction.class);
        choose(screen, "accept_ask_mode", "1");
        // Without the add-on, choosing mode 2 is refused with the toast. askMode stays 1, and the
        // seconds field stays enabled from the first choice.
        choose(screen, "accept_ask_mode", "2");
        assertEquals(screen.getString(R.string.t_needinstallvc), ShadowToast.getTextOfLatestToast());
        choose(screen, "auto_reply_v2", "3");
        SmsTalkSettings settings = new SmsTalkSettings(screen.getActivity());
        assertEquals(1, settings.askMode);
        assertTrue(screen.findPreference("accept_ask_seconds").isEnabled());
        // Value "3" of auto_reply_v2 is read back as replyMode 3.
        assertEquals(3, settings.messageOptions.replyMode);
    }

    /** The reply text is open only while a reply mode is chosen; a blank text replies with the default. */
    @Test
    public void autoReplyText() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        PrefFragInteraction screen = open(PrefFragInteraction.class);
        Preference text = screen.findPreference("auto_reply_text");
        // The reply text starts disabled because no reply mode has been chosen yet.
        assertFalse(text.isEnabled());
        choose(screen, "auto_reply_v2", "3");
        assertTrue(text.isEnabled());
        type(screen, "auto_reply_text", "Driving, back soon");
        assertEquals("Driving, back soon", new SmsTalkSettings(screen.getActivity()).messageOptions.replyText);
        // A text that is a single space is treated as blank, so replyText comes back as
        // default_autoreply.
        type(screen, "auto_reply_text", " ");
        assertEquals(screen.getString(R.string.default_autoreply), new SmsTalkSettings(screen.getActivity()).messageOptions.replyText);
        // Value "0" turns auto-reply off, which disables the text field again.
        choose(screen, "auto_reply_v2", "0");
        assertFalse(text.isEnabled());
    }

    /** TTS language, and the reading template, which must keep %s or %b. */
    @Test
    public void ttsLanguageAndTemplate() {
        PrefFragSpeechOutput screen = open(PrefFragSpeechOutput.class);
        choose(screen, "lang_TTS", "de");
        // A template with neither %s nor %b is refused with the warning toast, and receivedFormat
        // keeps its default.
        type(screen, "text_to_speak", "New message");
        assertEquals(screen.getString(R.string.warning_novariable), ShadowToast.getTextOfLatestToast());
        assertEquals(screen.getString(R.string.default_text_to_speak), new SmsTalkSettings(screen.getActivity()).localeSettings.receivedFormat);
        // A template containing both placeholders is accepted as typed.
        type(screen, "text_to_speak", "%s wrote: %b");
        SmsTalkSettings settings = new SmsTalkSettings(screen.getActivity());
        assertEquals("de", settings.localeSettings.ttsLanguage);
        assertEquals("%s wrote: %b", settings.localeSettings.receivedFormat);
    }

    /** With the language add-on installed, the detection list needs at least two languages. */
    @Test
    public void languageDetectionList() {
        PackageInfo addOn = new PackageInfo();
        // Only the package name is set; installing it makes the language add-on present for the
        // speech screen.
        addOn.packageName = "de.caltalin.smstalklanguage";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(addOn);
        PrefFragSpeechOutput screen = open(PrefFragSpeechOutput.class);
        // Ticking only item 5 gives one language. This is refused with e_onlyonelangsel and leaves
        // detection off.
        pickLanguages(screen, 5);
        assertEquals(screen.getString(R.string.e_onlyonelangsel), ShadowToast.getTextOfLatestToast());
        assertFalse(new SmsTalkSettings(screen.getActivity()).localeSettings.enabled);
        // Items 3 and 5 make two languages, which turns detection on. The stored ids are en and de
        // in that order.
        pickLanguages(screen, 3, 5);
        SmsTalkSettings settings = new SmsTalkSettings(screen.getActivity());
        assertTrue(settings.localeSettings.enabled);
        assertEquals(Arrays.asList("en", "de"), settings.localeSettings.languageIds);
    }

    /** Without telephony the debug override keeps the SMS option; with telephony it is forced off. */
    @Test
    public void debugOverrideTelephony() {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_TELEPHONY, false);
        // With telephony off, tapping the box stores the override, and the SMS box on the
        // activation screen stays enabled.
        click(open(PrefFragAdvanced.class), "debug_override_telephony");
        assertTrue(new SmsTalkSettings(RuntimeEnvironment.getApplication()).overrideTelephony);
        assertTrue(open(PrefFragActivation.class).findPreference("readout_sms").isEnabled());
        // After telephony is switched on, a freshly opened advanced screen disables the box and
        // the stored override reads false.
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        assertFalse(open(PrefFragAdvanced.class).findPreference("debug_override_telephony").isEnabled());
        assertFalse(new SmsTalkSettings(RuntimeEnvironment.getApplication()).overrideTelephony);
    }

    /**
     * Opens the ListPreference dialog and clicks the row at findIndexOfValue(value). A value that
     * is not in the entry values gives index -1.
     */
    private static void choose(PreferenceFragment screen, String key, String value) {
        ListPreference list = (ListPreference) click(screen, key);
        ((AlertDialog) list.getDialog()).getListView().performItemClick(null, list.findIndexOfValue(value), 0);
        idle();
    }

    /**
     * Sets the EditTextPreference field and confirms with OK, so the preference's change handling
     * runs as it would for a user.
     */
    private static void type(PreferenceFragment screen, String key, String text) {
        EditTextPreference edit = (EditTextPreference) click(screen, key);
        edit.getEditText().setText(text);
        ((AlertDialog) edit.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void pickLanguages(PreferenceFragment screen, int... items) {
        click(screen, "link_detect_lang_TTS");
        // This dialog is the support-library AlertDialog, not the platform one used by list
        // preferences, so it needs its own cast.
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        for (int item : items)
            dialog.getListView().performItemClick(null, item, 0);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Opens a settings screen in PrefActivity, as its header does. */
    public static <T extends PreferenceFragment> T open(Class<T> fragment) {
        // EXTRA_SHOW_FRAGMENT makes PreferenceActivity show that fragment directly. After setup,
        // the first fragment in the manager is taken to be it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PrefActivity.class)
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, fragment.getName());
        PrefActivity activity = Robolectric.buildActivity(PrefActivity.class, intent).setup().get();
        return fragment.cast(activity.getFragmentManager().getFragments().get(0));
    }

    /** Taps a preference, as the user does. */
    public static Preference click(PreferenceFragment screen, String key) {
        // findPreference returns null for an unknown key, and the next line would then throw.
        Preference preference = screen.findPreference(key);
        // performClick with the screen runs the same path as a tap: the click listener, or the
        // preference's own dialog.
        preference.performClick(screen.getPreferenceScreen());
        idle();
        return preference;
    }

    private static void idle() {
        // idle runs only what is already due on the main looper. Later delayed posts need idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
