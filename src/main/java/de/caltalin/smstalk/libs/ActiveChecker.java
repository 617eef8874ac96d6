/*
 * Decides whether incoming messages should be read aloud right now, from the stored settings and
 * the device state. checkActive, or refresh which reloads settings first, runs a fixed sequence of
 * blocking checks and then tries the trigger modes in order, storing the outcome in active and
 * mode. isActive and getMode only read those fields, and isActive refuses to answer before any
 * check has run. The Bluetooth trigger also clears a stored Bluetooth flag when the adapter is
 * off, and saveDisabledState stores a disabled flag and, when disabling, the time.
 */
package de.caltalin.smstalk.libs;

import android.content.Context;
import android.media.AudioManager;

import de.caltalin.smstalk.libs.util.AudioUtils;
import de.caltalin.smstalk.libs.util.BtUtils;
import de.caltalin.smstalk.libs.util.ErrorFormatter;
import de.caltalin.smstalk.libs.util.IntentUtils;
import de.caltalin.smstalk.libs.util.PackageUtils;
import de.caltalin.smstalk.libs.util.PermissionUtils;
import de.caltalin.smstalk.libs.util.UiUtils;

public class ActiveChecker {
	private boolean active = false;
	private boolean started = false;
	/**
	 * Stays NONE until a trigger matches; checkActive never resets it, so after a run that ends
	 * inactive it still holds the mode of the last matching run.
	 */
	private ActiveMode mode = ActiveMode.NONE;
	/**
	 * Replaced, not modified, by reloadSettings; every check reads this snapshot, so setting
	 * changes saved elsewhere are seen only after reloadSettings or refresh.
	 */
	private SmsTalkSettings settings;
	private final Context context;

	public ActiveChecker(Context context) {
		settings = new SmsTalkSettings(context);
		this.context = context;
	}

	public void reloadSettings() {
		settings = new SmsTalkSettings(context);
	}

	/**
	 * Reloads the settings and runs checkActive, so isActive can be read afterwards.
	 */
	public void refresh() {
		reloadSettings();
		checkActive();
	}

	/**
	 * True once a check was run.
	 */
	public boolean wasStarted() {
		return started;
	}

	public ActiveMode getMode() {
		return mode;
	}

	/**
	 * Blocking conditions come first and each returns with active false; a missing permission also
	 * opens the app settings screen as a side effect. A respected silent or vibrate ringer wins
	 * even over always-active. After that the first matching trigger wins, in the order ALWAYS,
	 * CARMODE, NAVIGATION, HEADSET, BLUETOOTH: with both the headset and Bluetooth toggles on and
	 * both connected, mode becomes HEADSET and the Bluetooth check, with its preference writes, is
	 * not run.
	 */
	public void checkActive() {
		active = false;
		started = true;
		if (isTempDisabled()) {
			SmsTalkSettings.logInfo("SMS Talk isActiveClass", "Warning: Temp disabled! Aborting...");
			return;
		}
		if (isFirstStart()) {
			SmsTalkSettings.logInfo("SMS Talk isActiveClass", "Is first start. Aborting...");
			return;
		}
		if (!PermissionUtils.hasRequiredPermissions(context)) {
			SmsTalkSettings.logInfo("SMS Talk isActiveClass", "Not all permissions are granted. Aborting...");
			UiUtils.openAppSettings(context, false);
			return;
		}
		if (isNeverShow()) {
			SmsTalkSettings.logInfo("SMS Talk isActiveClass", "[0] = 4. isActive=false");
			return;
		}

		SmsTalkSettings.logInfo("SMS Talk isActiveClass", "Not set to NEVER, continue...");

		// When the package de.caltalin.smstalk is installed, this one stays inactive.
		if (PackageUtils.isPackageInstalled(context, "de.caltalin.smstalk")) {
			SmsTalkSettings.logInfo("SMS Talk isActiveClass", "Full Version installed, not reading out.");
			return;
		} else if (isSilentRequested()) {
			SmsTalkSettings.logInfo("SMS Talk isActiveClass", "User wants the phone to remain silent, aborting");
			return;
		} else if (isAlwaysActive()) {
			active = true;
			SmsTalkSettings.logInfo("SMS Talk isActiveClass", "User likes being always active. isActive=true");
			mode = ActiveMode.ALWAYS;
			return;
		} else if (isCarModeActive()) {
			SmsTalkSettings.logInfo("SMS Talk isActiveClass", "User likes CarMode and we are active. isActive=true");
			mode = ActiveMode.CARMODE;
			active = true;
			return;
		} else if (isNavigationActive()) {
			SmsTalkSettings.logInfo("SMS Talk isActiveClass", "User likes Navigation and we are active. isActive=true");
			mode = ActiveMode.NAVIGATION;
			active = true;
			return;
		} else if (isHeadsetActive()) {
			SmsTalkSettings.logInfo("SMS Talk isActiveClass", "User likes wired Headsets and we are active. isActive=true");
			mode = ActiveMode.HEADSET;
			active = true;
			return;
		} else if (isBluetoothActive()) {
			SmsTalkSettings.logInfo("SMS Talk isActiveClass", "User likes Bluetooth and we are active. isActive=true");
			mode = ActiveMode.BLUETOOTH;
			active = true;
			return;
		}

		SmsTalkSettings.logInfo("SMS Talk isActiveClass", "We are not active so isActive=false.");
	}

