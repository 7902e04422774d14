/*
 * Robolectric tests for the SettingsHome preference screen. open() turns on the tut_3 and eula
 * flags, launches the screen, and drains the service stops recorded at startup, so later
 * assertions see only the effects of the test's own clicks. The tests cover three areas: toggling
 * the service entry "a", which flips prefRunning, starts or stops GestureDetector, and requests or
 * removes device admin; the link entries and their target pages; and the rating prompt, which is
 * keyed to the count of resumes.
 */
package com.brabevex.smartwake.screenoff;

import static com.brabevex.smartwake.screenoff.Ui.click;
import static com.brabevex.smartwake.screenoff.Ui.idle;
import static com.brabevex.smartwake.screenoff.Ui.prefs;
import static com.brabevex.smartwake.screenoff.Ui.turnOn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsHomeTest {

	/**
	 * Store page expected for both the rating prompt and the pro entries.
	 */
	static final String STORE = "market://details?id=com.brabevex.smartwake.screenoff";
	final Application app = RuntimeEnvironment.getApplication();
	final ComponentName admin = new ComponentName(app, DevAdminRec.class);

	SettingsHome open() {
		turnOn("tut_3", "eula");
		SettingsHome home = Robolectric.buildActivity(SettingsHome.class).setup().get();
		// Every queued stopped-service record is consumed, so getNextStoppedService later returns
		// only stops caused by clicks.
		while (shadowOf(app).getNextStoppedService() != null) {
		}
		return home;
	}

	@Test
	public void serviceEntrySwitchesTheServiceAndDeviceAdmin() {
		// prefLock is a locking feature, so turning the service on must also request device admin.
		turnOn("prefLock");
		SettingsHome home = open();
		// The first click turns the service on: prefRunning becomes true, GestureDetector starts,
		// the admin request is made for a result, and the summary changes.
		click(home, "a");
		assertTrue(prefs().getBoolean("prefRunning", false));
		assertEquals(GestureDetector.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		ShadowActivity.IntentForResult request = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.intent.getAction());
		assertEquals(home.getString(R.string.pref_running_on), home.findPreference("a").getSummary());

		// With the admin now active, the second click reverses everything: prefRunning becomes
		// false, the service stops, and the admin is removed.
		shadowOf(app.getSystemService(DevicePolicyManager.class)).setActiveAdmin(admin);
		click(home, "a");
		assertFalse(prefs().getBoolean("prefRunning", true));
		assertEquals(GestureDetector.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertFalse(app.getSystemService(DevicePolicyManager.class).isAdminActive(admin));
	}

	@Test
	public void serviceEntryAsksForAdminOnlyWhenALockingFeatureNeedsIt() {
		SettingsHome home = open();
		click(home, "a");
		assertNull("no locking feature on", shadowOf(home).getNextStartedActivityForResult());
		// This second click turns the service off again, so the third click turns it on with
		// prefTable and method "3" set.
		click(home, "a");
		turnOn("prefTable");
		prefs().edit().putString("prefMethod", "3").commit();
		click(home, "a");
		// Method "3" does not need device admin, so even with prefTable on, no admin request is
		// made.
		assertNull("method without device admin", shadowOf(home).getNextStartedActivityForResult());
	}

	@Test
	public void linkEntriesOpenTheirPagesAndProShowsTheFreeVersion() {
		SettingsHome home = open();
		assertEquals(home.getString(R.string.pref_info_pro), home.findPreference("e").getSummary());
		click(home, "c");
		assertEquals("https://google.com", shadowOf(home).getNextStartedActivity().getDataString());
		click(home, "e");
		assertEquals(STORE, shadowOf(home).getNextStartedActivity().getDataString());
		click(home, "f");
		assertEquals(STORE, shadowOf(home).getNextStartedActivity().getDataString());
	}

	@Test
	public void ratingPromptAppearsOnTheSixteenthResumeUntilTheStoreIsOpened() {
		turnOn("tut_3", "eula");
		ActivityController<SettingsHome> home = Robolectric.buildActivity(SettingsHome.class).setup();
		// setup() counts as the first resume, so this loop brings the count to 15 and the pause
		// and resume after it is the 16th.
		for (int resume = 2; resume <= 15; resume++) {
			home.pause().resume();
		}
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		home.pause().resume();
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(prompt.isShowing());
		// The negative button of the prompt opens the store page.
		prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(STORE, shadowOf(home.get()).getNextStartedActivity().getDataString());
		// Thirty more resumes, up to the 46th, bring no new dialog, because the latest dialog is
		// still the same instance.
		for (int resume = 17; resume <= 46; resume++) {
			home.pause().resume();
		}
		assertSame(prompt, ShadowAlertDialog.getLatestAlertDialog());
	}
}
