/*
 * Lets the user keep a map of search words to replacement text and offers static helpers that
 * apply it to message text. onCreate reads the map from PreferenceStore group 6 (keys 55 and 54)
 * into replacements, and every add or delete writes the whole map back. refreshList rebuilds the
 * preference list from it, sorted by key, with each title wrapped in quotes; deleteListener strips
 * those quotes to get the key back. The options menu flips two boolean flags in store group 0.
 * stripEmojis, applyReplacements and replaceUrls are static and need only a Context or a string,
 * not this screen.
 */
package de.caltalin.smstalk.Activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.analytics.session.AnalyticsSession;

import de.caltalin.smstalk.libs.PreferenceStore;
import de.caltalin.smstalk.libs.SmsTalkSettings;
import de.caltalin.smstalk.libs.util.UiUtils;
import de.caltalin.smstalk.libs.wrappers.LongClickPreference;
import de.caltalin.smstalkdemo.R;

import java.util.Arrays;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextReplacement extends DelegatingPreferenceActivity {
	/**
	 * Opened in onCreate and again in each onResume, closed in each onPause.
	 */
	private AnalyticsSession analytics;
	private HashMap<String, String> replacements;
	private SmsTalkSettings settings;

	private LongClickPreference.TitleCallback deleteListener = new LongClickPreference.TitleCallback() {
		@Override
		public void onTitleLongClicked(String keyName) {
			// refreshList builds titles as quote + key + quote, so dropping the first and last
			// character gives the key back, e.g. "\"brb\"" becomes brb.
			keyName = keyName.substring(1, keyName.length() - 1);

			deleteEntry(keyName);
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		analytics.open();
	}

	@Override
	public void onPause() {
		analytics.close();
		super.onPause();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		settings = new SmsTalkSettings(this);
		UiUtils.setLocale(getBaseContext(), settings.appLanguage);
		setContentView(R.layout.textreplacement);

		analytics = new AnalyticsSession(this, SmsTalkSettings.getApiKey());
		analytics.open();

		addPreferencesFromResource(R.xml.pref_textrep);

		android.support.v7.app.ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(R.string.menu_txtrep_h);

		FloatingActionButton addButton = (FloatingActionButton) findViewById(R.id.fab);
		addButton.setOnClickListener(addButtonListener);

		SmsTalkSettings.logInfo("SMS Talk TxtRep", "Creating...");
		replacements = loadReplacements(this);
		refreshList();
		// Forwards a long press on a list row to its adapter item when that item implements
		// View.OnLongClickListener; for other items it returns false so the press is not consumed.
		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				Object item = parent.getAdapter().getItem(position);

				if (item != null && item instanceof View.OnLongClickListener){
					return ((View.OnLongClickListener)item).onLongClick(view);
				}
				return false;
			}
		});

		analytics.tagEvent("START: Text Rep");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		PreferenceStore store = new PreferenceStore(this, 0);
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.main, menu);

		// Emoji
		MenuItem item = menu.findItem(R.id.action_removeEmojis);
		// Check marks mirror stored flags 108 and 73. onOptionsItemSelected toggles the same keys.
		// Flag 108 is set to keep emojis (the readers strip them while it is false).
		item.setChecked(!store.getBoolean(108));

		// Replace URLs
		item = menu.findItem(R.id.action_replaceUrls);
		// Flag 73 is set to keep links (ReadOutMessage replaces them while it is false).
		item.setChecked(!store.getBoolean(73));

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
			case android.R.id.home:
				finish();
				return true;
			case R.id.action_removeEmojis: {
				PreferenceStore store = new PreferenceStore(this, 0);
				// Stores the inverse of the current flag and sets the check mark to the old value,
				// which keeps the rule check = !stored used in onCreateOptionsMenu. Stored false
				// (shown checked) becomes stored true, shown unchecked.
				boolean currValue = store.getBoolean(108);
				store.put(108, !currValue);
				item.setChecked(currValue);
				return true;
			}
			case R.id.action_replaceUrls: {
				PreferenceStore store = new PreferenceStore(this, 0);
				boolean currValue = store.getBoolean(73);
				store.put(73, !currValue);
				item.setChecked(currValue);
				return true;
			}
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		UiUtils.setLocale(getBaseContext(), settings.appLanguage);
		SmsTalkSettings.logInfo("SMS Talk TxtRep", "Orientation Change");
	}

	private void refreshList() {
		PreferenceGroup root = (PreferenceGroup) getPreferenceManager().findPreference("category_key");
		// Clears the category first, so each refresh does not add rows on top of the old ones.
		root.removeAll();

		SmsTalkSettings.logInfo("SMS Talk TxtRep", "Showing user list");
		if (replacements.size() > 0) {
			String[] searchWords = new String[replacements.size()];
			replacements.keySet().toArray(searchWords);

			// Natural String order, which is case sensitive, so uppercase keys sort before
			// lowercase ones.
			Arrays.sort(searchWords);

			for (String keyValue : searchWords) {
				addEntry("\"" + keyValue + "\"",
						"--> \"" + replacements.get(keyValue) + "\"",
						true);
			}
		} else {
			SmsTalkSettings.logInfo("SMS Talk TxtRep", "No entry found");

			// Placeholder row for an empty map, created with deletable false.
			addEntry(
					getString(R.string.li_noentry_l1),
					getString(R.string.li_noentry_l2), false);
		}
	}

	private void addEntry(String title, String summary, boolean deletable) {
		LongClickPreference entry = new LongClickPreference(this, deletable, deleteListener);

		entry.setTitle(title);
		entry.setSummary(summary);

		((PreferenceScreen) getPreferenceManager().findPreference("category_key"))
				.addItemFromInflater(entry);
	}

	private void showSnackbar(int stringResourceId) {
		Snackbar snackbar = Snackbar.make(findViewById(R.id.layout_coordinator), stringResourceId, Snackbar.LENGTH_SHORT);

		TextView tv = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
		tv.setGravity(Gravity.CENTER_HORIZONTAL);

		snackbar.show();
	}

	private void deleteEntry(String keyName) {
		SmsTalkSettings.logInfo("SMS Talk TxtRep", "Deleting item");

		// The in-memory map is changed and shown first, then the whole map is written back under
		// the same keys that loadReplacements reads.
		replacements.remove(keyName);
		refreshList();
		showSnackbar(R.string.t_del);

		PreferenceStore store = new PreferenceStore(this, 6);
		store.putMap(55, 54, replacements);
	}

	private View.OnClickListener addButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			final View dialogView = LayoutInflater.from(TextReplacement.this).inflate(R.layout.popup_textrep, null);
			SmsTalkSettings.logInfo("SMS Talk TxtRep", "Create Dialogue");

			AlertDialog.Builder ab = new AlertDialog.Builder(TextReplacement.this);
			ab.setTitle(getString(R.string.menu_txtrep_h));
			ab.setView(dialogView);

			ab.setPositiveButton(getString(R.string.b_okay), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					EditText searchField = (EditText) dialogView.findViewById(R.id.e_search);
					EditText replaceField = (EditText) dialogView.findViewById(R.id.e_replace);

					// Empty search text is rejected. A key already present (exact, case-sensitive
					// match) is rejected too, so an entry cannot be overwritten here. The
					// replacement may be empty, which makes applyReplacements delete the word.
					if (searchField.getText().toString().length() > 0) {
						// check if it already exists, in case: show toast
						if (replacements.containsKey(searchField.getText().toString())) {
							Toast.makeText(TextReplacement.this,
									getString(R.string.l_errarlreadyexist), Toast.LENGTH_SHORT)
									.show();
						} else {
							// everything is fine, add
							replacements.put(searchField.getText().toString(), replaceField.getText().toString());
							refreshList();

							analytics.tagEvent("EVENT: Added word");

							PreferenceStore store = new PreferenceStore(TextReplacement.this, 6);
							store.putMap(55, 54, replacements);
						}
					} else {
						Toast.makeText(TextReplacement.this,
								getString(R.string.l_errnofind), Toast.LENGTH_SHORT).show();
					}
				}
			});

			ab.setNegativeButton(getString(R.string.b_cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					// Do nothing
				}
			});

			AlertDialog b = ab.create();
			b.show();
		}
	};

	public static HashMap<String, String> loadReplacements(Context context) {
		// Group 6 with keys 55 and 54 is the storage that deleteEntry and the add dialog write
		// back to.
		PreferenceStore store = new PreferenceStore(context, 6);
		return store.getMap(55, 54);
	}

	/**
	 * Removes all emojis from a given input string
	 * @param input input
	 * @return input without emojis
	 */
	public static String stripEmojis(String input) {
		// Removes each code point that is not a letter, digit, punctuation or separator. That
		// drops emoji but also symbols such as "$" or "+" and control characters such as newlines,
		// e.g. "Hi 😀!" becomes "Hi !".
		return Pattern.compile("[^\\p{L}\\p{N}\\p{P}\\p{Z}]").matcher(input).replaceAll("");
	}

	/**
	 * Each key is matched literally and case-insensitively: Pattern.quote stops regex characters
	 * in the key from acting as regex, and quoteReplacement keeps "$" and "\" in the replacement
	 * literal. With {"brb" -> "be right back"}, "BRB now" becomes "be right back now". Without the
	 * UNICODE_CASE flag, case folding covers only ASCII letters. Keys are applied in the map's
	 * iteration order, so a replacement containing another key may be rewritten again.
	 */
	public static String applyReplacements(String replaceWhere, Context context) {
		String replaced = replaceWhere.toString();

		HashMap<String, String> repl = loadReplacements(context);
		if (repl.size() > 0) {
			String[] searchWords = new String[repl.size()];
			repl.keySet().toArray(searchWords);

			for (String st : searchWords) {
				replaced = replaced
						.replaceAll("(?i)" + Pattern.quote(st), Matcher.quoteReplacement(repl.get(st)));
			}
		}

		return replaced;
	}

	public static String replaceUrls(String replaceWhere) {
		String s = replaceWhere.toString();

		// Replace URLs
		if (s.contains("http://") || s.contains("https://")) {
			String[] split = s.split(" ");
			StringBuffer newString = new StringBuffer();
			for (int i = 0; i < split.length; i++) {
				if (split[i].contains("http://") || split[i].contains("https://")) {
					split[i] = "URL";
				}
				newString.append(split[i]);
				newString.append(" ");
			}

			return newString.toString();
		} else{
			return s;
		}
	}
}
