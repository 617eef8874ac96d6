/*
 * Speaks one text through Android TextToSpeech and manages the audio routing, volume and focus
 * around it. init() creates the engine, and initListener sets the language and then calls
 * speakWithMode. That either speaks at once on the music stream or starts Bluetooth SCO and waits
 * for btReceiver or timeoutTimer before speaking. When speech ends, utteranceListener shuts the
 * engine down, can play a voice message URI, and then calls playWithEvent, which restores volume,
 * SCO, focus and audio mode and reports a TtsEvent to the settings callback. The anonymous
 * listeners share state, stream, savedVolume, stopped and mediaPlayer, so construct first, call
 * init() once, and end with stop().
 */
package de.caltalin.smstalk.libs;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import de.caltalin.smstalk.Activities.SamsungCrashed;
import de.caltalin.smstalk.libs.util.AudioUtils;
import de.caltalin.smstalk.libs.util.BtUtils;
import de.caltalin.smstalk.libs.util.IntentUtils;
import de.caltalin.smstalk.libs.util.UiUtils;
import de.caltalin.smstalk.libs.wrappers.UtteranceHandler;
import de.caltalin.smstalkdemo.R;

import java.util.HashMap;

public class TtsPlayer
{
    private final Context context;
    private final TtsSettings settings;
    /**
     * Starts as initNotTried, is set to initFailed when the Bluetooth wait begins, and becomes
     * initSuccess once btReceiver sees SCO connect; timeoutTimer checks it and it is passed on to
     * the callback.
     */
    private InitState state = InitState.initNotTried;
    private TextToSpeech tts;
    /**
     * -1 means no volume was saved, which is the case when speakWithMode never ran, for example
     * after an init failure; playWithEvent then skips the volume restore.
     */
    private int savedVolume = -1;
    /**
     * Updated only in speakStream right after speak() is called, so during a start delay it still
     * holds the previous stream, and playWithEvent reads and restores that stream.
     */
    private int stream = AudioManager.STREAM_MUSIC; // default value to play
    /**
     * Set only by stop(); the listeners check it so that callbacks arriving after shutdown neither
     * speak nor report again.
     */
    private boolean stopped = false;
    private final boolean useBluetooth;
    private final long timestamp;
    /**
     * Computed in init(); handleInitError hides its toasts and notifications only when
     * useBluetooth and this flag are both true.
     */
    private boolean timestampInvalid = false;
    private boolean pending = false;
    /**
     * Holds the voice message player only while it plays, so stop() can stop and release it;
     * completionListener sets it back to null.
     */
    private MediaPlayer mediaPlayer = null;

    public TtsPlayer(Context ctx, TtsSettings settings)
    {
        this.context = ctx;
        this.settings = settings;

        // Both values are read once here, so later preference changes do not affect an existing
        // player.
        PreferenceStore prefs = new PreferenceStore(ctx, 0);
        useBluetooth = prefs.getBoolean(68);
        timestamp = prefs.getLong(67);
    }

    /**
     * An empty string gives null; any other string must equal a constant's name() exactly, for
     * example "K9" gives K9, while the label "Email" makes valueOf throw IllegalArgumentException,
     * and a null argument throws NullPointerException.
     */
    public static MessageType parseType(String type)
    {
        if (type.equals(""))
            return null;
        else
            return MessageType.valueOf(type);
    }

    /**
     * KILL_SPEECH is sent every time, and KILL_QUEUE is sent before it only when reallyKillIt is
     * true; both broadcasts carry the same "killedit" extra.
     */
    public static void killSpeech(Context context, boolean reallyKillIt)
    {
        Bundle extra = new Bundle();
        extra.putBoolean("killedit", reallyKillIt);

        if (reallyKillIt)
            IntentUtils.sendLocalBroadcast(context, "de.caltalin.smstalkdemo.KILL_QUEUE", extra);

        IntentUtils.sendLocalBroadcast(context, "de.caltalin.smstalkdemo.KILL_SPEECH", extra);
    }

