/*
 * Walks the user through two checks for the messenger named by the "appname" intent extra, then
 * returns RESULT_OK to the caller when both pass. The first check asks whether root is needed on
 * this Android version and, if so, whether it is present, granted and paired with BusyBox. The
 * second check asks whether the accessibility service or the notification listener is enabled,
 * depending on ErrorFormatter.usesAccessibilityService(). Each check runs as an AsyncTask:
 * RootCheck starts the second task from its onPostExecute and stores its verdict in the shared
 * rootState field, which the second task reads before it calls finish(). Failures show an
 * indefinite Snackbar whose action opens settings with request code 0; returning from there goes
 * through onActivityResult and runs refreshChecks() again.
 */
package de.caltalin.smstalk.Activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.analytics.session.AnalyticsSession;
import com.talbenia.RootTools;

import de.caltalin.smstalk.libs.SmsTalkSettings;
import de.caltalin.smstalk.libs.util.ErrorFormatter;
import de.caltalin.smstalk.libs.util.IntentUtils;
import de.caltalin.smstalk.libs.util.PackageUtils;
import de.caltalin.smstalk.libs.util.UiUtils;
import de.caltalin.smstalkdemo.R;

import java.util.Collections;
import java.util.concurrent.TimeoutException;

public class AppChecker extends android.support.v7.app.AppCompatActivity {

