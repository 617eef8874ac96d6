/*
 * Shows the audio preferences and a custom volume dialog that previews the chosen level live. The
 * dialog records the music stream volume when it opens. It then moves that stream as the seek bar
 * slides while a looping ringtone plays, and restores the recorded volume on OK, on Cancel and on
 * back. Only OK writes the use-current-volume flag and the chosen level to PreferenceStore. The
 * seek bar starts the preview through the shared mediaPlayer field, and the three close paths stop
 * and release it.
 */
package de.caltalin.smstalk.Activities.Fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;

import de.caltalin.smstalk.Activities.PrefActivity;
import de.caltalin.smstalk.libs.PreferenceStore;
import de.caltalin.smstalk.libs.SmsTalkSettings;
import de.caltalin.smstalk.libs.util.AudioUtils;
import de.caltalin.smstalk.libs.util.ErrorFormatter;
import de.caltalin.smstalkdemo.R;

import java.io.IOException;

public class PrefFragAudio extends PreferenceFragment {
	/*
	 * Media stuff
	 */
	private MediaPlayer mediaPlayer;

	/** Used to restore the volume when the volume dialog is closed */
	private int savedVolume = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);

		// override SharedPreferences with real file description
		PreferenceManager prefManager = getPreferenceManager();
		prefManager.setSharedPreferencesName("main_prefs");
		prefManager.setSharedPreferencesMode(Context.MODE_PRIVATE);

		addPreferencesFromResource(R.xml.pref_audio);

		findPreference("link_volume_to_use").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				showVolumeDialog(getActivity());
				return false;
			}
		});

		// Without bluetooth, both the bluetooth and the speaker output options are unticked and
		// disabled.
		if (!ErrorFormatter.hasSystemFeature(getActivity(), PackageManager.FEATURE_BLUETOOTH)) {
			CheckBoxPreference checkReadAvail = (CheckBoxPreference) findPreference("use_bt");
			checkReadAvail.setEnabled(false);
			checkReadAvail.setChecked(false);
			checkReadAvail.setSummary(R.string.t_notelephony);

			checkReadAvail = (CheckBoxPreference) findPreference("use_speakers");
			checkReadAvail.setEnabled(false);
			checkReadAvail.setChecked(false);
			checkReadAvail.setSummary(R.string.t_notelephony);
		}
	}

	private void showVolumeDialog(final Activity activity) {
		final Dialog dialog = new Dialog(activity);
		final PreferenceStore store = new PreferenceStore(activity, 0);

		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.seekbar, (ViewGroup) activity.findViewById(R.id.sb_root));
		dialog.setContentView(layout);

		final CheckBox useVolumeBox = (CheckBox) layout.findViewById(R.id.sb_usevol);
		final SeekBar volumeBar = (SeekBar) layout.findViewById(R.id.sb_volumesb);
		Button okButton = (Button) layout.findViewById(R.id.sb_ok);
		okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Checked first because stopPreviewSound assumes a player exists.
				if (mediaPlayer != null) {
					stopPreviewSound();
				}
				// Only OK saves. Key 41 gets the checkbox state and key 42 the seek bar level, and
				// the level is saved even while the bar is disabled.
				store.putBoolean(41, useVolumeBox.isChecked());
				store.putInt(42, volumeBar.getProgress());
				// The stream returns to the level it had before the dialog opened.
				AudioUtils.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, false, activity);

				dialog.dismiss();
			}
		});
		Button cancelButton = (Button) layout.findViewById(R.id.sb_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mediaPlayer != null) {
					stopPreviewSound();
				}
				AudioUtils.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, false, activity);
				dialog.dismiss();
			}
		});
		// Back cancels without saving and restores the volume, like the cancel button.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				if (mediaPlayer != null) {
					stopPreviewSound();
				}
				AudioUtils.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, false, activity);
			}
		});

		// The max is set before the stored level, so the progress is clamped to this stream's
		// range. Both are set before the listener is attached, so they do not change the real
		// volume.
		volumeBar.setMax(AudioUtils.getStreamMaxVolume(AudioManager.STREAM_MUSIC, activity));
		volumeBar.setProgress(store.getInteger(42));
		volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// Touching the bar starts the preview only if none is playing, so repeated drags
				// reuse the looping player.
				if (mediaPlayer == null) {
					playPreviewSound(activity);
				} else {
					if (!mediaPlayer.isPlaying()) {
						playPreviewSound(activity);
					}
				}
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Each step sets the music stream directly, so the preview is heard at the level
				// being chosen.
				AudioUtils.setStreamVolume(AudioManager.STREAM_MUSIC, progress, false, activity);
			}
		});

		useVolumeBox.setChecked(new SmsTalkSettings(activity).useCurrentVolume);
		// The bar is disabled while the use-current-volume box is ticked.
		volumeBar.setEnabled(!useVolumeBox.isChecked());
		useVolumeBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				volumeBar.setEnabled(!isChecked);

			}
		});
		// Read after the bar is set up but before show, so this is the level every close path
		// restores.
		savedVolume = AudioUtils.getStreamVolume(AudioManager.STREAM_MUSIC, activity);
		dialog.setTitle(R.string.l_usemediavol);
		dialog.show();
	}

	private void playPreviewSound(Context context) {
		// No preview is started while other music plays; the bar then only changes the volume.
		if (AudioUtils.isMusicPlaying(context)) {
			return;
		}

		// Falls back to the default notification sound when no default ringtone URI is available.
		Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
		if (soundUri == null) {
			soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		}
		try {
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setDataSource(context, soundUri);
			// Played on the music stream so the bar's volume changes apply to it; looping keeps it
			// audible for the whole drag.
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setLooping(true);
			mediaPlayer.prepare();
			mediaPlayer.start();
		} catch (IOException e) {
			e.printStackTrace();
			// On failure the player is released and cleared, so the next touch tries again.
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	private void stopPreviewSound() {
		// Callers check mediaPlayer first, because calling this with null would throw.
		mediaPlayer.stop();
		mediaPlayer.release();
		mediaPlayer = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// Home returns to PrefActivity; other items use the default handling.
		if (itemId == android.R.id.home) {
			startActivity(new Intent(getActivity(), PrefActivity.class));
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

}
