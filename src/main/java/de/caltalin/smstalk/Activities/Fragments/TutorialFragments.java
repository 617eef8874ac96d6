/*
 * Holds the tutorial pages as static nested Fragment classes, each inflating its own layout and
 * wiring its widgets in onCreateView. The activation, Bluetooth and finish pages report user
 * choices through small listener interfaces, and onAttach fills that listener by casting the
 * hosting activity to Tutorial, so the host must implement them. The permissions page walks
 * through two stages on a single button and reads the outcome of the usage access settings screen
 * in onActivityResult. The content provider and welcome pages only start another activity or fill
 * in texts.
 */
package de.caltalin.smstalk.Activities.Fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import de.caltalin.smstalk.Activities.EmptyFragmentActivity;
import de.caltalin.smstalk.Activities.Tutorial;
import de.caltalin.smstalk.libs.SmsTalkSettings;
import de.caltalin.smstalk.libs.util.IntentUtils;
import de.caltalin.smstalk.libs.util.PackageUtils;
import de.caltalin.smstalk.libs.util.PermissionUtils;
import de.caltalin.smstalkdemo.R;

import java.util.ArrayList;
import java.util.Arrays;

public class TutorialFragments {

    public static class ActivationFragment extends Fragment {
        /**
         * Callback for check changes; onAttach sets it before any view exists, so the check
         * listener below can call it without a null check.
         */
        ActivationListener listener;

        public ActivationFragment() {
            this.listener = null;
        }

        /**
         * Only fills an empty listener; a later onAttach still replaces whatever was set here.
         */
        public void setListener(ActivationListener listener) {
            if (this.listener == null) {
                this.listener = listener;
            }
        }

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            if (context instanceof Activity) {
                // The cast throws ClassCastException for any host Activity that is not Tutorial.
                this.listener = (Tutorial) context;
            }
        }