    /**
     * The engine reports readiness asynchronously through initListener, so nothing is spoken
     * before this returns. For example, with now at 1,000,000,000,000 ms a timestamp three days
     * older falls below the two-day bound and is invalid, and so is any timestamp later than now.
     */
    public void init()
    {
        long now = System.currentTimeMillis();

        // 172800000 ms = two days
        timestampInvalid = (timestamp < (now - 172800000L)) || (timestamp > now);

        tts = new TextToSpeech(context, initListener);
    }

    /**
     * stopped is set before the engine shuts down so that completion callbacks arriving during
     * shutdown see it. The Bluetooth receivers and timeoutTimer are left running, and
     * timeoutTimer's onFinish unregisters them.
     */
    public void stop(boolean finalStop)
    {
        stopped = true;
        if (tts != null)
        {
            SmsTalkSettings.logInfo("SMS Talk TTSClass", "Stopping TTS");
            tts.stop();
            tts.shutdown();
        }

        if (mediaPlayer != null)
        {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }

        // utteranceDismissed is reported only on a final stop, after playWithEvent restores audio
        // if restoreAudio is set.
        if (finalStop) playWithEvent(TtsEvent.utteranceDismissed, state);
    }

    /**
     * Used below API 15, where the engine calls utteranceListener directly.
     */
    private void registerCompletionListener()
    {
        tts.setOnUtteranceCompletedListener(utteranceListener);
    }

    /**
     * From API 15 on, completion is forwarded to the same utteranceListener so both paths share
     * one completion logic. On an error the engine is shut down, the noState call restores audio,
     * and initFailed is then reported with volume -1.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
    private void registerProgressListener()
    {
        UtteranceHandler handler = new UtteranceHandler()
        {
            @Override
            public void onUtteranceStart(String utteranceId)
            {
            }

            @Override
            public void onUtteranceDone(String utteranceId)
            {
                utteranceListener.onUtteranceCompleted(utteranceId);
            }

            @Override
            public void onUtteranceError(String utteranceId)
            {
                tts.shutdown();
                playWithEvent(TtsEvent.noState, state);
                settings.callback.onResult(TtsEvent.initFailed, state, -1, settings.messageType);
            }
        };

        tts.setOnUtteranceProgressListener(handler.getProgressListener());
    }

    /**
     * The listener is registered before any speak() call so that completion cannot be missed.
     * savedVolume is read before requestAudioFocus may change the volume, so playWithEvent can
     * later put back the level the user had.
     */
    private void speakWithMode(int streamType)
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
            registerCompletionListener();
        else
            registerProgressListener();

        applySpeechRate();

        savedVolume = AudioUtils.getStreamVolume(streamType, context);

