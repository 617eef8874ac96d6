/*
 * Queues incoming messages and hands them one at a time to a read-out service or an ask service.
 * onStartCommand wraps each message in a QueueItem and detects its language from character ranges,
 * or starts a LanguageGuesser whose callback marks the item later. The first start also launches
 * the processQueue loop. processQueue waits while reading out is not allowed, a call screen is in
 * front, or the head item's language is still pending; otherwise it dispatches and removes the
 * head. Later passes come from QUEUEPROC broadcasts, and an empty queue restores the notification
 * volume and stops the service after two idle passes.
 */
package de.caltalin.smstalk.Services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.widget.Toast;

import de.caltalin.smstalk.libs.ActiveChecker;
import de.caltalin.smstalk.libs.PackageChecker;
import de.caltalin.smstalk.libs.PreferenceStore;
import de.caltalin.smstalk.libs.SmsTalkSettings;
import de.caltalin.smstalk.libs.TtsPlayer;
import de.caltalin.smstalk.libs.util.AudioUtils;
import de.caltalin.smstalk.libs.util.ErrorFormatter;
import de.caltalin.smstalk.libs.util.IntentUtils;
import de.caltalin.smstalk.libs.util.PackageUtils;
import de.caltalin.smstalkdemo.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class TTSQueue extends Service {
    /**
     * One pending message. language and languageChecked are its only mutable fields; they are set
     * when detection finishes, either directly in onStartCommand or later through
     * languageCallback.
     */
    public static class QueueItem {
        public final int id;
        public final String messageBody;
        public final String phoneNumber;
        public final String senderName;
        public final String subject;
        public final TtsPlayer.MessageType type;
        public String language;
        public final boolean guessLanguage;
        public boolean languageChecked;
        public final boolean rootAvailable;

        /**
         * messageBody, phoneNumber and subject are dereferenced with toString, so they must be
         * non-null. A null senderName becomes an empty string. language holds the default until
         * markLanguage runs.
         */
        public QueueItem(final String messageBody, final String phoneNumber, final String subject, final TtsPlayer.MessageType type, final String senderName, final int id, final String language, final boolean guessLanguage, final boolean rootAvailable) {
            this.messageBody = messageBody.toString();
            this.phoneNumber = phoneNumber.toString();
            if(senderName != null) {
                this.senderName = senderName.toString();
            } else {
                this.senderName = "";
            }
            this.type = type;
            this.subject = subject.toString();
            this.id = id;
            this.language = language;
            this.guessLanguage = guessLanguage;
            this.languageChecked = false;
            this.rootAvailable = rootAvailable;
        }

        /**
         * Marks detection as finished even when lang is null, so processQueue stops waiting. A
         * null result keeps the default language.
         */
        public void markLanguage(final String lang) {
            this.languageChecked = true;
            if(lang != null) {
                this.language = lang;
            }
        }
    }


    private ArrayList<QueueItem> queue;
    /**
     * Counts every start command. Combined with item ids, it gives the number of messages received
     * after a given one: with three messages received and item 0 being read, (3 - 1) - 0 = 2.
     */
    private int queueCount = 0;
    /**
     * Starts at -1 so the first item gets id 0; ids follow the order of start commands.
     */
    private int messageCounter = -1;
    /**
     * Highest lastvol seen so far. It is -1 from onCreate until a start command brings a larger
     * value, and it is written back to the notification stream only when positive.
     */
    private int maxVolume;
    /**
     * Only the first start command posts processQueue. Later ones rely on the loop still being
     * scheduled or on a QUEUEPROC broadcast.
     */
    private boolean firstRun = true;
    private com.analytics.session.AnalyticsSession tracker;
    /**
     * Set after one empty pass. A second empty pass stops the service, and each new start command
     * clears the flag.
     */
    private boolean idleChecked;
    /**
     * 0 dispatches to ReadOutMessage and any other value to AskService. The value from the latest
     * start command applies to every later dispatch, and the same holds for detectLang and
     * recheck.
     */
    private int askMode = 0;
    /**
     * Id of the last item sent to ReadOutMessage; -1 before the first.
     */
    private int lastQueuePosition = -1;
    private boolean detectLang = false;
    private boolean recheck = false;

    /**
     * Runs when a LanguageGuesser finishes. If its item is no longer in the queue, the result is
     * applied to the head item instead; with an empty queue it is dropped.
     */
    private final LanguageGuesser.ResultCallback languageCallback = new LanguageGuesser.ResultCallback() {
        @Override
        public void onResult(LanguageGuesser.GuessStatus gStatus, String gLanguage, QueueItem queueItem) {
            if (gStatus == LanguageGuesser.GuessStatus.OUTDATED) {
                Toast.makeText(TTSQueue.this, R.string.pd_oldVersion, Toast.LENGTH_LONG).show();
            }
            QueueItem item;
            int pos = queue.indexOf(queueItem);
            if(pos < 0 || pos > queue.size()-1){
                if(queue.size() == 0) {
                    return;
                } else {
                    pos = 0;
                }
            }
            item = queue.get(pos);
            item.markLanguage(gLanguage);
            queue.set(pos, item);
        }
    };

    private final Handler handler = new Handler();

    private final Runnable processQueue = new Runnable() {
        @Override
        public void run() {
            // While reading out is not allowed or a call screen is in front, the pass retries
            // every 15 seconds without touching the queue.
            if(!ErrorFormatter.canReadOut(TTSQueue.this) || isCallActive()) {
                handler.postDelayed(this, 15000);
                return;
            }

            // stores the latest version code of the app package, 121 is ignored
            new PackageChecker(TTSQueue.this, new PackageChecker.IntCallback() {
                        @Override
                        public void onValue(int i) {
                            if (i != 121) {
                                PreferenceStore p = new PreferenceStore(TTSQueue.this, 0);
                                if (p.getInteger(71) != i) {
                                    p.put(71, i);
                                }
                            }

                        }
                    }
            ).fetchVersionCode("de.caltalin.smstalk");
            // When recheck is set and the app is no longer active, the whole queue is dropped, so
            // pending messages are not read after the active mode ends.
            if(recheck) {
                SmsTalkSettings.logInfo("SMS Talk TTSQueue", "Rechecking because User wants us to");
                ActiveChecker checker = new ActiveChecker(TTSQueue.this);
                checker.checkActive();
                if(!checker.isActive()) {
                    queue.clear();
                }
            }

            if (!queue.isEmpty()) {
                SmsTalkSettings.logInfo("SMS Talk TTSQueue", "Checking if duplicate WA Voice Message");
                TtsPlayer.MessageType type = queue.get(0).type;
                if (type.equals(TtsPlayer.MessageType.WHATSAPP_VOICE)) {
                    SmsTalkSettings.logInfo("SMS Talk TTSQueue", "Is WA Voice Message");
                }
            }
            if(!queue.isEmpty())
            {
                if (PackageUtils.getCertificateCheck(TTSQueue.this).contains("null")) {
                    PreferenceStore pref = new PreferenceStore(TTSQueue.this, 0);
                    pref.put(69, true);
                }

                // The head item blocks the queue while its language is still being guessed. The
                // pass retries every 2.5 seconds, and later items wait behind it so their order is
                // kept.
                QueueItem item = queue.get(0);
                if(item.guessLanguage && !item.languageChecked) {
                    handler.postDelayed(this, 2500);
                    return;
                }
                Intent serviceIntent;
                if(askMode == 0) {
                    serviceIntent = new Intent(TTSQueue.this, ReadOutMessage.class);
                    // high tells the read-out service how many messages arrived after this one,
                    // worked out as described for queueCount.
                    serviceIntent.putExtra("high", (queueCount - 1) - item.id);
                    lastQueuePosition = item.id;
                } else {
                    serviceIntent = new Intent(TTSQueue.this, AskService.class);
                }

                boolean nonStandardLang = false;
                // Only on API 17 and later, and only for items with detection on, the first two
                // characters of the item language are compared with the configured TTS locale or
                // the device default. For example, de against en_US marks the language as
                // non-standard.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && item.guessLanguage) {
                    SmsTalkSettings.logInfo("SMS Talk TTSQueue", "API17+ and detected language");
                    final String localeName = getSharedPreferences("main_prefs", MODE_PRIVATE).getString("lang_TTS", Locale.getDefault().toString());
                    SmsTalkSettings.logInfo("SMS Talk TTSQueue", "Default lang: "+localeName);
                    SmsTalkSettings.logInfo("SMS Talk TTSQueue", "Using lang: "+item.language);
                    if(!item.language.substring(0, 2).equalsIgnoreCase(localeName.substring(0, 2))) {
                        SmsTalkSettings.logInfo("SMS Talk TTSQueue", "Is non standard.");
                        nonStandardLang = true;
                    }
                }

                serviceIntent.putExtras(TtsPlayer.MessageBundleBuilder.buildBundle(item.phoneNumber, item.senderName, item.messageBody, item.subject, item.type, askMode, maxVolume, item.language, detectLang, recheck, item.rootAvailable, nonStandardLang));
                startService(serviceIntent);

                // The item is removed only after its intent has started. This pass posts no
                // follow-up, so the next item is dispatched when queueReceiver gets a QUEUEPROC
                // broadcast.
                queue.remove(0);
            } else {
                // An empty queue restores the notification volume from maxVolume when a volume was
                // recorded.
                if(maxVolume > 0) {
                    AudioUtils.setStreamVolume(AudioManager.STREAM_NOTIFICATION, maxVolume, false, TTSQueue.this);
                }
                // introduce some idle timeout
                if(idleChecked) {
                    stopSelf();
                } else {
                    idleChecked = true;
                    handler.postDelayed(this, 5000);
                }
            }
        }
    };

    private final BroadcastReceiver queueReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // KILL_QUEUE restores the volume, discards every pending message and stops the
            // service. Any other registered action, here QUEUEPROC, schedules the next pass in 500
            // ms.
            if(intent.getAction().equals("de.caltalin.smstalkdemo.KILL_QUEUE")) {
                // Restore volume
                if(maxVolume > 0) {
                    AudioUtils.setStreamVolume(AudioManager.STREAM_NOTIFICATION, maxVolume, false, TTSQueue.this);
                }

                queue.clear();
                stopSelf();
            } else {
                handler.postDelayed(processQueue, 500);
            }
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int id)
    {
        // Each start command carries one message in its extras. askMode, detectLang and recheck
        // are overwritten on every command, so they always reflect the latest message.
        final Bundle bundle = intent.getExtras();
        final String messageBody = bundle.getString("messageBody");
        final String phoneNumber = bundle.getString("phonenumber");
        final int lastVolume = bundle.getInt("lastvol", 0);
        final TtsPlayer.MessageType messageType = TtsPlayer.parseType(bundle.getString("typeenum"));
        final String senderName = bundle.getString("messageSenderName");
        final String subject = bundle.getString("messageSubject");
        askMode = bundle.getInt("ask_mode", 0);
        detectLang = bundle.getBoolean("detectlang", false);
        final String defaultLang = bundle.getString("defaultLang");
        final boolean rootAvail = bundle.getBoolean("rootavail", false);
        recheck = bundle.getBoolean("recheck", false);

        // maxVolume only grows, keeping the highest volume reported across all messages.
        if(lastVolume > maxVolume) {
            maxVolume = lastVolume;
        }
        queueCount++;
        messageCounter++;
        Bundle queueBundle = new Bundle();
        // Broadcasts how many messages are still waiting to be read. With lastQueuePosition still
        // -1 and this being the third message, (3 - 1) - (-1) = 3.
        queueBundle.putInt("high", (queueCount - 1) - lastQueuePosition);
        IntentUtils.sendLocalBroadcast(this, "de.caltalin.smstalkdemo.UPDATE_QUEUECOUNT", queueBundle);
        // A new message cancels any idle countdown, so the service does not stop while the message
        // is queued.
        idleChecked = false;

        tracker.tagEvent("START: TTS Queue", Collections.singletonMap("MessageType", messageType.name()));

        QueueItem newItem;
        // WhatsApp voice messages never take part in language detection. rootAvail is passed as
        // the item's rootAvailable flag.
        newItem = new QueueItem(messageBody, phoneNumber, subject, messageType, senderName, messageCounter, defaultLang, (detectLang && !messageType.equals(TtsPlayer.MessageType.WHATSAPP_VOICE)), rootAvail);

        queue.add(newItem);
        if(detectLang && !messageType.equals(TtsPlayer.MessageType.WHATSAPP_VOICE)) {
            SmsTalkSettings settings = new SmsTalkSettings(this);
            // alternativeKeys starts as a copy of the configured language ids. Each script handled
            // below is removed from it, so the LanguageGuesser chooses only among the remaining
            // languages.
            ArrayList<String> alternativeKeys = (ArrayList<String>) settings.localeSettings.languageIds.clone();
            boolean foundLocal = false;
            // languages with their own script are detected locally by character ranges
            // ar - arabic
            if(settings.localeSettings.languageIds.contains("ar")) {
                alternativeKeys.remove("ar");
                // One character inside the inclusive range is enough to mark the message. A later
                // matching check overwrites an earlier one, because markLanguage replaces the
                // language.
                if( containsCharInRange(newItem.messageBody, 1567, 1746)) {
                    newItem.markLanguage("ar");
                    foundLocal = true;
                }
            }
            // el - greek
            if(settings.localeSettings.languageIds.contains("el")) {
                alternativeKeys.remove("el");
                if( containsCharInRange(newItem.messageBody, 904, 974)) {
                    newItem.markLanguage("el");
                    foundLocal = true;
                }
            }
            // hi - hindi, devanagari
            if(settings.localeSettings.languageIds.contains("hi")) {
                alternativeKeys.remove("hi");
                if( containsCharInRange(newItem.messageBody, 2304, 2431)) {
                    newItem.markLanguage("hi");
                    foundLocal = true;
                }
            }
            // ko - Korean language uses korean alphabet in range 44032 to 55215
            if(settings.localeSettings.languageIds.contains("ko")) {
                alternativeKeys.remove("ko");
                if( containsCharInRange(newItem.messageBody, 44032, 55215)) {
                    newItem.markLanguage("ko");
                    foundLocal = true;
                }
            }
            // ja - Hiragana in range 12353 to 12447
            if(settings.localeSettings.languageIds.contains("ja")) {
                alternativeKeys.remove("ja");
                if( containsCharInRange(newItem.messageBody, 12353, 12447)) {
                    newItem.markLanguage("ja");
                    foundLocal = true;
                }
            }
            // zh - CJK blocks
            if(settings.localeSettings.languageIds.contains("zh")) {
                // Unlike the other checks, Chinese is matched by the Unicode block of each
                // character rather than by a numeric range.
                final Set<Character.UnicodeBlock> CJK = new HashSet<Character.UnicodeBlock>() {
                    {
                        add(Character.UnicodeBlock.CJK_COMPATIBILITY);
                        add(Character.UnicodeBlock.CJK_COMPATIBILITY_FORMS);
                        add(Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS);
                        add(Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS_SUPPLEMENT);
                        add(Character.UnicodeBlock.CJK_RADICALS_SUPPLEMENT);
                        add(Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS);
                        add(Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A);
                        add(Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_B);
                        add(Character.UnicodeBlock.KANGXI_RADICALS);
                    }
                };
                alternativeKeys.remove("zh");
                char c[] = newItem.messageBody.toCharArray();
                for (char d : c) {
                    // Kana matched above keeps the message Japanese; its kanji do not make it Chinese.
                    if(CJK.contains(Character.UnicodeBlock.of(d)) && !(newItem.languageChecked && "ja".equals(newItem.language))) {
                        newItem.markLanguage("zh");
                        foundLocal = true;
                        break;
                    }
                }
            }
            // th - uses thai alphabet in range 3585 to 3675
            if(settings.localeSettings.languageIds.contains("th")) {
                alternativeKeys.remove("th");
                if( containsCharInRange(newItem.messageBody, 3585, 3675)) {
                    newItem.markLanguage("th");
                    foundLocal = true;
                }
            }
            // uk - cyrillic, same range as ru
            if(settings.localeSettings.languageIds.contains("uk")) {
                alternativeKeys.remove("uk");
                if( containsCharInRange(newItem.messageBody, 1024, 1319)) {
                    newItem.markLanguage("uk");
                    foundLocal = true;
                }
            }
            // ru - cyrillic, overrides uk
            if(settings.localeSettings.languageIds.contains("ru")) {
                alternativeKeys.remove("ru");
                if( containsCharInRange(newItem.messageBody, 1024, 1319)) {
                    newItem.markLanguage("ru");
                    foundLocal = true;
                }
            }

            // The LanguageGuesser starts only when no local script matched. Otherwise the item is
            // already marked, and processQueue does not wait for it.
            if(!foundLocal) {
                LanguageGuesser guesser = new LanguageGuesser(newItem, this, languageCallback, alternativeKeys);
                guesser.checkConnection();
            }
        }
        // Starts the processing loop 250 ms after the first message.
        if (firstRun) {
            firstRun = false;
            handler.postDelayed(processQueue, 250);
        }

        // START_NOT_STICKY means the system does not recreate the service after it is killed, so a
        // queue lost with the process is not rebuilt.
        return START_NOT_STICKY;
    }

    /**
     * Compares UTF-16 code units against an inclusive range, and an empty string gives false. For
     * example, 'A' (65) lies outside 904 to 974 and does not match.
     */
    private boolean containsCharInRange(final String str, final int rangeLow, final int rangeHigh) {
        for (char c : str.toCharArray()) {
            if ((c >= rangeLow && c <= rangeHigh)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The tracker is opened here and closed in onDestroy; onStartCommand tags an event on it
        // for each message.
        tracker = new com.analytics.session.AnalyticsSession(this, SmsTalkSettings.getApiKey());
        tracker.open();

        queue = new ArrayList<>();

        IntentFilter filter = new IntentFilter();
        filter.addAction("de.caltalin.smstalkdemo.QUEUEPROC");
        filter.addAction("de.caltalin.smstalkdemo.KILL_QUEUE");
        SmsTalkSettings.logInfo("SMS Talk TTSQueue", "registering Receiver");
        IntentUtils.registerReceiver(this, filter, queueReceiver);
        maxVolume = -1;

        tracker.tagEvent("START: TTS Queue");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        IntentUtils.unregisterReceiver(this, queueReceiver);
        // Pending passes are removed, so processQueue does not run after the service stops.
        handler.removeCallbacks(processQueue);
        tracker.tagEvent("EVENT: High Queue", Collections.singletonMap("QueueHigh", String.valueOf(queueCount)));
        tracker.close();
    }

    /**
     * True when either of two call activity class names is in the foreground.
     */
    private boolean isCallActive() {
        return PackageUtils.isTopActivity(this, "com.skype.raider.Main") || PackageUtils.isTopActivity(this, "com.skype.android.app.calling.CallActivity");
    }
}
