/*
 * Loads the preference XML that preferencesResource() returns, then wraps it in the app's layout
 * and styles the action bar and list divider. Subclasses change only the resource, so every
 * settings screen shares this onCreate and its up-navigation handling.
 */
package com.brabevex.smartwake.screenoff;

import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MenuItem;
import android.widget.ListView;

/**
 * Settings screen for the pocket lock. SettingsAir and SettingsTable are the same screen with
 * their own preferences.
 */
@SuppressWarnings("deprecation")
public class SettingsPocket extends PreferenceActivity {

	/**
	 * Read once when the class loads and used to pick the action bar styling.
	 */
	private static final int SDK_NUMBER = Build.VERSION.SDK_INT;

	/**
	 * This is called from onCreate before setContentView, so an override must not depend on views
	 * being present.
	 */
	int preferencesResource() {
		return R.xml.settings_pocket;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Up in the action bar simply closes the screen instead of navigating to a parent.
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(preferencesResource());
		setContentView(R.layout.preferences_layout);

		// Below API 21 the bar is given the app colour and its icon is hidden; on 21 and above the
		// theme's look is kept.
		if (SDK_NUMBER < 21) {
			getActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colMain_1)));
			getActionBar().setIcon(android.R.color.transparent);
		}
		getActionBar().setDisplayHomeAsUpEnabled(true);

		ListView list = getListView();
		// getListView() is checked for null before the divider is set.
		if (list != null) {
			list.setDivider(getResources().getDrawable(R.drawable.divider_pref));
		}
	}
}
