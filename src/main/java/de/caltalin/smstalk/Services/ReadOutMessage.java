/*
 * Reads one incoming message aloud for each start request, then decides whether to hand off to a
 * voice-reply add-on or let the next queued message run. onStartCommand loads settings and calls
 * parseExtras, which builds the spoken text and the TtsPlayer. It then registers a kill receiver
 * and starts speech. When speech ends, speechListener tags the outcome, closes the stop screen,
 * and either posts a StatusRequest to the handler or broadcasts QUEUEPROC and stops the service.
 * The listeners, receiver and StatusRequest all share the fields parseExtras fills in.
 */
package de.caltalin.smstalk.Services;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.widget.Toast;

import com.analytics.session.AnalyticsSession;
import com.talbenia.RootTools;

import de.caltalin.smstalk.Activities.StopIt;
import de.caltalin.smstalk.Activities.TextReplacement;
import de.caltalin.smstalk.libs.AppRater;
import de.caltalin.smstalk.libs.PreferenceStore;
import de.caltalin.smstalk.libs.SmsTalkSettings;
import de.caltalin.smstalk.libs.TtsPlayer;
import de.caltalin.smstalk.libs.VcCommunication;
import de.caltalin.smstalk.libs.util.ErrorFormatter;
import de.caltalin.smstalk.libs.util.IntentUtils;
import de.caltalin.smstalk.libs.util.PackageUtils;
import de.caltalin.smstalkdemo.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class ReadOutMessage extends Service {

    /**
     * Parsed from the "typeenum" extra; it picks the announcement label, the subject handling and
     * whether a reply is offered.
     */
    private TtsPlayer.MessageType messageType;

    /**
     * Starts empty but is overwritten by the "messageSenderName" extra in parseExtras, and may
     * later be spelled out digit by digit.
     */
    private String senderName = "";
    private String phoneNumber = "";

    private SmsTalkSettings settings;
    /**
     * True when Bluetooth output is enabled and no Bluetooth attempt was made yet; it also picks
     * the audio stream passed to the stop screen.
     */
    private boolean preferHeadset = false;
    /**
     * Taken from the "high" extra and only forwarded to the stop screen.
     */
    private int queuedCount;
    /**
     * Set by killReceiver so that onResult reports a dismissed-and-killed finish instead of the
     * raw TTS event.
     */
    private boolean killedIt = false;
    private boolean rootAvailable = false;

    private AnalyticsSession tracker;

    /**
     * Created at the end of parseExtras, so onStartCommand must parse extras before calling
     * tts.init() or registering killReceiver.
     */
    private TtsPlayer tts;
    private boolean isStale;


    // noinspection ConstantConditions
    private TtsPlayer.ResultListener speechListener = new TtsPlayer.ResultListener() {
        // Runs once speech ends. It records the finish state, closes the stop screen and then
        // picks one of three paths: a voice reply through a StatusRequest, launching a custom app,
        // or releasing the queue and stopping the service.
        @Override
        public void onResult(TtsPlayer.TtsEvent result, TtsPlayer.InitState initState,
                             Integer vol, TtsPlayer.MessageType resultType) {
            if (killedIt)
                tracker.tagEvent("EVENT: Output completed", Collections.singletonMap("FinishState", "utteranceDismissedAndKilled"));
            else
                tracker.tagEvent("EVENT: Output completed", Collections.singletonMap("FinishState", result.name()));
            // Only fully spoken messages count toward the rating prompt; stopped or failed output
            // does not.
            if (result == TtsPlayer.TtsEvent.utteranceCompleted) {
                AppRater.incrementLaunchCount(ReadOutMessage.this);
            }
            SmsTalkSettings.logInfo("SMS Talk ReadoutMessage", "Send broadcast to kill the fancy screen");
            IntentUtils.sendLocalBroadcast(ReadOutMessage.this, "de.caltalin.smstalkdemo.KILL_IT");
            // Short pause so the KILL_IT broadcast can close the screen before the next step.
            SystemClock.sleep(100);
            // With root, WhatsApp is killed after its message, one further second later.
            if (rootAvailable) {
                if (resultType.equals(TtsPlayer.MessageType.WHATSAPP)) {
                    SystemClock.sleep(1000);
                    killWhatsApp();
                }
            }
            final boolean isOnline = ErrorFormatter.isOnline(ReadOutMessage.this);
            if (!settings.voiceConfig.custom) {
                // A reply is offered only for SMS or TEST messages that finished normally and only
                // when online or offline recognition is enabled; every other case frees the queue
                // at once.
                if ((settings.voiceConfig.online || settings.voiceConfig.offline)
                        && (messageType == TtsPlayer.MessageType.SMS ||
                        messageType == TtsPlayer.MessageType.TEST) &&
                        result == TtsPlayer.TtsEvent.utteranceCompleted) {
                    // The init result is passed as the Bluetooth flag to the reply request; it is
                    // true only for initSuccess.
                    boolean btConnected = (initState == TtsPlayer.InitState.initSuccess);
                    final Runnable notConnected = new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(ReadOutMessage.this,
                                    R.string.error_NoConnection,
                                    Toast.LENGTH_LONG).show();
                        }
                    };
                    // Both modes enabled means current connectivity decides. Online-only without a
                    // network shows a toast and ends the service. Offline-only always requests
                    // offline recognition.
                    if (settings.voiceConfig.online && settings.voiceConfig.offline) {
                        postStatusRequest(isOnline, vol, btConnected);
                    } else if (settings.voiceConfig.online && isOnline)
                        postStatusRequest(true, vol, btConnected);
                    else if (settings.voiceConfig.online) {
                        // The toast is posted through a handler instead of shown directly from the
                        // listener.
                        final Handler handler = new Handler();
                        handler.post(notConnected);
                        IntentUtils.sendLocalBroadcast(ReadOutMessage.this, "de.caltalin.smstalkdemo.QUEUEPROC");
                        stopSelf();
                    } else if (settings.voiceConfig.offline)
                        postStatusRequest(false, vol, btConnected);
                } else {
                    // QUEUEPROC lets the next queued message start before this service stops
                    // itself.
                    IntentUtils.sendLocalBroadcast(ReadOutMessage.this, "de.caltalin.smstalkdemo.QUEUEPROC");
                    stopSelf();
                }

            } else {
                // A custom voice app is launched in a new task, since a Service has no task of its
                // own. A missing activity only produces a toast naming customAppName, and the
                // queue is released in either case.
                Intent googleVoiceIntent = PackageUtils.getLaunchIntent(ReadOutMessage.this, settings.voiceConfig.customPackage);
                googleVoiceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    startActivity(googleVoiceIntent);
                } catch (final ActivityNotFoundException e) {
                    // Uses the handler field declared further down; it is initialised with the
                    // instance, before any callback can run.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(ReadOutMessage.this, getString(R.string.e_googlenow).replace("%app%",
                                            ReadOutMessage.this.settings.voiceConfig.customAppName),
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
                IntentUtils.sendLocalBroadcast(ReadOutMessage.this, "de.caltalin.smstalkdemo.QUEUEPROC");
                stopSelf();
            }
        }
    };
    /**
     * Called by TtsPlayer once speech starts stopping is possible; it opens StopIt only when the
     * stop screen is enabled.
     */
    private TtsPlayer.Runnable_Done stopListener = new TtsPlayer.Runnable_Done() {
        @Override
        public void run() {
            if (settings.stopScreenEnabled)
                showStopScreen();
        }
    };

    /**
     * Listens for KILL_SPEECH. The "killedit" extra defaults to false, and tts.stop(true) ends
     * speech so speechListener still runs.
     */
    private final BroadcastReceiver killReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {
            killedIt = i.getBooleanExtra("killedit", false);
            tts.stop(true);
        }
    };
    /**
     * Created on the thread that builds the service, so posted toasts and StatusRequests run on
     * that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Order matters: settings must exist before parseExtras reads them, and parseExtras creates
     * tts before the receiver can call it and before tts.init(). START_NOT_STICKY keeps the system
     * from restarting the service with no intent after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        tracker = new AnalyticsSession(this, SmsTalkSettings.getApiKey());
        tracker.open();
        SmsTalkSettings.logInfo("SMS Talk ReadoutMessage", "Starting TTS");

        settings = new SmsTalkSettings(this);

        SmsTalkSettings.logInfo("SMS Talk ReadoutMessage", "Get extras");
        Bundle extras = intent.getExtras();
        parseExtras(extras);

        SmsTalkSettings.logInfo("SMS Talk ReadoutMessage", "Initialising mTts now");
        IntentFilter filter = new IntentFilter();
        filter.addAction("de.caltalin.smstalkdemo.KILL_SPEECH");
        SmsTalkSettings.logInfo("SMS Talk ReadoutMessage", "registering Receiver");
        IntentUtils.registerReceiver(this, filter, killReceiver);
        if (settings.localeSettings.delaySecs > 0)
            tracker.tagEvent("SET: Delay", Collections.singletonMap("Delay", String.valueOf(settings.localeSettings.delaySecs)));

        // Records the state of each output toggle as a string, one map entry per toggle.
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("Always", settings.toggles.enabled.toString());
        map.put("CarMode", settings.toggles.carMode.toString());
        map.put("BT", settings.toggles.bluetooth.toString());
        map.put("Headset", settings.toggles.headset.toString());
        map.put("Navigation", settings.toggles.navigation.toString());
        map.put("Never", settings.toggles.disabled.toString());
        tracker.tagEvent("START: TTS Output", map);
        tts.init();
        return START_NOT_STICKY;
    }

    /**
     * Reads the announcement template for another locale without changing the service's own
     * resources. The Configuration is copied first, then a separate configuration context is
     * built, which needs API 17; parseExtras checks that level before calling.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private String getLocalizedAnnouncement(Context c, Locale desiredLocale) {
        Configuration conf = c.getResources().getConfiguration();
        conf = new Configuration(conf);
        conf.setLocale(desiredLocale);
        Context localizedContext = c.createConfigurationContext(conf);
        Resources localizedResources = localizedContext.getResources();
        String got = localizedResources.getString(R.string.e_defaultT);
        SmsTalkSettings.logInfo("SMS Talk ReadoutMessage", "Got native announcement: " + got);
        return got;
    }

    /**
     * Turns the start extras into a TtsSettings and a TtsPlayer. It reads type, number, body,
     * language and root flags, may load a native announcement, builds the spoken text from the
     * user's replacement and cleanup settings, wraps it in the announcement template and builds
     * tts.
     */
    private void parseExtras(Bundle extras) {
        messageType = TtsPlayer.parseType(extras.getString("typeenum"));
        this.phoneNumber = extras.getString("phonenumber");
        String messagetext = extras.getString("messageBody");
        String language = extras.getString("defaultLang");
        rootAvailable = extras.getBoolean("rootavail", false);
        boolean isNonStandardLang = extras.getBoolean("nonstandardlang", false);
        SmsTalkSettings.logInfo("SMS Talk ReadoutMessage", "Parsing extras:");
        SmsTalkSettings.logInfo("SMS Talk ReadoutMessage", "messageType: " + messageType);
        SmsTalkSettings.logInfo("SMS Talk ReadoutMessage", "phonenumber: " + phoneNumber);
        SmsTalkSettings.logInfo("SMS Talk ReadoutMessage", "spokenText: " + messagetext);
        SmsTalkSettings.logInfo("SMS Talk ReadoutMessage", "language: " + language);
        SmsTalkSettings.logInfo("SMS Talk ReadoutMessage", "isRootAvailable: " + rootAvailable);
        SmsTalkSettings.logInfo("SMS Talk ReadoutMessage", "isNonStandardLang: " + isNonStandardLang);

        String nativeAnnouncement = null;
        // Native announcements apply only to the listed two-letter codes. Indonesian appears as
        // "in", and the language extra's first two characters are lower-cased before the check, so
        // "FR_fr" matches "fr".
        if (isNonStandardLang && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            SmsTalkSettings.logInfo("SMS Talk ReadoutMessage", "Non standard lang detected");
            List<String> nativeAnnouncements = new ArrayList<String>();
            nativeAnnouncements.add("de");
            nativeAnnouncements.add("en");
            nativeAnnouncements.add("es");
            nativeAnnouncements.add("fr");
            nativeAnnouncements.add("in");
            nativeAnnouncements.add("it");
            nativeAnnouncements.add("ko");
            nativeAnnouncements.add("ru");
            String languageCode = language.substring(0, 2).toLowerCase();
            if (!nativeAnnouncements.contains(languageCode)) {
                SmsTalkSettings.logInfo("SMS Talk ReadoutMessage", "Language not supported for native announcement");
            } else {
                SmsTalkSettings.logInfo("SMS Talk ReadoutMessage", "Language supported for native announcement");
                // Any failure while loading the localized string is only logged, leaving
                // nativeAnnouncement null so the user template is used.
                try {
                    nativeAnnouncement = getLocalizedAnnouncement(this, new Locale(language));
                } catch (Exception e) {
                    SmsTalkSettings.logInfo("SMS Talk ReadoutMessage", "Could not get the other announcement");
                    SmsTalkSettings.logInfo("SMS Talk ReadoutMessage", ErrorFormatter.formatException(e));
                }
            }
        }
        PreferenceStore p = new PreferenceStore(this, 0);
        Long lastSync = p.getLong(67);
        long currentTime = System.currentTimeMillis();
        // The window is 48 * 60 * 60 * 1000 = 172,800,000 ms. The flag is true when the stored
        // time is older than that or lies in the future.
        isStale = lastSync < currentTime - 48 * 60 * 60 * 1000 || lastSync > currentTime;

        // For every type except TEST, the body is cut to its first two words plus ".  " and a
        // decoded suffix picked by language. Example: "Hello there friend" yields "Hello there.  "
        // plus the suffix.
        if (!(this.messageType == TtsPlayer.MessageType.TEST)) {
            // The padding guarantees at least two tokens, so index 1 exists even for a one-word or
            // empty body: "Hi ; ;" splits to ["Hi", ";", ";"].
            String messageTextNew = messagetext + " ; ;";
            String firstWordsAnnouncement;
            String[] tempStringList = messageTextNew.split(" ");
            firstWordsAnnouncement = tempStringList[0] + " " + tempStringList[1] + ".  ";
            // The first four checks use the message's language extra, while Indonesian, French and
            // Spanish are matched on the configured TTS language.
            if (language.startsWith("de")) {
                messagetext = firstWordsAnnouncement +
                        ErrorFormatter.decode("");
            } else if (language.startsWith("ko")) {
                messagetext = firstWordsAnnouncement +
                        ErrorFormatter.decode("");
            } else if (language.startsWith("it")) {
                messagetext = firstWordsAnnouncement +
                        ErrorFormatter.decode("");
            } else if (language.startsWith("ru")) {
                messagetext = firstWordsAnnouncement +
                        ErrorFormatter.decode("");
            } else if (settings.localeSettings.ttsLanguage.startsWith("id") ||
                    settings.localeSettings.ttsLanguage.startsWith("in")) {
                messagetext = firstWordsAnnouncement +
                        ErrorFormatter.decode("");
            } else if (settings.localeSettings.ttsLanguage.startsWith("fr"))
                messagetext = firstWordsAnnouncement +
                        ErrorFormatter.decode("");
            else if (settings.localeSettings.ttsLanguage.startsWith("es")) {
                messagetext = firstWordsAnnouncement +
                        ErrorFormatter.decode("");
            } else {
                messagetext = firstWordsAnnouncement +
                        ErrorFormatter.decode("");
            }
        }

        this.senderName = extras
                .getString("messageSenderName");
        // A sender shown only as its number is spelled out. Body words longer than six characters
        // that pass isNumeric are split into digits, and each word gets a leading space, so the
        // result starts with a space.
        if (settings.spellOutNumbers) {
            if (senderName.equals(phoneNumber))
                senderName = separateDigits(senderName);
            StringBuffer sb = new StringBuffer();
            String[] words = messagetext.split(" ");

            for (String word : words) {
                if (word.length() > 6 && ErrorFormatter.isNumeric(word)) {
                    sb.append(" ");
                    sb.append(separateDigits(word));
                } else {
                    sb.append(" ");
                    sb.append(word);
                }
            }
            messagetext = sb.toString();
        }

        String subject = extras.getString("messageSubject");
        boolean triedBT = extras.getBoolean("tried_bt", false);
        int vol = extras.getInt("uservol", -1);
        // After a failed Bluetooth try ("tried_bt"), output no longer prefers the headset.
        this.preferHeadset = settings.bluetoothOutput && !triedBT;
        queuedCount = extras.getInt("high", 0);

        SmsTalkSettings.logInfo("SMS Talk ReadoutMessage", "Message type that is about to be read out: " + messageType.getLabel());

        String spokenText;
        // A WhatsApp voice message gets only the template with an empty body. The original text is
        // passed unchanged as the last TtsSettings argument, while other types pass null there.
        if (messageType != TtsPlayer.MessageType.WHATSAPP_VOICE) {
            if (messageType == TtsPlayer.MessageType.K9 && settings.omitMailSubject == false) {
                messagetext = subject + ". " + messagetext;

            }
            // Replacements run before URL and emoji cleanup. URLs are replaced only when keepLinks
            // is off, and emojis are stripped in both branches unless keepEmojis is set.
            spokenText = TextReplacement.applyReplacements(messagetext, this);

            // Cleaning the messageText
            if (settings.keepLinks) {

                if (!settings.keepEmojis) {
                    spokenText = TextReplacement.stripEmojis(spokenText);
                }

            } else {
                spokenText = TextReplacement.replaceUrls(spokenText);

                if (!settings.keepEmojis) {
                    spokenText = TextReplacement.stripEmojis(spokenText);
                }

            }

            // The template is added only when askMode is 0. It is skipped when the same sender
            // repeats within the window, though TEST always gets it. Example: with format "%s sent
            // %t: %b", sender "Office" and type label SMS, the result is "Office sent SMS: hi".
            if (settings.askMode == 0) {
            /*
             * Automatically add a template to the message
			 */
                if (!isDuplicateSender(senderName, settings.skipRepeatedSender) || messageType == TtsPlayer.MessageType.TEST) {
                    if (nativeAnnouncement != null)
                        spokenText = nativeAnnouncement.replace("%s", senderName).replace("%t", messageType.getLabel())
                                .replace("%b", spokenText);
                    else
                        spokenText = settings.localeSettings.receivedFormat.replace("%s", senderName).replace("%t", messageType.getLabel())
                                .replace("%b", spokenText);
                }

            }
            messagetext = null;
        } else {
            spokenText = settings.localeSettings.receivedFormat.replace("%s", senderName).replace("%t", messageType.getLabel()).replace("%b",
                    "");
        }
        TtsPlayer.TtsSettings s = new TtsPlayer.TtsSettings(spokenText, messageType, preferHeadset,
                true, settings, vol, stopListener, speechListener, language, messagetext);
        tts = new TtsPlayer(this, s);
    }

    /**
     * The sender's hash and the time are stored on every call, even when the result is true, so a
     * steady stream from one sender keeps extending the 20,000 ms window. Appending "" turns a
     * null name into "null" before hashing.
     */
    private boolean isDuplicateSender(String senderName, boolean skipRepeatedSender) {
        if (!skipRepeatedSender)
            return false;
        PreferenceStore p = new PreferenceStore(this, 4);
        String lastSender = p.getString(110);
        senderName = ErrorFormatter.hash(senderName + "");
        long lastTime = p.getLong(111);
        p.putString(110, senderName);
        p.putLong(111, System.currentTimeMillis());
        return lastSender.equals(senderName)
                && (System.currentTimeMillis() < (lastTime + 20000));
    }

    /**
     * Adds a space after each digit and then trims the end, so "0171" becomes "0 1 7 1" and "a1b2"
     * becomes "a1 b2". Non-digits stay joined to what follows.
     */
    public static String separateDigits(String str) {
        char[] ch = str.toCharArray();
        StringBuilder builder = new StringBuilder();
        for (int idx = 0; idx < ch.length; idx++) {
            builder.append(ch[idx]);
            if (ch[idx] >= '0' && ch[idx] <= '9')
                builder.append(" ");
        }
        return builder.toString().trim();
    }

    /**
     * Started-only service; binding is not supported.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;


    }

    /**
     * Needs root; any exception from the shell call is only printed.
     */
    public static void killWhatsApp() {
        try {
            RootTools.sendShell("killall com.whatsapp", 4000);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * StopIt is started in a new, separate task kept out of recents. It gets the stream in use,
     * the queue count, type, number and sender so it can stop or describe this message.
     */
    private void showStopScreen() {
        SmsTalkSettings.logInfo("SMS Talk ReadoutMessage", "And another fancy screen");
        Intent stopIt = new Intent(this, StopIt.class);
        stopIt.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        if (preferHeadset)
            stopIt.putExtra("what_stream", AudioManager.STREAM_VOICE_CALL);
        else
            stopIt.putExtra("what_stream", AudioManager.STREAM_MUSIC);
        stopIt.putExtra("high", queuedCount);
        stopIt.putExtra("typeenum", messageType.toString());
        stopIt.putExtra("phonenumber", phoneNumber);
        stopIt.putExtra("messageSenderName", senderName);
        startActivity(stopIt);
    }

    /**
     * Unregistering is guarded because onStartCommand may have failed before the receiver was
     * registered. The tracker is null if onStartCommand never ran.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        SmsTalkSettings.logInfo("SMS Talk ReadoutMessage", "Byebye");
        try {
            IntentUtils.unregisterReceiver(this, killReceiver);
        } catch (IllegalArgumentException | NullPointerException e) {
            SmsTalkSettings.logInfo("SMS Talk ReadoutMessage", "EX Unregistering failed");
            e.printStackTrace();
        }
        if (tracker != null) {
            tracker.close();
            tracker.upload();
        }
    }

    /**
     * Runnable posted on the service handler. It fills the shared result bundle from settings and
     * starts the recognition activity, and its callback frees the queue and stops the service.
     */
    private static class StatusRequest implements Runnable {

        final SmsTalkSettings settings;
        final boolean online;
        final int volume;
        final boolean useBluetooth;
        final ReadOutMessage service;
        final String phoneNumber;

        public StatusRequest(SmsTalkSettings settings,
                             ReadOutMessage readOutMessage,
                             boolean online,
                             int volume, boolean useBluetooth,
                             String phoneNumber) {
            this.settings = settings;
            this.online = online;
            this.volume = volume;
            this.useBluetooth = useBluetooth;
            this.service = readOutMessage;
            this.phoneNumber = phoneNumber;
        }

        @Override
        public void run() {
            // The bundle belongs to settings.voiceConfig and is modified in place, not copied.
            Bundle statusBundle = settings.voiceConfig.resultBundle;

            statusBundle.putString("phonenumber", phoneNumber);
            statusBundle.putBoolean("usebt", useBluetooth);
            statusBundle.putInt("savedvol", volume);
            statusBundle.putInt("vno", 119);

            VcCommunication c = new VcCommunication(service, new VcCommunication.Callback() {
                @Override
                public void onResult(VcCommunication.Result result) {
                    // Intentional fall-through. UpgradeNeeded shows its toast, failures add the
                    // no-status toast, and all four results end by releasing the queue and
                    // stopping the service.
                    switch (result) {
                        case UpgradeNeeded:
                            Toast.makeText(service, R.string.pd_oldVersion, Toast.LENGTH_LONG).show();
                        case CommunicationFailed:
                        case IllegalArguments:
                            // An outdated add-on did answer, so it gets the upgrade toast alone.
                            if (result != VcCommunication.Result.UpgradeNeeded)
                                Toast.makeText(service, R.string.pd_noStatus, Toast.LENGTH_LONG).show();
                        case ActivityFinished:
                            IntentUtils.sendLocalBroadcast(service, "de.caltalin.smstalkdemo.QUEUEPROC");
                            service.stopSelf();
                    }
                }
            });
            // The first argument is the inverse of online, so true requests offline recognition.
            c.startRecActivity(!online, statusBundle);
        }//run
    }//inner class

    /**
     * Posting runs the request on the handler's thread after onResult returns, rather than inside
     * the TTS callback.
     */
    private void postStatusRequest(boolean online, Integer volume, boolean useBluetooth) {
        StatusRequest statusRequest = new StatusRequest(settings, this, online, volume, useBluetooth, phoneNumber);
        handler.post(statusRequest);
    }
}
