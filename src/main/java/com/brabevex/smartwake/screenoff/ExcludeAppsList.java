/*
 * Builds one multi-choice row per launcher activity and keeps a parallel list of component names
 * in the same order. onCreate restores the check marks from the stored string. Each click rewrites
 * the stored value from the full set of checked rows, so the preference always mirrors the screen.
 * The preference key comes from the starting intent, so one screen can serve several exclusion
 * lists.
 */
package com.brabevex.smartwake.screenoff;

import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Lists the apps the launcher shows. The checked ones are stored under the key given as
 * Intent.EXTRA_TITLE, as flattened component names joined by "|", or "none" when none is checked.
 */
public class ExcludeAppsList extends ListActivity {

	SharedPreferences myPreference;
	String prefKey;
	/**
	 * Index i here matches list row i. Both the restore loop in onCreate and the rebuild in
	 * onListItemClick depend on that.
	 */
	final List<ComponentName> components = new ArrayList<ComponentName>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myPreference = PreferenceManager.getDefaultSharedPreferences(this);
		prefKey = getIntent().getStringExtra(Intent.EXTRA_TITLE);

		PackageManager pm = getPackageManager();
		Intent launcher = new Intent(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		List<ResolveInfo> apps = pm.queryIntentActivities(launcher, 0);
		// Sorting before either list is filled keeps labels and components aligned by index.
		Collections.sort(apps, new ResolveInfo.DisplayNameComparator(pm));
		List<String> labels = new ArrayList<String>();
		for (ResolveInfo app : apps) {
			components.add(new ComponentName(app.activityInfo.packageName, app.activityInfo.name));
			labels.add(app.loadLabel(pm).toString());
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, labels));

		ListView list = getListView();
		list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		// The pipe must be escaped because split takes a regex. The default "none" becomes a
		// single entry that matches no flattened name, since flattened names contain a "/".
		List<String> stored = Arrays.asList(myPreference.getString(prefKey, "none").split("\\|"));
		for (int i = 0; i < components.size(); i++) {
			list.setItemChecked(i, stored.contains(components.get(i).flattenToString()));
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// By the time this runs, the list already reflects the tapped row's new state. The whole
		// value is rebuilt, for example "a/a.Main|b/b.Main" when two rows are checked.
		SparseBooleanArray checked = l.getCheckedItemPositions();
		StringBuilder apps = new StringBuilder();
		for (int i = 0; i < components.size(); i++) {
			if (checked.get(i)) {
				if (apps.length() > 0) {
					apps.append("|");
				}
				apps.append(components.get(i).flattenToString());
			}
		}
		// An empty selection is stored as "none" rather than "", which matches the default read in
		// onCreate.
		myPreference.edit().putString(prefKey, apps.length() > 0 ? apps.toString() : "none").commit();
	}
}
