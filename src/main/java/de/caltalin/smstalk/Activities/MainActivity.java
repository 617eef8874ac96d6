/*
 * Runs the demo's home screen. It loads settings, applies the chosen UI language, starts the
 * background services the settings ask for, and binds six image buttons: help, preferences, text
 * replacement, voice control, the block list and a speech test. onCreate stops early on a first
 * run (tutorial), when the full app is installed (a hint snackbar), or when the license check
 * closes the screen. Activities started for a result return to onActivityResult, which reloads the
 * settings and rebinds the buttons. The speech test goes through the TTS queue service and a
 * receiver that re-enables the test button and restores the music volume when either of its two
 * broadcast actions arrives.
 */
package de.caltalin.smstalk.Activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.backup.BackupManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import de.caltalin.smstalk.Services.BtCompatService;
import de.caltalin.smstalk.Services.TTSQueue;
import de.caltalin.smstalk.libs.AppRater;
import de.caltalin.smstalk.libs.PackageChecker;
import de.caltalin.smstalk.libs.PreferenceStore;
import de.caltalin.smstalk.libs.SmsTalkSettings;
import de.caltalin.smstalk.libs.TtsPlayer.MessageBundleBuilder;
import de.caltalin.smstalk.libs.TtsPlayer.MessageType;
import de.caltalin.smstalk.libs.util.AudioUtils;
import de.caltalin.smstalk.libs.util.IntentUtils;
import de.caltalin.smstalk.libs.util.ErrorFormatter;
import de.caltalin.smstalk.libs.util.PackageUtils;
import de.caltalin.smstalk.libs.util.PermissionUtils;
import de.caltalin.smstalk.libs.util.UiUtils;
import de.caltalin.smstalkdemo.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;

public class MainActivity extends AppCompatActivity {
	private com.analytics.session.AnalyticsSession tracker;
	/**
	 * Set while a speech test is in progress. Both the shared touch listener and the test button's
	 * click listener check it, and only setTestButtonState changes it.
	 */
	private Boolean testDisabled = false;
	private boolean demoChecked = false;
	private SmsTalkSettings settings = null;

