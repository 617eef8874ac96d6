/*
 * Backs up four SharedPreferences files through the Android backup framework. After a restore, it
 * writes entries 68 and 69 back through PreferenceStore and stores the restore time under 67.
 */
package de.caltalin.smstalk;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.SharedPreferencesBackupHelper;
import android.os.ParcelFileDescriptor;

import de.caltalin.smstalk.libs.PreferenceStore;

import java.io.IOException;

public class BackupAgentApp extends BackupAgentHelper
{

  @Override
  public void onCreate()
  {
    SharedPreferencesBackupHelper settingsHelper = new SharedPreferencesBackupHelper(this, "main_prefs");
    // Each helper's key names its data in the backup set, so changing a key string would leave
    // data saved under the old key unmatched on restore.
    this.addHelper("mainsettings", settingsHelper);

    SharedPreferencesBackupHelper vc_prefs = new SharedPreferencesBackupHelper(this, "vc_prefs");
    this.addHelper("vcprefs", vc_prefs);

    SharedPreferencesBackupHelper bt_selector = new SharedPreferencesBackupHelper(this,
        "bt_selector");
    this.addHelper("incomingcalls", bt_selector);
    
    SharedPreferencesBackupHelper text_rep = new SharedPreferencesBackupHelper(this,
        "text_rep");
    this.addHelper("txtrep", text_rep);
  }

  @Override
  public void onRestore(BackupDataInput data, int appVersionCode, ParcelFileDescriptor newState)
      throws IOException
  {
    // The helpers restore the preference files first, so the reads below see the restored values.
    super.onRestore(data, appVersionCode, newState);
    
    PreferenceStore prefs = new PreferenceStore(this, 0);

    // write entries 68 and 69 back through the store
    prefs.put(68, prefs.get(68));
    prefs.put(69, prefs.get(69));
    
    // record the time of the restore
    prefs.put(67, Long.valueOf(System.currentTimeMillis()));
  }
}
