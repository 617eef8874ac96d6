/*
 * Pressing the button on SamsungCrashed must start the store page of Google's speech engine and
 * close the screen.
 */
package de.caltalin.smstalk.Activities;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import de.caltalin.smstalkdemo.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SamsungCrashedTest {

    @Test
    public void buttonOpensTheSpeechEngineInTheStore() {
        Activity activity = Robolectric.setupActivity(SamsungCrashed.class);
        activity.findViewById(R.id.sc_button).performClick();
        assertEquals("market://details?id=com.google.android.tts",
                shadowOf(activity).getNextStartedActivity().getDataString());
        // isFinishing turns true once finish is called, so the screen closes itself right after
        // starting the store intent.
        assertTrue(activity.isFinishing());
    }
}
