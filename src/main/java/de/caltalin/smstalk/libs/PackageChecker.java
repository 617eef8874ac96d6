/*
 * Reports integer answers about packages to an IntCallback, holding the application context rather
 * than the caller's.
 */
package de.caltalin.smstalk.libs;

import android.content.Context;

import de.caltalin.smstalk.libs.util.PackageUtils;

public class PackageChecker {
	private final IntCallback listener;
	private final Context context;

	public PackageChecker(Context context, IntCallback callback) {
		this.listener = callback;
		this.context = context.getApplicationContext();
	}

	public void onPackageChecked(String name) {
		if (listener != null) {
			// Any name other than this app's own package gets the second fixed value; a null
			// listener makes both methods do nothing.
			if (name.equals(this.context.getPackageName())) listener.onValue(325);
			else listener.onValue(819);
		}
	}

	/**
	 * Sends the version code of the package name, or -1 when it is not installed.
	 */
	public void fetchVersionCode(String name) {
		if (listener != null) {
			listener.onValue(PackageUtils.getVersionCode(this.context, name));
		}
	}

	public interface IntCallback {
		void onValue(int value);
	}
}