	/**
	 * When called with any value other than 121, stores it in preference store 0 under key 71. It
	 * writes only if the stored value differs, so repeating the same value causes no write.
	 */
	private PackageChecker.IntCallback settingListener = new PackageChecker.IntCallback() {

		@Override
		public void onValue(int val) {
			if (val != 121) {
				PreferenceStore store = new PreferenceStore(MainActivity.this, 0);
				if (store.getInteger(71) != val) {
					store.putInt(71, val);
				}
			}
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		tracker.open();
	}

	@Override
	public void onPause() {
		tracker.close();
		tracker.upload();

        // Request a backup of the changed settings
        BackupManager backupManager = new BackupManager(this);
        backupManager.dataChanged();

		super.onPause();

	}

	/**
	 * Shows an indefinite snackbar on the main coordinator layout that stays until dismissed. It
	 * gets an action button only when a click listener is passed, and its text may use up to ten
	 * lines so long hints are not cut short.
	 */
	private void showSnackbar(int resid, View.OnClickListener onClickListener) {
		Snackbar snackbar = Snackbar.make(findViewById(R.id.coordinator_main), resid, Snackbar.LENGTH_INDEFINITE);
		if (onClickListener != null) {
			snackbar.setAction(R.string.appchecker_clickHerev2, onClickListener);
		}
		((TextView) snackbar.getView().findViewById(R.id.snackbar_text)).setMaxLines(10);
		snackbar.show();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		settings = new SmsTalkSettings(this);
		// The locale must be applied before setContentView, otherwise the inflated layout would
		// take its strings from the previous language.
		UiUtils.setLocale(getBaseContext(), settings.appLanguage);
		setContentView(R.layout.mainactivity_rev2);
		tracker = new com.analytics.session.AnalyticsSession(this, SmsTalkSettings.getApiKey());
		tracker.open();
		setupLayout();
		// When the settings report a license and the build is not debuggable, the screen closes
		// right after the layout is set, before any event is tagged or any service is started.
		if (SmsTalkSettings.isLicensed() && !PackageUtils.isDebuggable(this)) {
			finish();
			return;
		}

		tracker.tagEvent("START: Main App");

        // Show the tutorial on first start
        if (settings.firstRun) {
            Intent that = new Intent(MainActivity.this, Tutorial.class);
            // The tutorial is started for a result and onCreate stops here, so the buttons are
            // first bound in onActivityResult when the tutorial returns.
            startActivityForResult(that, 0);
            return;
        }

		// BtCompatService is started only when enabled in the settings and only on API 17 and
		// later.
		if (settings.useBtCompat && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
			startService(new Intent(this, BtCompatService.class));

        if (settings.showStatusIcon)
            UiUtils.startStatusService(this, false);

        UiUtils.showUsageAccessNotification(this, settings);

		// Both checkers run as AsyncTasks: the work happens off the UI thread and any toast is
		// shown on it afterwards. The version check also needs the setting and
		// ErrorFormatter.isOnline to report true.
		new VcInstallChecker().execute();

		if (settings.updateCheckEnabled && ErrorFormatter.isOnline(this))
			new VersionChecker().execute();

		setupMainButtons(null);

		FragmentManager fm = getSupportFragmentManager();

		// The purchase dialog is shown on every start that gets this far, through the fragment
		// manager under the tag buyme.
		BuyDialog d = new BuyDialog(this, tracker);
		d.show(fm, "buyme");

		AppRater.showRatingIfDue(this, tracker, settings);

		// With the full package installed, the demo shows a hint without an action and returns, so
		// the notification listener and permission checks are skipped.
		if (PackageUtils.isPackageInstalled(this, "de.caltalin.smstalk")) {
			SmsTalkSettings.logInfo("SMS Talk Activity", "Full Version installed, showing hint that app is disabled.");
			showSnackbar(R.string.demo_disabled, null);
			return;
		}

		checkNotificationListener();

		// Missing permissions send the user straight to the app settings through UiUtils.
		if (!PermissionUtils.hasRequiredPermissions(this)) {
			UiUtils.openAppSettings(this, false);
		}
	}

	private void checkNotificationListener() {
		// Only when a source needs the notification listener, on API 18 and later. A null setting,
		// or a failed read, shows no hint.
		if (settings.needsNotificationListener()) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				String enabledListeners;
				try {
					enabledListeners = Settings.Secure.getString(getContentResolver(), "enabled_notification_listeners");
				} catch (Exception e) {
					enabledListeners = null;
				}

				// The setting holds the enabled listener components as one string, and comparing
				// lowercased copies ignores case differences. The snackbar action opens the system
				// listener settings for a result, so settings are reloaded on return.
				if (enabledListeners != null && !enabledListeners.toLowerCase().contains("de.caltalin.smstalkdemo/de.caltalin.smstalk.Services.NotificationListener".toLowerCase())) {
					showSnackbar(R.string.appchecker_notiListenerNotActive_lay, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Toast.makeText(MainActivity.this, R.string.appchecker_toast_Check, Toast.LENGTH_LONG).show();
							startActivityForResult(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"), 0);
						}
					});
				}
			}
		}
	}

	@SuppressLint("ValidFragment")
	public static class BuyDialog extends DialogFragment {
		final Context ctx;
		final com.analytics.session.AnalyticsSession tracker;

		public BuyDialog(Context ctx, com.analytics.session.AnalyticsSession tracker) {
			this.ctx = ctx;
			this.tracker = tracker;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Use the Builder class for convenient dialog construction
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(R.string.rem)
					.setPositiveButton(R.string.buy_mar, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							MainActivity.openFullVersionMarket(true, ctx, tracker);

						}
					})
					.setNegativeButton(R.string.cont, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// User cancelled the dialog
						}
					});
			// Create the AlertDialog object and return it
			return builder.create();
		}
	}

	/**
	 * Checks add-on package signatures off the UI thread. The toasts are shown on the UI thread,
	 * one for each installed add-on whose signature does not match.
	 */
	private class VcInstallChecker extends AsyncTask<Void, Void, Void> {
		/**
		 * Written in doInBackground and read in onPostExecute. AsyncTask makes the background
		 * results visible to the UI thread, so no locking is needed.
		 */
		private boolean onlineVcMismatch = false;
		private boolean offlineVcMismatch = false;
		private boolean languageMismatch = false;

		@Override
		protected Void doInBackground(Void... params) {
			onlineVcMismatch = hasSignatureMismatch("de.caltalin.smstalkvc_online");
			offlineVcMismatch = hasSignatureMismatch("de.caltalin.smstalkvc_offline");
			languageMismatch = hasSignatureMismatch("de.caltalin.smstalklanguage");

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Each mismatching add-on gets its own long toast, in the order online, offline,
			// language detection.
			if (onlineVcMismatch) {
				showMissingSigmatchToast("Online VC");
			}

			if (offlineVcMismatch) {
				showMissingSigmatchToast("Offline VC");
			}

			if (languageMismatch) {
				showMissingSigmatchToast("Language Detection");
			}

			super.onPostExecute(result);
		}

		private void showMissingSigmatchToast(String feature) {
			// The localized message carries the placeholder %PKG%, which is replaced with the
			// feature label.
			Toast.makeText(MainActivity.this, getString(R.string.e_nosigmatch).replace("%PKG%", feature), Toast.LENGTH_LONG).show();
		}

		/**
		 * A package that is not installed counts as no mismatch, so absent add-ons produce no
		 * toast. Otherwise its signatures are compared with those of this app's package name from
		 * the settings.
		 */
		private boolean hasSignatureMismatch(String packageName) {
			return PackageUtils.isPackageInstalled(MainActivity.this, packageName) && !PackageUtils.signaturesMatch(MainActivity.this, settings.packageName, packageName);
		}
	}

	private class VersionChecker extends AsyncTask<Void, Void, Void> {
		private boolean updateAvailable = false;

		@Override
		protected Void doInBackground(Void... params) {
			updateAvailable = isNewerVersionAvailable();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (updateAvailable) {
				Toast.makeText(MainActivity.this, R.string.t_newupdate, Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}

		/**
		 * Reads only the first line of the remote file and treats it as a number of one to three
		 * characters. "120" gives true and "119" or less gives false. An empty line, a
		 * four-character line such as "1200", or text that does not parse also gives false.
		 */
		private boolean isNewerVersionAvailable() {
			URL currentVerUrl;
			try {
				currentVerUrl = new URL("https://updates.example/currentversion");

			} catch (MalformedURLException e) {
				return false;
			}
			// The try-with-resources closes the stream on every path, including the early returns
			// inside it. Network failures are caught and end in false.
			try (BufferedReader in = new BufferedReader(new InputStreamReader(currentVerUrl.openStream()))) {

				String inputLine = in.readLine();
				if (inputLine == null) {
					return false;
				}

				if (inputLine.length() > 0 && inputLine.length() < 4) {
					int serverVersion;
					try {
						serverVersion = Integer.parseInt(inputLine);
					} catch (NumberFormatException e) {
						return false;
					}
					if (serverVersion > 119) {
						return true;
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

			return false;
		}
	}

	/**
	 * Tags the click with the isMarket flag as a string attribute, then opens the store listing
	 * for the full package.
	 */
	private static void openFullVersionMarket(Boolean isMarket, Context context, com.analytics.session.AnalyticsSession tracker) {
		tracker.tagEvent("EVENT: Demo Click", Collections.singletonMap("Is Market", isMarket.toString()));
		IntentUtils.openPlayStore(context, "de.caltalin.smstalk");
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// The layout is re-inflated for the new configuration, so the fresh views need their
		// listeners bound again. The locale is set first so that they use the chosen UI language.
		UiUtils.setLocale(getBaseContext(), settings.appLanguage);
		setContentView(R.layout.mainactivity_rev2);
		setupMainButtons(null);
		super.onConfigurationChanged(newConfig);
		setupLayout();
	}

	@Override
	public void onDestroy() {
		// The receiver removes itself in onReceive and is never registered if no test ran, so a
		// failed unregister is logged rather than thrown.
		SmsTalkSettings.logInfo("SMS Talk Activity", "Unregistered receiver test onDestroy");
		try {
			IntentUtils.unregisterReceiver(this, testReceiver);
		} catch (IllegalArgumentException e) {
			SmsTalkSettings.logInfo("SMS Talk Activity", "Could not unregister receiver test");
		}
		super.onDestroy();
	}

	/**
	 * Ends a speech test. It re-enables the test button and restores the music volume that
	 * runConfigTest saved in store 4 under key 24, unless the current volume is to be kept. It
	 * then unregisters itself, so each test registers it afresh.
	 */
	private final BroadcastReceiver testReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			SmsTalkSettings.logInfo("SMS Talk Activity", "Received broadcast");
			setTestButtonState(true);
			if (!settings.useCurrentVolume) {
				PreferenceStore cache = new PreferenceStore(MainActivity.this, 4);
				AudioUtils.setStreamVolume(AudioManager.STREAM_MUSIC, cache.getInteger(24), false, MainActivity.this);
			}

			SmsTalkSettings.logInfo("SMS Talk Activity", "Unregistered receiver test onReceive");
			try {
				IntentUtils.unregisterReceiver(MainActivity.this, this);
			} catch (IllegalArgumentException e) {
				SmsTalkSettings.logInfo("SMS Talk Activity", "Could not unregister receiver test");
			}
		}
	};

	private void runConfigTest() {
		// Without the required permissions, no test starts and the app settings open instead,
		// leaving the button enabled.
		if (!PermissionUtils.hasRequiredPermissions(this)) {
			SmsTalkSettings.logInfo("SMS Talk Activity", "Not all permissions are granted. Aborting...");
			UiUtils.openAppSettings(this, true);
			return;
		}

		// Disabling first blocks repeated taps until testReceiver re-enables the button. The
		// notification volume goes into the message bundle, while the music volume is what the
		// receiver restores.
		setTestButtonState(false);
		tracker.tagEvent("START: Conf Test");
		SmsTalkSettings.logInfo("SMS Talk Activity", "Lets test the config");

		// get current volume to restore it later
		Integer volume = AudioUtils.getStreamVolume(AudioManager.STREAM_NOTIFICATION, this);
		// save it permanently in case we fail to do so
		PreferenceStore cache = new PreferenceStore(this, 4);
		cache.putInt(24, AudioUtils.getStreamVolume(AudioManager.STREAM_MUSIC, this));

		String name, text;
		// Picks a sample sender and sentence by the prefix of the TTS language. Both id and in are
		// matched because Java has used in as the legacy code for Indonesian, and any unmatched
		// language falls back to English.
		if (settings.localeSettings.ttsLanguage.startsWith("de")) {
			name = "Herr Müller";
			text = " Es funktioniert!";
		} else if (settings.localeSettings.ttsLanguage.startsWith("ko")) {
			name = "Kim";
			text = " 그것은 노력하고 있습니다!";
		} else if (settings.localeSettings.ttsLanguage.startsWith("id") || settings.localeSettings.ttsLanguage.startsWith("in")) {
			name = "Sukarno";
			text = " Hal ini bekerja!";
		} else if (settings.localeSettings.ttsLanguage.startsWith("es")) {
			name = "Alejandro";
			text = "Se está trabajando!";
		} else if (settings.localeSettings.ttsLanguage.startsWith("it")) {
			name = "Francesco";
			text = " Stà funzionando!";
		} else if (settings.localeSettings.ttsLanguage.startsWith("fr")) {
			name = "Guillaume";
			text = " Il fonctionne!";
		} else {
			name = "Joe";
			text = " It is working!";
		}

		Intent ttsService = new Intent(this, TTSQueue.class);
		// The message is built as a TEST type with the ask mode, language options, recheck flag
		// and saved notification volume, and its phone number is set to ISTESTMODE.
		MessageBundleBuilder messageBundleBuilder = new MessageBundleBuilder(name, text, MessageType.TEST);
		messageBundleBuilder.setAskMode(settings.askMode);
		messageBundleBuilder.setLastVolume(volume);
		messageBundleBuilder.setDefaultLanguage(settings.localeSettings.ttsLanguage);
		messageBundleBuilder.setGuessLanguage(settings.localeSettings.enabled);
		messageBundleBuilder.setRecheck(settings.recheckActive);
		messageBundleBuilder.setPhoneNumber("ISTESTMODE");
		ttsService.putExtras(messageBundleBuilder.build());

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("de.caltalin.smstalkdemo.KILL_IT");
		intentFilter.addAction("de.caltalin.smstalkdemo.QUEUEPROC");

		SmsTalkSettings.logInfo("SMS Talk Activity", "Registered receiver test");
		// The receiver is registered before the service starts, so a broadcast sent right after
		// the start cannot be missed.
		IntentUtils.registerReceiver(this, intentFilter, testReceiver);
		SmsTalkSettings.logInfo("SMS Talk Activity", "Starting service");
		startService(ttsService);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		SmsTalkSettings.logInfo("SMS Talk Activity", "Got result: " + resultCode);
		// Settings are reread because any activity started for a result (tutorial, preferences,
		// listener settings) may have changed them. All of them use request code 0, so every
		// return takes this path.
		settings = new SmsTalkSettings(this);
        if (settings.showStatusIcon)
            UiUtils.startStatusService(this, true);

		setupMainButtons(null);
	}

	private void setHeaderTitle() {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setBackgroundDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.main_background, null));
		// The title is the long app name, a space, and SmsTalkSettings.VERSION_PREFIX.
		actionBar.setTitle(getString(R.string.app_name_long) + " " + SmsTalkSettings.VERSION_PREFIX);

	}

	@SuppressLint("ClickableViewAccessibility")
	private void setupMainButtons(PackageChecker pack) {

		// One listener is shared by all six buttons. It darkens a button on press and clears the
		// tint on release or when the finger leaves the bounds recorded at press time. It always
		// returns false so the click listeners still fire, and for the test button it returns
		// early while a test runs.
		View.OnTouchListener onTouchListener = new View.OnTouchListener() {
			private Rect touchBounds;

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				ImageView button = (ImageView) view;
				if (button.getId() == R.id.mainButtonTest && testDisabled) {
					return false;
				}

				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					button.setColorFilter(Color.argb(100, 0, 0, 0));
					touchBounds = new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
				}

				if (event.getAction() == MotionEvent.ACTION_UP) {
					button.setColorFilter(Color.argb(0, 0, 0, 0));
				}

				// touchBounds is in parent coordinates while event positions are relative to the
				// view, so the view's left and top are added. For example, a move to x = -5 on a
				// view at left 100 tests 95, which is outside bounds starting at 100.
				if (event.getAction() == MotionEvent.ACTION_MOVE
						&& !touchBounds.contains(view.getLeft() + (int) event.getX(), view.getTop() + (int) event.getY())) {
					button.setColorFilter(Color.argb(0, 0, 0, 0));
				}
				return false;
			}
		};

		SmsTalkSettings.logWarning("SMS Talk Activity", "Loading Button Help");
		ImageView mainButtonHelp = (ImageView) findViewById(R.id.mainButtonHelp);
		mainButtonHelp.setOnTouchListener(onTouchListener);
		mainButtonHelp.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent that = new Intent(MainActivity.this, HelpOverview.class);
				MainActivity.this.startActivity(that);
			}
		});

		SmsTalkSettings.logWarning("SMS Talk Activity", "Loading Button Prefs");
		ImageView mainButtonPref = (ImageView) findViewById(R.id.mainButtonPref);
		mainButtonPref.setOnTouchListener(onTouchListener);
		mainButtonPref.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent that = new Intent(MainActivity.this, PrefActivity.class);
				SmsTalkSettings.logInfo("SMS Talk Activity", "Start moreprefs");
				MainActivity.this.startActivityForResult(that, 0);
			}
		});

		SmsTalkSettings.logWarning("SMS Talk Activity", "Loading Button Textrep");
		// An optional checker is told this app's package name before the remaining buttons are
		// bound.
		if (pack != null)
			pack.onPackageChecked(settings.packageName);

		ImageView mainButtonTextRep = (ImageView) findViewById(R.id.mainButtonTxtRep);
		mainButtonTextRep.setOnTouchListener(onTouchListener);
		mainButtonTextRep.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent that = new Intent(MainActivity.this, TextReplacement.class);
				MainActivity.this.startActivity(that);
			}
		});

		SmsTalkSettings.logWarning("SMS Talk Activity", "Loading Button Voice Control");
		ImageView mainButtonVC = (ImageView) findViewById(R.id.mainButtonVC);
		mainButtonVC.setOnTouchListener(onTouchListener);
		mainButtonVC.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent that = new Intent(MainActivity.this, VCBridge.class);
				MainActivity.this.startActivity(that);
			}
		});

		SmsTalkSettings.logWarning("SMS Talk Activity", "Loading Button Test");
		ImageView mainButtonTest = (ImageView) findViewById(R.id.mainButtonTest);
		mainButtonTest.setOnTouchListener(onTouchListener);
		// Taps while a test runs are ignored here as well as in the touch listener.
		mainButtonTest.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!testDisabled)
					runConfigTest();
			}
		});

		SmsTalkSettings.logWarning("SMS Talk Activity", "Loading Button Whitelist");
		ImageView mainButtonBlock = (ImageView) findViewById(R.id.mainButtonWhitelist);
		mainButtonBlock.setOnTouchListener(onTouchListener);
		mainButtonBlock.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent that = new Intent(MainActivity.this, BlacklistActivity.class);
				MainActivity.this.startActivity(that);
			}
		});

		SmsTalkSettings.logInfo("SMS Talk Activity", "Setting Header");
		setHeaderTitle();
	}

	/**
	 * Keeps the flag and the icon in step: enabled shows the normal headphones icon, disabled the
	 * grey one.
	 */
	private void setTestButtonState(Boolean enabled) {
		testDisabled = !enabled;
		SmsTalkSettings.logInfo("SMS Talk Activity", "Button Test: " + enabled.toString());
		ImageView mainButtonTest = (ImageView) findViewById(R.id.mainButtonTest);
		if (enabled)
			mainButtonTest.setImageResource(R.drawable.ic_menu_headphones);
		else
			mainButtonTest.setImageResource(R.drawable.ic_menu_headphones_grey);
	}

	@SuppressLint("SetTextI18n")
	private void setupLayout() {
	}
}