        @Override
        public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
            View view = layoutInflater.inflate(R.layout.tutorial_v2_fragment_activation, container, false);
            final CheckBox cb_always = (CheckBox) view.findViewById(R.id.checkBox_always);
            final CheckBox cb_car = (CheckBox) view.findViewById(R.id.checkBox_car);
            final CheckBox cb_bt = (CheckBox) view.findViewById(R.id.checkBox_bt);
            final CheckBox cb_never = (CheckBox) view.findViewById(R.id.checkBox_never);
            final CheckBox cb_hs = (CheckBox) view.findViewById(R.id.checkBox_hs);
            final CheckBox cb_nav = (CheckBox) view.findViewById(R.id.checkBox_nav);
            final TextView greyInfoBox = (TextView) view.findViewById(R.id.textView10);
            // Fixed order used both when reporting states to the listener and when searching for a
            // checked box other than "never".
            final CheckBox[] activationCheckboxes = new CheckBox[]{cb_always, cb_car, cb_bt, cb_never, cb_hs, cb_nav};
            // Set before the listener is attached below, so this default choice runs no callback
            // and reaches the listener only with the first later change.
            cb_car.setChecked(true);
            CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Unchecking skips the switch; the steps after it then decide whether "never"
                    // must be checked as a fallback.
                    if (isChecked) {
                        switch (buttonView.getId()) {
                            case R.id.checkBox_always:
                                // "Always" excludes every other choice; the silent helper clears
                                // them without running this listener again for each box.
                                ActivationFragment.setAllCheckedExcept(activationCheckboxes, false, cb_always, this);
                                cb_car.setChecked(false);
                                cb_bt.setChecked(false);
                                cb_hs.setChecked(false);
                                cb_nav.setChecked(false);
                                cb_never.setChecked(false);
                                greyInfoBox.setText(R.string.tutorial_activation_hint_start);
                                greyInfoBox.setVisibility(View.VISIBLE);
                                break;
                            case R.id.checkBox_never:
                                // "Never" also clears every other choice and is then disabled, so
                                // it cannot be unchecked directly, only left by checking another
                                // box.
                                ActivationFragment.setAllCheckedExcept(activationCheckboxes, false, cb_never, this);
                                greyInfoBox.setText(R.string.tutorial_activation_hint_start);
                                greyInfoBox.setVisibility(View.VISIBLE);
                                cb_never.setEnabled(false);
                                break;
                            default:
                                // Any specific trigger (car, Bluetooth, headset, navigation) rules
                                // out both "always" and "never", cleared silently so no nested
                                // callback runs.
                                ActivationFragment.setCheckedSilently(cb_always, false, this);
                                ActivationFragment.setCheckedSilently(cb_never, false, this);
                                // The start hint stays visible as long as the car box is checked,
                                // even when another specific box caused this call.
                                if (cb_car.isChecked()) {
                                    greyInfoBox.setText(R.string.tutorial_activation_hint_start);
                                    greyInfoBox.setVisibility(View.VISIBLE);
                                    break;
                                }
                                greyInfoBox.setVisibility(View.GONE);
                                break;
                        }
                    }
                    if (!cb_never.isChecked()) {
                        cb_never.setEnabled(true);
                    }
                    // Every change reports the state of all six boxes, not only the one that
                    // changed, so the listener always sees a full snapshot.
                    for (CheckBox cb : activationCheckboxes) {
                        listener.onCheckStateChanged(cb.getId(), cb.isChecked());
                    }
                    for (CheckBox cb : activationCheckboxes) {
                        // Example: unchecking "car" while "bt" stays checked returns here with
                        // "never" enabled; unchecking the last specific box falls through to the
                        // fallback.
                        if (cb.isChecked() && !cb.equals(cb_never)) {
                            cb_never.setEnabled(true);
                            return;
                        }
                    }
                    // nothing else is checked, so fall back to "never"
                    cb_never.setChecked(true);
                    // If this box carries this same listener, the setChecked call above has
                    // already run the "never" branch again before this line.
                    cb_never.setEnabled(false);
                    listener.onCheckStateChanged(cb_never.getId(), true);
                }
            };
            RelativeLayout rl = (RelativeLayout) view.findViewById(R.id.rl_activation);
            // Only direct CheckBox children of this layout get the listener; boxes nested deeper
            // would not react.
            for (int index = 0; index < rl.getChildCount(); index++) {
                View child = rl.getChildAt(index);
                if (child instanceof CheckBox) {
                    ((CheckBox) child).setOnCheckedChangeListener(checkListener);
                }
            }
            return view;
        }

        /**
         * Detaching the listener keeps a programmatic change from firing onCheckedChanged and
         * re-entering the handler.
         */
        private static void setCheckedSilently(CheckBox cb, boolean isChecked, CompoundButton.OnCheckedChangeListener listener) {
            cb.setOnCheckedChangeListener(null);
            cb.setChecked(isChecked);
            cb.setOnCheckedChangeListener(listener);
        }

        /**
         * Compares with equals, so the exception box keeps its state; the listener passed in is
         * put back on every other box.
         */
        private static void setAllCheckedExcept(CheckBox[] cb, boolean active, CheckBox exception, CompoundButton.OnCheckedChangeListener listener) {
            for (CheckBox item : cb) {
                if (!item.equals(exception)) {
                    setCheckedSilently(item, active, listener);
                }
            }
        }

        public interface ActivationListener {
            void onCheckStateChanged(int checkBoxId, boolean checked);
        }
    }

    public static class BluetoothFragment extends Fragment {
        /**
         * Receives whether the hint should be shown; filled by onAttach or setListener the same
         * way as on the activation page.
         */
        BluetoothListener listener;

        public BluetoothFragment() {
            this.listener = null;
        }

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            if (context instanceof Activity) {
                this.listener = (Tutorial) context;
            }
        }

        public void setListener(BluetoothListener listener) {
            if (this.listener == null) {
                this.listener = listener;
            }
        }

        @Override
        public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
            final View layout = layoutInflater.inflate(R.layout.tutorial_v2_fragment_bluetooth, container, false);
            RadioGroup rg1 = (RadioGroup) layout.findViewById(R.id.radioGroup);
            rg1.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // Only the first option enables the second group; any other choice locks it to
                    // radioButton3 and clears radioButton4.
                    boolean enabled = checkedId == R.id.radioButton;
                    RadioButton rb3 = (RadioButton) layout.findViewById(R.id.radioButton3);
                    RadioButton rb4 = (RadioButton) layout.findViewById(R.id.radioButton4);
                    rb3.setEnabled(enabled);
                    rb4.setEnabled(enabled);
                    if (!enabled) {
                        // Setting radioButton3 fires the second group's listener, which hides the
                        // hint text and tells the listener to hide it.
                        rb4.setChecked(false);
                        rb3.setChecked(true);
                    }
                }
            });
            ((RadioGroup) layout.findViewById(R.id.radioGroup2)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    TextView textView = (TextView) layout.findViewById(R.id.textView10);
                    // radioButton3 hides the hint; any other choice in this group shows it.
                    if (checkedId == R.id.radioButton3) {
                        listener.setHintVisible(false);
                        textView.setVisibility(View.GONE);
                        return;
                    }
                    textView.setVisibility(View.VISIBLE);
                    listener.setHintVisible(true);
                    final ScrollView mainScroll = (ScrollView) layout.findViewById(R.id.scrollView2);
                    // Posted so the scroll runs after the newly visible text has been laid out and
                    // the full height is known.
                    mainScroll.post(new Runnable() {
                        public void run() {
                            mainScroll.fullScroll(View.FOCUS_DOWN);
                        }
                    });
                }
            });
            return layout;
        }

        public interface BluetoothListener {
            void setHintVisible(boolean visible);
        }
    }

    public static class ContentProvidersFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
            View layout = layoutInflater.inflate(R.layout.tutorial_v2_fragment_contentproviders, container, false);
            ((Button) layout.findViewById(R.id.tutorial_contentproviderbutton)).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Uses the hosting activity as the context to launch from; the extra tells the
                    // target it was opened from this tutorial.
                    Context mContext = getActivity();
                    Intent intent = new Intent(mContext, EmptyFragmentActivity.class);
                    intent.putExtra("isTutorial_v2", true);
                    mContext.startActivity(intent);
                }
            });
            return layout;
        }
    }

    public static class WelcomeFragment extends Fragment {
        @Override
        @SuppressLint("SetTextI18n")
        public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
            View layout = layoutInflater.inflate(R.layout.tutorial_v2_fragment_welcome, container, false);
            // Joins the welcome and continue strings into one text, which is why the lint warning
            // on concatenated text is suppressed.
            Context context = container.getContext();
            ((TextView) layout.findViewById(R.id.textView5)).setText(context.getString(R.string.tut_welcome) + context.getString(R.string.tut2_continue));
            setWelcomeTexts(layout);
            return layout;
        }

        private void setWelcomeTexts(View layout) {
            // Eight greetings; each branch below removes one and adds one, so the list always
            // keeps eight entries for the tagged views.
            ArrayList<String> welcomeStrings = new ArrayList<String>(Arrays.asList(new String[]{"Welcome", "Willkommen", "Benvenuto", "Bienvenue", "Bienvenida", "Добро пожаловать", "Selamat datang", "환영합니다"}));
            String rightWelcome = getString(R.string.tutorial_header_welcome);
            // Example: if the localized header equals "Bienvenue", it moves to the front and the
            // rest keep their order; if it matches none, the last greeting is dropped to make
            // room.
            if (welcomeStrings.contains(rightWelcome)) {
                welcomeStrings.remove(rightWelcome);
            } else {
                welcomeStrings.remove(welcomeStrings.size() - 1);
            }
            welcomeStrings.add(0, rightWelcome);
            Integer welcomeNumber = Integer.valueOf(0);
            // Fills the views tagged "0" to "7" in list order, so the layout must hold a TextView
            // for each of these tags.
            while (welcomeNumber.intValue() < welcomeStrings.size()) {
                ((TextView) layout.findViewWithTag(welcomeNumber.toString())).setText(welcomeStrings.get(welcomeNumber.intValue()));
                welcomeNumber = Integer.valueOf(welcomeNumber.intValue() + 1);
            }
        }
    }

    public static class PermissionsFragment extends Fragment {
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // 3221 matches the request code used when the usage access settings are opened from
            // the button below.
            if (requestCode == 3221) {
                SmsTalkSettings.logInfo("SMS Talk TutorialFragments", "User closed the Settings apps");
                FragmentActivity myActivity = getActivity();
                CoordinatorLayout cl = (CoordinatorLayout) myActivity.findViewById(R.id.coordinator_tutorial);
                // Access granted: the button is disabled, a snackbar confirms it, and the pager
                // moves to the page at index 2.
                if(PackageUtils.hasUsageStatsPermission(myActivity)){
                    myActivity.findViewById(R.id.tutorial_permission_button).setEnabled(false);
                    Tutorial.showSnackbar(cl, R.string.tutorial_activation_hint_snack_granted);
                    ViewPager vp = (ViewPager) myActivity.findViewById(R.id.pager);
                    vp.setCurrentItem(2);
                } else {
                    Tutorial.showSnackbar(cl, R.string.tutorial_activation_hint_snack_denied);
                }

            }
        }

        @Override
        public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
            final View layout = layoutInflater.inflate(R.layout.tutorial_v2_fragment_permissions, container, false);

            final Button button = (Button) layout.findViewById(R.id.tutorial_permission_button);

            // When no runtime permission is missing, the page opens directly at the second stage
            // instead of the first.
            if (PermissionUtils.getMissingPermissions(getActivity()).size() == 0) {
                button.setText(R.string.tutorial_perm_grantpermbutton2);
                ((ViewFlipper) layout.findViewById(R.id.viewFlipper2)).showNext();

                // With usage access also granted there is nothing left to ask for, so the button
                // is disabled.
                if(PackageUtils.hasUsageStatsPermission(getActivity())){
                    button.setEnabled(false);
                }
            }

            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Button button = (Button) v;
                    FragmentActivity mActivity = getActivity();
                    CoordinatorLayout cl = (CoordinatorLayout) mActivity.findViewById(R.id.coordinator_tutorial);
                    // Looked up from this fragment's own layout, while the coordinator comes from
                    // the activity, since the snackbar is shown there.
                    ViewFlipper viewflipper = (ViewFlipper) layout.findViewById(R.id.viewFlipper2);

                    // first stage requests runtime permissions, second stage opens the usage access settings
                    if (button.getText().equals(mActivity.getString(R.string.tutorial_perm_grantpermbutton1))) {
                        SmsTalkSettings.logInfo("SMS Talk TutorialFragments", "Button Click Stage 1");
                        // Asked again on each click, so permissions granted in the meantime are no
                        // longer requested.
                        String[] SMSTalkPermissions = PermissionUtils.toPermissionStrings(PermissionUtils.getMissingPermissions(getActivity()));
                        if (SMSTalkPermissions.length > 0) {
                            // Requested through the activity, so the result with code 6546 goes to
                            // the activity's own permission callback, not to this fragment.
                            ActivityCompat.requestPermissions(PermissionsFragment.this.getActivity(), SMSTalkPermissions, 6546);
                            return;
                        }
                        // Nothing left to request: the page switches to stage two, and the changed
                        // button text selects stage two on the next click.
                        button.setText(R.string.tutorial_perm_grantpermbutton2);
                        viewflipper.showNext();
                        Tutorial.showSnackbar(cl, R.string.tutorial_activation_hint_snack_granted);
                        return;
                    }
                    SmsTalkSettings.logInfo("SMS Talk TutorialFragments", "Button Click Stage 2");
                    Toast.makeText(mActivity, mActivity.getString(R.string.tutorial_perm_toast) + " " + mActivity.getString(R.string.app_name_long), Toast.LENGTH_SHORT).show();
                    // The first intent is tried and, when no activity can handle it, the variant
                    // built with true is used instead.
                    Intent intent = PackageUtils.getUsageAccessIntent(false);
                    if(!IntentUtils.isIntentResolvable(mActivity, intent)){
                        intent = PackageUtils.getUsageAccessIntent(true);
                    }
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // Started from the fragment rather than the activity, so the result comes back
                    // to this fragment's onActivityResult.
                    PermissionsFragment.this.startActivityForResult(intent, 3221);
                }
            });
            return layout;
        }
    }

    public static class FinishFragment extends Fragment {
        /**
         * Receives the finish click; filled by onAttach or setListener like the other pages'
         * listeners.
         */
        FinishListener listener;

        public FinishFragment() {
            this.listener = null;
        }

        public void setListener(FinishListener listener) {
            if (this.listener == null) {
                this.listener = listener;
            }
        }

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            if (context instanceof Activity) {
                this.listener = (Tutorial) context;
            }
        }

        @Override
        public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
            View layout = layoutInflater.inflate(R.layout.tutorial_v2_fragment_finish, container, false);
            layout.findViewById(R.id.b_tut_finish).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Delegates the ending of the tutorial to the listener; no null check, so the
                    // fragment must have been attached to its host.
                    FinishFragment.this.listener.onFinish();
                }
            });
            return layout;
        }


        public interface FinishListener {
            void onFinish();
        }
    }
}
