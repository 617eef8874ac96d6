/*
 * Robolectric tests for the preference screens: each header in PrefActivity's list must open a
 * fragment of the class the header names, and that fragment must hold preferences.
 * EmptyFragmentActivity must host the right fragment when it is started from the tutorial or from
 * the language screen. The tests click through real activity instances and read back whichever
 * fragment the fragment manager holds. The helper hosted checks that a started intent targets
 * EmptyFragmentActivity, then builds that activity and returns its content fragment.
 */
package de.caltalin.smstalk.Activities;

import android.app.Fragment;
import android.content.Intent;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.caltalin.smstalk.Activities.Fragments.PrefFragActivation;
import de.caltalin.smstalk.Activities.Fragments.PrefFragLanguage;
import de.caltalin.smstalk.Activities.Fragments.PrefFragSpeechOutput;
import de.caltalin.smstalkdemo.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PrefActivityTest {

    /** Each of the seven headers opens its fragment with its preferences. */
    @Test
    public void headersOpenTheirFragments() {
        // setupActivity runs create, start and resume, so the header list is filled before it is
        // read.
        PrefActivity prefs = Robolectric.setupActivity(PrefActivity.class);
        ListView list = prefs.getListView();
        // The count is fixed at seven, and the loop bound below uses the same number, so both
        // change together if a header is added or removed.
        assertEquals(7, list.getAdapter().getCount());
        for (int i = 0; i < 7; i++) {
            PreferenceActivity.Header header = (PreferenceActivity.Header) list.getAdapter().getItem(i);
            // The click only queues a fragment transaction; executePendingTransactions commits it
            // so getFragments sees the new fragment.
            list.performItemClick(null, i, 0);
            prefs.getFragmentManager().executePendingTransactions();
            // Index 0 is the shown fragment because each pass pops back before the next click,
            // leaving one fragment at a time.
            PreferenceFragment shown = (PreferenceFragment) prefs.getFragmentManager().getFragments().get(0);
            // Header.fragment holds the fully qualified class name, so it is compared with
            // getName.
            assertEquals(header.fragment, shown.getClass().getName());
            assertTrue(shown.getPreferenceScreen().getPreferenceCount() > 0);
            // Going back pops the fragment, so the next pass starts again from the bare header
            // list.
            prefs.onBackPressed();
            prefs.getFragmentManager().executePendingTransactions();
        }
    }

    /** EmptyFragmentActivity hosts the activation screen from the tutorial and the TTS screen from the language screen. */
    @Test
    public void emptyFragmentActivityHostsActivationAndTts() {
        Tutorial tutorial = Robolectric.setupActivity(Tutorial.class);
        ((android.support.v4.view.ViewPager) tutorial.findViewById(R.id.pager)).setCurrentItem(4);
        // Idling the main looper lets the page change settle before the button on that page is
        // clicked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        tutorial.findViewById(R.id.tutorial_contentproviderbutton).performClick();
        // The button starts an activity instead of showing a fragment, so hosted builds that
        // activity to see what it holds.
        PreferenceFragment activation = (PreferenceFragment) hosted(shadowOf(tutorial).getNextStartedActivity());
        assertTrue(activation instanceof PrefFragActivation);
        // Hosted this way, the activation screen has no preference under cat_activation_key but
        // still has its readout entries.
        assertNull(activation.findPreference("cat_activation_key"));
        assertNotNull(activation.findPreference("readout_whatsapp"));

        // EXTRA_SHOW_FRAGMENT opens PreferenceActivity directly on the language fragment, skipping
        // the header list.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PrefActivity.class)
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, PrefFragLanguage.class.getName());
        PrefActivity prefs = Robolectric.buildActivity(PrefActivity.class, intent).setup().get();
        PreferenceFragment language = (PreferenceFragment) prefs.getFragmentManager().getFragments().get(0);
        language.findPreference("link_tts").performClick(language.getPreferenceScreen());
        assertTrue(hosted(shadowOf(prefs).getNextStartedActivity()) instanceof PrefFragSpeechOutput);
    }

    /**
     * Returns the fragment attached to android.R.id.content, or null if there is none, after the
     * assertion fails any intent aimed at another activity.
     */
    private static Fragment hosted(Intent intent) {
        assertEquals(EmptyFragmentActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(EmptyFragmentActivity.class, intent).setup().get()
                .getFragmentManager().findFragmentById(android.R.id.content);
    }
}
