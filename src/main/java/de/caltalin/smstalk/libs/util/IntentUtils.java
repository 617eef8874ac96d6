/*
 * Wraps Android intent plumbing: system-wide and in-process broadcasts, opening a store details
 * page or any URL, checking whether some activity can handle an intent, and building ready-made
 * store and TTS-data install intents. Each broadcast carries just an action plus optional extras.
 * System-wide sends all funnel into sendBroadcastWithPermission. Local sends go through
 * LocalBroadcastManager, so their receivers must be registered with registerReceiver here, not on
 * the Context.
 */
package de.caltalin.smstalk.libs.util;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import de.caltalin.smstalk.libs.SmsTalkSettings;

import java.util.List;

@SuppressWarnings("deprecation")
public class IntentUtils {

	/**
	 * Passes a null permission and null extras, so any receiver with a matching filter can get it;
	 * the action is logged here and again by the delegate.
	 */
	public static void sendBroadcast(Context context, String action) {
		SmsTalkSettings.logInfo("SMS Talk IntentUtils", "Sending broadcast " + action);
		sendBroadcastWithPermission(context, action, null, null);
	}

	public static void sendLocalBroadcast(Context context, String action) {
		SmsTalkSettings.logInfo("SMS Talk IntentUtils", "Sending broadcast " + action);
		sendLocalBroadcast(context, action, null);
	}

	/**
	 * Delivered in-process only, to receivers registered through registerReceiver below; other
	 * apps and manifest-declared receivers never see it.
	 */
	public static void sendLocalBroadcast(Context context, String action, Bundle extras) {
		SmsTalkSettings.logInfo("SMS Talk IntentUtils", "Sending broadcast " + action);
		Intent intent = new Intent();
		intent.setAction(action);
		if (extras != null)
			intent.putExtras(extras);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	/**
	 * Registers on the local manager, so these receivers hear sendLocalBroadcast but not the
	 * system-wide sends; pair each call with unregisterReceiver using the same receiver instance.
	 */
	public static void registerReceiver(Context context, IntentFilter filter, BroadcastReceiver receiver) {
		LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
	}

	public static void unregisterReceiver(Context context, BroadcastReceiver receiver) {
		LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
	}

	public static void sendBroadcastWithPermission(Context context, String action, String permission, Bundle extras) {
		SmsTalkSettings.logInfo("SMS Talk IntentUtils", "Sending broadcast " + action);
		Intent intent = new Intent();
		intent.setAction(action);
		if (extras != null)
			intent.putExtras(extras);
		// A null permission puts no permission requirement on receivers.
		if (permission != null) {
			context.sendBroadcast(intent, permission);
		} else {
			context.sendBroadcast(intent);
		}
	}

	public static void openPlayStore(Context context, String packageName) {
		try {
			// Call PlayStore
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("market://details?id=" + packageName));
			// Lets this start from a non-Activity context such as a service or the application.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// No app handles the market scheme, so fall back to the https details page; that
			// second startActivity is outside the try.
			Toast.makeText(context, "Could not open Play Store.", Toast.LENGTH_SHORT).show();
			openUrl(context, "https://market.android.com/details?id=" + packageName, true);
		}
	}

	public static Intent createPlayStoreIntent() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("market://details?id=de.caltalin.smstalk"));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}

	/**
	 * newTask is boxed and unboxed in the if, so passing null throws a NullPointerException.
	 */
	public static void openUrl(Context context, String url, Boolean newTask) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(url));
		if (newTask) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	public static boolean isIntentResolvable(Context context, Intent intent) {
		if (intent == null) {
			return false;
		}
		final PackageManager packageManager = context.getPackageManager();
		// Flags 0 means the match is not limited to activities in the default category; any match
		// counts as resolvable.
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent, 0);
		return list.size() > 0;
	}

	public static Intent createTtsInstallIntent() {
		Intent installIntent = new Intent();
		installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
		// setFlags replaces all flags rather than adding, leaving NEW_TASK as the only one.
		installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return installIntent;
	}
}
