/*
 * Robolectric tests for the feature settings screens, namely pick-up, notification, tilt and
 * general, and for the pocket, air and table screens that open from the cards in FeaturesActivity.
 * The helpers open a screen, check that a pro entry is disabled and shows the pro icon, set a list
 * value without its dialog, and confirm a time in the latest time picker. Each test checks entry
 * summaries, which entries are enabled, the activities or broadcasts a click starts, and the
 * preferences or alarms it stores. The quiet-hours test needs the GestureDetector service to be
 * created before the screen, and it expects two pickers in a row, one for the start time and then
 * one for the end time.
 */
package com.brabevex.smartwake.screenoff;

import static com.brabevex.smartwake.screenoff.Ui.click;
import static com.brabevex.smartwake.screenoff.Ui.idle;
import static com.brabevex.smartwake.screenoff.Ui.prefs;
import static com.brabevex.smartwake.screenoff.Ui.tap;
import static com.brabevex.smartwake.screenoff.Ui.turnOn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

	final Application app = RuntimeEnvironment.getApplication();

	static <T extends PreferenceActivity> T open(Class<T> screen) {
		// setup() takes the screen through create, start and resume, so its preferences are bound
		// before any lookup.
		return Robolectric.buildActivity(screen).setup().get();
	}

	/** The free version shows a pro entry disabled, with the pro icon. */
	static void assertPro(PreferenceActivity screen, String key) {
		Preference entry = screen.findPreference(key);
		assertFalse(key, entry.isEnabled());
		// Compares the resource id the icon was created from, not the pixels of the image.
		assertEquals(key, R.drawable.pro_item_bl, shadowOf(entry.getIcon()).getCreatedFromResId());
	}

	/** What choosing a value in a list entry's dialog does. */
	static void pickFromList(PreferenceActivity screen, String key, String value) {
		((ListPreference) screen.findPreference(key)).setValue(value);
		// setValue skips the dialog, and idle() then runs whatever the screen posts in response,
		// before the test asserts.
		idle();
	}

	@Test
	public void pickUpScreenShowsItsEntries() {
		SettingsPick pick = open(SettingsPick.class);
		assertPro(pick, "prefVibratePick");
		assertPro(pick, "prefOffOnUsb");
		// The test device has no face camera, so prefFace stays disabled.
		assertFalse("no face camera", pick.findPreference("prefFace").isEnabled());
		// Summaries shown for the default values.
		assertEquals("Wake once raised after a move", pick.findPreference("prefPickupMode").getSummary());
		assertEquals("1 hour", pick.findPreference("prefTimeout").getSummary());
		click(pick, "prefEnergy");
		assertEquals(SettingsGeneral.class.getName(),
				shadowOf(pick).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void notificationScreenEnablesTheTimeoutOnlyOutsideModeOne() {
		SettingsNotif notif = open(SettingsNotif.class);
		assertPro(notif, "prefBlacklist");
		assertPro(notif, "prefNotifMode");
		// In the default mode, "1", the timeout entry is disabled, and picking mode "2" enables
		// it.
		assertFalse(notif.findPreference("prefNotifTimeout").isEnabled());
		pickFromList(notif, "prefNotifMode", "2");
		assertTrue(notif.findPreference("prefNotifTimeout").isEnabled());
		assertEquals("Wake by pick-up for a while", notif.findPreference("prefNotifMode").getSummary());
		pickFromList(notif, "prefNotifMode", "1");
		assertFalse(notif.findPreference("prefNotifTimeout").isEnabled());
	}

	@Test
	public void tiltScreenAsksForOverlayAccessForTheOverlayMethod() {
		SettingsTilt tilt = open(SettingsTilt.class);
		assertPro(tilt, "prefVibrateTiltWake");
		assertEquals("Device admin", tilt.findPreference("prefMethod").getSummary());
		// Picking method "3" changes the summary and asks for overlay access for a result.
		pickFromList(tilt, "prefMethod", "3");
		assertEquals("Screen timeout and overlay", tilt.findPreference("prefMethod").getSummary());
		assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
				shadowOf(tilt).getNextStartedActivityForResult().intent.getAction());
	}

	@Test
	public void generalScreenShortcutBroadcastsTheInstallIntentThatStartsOff() {
		SettingsGeneral general = open(SettingsGeneral.class);
		assertPro(general, "prefQuiet");
		assertPro(general, "prefManualSleep");
		click(general, "prefShortcut");
		// The last broadcast sent is the launcher's shortcut install.
		Intent install = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", install.getAction());
		Intent shortcut = install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals(Off.class.getName(), shortcut.getComponent().getClassName());
	}

	/**
	 * Takes the latest dialog as a time picker, sets the time, and presses OK; idle() lets the
	 * next picker or the result appear before the next call.
	 */
	static void pickTime(int hour, int minute) {
		TimePickerDialog picker = (TimePickerDialog) ShadowAlertDialog.getLatestAlertDialog();
		picker.updateTime(hour, minute);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void quietHoursPickedOnTheGeneralScreenSetTheServiceAlarm() {
		Robolectric.buildService(GestureDetector.class).create();
		SettingsGeneral general = open(SettingsGeneral.class);
		// Turning on prefQuiet in the preferences makes the screen open the start-time picker once
		// the looper idles.
		turnOn("prefQuiet");
		idle();
		// 22:30 is the start and 06:00 the end, and the summary must end with "22:30 - 06:00"
		// while exactly one alarm is scheduled.
		pickTime(22, 30);
		pickTime(6, 0);
		assertTrue(prefs().getBoolean("prefQuietWakedate", false));
		assertTrue(general.findPreference("prefQuiet").getSummary().toString().endsWith("22:30 - 06:00"));
		assertEquals(1, shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().size());
	}

	@Test
	public void pocketAirAndTableScreensOpenFromTheirCardsAndStoreChanges() {
		// Method "3" is stored before FeaturesActivity launches.
		prefs().edit().putString("prefMethod", "3").commit();
		FeaturesActivity features = Robolectric.buildActivity(FeaturesActivity.class).setup().get();
		// Each row pairs a card's switch with the card itself; keys[i] is the preference tested on
		// the screen that card i opens.
		int[][] cards = { { R.id.switch2, R.id.card_view2 }, { R.id.switch3, R.id.card_view3 }, { R.id.switch7, R.id.card_view7 } };
		String[] keys = { "prefVibratePocket", "prefAirSleep", "prefTableMovie" };
		for (int i = 0; i < cards.length; i++) {
			// Each card's switch is clicked before the card is tapped.
			features.findViewById(cards[i][0]).performClick();
			tap(features.findViewById(cards[i][1]));
			Intent opened = shadowOf(features).getNextStartedActivity();
			// The screen is built with the started intent itself, so any extras it carries reach
			// the screen.
			PreferenceActivity screen = (PreferenceActivity) Robolectric
					.buildActivity(classOf(opened), opened).setup().get();
			click(screen, keys[i]);
			assertTrue(keys[i], prefs().getBoolean(keys[i], false));
			// The home button must finish the screen.
			shadowOf(screen).clickMenuItem(android.R.id.home);
			assertTrue(screen.isFinishing());
		}
	}

	@SuppressWarnings("unchecked")
	static Class<? extends PreferenceActivity> classOf(Intent intent) {
		try {
			// The cast is unchecked; a class that is not a PreferenceActivity only fails later, at
			// the cast in the caller.
			return (Class<? extends PreferenceActivity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			// A missing class fails the test with the lookup error as its cause.
			throw new AssertionError(e);
		}
	}
}
