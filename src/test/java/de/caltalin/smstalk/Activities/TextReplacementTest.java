/*
 * Tests the text replacement screen. Pairs added through the dialog behind the floating button are
 * stored in a PreferenceStore map and applied by the static applyReplacements. A long press
 * removes a pair, and the options menu toggles the emoji and link flags that SmsTalkSettings reads
 * back. The helper add fills and confirms the dialog the way a user would, then idles the main
 * looper so the save and any toast finish before the assertions.
 */
package de.caltalin.smstalk.Activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import de.caltalin.smstalk.libs.PreferenceStore;
import de.caltalin.smstalk.libs.SmsTalkSettings;
import de.caltalin.smstalkdemo.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TextReplacementTest {

    /** Adds a pair through the dialog, then ReadOutMessage's call applies it to the text. */
    @Test
    public void addedPairIsAppliedAndRefusals() {
        TextReplacement activity = Robolectric.setupActivity(TextReplacement.class);
        add(activity, "lol", "haha");
        // Matching ignores case and also hits inside words: "LOL lolly" becomes "haha hahaly".
        assertEquals("haha hahaly", TextReplacement.applyReplacements("LOL lolly", activity));

        // A second pair with the same search text is refused with the already-exists toast, and an
        // empty search with the no-find toast; the last two assertions show neither changed the
        // stored map.
        add(activity, "lol", "other");
        assertEquals(activity.getString(R.string.l_errarlreadyexist), ShadowToast.getTextOfLatestToast());
        add(activity, "", "x");
        assertEquals(activity.getString(R.string.l_errnofind), ShadowToast.getTextOfLatestToast());
        // A new PreferenceStore is built for each check, so the values come from what was stored
        // rather than from the activity's own objects.
        assertEquals("haha", new PreferenceStore(activity, 6).getMap(55, 54).get("lol"));
        assertEquals(1, new PreferenceStore(activity, 6).getMap(55, 54).size());
    }

    @Test
    public void longPressDeletesPair() {
        TextReplacement activity = Robolectric.setupActivity(TextReplacement.class);
        add(activity, "brb", "be right back");
        ListView list = activity.getListView();
        // The listener is called directly, at position 0, the only row after the single add.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        assertTrue(new PreferenceStore(activity, 6).getMap(55, 54).isEmpty());
        // With the pair gone, the text passes through unchanged.
        assertEquals("brb", TextReplacement.applyReplacements("brb", activity));
    }

    @Test
    public void menuTogglesFlipTheirFlags() {
        TextReplacement activity = Robolectric.setupActivity(TextReplacement.class);
        Menu menu = shadowOf(activity).getOptionsMenu();
        // Emojis are removed at first: checked, and the readers strip while keepEmojis is false.
        assertTrue(menu.findItem(R.id.action_removeEmojis).isChecked());
        // Selecting the item unchecks it and stores the opposite flag, so unchecked emoji removal
        // reads back as keepEmojis true.
        activity.onOptionsItemSelected(menu.findItem(R.id.action_removeEmojis));
        assertFalse(menu.findItem(R.id.action_removeEmojis).isChecked());
        assertTrue(new SmsTalkSettings(activity).keepEmojis);
        // Links are replaced at first: checked, and ReadOutMessage replaces them while keepLinks is false.
        assertTrue(menu.findItem(R.id.action_replaceUrls).isChecked());
        activity.onOptionsItemSelected(menu.findItem(R.id.action_replaceUrls));
        assertFalse(menu.findItem(R.id.action_replaceUrls).isChecked());
        assertTrue(new SmsTalkSettings(activity).keepLinks);
    }

    private static void add(TextReplacement activity, String search, String replace) {
        activity.findViewById(R.id.fab).performClick();
        // The floating button opens the dialog, and getLatestDialog returns that dialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.e_search)).setText(search);
        ((EditText) dialog.findViewById(R.id.e_replace)).setText(replace);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the posted work, so the stored map, the list and any toast are updated
        // before the caller asserts.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
