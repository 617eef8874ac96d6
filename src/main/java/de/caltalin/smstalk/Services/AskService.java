/*
 * Runs one ask-before-reading round for an incoming message: it speaks the sender plus a question,
 * then waits for a yes or a no. Answers arrive as broadcasts from the ask screen or from offline
 * voice recognition, or else timeoutTimer decides once askSeconds have passed. A yes posts
 * launchReadOut, which starts ReadOutMessage with the message extras; a no, or a timeout with
 * readOnTimeout off, sends QUEUEPROC and finishes. onStartCommand has to run before any answer is
 * handled, because it creates questionPlayer, which the receiver and the timer stop first;
 * finished, set in onDestroy, keeps late callbacks from acting.
 */
package de.caltalin.smstalk.Services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;

import com.analytics.session.AnalyticsSession;

import java.util.Collections;

import de.caltalin.smstalk.Activities.AskActivity;
import de.caltalin.smstalk.libs.SmsTalkSettings;
import de.caltalin.smstalk.libs.TtsPlayer;
import de.caltalin.smstalk.libs.VcCommunication;
import de.caltalin.smstalk.libs.util.AudioUtils;
import de.caltalin.smstalk.libs.util.IntentUtils;
import de.caltalin.smstalk.libs.util.StorageUtils;
import de.caltalin.smstalkdemo.R;

import static de.caltalin.smstalk.libs.SmsTalkSettings.logInfo;

public class AskService extends Service {

    private TtsPlayer.MessageType messageType;
    /**
     * Stays -1 until onStartCommand reads lastvol; a no answer restores the notification stream to
     * it, and it is passed on to the read-out.
     */
    private int lastVolume = -1;
    /**
     * Copied from settings.askMode in onStartCommand. askActivityLauncher opens AskActivity only
     * for modes 1 and 3.
     */
    private int askMode = 0;
    private SmsTalkSettings settings;
    private String messageBody = "";
    private String senderName = "";
    private String phoneNumber = "";
    private String messageSubject = "";
    private String language = "en_US";
    private int audioStream = AudioManager.STREAM_MUSIC;
    /**
     * Only speechListener changes this, and only with bluetoothOutput when TTS init did not
     * succeed; launchReadOut reports initFailed as tried_bt.
     */
    private TtsPlayer.InitState initState = TtsPlayer.InitState.initNotTried;
    private CountDownTimer timeoutTimer = null;
    /**
     * Set only in onDestroy; speechListener and the timer check it so that nothing new starts
     * after the service is gone.
     */
    private boolean finished = false;
    /**
     * Guards pollUserVolume so that questionPlayer.play runs at most once per service instance.
     */
    private boolean volumeRequested = false;
    private boolean rootAvailable = false;
    private VcCommunication voiceInput = null;
    private final Handler handler = new Handler();

    private TtsPlayer questionPlayer;

    /**
     * Called by TtsPlayer with its result and opens the answer window. In ask modes 2 and 3 it
     * also starts voice recognition when the offline data is present, playing the ready sound
     * first; if the data is absent it plays the error sound instead.
     */
    private TtsPlayer.ResultListener speechListener = new TtsPlayer.ResultListener() {
        @Override
        public void onResult(TtsPlayer.TtsEvent event, TtsPlayer.InitState tts, Integer lastVolume,
                             TtsPlayer.MessageType msgType) {

            // Init for Speech Recognition
            if ((settings.askMode == 2 || settings.askMode == 3) && !finished) {
                if (hasOfflineVoiceData()) {
                    AudioUtils.playSoundResource(AskService.this, R.raw.ready, audioStream);

                    // Posted to the handler, which was created on the main thread with the
                    // service, so VcCommunication is built and started there.
                    handler.post(startVoiceInput);
                } else
                    AudioUtils.playSoundResource(AskService.this, R.raw.e_sdcard, audioStream);
            }

            if (settings.bluetoothOutput && tts != TtsPlayer.InitState.initSuccess)
                initState = tts;

            // The countdown starts only here, after TtsPlayer reports, so askSeconds counts from
            // this callback and not from onStartCommand.
            timeoutTimer.start();
        }
    };

    private final Runnable startVoiceInput = new Runnable() {
        @Override
        public void run() {
            voiceInput = new VcCommunication(AskService.this, voiceResultListener);
            voiceInput.startRec();
        }
    };

    /**
     * Feeds recognised answers straight into actionReceiver as the VC intents, so voice answers
     * take the same path as broadcasts; any other result is ignored.
     */
    private final VcCommunication.Callback voiceResultListener = new VcCommunication.Callback() {
        @Override
        public void onResult(VcCommunication.Result result) {
            switch (result) {
                case RecResult_Yes: {
                    Intent i = new Intent("org.example.smstalkvc_offline.ASKUSERVC_YES");
                    actionReceiver.onReceive(AskService.this, i);
                    break;
                }
                case RecResult_No: {
                    Intent i = new Intent("org.example.smstalkvc_offline.ASKUSERVC_NO");
                    actionReceiver.onReceive(AskService.this, i);
                    break;
                }
            }
        }
    };

