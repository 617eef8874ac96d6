package de.caltalin.smstalk.Activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.analytics.session.AnalyticsSession;

import de.caltalin.smstalk.libs.PreferenceStore;
import de.caltalin.smstalk.libs.SmsTalkSettings;
import de.caltalin.smstalk.libs.util.ErrorFormatter;
import de.caltalin.smstalk.libs.util.UiUtils;
import de.caltalin.smstalk.libs.wrappers.LongClickPreference;
import de.caltalin.smstalkdemo.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Activity, containing a view allowing the user
 * to add or delete black- and whitelist filters
 * for messages
 */
public class BlacklistActivity extends DelegatingPreferenceActivity {

    /**
     * In-memory copy of the stored filters. Adding or deleting changes this list first and then
     * writes it back with saveEntries.
     */
    private ArrayList<FilterEntry> entries;

    private AnalyticsSession tracker;

    @Override
    public void onResume(){
        super.onResume();
        tracker.open();
    }

    @Override
    public void onPause(){
        tracker.close();
        super.onPause();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        SmsTalkSettings settings = new SmsTalkSettings(this);
        UiUtils.setLocale(getBaseContext(), settings.appLanguage);

        setContentView(R.layout.textreplacement);

        tracker = new AnalyticsSession(this, SmsTalkSettings.getApiKey());
        tracker.open();

        //Prepare load the preference layout
        addPreferencesFromResource(R.xml.pref_textrep);

        //Configure the toolbar
        android.support.v7.app.ActionBar toolbar = getSupportActionBar();
        toolbar.setDisplayHomeAsUpEnabled(true);
        toolbar.setTitle(getString(R.string.menu_blacklist).replace("\n", " "));

        //Registering add-functionality
        ((FloatingActionButton)findViewById(R.id.fab)).setOnClickListener(addClickListener);

        SmsTalkSettings.logInfo("SMS Talk Blacklist", "Creating...");
        entries = loadEntries(this);
        refreshList();

        //Ensure that we support long presses on every device
        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> l, View v, int position, long id) {
                // Only items that implement OnLongClickListener get the press. Any other item
                // reports it as unhandled.
                Object o = ((ListView) l).getAdapter().getItem(position);
                if (o != null && o instanceof View.OnLongClickListener) {
                    View.OnLongClickListener listener = (View.OnLongClickListener) o;
                    return listener.onLongClick(v);
                }
                return false;
            }
        });

        tracker.tagEvent("START: Blacklist");

    }

    /**
     * Refresh the currently displayed
     * list of entries.
     */
    private void refreshList(){
        ((PreferenceGroup) getPreferenceManager().findPreference("category_key"))
                .removeAll();

        SmsTalkSettings.logInfo("SMS Talk Blacklist", "Showing user list");
        // Entries are sorted by text and shown inside double quotes. The delete callback strips
        // those quotes again, so both places must keep the same format.
        if (entries.size() > 0){
            //If there are any entries, create a preference for it
            FilterEntry[] array =
                    new FilterEntry[entries.size()];
            entries.toArray(array);
            Arrays.sort(array, new FilterEntry.NameComparator());
            for (FilterEntry entry : array){
                addListItem("\"" + entry.getText() + "\"", describeEntry(entry), true);
            }
        } else {
            //Show a placeholder entry
            SmsTalkSettings.logInfo("SMS Talk Blacklist", "No entry found");
            // The placeholder is added without long-click support, so it cannot be deleted.
            addListItem(getString(R.string.li_blacklist_noentry),
                        getString(R.string.li_noentry_l2), false);
        }
    }

    /**
     * The summary is the list type, followed by the scope for name-only or body-only entries.
     * SCOPE_ALL and SCOPE_MESSAGE_EXTRAS add nothing, so a blacklist entry with scope 2 shows only
     * the blacklist label.
     */
    private String describeEntry(FilterEntry entry){
        String type;
        if (entry.isBlacklist())
            type = getString(R.string.cb_blacklist_type_b);
        else
            type = getString(R.string.cb_blacklist_type_w);

        switch (entry.getScope()){
            case FilterEntry.SCOPE_JUST_NAME:
                type += ", " + getString(R.string.t_blacklist_summary_name);
                break;
            case FilterEntry.SCOPE_JUST_BODY:
                type += ", " + getString(R.string.t_blacklist_summary_body);
                break;
        }

        return type;
    }

    private void addListItem(String title, String summary, boolean longclickable){
        LongClickPreference entry = new LongClickPreference(this, longclickable,
                deleteListener);
        entry.setTitle(title);
        entry.setSummary(summary);
        ((PreferenceScreen) getPreferenceManager().findPreference("category_key"))
                .addItemFromInflater(entry);
    }

    /**
     * Displays a quick message to the user
     * @param resId Resource id of a string to display
     */
    private void showMessage(int resId){
        Snackbar bar = Snackbar.make(findViewById(R.id.layout_coordinator), resId, Snackbar.LENGTH_SHORT);
        TextView tv = (TextView) bar.getView().findViewById(R.id.snackbar_text);
        tv.setGravity(Gravity.CENTER_HORIZONTAL);
        bar.show();
    }

    /**
     * Delete the entry with the given
     * string value.
     */
    private void deleteEntry(String text){
        SmsTalkSettings.logInfo("SMS Talk Blacklist", "Deleting item");
        // Removes every entry whose text equals the given text exactly, case included. The add
        // dialog refuses duplicates, so this normally removes at most one.
        for (Iterator<FilterEntry> it = entries.iterator(); it.hasNext();){
            FilterEntry entry = it.next();
            if (entry.getText().equals(text)){
                it.remove();
            }
        }
        refreshList();
        showMessage(R.string.t_del);
        saveEntries();
    }

    /**
     * Save the currently loaded entries to memory
     */
    private void saveEntries(){
        // Entries are written in the FilterEntry.toString form, which loadEntries reads back with
        // FilterEntry.parse.
        new PreferenceStore(this, 9)
        .putStringArray(114, toStringArray(entries));
    }

    private String[] toStringArray(ArrayList<FilterEntry> pEntries){
        String[] res = new String[pEntries.size()];
        for (int i = 0; i < pEntries.size(); i++){
            res[i] = pEntries.get(i).toString();
        }
        return res;
    }

    /**
     * A callback that is executed when the + button is clicked
     */
    private View.OnClickListener addClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final View dialogView = LayoutInflater.from(BlacklistActivity.this).inflate(R.layout.popup_blacklist, null);
            SmsTalkSettings.logInfo("SMS Talk Blacklist", "Create Dialogue");

            final Spinner typeSpinner = (Spinner) dialogView.findViewById(R.id.spinnerBlackWhite);
            // The hint array is indexed by the spinner position, so it needs at least as many
            // items as the type spinner.
            typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    ((TextView)dialogView.findViewById(R.id.tv_blacklist_hint))
                            .setText(getResources().getStringArray(R.array.blacklist_type_hint)[typeSpinner.getSelectedItemPosition()]);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            new AlertDialog.Builder(BlacklistActivity.this).setTitle(getString(R.string.t_blacklist_title))
                    .setView(dialogView)
                    .setPositiveButton(getString(R.string.b_okay), new android.content.DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            EditText input = (EditText) dialogView.findViewById(R.id.e_search);
                            Spinner type = (Spinner) dialogView.findViewById(R.id.spinnerBlackWhite);
                            Spinner where = (Spinner) dialogView.findViewById(R.id.spinnerWhere);

                            // Empty input is rejected with a toast. The duplicate check is
                            // case-sensitive, so "Spam" and "spam" can both be added.
                            if (input.getText().toString().length() > 0) {

                                if (containsEntry(input.getText().toString(), entries)) {
                                    Toast.makeText(BlacklistActivity.this, getString(R.string.l_errfilteralreadyexist), Toast.LENGTH_LONG).show();
                                    return;
                                }

                                //Parse Blacklist/Whitelist flag
                                Boolean blacklist = Boolean.parseBoolean(getSpinnerValue(BlacklistActivity.this, type, R.array.blacklist_type_val));

                                //Get select scope
                                Integer scope = Integer.parseInt(
                                        getSpinnerValue(BlacklistActivity.this, where, R.array.blacklist_scope_val));

                                // The entry is added before refreshing and saving, so both the
                                // view and the stored list include it.
                                entries.add(new FilterEntry(input.getText().toString(), scope, blacklist));

                                refreshList();

                                saveEntries();

                                HashMap<String, String> params = new HashMap<>();
                                params.put("isBlacklist", blacklist.toString());
                                params.put("Scope", scope.toString());
                                tracker.tagEvent("EVENT: Added Filter", params);

                            } else {
                                Toast.makeText(BlacklistActivity.this, getString(R.string.l_errnofilterentry), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }).setNegativeButton(getString(R.string.b_cancel), new android.content.DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    //Cancel the dialog, which closes it...
                }
            }).create().show();
        }
    };

    /**
     * Determine a value from a set of given spinner resources
     * @param ctx The context to retrieve resources from
     * @param spinner The spinner to query
     * @param resid Resource for the string array
     * @return The value that has been selected (technical string)
     */
    private static String getSpinnerValue(Context ctx, Spinner spinner, int resid){
        // Value arrays are indexed by the spinner position, so each must line up item for item
        // with the spinner's shown entries. With nothing selected the position is -1 and the array
        // lookup throws.
        int pos = spinner.getSelectedItemPosition();
        return ctx.getResources().getStringArray(resid)[pos];
    }

    /**
     * Check if this list contains a FilterEntry with the given value
     * @param pFind The filter content to check against
     * @param pEntries List to check in
     * @return Whether pEntries contains an entry with the given content
     */
    private boolean containsEntry(String pFind, ArrayList<FilterEntry> pEntries){
        // Exact, case-sensitive comparison of the filter text.
        for (FilterEntry f : pEntries){
            if (f.getText().equals(pFind)){
                return true;
            }
        }
        return false;
    }

    /**
     * Load all entries from memory
     */
    public static ArrayList<FilterEntry> loadEntries(Context c){
        // Stored strings that FilterEntry.parse rejects are dropped, so one unreadable item loses
        // only that filter.
        String[] items = new PreferenceStore(c, 9).
                getStringArray(114);
        ArrayList<FilterEntry> res = new ArrayList<>();
        for (String s : items){
            FilterEntry entry = FilterEntry.parse(s);
            if (entry != null)
                res.add(entry);
        }
        return res;
    }

    /**
     * Check if we can read a given message
     * @param c Context to work on
     * @param from Sender of the message to check
     * @param body Actual text of the message
     * @param messageExtras Extras of the message, may be null
     * @return Whether we can read it out loud
     */
    public static boolean isAllowed(Context c, String from, String body, Bundle messageExtras) {
        //TODO: Refactor! This is horrible.
        ArrayList<FilterEntry> entries = loadEntries(c);
        // With no filters, every message may be read.
        if (entries.size() == 0){
            //No entries -> OK
            SmsTalkSettings.logInfo("SMS Talk Blacklist", "No items in blacklist");
            return true;
        }

        // Entries are checked in stored order, and the first one that denies reading ends the
        // check. A whitelist entry therefore denies every message that lacks its text. For
        // example, a name-scoped whitelist entry "mom" with sender "Bob" returns false.
        boolean shouldRead = true;

        //Process all "blacklist" entries
        for (FilterEntry entry : entries){
            // An entry whose scope matches no case leaves shouldRead true, because any earlier
            // false has already returned. Such an entry has no effect.
            switch (entry.scope){
                case FilterEntry.SCOPE_JUST_BODY:
                    shouldRead = matchesText(body, entry);
                    break;
                case FilterEntry.SCOPE_JUST_NAME:
                    shouldRead = matchesText(from, entry);
                    break;
                case FilterEntry.SCOPE_ALL:
                    // Sender and body are joined with "; ", so a phrase can match across the join.
                    // For example, "bob; hi" matches sender "Bob" with body "Hi".
                    shouldRead = matchesText(from + "; " + body, entry);
                    break;
                case FilterEntry.SCOPE_MESSAGE_EXTRAS:
                    // matchesBundle returns false for null extras, so without extras only the
                    // sender decides.
                    boolean matchesExtra = matchesBundle(messageExtras, entry);
                    if (matchesExtra && entry.isBlacklist()){
                        shouldRead = false;
                    } else {
                        shouldRead = matchesText(from, entry);
                    }
                    //Alright, there is currently definitely a more fancy way of doing this.
                    //Let's document how this works anyway:
                    //Black&Match -> Don't read
                    //White&Match -> check for a normal match (text from)
                    //Black&NoMatch -> check for a normal match (text from)
                    //White&NoMatch -> check for a normal match (text from)
                    //Calculating that stuff is hard, I know
                    if (!matchesExtra && !entry.isBlacklist()){
                        shouldRead = matchesText(from, entry);
                    }
                    break;
            }
            //If one of the entries lead to denying the read,
            //just stop this process. Every entry that occurs later
            //can't invert this result
            if (!shouldRead){
                SmsTalkSettings.logInfo("SMS Talk Blacklist", "Not allowed to read, skipping message.");
                return false;
            }
        }
        SmsTalkSettings.logInfo("SMS Talk Blacklist", "We are allowed to read the message.");
        return true;
    }

    /**
     * Check if one of the text fields of the given extras
     * contains the text of the entry
     * @param extras The extras passed to this message
     * @param entry The entry to use for checking
     * @return Whether this entry matches the given extras
     */
    private static boolean matchesBundle(Bundle extras, FilterEntry entry){
        // Checks the notification extras keys in turn, and the first one whose value contains the
        // entry text, ignoring case, gives true. Keys that are absent or null count as no match.
        if (extras == null)
            return false;
        if (matchesBundleText(extras, "android.text", entry))
            return true;
        if (matchesBundleText(extras, "android.bigText", entry))
            return true;
        if (matchesBundleText(extras, "android.infoText", entry))
            return true;
        if (matchesBundleText(extras, "android.subText", entry))
            return true;
        if (matchesBundleText(extras, "android.summaryText", entry))
            return true;
        if (matchesBundleString(extras, "android.title", entry))
            return true;
        if (matchesBundleString(extras, "android.title.big", entry))
            return true;

        return false;
    }

    private static boolean matchesBundleText(Bundle extras, String key, FilterEntry entry){
        CharSequence text = extras.getCharSequence(key);
        if (text == null)
            return false;
        return text.toString().toLowerCase().contains(entry.getText().toLowerCase());
    }

    private static boolean matchesBundleString(Bundle extras, String key, FilterEntry entry){
        String text = extras.getString(key);
        if (text == null)
            return false;
        return text.toLowerCase().contains(entry.getText().toLowerCase());
    }

    /**
     * Check if we should read a given text
     * @param toCheck Text to check
     * @param entry The entry to use for checking
     * @return Whether this entry allows reading the given text
     */
    private static boolean matchesText(String toCheck, FilterEntry entry){
        // Returns whether reading is allowed, not whether the text matched. A match gives true for
        // a whitelist entry and false for a blacklist entry, and no match gives the reverse. Case
        // is ignored, so blacklist "Promo" against "PROMO code" gives false.
        SmsTalkSettings.logInfo("SMS Talk Blacklist", "Checking for: " + entry.getText());
        if (toCheck.toLowerCase().contains(entry.getText().toLowerCase())){
            SmsTalkSettings.logInfo("SMS Talk Blacklist", "String contains the phrase");
            return (!entry.isBlacklist());
        }
        SmsTalkSettings.logInfo("SMS Talk Blacklist", "String does not contain the phrase");
        return entry.isBlacklist();
    }

    /**
     * Callback used by extended preferences
     * when longClicked
     */
    private LongClickPreference.TitleCallback deleteListener =new LongClickPreference.TitleCallback() {
        public void onTitleLongClicked(String title){
            // refreshList shows titles as the text inside double quotes, so the first and last
            // characters are dropped to recover the stored text. For example, "\"spam\"" becomes
            // "spam".
            String actual = title.substring(1, title.length() - 1);
            deleteEntry(actual);
        }
    };

    /**
     * Add the functionality of the back button
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        // Other menu items return false so that normal menu handling continues.
        if (item.getItemId() == android.R.id.home){
            finish();
            return true;
        }
        return false;
    }

    /**
     * Storage class used to store
     * the state of a given FilterEntry
     */
    public static class FilterEntry {

        /**
         * Scope value indicating that this entry should compare
         * against the sender of a message
         */
        public static final int SCOPE_JUST_NAME = 0;

        /**
         * Scope value indicating that this entry should compare
         * against the body of a message
         */
        public static final int SCOPE_JUST_BODY = 1;

        /**
         * Scope value indicating that this entry should compare
         * against the body and sender of a message, prepending and
         * concatenating them.
         */
        public static final int SCOPE_ALL = 2;

        /**
         * Scope value indicating that this entry should compare
         * with the given message extra fields
         */
        public static final int SCOPE_MESSAGE_EXTRAS = 3;

        /**
         * All fields are final, so an entry never changes after construction. Editing means
         * removing and adding.
         */
        private final String text;
        private final int scope;
        private final boolean blacklist;

        /**
         * The constructor initialises all fields with the given values
         */
        public FilterEntry(String pText, int pScope, boolean pBlacklist){
            text = pText;
            scope = pScope;
            blacklist = pBlacklist;
        }

        /**
         * Reads the text;scope;blacklist form written by toString. Exactly three parts are
         * required: "a;0;true" parses, while "a;0" and "a;0;" give null, because split drops
         * trailing empty parts. Escaped semicolons are restored only after splitting. A
         * non-integer scope is caught and also gives null.
         */
        public static FilterEntry parse(String entry){
            String[] parts = entry.split(";");
            if (parts.length != 3)
                return null;
            try {
                String unescapedText = parts[0].replace("###semicolon###", ";");
                return new FilterEntry(unescapedText, Integer.parseInt(parts[1]), Boolean.parseBoolean(parts[2]));
            } catch (Exception e){
                SmsTalkSettings.logInfo("SMS Talk Blacklist", ErrorFormatter.formatException(e));
                return null;
            }
        }

        public int getScope(){
            return scope;
        }

        public boolean isBlacklist(){
            return blacklist;
        }

        @Override
        public String toString(){
            //Escape semicolons, as they separate the stored fields
            String escapedText = text.replace(";", "###semicolon###");
            // A text that already contains the literal "###semicolon###" comes back from parse
            // with a semicolon in its place.
            return escapedText + ";" + scope + ";" + blacklist;
        }

        public String getText(){
            return text;
        }

        /**
         * Orders by String.compareTo, so the order is case-sensitive and all uppercase letters
         * sort before lowercase ones. For example, "Zed" comes before "apple". Passing anything
         * other than a FilterEntry throws ClassCastException.
         */
        public static class NameComparator implements Comparator<FilterEntry> {
            @Override
            public int compare(FilterEntry a, FilterEntry b) {
                return compareEntries(a, b);
            }

            public int compareEntries(FilterEntry a, FilterEntry b){
                return a.getText().compareTo(b.getText());
            }
        }

    }


}
