package de.caltalin.smstalk.Receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.Toast;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Locale;

import de.caltalin.smstalk.Services.K9IService;
import de.caltalin.smstalk.Services.TTSQueue;
import de.caltalin.smstalkdemo.R;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MailReceiverTest.ToastThread.class)
public class MailReceiverTest {

    /** Records the looper a toast is shown from: only the main thread's keeps running to show it. */
    @Implements(Toast.class)
    public static class ToastThread extends ShadowToast {
        static Looper shownOn;

        @Implementation
        @Override
        protected void show() {
            shownOn = Looper.myLooper();
            super.show();
        }
    }

    @Before
    public void mailApp() {
        Phone.activeAlways().edit().putBoolean("readout_email", true).commit();
        Phone.provider("com.android.contacts", new String[]{"_id", "display_name"}, new Object[]{1, "Ann"});
        Phone.provider("com.fsck.k9.messageprovider", new String[]{"_id", "preview", "uri", "subject"},
                new Object[]{42, "See you at noon", "email://messages/0/INBOX/42", "Lunch"});
    }

    /** K-9's new-mail broadcast (readout_email) has the mail's preview queued with its sender and subject. */
    @Test
    public void newMailIsQueued() throws Exception {
        handleMail("email://messages/0/INBOX/42");

        Intent queued = Phone.nextService(TTSQueue.class);
        assertEquals("K9", queued.getStringExtra("typeenum"));
        assertEquals("Ann", queued.getStringExtra("messageSenderName"));
        assertEquals("Lunch", queued.getStringExtra("messageSubject"));
        assertEquals("See you at noon", queued.getStringExtra("messageBody"));
        assertEquals(Locale.getDefault().toString(), queued.getStringExtra("defaultLang"));
    }

    /** A mail K-9 cannot give shows the error toast, from the main thread. */
    @Test
    public void unknownMailShowsErrorToast() throws Exception {
        handleMail("email://messages/0/INBOX/43");

        Context context = RuntimeEnvironment.getApplication();
        assertEquals(context.getString(R.string.l_error_toast).replace("%msg%", "K9/Kaiten"), ShadowToast.getTextOfLatestToast());
        assertEquals(Looper.getMainLooper(), ToastThread.shownOn);
    }

    /** Sends K-9's broadcast and runs the K9IService it starts as Android does, on its worker thread. */
    private static void handleMail(String uri) throws Exception {
        // Robolectric delivers broadcasts to manifest receivers without their <data> filters, so the
        // receivers are resolved from the manifest as Android does and each is handed the mail.
        Context context = RuntimeEnvironment.getApplication();
        Intent mail = new Intent("com.fsck.k9.intent.action.EMAIL_RECEIVED", Uri.parse(uri))
                .putExtra("com.fsck.k9.intent.extra.FROM", "Ann <ann@example.com>")
                .putExtra("com.fsck.k9.intent.extra.SUBJECT", "Lunch");
        for (ResolveInfo receiver : context.getPackageManager().queryBroadcastReceivers(mail, 0)) {
            ((BroadcastReceiver) Class.forName(receiver.activityInfo.name).newInstance()).onReceive(context, mail);
        }

        // Robolectric's startCommand would handle the intent on the main thread; the real one hands it
        // to the service's worker thread.
        K9IService service = Robolectric.buildIntentService(K9IService.class).create().get();
        service.onStartCommand(Phone.nextService(K9IService.class), 0, 1);
        shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