        if (streamType == AudioManager.STREAM_MUSIC)
        {
            requestAudioFocus(streamType);
            // Caller id skips onDone on this path; other types run it before speaking, even when
            // speech is delayed.
            if (settings.messageType != MessageType.CALLER_ID)
                settings.onDone.run();
            speakStream(settings.prefs.localeSettings.delaySecs, streamType);
        }
        else
        {
            // Any stream other than music goes through SCO, and speech starts only once btReceiver
            // sees a connection or timeoutTimer falls back to music.
            startBluetooth();
        }

    }

    /**
     * The speechRate values 0, 1 and 2 map to 0.7, 1.0 and 1.3. Any other value
     * leaves the engine's current rate.
     */
    private void applySpeechRate()
    {
        switch (settings.prefs.localeSettings.speechRate)
        {
            case 0:
            {
                tts.setSpeechRate(0.7f);
                break;
            }
            case 1:
            {
                tts.setSpeechRate(1.0f);
                break;
            }
            case 2:
            {
                tts.setSpeechRate(1.3f);
                break;
            }
        }
    }

    @SuppressWarnings("deprecation")
    private HashMap<String, String> buildParams(int streamType)
    {
        HashMap<String, String> params = new HashMap<>();
        // The pre-Lollipop path passes the utterance id in the map; the Lollipop call passes the
        // same id as an argument, and the listeners ignore the id.
        params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "smstalk");

        //noinspection deprecation
        params.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(streamType));

        return params;
    }

    /**
     * On Lollipop and later the stream is passed as an int in a Bundle instead.
     */
    private Bundle buildBundle(int streamtype)
    {
        Bundle b = new Bundle();
        b.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, streamtype);
        return b;
    }

    /**
     * Focus changes are ignored, but the same instance is passed to abandonAudioFocus so that the
     * release matches this request.
     */
    private AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener()
    {
        @Override
        public void onAudioFocusChange(int focusChange)
        {
        }
    };

    /**
     * Caller id never requests focus or changes the mode or volume. With useSpeakers on the music
     * stream, audio is routed as a call through the speakerphone.
     */
    private void requestAudioFocus(int streamType)
    {
        // no audio focus for caller id
        if (settings.messageType == MessageType.CALLER_ID) return;

        SmsTalkSettings.logInfo("SMS Talk TTSClass", "Requesting AudioFocus");

        AudioUtils.requestAudioFocus(streamType, context, focusListener, settings.prefs.pauseOtherAudio);

        SmsTalkSettings.logInfo("SMS Talk TTSClass", "NOW we are talking!");

        if (streamType == AudioManager.STREAM_MUSIC && settings.prefs.useSpeakers)
        {
            AudioUtils.setAudioMode(context, AudioManager.MODE_IN_CALL);
            AudioUtils.setSpeakerphone(context, true);
        }

        // Blocks the calling thread for 100 ms between the routing change and the volume change.
        SystemClock.sleep(100);

        if (!settings.prefs.useCurrentVolume && streamType == AudioManager.STREAM_MUSIC)
        {
            // A settings volume above -1 wins. Otherwise prefs.readoutVolume is passed as the volume
            // level.
            if (this.settings.volume > -1)
                AudioUtils.setStreamVolume(streamType, this.settings.volume, false, context);
            else
                AudioUtils.setStreamVolume(streamType, this.settings.prefs.readoutVolume, false, context);
        }
    }

    /**
     * The receivers are registered before SCO is started, so a fast connect broadcast is not lost.
     * state is set to initFailed and the 5 s timer is started; btReceiver sets initSuccess and
     * cancels the timer.
     */
    private void startBluetooth()
    {
        SmsTalkSettings.logInfo("SMS Talk TTSClass", "Using BT");

        SmsTalkSettings.logInfo("SMS Talk TTSClass", "registering Receiver");
        // The one btReceiver is registered both with the context and with LocalBroadcastManager,
        // so each registration must be undone separately.
        context.registerReceiver(btReceiver, buildScoFilter());

        IntentFilter filter = new IntentFilter();
        filter.addAction("de.caltalin.smstalk.btcompat.startsco_success");

        LocalBroadcastManager.getInstance(context).registerReceiver(btReceiver, filter);

        SystemClock.sleep(250);

        SmsTalkSettings.logInfo("SMS Talk TTSClass", "Starting BT");

        AudioUtils.startBtScoDefault(context);

        state = InitState.initFailed;
        timeoutTimer.start();
    }

    private IntentFilter buildScoFilter()
    {
        IntentFilter filter = new IntentFilter();

        // Below API 14 the older SCO action is used, otherwise ACTION_SCO_AUDIO_STATE_UPDATED;
        // both carry EXTRA_SCO_AUDIO_STATE, which btReceiver reads.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            filter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED);
        else
            filter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);

        return filter;
    }

    /**
     * QUEUE_FLUSH drops anything already queued on the engine. With a delay of 3 s a
     * CountDownTimer runs for 3000 ms with an ignored tick at 1500 ms, then calls this method
     * again with 0 to speak.
     */
    private void speakStream(int delayInSecs, final int streamType)
    {
        if (delayInSecs == 0)
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                tts.speak(settings.text, TextToSpeech.QUEUE_FLUSH, buildBundle(streamType), "smstalk");
            else
                tts.speak(settings.text, TextToSpeech.QUEUE_FLUSH, buildParams(streamType));

            stream = streamType;
        }
        else
        {
            // The long literals make the multiplication long, so a large delay in seconds cannot
            // overflow int.
            final CountDownTimer t = new CountDownTimer(delayInSecs * 1000L, delayInSecs * 500L)
            {
                @Override
                public void onTick(long millisUntilFinished)
                {
                }

                @Override
                public void onFinish()
                {
                    speakStream(0, streamType);
                }
            };
            t.start();
        }
    }

    /**
     * noState always runs the audio restore for non caller id types and returns the volume without
     * calling the callback. For caller id it skips the restore and the callback receives noState.
     */
    public int play(final InitState state)
    {
        return playWithEvent(TtsEvent.noState, state);
    }

    /**
     * The volume is read from the current stream, then returned and reported. Caller id returns
     * before any restore, because requestAudioFocus never changed anything for it. The restore
     * runs when restoreAudio is set or the event is noState. noState itself is never passed to the
     * callback.
     */
    private int playWithEvent(final TtsEvent event, final InitState state)
    {
        // The volume is read before the restore, so the value returned is the level used for
        // speech; for example, if speech ran at 10 and savedVolume is 5, this returns 10 and then
        // sets the stream back to 5.
        int volume = AudioUtils.getStreamVolume(stream, context);

        if (settings.messageType == MessageType.CALLER_ID)
        {
            settings.callback.onResult(event, state, volume, settings.messageType);
            return volume;
        }

        if (settings.restoreAudio || event == TtsEvent.noState)
        {
            // Only the music stream gets its volume back, because requestAudioFocus changes the
            // volume only for music.
            if (savedVolume > -1 && stream == AudioManager.STREAM_MUSIC)
                AudioUtils.setStreamVolume(stream, savedVolume, false, context);

            // SCO is stopped whenever it is on, whether or not this player started it.
            if (AudioUtils.isBluetoothScoOn(context))
                AudioUtils.stopBtScoDefault(context);

            AudioUtils.abandonAudioFocus(stream, context, focusListener);

            // This reverses the MODE_IN_CALL and speakerphone switch from requestAudioFocus, and
            // it uses the same useSpeakers and music condition.
            if (settings.prefs.useSpeakers && stream == AudioManager.STREAM_MUSIC)
            {
                AudioUtils.setAudioMode(context, AudioManager.MODE_NORMAL);
                AudioUtils.setSpeakerphone(context, false);
            }
        }

        if (event != TtsEvent.noState)
            settings.callback.onResult(event, state, volume, settings.messageType);

        return volume;
    }

    private final BroadcastReceiver btReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            SmsTalkSettings.logInfo("SMS Talk TTSClass", "BT Receiver has Mail: " + intent.getAction());

            Bundle b = intent.getExtras();
            boolean speak = false;
            // The local state shadows the field, so the field is written below as
            // TtsPlayer.this.state. Without extras it stays 0, and only the local success action
            // can then start speech.
            int state = 0;

            if (b != null)
                state = b.getInt(AudioManager.EXTRA_SCO_AUDIO_STATE);

            if (state == AudioManager.SCO_AUDIO_STATE_CONNECTED || intent.getAction().equals("de.caltalin.smstalk.btcompat.startsco_success"))
            {
                SmsTalkSettings.logInfo("SMS Talk TTSClass", "BT is online");
                speak = true;
            }

            // After stop() a late connect is left to timeoutTimer, which unregisters and stops SCO.
            if (speak && !stopped)
            {
                // requestAudioFocus on the voice call stream skips the speakerphone and volume
                // steps, which apply only to music. onDone runs on this path for every message
                // type.
                TtsPlayer.this.state = InitState.initSuccess;
                timeoutTimer.cancel();
                requestAudioFocus(AudioManager.STREAM_VOICE_CALL);
                settings.onDone.run();
                speakStream(settings.prefs.localeSettings.delaySecs, AudioManager.STREAM_VOICE_CALL);

                SmsTalkSettings.logInfo("SMS Talk TTSClass", "Unregistering receiver");
                // Each unregister is wrapped because the receiver may already be gone from that
                // manager; once both are removed, later SCO broadcasts are not seen.
                try
                {
                    LocalBroadcastManager.getInstance(TtsPlayer.this.context).unregisterReceiver(btReceiver);
                }
                catch (IllegalArgumentException ignored)
                {
                }

                try
                {
                    TtsPlayer.this.context.unregisterReceiver(btReceiver);
                }
                catch (IllegalArgumentException ignored)
                {
                }
            }
        }
    };

    /**
     * Shared by both listener paths, so one utterance ends the engine's life: it is shut down here
     * after a 250 ms pause and is not reused.
     */
    private TextToSpeech.OnUtteranceCompletedListener utteranceListener = new TextToSpeech.OnUtteranceCompletedListener()
    {
        // Frees the voice message player and reports completion unless stop() has run in the
        // meantime.
        private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener()
        {
            @Override
            public void onCompletion(MediaPlayer mp)
            {
                SmsTalkSettings.logInfo("SMS Talk TTSClass", "Cleaning up");
                mp.release();
                mediaPlayer = null;

                if (!stopped) playWithEvent(TtsEvent.utteranceCompleted, state);
            }
        };

        @Override
        public void onUtteranceCompleted(String utteranceId)
        {
            SystemClock.sleep(250);
            tts.shutdown();
            // After stop(), nothing further is reported from here, whether or not stop() itself
            // reported.
            if (stopped) return;
            if (settings.voiceMessageUri == null)
                playWithEvent(TtsEvent.utteranceCompleted, state);
            else
            {
                SmsTalkSettings.logInfo("SMS Talk TTSClass", "Oh look, we got a WA Voice message, parsing: " + settings.voiceMessageUri);
                // A non-null voiceMessageUri is parsed as a sound URI and played on the same stream
                // the speech used.
                MediaPlayer p = AudioUtils.playSoundUri(context, Uri.parse(settings.voiceMessageUri.trim()), stream, completionListener);
                // A null player and an unknown duration both skip playback and report completion
                // at once; otherwise the player is kept in mediaPlayer and completion waits for
                // completionListener.
                if (p != null)
                {
                    // MediaPlayer.getDuration returns -1 when no duration is available.
                    int dur = p.getDuration();
                    if (dur == -1)
                    {
                        // duration unknown, finish right away
                        p.release();
                        playWithEvent(TtsEvent.utteranceCompleted, state);
                    }
                    else
                    {
                        mediaPlayer = p;
                        SmsTalkSettings.logInfo("SMS Talk TTSClass", "Starting Voice Message! Duration: " + dur);
                        p.start();
                    }
                }
                else
                {
                    SmsTalkSettings.logInfo("SMS Talk TTSClass", "Na that media player is null");
                    playWithEvent(TtsEvent.utteranceCompleted, state);
                }
            }
        }
    };

    private TextToSpeech.OnInitListener initListener = new TextToSpeech.OnInitListener()
    {
        @Override
        public void onInit(int status)
        {
            SmsTalkSettings.logInfo("SMS Talk TTSClass", "onInit");

            if (status == TextToSpeech.SUCCESS)
            {
                // -100 is kept only if parseLocale or setLanguage threw IllegalArgumentException;
                // handleInitError treats it as its own case.
                int result = -100;

                try
                {
                    result = tts.setLanguage(SmsTalkSettings.parseLocale(settings.language));
                }
                catch (IllegalArgumentException ignored)
                {
                }

                // Every other result, including the return codes that mean the language is
                // available, goes on to speak.
                if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED || result == -100)
                {
                    handleInitError(result);
                }
                else
                {
                    SmsTalkSettings.logInfo("SMS Talk TTSClass", "mTts successfully initialized, now we are talking");

                    // preferBluetooth without caller id prefers the voice call stream when
                    // Bluetooth is active. Otherwise it shows a toast and uses music.
                    if (settings.preferBluetooth && settings.messageType != MessageType.CALLER_ID)
                    {
                        if (BtUtils.isBluetoothActive())
                        {
                            speakWithMode(AudioManager.STREAM_VOICE_CALL);
                        }
                        else
                        {
                            Toast.makeText(context, R.string.t_nobt, Toast.LENGTH_LONG).show();
                            speakWithMode(AudioManager.STREAM_MUSIC);
                        }
                    }
                    else
                    {
                        speakWithMode(AudioManager.STREAM_MUSIC);
                    }
                }
            }
            else
                handleInitError(2000);
        }

        // The user sees a toast for TEST messages and a notification for every other type, unless
        // useBluetooth and timestampInvalid are both true. The engine shutdown, the noState
        // restore and the initFailed report with initNotTried and -1 happen in every case; for
        // caller id the callback is therefore called twice, first with noState.
        private void handleInitError(int result)
        {
            if (!useBluetooth || !timestampInvalid)
            {
                SmsTalkSettings.logInfo("SMS Talk TTSClass", "Error during initializing");

                if (result != -100)
                {
                    switch (result)
                    {
                        case 2000:
                            if (settings.messageType == MessageType.TEST)
                                Toast.makeText(context, "Error E433 occured, please contact developer.", Toast.LENGTH_LONG).show();
                            else
                                UiUtils.showNotification(context, "Error", context.getString(R.string.app_name), "Error E433 occured, please contact developer.", new Intent(), 433, false, false, false);
                            break;

                        case TextToSpeech.LANG_NOT_SUPPORTED:
                        case TextToSpeech.LANG_MISSING_DATA:
                            if (settings.messageType == MessageType.TEST)
                            {
                                Toast.makeText(context, context.getString(R.string.error_NoLang), Toast.LENGTH_LONG).show();
                                // For TEST the intent from IntentUtils.createTtsInstallIntent is
                                // started directly; other types get it as the notification's
                                // target.
                                context.startActivity(IntentUtils.createTtsInstallIntent());
                            }
                            else
                                UiUtils.showNotificationRes(context, R.string.error_NoLang, R.string.app_name, R.string.error_NoLangLong, IntentUtils.createTtsInstallIntent(), 1337, false);
                            break;
                    }
                }
                else
                {
                    Intent i = new Intent(context, SamsungCrashed.class);
                    // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a Context that
                    // may not be an Activity.
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    if (settings.messageType == MessageType.TEST)
                    {
                        Toast.makeText(context, context.getString(R.string.samsung_again_t), Toast.LENGTH_LONG).show();
                        context.startActivity(i);
                    }
                    else
                    {
                        UiUtils.showNotificationRes(context, R.string.samsung_again_t, R.string.samsung_again_t, R.string.samsung_again, i, 1637, false);
                    }
                }
            }

            if (tts != null)
                tts.shutdown();

            // savedVolume is still -1 here, so this restores focus, SCO and audio mode but not the
            // volume.
            playWithEvent(TtsEvent.noState, state);
            settings.callback.onResult(TtsEvent.initFailed, InitState.initNotTried, -1, settings.messageType);
        }
    };

    /**
     * This is a single 5000 ms deadline, and its ticks are ignored. If SCO has not connected by
     * then, it unregisters the receivers and stops any SCO link. It waits 250 ms and then, unless
     * stop() ran, speaks on music. speakWithMode registers the utterance listener again first.
     */
    private CountDownTimer timeoutTimer = new CountDownTimer(5000, 2500)
    {
        @Override
        public void onFinish()
        {
            SmsTalkSettings.logInfo("SMS Talk TTSClass", "Countdown ended");
            // initSuccess means btReceiver already started speech, so nothing is done.
            if (state != InitState.initSuccess)
            {
                try
                {
                    SmsTalkSettings.logInfo("SMS Talk TTSClass", "Unregistering receiver");
                    context.unregisterReceiver(btReceiver);
                }
                catch (IllegalArgumentException ignored)
                {
                }

                try
                {
                    LocalBroadcastManager.getInstance(context).unregisterReceiver(btReceiver);
                }
                catch (IllegalArgumentException ignored)
                {
                }

                if (AudioUtils.isBluetoothScoOn(context))
                {
                    SmsTalkSettings.logInfo("SMS Talk TTSClass", "BT seems available? oO Let's rather stop it...");
                    AudioUtils.stopBtScoDefault(context);
                    SystemClock.sleep(250);
                }

                // After stop() the engine is shut down, so nothing is spoken or switched.
                if (stopped) return;

                SmsTalkSettings.logInfo("SMS Talk TTSClass", "We try it again with MUSIC");

                // speakWithMode reads savedVolume again from the music stream and runs onDone, so
                // this fallback behaves like a normal music start.
                speakWithMode(AudioManager.STREAM_MUSIC);

                Toast.makeText(context, R.string.t_nobt, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onTick(long millisUntilFinished)
        {
        }
    };

    /**
     * Labels are not unique, since FACEBOOK and FACEBOOK_CHROME share one and SMS, VERIZON_MSG and
     * ANDROID_WIFIMSG share another, so a type cannot be recovered from its label; bundles store
     * name() instead, which parseType reverses.
     */
    public enum MessageType
    {
        TEST("Test"),
        SMS("SMS"),
        K9("Email"),
        WHATSAPP("WhatsApp"),
        WHATSAPP_VOICE("WhatsApp Voice Message"),
        KAKAOTALK("Kakaotalk"),
        GTALK("Hangouts"),
        FACEBOOK("Facebook"),
        FACEBOOK_CHROME("Facebook"),
        GVOICE("Google Voice"),
        THREEMA("Threema"),
        VIBER("Viber"),
        TELEGRAM("Telegram"),
        VERIZON_MSG("SMS"),
        ANDROID_WIFIMSG("SMS"),
        WIRE("Wire"),
        CALLER_ID("Caller ID");

        private final String label;

        public String getLabel()
        {
            return label;
        }

        MessageType(String label)
        {
            this.label = label;
        }
    }

    /**
     * The type is stored as name() under "typeenum", which parseType reads back; a null
     * messageType throws NullPointerException here, and the strings are stored without checks.
     */
    private static Bundle buildMessageBundle(String phoneNumber, String messageSenderName, String messageBody, String messageSubject, MessageType messageType, int ask_mode, int lastvol, String defaultLang, boolean detectlang, boolean recheck, boolean rootavail, boolean nonstandardlang)
    {
        Bundle b = new Bundle();
        b.putString("messageBody", messageBody);
        b.putInt("lastvol", lastvol);
        b.putInt("ask_mode", ask_mode);
        b.putString("phonenumber", phoneNumber);
        b.putString("typeenum", messageType.name());
        b.putString("messageSenderName", messageSenderName);
        b.putString("messageSubject", messageSubject);
        b.putString("defaultLang", defaultLang);
        b.putBoolean("detectlang", detectlang);
        b.putBoolean("recheck", recheck);
        b.putBoolean("rootavail", rootavail);
        b.putBoolean("nonstandardlang", nonstandardlang);

        return b;
    }

    /**
     * The constructor unboxes preferBluetooth, restoreAudio and volume, so passing null for any of
     * them throws NullPointerException. The player only reads these fields, and a volume of -1 or
     * less means prefs.readoutVolume is used.
     */
    public static class TtsSettings
    {
        public final String text;
        public final MessageType messageType;
        public final boolean preferBluetooth;
        public final boolean restoreAudio;
        public final SmsTalkSettings prefs;
        public final int volume;
        public final ResultListener callback;
        public final Runnable_Done onDone;
        public final String language;
        public final String voiceMessageUri;

        public TtsSettings(String text, MessageType messageType, Boolean preferBluetooth, Boolean restoreAudio, SmsTalkSettings prefs, Integer volume, TtsPlayer.Runnable_Done onDone, TtsPlayer.ResultListener callback, String language, String voiceMessageUri)
        {
            this.text = text;
            this.messageType = messageType;
            this.preferBluetooth = preferBluetooth;
            this.restoreAudio = restoreAudio;
            this.prefs = prefs;
            this.volume = volume;
            this.onDone = onDone;
            this.callback = callback;
            this.language = language;
            this.voiceMessageUri = voiceMessageUri;
        }
    }

    /**
     * subject and phoneNumber default to "". The five boxed fields must be set before build().
     */
    public static class MessageBundleBuilder
    {
        private final String body;
        private final String senderName;
        private final MessageType messageType;

        /**
         * null marks a value that has not been set, and build() rejects it.
         */
        private Integer askMode = null;
        private Integer lastVolume = null;
        private String defaultLanguage = null;
        private Boolean guessLanguage = null;
        private Boolean recheckBeforeReading = null;
        private boolean rootAvailable = false;
        private boolean nonStandardLang = false;
        private String subject = "";
        private String phoneNumber = "";

        public MessageBundleBuilder(String senderName, String body, MessageType messageType)
        {
            this.body = body;
            this.senderName = senderName;
            this.messageType = messageType;
        }

        public void setAskMode(int askMode)
        {
            this.askMode = askMode;
        }

        public void setLastVolume(int lastVolume)
        {
            this.lastVolume = lastVolume;

        }

        public void setDefaultLanguage(String defaultLanguage)
        {
            this.defaultLanguage = defaultLanguage;
        }

        public void setGuessLanguage(boolean guessLanguage)
        {
            this.guessLanguage = guessLanguage;
        }

        public void setRecheck(boolean recheck)
        {
            this.recheckBeforeReading = recheck;
        }

        public void setRootAvailable(boolean rootAvailable)
        {
            this.rootAvailable = rootAvailable;
        }

        public void setSubject(String subject)
        {
            this.subject = subject;
        }

        public void setPhoneNumber(String phoneNumber)
        {
            this.phoneNumber = phoneNumber;
        }

        /**
         * The checks run in this order and only the first null is reported; for example, with
         * askMode and lastVolume both unset the exception names AskMode.
         */
        public Bundle build()
        {
            if (askMode == null)
                throw new IllegalArgumentException("AskMode is set to null!");
            else if (lastVolume == null)
                throw new IllegalArgumentException("lastvol is set to null!");
            else if (defaultLanguage == null)
                throw new IllegalArgumentException("defaultLanguage is set to null!");
            else if (guessLanguage == null)
                throw new IllegalArgumentException("guessLanguage is set to null!");
            else if (recheckBeforeReading == null)
                throw new IllegalArgumentException("recheckBeforeReading is set to null!");

            return buildMessageBundle(phoneNumber, senderName, body, subject, messageType, askMode, lastVolume, defaultLanguage, guessLanguage, recheckBeforeReading, rootAvailable, nonStandardLang);
        }

        /**
         * Skips the null checks of build(), so every value is passed straight through.
         */
        public static Bundle buildBundle(String phoneNumber, String messageSenderName, String messageBody, String messageSubject, MessageType messageType, int ask_mode, int lastvol, String defaultLang, boolean detectlang, boolean recheck, boolean rootavail, boolean nonstandardlang)
        {
            return buildMessageBundle(phoneNumber, messageSenderName, messageBody, messageSubject, messageType, ask_mode, lastvol, defaultLang, detectlang, recheck, rootavail, nonstandardlang);
        }
    }

    public enum InitState
    {
        initSuccess,
        initFailed,
        initNotTried
    }

    /**
     * noState is used inside the player to force the audio restore. utteranceDismissed comes only
     * from stop(true), and initFailed comes from init errors and utterance errors.
     */
    public enum TtsEvent
    {
        utteranceCompleted,
        utteranceDismissed,
        initFailed,
        noState
    }

    /**
     * volume is -1 for the initFailed reports, and otherwise it is the stream volume read in
     * playWithEvent.
     */
    public interface ResultListener
    {
        void onResult(TtsEvent event, InitState state, Integer volume, MessageType messageType);
    }

    /**
     * Called before speech starts: on the music path for every type except caller id, and on the
     * SCO path once it connects.
     */
    public interface Runnable_Done
    {
        void run();
    }
}
