/*
 * Builds a screen that lists other apps and, for each one, shows whether it is installed and what
 * tapping its entry does. onCreate inflates the entries from XML, findPreferences caches each one
 * by key into fields, and setupPreferences then reads those fields, so the two must run in that
 * order. For each app, isAppAvailable turns an id into one or more package checks, and the result
 * picks one of three helpers: setInstalledState shows a fixed status and disables the entry,
 * bindInstallAction opens the store page, and bindResolveAction opens an info box with
 * instructions. Every click handler tags an event on the shared analytics session, which is opened
 * on create and resume and closed on pause.
 */
package de.caltalin.smstalk.Activities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

import com.analytics.session.AnalyticsSession;

import de.caltalin.smstalk.libs.SmsTalkSettings;
import de.caltalin.smstalk.libs.util.ErrorFormatter;
import de.caltalin.smstalk.libs.util.IntentUtils;
import de.caltalin.smstalk.libs.util.PackageUtils;
import de.caltalin.smstalk.libs.util.UiUtils;
import de.caltalin.smstalkdemo.R;

import java.util.Collections;
import java.util.Locale;

public class Compatibility extends DelegatingPreferenceActivity {

    /**
     * Ids passed to isAppAvailable. They are final with constant initializers, which is what lets
     * them serve as case labels in its switch. A new app needs a unique id here and a matching
     * case there, or its check falls through to false.
     */
    private final int carHomeId = 1, carDashboardId = 2, goSmsId = 3, powerAmpId = 4, customCarHomeId = 5,
                      carHomeUltraId = 6, carDockId = 7, handcentId = 8, jarvisId = 9, ivonaId = 10, pansiId = 11,
                      goneMadId = 12, kakaoId = 13, taskerId = 15, btMonoId = 16,
                      ninjaSmsId  = 17;

    /**
     * These package names serve both for install checks and as store targets, so one constant
     * keeps the check and the link in step.
     */
    private final String carHomePackage = "com.google.android.carhome", carDashboardPackage = "net.mandaria.cardashboardfree",
                         ivonaTtsPackage = "com.ivona.tts", googleTtsPackage = "com.google.android.tts";

    /**
     * Entries cached by findPreferences. Each is whatever findPreference returns for its key, and
     * setupPreferences uses them without further lookups.
     */
    private Preference carHomePref, carDashboardPref, goSmsPref, powerAmpPref, customCarHomePref, carHomeUltraPref,
                       cardockPref, handcentPref, taskerPref, suggestPref, samsungPref, jarvisPref, ivonaPref,
                       pansiPref, goneMadPref, kakaoPref, btMonoPref, carEntertainmentPref, ninjaSmsPref;
    /**
     * Created in onCreate. Both the lifecycle methods and every click handler below use it, so it
     * must exist before any of them run.
     */
    private AnalyticsSession tracker;
    
    @Override
    public void onResume() {

        super.onResume();
        // Opened after super.onResume, so the session is active again each time the screen comes
        // back.
        tracker.open();
    }
    
    @Override
    public void onPause() {

        // Closed before super.onPause, mirroring the order in onResume.
        tracker.close();
        super.onPause();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        SmsTalkSettings.logInfo("SMS Talk Comp", "Creating");

        setContentView(R.layout.prefscreen);
        // Built before the start event tagged at the end of onCreate and before any entry can
        // deliver a click.
        tracker = new AnalyticsSession(this, SmsTalkSettings.getApiKey());
        tracker.open();

        // Inflates the entries whose keys findPreferences looks up next.
        addPreferencesFromResource(R.xml.compatibility_screen);

        // Set up the action bar.
        ActionBar actionBar = getSupportActionBar();
        // Shows the up arrow, and tapping it arrives in onOptionsItemSelected as
        // android.R.id.home.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.cmp_header);
        
        findPreferences();
        
        setupPreferences();
        tracker.tagEvent("START: Comp Center");
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Only the up button closes the screen. Any other item is still reported as handled by the
        // return below.
        if (item.getItemId () == android.R.id.home) {

            finish();
        }

        return true;
    }