    /**
     * Analytics session used to tag one event per check result and per Snackbar tap; it is opened
     * in onCreate and onResume and closed in onPause.
     */
    private AnalyticsSession tracker;
    /**
     * Each of these field pairs holds two rows: "first" is the root row and "second" is the
     * accessibility or listener row, and setCheckStatus picks one by its boolean argument.
     */
    private ImageView firstCheckImage, secondCheckImage;
    private TextView firstCheckText, secondCheckText;
    private ProgressBar firstProgressBar, secondProgressBar;
    /**
     * Set by getSelectedApp() during refreshChecks(), before RootCheck runs, so showRootResult can
     * read it later on the main thread.
     */
    private MessengerApp selectedApp;
    /**
     * Written only by RootCheck.showRootCheckResult and read by the second check to decide whether
     * the activity may finish with RESULT_OK.
     */
    private RootState rootState = RootState.notNeeded;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tracker = new AnalyticsSession(this, SmsTalkSettings.getApiKey());
        tracker.open();
        SmsTalkSettings.logInfo("SMS Talk AppChecker", "Creating...");
        setContentView(R.layout.appchecker);
        getSupportActionBar().setTitle(R.string.appchecker_title);
        firstCheckImage = (ImageView) findViewById(R.id.checkImage1);
        secondCheckImage = (ImageView) findViewById(R.id.checkImage2);
        firstCheckText = (TextView) findViewById(R.id.checkText1);
        secondCheckText = (TextView) findViewById(R.id.checkText2);
        firstProgressBar = (ProgressBar) findViewById(R.id.checkProgess1);
        secondProgressBar = (ProgressBar) findViewById(R.id.checkProgess2);
        // Starts the check chain; nothing else in onCreate waits for it.
        refreshChecks();
    }

    // ================== Snackbars with action listeners ================

    private void showSnackbar(String text, View.OnClickListener clickListener, boolean offerIgnore) {
        // The bar is always indefinite, so it has no timeout. The offerIgnore flag only chooses the
        // action label: ignore when true, click-here when false.
        Snackbar bar = Snackbar.make(findViewById(R.id.layout_coordinator), text, Snackbar.LENGTH_INDEFINITE);
        int actionLabel = offerIgnore ? R.string.appchecker_toast_ignore : R.string.appchecker_clickHerev2;
        // With a null listener the bar gets no action button and stays on screen, because it never
        // times out.
        if(clickListener != null) {
            bar.setAction(actionLabel, clickListener);
        }
        ((TextView) bar.getView().findViewById(R.id.snackbar_text)).setMaxLines(10);
        bar.show();
    }

    // ================== Plain functions ================

    /** Does the root and accessibility check */
    private void refreshChecks() {
        //Reset text and visibility
        firstProgressBar.setVisibility(View.VISIBLE);
        // Puts both rows back into their spinner state, so a rerun after returning from settings
        // starts from a clean display.
        secondProgressBar.setVisibility(View.VISIBLE);
        firstCheckImage.setVisibility(View.INVISIBLE);
        secondCheckImage.setVisibility(View.INVISIBLE);
        firstCheckText.setText(R.string.appchecker_checkingRoot);
        secondCheckText.setText(R.string.appchecker_checkingListener);
        // The second row's label depends on which mechanism this build checks, and it matches the
        // label that setCheckStatus uses later for that row.
        if(ErrorFormatter.usesAccessibilityService()) {
            secondCheckText.setText(R.string.appchecker_checkingService);
        }

        // Each run starts as cancelled. Only finishListener and the two second-check success paths
        // switch the result to RESULT_OK, so leaving with Back reports cancelled.
        this.setResult(RESULT_CANCELED);
        // getSelectedApp() also stores selectedApp, which showRootResult needs once the root
        // result arrives.
        new RootCheck().execute(getSelectedApp());
    }

    private void showTalkBackWarning() {
        // The service is identified in "package/service-class" component form.
        if(PackageUtils.isAccessibilityServiceEnabled(this, "com.google.android.marvin.talkback/com.google.android.marvin.talkback.TalkBackService")) {
            Toast.makeText(this, R.string.appchecker_talkBackActive, Toast.LENGTH_LONG).show();
            Toast.makeText(this, R.string.appchecker_talkBackActive, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the extra through Enum.valueOf, so the extra must be an exact constant name such as
     * "WhatsApp". Any other non-null text makes valueOf throw IllegalArgumentException, and a
     * missing extra yields null.
     */
    private MessengerApp getSelectedApp() {
        String messengerName = getIntent().getStringExtra("appname");
        if (messengerName == null) return null;

        selectedApp = MessengerApp.valueOf(messengerName);
        return selectedApp;
    }

    /** Displays a warning if the selected instant messenger is not installed */
    private void warnIfNotInstalled() {
        // With no "package" extra no warning is shown. The checks below only suppress the toast
        // when a known alternative build of the same messenger is installed.
        String packageName = getIntent().getStringExtra("package");
        if (packageName == null) return;
        if (!PackageUtils.isPackageInstalled(this, packageName)) {
            //In case of Telegram, allow also beta version
            if(packageName.equals("org.telegram.messenger") && (PackageUtils.isPackageInstalled(this, "org.telegram.android.beta") || PackageUtils.isPackageInstalled(this, "org.telegram.android"))) return;

            //In case of WhatsApp, show no warning if gb is installed
            if(packageName.equals("com.whatsapp") && PackageUtils.isPackageInstalled(this, "com.gbwhatsapp")) return;

            //In case of Threema, allow also ThreemaWork
            if(packageName.equals("ch.threema.app") && PackageUtils.isPackageInstalled(this, "ch.threema.app.work")) return;

            String name = getSelectedApp().name();
            if(name == null) {
                SmsTalkSettings.logInfo("SMS Talk AppChecker", "Appname = null, this shouldn't happen oO");
                return;
            }
            // The toast uses the longer display name for this constant and the enum name for every
            // other app.
            if(name.equals(MessengerApp.Facebook.name())) {
                name = "Facebook Messenger";
            }
            Toast.makeText(this, getString(R.string.e_app_notinstalled_warning) + " " + name + " " + getString(R.string.e_app_notinstalled), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds the root failure Snackbar. While stop is false, the action is labelled ignore and
     * runs finishListener, which finishes with RESULT_OK even though the second check was not
     * started. When stop is true, the second row is marked aborted and no action is attached.
     * noBusyBox always forces stop, but it gets a click-here action that opens the Play Store
     * instead.
     */
    private void showRootResult(RootState rootState, boolean stop) {
        String text = "";
        View.OnClickListener listener = null;

        String whyText;
        // CallAccept has its own explanation of why root is needed, and every other app gets the
        // WhatsApp text.
        if(selectedApp.equals(MessengerApp.CallAccept)) {
            whyText = getString(R.string.appchecker_whyRootCallAccept);
        } else {
            whyText = getString(R.string.appchecker_whyRootWhatsApp);
        }

        // The three plain root failures share the second text part and the why paragraph.
        // noBusyBox uses its own second part and no why text, which is why it is handled
        // separately at the end.
        switch (rootState) {
            case accessDenied:
                text = getString(R.string.appchecker_rootLayout_p1_denied) + " - " + getString(R.string.appchecker_rootLayout_p2) + "\n\n" + whyText;
                break;
            case notFound:
                text = getString(R.string.appchecker_rootLayout_p1_notFound) + " - " + getString(R.string.appchecker_rootLayout_p2) + "\n\n" + whyText;
                break;
            case timedOut:
                text = getString(R.string.appchecker_rootLayout_p1_timedOut) + " - " + getString(R.string.appchecker_rootLayout_p2) + "\n\n" + whyText;
                break;
            case noBusyBox:
                text = getString(R.string.appchecker_rootLayout_p1_noBusyBox) + " - " + getString(R.string.appchecker_rootLayout_p2_noBusyBox);
                stop = true;
        }

        // Example: accessDenied with stop false gives an "ignore" action wired to finishListener.
        // timedOut with stop true marks the second row with the error icon and shows no button.
        if(!stop) listener = finishListener;
        else setCheckStatus(CheckStatus.error, ErrorFormatter.usesAccessibilityService() ? R.string.appchecker_checkingService : R.string.appchecker_checkingListener, R.string.appchecker_checkAborted, false);
        // offerIgnore is false only for noBusyBox, which gives that bar the click-here label over
        // busyBoxListener.
        showSnackbar(text, rootState == RootState.noBusyBox ? busyBoxListener : listener, rootState != RootState.noBusyBox);
    }

    /**
     * openAccessibility picks the screen to open: accessibility settings when true,
     * notification-listener settings when false. Tapping shows toastResource first. Request code 0
     * makes the return go through onActivityResult, which repeats all checks.
     */
    private void showAccessibilityPrompt(final int toastResource, int textResource, boolean openAccessibility) {
        View.OnClickListener openAccessibilitySettings = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Display a toast that explains the steps
                Toast.makeText(AppChecker.this, toastResource, Toast.LENGTH_LONG).show();
                // The "reason" value tells this tap apart from the notification-settings and
                // busybox taps, which share the same event name.
                tracker.tagEvent("EVENT: Appchecker Click", Collections.singletonMap("reason", "accessibility"));
                //Call the settings intent
                startActivityForResult(new Intent(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS), 0);
            }
        };
        View.OnClickListener openListenerSettings = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Display a toast that explains the steps
                Toast.makeText(AppChecker.this, toastResource, Toast.LENGTH_LONG).show();
                tracker.tagEvent("EVENT: Appchecker Click", Collections.singletonMap("reason", "notificationSettings"));
                //Call the settings intent
                startActivityForResult(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"), 0);
            }
        };
        String message = getString(textResource);
        View.OnClickListener clickListener = !openAccessibility ? openListenerSettings : openAccessibilitySettings;
        showSnackbar(message, clickListener, false);
    }

    /** Sets an image and text for the given check */
    private void setCheckStatus(CheckStatus status, int labelRes, int statusRes, boolean first) {
        // The label text and the status text are joined with three spaces into one TextView, so
        // the row reads as label followed by result.
        String labelAndStatus = getString(labelRes) + "   " + getString(statusRes);
        TextView textView;
        ImageView statusView;
        ProgressBar progressView;

        // true selects the root row and false selects the accessibility or listener row.
        if(first) {
            statusView = firstCheckImage;
            textView = firstCheckText;
            progressView = firstProgressBar;
        } else {
            statusView = secondCheckImage;
            textView = secondCheckText;
            progressView = secondProgressBar;
        }
        textView.setText(labelAndStatus);

        // progress carries -1 as its icon id. This branch hides the image instead of loading it,
        // so setImageResource only ever receives the real drawables of the other constants.
        if (status == CheckStatus.progress) {
            //Progressbar
            statusView.setVisibility(View.INVISIBLE);
            progressView.setVisibility(View.VISIBLE);
        } else {
            //Icon
            progressView.setVisibility(View.INVISIBLE);
            statusView.setVisibility(View.VISIBLE);
            statusView.setImageResource(status.iconResId);
        }
    }

    // ================== Listeners ================

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        //Check again after returning from the settings
        refreshChecks();
    }

    /**
     * Action behind the root failure "ignore" button: it accepts the current state, warns if the
     * messenger package is missing and closes with RESULT_OK.
     */
    private final View.OnClickListener finishListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setResult(RESULT_OK);
            warnIfNotInstalled();
            finish();
        }
    };

    /**
     * Opens that package's store page and leaves this activity and its Snackbar as they are.
     */
    private final View.OnClickListener busyBoxListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            //noinspection SpellCheckingInspection
            IntentUtils.openPlayStore(AppChecker.this, "stericson.busybox");
            tracker.tagEvent("EVENT: Appchecker Click", Collections.singletonMap("reason", "busybox"));
        }
    };

    // ================== Lifecycle ================

    @Override
    public void onResume() {
        super.onResume();
        tracker.open();
    }

    @SuppressWarnings("EmptyMethod")
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onPause() {
        // Pairs with the tracker.open() call in onResume.
        tracker.close();
        super.onPause();
    }

    // ================== Enums and classes ================

    public enum MessengerApp {
        /**
         * The arguments are root requirement, whether the second check applies, and a numeric id.
         * The ids are explicit and not in declaration order, since Viber has 108 and CallAccept
         * 107, so reordering constants keeps them. Renaming a constant, however, breaks "appname"
         * extras, because lookup goes through valueOf.
         */
        GTalk(RootRequirement.NOTNEEDED, true, 100),
        KakaoTalk(RootRequirement.NOTNEEDED, true, 101),
        /**
         * RootCheck treats this as needing root only when SDK_INT is below JELLY_BEAN. From API 16
         * on the root row reads not required.
         */
        WhatsApp(RootRequirement.BELOW_ANDROID_16, true, 102),
        Facebook(RootRequirement.NOTNEEDED, true, 103),
        GVoice(RootRequirement.NOTNEEDED, true, 104),
        Threema(RootRequirement.NOTNEEDED, true, 105),
        Telegram(RootRequirement.NOTNEEDED, true, 106),
        Viber(RootRequirement.NOTNEEDED, true, 108),
        Wifi_SMS(RootRequirement.NOTNEEDED, true, 109),
        /**
         * CallAccept is the only constant whose second check reports notNeeded, and it needs root
         * only from LOLLIPOP up to, but not including, O.
         */
        CallAccept(RootRequirement.ANDROID_LOLLIPOP_TILL_OREO, false, 107),
        IM_Reply(RootRequirement.NOTNEEDED, true, 110);

        public final RootRequirement requirement;
        public final boolean needsAccessibility;
        public final int id;
        MessengerApp(RootRequirement requirement, boolean needsAccessibility, int id) {
            this.requirement = requirement;
            this.needsAccessibility = needsAccessibility;
            this.id = id;
        }
    }

    /**
     * Maps each row state to the icon setCheckStatus shows. progress has no icon and uses a
     * spinner instead.
     */
    private enum CheckStatus {
        progress(-1),
        okay(R.drawable.ic_menu_tick),
        warning(R.drawable.ic_menu_warning),
        error(R.drawable.ic_menu_cancel);

        public int iconResId;
        CheckStatus(int iconResId) {
            this.iconResId = iconResId;
        }
    }

    /**
     * Result of RootCheck. notNeeded and accesGranted count as passing, and every other value
     * makes RootCheck show a Snackbar.
     */
    private enum RootState {
        notNeeded,
        accesGranted,
        accessDenied,
        notFound,
        timedOut,
        noBusyBox
    }

    private enum AccessibilityState {
        notNeeded,
        androidServiceDisabled,
        serviceNotSelected,
        serviceSelected,
        otherVersionChecked
    }

    private enum NotificationListenerState {
        notNeeded,
        notSelected,
        selected,
        otherVersionChecked
    }

    /**
     * Runs the root probes off the main thread. state and app are written in doInBackground and
     * read in onPostExecute, which AsyncTask runs on the main thread after the background work is
     * complete.
     */
    private class RootCheck extends AsyncTask<MessengerApp, Void, Void> {
        private RootState state;
        private MessengerApp app;

        @Override
        protected Void doInBackground(MessengerApp... messengerApps) {
            // Only the first argument is used. refreshChecks passes exactly one app.
            app = messengerApps[0];
            //If the app has nothing do to with root, we can finish immediately
            if (app.requirement == RootRequirement.NOTNEEDED || (app.requirement == RootRequirement.BELOW_ANDROID_16 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) || (app.requirement == RootRequirement.ANDROID_LOLLIPOP_TILL_OREO && (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || Build.VERSION.SDK_INT >= Build.VERSION_CODES.O))) {
                state = RootState.notNeeded;
                return null;
            }

            //Check Root
            if(!RootTools.isRootAvailable()) {
                state = RootState.notFound;
                return null;
            }

            //Check if root was granted
            try {
                // A TimeoutException from this probe is reported as timedOut rather than denied.
                if(RootTools.isAccessGiven()) {
                    state = RootState.accesGranted;
                } else {
                    state = RootState.accessDenied;
                }
            } catch (TimeoutException e) {
                state = RootState.timedOut;
            }
            //Check for busybox, CallAccept doesn't have that dependency
            if(!RootTools.isBusyboxAvailable() && !app.equals(MessengerApp.CallAccept)) {
                state = RootState.noBusyBox;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            showRootCheckResult(aVoid);
        }

        protected void showRootCheckResult(Void aVoid) {
            // Published first so the second check, started at the end of this method, sees the
            // final root verdict.
            rootState = state;
            CheckStatus status;
            boolean okay = false;
            // For optional root it is a warning, otherwise an error
            if(app.requirement == RootRequirement.OPTIONAL) {
                status = CheckStatus.warning;
                okay = true;
            } else {
                status = CheckStatus.error;
            }
            //Set the correct icon
            switch (state) {
                case notNeeded:
                    setCheckStatus(CheckStatus.okay, R.string.appchecker_checkingRoot, R.string.appchecker_notReq, true);
                    okay = true;
                    break;
                case accesGranted:
                    setCheckStatus(CheckStatus.okay, R.string.appchecker_checkingRoot, R.string.appchecker_rootGranted, true);
                    okay = true;
                    break;
                case accessDenied:
                    setCheckStatus(status, R.string.appchecker_checkingRoot, R.string.appchecker_rootFoundButNotGranted, true);
                    break;
                case notFound:
                    setCheckStatus(status, R.string.appchecker_checkingRoot, R.string.appchecker_notFound, true);
                    break;
                case timedOut:
                    setCheckStatus(status, R.string.appchecker_checkingRoot, R.string.appchecker_timeOut, true);
                    break;
                case noBusyBox:
                    setCheckStatus(status, R.string.appchecker_checkingRoot, R.string.appchecker_noBusyBox, true);
                    break;
            }

            //Log the event
            tracker.tagEvent("EVENT: Appchecker ROOT", Collections.singletonMap(app.name(), state.name()));

            //Display the appropriate menu so the user knows what's going on and can take action
            if(state != RootState.notNeeded && state != RootState.accesGranted) {
               // stop is true only for NEEDED. For other requirements the Snackbar offers ignore,
               // and the caller can finish from there.
               showRootResult(state, app.requirement == RootRequirement.NEEDED);
            }
            //Check the other one as well
            if(okay) {
                if(ErrorFormatter.usesAccessibilityService()) {
                    new AccessibilityCheck().execute(app);
                } else {
                    new NotificationListenerCheck().execute(app);
                }
            }
        }
    }

    @SuppressWarnings("ConstantConditions")
    private class AccessibilityCheck extends AsyncTask<MessengerApp, Void, Void> {

        private AccessibilityState state;
        private String thisServiceName;
        private String thisServiceShortName;
        private String otherServiceName;
        private MessengerApp app;

        @Override
        protected Void doInBackground(MessengerApp... messengerApps) {
            // Delays the second row's result by at least 1.5 seconds on the background thread.
            SystemClock.sleep(1500);

            // The three names come from SmsTalkSettings with different flag pairs. The full name
            // is matched against running services, the short one against enabled services, and the
            // other one against both the list and installed packages.
            thisServiceName = SmsTalkSettings.getInstantMessengerName(false, false);
            thisServiceShortName = SmsTalkSettings.getInstantMessengerName(true, false);
            otherServiceName = SmsTalkSettings.getInstantMessengerName(true, true);

            app = messengerApps[0];
            //If the app has nothing do to with accessibility, we can finish immediately
            if(!app.needsAccessibility) {
                state = AccessibilityState.notNeeded;
                return null;
            }
            //Check if the accessibility service is activated
            //Abort if not
            int accessibilityEnabled = 0;
            try {
                // Throws SettingNotFoundException when the setting is absent. In that case the
                // result falls back to whether this app's service is running.
                accessibilityEnabled = Settings.Secure.getInt(getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED);
            } catch (Settings.SettingNotFoundException e) {
                if(PackageUtils.isServiceRunning(AppChecker.this, thisServiceName)) {
                    state = AccessibilityState.serviceSelected;
                } else {
                    state = AccessibilityState.androidServiceDisabled;
                }
                return null;
            }
            // 0 means accessibility is switched off globally, so no single service can be active.
            if (accessibilityEnabled == 0) {
                state = AccessibilityState.androidServiceDisabled;
                return null;
            }
            // This stays the result unless a matching entry turns up in the enabled-services list,
            // including when that list is null.
            state = AccessibilityState.serviceNotSelected;
            //Check if our specific service is selected
            String settingValue = Settings.Secure.getString(getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
            if (settingValue != null) {
                TextUtils.SimpleStringSplitter stringColonSplitter = new TextUtils.SimpleStringSplitter(':');
                stringColonSplitter.setString(settingValue);
                while (stringColonSplitter.hasNext()) {
                    String accessibilityService = stringColonSplitter.next();
                    //Check for the other version
                    if (accessibilityService.equalsIgnoreCase(otherServiceName) && PackageUtils.isPackageInstalled(AppChecker.this, otherServiceName)) {
                        state = AccessibilityState.otherVersionChecked;
                        return null;
                    }
                    if (accessibilityService.equalsIgnoreCase(thisServiceShortName)) {
                        state = AccessibilityState.serviceSelected;
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            showAccessibilityResult(aVoid);
        }

        /**
         * The three error states each mark the row and show a prompt that opens the accessibility
         * settings, since showAccessibilityPrompt gets true.
         */
        protected void showAccessibilityResult(Void aVoid) {
            boolean okay = false;
            //Set the correct icon
            switch (state) {
                case notNeeded:
                    setCheckStatus(CheckStatus.okay, R.string.appchecker_checkingService, R.string.appchecker_notReq, false);
                    okay = true;
                    break;
                case serviceSelected:
                    setCheckStatus(CheckStatus.okay, R.string.appchecker_checkingService, R.string.appchecker_accessibilityServiceActive, false);
                    okay = true;
                    break;
                case androidServiceDisabled:
                    setCheckStatus(CheckStatus.error, R.string.appchecker_checkingService, R.string.appchecker_accessibilityDisabled, false);
                    showAccessibilityPrompt(R.string.appchecker_toast_ActivateAndCheck, R.string.appchecker_layoutAcNotActive, true);
                    break;
                case serviceNotSelected:
                    setCheckStatus(CheckStatus.error, R.string.appchecker_checkingService, R.string.appchecker_accessibilityServiceNotActive, false);
                    showAccessibilityPrompt(R.string.appchecker_toast_Check, R.string.appchecker_layoutAcActive, true);
                    break;
                case otherVersionChecked:
                    setCheckStatus(CheckStatus.error, R.string.appchecker_checkingService, R.string.appchecker_accessibilityVersionConflict, false);
                    showAccessibilityPrompt(R.string.appchecker_toast_bothSelected, R.string.appchecker_layoutAcVersionConflict, true);
                    break;
            }
            //Log the event
            tracker.tagEvent("EVENT: Appchecker ACCESSIBILITY", Collections.singletonMap(app.name(), state.name()));

            //Proceed if both are okay
            if(okay && (rootState == RootState.accesGranted || rootState == RootState.notNeeded)) {
                setResult(RESULT_OK);
                warnIfNotInstalled();
                // The TalkBack toast is shown only on this accessibility path, not after the
                // notification-listener check.
                showTalkBackWarning();
                finish();
            }
        }
    }

    private class NotificationListenerCheck extends AsyncTask<MessengerApp, Void, Void> {

        private NotificationListenerState state;
        private String thisServiceName;
        private String otherServiceName;
        private MessengerApp app;

        @Override
        protected Void doInBackground(MessengerApp... messengerApps) {
            // Delays the listener result by at least one second on the background thread.
            SystemClock.sleep(1000);
            // Both names are in "package/class" component form: this build's listener and the
            // other build's listener. They are matched case-insensitively against the
            // enabled_notification_listeners secure setting.
            thisServiceName = "de.caltalin.smstalkdemo" + "/" + "de.caltalin.smstalk.Services.NotificationListener";

            otherServiceName = "de.caltalin.smstalk" + "/" + "de.caltalin.smstalk.Services.NotificationListener";

            app = messengerApps[0];
            //If the app has nothing do to with accessibility, we can finish immediately
            if(!app.needsAccessibility) {
                state = NotificationListenerState.notNeeded;
                return null;
            }

            SmsTalkSettings.logInfo("SMS Talk AppChecker", "thisVersionServiceForChecking=" + thisServiceName);
            SmsTalkSettings.logInfo("SMS Talk AppChecker", "otherVersionServiceForChecking=" + otherServiceName);

            // This remains the result when the setting is null or lists neither component.
            state = NotificationListenerState.notSelected;
            //Check if our specific service is selected
            TextUtils.SimpleStringSplitter stringColonSplitter = new TextUtils.SimpleStringSplitter(':');
            String settingValue = Settings.Secure.getString(getContentResolver(), "enabled_notification_listeners");
            SmsTalkSettings.logInfo("SMS Talk AppChecker", "enabled_notification_listeners=" + settingValue);

            if (settingValue != null) {
                SmsTalkSettings.logInfo("SMS Talk AppChecker", "Not null!");
                stringColonSplitter.setString(settingValue);
                while (stringColonSplitter.hasNext()) {
                    String listenerComponent = stringColonSplitter.next();
                    //Check for the other version
                    if (listenerComponent.equalsIgnoreCase(otherServiceName)) {
                        state = NotificationListenerState.otherVersionChecked;
                        SmsTalkSettings.logInfo("SMS Talk AppChecker", "Other version is active");
                        return null;
                    }
                    if (listenerComponent.equalsIgnoreCase(thisServiceName)) {
                        state = NotificationListenerState.selected;
                        SmsTalkSettings.logInfo("SMS Talk AppChecker", "Correct version is selected");
                    }
                }
            }
            SmsTalkSettings.logInfo("SMS Talk AppChecker", "None selected");
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            showNotificationResult(aVoid);
        }

        protected void showNotificationResult(Void aVoid) {
            boolean okay = false;
            //Set the correct icon
            switch(state) {
                case notNeeded:
                    setCheckStatus(CheckStatus.okay, R.string.appchecker_checkingListener, R.string.appchecker_notReq, false);
                    okay = true;
                    break;
                case selected:
                    // Only on API 16 to 18, meaning JELLY_BEAN inclusive to KITKAT exclusive, does
                    // WhatsApp also get the calibration notification when the listener is active.
                    if(app.equals(MessengerApp.WhatsApp) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                        UiUtils.showCalibrationNotification(AppChecker.this);
                    }
                    setCheckStatus(CheckStatus.okay, R.string.appchecker_checkingListener, R.string.appchecker_notiListenerActive, false);
                    okay = true;
                    break;
                case notSelected:
                    setCheckStatus(CheckStatus.error, R.string.appchecker_checkingListener, R.string.appchecker_notiListenerNotActive_lay, false);
                    // false makes the prompt open notification-listener settings instead of
                    // accessibility settings.
                    showAccessibilityPrompt(R.string.appchecker_toast_Check, R.string.appchecker_notiListenerNotActive, false);
                    break;
                case otherVersionChecked:
                    setCheckStatus(CheckStatus.error, R.string.appchecker_checkingListener, R.string.appchecker_accessibilityVersionConflict, false);
                    showAccessibilityPrompt(R.string.appchecker_toast_bothSelected, R.string.appchecker_layoutAcVersionConflict, false);
                    break;
            }
            //Log the event
            tracker.tagEvent("EVENT: Appchecker ACCESSIBILITY", Collections.singletonMap(app.name(), state.name()));

            //Proceed if both are okay
            if(okay && (rootState == RootState.accesGranted || rootState == RootState.notNeeded)) {
                setResult(RESULT_OK);
                warnIfNotInstalled();
                finish();
            }
        }
    }

    // ================== Constants ================

    private enum RootRequirement {
        /**
         * RootCheck returns notNeeded at once.
         */
        NOTNEEDED,
        /**
         * A root failure shows a warning icon and the second check still runs.
         */
        OPTIONAL,
        /**
         * Root is checked only below API 16, JELLY_BEAN.
         */
        BELOW_ANDROID_16,
        /**
         * Root is checked only from API 21, LOLLIPOP, up to but not including API 26, O.
         */
        ANDROID_LOLLIPOP_TILL_OREO,
        /**
         * A root failure stops the chain with no ignore action, and the second row is marked
         * aborted.
         */
        NEEDED,
    }

}
