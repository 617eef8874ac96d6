package de.caltalin.smstalk.Services;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.os.IBinder;

import com.analytics.session.AnalyticsSession;

import de.caltalin.smstalk.libs.SmsTalkSettings;
import de.caltalin.smstalk.libs.TtsPlayer;
import de.caltalin.smstalk.libs.util.AudioUtils;
import de.caltalin.smstalk.libs.util.ContactUtils;
import de.caltalin.smstalk.libs.util.ErrorFormatter;

/**
 * Service that tells the user
 * who is calling
 */
public class ReadOutCallerId extends Service {

	// Reader
	private TtsPlayer reader;

    // Music stream volume before we changed it
    private int savedVolume = -1;

    SmsTalkSettings settings;

	// Results Listener, just to get the service to stop itself
	private TtsPlayer.ResultListener speechListener = new TtsPlayer.ResultListener() {
		@Override
		public void onResult(TtsPlayer.TtsEvent event, TtsPlayer.InitState state, Integer volume, TtsPlayer.MessageType type) {
			stopSelf();
		}
	};

    @Override
    public void onCreate() {
        super.onCreate();
        settings = new SmsTalkSettings(this);
    }

    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String number = intent.getStringExtra("number");
		final boolean stopme = intent.getBooleanExtra("stopme", false);
		
		// A stop request only acts while a reader exists. Otherwise it lacks a valid number and is
		// stopped by the next check.
		if(stopme && reader != null) {
			reader.stop(false);
			stopSelf();
			return START_NOT_STICKY;
		}
		
		if(number == null || !ErrorFormatter.isPhoneNumber(number)) {
			stopSelf();
			return START_NOT_STICKY;
		}

        // Save Volume for stream we want to use, unless an earlier start already saved it
        if(savedVolume < 0) {
            savedVolume = AudioUtils.getStreamVolume(AudioManager.STREAM_MUSIC, this);
        }
        // If we are not supposed to speak aloud set the volume from the settings
        if(!settings.useCurrentVolume) {
            AudioUtils.setStreamVolume(AudioManager.STREAM_MUSIC, settings.readoutVolume, false, this);
        }

        String textToSpeak = ContactUtils.getDisplayNameOrNumber(number, this);
        // The lookup returns the number unchanged when no contact matches. Only then, and only
        // with settings.spellOutNumbers, is it passed through separateDigits.
        if (textToSpeak.equals(number) && settings.spellOutNumbers) {
            textToSpeak = ReadOutMessage.separateDigits(textToSpeak);
        }
		
		final TtsPlayer.TtsSettings speechSettings = new TtsPlayer.TtsSettings(textToSpeak, TtsPlayer.MessageType.CALLER_ID, false, false, settings, -1, null, speechListener, settings.localeSettings.ttsLanguage, null);
		reader = new TtsPlayer(this, speechSettings);
		reader.init();
        AnalyticsSession tracker = new AnalyticsSession(this, SmsTalkSettings.getApiKey());
        tracker.open();
        tracker.tagEvent("EVENT: Reading Caller Id");
        tracker.close();
		// The service is not restarted after being killed, and the intent is not redelivered.
		return START_NOT_STICKY;
	}
	
	@Override
	public void onDestroy() {
        // Set music volume back to what the user had
        if (!settings.useCurrentVolume && savedVolume > -1) {
            AudioUtils.setStreamVolume(AudioManager.STREAM_MUSIC, this.savedVolume, false, this);
        }
		super.onDestroy();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// We do not support binding
		return null;
	}
}
