/*
 * Given an SMS sender number and the start of its body, waits five seconds and then flags the
 * newest matching unread message in the SMS inbox provider as read. onHandleIntent checks that
 * both extras exist, scheduleMarkAsRead posts a Runnable to the Handler, and markMessageRead runs
 * the provider query and update when the delay ends.
 */
package de.caltalin.smstalk.Services;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import de.caltalin.smstalk.libs.SmsTalkSettings;

/**
 * Class to mark an sms as read after a short delay
 */
public class MarkAsRead extends IntentService {

    // Default Handler to run code with some delay
    private final Handler handler;

    public MarkAsRead() {
        super("MarkAsRead");
        // new Handler() binds to the looper of the thread that constructs the service, so the
        // delayed task does not run on the worker thread that onHandleIntent uses.
        handler = new Handler();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final Bundle extras = intent.getExtras();
        // Intents lacking either extra are ignored.
        if (extras.containsKey("body") && extras.containsKey("number")) {
            scheduleMarkAsRead(extras.getString("number"), extras.getString("body"));
        }
    }

    /**
     * Mark SMS as Read
     * @param number number of the sender
     * @param body first few characters to identify the message
     */
    private void scheduleMarkAsRead(final String number, final String body) {
        // The local task holds its own copies of number and body until it runs.
        final class MarkAsReadTask implements Runnable {
            private String number;
            private String body;

            MarkAsReadTask(final String number, final String body) {
                this.number = number;
                this.body = body;
            }

            @Override
            public void run() {
                markMessageRead(MarkAsRead.this, number, body);
            }
        }
        // 5000 ms delay before the inbox is touched.
        handler.postDelayed(new MarkAsReadTask(number, body), 5000);
    }

    private void markMessageRead(Context context, String number, String body) {
        Uri message = Uri.parse("content://sms/inbox");
        String[] projection = { "_id", "address", "read", "body", "date" };
        // Only unread rows are read, newest first, so the first match is the latest unread message
        // from that sender.
        Cursor c = context.getContentResolver().query(message, projection, "read=0", null, "date DESC");
        while (c.moveToNext()) {
            SmsTalkSettings.logInfo("SMS Talk MarkAsRead", c.getString(c.getColumnIndex("body")));
            // The address is compared as an exact string, so the same number written in another
            // format does not match.
            if(c.getString(c.getColumnIndex("address")).equals(number)) {
                SmsTalkSettings.logInfo("SMS Talk MarkAsRead", "First one");
                // Prefix match; a body argument of "Hello" matches the stored text "Hello there".
                if (c.getString(c.getColumnIndex("body")).startsWith(body)) {
                    SmsTalkSettings.logInfo("SMS Talk MarkAsRead", "Second one");
                    String id = c.getString(c.getColumnIndex("_id"));
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("read", true);
                    // Updates the single row by _id, and the return after it means at most one
                    // message is marked.
                    context.getContentResolver().update(Uri.parse("content://sms/inbox"),
                    contentValues, "_id=" + id, null);
                    c.close();
                    return;
                }
            }
        }
        c.close();
    }
}
