/*
 * Tests caller-id announcements. A RINGING phone-state broadcast makes the receiver start
 * ReadOutCallerId, which speaks the contact name from a fake contacts provider through
 * TextToSpeech. An OFFHOOK broadcast then makes it stop the speech and itself. The second test
 * checks that the music volume set before the call comes back after a second ringing call
 * overlapped the first. Services are started by hand from the intents that Phone.nextService takes
 * from the shadow application, because Robolectric only records the starts.
 */
package de.caltalin.smstalk.Receivers;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Locale;

import de.caltalin.smstalk.Services.ReadOutCallerId;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CallReceiverTest {

    /** A ringing call has its caller announced (read_callerid); answering it stops the announcement. */
    @Test
    public void callerIsAnnouncedUntilAnswered() {
        // activeAlways grants the permissions and stores the always-active state; read_callerid
        // switches the announcements on.
        Phone.activeAlways().edit().putBoolean("read_callerid", true).commit();
        // The provider answers every query with this one row, so any number resolves to that name.
        Phone.provider("com.android.contacts", new String[]{"_id", "display_name"}, new Object[]{1, "Ann"});
        // The default locale is registered as available on the shadow TTS, so a language check for
        // it succeeds.
        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
        Context context = RuntimeEnvironment.getApplication();

        context.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "+31641600986"));
        shadowOf(Looper.getMainLooper()).idle();
        // Start id 1 goes to a new instance built from the intent the receiver started.
        ServiceController<ReadOutCallerId> reader = Robolectric.buildService(ReadOutCallerId.class, Phone.nextService(ReadOutCallerId.class)).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // onInit is invoked by hand with SUCCESS, then the looper is idled so the service's speak
        // call runs.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        shadowOf(Looper.getMainLooper()).idle();
        // The spoken text is exactly the contact's display name.
        assertEquals("Ann", shadowOf(tts).getLastSpokenText());

        context.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_OFFHOOK));
        shadowOf(Looper.getMainLooper()).idle();
        // OFFHOOK starts the service again. This second start (id 2) goes to the same instance,
        // which stops TTS and then itself.
        reader.withIntent(Phone.nextService(ReadOutCallerId.class)).startCommand(0, 2);
        assertTrue(shadowOf(tts).isStopped());
        assertTrue(shadowOf(reader.get()).isStoppedBySelf());
    }

    /** The caller id read at its own set volume: with a second call ringing meanwhile, the user's music volume still comes back. */
    @Test
    public void musicVolumeIsRestoredAfterASecondRingingCall() {
        Phone.activeAlways().edit().putBoolean("read_callerid", true).putBoolean("41", false).commit();
        Phone.provider("com.android.contacts", new String[]{"_id", "display_name"}, new Object[]{1, "Ann"});
        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
        Context context = RuntimeEnvironment.getApplication();
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // The music stream is set to 5 before the call; the final assertion expects exactly 5
        // again.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);

        ring(context, "+31641600986");
        ServiceController<ReadOutCallerId> reader = Robolectric.buildService(ReadOutCallerId.class, Phone.nextService(ReadOutCallerId.class)).create().startCommand(0, 1);
        // The second ring arrives while the first start is still being handled, and its start
        // reaches the same instance as id 2.
        ring(context, "+31641600987");
        reader.withIntent(Phone.nextService(ReadOutCallerId.class)).startCommand(0, 2);
        // destroy runs onDestroy, after which the volume must be back at 5 even though two ringing
        // starts reached the service.
        reader.destroy();
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    /**
     * Sends a RINGING broadcast for the number and idles, so the receiver has requested the
     * service start before the caller takes the intent.
     */
    private void ring(Context context, String number) {
        context.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
