/*
 * Drives HomeActivity's tiles and checks the service start and stop, the device admin state, the
 * status text and the permission requests that follow one another. The eula flag is set first so
 * the terms dialog does not get in the way.
 */
package com.brabevex.smartwake.screenoff;

import static com.brabevex.smartwake.screenoff.Ui.prefs;
import static com.brabevex.smartwake.screenoff.Ui.tap;
import static com.brabevex.smartwake.screenoff.Ui.turnOn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.provider.Settings;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

	@Test
	public void tileOneSwitchesTheServiceAndTileTwoOpensPickUpSettings() {
		Application app = RuntimeEnvironment.getApplication();
		ComponentName admin = new ComponentName(app, DevAdminRec.class);
		turnOn("eula");
		// Overlay permission is already granted here, so the only request expected from tile 1 is
		// for device admin.
		ShadowSettings.setCanDrawOverlays(true);
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		TextView state = home.findViewById(R.id.text1);
		// Drains any stops recorded during setup, so the later getNextStoppedService sees only the
		// one from the second tap.
		while (shadowOf(app).getNextStoppedService() != null) {
		}

		tap(home.findViewById(R.id.r1));
		assertTrue(prefs().getBoolean("prefRunning", false));
		assertEquals(GestureDetector.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		// No admin is active yet, so starting also asks for it.
		assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN,
				shadowOf(home).getNextStartedActivityForResult().intent.getAction());
		assertEquals(home.getString(R.string.pref_running_on), state.getText().toString());

		shadowOf(app.getSystemService(DevicePolicyManager.class)).setActiveAdmin(admin);
		tap(home.findViewById(R.id.r1));
		assertFalse(prefs().getBoolean("prefRunning", true));
		assertEquals(GestureDetector.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		// Switching off also gives up the device admin that was set just before.
		assertFalse(app.getSystemService(DevicePolicyManager.class).isAdminActive(admin));
		assertEquals(home.getString(R.string.pref_running_off), state.getText().toString());

		tap(home.findViewById(R.id.r2));
		assertEquals(SettingsPick.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void adminGrantedWithUsageAccessAlreadyThereAsksForTheOverlayNext() {
		Application app = RuntimeEnvironment.getApplication();
		long now = System.currentTimeMillis();
		// Adds one daily usage record for the last 600000 ms; the test name treats this as usage
		// access already in place.
		shadowOf(app.getSystemService(UsageStatsManager.class)).addUsageStats(UsageStatsManager.INTERVAL_DAILY,
				UsageStatsBuilder.newBuilder().setPackageName("any").setFirstTimeStamp(now - 600000).setLastTimeStamp(now).build());
		turnOn("eula");
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		tap(home.findViewById(R.id.r1));
		ShadowActivity.IntentForResult admin = shadowOf(home).getNextStartedActivityForResult();
		// Once admin is granted with RESULT_OK, the next request expected is for the overlay
		// permission.
		shadowOf(home).receiveResult(admin.intent, Activity.RESULT_OK, null);
		assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
				shadowOf(home).getNextStartedActivityForResult().intent.getAction());
	}
}
