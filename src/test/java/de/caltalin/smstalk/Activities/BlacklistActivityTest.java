/*
 * Robolectric tests for BlacklistActivity's filter dialog, the stored entries and the static
 * isAllowed check. The add helper fills the dialog opened by the floating button: the text, a type
 * spinner position, and a scope spinner position. It then confirms the dialog and runs pending
 * main-looper work. The tests cover blocking by message text, the duplicate and empty-text errors,
 * deleting an entry by long click, whitelisting by sender, and matching against the notification
 * extras.
 */
package de.caltalin.smstalk.Activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import de.caltalin.smstalkdemo.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BlacklistActivityTest {

    @Test
    public void addRefuseAndDeleteFilter() {
        BlacklistActivity activity = Robolectric.setupActivity(BlacklistActivity.class);
        // Type position 0 with scope position 1 blocks messages whose text contains "spam"; the
        // next line shows that the match ignores case.
        add(activity, "spam", 0, 1);
        assertFalse(BlacklistActivity.isAllowed(activity, "Bob", "SPAM offer", null));
        assertTrue(BlacklistActivity.isAllowed(activity, "Bob", "hello", null));

        // The same text with another type and scope is still refused as a duplicate, so duplicates
        // are judged by the text alone.
        add(activity, "spam", 1, 0);
        assertEquals(activity.getString(R.string.l_errfilteralreadyexist), ShadowToast.getTextOfLatestToast());
        // An empty text is refused with its own error, and neither refused entry is stored, so the
        // count stays at 1.
        add(activity, "", 0, 0);
        assertEquals(activity.getString(R.string.l_errnofilterentry), ShadowToast.getTextOfLatestToast());
        assertEquals(1, BlacklistActivity.loadEntries(activity).size());

        ListView list = activity.getListView();
        // Calling the long-click listener directly on row 0 deletes that entry with no
        // confirmation step, and the filter stops applying.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        assertTrue(BlacklistActivity.loadEntries(activity).isEmpty());
        assertTrue(BlacklistActivity.isAllowed(activity, "Bob", "SPAM offer", null));
    }

    /** A whitelisted sender is read, others not; a blacklisted text in the notification extras stops it. */
    @Test
    public void whitelistAndExtrasRules() {
        BlacklistActivity activity = Robolectric.setupActivity(BlacklistActivity.class);
        // Type position 1 makes "mom" a whitelist entry; "Mom" passes because matching ignores
        // case.
        add(activity, "mom", 1, 0);
        assertTrue(BlacklistActivity.isAllowed(activity, "Mom", "hi", null));
        // Once a whitelist entry exists, any sender that does not match it is refused.
        assertFalse(BlacklistActivity.isAllowed(activity, "Bob", "hi", null));

        // Scope position 3 checks the notification extras; "android.bigText" holding "Lottery"
        // blocks the message, while an empty bundle lets it through.
        add(activity, "lottery", 0, 3);
        Bundle extras = new Bundle();
        extras.putCharSequence("android.bigText", "You won the Lottery");
        assertFalse(BlacklistActivity.isAllowed(activity, "Mom", "hi", extras));
        assertTrue(BlacklistActivity.isAllowed(activity, "Mom", "hi", new Bundle()));
    }

    private static void add(BlacklistActivity activity, String text, int type, int scope) {
        activity.findViewById(R.id.fab).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.e_search)).setText(text);
        ((Spinner) dialog.findViewById(R.id.spinnerBlackWhite)).setSelection(type);
        ((Spinner) dialog.findViewById(R.id.spinnerWhere)).setSelection(scope);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs main-looper work posted by the dialog's button, so the entry is stored before the
        // next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
