/*
 * Feeds one incoming SMS broadcast to the app and checks three effects. The first is a TTSQueue
 * start that carries the contact's name, the number and the body. The second is a MarkAsRead start
 * that sets the inbox row to read after five seconds. The third is an automatic SMS answer. The
 * Phone helpers set up preferences and content providers before the broadcast, and
 * Phone.nextService then returns the service intents the app started, in the order they are
 * inspected.
 */
package de.caltalin.smstalk.Receivers;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigInteger;
import java.time.Duration;

import de.caltalin.smstalk.Services.MarkAsRead;
import de.caltalin.smstalk.Services.TTSQueue;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SmsReceiverTest {
    /** A GSM SMS-DELIVER from +31641600986 saying "How are you?". */
    private static final String PDU = "07911326040000F0040B911346610089F60000208062917314080CC8F71D14969741F977FD07";

    /** An incoming SMS is queued for reading, marked read 5 s later (mark_read) and answered (auto reply for SMS). */
    @Test
    public void smsIsQueuedMarkedReadAndAnswered() {
        Phone.smsService();
        Phone.activeAlways().edit().putBoolean("mark_read", true).putString("auto_reply_v2", "2")
                .putString("auto_reply_text", "Driving, back soon").commit();
        Phone.provider("com.android.contacts", new String[]{"_id", "display_name"}, new Object[]{1, "Ann"});
        Phone inbox = Phone.provider("sms", new String[]{"_id", "address", "read", "body", "date"},
                new Object[]{7, "+31641600986", 0, "How are you?", 1});
        Context context = RuntimeEnvironment.getApplication();

        // BigInteger.toByteArray drops leading zero bytes and adds a zero sign byte when the top
        // bit is set, so this conversion matches the hex only when its first byte lies between 01
        // and 7F.
        byte[] pdu = new BigInteger(PDU, 16).toByteArray();
        context.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[]{pdu}).putExtra("format", "3gpp"));
        // Runs the receiver and anything it posts to the main looper before the started services
        // are inspected.
        shadowOf(Looper.getMainLooper()).idle();

        Intent queued = Phone.nextService(TTSQueue.class);
        assertEquals("SMS", queued.getStringExtra("typeenum"));
        assertEquals("Ann", queued.getStringExtra("messageSenderName"));
        assertEquals("+31641600986", queued.getStringExtra("phonenumber"));
        assertEquals("How are you?", queued.getStringExtra("messageBody"));

        // MarkAsRead handles its intent synchronously here; idling the main looper for 5 s then
        // lets its delayed update reach the inbox row with _id 7.
        Robolectric.buildIntentService(MarkAsRead.class, Phone.nextService(MarkAsRead.class)).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("_id=7 read=true", inbox.updated);

        // The shadow SmsManager records the parameters of the last text sent, so the answer's
        // destination and text can be read back.
        SmsManager smsManager = SmsManager.getDefault();
        assertEquals("+31641600986", shadowOf(smsManager).getLastSentTextMessageParams().getDestinationAddress());
        assertEquals("Driving, back soon", shadowOf(smsManager).getLastSentTextMessageParams().getText());
    }
}
