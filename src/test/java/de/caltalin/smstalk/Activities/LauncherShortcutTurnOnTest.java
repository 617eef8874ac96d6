/*
 * Runs LauncherShortcutTurnOn twice. First it handles a launcher's ACTION_CREATE_SHORTCUT request,
 * returning RESULT_OK with a named shortcut Intent and leaving reading off. Then it runs with that
 * shortcut Intent, finishing at once and turning reading on in SmsTalkSettings.
 */
package de.caltalin.smstalk.Activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.caltalin.smstalk.libs.PreferenceStore;
import de.caltalin.smstalk.libs.SmsTalkSettings;
import de.caltalin.smstalkdemo.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LauncherShortcutTurnOnTest {

    /** The launcher asks for the shortcut; tapping the shortcut turns reading on. */
    @Test
    public void shortcutTurnsReadingOn() {
        Context context = RuntimeEnvironment.getApplication();
        new PreferenceStore(context, 0).putBoolean(37, true);

        Intent request = new Intent(Intent.ACTION_CREATE_SHORTCUT).setClass(context, LauncherShortcutTurnOn.class);
        Activity creator = Robolectric.buildActivity(LauncherShortcutTurnOn.class, request).setup().get();
        assertEquals(Activity.RESULT_OK, shadowOf(creator).getResultCode());
        Intent result = shadowOf(creator).getResultIntent();
        assertEquals(context.getString(R.string.sc_turnonSmsCar), result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        // Creating the shortcut must not turn reading on by itself.
        assertFalse(new SmsTalkSettings(context).toggles.enabled);

        // A launcher would store this Intent and fire it on a tap. The test starts it directly
        // instead.
        Intent shortcut = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        Activity tapped = Robolectric.buildActivity(LauncherShortcutTurnOn.class, shortcut).setup().get();
        assertTrue(tapped.isFinishing());
        SmsTalkSettings settings = new SmsTalkSettings(context);
        assertTrue(settings.toggles.enabled);
        // Both toggles are checked, since turning reading on must also clear the disabled state.
        assertFalse(settings.toggles.disabled);
    }
}
