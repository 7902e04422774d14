package com.brabevex.smartwake.screenoff;

/**
 * Settings screen for the table lock.
 */
public class SettingsTable extends SettingsPocket {

	@Override
	int preferencesResource() {
		return R.xml.settings_table;
	}
}
