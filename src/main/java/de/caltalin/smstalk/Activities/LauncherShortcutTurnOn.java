package de.caltalin.smstalk.Activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import de.caltalin.smstalk.libs.PreferenceStore;
import de.caltalin.smstalk.libs.SmsTalkSettings;
import de.caltalin.smstalkdemo.R;

/**
 * Returns the turn-on shortcut to the launcher on request; otherwise turns SMS Talk on and finishes.
 */

public class LauncherShortcutTurnOn extends Activity {

    @Override
    public void onCreate(Bundle icicle) {

        super.onCreate(icicle);
        Intent intent = getIntent();
        String action = intent.getAction();
        
        // The null check keeps equals from being called on a missing action. A launcher request
        // only returns the shortcut and changes no setting.
        if ((action != null) && action.equals(Intent.ACTION_CREATE_SHORTCUT)) {

            // Create shortcut.
            Intent shortcutIntent = LauncherShortcutToggle.createShortcutIntent(this, R.string.sc_turnonSmsCar);

            // Set result and finish.
            setResult(RESULT_OK, shortcutIntent);
            finish();
        } else {

            // Activate SMS Talk.
            PreferenceStore settingStore = new PreferenceStore(this, 0);
            // The two stored flags are passed unchanged to setPrimaryEnabled.
            boolean playSound = settingStore.getBoolean(56);
            boolean showNotification = settingStore.getBoolean(105);
            SmsTalkSettings.setPrimaryEnabled(this, true, playSound, showNotification);
            finish();
        }
    }
}
