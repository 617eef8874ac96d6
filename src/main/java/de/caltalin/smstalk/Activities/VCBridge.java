/*
 * Voice-control settings screen that keeps its preferences in a private "vc_prefs" file and tracks
 * whether the online and offline engine packages are installed. Each engine checkbox gets one of
 * two listener sets: a missing engine's listener opens the store, and an installed engine's
 * listener toggles the dependent controls. onCreate checks installed engines against minimum
 * version codes and may show update dialogs. The offline engine is then set up through
 * VcCommunication, and the result changes the offline checkbox. A third-party app chosen through
 * InstalledAppsLister replaces both engines. The availability flags, the preference fields and
 * settings.voiceConfig are shared by all these paths.
 */
package de.caltalin.smstalk.Activities;

import android.app.AlertDialog;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.widget.Toast;

import com.analytics.session.AnalyticsSession;

import de.caltalin.smstalk.libs.util.IntentUtils;
import de.caltalin.smstalk.libs.util.PackageUtils;
import de.caltalin.smstalk.libs.util.UiUtils;
import de.caltalin.smstalk.libs.SmsTalkSettings;
import de.caltalin.smstalk.libs.VcCommunication;
import de.caltalin.smstalkdemo.R;

public class VCBridge extends DelegatingPreferenceActivity
{
  private CheckBoxPreference onlineVcPref;
  private CheckBoxPreference offlineVcPref;
  private CheckBoxPreference thirdPartyPref;
  private Preference fallbackPref;
  private CheckBoxPreference vcIntroPref;
  private CheckBoxPreference vcAskPref;
  private ListPreference howLongPref;
  private ListPreference langPref;
  private EditTextPreference message1Pref;
  private EditTextPreference message2Pref;
  private EditTextPreference message3Pref;
  private Preference helpPref;

  private PreferenceManager preferenceManager;
  /**
   * Each availability flag is set in onCreate and can only flip from false to true later, in
   * onResume.
   */
  private boolean onlineAvailable = false;
  private boolean offlineAvailable = false;
  private SharedPreferences sharedPreferences;
  private SmsTalkSettings settings;
  private AnalyticsSession tracker;
  private final Handler handler = new Handler();
  /**
   * Unchecks the offline engine after a delay and recomputes the enabled state itself, because
   * setChecked does not call the change listener that would otherwise do this.
   */
  private final Runnable hideOfflineRunnable = new Runnable()
  {
    @Override
    public void run()
    {
      offlineVcPref.setChecked(false);
      setVoiceControlsEnabled(onlineVcPref.isChecked() || offlineVcPref.isChecked());
    }
  };

  @Override
  public void onPause()
  {
    tracker.close();
    // Tells the backup service that the settings may have changed, so they are queued for the next
    // backup.
    new BackupManager(this).dataChanged();
    super.onPause();
  }

  @SuppressWarnings("deprecation")
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    SmsTalkSettings.logInfo("SMS Talk VCBridge", "Creating");
    settings = new SmsTalkSettings(this);

    // Set the correct Locale again if changed
    UiUtils.setLocale(getBaseContext(), settings.appLanguage);

    setContentView(R.layout.prefscreen);
    tracker = new AnalyticsSession(this, SmsTalkSettings.getApiKey());
    tracker.open();

    SmsTalkSettings.logInfo("SMS Talk VCBridge", "Setting header");

    android.support.v7.app.ActionBar actionBar = getSupportActionBar();
    actionBar.setDisplayHomeAsUpEnabled(true);
    actionBar.setTitle(R.string.menu_vcconf);

    SmsTalkSettings.logInfo("SMS Talk VCBridge", "Setting Menu");
    preferenceManager = getPreferenceManager();
    // The file name and mode must be set before addPreferencesFromResource, so that the inflated
    // preferences read and write "vc_prefs" and not the default file.
    preferenceManager.setSharedPreferencesName("vc_prefs");
    preferenceManager.setSharedPreferencesMode(Context.MODE_PRIVATE);
    addPreferencesFromResource(R.xml.pref_vc);
    SmsTalkSettings.logInfo("SMS Talk VCBridge", "Setting Manager");

