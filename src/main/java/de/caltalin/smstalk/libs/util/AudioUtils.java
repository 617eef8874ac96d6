/*
 * Static helpers around AudioManager and MediaPlayer; each call fetches the audio service from the
 * given Context. The volume, ringer and mode setters log a SecurityException and swallow it
 * instead of throwing. Bluetooth SCO start and stop do nothing unless BtUtils reports the adapter
 * active. On releases above JELLY_BEAN_MR1 they go through BtCompatService, by local broadcast
 * when it runs or by starting it with an extra flag, and otherwise they call AudioManager
 * directly. The playback helpers either release the player themselves on completion or hand it to
 * the caller.
 */
package de.caltalin.smstalk.libs.util;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;

import de.caltalin.smstalk.Services.BtCompatService;
import de.caltalin.smstalk.libs.SmsTalkSettings;

import java.io.IOException;
import java.lang.reflect.Method;

public class AudioUtils {

	public static int getStreamVolume(int streamID, Context context) {
		SmsTalkSettings.logInfo("SMS Talk AudioUtils", "Get Vol");
		final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		return audioManager.getStreamVolume(streamID);
	}

	public static int getStreamMaxVolume(int streamID, Context context) {
		SmsTalkSettings.logWarning("SMS Talk AudioUtils", "Get Max Vol");
		final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		return audioManager.getStreamMaxVolume(streamID);
	}

	/**
	 * show picks FLAG_SHOW_UI, otherwise FLAG_VIBRATE; the two are never combined. volume is
	 * passed through as is, and valid values run up to getStreamMaxVolume for the same stream.
	 */
	public static void setStreamVolume(int streamID, int volume, boolean show, Context context) {
		SmsTalkSettings.logInfo("SMS Talk AudioUtils", "Set Stream Vol");
		final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		int flags = 0;
		if (show)
			flags = AudioManager.FLAG_SHOW_UI;
		else
			flags = AudioManager.FLAG_VIBRATE;
		try {
			audioManager.setStreamVolume(streamID, volume, flags);
		} catch (java.lang.SecurityException e) {
			SmsTalkSettings.logInfo("SMS Talk AudioUtils", "We're not allowed to change the ringer mode");
		}
	}

	/**
	 * Reads the maximum at call time, so the target follows the device's own scale for that
	 * stream.
	 */
	public static void setStreamVolumeToMax(int streamID, boolean show, Context context) {
		SmsTalkSettings.logInfo("SMS Talk AudioUtils", "Set Stream max vol");
		final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		int flags = 0;
		if (show)
			flags = AudioManager.FLAG_SHOW_UI;
		else
			flags = AudioManager.FLAG_VIBRATE;
		try {
		    audioManager.setStreamVolume(streamID, audioManager.getStreamMaxVolume(streamID), flags);
		} catch (java.lang.SecurityException e) {
		    SmsTalkSettings.logInfo("SMS Talk AudioUtils", "We're not allowed to change the ringer mode");
		}
	}

	/**
	 * mode goes straight to setRingerMode; a refusal is only logged, so the caller cannot tell
	 * that it failed.
	 */
	public static void setRingerMode(int mode, Context context) {
		SmsTalkSettings.logInfo("SMS Talk AudioUtils", "Set Stream max vol");
		final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		try {
		    audioManager.setRingerMode(mode);
		} catch (java.lang.SecurityException e) {
		    SmsTalkSettings.logInfo("SMS Talk AudioUtils", "We're not allowed to change the ringer mode");
		}
	}

	public static int getRingerMode(Context context) {
		SmsTalkSettings.logInfo("SMS Talk AudioUtils", "Getting ringer mode");
		final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		return audioManager.getRingerMode();
	}

