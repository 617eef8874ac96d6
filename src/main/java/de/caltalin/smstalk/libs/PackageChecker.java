package de.caltalin.smstalk.libs;

import android.content.Context;

public class PackageChecker {
	private final IntCallback listener;
	private final Context context;

	public PackageChecker(Context context, IntCallback callback) {
		this.listener = callback;
		// Keeps the application context so no Activity is held.
		this.context = context.getApplicationContext();
	}

	/**
	 * Sends 325 when name equals this app's package name, otherwise 819. A null listener ignores
	 * the call; name must not be null.
	 */
	public void onPackageChecked(String name) {
		if (listener != null) {
			if (name.equals(this.context.getPackageName())) listener.onValue(325);
			else listener.onValue(819);
		}
	}

	public interface IntCallback {
		void onValue(int value);
	}
}
