/*
 * Tests VCBridge, the preference screen for the voice-command options. Clicks on its rows must
 * reach SmsTalkSettings.voiceConfig and the vc_prefs file, and an app picked in
 * InstalledAppsLister must become the custom reply app. When the engine packages are absent, their
 * entries must open the store instead. install fakes a package in Robolectric's package manager,
 * adding a launcher activity when a label is given so that app listings include it. click taps a
 * preference's row by finding it in the list adapter, then idles the main looper.
 */
package de.caltalin.smstalk.Activities;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.text.SpannedString;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import de.caltalin.smstalk.libs.SmsTalkSettings;
import de.caltalin.smstalkdemo.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VCBridgeTest {

    @Test
    public void settingsReachVoiceConfig() {
        // With the online package installed, clicking use_online_vc checks it; the last test shows
        // that without the package a click opens the store instead. The label is null, so no
        // launcher activity is added.
        install("de.caltalin.smstalkvc_online", 30, null);
        VCBridge activity = Robolectric.setupActivity(VCBridge.class);
        // Before any click, the language falls back to the vc_lang_default resource string.
        assertEquals(activity.getString(R.string.vc_lang_default), new SmsTalkSettings(activity).voiceConfig.lang);

        click(activity, "use_online_vc");
        click(activity, "vc_ask");
        click(activity, "vc_howlong");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        click(activity, "vc_lang");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        click(activity, "vc_m1");
        ((EditTextPreference) activity.findPreference("vc_m1")).getEditText().setText("Later");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        SmsTalkSettings.VoiceConfig vc = new SmsTalkSettings(activity).voiceConfig;
        assertTrue(vc.online);
        assertTrue(vc.ask);
        assertEquals("20", vc.activeSecs);
        assertEquals("de-DE", vc.lang);
        assertEquals("Later", vc.reply1);
        // The raw flag is also read from vc_prefs, the file that holds these settings.
        assertTrue(activity.getSharedPreferences("vc_prefs", Context.MODE_PRIVATE).getBoolean("use_online_vc", false));
    }

    @Test
    public void pickedAppBecomesReplyApp() throws InterruptedException {
        // An app label is a CharSequence; a styled one is no String.
        install("org.example.finder", 1, new SpannedString("Finder"));
        VCBridge bridge = Robolectric.setupActivity(VCBridge.class);
        // Clicking thirdParty starts a pick activity. Its intent is used both to build the lister
        // and to route the result back.
        click(bridge, "thirdParty");
        Intent pick = shadowOf(bridge).getNextStartedActivity();

        InstalledAppsLister lister = Robolectric.buildActivity(InstalledAppsLister.class, pick).setup().get();
        ListView list = lister.getListView();
        // The adapter only appears after setup. The loop sleeps 50 ms and idles the main looper,
        // up to 100 times (about 5 s), until the adapter is set.
        for (int i = 0; i < 100 && list.getAdapter() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Items are ApplicationInfo objects, and the fake package is found by name because
            // this test does not fix its position in the list.
            if ("org.example.finder".equals(((ApplicationInfo) list.getAdapter().getItem(i)).packageName)) {
                list.performItemClick(null, i, i);
            }
        }
        // Clicking an item sets the lister's result and finishes it.
        assertTrue(lister.isFinishing());
        // receiveResult passes the lister's result code and intent to the bridge as the answer to
        // the pick intent, as the system would.
        shadowOf(bridge).receiveResult(pick, shadowOf(lister).getResultCode(), shadowOf(lister).getResultIntent());

        SmsTalkSettings.VoiceConfig vc = new SmsTalkSettings(bridge).voiceConfig;
        assertTrue(vc.custom);
        assertEquals("org.example.finder", vc.customPackage);
        // The stored name is the plain text of the spanned label.
        assertEquals("Finder", vc.customAppName);
        assertTrue(bridge.findPreference("thirdParty").getSummary().toString().contains("Finder"));
    }

    /** Without the add-ons the engine entries say so, and a click opens the store instead of checking. */
    @Test
    public void missingEnginesOpenTheStore() {
        // No engine package is installed here, so the engine entries show no_engine and vc_ask
        // stays disabled.
        VCBridge activity = Robolectric.setupActivity(VCBridge.class);
        CheckBoxPreference offline = (CheckBoxPreference) activity.findPreference("use_offline_vc");
        assertEquals(activity.getString(R.string.no_engine), offline.getSummary());
        assertFalse(activity.findPreference("vc_ask").isEnabled());

        click(activity, "use_offline_vc");
        // The click leaves the box unchecked and starts the offline package's store page instead.
        assertFalse(offline.isChecked());
        assertEquals("market://details?id=de.caltalin.smstalkvc_offline",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    /**
     * Registers a package with the given versionCode and a non-localized label. For a non-null
     * label it also adds an activity named pkg + ".Main" with a MAIN/LAUNCHER filter, so queries
     * for launchable apps return the package.
     */
    private static void install(String pkg, int version, CharSequence label) {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionCode = version;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        pm.installPackage(info);
        if (label != null) {
            ComponentName main = new ComponentName(pkg, pkg + ".Main");
            pm.addActivityIfNotPresent(main);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            pm.addIntentFilterForActivity(main, filter);
        }
    }

    /** Taps a preference's row, as the user does. */
    static void click(PreferenceActivity activity, String key) {
        ListView list = activity.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Rows are matched by identity: the adapter holds the Preference objects themselves. A
            // key with no row clicks nothing.
            if (adapter.getItem(i) == activity.findPreference(key)) {
                // The row view from getView is passed so the click handler gets a real view, as it
                // does for a tap.
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
            }
        }
        // Idling lets dialogs, started activities and stored values settle before the caller
        // checks them.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