	/**
	 * Both choices ask for transient focus: true requests it outright, while false lets other
	 * audio duck. Returns true only for AUDIOFOCUS_REQUEST_GRANTED.
	 */
	public static boolean requestAudioFocus(int streamType, Context context, AudioManager.OnAudioFocusChangeListener l, boolean transient_hint) {
		SmsTalkSettings.logInfo("SMS Talk AudioUtils", "Request AudioFocus");
		int audioFocus = 0;
		if(transient_hint)
			audioFocus = AudioManager.AUDIOFOCUS_GAIN_TRANSIENT;
		else
		    audioFocus = AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK;
		
		final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		return audioManager.requestAudioFocus(l, streamType, audioFocus)
				== AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	/**
	 * Releases focus held by the same listener that was passed to requestAudioFocus.
	 */
	public static void abandonAudioFocus(int streamType, Context context, AudioManager.OnAudioFocusChangeListener l) {
		SmsTalkSettings.logInfo("SMS Talk AudioUtils", "Abandon AudioFocus");
		final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		audioManager.abandonAudioFocus(l);
	}

	/**
	 * Does nothing when Bluetooth is missing or off. The compat path needs useBtCompatService and
	 * a release above JELLY_BEAN_MR1, and both of its branches return, so the AudioManager call
	 * below runs only outside that path.
	 */
	public static void startBtSco(Context context, boolean useBtCompatService) {
		SmsTalkSettings.logInfo("SMS Talk AudioUtils", "Start BTSco");
		if(!BtUtils.isBluetoothActive())
			return;
		
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1 && useBtCompatService) {
			SmsTalkSettings.logInfo("SMS Talk AudioUtils", "API 17+, trying reflections for virtual call");
			
			// A running service is asked by local broadcast; otherwise it is started with the
			// initsco extra set.
			if(PackageUtils.isServiceRunning(context, BtCompatService.class.getName())) {
				SmsTalkSettings.logInfo("SMS Talk AudioUtils", "Service is online");
				android.support.v4.content.LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("de.caltalin.smstalk.btcompat.startsco"));
				return;
			}
			else {
				SmsTalkSettings.logInfo("SMS Talk AudioUtils", "Service is offline");
				Intent serviceIntent = new Intent(context, BtCompatService.class);
				serviceIntent.putExtra("initsco", true);
				context.startService(serviceIntent);
				return;
			}
		}
		
