/*
 * Posts messenger notifications into a NotificationListener, or an accessibility event into
 * InstantMessengerJb, and checks what the speech engines said, which activities appeared and which
 * services stopped. Each test stores preferences first, then calls post, then run for a span of
 * simulated milliseconds, and finally asserts on spoken, screens and stopped. Because run keeps
 * one controller per service class, repeated starts of TTSQueue reach the same instance until it
 * stops itself. The shared counter id numbers both notifications and start commands, so every
 * notification id within a test is distinct.
 */
package de.caltalin.smstalk.Services;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.speech.tts.TextToSpeech;
import android.view.accessibility.AccessibilityEvent;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import de.caltalin.smstalk.Activities.AskActivity;
import de.caltalin.smstalk.Activities.BlacklistActivity;
import de.caltalin.smstalk.Activities.StopIt;
import de.caltalin.smstalk.libs.PreferenceStore;
import de.caltalin.smstalk.libs.SmsTalkSettings;
import de.caltalin.smstalk.libs.TtsPlayer;
import de.caltalin.smstalkdemo.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Messenger notifications on their way from the notification listener through the queue to the
 * speech engine. Robolectric is the phone: run() plays Android's part (it delivers the services
 * and activities the app starts, brings up each speech engine and runs the clock).
 */
@RunWith(RobolectricTestRunner.class)
public class ReadingPipelineTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Live service controllers keyed by class name; an entry is removed, and its name added to
     * stopped, once the service stops itself, so a later start builds a new instance.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Every speech engine seen so far, in creation order; spoken joins their texts in this order.
     */
    private final List<TextToSpeech> engines = new ArrayList<>();
    /**
     * Each activity started during run, in start order, kept after it finishes so tests can still
     * check isFinishing.
     */
    private final List<Activity> screens = new ArrayList<>();
    private final List<String> stopped = new ArrayList<>();
    private NotificationListener listener;
    /**
     * Incremented by both post and run, so ids never repeat but are not consecutive for either
     * kind.
     */
    private int id;

    @Before
    public void setUp() throws Exception {
        // The user granted the permissions, went through the tutorial, chose "Always" in the
        // activation dialog and ticked WhatsApp and Telegram; the phone speaks its own language.
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        PreferenceStore store = new PreferenceStore(app, 0);
        store.putBoolean(63, false);
        // Of the six keys only the first is true, the same layout ActiveCheckerTest.check writes
        // for item 0, where the checker reports ALWAYS.
        store.putBooleans(new int[]{33, 34, 35, 36, 82, 37}, new boolean[]{true, false, false, false, false, false});
        tick("readout_whatsapp", true);
        tick("readout_telegram", true);
        // Registers the device default locale, in the form SmsTalkSettings.parseLocale returns,
        // with the shadow engine; the default-language test expects the engine to end on this same
        // value.
        ShadowTextToSpeech.addLanguageAvailability(SmsTalkSettings.parseLocale(Locale.getDefault().toString()));
        // One listener per test; post calls onNotificationPosted on it directly.
        listener = Robolectric.buildService(NotificationListener.class).create().get();
    }

    @Test
    public void readsTwoMessengersOneAfterTheOther() {
        // Both notifications arrive before any time passes; run(10000) is 100 steps of 100 ms,
        // within which both readings, both stop screens and the queue's stop are expected.
        post("com.whatsapp", "Anna", "Hello there, how are you");
        post("org.telegram.messenger", "Ben", "Meet me at noon today");
        run(10000);

        // The demo reads the first two words only.
        assertEquals(Arrays.asList("Message from Anna: Hello there,.  ", "Message from Ben: Meet me.  "), spoken());
        // One StopIt screen per reading, each already finishing when the span ends.
        assertEquals(2, screens.size());
        for (Activity screen : screens) {
            assertTrue(screen instanceof StopIt);
            assertTrue(screen.isFinishing());
        }
        assertTrue(stopped.contains(TTSQueue.class.getName()));
    }

    @Test
    public void skipsBlacklistedRepeatedAndUntickedMessages() {
        // Adds Spammer through the blacklist screen's add button and its dialog; idling lets the
        // positive-button handler finish before anything is posted.
        BlacklistActivity blacklist = Robolectric.setupActivity(BlacklistActivity.class);
        blacklist.findViewById(R.id.fab).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.e_search)).setText("Spammer");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        tick("readout_telegram", false);

        // Of these four only Anna's first message should be read: Spammer is blacklisted, Anna's
        // second is an exact repeat, and Telegram was just unticked.
        post("com.whatsapp", "Spammer", "Cheap watches for you");
        post("com.whatsapp", "Anna", "Hello there, how are you");
        post("com.whatsapp", "Anna", "Hello there, how are you");
        post("org.telegram.messenger", "Ben", "Meet me at noon today");
        run(10000);

        assertEquals(Arrays.asList("Message from Anna: Hello there,.  "), spoken());
    }

    @Test
    public void asksFirstThenReadsOnYesAndSkipsOnNo() {
        // Ask mode: each message is first announced with a question and an AskActivity, and its
        // body is read only after the answer.
        app.getSharedPreferences("main_prefs", 0).edit().putString("accept_ask_mode", "1").commit();
        post("com.whatsapp", "Anna", "Hello there, how are you");
        post("org.telegram.messenger", "Ben", "Meet me at noon today");
        // Twenty steps bring Anna's question and her AskActivity; the yes click then reads her
        // text, and in the next 2000 ms the question about Ben follows.
        run(2000);
        last(AskActivity.class).findViewById(R.id.bask_yes).performClick();
        run(2000);
        List<String> asked = Arrays.asList("Message from Anna: . Shall I read it?", "Hello there,.  ",
                "Message from Ben: . Shall I read it?");
        assertEquals(asked, spoken());
        // After no for Ben, nothing new is spoken over the next 70 steps and TTSQueue is expected
        // to have stopped itself.
        last(AskActivity.class).findViewById(R.id.bask_no).performClick();
        run(7000);

        assertEquals(asked, spoken());
        assertTrue(stopped.contains(TTSQueue.class.getName()));
    }

    @Test
    public void readsTheSameNotificationThroughTheAccessibilityService() {
        Notification notification = notification("Anna", "Hello there, how are you");
        // Builds the event as the system reports a notification to an accessibility service: the
        // Notification as parcelable data and its ticker as the event text. The service is called
        // directly, and run then delivers the services it starts.
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED);
        event.setPackageName("com.whatsapp");
        event.setParcelableData(notification);
        event.getText().add(notification.tickerText);
        Robolectric.buildService(InstantMessengerJb.class).create().get().onAccessibilityEvent(event);
        run(3000);

        assertEquals(Arrays.asList("Message from Anna: Hello there,.  "), spoken());
    }

    /** Wire has no checkbox of its own, so it is read with KakaoTalk left unticked. */
    @Test
    public void readsWireWithoutTheKakaoTalkTick() {
        post("com.wire", "Anna", "Hello there, how are you");
        run(3000);

        assertEquals(Arrays.asList("Message from Anna: Hello there,.  "), spoken());
    }

    /** The stop screen's button, pressed while the Bluetooth headset is still being connected. */
    @Test
    public void aStopWhileBluetoothConnectsStaysQuiet() {
        tick("use_bt", true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
        post("com.whatsapp", "Anna", "Hello there, how are you");
        run(2000);
        // The stop comes 2000 ms in, while the headset connection is still pending; the following
        // 6000 ms span the point where the timeout would otherwise fire.
        TtsPlayer.killSpeech(app, true);
        run(6000);

        // Without a stop, the timeout falls back to music and opens the stop screen.
        assertEquals(new ArrayList<String>(), spoken());
        assertEquals(new ArrayList<Activity>(), screens);
    }

    @Test
    public void answersWithTheAutoReplyText() {
        app.getSharedPreferences("main_prefs", 0).edit().putString("auto_reply_v2", "1").commit();
        // The reply action carries a RemoteInput under reply_text, into which the default
        // auto-reply text is expected to be filled before the PendingIntent is sent.
        RemoteInput input = new RemoteInput.Builder("reply_text").setLabel("Reply").build();
        PendingIntent reply = PendingIntent.getBroadcast(app, 0, new Intent("com.whatsapp.REPLY"), PendingIntent.FLAG_MUTABLE);
        Notification notification = notification("Anna", "Hello there, how are you");
        notification.actions = new Notification.Action[]{new Notification.Action.Builder(null, "Reply", reply).addRemoteInput(input).build()};
        post("com.whatsapp", notification);

        // There is no run call, so the reply broadcast must be sent during post itself, and it
        // must be the first broadcast recorded in this test.
        Intent sent = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("com.whatsapp.REPLY", sent.getAction());
        assertEquals(app.getString(R.string.default_autoreply), RemoteInput.getResultsFromIntent(sent).getString("reply_text"));
    }

    @Test
    public void readsInTheDefaultLanguageWithoutTheLanguageAddOn() {
        // German and English are chosen, but the language add-on package is not installed, so the
        // engine is expected to stay on the default locale even for German text.
        new PreferenceStore(app, 0).putStringList(66, Arrays.asList("de", "en"));
        post("com.whatsapp", "Anna", "Hallo du, wie geht es dir");
        run(3000);

        assertEquals(Arrays.asList("Message from Anna: Hallo du,.  "), spoken());
        assertEquals(SmsTalkSettings.parseLocale(Locale.getDefault().toString()), shadowOf(engines.get(0)).getCurrentLanguage());
    }

    /** With Japanese and Chinese chosen, a message with kana beside its kanji is read in Japanese. */
    @Test
    public void readsKanaWithKanjiInJapanese() {
        // Makes the add-on package appear installed, so that the chosen languages are used.
        PackageInfo info = new PackageInfo();
        info.packageName = "de.caltalin.smstalklanguage";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
        new PreferenceStore(app, 0).putStringList(66, Arrays.asList("ja", "zh"));
        ShadowTextToSpeech.addLanguageAvailability(new Locale("ja"));
        ShadowTextToSpeech.addLanguageAvailability(new Locale("zh"));
        // Text mixing kanji and kana; with ja and zh both available, the engine is expected to end
        // on ja.
        post("com.whatsapp", "Anna", "\u4eca\u65e5\u306f \u96e8\u3067\u3059");
        run(3000);

        assertEquals(new Locale("ja"), shadowOf(engines.get(0)).getCurrentLanguage());
    }

    /** The add-on answers for a message the queue dropped (recheck found reading off) after a new one came. */
    @Test
    public void aLateLanguageAnswerDoesNotStopTheQueue() throws Exception {
        // Plays the add-on's side. Message.obtain(msg) copies each request, because the looper
        // recycles the original after handleMessage returns, and the copy keeps replyTo for the
        // late answer.
        final List<Message> requests = new ArrayList<>();
        Messenger addOn = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                requests.add(Message.obtain(msg));
            }
        });
        PackageInfo info = new PackageInfo();
        info.packageName = "de.caltalin.smstalklanguage";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
        // Binding with the add-on's RECOGNIZE intent connects to the handler above.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent("de.caltalin.smstalklanguage.RECOGNIZE")
                .setPackage(info.packageName), new ComponentName(info.packageName, "Guesser"), addOn.getBinder());
        PreferenceStore store = new PreferenceStore(app, 0);
        store.putStringList(66, Arrays.asList("de", "en"));
        store.putBoolean(84, true);

        post("com.whatsapp", "Anna", "Hello there, how are you");
        run(1000);
        // Switched off and on again (the widget writes these two) while Anna's language is guessed.
        store.putBooleans(new int[]{33, 37}, new boolean[]{false, true});
        // These 2500 ms pass with reading switched off, so the queue's recheck drops Anna's
        // message while her language is still pending.
        run(2500);
        // Reading switched back on, and Ben's message is queued before Anna's answer arrives.
        store.putBooleans(new int[]{33, 37}, new boolean[]{true, false});
        post("org.telegram.messenger", "Ben", "Meet me at noon today");
        run(1000);
        // Answers the first recorded request, Anna's, with what 2 and paramlang en; the test
        // expects the queue to keep going and read only Ben.
        Message answer = Message.obtain(null, 2);
        answer.getData().putString("paramlang", "en");
        requests.get(0).replyTo.send(answer);
        run(8000);

        assertEquals(Arrays.asList("Message from Ben: Meet me.  "), spoken());
    }

    /**
     * Searches screens from the newest, so after several asks it returns the AskActivity shown
     * last; it fails the test when no activity of that class was started.
     */
    private Activity last(Class<? extends Activity> cls) {
        for (int i = screens.size() - 1; i >= 0; i--) {
            if (cls.isInstance(screens.get(i))) {
                return screens.get(i);
            }
        }
        throw new AssertionError("no " + cls.getSimpleName() + " shown");
    }

    /**
     * Writes one checkbox to main_prefs synchronously with commit, so it is in place before the
     * next post or run.
     */
    private void tick(String checkbox, boolean on) {
        app.getSharedPreferences("main_prefs", 0).edit().putBoolean(checkbox, on).commit();
    }

    /**
     * The accessibility test reuses tickerText, "sender: text", as its event text.
     */
    private Notification notification(String sender, String text) {
        return new Notification.Builder(app).setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(sender).setContentText(text).setTicker(sender + ": " + text)
                .setStyle(new Notification.BigTextStyle().bigText(text).setSummaryText("1 new message")).build();
    }

    private void post(String pkg, String sender, String text) {
        post(pkg, notification(sender, text));
    }

    /** A messenger posts a notification the way the system hands it to the listener. */
    private void post(String pkg, Notification notification) {
        // Each post takes a fresh id from ++id, so identical texts still arrive as separate
        // notifications.
        listener.onNotificationPosted(new StatusBarNotification(pkg, pkg, ++id, null, 10001, 0, notification,
                Process.myUserHandle(), null, System.currentTimeMillis()));
    }

    /**
     * Joins the texts of all engines in the order the engines appeared, so a reading that used a
     * second engine is listed after the first engine's texts.
     */
    private List<String> spoken() {
        List<String> texts = new ArrayList<>();
        for (TextToSpeech engine : engines) {
            texts.addAll(shadowOf(engine).getSpokenTextList());
        }
        return texts;
    }

    /** Android's part for the given time: services, activities, speech engine and clock. */
    private void run(long millis) {
        // One step per 100 ms: run(2000) makes 20 steps, and a span that is not a multiple of 100
        // rounds up, so 250 gives 3.
        for (long t = 0; t < millis; t += 100) {
            Intent intent;
            // Drains every service start since the last step; a known class gets the new start
            // command, with a fresh start id, on its existing controller.
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                if (intent.getComponent() == null) {
                    continue; // bound in another app
                }
                ServiceController<? extends Service> service = services.get(intent.getComponent().getClassName());
                if (service == null) {
                    // The first start of a class builds the service with its intent and calls
                    // onCreate once.
                    service = Robolectric.buildService(componentClass(intent, Service.class), intent).create();
                    services.put(intent.getComponent().getClassName(), service);
                }
                service.withIntent(intent).startCommand(0, ++id);
            }
            // Each new engine gets one onInit SUCCESS, the first time it is seen, which is when
            // the app may start speaking with it.
            TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
            if (engine != null && !engines.contains(engine)) {
                engines.add(engine);
                shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
            }
            // setup drives each started activity through create, start and resume before it is
            // kept in screens.
            while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
                screens.add(Robolectric.buildActivity(componentClass(intent, Activity.class), intent).setup().get());
            }
            // A service that stopped itself is destroyed and forgotten, and its class name is
            // recorded in stopped, so a later start builds a fresh instance.
            for (Iterator<Map.Entry<String, ServiceController<? extends Service>>> it = services.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<String, ServiceController<? extends Service>> entry = it.next();
                if (shadowOf(entry.getValue().get()).isStoppedBySelf()) {
                    entry.getValue().destroy();
                    stopped.add(entry.getKey());
                    it.remove();
                }
            }
            // Advances the main looper's clock by 100 ms, running any work posted with a delay
            // inside that window.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** The app's class that an intent names. */
    private static <T> Class<? extends T> componentClass(Intent intent, Class<T> base) {
        try {
            // asSubclass throws ClassCastException when the class is not a base; an unknown name
            // fails the test with AssertionError.
            return Class.forName(intent.getComponent().getClassName()).asSubclass(base);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
