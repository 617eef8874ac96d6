/*
 * Runs a six-page setup wizard in a ViewPager: welcome, permissions, activation, bluetooth, apps
 * and finish. The activity tracks the permission state, sends the user back to the permissions
 * page while required permissions are missing, and updates that state after each permission
 * request. Checkbox states and the bluetooth hint flag come in through listener callbacks from the
 * fragments, which the adapter wires to this activity. saveAndFinish writes those values to
 * PreferenceStore group 0 and closes the wizard; it is reached through onFinish or by pressing
 * back on the last page.
 */
package de.caltalin.smstalk.Activities;

import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ViewFlipper;

import de.caltalin.smstalk.Activities.Fragments.TutorialFragments.ActivationFragment;
import de.caltalin.smstalk.Activities.Fragments.TutorialFragments.BluetoothFragment;
import de.caltalin.smstalk.Activities.Fragments.TutorialFragments.ContentProvidersFragment;
import de.caltalin.smstalk.Activities.Fragments.TutorialFragments.FinishFragment;
import de.caltalin.smstalk.Activities.Fragments.TutorialFragments.PermissionsFragment;
import de.caltalin.smstalk.Activities.Fragments.TutorialFragments.WelcomeFragment;
import de.caltalin.smstalk.libs.PreferenceStore;
import de.caltalin.smstalk.libs.SmsTalkSettings;
import de.caltalin.smstalk.libs.util.PackageUtils;
import de.caltalin.smstalk.libs.util.PermissionUtils;
import de.caltalin.smstalkdemo.R;

import java.util.ArrayList;

