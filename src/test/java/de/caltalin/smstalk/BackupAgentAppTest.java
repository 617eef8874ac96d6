package de.caltalin.smstalk;

import android.app.backup.BackupHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Map;
import java.util.TreeSet;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class BackupAgentAppTest {

    /** The backup service backs up each of the four preference files under its own helper key. */
    @Test
    public void everyPreferenceFileIsBackedUp() {
        BackupAgentApp agent = Robolectric.buildBackupAgent(BackupAgentApp.class).create().get();

        // The framework runs the helpers that the agent has added, keyed by name.
        Map<String, BackupHelper> helpers = ReflectionHelpers.getField(ReflectionHelpers.getField(agent, "mDispatcher"), "mHelpers");
        TreeSet<String> files = new TreeSet<>();
        for (BackupHelper helper : helpers.values()) {
            files.addAll(Arrays.asList((String[]) ReflectionHelpers.getField(helper, "mPrefGroups")));
        }
        assertEquals(new TreeSet<>(Arrays.asList("bt_selector", "main_prefs", "text_rep", "vc_prefs")), files);
    }
}
