/*
 * A preference that can act as a view's long-click listener and passes its title text to a
 * callback when long clicks are enabled.
 */
package de.caltalin.smstalk.libs.wrappers;

import android.content.Context;
import android.preference.Preference;
import android.view.View;

public class LongClickPreference extends Preference implements View.OnLongClickListener {

	public interface TitleCallback {
		public void onTitleLongClicked(final String titleText);
	}

	private final TitleCallback callback;
	private final boolean longClickEnabled;

	public LongClickPreference(final Context context, final boolean longClickEnabled,
			final TitleCallback callback) {
		super(context);
		this.longClickEnabled = longClickEnabled;
		this.callback = callback;
	}

	/**
	 * Returning true consumes the long click. When long clicks are disabled, false lets the view
	 * handle it normally.
	 */
	@Override
	public boolean onLongClick(final View v) {
		if (this.longClickEnabled) {
			this.callback.onTitleLongClicked(this.getTitle().toString());
			return true;
		}
		return false;
	}
}
