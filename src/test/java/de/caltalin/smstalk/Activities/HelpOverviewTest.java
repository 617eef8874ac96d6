/*
 * Checks the help overview list and the compatibility screen. open clicks a list row through its
 * adapter view and returns the Intent that the overview started. Each target activity is then
 * built from that Intent, and assertPage checks that its WebView loaded the expected asset URL and
 * that the asset exists. The compatibility test installs one messenger package and checks that
 * installed apps get a summary and an info dialog, while missing ones are disabled.
 */
package de.caltalin.smstalk.Activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import de.caltalin.smstalkdemo.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HelpOverviewTest {

    /** The three entries open the help page, the compatibility list and About, which opens the licences. */
    @Test
    public void entriesOpenTheirScreens() throws Exception {
        HelpOverview overview = Robolectric.setupActivity(HelpOverview.class);

        Intent help = open(overview, 0);
        assertEquals(Help.class.getName(), help.getComponent().getClassName());
        assertPage(Robolectric.buildActivity(Help.class, help).setup().get(), "help.html");

        Intent compatibility = open(overview, 1);
        assertEquals(Compatibility.class.getName(), compatibility.getComponent().getClassName());
        // Compatibility is only built from the Intent here; its content is covered by the second
        // test.
        Robolectric.buildActivity(Compatibility.class, compatibility).setup();

        Activity about = Robolectric.buildActivity(AboutActivity.class, open(overview, 2)).setup().get();
        ArrayList<View> found = new ArrayList<>();
        // The button is found by its visible label, so no view id is needed.
        about.getWindow().getDecorView().findViewsWithText(found, "Open Source Licences", View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        // The licences Intent is taken from the started-activity record and built like the other
        // pages.
        Intent licences = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertPage(Robolectric.buildActivity(OpenSourceLicences.class, licences).setup().get(), "open_source_licenses.html");
    }

    /** An installed app gets its info box, a missing one is shown as not installed. */
    @Test
    public void compatibilityListFollowsInstalledApps() {
        PackageInfo kakao = new PackageInfo();
        kakao.packageName = "com.kakao.talk";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(kakao);
        Compatibility activity = Robolectric.setupActivity(Compatibility.class);

        // gosms is not installed, so its entry is disabled and its summary is cmp_noti.
        assertFalse(activity.findPreference("clink_gosms").isEnabled());
        assertEquals(activity.getString(R.string.cmp_noti), activity.findPreference("clink_gosms").getSummary());
        assertEquals(activity.getString(R.string.cmp_cresolve), activity.findPreference("clink_kakao").getSummary());
        VCBridgeTest.click(activity, "clink_kakao");
        AlertDialog box = (AlertDialog) ShadowDialog.getLatestDialog();
        // Only the end of the message is compared, so other text may come before the kakao note.
        assertTrue(((TextView) box.findViewById(android.R.id.message)).getText().toString()
                .endsWith(activity.getString(R.string.cmp_kakao)));
    }

    private static Intent open(HelpOverview overview, int position) {
        ListView list = overview.getListView();
        // performItemClick needs a row view. getView with a null convertView builds a fresh one,
        // and the position doubles as the row id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(Looper.getMainLooper()).idle();
        // Returns null if the click started no activity, and the callers would then fail on
        // getComponent.
        return shadowOf(overview).getNextStartedActivity();
    }

    private static void assertPage(Activity activity, String asset) throws Exception {
        WebView page = (WebView) activity.findViewById(R.id.webView1);
        assertEquals("file:///android_asset/" + asset, shadowOf(page).getLastLoadedUrl());
        // Opening the asset throws an IOException if the file is missing, so the page must really
        // ship with the app.
        activity.getAssets().open(asset).close();
    }
}