    sharedPreferences = preferenceManager.getSharedPreferences();
    // Both flags must be known before setupPreferences, which uses them to choose summaries and
    // listeners.
    onlineAvailable = isOnlineEngineInstalled();
    offlineAvailable = isOfflineEngineInstalled();

    setupPreferences();

    // Each check returns true when it shows its update dialog.
    boolean noUpdateShown = !checkEngineUpdate(onlineAvailable, true);
    // The check call is placed left of && so that it always runs. Both engines are therefore
    // checked, and both dialogs can appear, even when the online dialog was already shown.
    noUpdateShown = !checkEngineUpdate(offlineAvailable, false) && noUpdateShown;
    // When an update dialog is shown, its buttons or cancel start the installer instead of this
    // line.
    if (noUpdateShown)
    {
      // No update shown
      if (offlineVcPref.isChecked())
      {
        startInstaller();
      }
    }

    thirdPartyPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
    {
      @Override
      public boolean onPreferenceChange(Preference preference, Object newValue)
      {
        // Checking the box opens the app picker right away. Returning true keeps the box checked
        // until onActivityResult confirms a selection or unchecks it.
        if ((Boolean) newValue)
        {
          openAppPicker();
        }
        else
        {
          // Unchecking clears a stored custom app both in persistent settings and in the in-memory
          // copy.
          if (settings.voiceConfig.custom)
          {
            SmsTalkSettings.setSearchApp(false, null, null, VCBridge.this);
            settings.voiceConfig.custom = false;
          }
          updateFallbackSummary(onlineVcPref.isChecked(), offlineVcPref.isChecked(), false);
        }
        return true;
      }
    });

    tracker.tagEvent("START: VC Bridge");
  }

  @SuppressWarnings("deprecation")
  private void setupPreferences()
  {
    SmsTalkSettings.logInfo("SMS Talk VCBridge", "Setting Buttons");
    onlineVcPref = (CheckBoxPreference) preferenceManager.findPreference("use_online_vc");
    offlineVcPref = (CheckBoxPreference) preferenceManager.findPreference("use_offline_vc");
    thirdPartyPref = (CheckBoxPreference) preferenceManager.findPreference("thirdParty");
    // The checkbox state is taken from the stored voice config rather than from the preference
    // file.
    thirdPartyPref.setChecked(settings.voiceConfig.custom);
    fallbackPref = preferenceManager.findPreference("use_fallback");
    vcIntroPref = (CheckBoxPreference) preferenceManager.findPreference("vc_intro");
    vcAskPref = (CheckBoxPreference) preferenceManager.findPreference("vc_ask");
    howLongPref = (ListPreference) preferenceManager.findPreference("vc_howlong");
    langPref = (ListPreference) preferenceManager.findPreference("vc_lang");
    message1Pref = (EditTextPreference) preferenceManager.findPreference("vc_m1");
    message2Pref = (EditTextPreference) preferenceManager.findPreference("vc_m2");
    message3Pref = (EditTextPreference) preferenceManager.findPreference("vc_m3");
    helpPref = preferenceManager.findPreference("help");

    // Passing null makes the summary read the stored value, which defaults to "10".
    updateHowLongSummary(null);

    if (langPref.getValue() == null)
    {
      langPref.setValue(getString(R.string.vc_lang_default));
    }

    // Computed from the saved checkbox states. The engine summaries below may then uncheck a
    // missing engine, and when neither engine exists the controls are disabled explicitly further
    // down.
    setVoiceControlsEnabled(onlineVcPref.isChecked() || offlineVcPref.isChecked());
    updateEngineSummary(true, onlineAvailable);
    updateEngineSummary(false, offlineAvailable);
    if (!onlineAvailable)
    {
      // A missing engine gets store-opening listeners instead of the engine listeners that
      // updateEngineSummary binds for installed ones.
      bindInstallListeners(true);
    }
    if (!offlineAvailable)
    {
      bindInstallListeners(false);
    }
    if (!offlineAvailable && !onlineAvailable)
    {
      setVoiceControlsEnabled(false);
    }
    updateFallbackSummary(onlineVcPref.isChecked(), offlineVcPref.isChecked(), thirdPartyPref.isChecked());

  }

  /**
   * Change VC buttons
   *
   * @param enable
   * whether the controls are enabled
   */
  private void setVoiceControlsEnabled(boolean enable)
  {
    // Rebinds the help and timeout listeners on every call, whether enabling or disabling.
    SmsTalkSettings.logInfo("SMS Talk VCBridge", "change_buttons_isenable");

    vcAskPref.setEnabled(enable);
    howLongPref.setEnabled(enable);
    langPref.setEnabled(enable);
    message1Pref.setEnabled(enable);
    message2Pref.setEnabled(enable);
    message3Pref.setEnabled(enable);
    vcIntroPref.setEnabled(enable);

    bindOtherListeners();
  }

  /**
   * Change engine texts and listeners
   *
   * @param online
   * are we talking about the online engine
   */
  private void updateEngineSummary(boolean online, boolean available)
  {
    // An engine that is not installed is also unchecked, so a stale saved "on" state is not shown
    // for an absent package.
    if (!available)
    {
      if (online)
      {
        onlineVcPref.setSummary(R.string.no_engine);
        onlineVcPref.setChecked(false);
      }
      else
      {
        offlineVcPref.setSummary(R.string.no_engine);
        offlineVcPref.setChecked(false);
      }
    }
    else
    {
      if (online)
      {
        onlineVcPref.setSummary(R.string.use_online_vc_l);
      }
      else
      {
        offlineVcPref.setSummary(R.string.use_offline_vc_l);
      }
      // An installed engine gets its toggle listener here, replacing any earlier listener on that
      // checkbox.
      bindEngineListeners(online);
    }
  }

  /**
   * Build summary for the config window
   */
  private void updateFallbackSummary(boolean online, boolean offline, boolean thirdparty)
  {
    // With a third-party app active, both summaries have the "%app%" placeholder replaced by the
    // stored app name, and the engine flags are ignored.
    if (thirdparty)
    {
      fallbackPref.setSummary(getString(R.string.vc_fallback_googlenow).replace("%app%", settings.voiceConfig.customAppName));
      thirdPartyPref.setSummary(getString(R.string.use_gnow_vc_l).replace("%app%", settings.voiceConfig.customAppName));
    }
    else
    {
      thirdPartyPref.setSummary(R.string.use_gnow_vc_l_notactive);
      // The four engine cases are mutually exclusive, so exactly one fallback summary is set. For
      // example, online true and offline false gives the online-only text.
      if (online && offline)
      {
        fallbackPref.setSummary(R.string.vc_fallback_bothactive);
      }
      if (online && !offline)
      {
        fallbackPref.setSummary(R.string.vc_fallback_onactive);
      }
      if (!online && offline)
      {
        fallbackPref.setSummary(R.string.vc_fallback_offactive);
      }
      if (!online && !offline)
      {
        fallbackPref.setSummary(R.string.vc_fallback_noneactive);
      }
    }
  }

  @Override
  protected void onResume()
  {
    tracker.open();
    // Covers an engine installed while the screen was paused, for example after the store was
    // opened. The flag flips and the engine listener replaces the install listener.
    if (!onlineAvailable && isOnlineEngineInstalled())
    {
      SmsTalkSettings.logInfo("SMS Talk VCBridge", "online_VC_avail changed");
      onlineAvailable = true;
      bindEngineListeners(true);
    }
    if (!offlineAvailable && isOfflineEngineInstalled())
    {
      SmsTalkSettings.logInfo("SMS Talk VCBridge", "offline_VC_avail changed");
      offlineAvailable = true;
      bindEngineListeners(false);
    }
    // Called after the availability checks, although the super call normally comes first here.
    super.onResume();
  }

  /**
   * Check for update
   *
   * @param installed
   * is engine installed
   * @param online
   * which engine to use
   * @return whether the update dialog was shown
   */
  private Boolean checkEngineUpdate(Boolean installed, Boolean online)
  {
    // If the installed version code is below requiredVersion, the update dialog is shown. For example,
    // an online engine with version code 29 is below 30, so the dialog appears. Engines that are
    // not installed or not checked are skipped.
    int requiredVersion;

    if (online)
    {
      if (!installed || !onlineVcPref.isChecked())
      {
        return false;
      }
      requiredVersion = 30;
      // The current version code of the online engine package is compared against requiredVersion.
      int currentVersion = PackageUtils.getVersionCode(this, "de.caltalin.smstalkvc_online");
      if (requiredVersion > currentVersion)
      {
        showUpdateDialog(true);
        return true;
      }
      else
      {
        return false;
      }
    }
    // Reached only for the offline engine. It is skipped unless it is both installed and checked.
    if (!installed || !offlineVcPref.isChecked())
    {
      return false;
    }
    requiredVersion = 27;
    int currentVersion = PackageUtils.getVersionCode(this, "de.caltalin.smstalkvc_offline");
    if (requiredVersion > currentVersion)
    {
      showUpdateDialog(false);
      return true;
    }
    return false;

  }

  /**
   * Helper method to show update dialog
   *
   * @param online
   * which engine to update
   */
  private void showUpdateDialog(final Boolean online)
  {
    AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
    alertbox.setTitle(getString(R.string.title_newupdatevc));
    // One dialog serves both engines. Only the message and the store package differ.
    alertbox.setMessage(online ? getString(R.string.text_newupdatevcON) : getString(R.string.text_newupdatevcOFF));

    // set a positive/yes button and create a listener
    alertbox.setPositiveButton(getString(R.string.b_yes), new DialogInterface.OnClickListener()
    {

      // Button clicked
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        // Accepting opens the store only. It does not start the installer, so the offline engine
        // setup that onCreate skipped is not run on this path.
        if (online)
        {
          IntentUtils.openPlayStore(VCBridge.this, "de.caltalin.smstalkvc_online");
        }
        else
        {
          IntentUtils.openPlayStore(VCBridge.this, "de.caltalin.smstalkvc_offline");
        }
      }
    });

    // On cancel
    alertbox.setOnCancelListener(new DialogInterface.OnCancelListener()
    {
      @Override
      public void onCancel(DialogInterface dialog)
      {
        // Both branches do the same thing: when the offline box is checked, they run the installer
        // step that onCreate skipped because the dialog was showing.
        if (online)
        {
          if (offlineVcPref.isChecked())
          {
            startInstaller();
          }
        }
        else
        {
          if (offlineVcPref.isChecked())
          {
            startInstaller();
          }
        }
      }
    });

    // set a negative/no button and create a listener
    alertbox.setNegativeButton(getString(R.string.b_no), new DialogInterface.OnClickListener()
    {

      // Button clicked
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        // Declining behaves like cancelling: the offline installer starts when the offline box is
        // checked.
        if (online)
        {
          if (offlineVcPref.isChecked())
          {
            startInstaller();
          }
        }
        else
        {
          if (offlineVcPref.isChecked())
          {
            startInstaller();
          }
        }
      }
    });
    alertbox.show();
  }

  /**
   * Update text on timeout spinner
   *
   * @param value
   * new value
   */
  private void updateHowLongSummary(String value)
  {
    // A null value means "use the stored value", with a default of "10" when nothing is stored
    // yet.
    if (value == null)
    {
      value = sharedPreferences.getString("vc_howlong", "10");
    }
    // "-1" selects the no-timeout wording. Any other value is placed between two string parts, so
    // "10" gives p1 + " 10 " + p2 for both title and summary.
    if (value.contentEquals("-1"))
    {
      howLongPref.setTitle(R.string.vc_howlong_no);
      howLongPref.setSummary(R.string.vc_howlong_lno);
    }
    else
    {
      howLongPref.setTitle(getString(R.string.vc_howlong_p1) + " " + value + " " + getString(R.string.vc_howlong_p2));
      howLongPref.setSummary(getString(R.string.vc_howlong_lp1) + " " + value + " " + getString(R.string.vc_howlong_lp2));
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // The request code is not checked. Any result that is not an app selection, including a
    // cancelled picker, goes to the else branch and clears the third-party choice.
    if (InstalledAppsLister.isAppSelectionResult(data, resultCode))
    {
      onlineVcPref.setChecked(false);
      offlineVcPref.setChecked(false);
      setVoiceControlsEnabled(false);
      thirdPartyPref.setChecked(true);
      // The selection is written through setSearchApp and mirrored into settings.voiceConfig, so
      // later checks of the custom flag in this activity see it without reloading.
      SmsTalkSettings.setSearchApp(true, data.getStringExtra("packagename"), data.getStringExtra("appname"), this);
      settings.voiceConfig.customAppName = data.getStringExtra("appname");
      settings.voiceConfig.customPackage = data.getStringExtra("packagename");
      settings.voiceConfig.custom = true;
      updateFallbackSummary(false, false, true);
    }
    else
    {
      if (settings.voiceConfig.custom)
      {
        SmsTalkSettings.setSearchApp(false, null, null, VCBridge.this);
        settings.voiceConfig.custom = false;
      }
      thirdPartyPref.setChecked(false);
      updateFallbackSummary(onlineVcPref.isChecked(), offlineVcPref.isChecked(), false);
    }
    // Called after the local handling, so the third-party state is already updated when the
    // superclass sees the result.
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Bind listeners for an installed engine
   *
   * @param online
   * is this the online one
   */
  @SuppressWarnings("deprecation")
  private void bindEngineListeners(Boolean online)
  {
    SmsTalkSettings.logInfo("SMS Talk VCBridge", "setonlick normal VC");
    if (online)
    {
      onlineVcPref.setSummary(R.string.use_online_vc_l);
      onlineVcPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
      {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue)
        {
          // The change listener runs before the new value is stored. The enabled state therefore
          // combines the other engine's current box with newValue, not with this box's state.
          Boolean checked = (Boolean) newValue;
          if (checked)
          {
            // Turning an engine on makes the third-party app and the engines exclusive: the custom
            // app is cleared in both settings and memory.
            thirdPartyPref.setChecked(false);
            if (settings.voiceConfig.custom)
            {
              SmsTalkSettings.setSearchApp(false, null, null, VCBridge.this);
              settings.voiceConfig.custom = false;
            }
          }
          setVoiceControlsEnabled(offlineVcPref.isChecked() || checked);
          updateFallbackSummary(checked, offlineVcPref.isChecked(), false);
          return true;
        }
      });
    }
    else
    {
      offlineVcPref.setSummary(R.string.use_offline_vc_l);
      offlineVcPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
      {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue)
        {
          Boolean checked = (Boolean) newValue;
          if (checked)
          {
            thirdPartyPref.setChecked(false);
            if (settings.voiceConfig.custom)
            {
              SmsTalkSettings.setSearchApp(false, null, null, VCBridge.this);
              settings.voiceConfig.custom = false;
            }
          }
          setVoiceControlsEnabled(onlineVcPref.isChecked() || checked);
          updateFallbackSummary(onlineVcPref.isChecked(), checked, false);
          // Only the offline engine triggers the installer, and only when the box is being
          // checked.
          if (checked)
          {
            startInstaller();
          }
          return true;
        }
      });
    }
  }

  /**
   * Bind listeners for the non engine-specific prefs
   */
  @SuppressWarnings("deprecation")
  private void bindOtherListeners()
  {
    SmsTalkSettings.logInfo("SMS Talk VCBridge", "setonlick normal others");
    // Opens the help screen with the voice-control help file name passed as the "open_file" extra.
    helpPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
    {
      @Override
      public boolean onPreferenceClick(Preference preference)
      {
        Intent intent = new Intent(VCBridge.this, Help.class);
        intent.putExtra("open_file", getString(R.string.vc_helpfile));
        startActivity(intent);
        return true;
      }
    });

    howLongPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
    {
      @Override
      public boolean onPreferenceChange(Preference preference, Object newValue)
      {
        // The new value is passed in directly because the preference has not stored it yet when
        // this listener runs.
        updateHowLongSummary((String) newValue);
        return true;
      }
    });

  }

  /**
   * Bind listeners that open the store while the engine is missing
   *
   * @param online
   * is this the online one
   */
  @SuppressWarnings("deprecation")
  private void bindInstallListeners(Boolean online)
  {
    SmsTalkSettings.logInfo("SMS Talk VCBridge", "setonlick install");
    if (online)
    {
      onlineVcPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
      {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue)
        {
          // Returning false rejects the change, so the box stays unchecked while the store opens.
          if (!isOnlineEngineInstalled())
          {
            IntentUtils.openPlayStore(VCBridge.this, "de.caltalin.smstalkvc_online");
            return false;
          }
          // Once installed, this click switches the box to the engine listener and is accepted.
          // The engine listener's own logic does not run for this click.
          bindEngineListeners(true);
          return true;
        }
      });
    }
    else
    {
      offlineVcPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
      {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue)
        {
          if (!isOfflineEngineInstalled())
          {
            IntentUtils.openPlayStore(VCBridge.this, "de.caltalin.smstalkvc_offline");
            return false;
          }
          bindEngineListeners(false);
          return true;
        }
      });
    }
  }

  private void startInstaller()
  {
    // Works with the offline engine, and its callback result decides the offline checkbox state.
    // FinishedInstall checks the box, and InstallFailed unchecks it at once.
    new VcCommunication(this, new VcCommunication.Callback()
    {
      @Override
      public void onResult(VcCommunication.Result result)
      {
        switch (result)
        {
          case FinishedInstall:
            Toast.makeText(VCBridge.this, R.string.pd_nowInstalled, Toast.LENGTH_SHORT).show();
            offlineVcPref.setChecked(true);
            break;
          case InstallFailed:
            Toast.makeText(VCBridge.this, R.string.pd_notInstalled, Toast.LENGTH_LONG).show();
            offlineVcPref.setChecked(false);
            break;
          case UpgradeNeeded:
            Toast.makeText(VCBridge.this, R.string.pd_oldVersion, Toast.LENGTH_LONG).show();
            // Upgrade and communication failures uncheck the box 300 ms later through
            // hideOfflineRunnable, which also updates the dependent controls.
            handler.postDelayed(hideOfflineRunnable, 300);
            break;
          case CommunicationFailed:
            Toast.makeText(VCBridge.this, R.string.pd_noStatus, Toast.LENGTH_LONG).show();
            handler.postDelayed(hideOfflineRunnable, 300);
            break;
        }
      }
    }).startFsg();
  }

  private Boolean isOnlineEngineInstalled()
  {
    return PackageUtils.isPackageInstalled(this, "de.caltalin.smstalkvc_online");
  }

  private Boolean isOfflineEngineInstalled()
  {
    return PackageUtils.isPackageInstalled(this, "de.caltalin.smstalkvc_offline");
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig)
  {
    super.onConfigurationChanged(newConfig);
    // The locale is applied again because a configuration change can reset the base context's
    // locale to the system one.
    UiUtils.setLocale(getBaseContext(), settings.appLanguage);
    SmsTalkSettings.logInfo("SMS Talk VCBridge", "Orientation Change");
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    switch (item.getItemId())
    {
      // The action bar's up button closes this screen. Every item, handled or not, returns true.
      case android.R.id.home:
        finish();
        break;
    }

    return true;
  }

  private void openAppPicker()
  {
    Intent intent = new Intent(this, InstalledAppsLister.class);
    // The result comes back in onActivityResult, which tells a selection apart through
    // isAppSelectionResult rather than by this request code.
    startActivityForResult(intent, 1122);
  }
}
