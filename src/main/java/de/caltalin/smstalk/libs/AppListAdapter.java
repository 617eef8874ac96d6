/*
 * Adapts a list of installed applications for a list view, showing each entry's label, package
 * name and icon loaded through the PackageManager. It keeps its own reference to the list passed
 * to the constructor and answers getCount, getItem and getView from that list, with getItem
 * returning the ApplicationInfo for a position.
 */
package de.caltalin.smstalk.libs;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.caltalin.smstalkdemo.R;

import java.util.List;

public class AppListAdapter extends ArrayAdapter {

	private Context context;

	private List<ApplicationInfo> apps = null;
	private PackageManager packageManager;

	@Override
	public Object getItem(int position) {
		return getApp(position);
	}

	public AppListAdapter(Context context, int resource, List objects) {
		super(context, resource, objects);
		this.context = context;
		this.apps = objects;
		packageManager = context.getPackageManager();
	}

	@Override
	public int getCount() {
		// A null list gives zero rows, so getView is not asked for any row.
		return ((this.apps != null) ? this.apps.size() : 0);
	}

	public ApplicationInfo getApp(int position) {
		return ((this.apps != null) ? this.apps.get(position) : null);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View view = convertView;
		if (view == null) {
			LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = vi.inflate(R.layout.apklist_item, null);
		}

		// A null entry leaves the view unchanged, which for a recycled view means it keeps the
		// previous row's texts and icon.
		ApplicationInfo data = apps.get(position);
		if (data != null) {
			TextView textName = (TextView) view.findViewById(R.id.app_name);
			TextView textPname = (TextView) view.findViewById(R.id.app_paackage);
			ImageView iconView = (ImageView) view.findViewById(R.id.app_icon);
			textName.setText(data.loadLabel(packageManager));
			textPname.setText(data.packageName);
			iconView.setImageDrawable(data.loadIcon(packageManager));
		}
		return view;

	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they change when the list order changes.
		return position;
	}

}
