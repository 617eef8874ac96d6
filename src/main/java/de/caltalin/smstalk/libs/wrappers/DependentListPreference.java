/*
 * A list preference whose dependents are enabled only while its value equals a configured value,
 * or, when inverted, only while it differs. An actual value change notifies the dependents so they
 * re-evaluate.
 */
package de.caltalin.smstalk.libs.wrappers;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.ListPreference;
import android.text.TextUtils;
import android.util.AttributeSet;

import de.caltalin.smstalkdemo.R;

public class DependentListPreference extends ListPreference {

	private String dependentValue = "";
	private boolean inverted = false;

	public DependentListPreference(final Context context) {
		this(context, null);
	}

	public DependentListPreference(final Context context, final AttributeSet attrs) {
		super(context, attrs);

		// read the value the dependency is bound to and whether it is inverted
		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs,
					R.styleable.DependentListPreference);
			// A missing attribute gives null here, and TextUtils.equals then matches only a null
			// value.
			dependentValue = a.getString(0);
			inverted = a.getBoolean(1, false);
			a.recycle();
		}
	}

	@Override
	public void setValue(final String value) {
		String oldVal = this.getValue();
		super.setValue(value);

		// Setting the same value again sends no notification.
		if (!value.equals(oldVal)) {
			this.notifyDependencyChange(shouldDisableDependents());
		}
	}

	/**
	 * Example: with dependentValue "sms" and value "sms", dependent is false, so dependents stay
	 * enabled unless the parent disables them. With inverted set, the same value disables them.
	 */
	@Override
	public boolean shouldDisableDependents() {
		boolean parent = super.shouldDisableDependents();
		boolean dependent = !TextUtils.equals(this.getValue(), dependentValue);
		if (inverted) {
			dependent = !dependent;
		}

		return parent || dependent;
	}
}