		SmsTalkSettings.logInfo("SMS Talk AudioUtils", "Using regular API");
		try {
			final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			
			// The mode is set to normal before SCO starts; the NullPointerException catch covers
			// the case the log line describes.
			audioManager.setMode(AudioManager.MODE_NORMAL);
			audioManager.startBluetoothSco();
		} catch(NullPointerException nex) {
			SmsTalkSettings.logInfo("SMS Talk AudioUtils", "Workaround for Android 5.0, probably no BT Device connected");
		}
	}
	
	public static void startBtScoDefault(Context context) {
		startBtSco(context, true);
	}

	/**
	 * Mirrors startBtSco with one difference: when the compat service is not running, it is
	 * started with the stopsco extra and the method then goes on to stop SCO through AudioManager
	 * as well.
	 */
	public static void stopBtSco(Context context, boolean useBtCompatService) {
		SmsTalkSettings.logInfo("SMS Talk AudioUtils", "Stop BTSco");
		if(!BtUtils.isBluetoothActive())
			return;
		
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1 && useBtCompatService) {
			SmsTalkSettings.logInfo("SMS Talk AudioUtils", "API 17+, trying reflections for virtual call");
			
			if(PackageUtils.isServiceRunning(context, BtCompatService.class.getName())) {
				SmsTalkSettings.logInfo("SMS Talk AudioUtils", "Service is online");
				android.support.v4.content.LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("de.caltalin.smstalk.btcompat.stopsco"));
				
				return;
			}
			else {
				SmsTalkSettings.logInfo("SMS Talk AudioUtils", "Service is offline");
				Intent serviceIntent = new Intent(context, BtCompatService.class);
				serviceIntent.putExtra("stopsco", true);
				context.startService(serviceIntent);
			}
		}
		
		SmsTalkSettings.logInfo("SMS Talk AudioUtils", "Using regular API");
		try {
			final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			// Stops SCO first and only then resets the mode, the reverse of the order in
			// startBtSco.
			audioManager.stopBluetoothSco();
			audioManager.setMode(AudioManager.MODE_NORMAL);
		} catch(NullPointerException nex) {
			SmsTalkSettings.logInfo("SMS Talk AudioUtils", "Workaround for Android 5.0, probably no BT Device connected");
		}
	}
	
	public static void stopBtScoDefault(Context context) {
		stopBtSco(context, true);
	}

	/**
	 * Tries the hidden AudioSystem.setForceUse by reflection, with fixed arguments chosen by on.
	 * Any exception from lookup, access or invocation falls back to switching the audio mode and
	 * the public speakerphone flag. on must not be null, because the log line calls toString on it
	 * before the try.
	 */
	public static void setSpeakerphone(Context context, Boolean on) {
		SmsTalkSettings.logInfo("SMS Talk AudioUtils", "Change speakers to " + on.toString());
		
		try {
			final Class<?> audioSystemClass = Class.forName("android.media.AudioSystem");
		
			final Method setForceUse = audioSystemClass.getMethod("setForceUse", int.class, int.class);
		
			if (on) {
				setForceUse.invoke(null, 1, 1);
			} else {
				setForceUse.invoke(null, 1, 0);
			}
		}
		catch (Exception ex) {
			final AudioManager audioManager= (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			if (on) {
				audioManager.setMode(AudioManager.MODE_IN_CALL);
			} else {
				audioManager.setMode(AudioManager.MODE_NORMAL);
			}
			audioManager.setSpeakerphoneOn(on);
		}
	}

	/**
	 * A null mode fails on unboxing with a NullPointerException, which the SecurityException catch
	 * does not handle.
	 */
	public static void setAudioMode(Context context, Integer mode) {
		final AudioManager audioManager= (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		try {
		    audioManager.setMode(mode);
		} catch (java.lang.SecurityException e) {
		    SmsTalkSettings.logInfo("SMS Talk AudioUtils", "We're not allowed to change the ringer mode");
		}
	}

	public static boolean isHeadsetConnected(Context context) {
		SmsTalkSettings.logInfo("SMS Talk AudioUtils", "Headphone connected?");
		final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		return audioManager.isWiredHeadsetOn();
	}

	public static boolean isMusicPlaying(Context context) {
		SmsTalkSettings.logInfo("SMS Talk AudioUtils", "Music playing?");
		final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		return audioManager.isMusicActive();
	}

	public static boolean isBluetoothScoOn(Context context) {
		SmsTalkSettings.logInfo("SMS Talk AudioUtils", "isBluetoothScoOn?");
		final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		return audioManager.isBluetoothScoOn();
	}

	/**
	 * Fire-and-forget playback of a raw resource. The player releases itself on completion, and
	 * the caller gets only the duration in milliseconds, or -1 when the resource cannot be opened
	 * or setup fails.
	 */
	public static int playSoundResource(Context context, int resId, int streamType) {
		final MediaPlayer mp = new MediaPlayer();

		final AssetFileDescriptor afd = context.getResources().openRawResourceFd(resId);

		if (afd == null)
			return -1;
		try {
			mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			// The player does not need the descriptor once setDataSource returns, so it is closed
			// right away.
			afd.close();
			mp.setAudioStreamType(streamType);
			mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					mp.release();
				}
			});
			mp.prepare();
			// Registered after prepare, so it covers playback errors, which are only logged;
			// returning true marks them as handled.
			mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				
				@Override
				public boolean onError(MediaPlayer player, int what, int extra) {
					SmsTalkSettings.logInfo("SMS Talk AudioUtils", "MediaPlayer Error " + String.valueOf(what) + ": " + String.valueOf(extra));
					return true;
				}
			});
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			mp.release();
			return -1;
		} catch (IllegalStateException e) {
			e.printStackTrace();
			mp.release();
			return -1;
		} catch (IOException e) {
			e.printStackTrace();
			mp.release();
			return -1;
		}

		mp.start();
		SmsTalkSettings.logInfo("SMS Talk AudioUtils", "We're playing our sound");
		return mp.getDuration();
	}
	
	/**
	 * Returns a prepared player that has not been started, so the caller must call start. Without
	 * l the player releases itself after completion; with l, releasing it is up to l. Any setup
	 * exception releases the player and returns null.
	 */
	public static MediaPlayer playSoundUri(Context context, Uri p, int streamType, MediaPlayer.OnCompletionListener l) {
		final MediaPlayer mp = new MediaPlayer();
		mp.setAudioStreamType(streamType);
		try {
			mp.setDataSource(context, p);
			if(l == null) {
    			mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
    				@Override
    				public void onCompletion(MediaPlayer mp) {
    					mp.release();
    				}
    			});
			} else {
				mp.setOnCompletionListener(l);
			}
			mp.prepare();
		} catch (IllegalArgumentException | IllegalStateException | IOException | SecurityException e) {
			e.printStackTrace();
			SmsTalkSettings.logInfo("SMS Talk AudioUtils", "OUCH MediaPlayer had an excpetion:");
			SmsTalkSettings.logInfo("SMS Talk AudioUtils", ErrorFormatter.formatException(e));
			mp.release();
			return null;
		}

		return mp;
	}
}
