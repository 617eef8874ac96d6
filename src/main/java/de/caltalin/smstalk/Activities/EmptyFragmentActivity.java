package de.caltalin.smstalk.Activities;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

import de.caltalin.smstalk.Activities.Fragments.PrefFragActivation;
import de.caltalin.smstalk.Activities.Fragments.PrefFragSpeechOutput;

/**
 * Hosts one preference fragment: PrefFragSpeechOutput when started with the "show_tts" extra,
 * otherwise PrefFragActivation. The fragment reads the starting intent through
 * getActivity().getIntent() and handles the Up button itself.
 */
public class EmptyFragmentActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar ab = getSupportActionBar();
		if (ab != null)
			ab.setDisplayHomeAsUpEnabled(true);

		// After a restart the fragment manager restores the fragment itself.
		if (savedInstanceState == null) {
			Fragment fragment;
			if (getIntent().getBooleanExtra("show_tts", false))
				fragment = new PrefFragSpeechOutput();
			else
				fragment = new PrefFragActivation();
			getFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
		}
	}
}