	public boolean isTempDisabled() {
		return settings.tempDisabled;
	}

	public boolean isNeverShow() {
		return settings.toggles.disabled;
	}

	public boolean isFirstStart() {
		return settings.firstRun;
	}

	public boolean isSilentRequested() {
		// Vibrate or silent ringer blocks reading out only when respectRingerMode is set.
		if (!settings.respectRingerMode) return false;
		int ringerMode = AudioUtils.getRingerMode(context);
		return ringerMode == AudioManager.RINGER_MODE_VIBRATE || ringerMode == AudioManager.RINGER_MODE_SILENT;
	}

	public boolean isAlwaysActive() {
		return settings.toggles.enabled;
	}

	/**
	 * The toggle is tested first, so the foreground-activity lookup is skipped when navigation is
	 * off; entries ending in .* are passed to PackageUtils.isAnyTopActivity as written.
	 */
	public boolean isNavigationActive() {
		final String[] navigationApps = {"com.google.android.maps.*", "com.google.android.apps.maps.*", "com.google.android.marvin.intersectionexplorer.*",
				"com.waze.MainActivity", "com.sygic.aura.SygicNaviActivity", "com.crittermap.backcountrynavigator.BackCountryActivity",
				"com.tomtom.*", "com.navigon.*", "com.mapfactor.navigator.map.MapActivity",
				"com.mapquest.android.ace.MainActivity", "com.route66.maps5.*", "cz.aponia.bor3.BorApplication",
				"geolife.android.navigationsystem.NavigationSystem", "com.google.android.projection.gearhead.*"};

		return settings.toggles.navigation && PackageUtils.isAnyTopActivity(context, navigationApps);
	}

	public boolean isCarModeActive() {
		// True when the toggle is on and either ErrorFormatter.isCarMode reports car mode or one
		// of the listed dashboard activities is on top.
		return settings.toggles.carMode && (ErrorFormatter.isCarMode(context) || hasCarModeApp());
	}

	private boolean hasCarModeApp() {
		final String[] carModeApps = {"com.nezdroid.cardashdroid.*", "com.vlingo.client.car.CarActivity"};
		return PackageUtils.isAnyTopActivity(context, carModeApps);
	}

	public boolean isHeadsetActive() {
		return settings.toggles.headset && AudioUtils.isHeadsetConnected(context);
	}

	public boolean isBluetoothActive() {
		// resolveBluetoothFlag runs only when the toggle is on, and it may write preferences and
		// signal the status service even though the caller only needs a boolean.
		return settings.toggles.bluetooth && resolveBluetoothFlag(context, settings.showStatusIcon);
	}

	/**
	 * Callers must run checkActive or refresh first; the value is the one from that run and is not
	 * recomputed here.
	 */
	public boolean isActive() {
		if (!started) throw new IllegalStateException("No check was run yet");
		return active;
	}

	public SmsTalkSettings getSettings() {
		return settings;
	}


	public enum ActiveMode {
		ALWAYS,
		CARMODE,
		NAVIGATION,
		HEADSET,
		BLUETOOTH,
		NONE
	}


	/**
	 * Clears the stored Bluetooth flag and device list if Bluetooth is not active and
	 * tells a running status service to reload its configuration.
	 *
	 * @return the stored Bluetooth flag, or false if Bluetooth is not active
	 */
	private static boolean resolveBluetoothFlag(Context context, boolean setStatus) {
		PreferenceStore filestore = new PreferenceStore(context, 2);
		boolean bool = filestore.getBoolean(1);
		if (!BtUtils.isBluetoothActive()) {
			// The flag and the stored list are cleared only when the flag was set, so repeated
			// checks with Bluetooth off write nothing.
			if (bool) {
				filestore.put(1, false);
				filestore.put(62, new String[0]);
			}
			// The reload broadcast goes out on every call with Bluetooth off while the status
			// service runs, whether or not anything was cleared; setStatus, taken from
			// showStatusIcon, also calls UiUtils.startStatusService.
			if (PackageUtils.isServiceRunning(context, "de.caltalin.smstalk.Services.StatusService")) {
				IntentUtils.sendBroadcast(context, "de.caltalin.smstalkdemo.RELOADCONFIG");
				if (setStatus)
					UiUtils.startStatusService(context, false);
			}
			return false;
		}
		return bool;
	}

	/**
	 * Stores the inverse of tempActive in preference store 0, and when disabling also the current
	 * time in milliseconds.
	 */
	public static void saveDisabledState(Context context, boolean tempActive) {
		PreferenceStore filestore = new PreferenceStore(context, 0);
		filestore.put(77, !tempActive);
		if (!tempActive)
			filestore.put(79, System.currentTimeMillis());
	}
}
