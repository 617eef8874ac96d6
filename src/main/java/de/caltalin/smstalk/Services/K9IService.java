package de.caltalin.smstalk.Services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;

import de.caltalin.smstalk.libs.TtsPlayer;
import de.caltalin.smstalk.libs.util.AudioUtils;
import de.caltalin.smstalk.libs.util.ContactUtils;
import de.caltalin.smstalk.libs.util.UiUtils;
import de.caltalin.smstalkdemo.R;

/**
 * K9 Intent Service. It gathers the information we need
 * about a new mail and then hands it off to the TTSQueue.
 */
public class K9IService extends IntentService {
	
	/**
	 * Possible Mail Apps
	 * Add Mail provider apk here to add support for it
	 */
	public enum MailApp {
		/**
		 * The "emailtype" extra must equal one of these constant names exactly, because valueOf
		 * throws for any other string.
		 */
		K9("com.fsck.k9"), KAITEN("com.kaitenmail"), KAITENFREE("com.kaitenmail.adsupported");
		public final String packageName;
		MailApp(final String packageName) {
			this.packageName = packageName;
		}
	}
	
	public K9IService() {
		super("K9IService");
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		// All values come from this bundle, so an intent without extras cannot be handled.
		final Bundle data = intent.getExtras();

        // Pause for 2 seconds
        SystemClock.sleep(2000);

		final String from = resolveSender(data.getString("from"));
		final String subject = data.getString("subj");
		final Uri k9data = Uri.parse(data.getString("uri"));
		// Defaults to 2. This volume is restored to the notification stream when no text can be
		// found.
		final int userCurrVol = data.getInt("lastvol", 2);
		final int userAskMode = data.getInt("ask_mode", 0);
		final boolean onlySubject = data.getBoolean("onlysubject", false);
		final MailApp app = MailApp.valueOf(data.getString("emailtype"));
        String content = queryMessageText(this, k9data, app, onlySubject);
		final boolean attemptLanguageDetect = data.getBoolean("detectlang", false);
		final String primaryLocale = data.getString("defaultLang");
        final boolean recheck = data.getBoolean("recheck", false);

        // On failure the recorded notification volume is put back and an error toast is shown. The
        // TTS queue is not started.
        if (content == null) {
            AudioUtils.setStreamVolume(AudioManager.STREAM_NOTIFICATION, userCurrVol, false, this);
            UiUtils.showToast(this, getString(R.string.l_error_toast).replace("%msg%", "K9/Kaiten"));
            return;
        }

		// Hand the message over to the TTS queue
		final Intent i = new Intent(this, TTSQueue.class);
		final TtsPlayer.MessageBundleBuilder builder = new TtsPlayer.MessageBundleBuilder(from, content, TtsPlayer.MessageType.K9);
        builder.setAskMode(userAskMode);
        builder.setLastVolume(userCurrVol);
        builder.setDefaultLanguage(primaryLocale);
        builder.setGuessLanguage(attemptLanguageDetect);
        builder.setRecheck(recheck);
        builder.setSubject(subject);
		i.putExtras(builder.build());
		startService(i);

	}
	
	/**
	 * Searches for an email address and looks if we can find that address
	 * in the Contacts DB, if we find an entry there, return it instead of the email
	 * address
	 * @param emailString String for which you want the sender
	 * @return Sender as resolved from the contacts, or the given string if no address was found
	 */
    private String resolveSender(String emailString) {
        final String s;

        try {
            // Takes the text inside the last angle brackets, so "Name <x>" gives "x". With no '<'
            // the start is 0. With no '>', or '>' before '<', substring throws and the raw string
            // is returned.
            s = emailString.substring(emailString.lastIndexOf("<") + 1, emailString.lastIndexOf(">"));
        } catch (IndexOutOfBoundsException e) {
            return emailString;
        }
        
        if(s == null) {
            return emailString;
        }
        
        return ContactUtils.getEmailDisplayName(s, this);
    }

    /**
     * Read out message depending on the uri
     * @param context Context
     * @param data URI to the message within the K9 / Kaiten Provider
     * @param app The app we want to get the mail from
     * @param onlySubject If we should read the subject or the complete email
     * @return the subject or the preview of the email, or null if it was not found
     */
    private String queryMessageText(final Context context, final Uri data, final MailApp app, final boolean onlySubject) {
        final Uri k9 = Uri.parse("content://" + app.packageName + ".messageprovider/inbox_messages/");
        final String[] projection = new String[] { "_id", "preview", "uri", "subject" };
        Cursor cursor;
        try {
            // Sorted by _id DESC, so the scan below reaches the newest mails first.
            cursor = context.getContentResolver().query(k9, projection, null, null, "_id DESC");
        } catch (SecurityException e) {
            UiUtils.showNotificationRes(context, R.string.n_no_permission_for_mail_body,
                    R.string.n_no_permission_for_mail, R.string.n_no_permission_for_mail_body, new Intent(), 654, false);
            e.printStackTrace();
            return null;
        }
        String content;
        if (cursor == null) {
            return null;
        }
        if (cursor.getCount() < 1) {
            cursor.close();
            return null;
        }
        cursor.moveToFirst();
        // Linear scan for the row whose uri equals the one from the intent. If nothing matches,
        // the cursor is closed and null is returned.
        while (!cursor.getString(cursor.getColumnIndex("uri")).equals(data.toString())) {
            if (!cursor.moveToNext()) {
                cursor.close();
                return null;
            }
        }
        if (onlySubject) {
            content = cursor.getString(cursor.getColumnIndex("subject"));
        } else {
            content = cursor.getString(cursor.getColumnIndex("preview"));
        }
        cursor.close();
        return content;
    }


}