    private TtsPlayer.Runnable_Done askActivityLauncher = new TtsPlayer.Runnable_Done() {
        @Override
        public void run() {
            if (askMode == 1 || askMode == 3) {
                launchAskActivity();
            }
        }
    };

    /**
     * Handles each answer: it stops the question first. A yes schedules launchReadOut after 200 ms
     * and stops the service. A no restores the notification volume, asks the queue to go on with
     * QUEUEPROC and finishes. The VC variants also close AskActivity, and every action is tagged
     * for the tracker.
     */
    private final BroadcastReceiver actionReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            questionPlayer.stop(false);

            if (action.equals("de.caltalin.smstalkdemo.ASKUSER_YES")) {
                handler.postDelayed(launchReadOut, 200);
                stopSelf();
            }

            if (action.equals("org.example.smstalkvc_offline.ASKUSERVC_YES")) {
                handler.postDelayed(launchReadOut, 200);

                killAskActivity();
                stopSelf();
            }

            if (action.equals("de.caltalin.smstalkdemo.ASKUSER_NO")) {
                AudioUtils.setStreamVolume(AudioManager.STREAM_NOTIFICATION, lastVolume, false, AskService.this);

                IntentUtils.sendLocalBroadcast(context, "de.caltalin.smstalkdemo.QUEUEPROC");

                finishService();
            }

            if (action.equals("org.example.smstalkvc_offline.ASKUSERVC_NO")) {
                AudioUtils.setStreamVolume(AudioManager.STREAM_NOTIFICATION, lastVolume, false, AskService.this);

                IntentUtils.sendLocalBroadcast(context, "de.caltalin.smstalkdemo.QUEUEPROC");

                killAskActivity();
                finishService();
            }

