/*
 * Shows a full-screen stop button while a message is being spoken, with the sender's picture and a
 * hint about how many messages are queued. onCreate registers a receiver for two broadcast actions
 * and reads the launching intent's extras: audio stream, queue count, number, sender name and
 * type. It then tries three picture sources in turn: contact photo by number (SMS only), contact
 * photo by name, then a jpg under external storage whose name ends with one of the contact's
 * numbers. A tap or the back key stops speech with stopAll false and a long tap with true, and
 * each closes the activity; onDestroy unregisters the receiver.
 */
package de.caltalin.smstalk.Activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import de.caltalin.smstalk.libs.SmsTalkSettings;
import de.caltalin.smstalk.libs.TtsPlayer;
import de.caltalin.smstalk.libs.util.ContactUtils;
import de.caltalin.smstalk.libs.util.IntentUtils;
import de.caltalin.smstalkdemo.R;

import java.io.File;
import java.util.ArrayList;

public class StopIt extends Activity {
	/**
	 * Only the two actions added in onCreate reach this receiver, so the else branch handles
	 * UPDATE_QUEUECOUNT; a missing "high" extra reads as 0, which updateHint ignores.
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context ctx, Intent i) {
			if (i.getAction().equals("de.caltalin.smstalkdemo.KILL_IT")) {
				SmsTalkSettings.logInfo("SMS Talk StopIt", "Received Intent, stopping service");
				// Unlike the tap handlers, this closes the screen without calling
				// TtsPlayer.killSpeech.
				StopIt.this.finish();
			} else {
				updateHint(i.getIntExtra("high", 0));
			}
		}
	};

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			SmsTalkSettings.logInfo("SMS Talk StopIt", "Received Touch, stopping...");
			StopIt.this.stopAndFinish(false);
		}
	};
	private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			SmsTalkSettings.logInfo("SMS Talk StopIt", "Received Long Touch, stopping...");
			// Passes true as stopAll, where a plain tap passes false.
			StopIt.this.stopAndFinish(true);
			// Returning true consumes the long press, so Android does not also deliver a click and
			// stopAndFinish runs once.
			return true;
		}
	};

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SmsTalkSettings.logInfo("SMS Talk StopIt", "Creating...");
		// Mask and value are the same constant, so every bit in it is set; this happens before
		// setContentView.
		getWindow().setFlags(
				0x00680480,
				0x00680480);

		IntentFilter filter = new IntentFilter();
		filter.addAction("de.caltalin.smstalkdemo.KILL_IT");
		filter.addAction("de.caltalin.smstalkdemo.UPDATE_QUEUECOUNT");
		SmsTalkSettings.logInfo("SMS Talk StopIt", "Registering Receiver");
		// Paired with the unregister in onDestroy.
		IntentUtils.registerReceiver(this, filter, receiver);

        setContentView(R.layout.stopit);

        ImageView button = (ImageView) findViewById(R.id.stop);
		button.setOnClickListener(clickListener);
		button.setOnLongClickListener(longClickListener);

		SmsTalkSettings.logInfo("SMS Talk StopIt", "Getting extras");
		Intent i = getIntent();
		// The launching intent must carry extras, since the getInt calls below read from this
		// Bundle directly.
		Bundle b = i.getExtras();

		// Volume keys on this screen then adjust the stream named by "what_stream", or the music
		// stream by default.
		setVolumeControlStream(b.getInt("what_stream", AudioManager.STREAM_MUSIC));

		int high = b.getInt("high", 0);

		String phoneNumber = b.getString("phonenumber");
		String senderName = b.getString("messageSenderName");
		// parseType may give null, which the check below treats like any non-SMS type.
		TtsPlayer.MessageType type = TtsPlayer.parseType(b.getString("typeenum"));

		Bitmap contactPicture = null;
		if (type != null && type.equals(TtsPlayer.MessageType.SMS)) {
			// Search for photo, using given phone number
			contactPicture = ContactUtils.getContactPhotoByNumber(this, phoneNumber);
		}

		// Search for photo, using the sender name
        if (contactPicture == null) {
            contactPicture = ContactUtils.getContactPhotoByName(this, senderName);
        }

		// Check WA Profile pictures
		if (contactPicture == null) {
			contactPicture = loadProfilePicture(senderName);
		}

        if (contactPicture != null) {
            button.setImageBitmap(contactPicture);
        }

		updateHint(high);
	}

	/**
	 * Gets every phone number stored for a contact of that name and every .jpg found recursively
	 * in the profile picture folder. Numbers are tried in list order, so the first number with a
	 * matching file wins. A normalized number must be longer than four characters, so a very short
	 * number cannot match a file by its last few digits. For example, "12345" matches
	 * "x12345.jpg". Returns null when there are no numbers, the folder cannot be listed or nothing
	 * matches.
	 */
	private Bitmap loadProfilePicture(String senderName) {
		ArrayList<String> numbers = ContactUtils.getPhoneNumbersByName(this, senderName);
		if (numbers == null) {
			return null;
		}

		String root = Environment.getExternalStorageDirectory().getAbsolutePath();
		ArrayList<File> profilePictures = findProfilePictures(new File(root + "/WhatsApp/Profile Pictures/"));
		if (profilePictures == null) {
			return null;
		}

		for (int i = 0; i < numbers.size(); i++) {
			for (int j = 0; j < profilePictures.size(); j++) {
				String ni = ContactUtils.normalizeNumber(numbers.get(i), true);

				if (ni.length() > 4
						&& profilePictures.get(j).getName().endsWith(ni + ".jpg")) {
					BitmapFactory.Options options = new BitmapFactory.Options();
					// Decodes at 32 bits per pixel, keeping alpha and full colour for the button
					// image.
					options.inPreferredConfig = Bitmap.Config.ARGB_8888;

					return BitmapFactory.decodeFile(profilePictures.get(j).getAbsolutePath(), options);
				}
			}
		}

		return null;
	}

	/**
	 * Walks the folder tree depth first, adding files whose names end in ".jpg". Returns null only
	 * when the given path itself cannot be listed, such as when it is missing or is not a
	 * directory.
	 */
	private ArrayList<File> findProfilePictures(File path) {
		ArrayList<File> pictures = new ArrayList<File>();
		File[] files = path.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isDirectory()) {
					pictures.addAll(findProfilePictures(file));
				} else if (file.getName().endsWith(".jpg")) {
					pictures.add(file);
				}
			}
			return pictures;
		}
		else return null;
	}

	/**
	 * A count of 1 shows the singular text; a larger count is prefixed to the plural text, e.g. 3
	 * gives "3 " plus that string. Zero or negative values leave the current text unchanged.
	 */
	private void updateHint(int number) {
		TextView hint = (TextView) findViewById(R.id.tv_stophinttop);

		if (number == 1)
			hint.setText(R.string.ed_stophint_cancelOne);
		else if (number > 1)
			hint.setText(number+" "+getString(R.string.ed_stophint_cancelMore));
	}

	private void stopAndFinish(boolean stopAll) {
		TtsPlayer.killSpeech(this, stopAll);
		StopIt.this.finish();
	}

	@Override
	public void onBackPressed() {
		stopAndFinish(false);
	}

	@Override
	public void onDestroy() {
		SmsTalkSettings.logInfo("SMS Talk StopIt", "Unregistering receiver");
		try {
			// Unregistering a receiver that is not registered throws IllegalArgumentException; it
			// is swallowed so super.onDestroy still runs.
			IntentUtils.unregisterReceiver(this, receiver);
		} catch (IllegalArgumentException e) { // receiver not registered
		}
		super.onDestroy();
	}
}