    private void findPreferences() {

        // Each key here must match an entry key in compatibility_screen.
        PreferenceManager preferenceManager = this.getPreferenceManager();
        carHomePref = preferenceManager.findPreference("clink_carhome");
        carDashboardPref = preferenceManager.findPreference("clink_cardashboard");
        goSmsPref = preferenceManager.findPreference("clink_gosms");
        powerAmpPref = preferenceManager.findPreference("clink_poweramp");
        customCarHomePref = preferenceManager.findPreference("clink_customcarh");
        carHomeUltraPref = preferenceManager.findPreference("clink_carhultra");
        cardockPref = preferenceManager.findPreference("clink_cardockh");
        handcentPref = preferenceManager.findPreference("clink_handscent");
        suggestPref = preferenceManager.findPreference("clink_suggest");
        samsungPref = preferenceManager.findPreference("clink_samsung");
        jarvisPref = preferenceManager.findPreference("clink_jarvis");
        ivonaPref = preferenceManager.findPreference("clink_ivona");

        // On API 23 and later this entry offers Google TTS.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            // The entry keeps its key and only the shown title changes. On these versions,
            // setupPreferences also checks and links to googleTtsPackage, so the title matches.
            ivonaPref.setTitle("GoogleTTS");
        }

        carEntertainmentPref = preferenceManager.findPreference("clink_carentertainment");
        pansiPref = preferenceManager.findPreference("clink_pansi");
        goneMadPref = preferenceManager.findPreference("clink_gonemad");
        kakaoPref = preferenceManager.findPreference("clink_kakao");
        taskerPref = preferenceManager.findPreference("clink_tasker");
        btMonoPref = preferenceManager.findPreference("clink_btmono");
        ninjaSmsPref = preferenceManager.findPreference("clink_ninjasms");
    }

    // Sets the state and click actions of the preferences.
    private void setupPreferences() {

        // Car Home
        if (isAppAvailable(carHomeId)) {

            // This and the next two entries follow one pattern. When the app is present, the entry
            // is disabled with an installed status; otherwise it becomes a store link.
            setInstalledState(carHomePref, true);
        } else {

            bindInstallAction(carHomePref, carHomePackage);
        }

        // Tasker
        if (isAppAvailable(taskerId)) {

            setInstalledState(taskerPref, true);
        } else {

            // The store target is the same package that isAppAvailable checks for taskerId. After
            // installing it, the next setup shows the entry as installed.
            bindInstallAction(taskerPref, "com.example.smstalklocale");
        }

        // Ivona or Google Text-to-Speech
        if (isAppAvailable(ivonaId)) {

            setInstalledState(ivonaPref, true);
        } else {
            
            // Example: on API 23 or later, isAppAvailable checked googleTtsPackage. When that
            // package is missing, the store link below also points to googleTtsPackage. Older
            // versions check ivonaTtsPackage and link to it.
            String storePackage = ivonaTtsPackage;
            
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                storePackage = googleTtsPackage;
            }

            bindInstallAction(ivonaPref, storePackage);
        }

        // Car Dashboard
        if (isAppAvailable(carDashboardId)) {

            // This is the reverse case. When the app is present, the entry opens its instructions
            // box; when it is missing, it links to the store page of carDashboardPackage only,
            // although either of two packages counts as installed.
            bindResolveAction(carDashboardPref, "Car Dashboard", R.string.cmp_cardash);
        } else {

            bindInstallAction(carDashboardPref, carDashboardPackage);
        }

        // Go SMS
        if (!isAppAvailable(goSmsId)) {

            // From here on, an absent app leaves the entry disabled with a not-installed status. A
            // present app turns the entry into an enabled instructions box. No store link is
            // offered for these.
            setInstalledState(goSmsPref, false);
        } else {

            bindResolveAction(goSmsPref, "Go SMS", R.string.cmp_gosms);
        }

        // Poweramp
        if (!isAppAvailable(powerAmpId)) {

            setInstalledState(powerAmpPref, false);
        } else {

            bindResolveAction(powerAmpPref, "PowerAmp", R.string.cmp_poweramp);
        }

        // Custom Car Home
        if (!isAppAvailable(customCarHomeId)) {

            setInstalledState(customCarHomePref, false);
        } else {

            bindResolveAction(customCarHomePref, "Custom Car Home", R.string.cmp_customcarh);
        }

        // Car Home Ultra
        if (!isAppAvailable(carHomeUltraId)) {

            setInstalledState(carHomeUltraPref, false);
        } else {

            bindResolveAction(carHomeUltraPref, "Car Home Ultra", R.string.cmp_carhultra);
        }
        
        // NinjaSMS
        if (!isAppAvailable(ninjaSmsId)) {

            setInstalledState(ninjaSmsPref, false);
        } else {

            bindResolveAction(ninjaSmsPref, "NinjaSMS", R.string.cmp_ninjasms);
        }

        // Car Dock
        if (!isAppAvailable(carDockId)) {

            setInstalledState(cardockPref, false);
        } else {

            bindResolveAction(cardockPref, "Car Dock Home", R.string.cmp_cardockh);
        }

        // Handcent SMS
        if (!isAppAvailable(handcentId)) {

            setInstalledState(handcentPref, false);
        } else {

            bindResolveAction(handcentPref, "Handcent SMS", R.string.cmp_handcent);
        }

        // PanSi SMS
        if (!isAppAvailable(pansiId)) {

            setInstalledState(pansiPref, false);
        } else {

            bindResolveAction(pansiPref, "Pansi SMS", R.string.cmp_pansi);
        }

        // Jarvis
        if (!isAppAvailable(jarvisId)) {

            setInstalledState(jarvisPref, false);
        } else {

            bindResolveAction(jarvisPref, "Jarvis", R.string.cmp_jarvis);
        }

        // GoneMAD
        if (!isAppAvailable(goneMadId)) {

            setInstalledState(goneMadPref, false);
        } else {

            bindResolveAction(goneMadPref, "GoneMAD", R.string.cmp_gonemad);
        }

        // BTmono
        if (!isAppAvailable(btMonoId)) {

            setInstalledState(btMonoPref, false);
        } else {

            bindResolveAction(btMonoPref, "BTmono", R.string.cmp_btmono);
        }

        // KakaoTalk
        if (!isAppAvailable(kakaoId)) {

            setInstalledState(kakaoPref, false);
        } else {

            bindResolveAction(kakaoPref, "KakaoTalk", R.string.cmp_kakao);
        }

        // Lowercasing with Locale.US makes the match independent of the device's locale and of the
        // capitalization of the manufacturer string.
        if (Build.MANUFACTURER.toLowerCase(Locale.US).contains("samsung")) {

            // Enabled only on matching devices. Elsewhere the entry stays disabled, with a summary
            // saying the device does not match.
            samsungPref.setEnabled(true);
            samsungPref.setSummary(R.string.cmp_samsprob);
            samsungPref.setOnPreferenceClickListener(
                    new OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {

                            // The tagged map carries the entry key under "InfoBox", the same tag
                            // the instructions boxes use. Store taps use "Install" instead.
                            tracker.tagEvent("EVENT: Compatibility Click", Collections.singletonMap("InfoBox", preference.getKey()));
                            // The body joins two string resources with a blank line between them.
                            UiUtils.showAlert(Compatibility.this,
                                    getString(R.string.cmp_samsung),
                                    getString(R.string.cmp_samsungbody) + "\n\n" + getString(R.string.cmp_samsungbody_pt2));
                            
                            // Returning false leaves the click unconsumed, so the Preference's
                            // default click handling still runs after the dialog is shown.
                            return false;
                        }
                    });
        } else {

            samsungPref.setEnabled(false);
            samsungPref.setSummary(R.string.cmp_notsams);
        }

        // Bound on every device, unlike the entries above, because it only shows general text.
        carEntertainmentPref.setOnPreferenceClickListener(
                new OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {

                        tracker.tagEvent("EVENT: Compatibility Click", Collections.singletonMap("InfoBox", preference.getKey()));
                        UiUtils.showAlert(Compatibility.this,
                                getString(R.string.cmp_carsystems_header),
                                getString(R.string.cmp_carsystems_body));
                     
                        return false;
                    }
                });

        suggestPref.setOnPreferenceClickListener(
                new OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {

                        tracker.tagEvent("EVENT: Compatibility Click", Collections.singletonMap("InfoBox", preference.getKey()));
                        // Opens a mail composer prefilled with a subject, a body and a recipient.
                        Intent emailIntent = new Intent(Intent.ACTION_SEND);
                        emailIntent.setType("plain/text");
                        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.cmp_emailheader));
                        // The body is the fixed mail text followed by the output of
                        // ErrorFormatter.buildReport. EXTRA_EMAIL takes a String array of recipients.
                        emailIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.cmp_emailbody) + ErrorFormatter.buildReport(Compatibility.this, false));
                        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {"support@smstalk.example"});
                        // Wrapping the intent in a chooser makes the user pick the sending app
                        // each time instead of going to a default.
                        startActivity(Intent.createChooser(emailIntent, getString(R.string.c_sendmail)));

                        return false;
                    }
                });
    }

    /**
     * instructionsRes is the instruction string resource of the app passed.
     * The entry is enabled and opens an info box titled with the app name.
     */
    private void bindResolveAction(Preference parentPref, final String appName, int instructionsRes) {
        
        // Example: for appName X, the body is cmp_resolvebody_p1, a space, X, cmp_resolvebody_p2
        // and then the instructionsRes text. No space is added after the name, so any separator
        // must be in p2.
        final String intro = getString(R.string.cmp_resolvebody_p1) + " " + appName + getString(R.string.cmp_resolvebody_p2);
        final String text = intro + getString(instructionsRes);
        
        // A disabled entry receives no clicks, so the handler below can only fire because of this
        // call.
        parentPref.setEnabled(true);
        parentPref.setSummary(R.string.cmp_cresolve);
        parentPref.setOnPreferenceClickListener(
                new OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {

                        tracker.tagEvent("EVENT: Compatibility Click", Collections.singletonMap("InfoBox", preference.getKey()));
                        // The app name doubles as the dialog title, and both strings were built
                        // once when the entry was bound.
                        UiUtils.showAlert(Compatibility.this, appName, text);
                        return false;
                    }
                });
    }

    /**
     * Disables the entry in both cases, so neither status can be tapped. true shows the installed
     * text and false the not-installed text.
     */
    private void setInstalledState(Preference parentPref, Boolean hasApp) {

        if (hasApp) {

            parentPref.setSummary(R.string.cmp_isti);
        } else {

            parentPref.setSummary(R.string.cmp_noti);
        }

        parentPref.setEnabled(false);
    }

    /**
     * On tap, opens the store page of packageStore. The entry is enabled at the end, since a
     * disabled entry would never deliver the click.
     */
    private void bindInstallAction(Preference parentPref, final String packageStore) {
        
        parentPref.setOnPreferenceClickListener(
                new OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        
                        // Tagged under "Install" rather than "InfoBox", so store taps and info
                        // taps are told apart in the analytics.
                        tracker.tagEvent("EVENT: Compatibility Click", Collections.singletonMap("Install", preference.getKey()));
                        IntentUtils.openPlayStore(Compatibility.this, packageStore);
                        
                        return false;
                    }
                });
        
        parentPref.setSummary(R.string.cmp_clicki);
        parentPref.setEnabled(true);
    }

    /**
     * Maps an id to an install check. Some ids accept either of two packages, and the TTS id
     * checks a different package depending on the API level.
     */
    private Boolean isAppAvailable(Integer check) {

        switch (check) {
        case carHomeId:
            return PackageUtils.isPackageInstalled(this, carHomePackage);
        case carDashboardId:
            // Either the free or the pro package counts as installed. The || skips the second
            // lookup when the first package is found.
            return (PackageUtils.isPackageInstalled(this, carDashboardPackage))
                || (PackageUtils.isPackageInstalled(this, "net.mandaria.cardashboardpro"));
        case goSmsId:
            return (PackageUtils.isPackageInstalled(this, "com.jb.gosms"));
        case powerAmpId:
            return (PackageUtils.isPackageInstalled(this, "com.maxmpz.audioplayer"));
        case customCarHomeId:
            return (PackageUtils.isPackageInstalled(this, "com.bigfwoosh.customcarhome")
                || PackageUtils.isPackageInstalled(this, "com.bigfwoosh.customcarhomedonate"));
        case carHomeUltraId:
            return PackageUtils.isPackageInstalled(this, "spinninghead.carhome");
        case ninjaSmsId:
          return PackageUtils.isPackageInstalled(this, "com.ninja.sms");
        case carDockId:
            return (PackageUtils.isPackageInstalled(this, "net.cwfk.ig88.carhome3"));
        case handcentId:
            return (PackageUtils.isPackageInstalled(this, "com.handcent.nextsms"));
        case pansiId:
            return PackageUtils.isPackageInstalled(this, "com.pansi.msg");
        case jarvisId:
            return (PackageUtils.isPackageInstalled(this, "com.demarco.jarvis"));
        case goneMadId:
            return (PackageUtils.isPackageInstalled(this, "gonemad.gmmp"));
        case btMonoId:
            return (PackageUtils.isPackageInstalled(this, "com.bedoig.BTmono")
                || PackageUtils.isPackageInstalled(this, "com.bedoig.BTmono_Donate"));
        case kakaoId:
            return (PackageUtils.isPackageInstalled(this, "com.kakao.talk"));
        case taskerId:
            return PackageUtils.isPackageInstalled(this, "com.example.smstalklocale");
        case ivonaId:
            // Must agree with the title set in findPreferences and the store target chosen in
            // setupPreferences, which branch on the same API level.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                return PackageUtils.isPackageInstalled(this, googleTtsPackage);
            } else {

                return PackageUtils.isPackageInstalled(this, ivonaTtsPackage);
            }
        }

        // Reached only for an id with no case above.
        return false;
    }
}