            tracker.tagEvent("EVENT: Asked for Action", Collections.singletonMap("Action", action));
        }

    };

    private AnalyticsSession tracker;

    @Override
    public void onCreate() {
        super.onCreate();
        // The tracker opened here is closed in onDestroy.
        tracker = new AnalyticsSession(this, SmsTalkSettings.getApiKey());
        tracker.open();

        settings = new SmsTalkSettings(this);
        language = settings.localeSettings.ttsLanguage;

        IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction("de.caltalin.smstalkdemo.ASKUSER_YES");
        intentFilter.addAction("de.caltalin.smstalkdemo.ASKUSER_NO");
        intentFilter.addAction("org.example.smstalkvc_offline.ASKUSERVC_YES");
        intentFilter.addAction("org.example.smstalkvc_offline.ASKUSERVC_NO");

        logInfo("SMS Talk Ask Service", "registering Receiver");
        // All four answer actions share one receiver, which stays registered until onDestroy.
        IntentUtils.registerReceiver(this, intentFilter, actionReceiver);

        // Total time is askSeconds seconds, with a tick at half of it. For example, askSeconds
        // 20 gives 20000 ms, ticking at 10000 ms. onTick does nothing.
        timeoutTimer = new CountDownTimer(settings.askSeconds*1000, settings.askSeconds*500) {

            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                // Skips a finish that fires after onDestroy has set finished.
                if (finished)
                    return;

                questionPlayer.stop(false);

                // On timeout, readOnTimeout chooses the read-out path. Otherwise the message is
                // skipped as with a NO answer.
                if (settings.readOnTimeout) {
                    // Launch Read Out Thread
                    handler.postDelayed(launchReadOut, 200);

                    killAskActivity();

                    tracker.tagEvent("EVENT: Asked for Action",
                            Collections.singletonMap("Action", "org.example.smstalk.ASKUSER_COUNTDOWN_YES"));

                    stopSelf();
                } else {
                    IntentUtils.sendLocalBroadcast(AskService.this, "de.caltalin.smstalkdemo.QUEUEPROC");

                    killAskActivity();

                    tracker.tagEvent("EVENT: Asked for Action",
                            Collections.singletonMap("Action", "org.example.smstalk.ASKUSER_COUNTDOWN_NO"));

                    finishService();
                }
            }
        };

        tracker.tagEvent("START: Ask module");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The start intent must carry extras; a missing string key leaves its field null.
        Bundle extras = intent.getExtras();

        messageBody = extras.getString("messageBody");
        senderName = extras.getString("messageSenderName");
        phoneNumber = extras.getString("phonenumber");
        // This language overrides the one read in onCreate and is passed on to the read-out, while
        // the spoken question uses localeSettings.ttsLanguage.
        language = extras.getString("defaultLang");
        messageType = TtsPlayer.parseType(extras.getString("typeenum"));
        messageSubject = extras.getString("messageSubject");
        lastVolume = extras.getInt("lastvol", -1);
        rootAvailable = extras.getBoolean("rootavail", false);

        // Captured once per start, and askActivityLauncher checks this copy.
        askMode = settings.askMode;

        // With Bluetooth output the cue sounds go to the voice-call stream; otherwise they go to
        // the music stream.
        if (settings.bluetoothOutput) {
            audioStream = AudioManager.STREAM_VOICE_CALL;
        } else {
            audioStream = AudioManager.STREAM_MUSIC;
        }
        String rest = ". ";

        if (messageType == TtsPlayer.MessageType.K9 &&
                settings.askWithSubject)
            rest = ": " + messageSubject + ". ";

        // %s becomes the sender and %b is removed. For example, "From %s%b" with sender "Mum"
        // gives "From Mum. " followed by askQuestion. For K9 with askWithSubject,
        // it gives "From Mum: <subject>. ".
        String toRead = settings.localeSettings.receivedFormat.replace("%s", senderName).replace("%b", "");

        toRead += rest;

        toRead += settings.localeSettings.askQuestion;

        // Hands both callbacks to the player: askActivityLauncher, which may open the ask screen,
        // and speechListener, which starts the answer window.
        TtsPlayer.TtsSettings ttsSettings = new TtsPlayer.TtsSettings(toRead,
                messageType, settings.bluetoothOutput, false, settings, -1, askActivityLauncher,
                speechListener, settings.localeSettings.ttsLanguage, null);

        questionPlayer = new TtsPlayer(this, ttsSettings);

        // TTS init waits delaySecs seconds. For example, 2 means 2000 ms.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                questionPlayer.init();
            }
        }, settings.localeSettings.delaySecs * 1000);

        // With START_NOT_STICKY the system does not restart the service with a null intent after
        // killing it, and this method reads extras from the intent without a null check.
        return Service.START_NOT_STICKY;
    }

    /**
     * Local broadcast asking AskActivity to close; sent on voice answers and on timeout, when the
     * screen may still be open.
     */
    private void killAskActivity() {
        IntentUtils.sendLocalBroadcast(this, "de.caltalin.smstalkdemo.KILL_ASKACT");
    }

    /**
     * Voice recognition needs its grammar file on external storage; if storage is not mounted, the
     * answer is false without checking the file.
     */
    private boolean hasOfflineVoiceData() {
        if (StorageUtils.isExternalStorageMounted())
            return StorageUtils.fileExists(Environment.getExternalStorageDirectory()
                    + "/Android/data/de.caltalin.smstalkvc_offline/english/smstalk.fsg");

        return false;
    }

    @Override
    public void onDestroy() {
        if (timeoutTimer != null)
            timeoutTimer.cancel();

        // Set before voice input is released, so pending listener and timer callbacks see that the
        // service is finishing.
        finished = true;

        if (voiceInput != null) {
            voiceInput.releaseService();
        }

        IntentUtils.unregisterReceiver(this, actionReceiver);
        tracker.close();

        super.onDestroy();
    }

    /**
     * Calls questionPlayer.play with initState once and returns what it returns; later calls
     * return -1 without playing.
     */
    private Integer pollUserVolume() {
        if (volumeRequested)
            return -1;

        volumeRequested = true;

        return questionPlayer.play(initState);
    }

    /**
     * Used on the no paths: it plays through pollUserVolume, discards the result and stops the
     * service.
     */
    private void finishService() {
        pollUserVolume();

        stopSelf();
    }

    /**
     * Starts ReadOutMessage with the message data and the results of this round, then stops the
     * service. For example, with Bluetooth output whose TTS init failed, tried_bt is true, and
     * uservol holds pollUserVolume's result, or -1 if it had already run.
     */
    private Runnable launchReadOut = new Runnable() {
        @Override
        public void run() {
            Intent readOut;

            Integer userVolume = pollUserVolume();

            readOut = new Intent(AskService.this, ReadOutMessage.class);

            boolean ignListening = false;

            readOut.putExtras(TtsPlayer.MessageBundleBuilder.buildBundle(phoneNumber, senderName, messageBody,
                    messageSubject, messageType, settings.askMode, lastVolume, language,
                    settings.localeSettings.enabled, settings.recheckActive, rootAvailable, ignListening));

            // True only when initState is initFailed, which the listener sets only with
            // bluetoothOutput.
            readOut.putExtra("tried_bt", initState == TtsPlayer.InitState.initFailed);
            readOut.putExtra("uservol", userVolume);

            startService(readOut);

            stopSelf();
        }
    };

    /**
     * FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service context, and
     * EXCLUDE_FROM_RECENTS keeps the prompt out of the recent-apps list.
     */
    private void launchAskActivity() {
        Intent intent = new Intent(this, AskActivity.class);

        intent.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

        startActivity(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

}
