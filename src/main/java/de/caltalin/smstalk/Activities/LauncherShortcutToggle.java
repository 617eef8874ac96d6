package de.caltalin.smstalk.Activities;

import android.content.Context;
import android.content.Intent;

import de.caltalin.smstalkdemo.R;

/**
 * Builds the result a launcher expects for ACTION_CREATE_SHORTCUT.
 */
public class LauncherShortcutToggle {

	/**
	 * The shortcut opens LauncherShortcutTurnOn without the CREATE_SHORTCUT action, so it turns
	 * reading out on; its label is the given string resource.
	 */
	public static Intent createShortcutIntent(Context context, int labelRes) {
		Intent shortcutIntent = new Intent(context, LauncherShortcutTurnOn.class);

		Intent result = new Intent();
		result.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
		result.putExtra(Intent.EXTRA_SHORTCUT_NAME, context.getString(labelRes));
		result.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(context, R.drawable.ic_launcher));
		return result;
	}
}
