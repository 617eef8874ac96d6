/*
 * Lets the user pick an installed app that has a launcher entry, and hands its package name and
 * label back to the caller as the activity result. onCreate starts LoadAppsTask, which first shows
 * a progress dialog. On a background thread it then loads the installed apps, keeps the launchable
 * ones, sorts them by label and builds the adapter. Back on the UI thread it sets the adapter and
 * dismisses the dialog. appList is written by the background step and read by onListItemClick, so
 * a tap can only come after the list has been set.
 */
package de.caltalin.smstalk.Activities;

import android.app.Activity;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import de.caltalin.smstalk.libs.AppListAdapter;
import de.caltalin.smstalkdemo.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class InstalledAppsLister extends ListActivity {

    /**
     * Set in onCreate before the task starts, because the background work and every label lookup
     * use it.
     */
    private PackageManager packageManager = null;
    private List<ApplicationInfo> appList = null;
    private AppListAdapter appAdapter = null;

    @Override
    public void onCreate(Bundle icicle) {

        super.onCreate(icicle);
        setContentView(R.layout.applister);
        ((TextView) this.findViewById(R.id.textview_header)).setText(R.string.appch_select);
        packageManager = getPackageManager();
        (new LoadAppsTask()).execute();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {

        super.onListItemClick(l, v, position, id);
        // The position maps straight into appList because the adapter was built on the same sorted
        // list.
        ApplicationInfo app = appList.get(position);
        // The launching intent is reused as the result, so the two extras go back to the caller
        // along with whatever that intent already carried.
        Intent closeIntent = getIntent();
        
        closeIntent.putExtra("packagename", app.packageName);
        // The label is stored as a String, which VCBridge reads with getStringExtra. Callers check
        // for both extras with isAppSelectionResult.
        closeIntent.putExtra("appname", app.loadLabel(packageManager).toString());
        
        // We're good. Return result.
        setResult(Activity.RESULT_OK, closeIntent);
        finish();
    }

    /**
     * For the caller's result handler. It returns true only for RESULT_OK when both extras are
     * present, and the resultCode test comes first.
     */
    public static boolean isAppSelectionResult(Intent data, int resultCode) {

        return resultCode == Activity.RESULT_OK && data.hasExtra("appname") && data.hasExtra("packagename");
    }

    private List<ApplicationInfo> filterLaunchableApps(List<ApplicationInfo> installedApps) {

        List<ApplicationInfo> filteredList = new ArrayList<ApplicationInfo>();

        for (ApplicationInfo appInfo : installedApps) {

            try {

                // A null launch intent means the package has no launcher entry, so that package is
                // left out.
                if (packageManager.getLaunchIntentForPackage(appInfo.packageName) != null) {

                    filteredList.add(appInfo);
                }
            } catch (Exception e) {

                // A failing lookup drops only that package, and the loop goes on with the rest.
                e.printStackTrace();
            }
        }

        return filteredList;
    }

    private class LoadAppsTask extends AsyncTask<Void, Void, Void> {

        private ProgressDialog progressDialog = null;

        @Override
        protected Void doInBackground(Void... params) {

            appList = filterLaunchableApps(packageManager.getInstalledApplications(PackageManager.GET_META_DATA));
            Collections.sort(appList, new Comparator<ApplicationInfo>() {

                @Override
                public int compare(ApplicationInfo o1, ApplicationInfo o2) {

                    return compareLabels(o1, o2);
                }

                private int compareLabels(ApplicationInfo o1, ApplicationInfo o2) {

                    // String.compareTo orders by character code, so uppercase sorts before
                    // lowercase. For example, "Zoo" comes before "apple".
                    String text = (o1.loadLabel(packageManager)).toString();
                    return text.compareTo((o2.loadLabel(packageManager)).toString());
                }
            });

            // Built off the UI thread but attached to the list only in onPostExecute.
            appAdapter = new AppListAdapter(InstalledAppsLister.this, R.layout.apklist_item, appList);
            return null;
        }

        @Override
        protected void onCancelled() {

            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Void result) {

            // After a rotation this task belongs to the destroyed screen; the new one loads its own.
            if (isChangingConfigurations())
                return;
            setListAdapter(appAdapter);
            progressDialog.dismiss();
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {

            // Shown on the UI thread before doInBackground starts, and dismissed in onPostExecute
            // once the adapter is set.
            progressDialog = ProgressDialog.show(InstalledAppsLister.this, null, getText(R.string.appch_loading));
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Void... values) {

            super.onProgressUpdate(values);
        }
    }
}