public class Tutorial extends AppCompatActivity implements
		ActivationFragment.ActivationListener, BluetoothFragment.BluetoothListener,
		FinishFragment.FinishListener {
	private boolean bluetoothEnabled = false;

	private boolean alwaysChecked = false;
	/**
	 * Only the car option starts checked; these defaults are what saveAndFinish stores for
	 * checkboxes the user never touches.
	 */
	private boolean carChecked = true;
	private boolean bluetoothChecked = false;
	private boolean headsetChecked = false;
	private boolean navChecked = false;
	private boolean neverChecked = false;

	TutorialPagerAdapter pagerAdapter;

	ViewPager pager = null;

	boolean allGranted = false;
	boolean permissionsGranted = false;
	/**
	 * Missing permissions, handed to the permissions page as its arguments.
	 */
	ArrayList<PermissionUtils.Permission> permissions;

	@Override
	public void onBackPressed() {
		// pager is only set in onCreate; until then back is ignored.
		if (pager == null)
			return;

		int i = pager.getCurrentItem();
		// On page 0 back does nothing, so the wizard cannot be left from the first page; on the
		// last page (5) it saves and closes; elsewhere it goes one page back.
		if (i != 0) {
			if (i == 5) {
				saveAndFinish();
				finish();
				return;
			}

			pager.setCurrentItem(i - 1);
		}
	}

	public static void showSnackbar(CoordinatorLayout layout, int text) {
		SmsTalkSettings.logInfo("SMS Talk Tutorial v2", "Showing Snackbar Hint");

		Snackbar snackbar = Snackbar.make(layout, text, Snackbar.LENGTH_SHORT);

		TextView tv = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
		tv.setGravity(Gravity.CENTER_HORIZONTAL);

		snackbar.show();
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		SmsTalkSettings.logInfo("SMS Talk Tutorial v2", "Creating");

        setContentView(R.layout.tutorial_v2_layout);

		pagerAdapter = new TutorialPagerAdapter(getSupportFragmentManager());

		permissions = PermissionUtils.getMissingPermissions(this);
		// When nothing is missing, both flags are set to true without querying again.
		if (permissions.size() > 0) {
			permissionsGranted = PermissionUtils.hasRequiredPermissions(this);
			allGranted = permissionsGranted && PermissionUtils.hasOptionalPermissions(this);
		} else {
			allGranted = true;
			permissionsGranted = true;
		}

		pager = (ViewPager) findViewById(R.id.pager);
		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				SmsTalkSettings.logInfo("SMS Talk Tutorial v2", "Selecting page "+position);

				// User cannot proceed without the required permissions
				if (position == 2 && !allGranted && !permissionsGranted) {
					SmsTalkSettings.logInfo("SMS Talk Tutorial v2", "Not all permissions granted yet!");

					pager.setCurrentItem(1);
				}

				// Hint about activating notifications
				if (position == 1 && allGranted && PackageUtils.hasUsageStatsPermission(Tutorial.this)) {
					showSnackbar(
							(CoordinatorLayout) findViewById(R.id.coordinator_tutorial),
							R.string.tutorial_activation_hint_snack_all_granted);
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});
		pager.setAdapter(pagerAdapter);
    }

	public void refreshPermissions() {
		SmsTalkSettings.logInfo("SMS Talk Tutorial v2", "Cheking permissions");

		// Required permissions are checked first; optional ones only matter when the required ones
		// are held.
		permissionsGranted = PermissionUtils.hasRequiredPermissions(this);
		allGranted = permissionsGranted && PermissionUtils.hasOptionalPermissions(this);

		permissions = PermissionUtils.getMissingPermissions(this);
	}

	@Override
	public void onCheckStateChanged(int id, boolean state) {
		switch (id) {
			case R.id.checkBox_always: alwaysChecked = state; break;
			case R.id.checkBox_bt: bluetoothChecked = state; break;
			case R.id.checkBox_car: carChecked = state; break;
			case R.id.checkBox_hs: headsetChecked = state; break;
			case R.id.checkBox_nav: navChecked = state; break;
			case R.id.checkBox_never: neverChecked = state; break;
		}
	}

	@Override
	public void setHintVisible(boolean isVisibleRightNow) {
		// Saved under key 20 by saveAndFinish.
		bluetoothEnabled = isVisibleRightNow;
	}

	@Override
	public void onFinish() {
		saveAndFinish();
	}

	/**
	 * @param resource Resource to load string from
	 * @return The string in uppercase
	 */
	private String getUpperCaseString(int resource) {
		return (getString(resource)).toUpperCase();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		SmsTalkSettings.logInfo("SMS Talk Tutorial v2", "Received the Permission Result");

		// Flags are refreshed before the views are updated, so the branch below sees the result of
		// this request.
		refreshPermissions();

		CoordinatorLayout cv = (CoordinatorLayout) findViewById(R.id.coordinator_tutorial);
		ViewFlipper vf = (ViewFlipper) findViewById(R.id.viewFlipper2);

		Button permissionButton = (Button) findViewById(R.id.tutorial_permission_button);

		// When granted, the button text changes and the flipper moves to its next view. Only if
		// usage-stats access is held as well is the button disabled and the pager moved to page 2.
		if (permissionsGranted) {
			SmsTalkSettings.logInfo("SMS Talk Tutorial v2", "All set");

			permissionButton.setText(R.string.tutorial_perm_grantpermbutton2);
			vf.showNext();

			showSnackbar(cv, R.string.tutorial_activation_hint_snack_granted);

			if (PackageUtils.hasUsageStatsPermission(this)) {
				permissionButton.setEnabled(false);
				pager.setCurrentItem(2);
			}
		} else {
			SmsTalkSettings.logInfo("SMS Talk Tutorial v2", "Still missing");
			showSnackbar(cv, R.string.tutorial_activation_hint_snack_denied);
		}
	}

	private void saveAndFinish() {
		PreferenceStore store = new PreferenceStore(this, 0);

		// Each option goes to its own key in group 0; key 63 is always written false.
		store.put(20, bluetoothEnabled);
		store.put(33, alwaysChecked);
		store.put(34, carChecked);
		store.put(35, bluetoothChecked);
		store.put(36, headsetChecked);
		store.put(82, navChecked);
		store.put(37, neverChecked);
		store.put(63, false);

		finish();
	}

	/**
	 * Adapter to manage the tutorial fragments
	 */
	public class TutorialPagerAdapter extends FragmentPagerAdapter {

		/**
		 * Each page is created once with the adapter and the same instance is returned on every
		 * getItem call.
		 */
		private final WelcomeFragment welcomeFragment = new WelcomeFragment();
		private final PermissionsFragment permissionsFragment = new PermissionsFragment();
		private final ActivationFragment activationFragment = new ActivationFragment();
		private final BluetoothFragment bluetoothFragment = new BluetoothFragment();
		private final ContentProvidersFragment appsFragment = new ContentProvidersFragment();
		private final FinishFragment finishFragment = new FinishFragment();

		public TutorialPagerAdapter(FragmentManager fm) {
			super(fm);

			// Only these three pages report back to the activity, through the listener interfaces
			// it implements.
			activationFragment.setListener(Tutorial.this);
			bluetoothFragment.setListener(Tutorial.this);
			finishFragment.setListener(Tutorial.this);
		}

		@Override
		public Fragment getItem(int position) {
			Fragment retFrag;

			switch (position) {
				// Placed before case 0, so any position outside 0 to 5 gives the welcome page.
				default:
				case 0: retFrag = welcomeFragment; break;
				case 1:
					retFrag = permissionsFragment;

					Bundle b = new Bundle();
					// The page reads the missing permissions from its arguments under the key
					// "nope", converted from the list built in onCreate or refreshPermissions.
					final String[] permissionStrings = PermissionUtils.toPermissionStrings(permissions);
					b.putStringArray("nope", permissionStrings);
					retFrag.setArguments(b);

					break;
				case 2: retFrag = activationFragment; break;
				case 3: retFrag = bluetoothFragment; break;
				case 4: retFrag = appsFragment; break;
				case 5: retFrag = finishFragment; break;
			}

			return retFrag;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			switch (position) {
				case 0: return getUpperCaseString(R.string.tutorial_header_welcome);
				case 1: return getUpperCaseString(R.string.tutorial_header_permissions);
				case 2: return getUpperCaseString(R.string.cat_activation);
				// Two titles are fixed text rather than string resources.
				case 3: return "BLUETOOTH";
				case 4: return "APPS";
				case 5: return getUpperCaseString(R.string.tutorial_header_finish);
				// Not reached for valid positions, since getCount is 6.
				default: return "NIL";
			}
		}

		@Override
		public int getCount() {
			// Must equal the number of cases handled in getItem(int).
			return 6;
		}
	}
}
