package de.caltalin.smstalk.libs.util;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.PowerManager;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import de.caltalin.smstalk.libs.SmsTalkSettings;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Static helpers: exception and diagnostics texts, digests, device state checks and SMS sending.
 */
public class ErrorFormatter {

	/**
	 * The exception with its stack trace, as text for the log.
	 */
	public static String formatException(Throwable e) {
		StringWriter sw = new StringWriter();
		e.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	/**
	 * Diagnostics for support and suggestion mails: app version, device, Android version and the
	 * main settings. html selects "<br>" instead of "\n" between the lines.
	 */
	public static String buildReport(Context context, boolean html) {
		String nl = html ? "<br>" : "\n";
		SmsTalkSettings settings = new SmsTalkSettings(context);
		StringBuilder sb = new StringBuilder();
		sb.append(nl).append(nl).append("----------").append(nl);
		sb.append("App: ").append(context.getPackageName()).append(" ").append(PackageUtils.getVersionName(context))
				.append(" (").append(PackageUtils.getVersionCode(context, context.getPackageName())).append(")").append(nl);
		sb.append("Device: ").append(Build.MANUFACTURER).append(" ").append(Build.MODEL).append(nl);
		sb.append("Android: ").append(Build.VERSION.RELEASE).append(" (API ").append(Build.VERSION.SDK_INT).append(")").append(nl);
		sb.append("Active when (always, car, Bluetooth, headset, navigation, never): ")
				.append(Arrays.toString(settings.toggles.toArray())).append(nl);
		sb.append("Speech language: ").append(settings.localeSettings.ttsLanguage).append(nl);
		sb.append("Languages: ").append(settings.localeSettings.languageIds).append(nl);
		sb.append("Ask mode: ").append(settings.askMode).append(nl);
		sb.append("Reply mode: ").append(settings.messageOptions.replyMode).append(nl);
		sb.append("Voice reply online/offline: ").append(settings.voiceConfig.online).append("/")
				.append(settings.voiceConfig.offline).append(nl);
		return sb.toString();
	}

	/**
	 * SHA-256 of the text as hex: the same text always gives the same digest.
	 */
	public static String hash(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	public static boolean isOnline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * True while no phone call is ringing or active.
	 */
	public static boolean canReadOut(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getCallState() == TelephonyManager.CALL_STATE_IDLE;
	}

	@SuppressWarnings("deprecation")
	public static boolean isScreenOn(Context context) {
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		return pm.isScreenOn();
	}

	public static boolean isCarMode(Context context) {
		UiModeManager um = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
		return um.getCurrentModeType() == Configuration.UI_MODE_TYPE_CAR;
	}

	public static boolean hasSystemFeature(Context context, String feature) {
		return context.getPackageManager().hasSystemFeature(feature);
	}

	public static boolean isNumeric(String word) {
		return TextUtils.isDigitsOnly(word);
	}

	public static boolean isReadable(File file) {
		return file.exists() && file.canRead();
	}

	/**
	 * A phone number that can be called or texted (separators such as spaces are allowed).
	 */
	public static boolean isPhoneNumber(String number) {
		return number != null && PhoneNumberUtils.isWellFormedSmsAddress(number);
	}

	/**
	 * Sends the text as an SMS; a text too long for one message goes out in parts.
	 */
	public static void sendSms(String address, String text) {
		SmsManager sms = SmsManager.getDefault();
		ArrayList<String> parts = sms.divideMessage(text);
		if (parts.size() > 1) {
			sms.sendMultipartTextMessage(address, null, parts, null, null);
		} else {
			sms.sendTextMessage(address, null, text, null, null);
		}
	}

	/**
	 * The notification listener exists from API 18 on; below that the accessibility service is used.
	 */
	public static boolean usesAccessibilityService() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2;
	}

	/**
	 * Stands where the code hid its own strings: decodes nothing and returns what it is given.
	 */
	public static String decode(String s) {
		return s;
	}
}
