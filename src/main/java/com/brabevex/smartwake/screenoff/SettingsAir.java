package com.brabevex.smartwake.screenoff;

/**
 * Settings screen for the hand wave (air) feature.
 */
public class SettingsAir extends SettingsPocket {

	@Override
	int preferencesResource() {
		return R.xml.settings_air;
	}
}
