/*
 * Drives the real FeaturesActivity through clicks on its switches and cards. It checks the results
 * through stored preferences, the activities it starts, and the dialogs it shows. The helpers
 * click and then idle the main looper, so preference writes and started intents are visible to the
 * next assertion.
 */
package com.brabevex.smartwake.screenoff;

import static com.brabevex.smartwake.screenoff.Ui.prefs;
import static com.brabevex.smartwake.screenoff.Ui.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContextImpl;

@RunWith(RobolectricTestRunner.class)
public class FeaturesActivityTest {

	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * JUnit builds a new instance per test method, so every test starts from a freshly set-up
	 * activity.
	 */
	final FeaturesActivity features = Robolectric.buildActivity(FeaturesActivity.class).setup().get();

	/**
	 * Idling after the click lets any posted work finish before the caller reads preferences or
	 * switch state.
	 */
	Switch toggle(int id) {
		Switch feature = features.findViewById(id);
		feature.performClick();
		Ui.idle();
		return feature;
	}

	/**
	 * A key that was never written reads as false.
	 */
	boolean on(String key) {
		return prefs().getBoolean(key, false);
	}

	/**
	 * Each call takes the next recorded start off the queue, so a second call without a new start
	 * returns null.
	 */
	String nextScreen() {
		Intent next = shadowOf(features).getNextStartedActivity();
		return next == null ? null : next.getComponent().getClassName();
	}

	@Test
	public void switchesStoreTheirFeatureAndPickUpExcludesTilt() {
		// Switch 1 sets prefUnlock and switch 6 sets prefTilt. Turning either one on clears the
		// other's preference and unchecks the other's switch.
		Switch pickUp = toggle(R.id.switch1);
		assertTrue(on("prefUnlock"));
		assertFalse(on("prefAirModePocket"));
		Switch tilt = toggle(R.id.switch6);
		assertTrue(on("prefTilt"));
		assertFalse(on("prefUnlock"));
		assertFalse(pickUp.isChecked());
		// Tilt also turns prefAirModePocket on, whereas pick-up alone left it off.
		assertTrue(on("prefAirModePocket"));
		toggle(R.id.switch1);
		assertFalse(on("prefTilt"));
		assertFalse(tilt.isChecked());
		toggle(R.id.switch3);
		assertTrue(on("prefAirMode"));
	}

	@Test
	public void cardOpensItsSettingsOnlyWhileItsSwitchIsOn() {
		// Method "3" is set before any tap so the activity reads it when the cards are tapped.
		prefs().edit().putString("prefMethod", "3").commit();
		tap(features.findViewById(R.id.card_view7));
		// With switch 7 off, the card starts nothing.
		assertNull(nextScreen());
		toggle(R.id.switch7);
		tap(features.findViewById(R.id.card_view7));
		assertEquals(SettingsTable.class.getName(), nextScreen());
		toggle(R.id.switch7);
		tap(features.findViewById(R.id.card_view7));
		assertNull(nextScreen());
		tap(features.findViewById(R.id.card_view4));
		// Card 4 opens its screen without any switch being on.
		assertEquals(SettingsGeneral.class.getName(), nextScreen());
	}

	@Test
	public void notificationSwitchOpensNotificationAccessWhenTurnedOn() {
		toggle(R.id.switch5);
		assertTrue(on("prefNotif"));
		ShadowActivity.IntentForResult access = shadowOf(features).getNextStartedActivityForResult();
		assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", access.intent.getAction());
		toggle(R.id.switch5);
		// Turning the switch off starts nothing new.
		assertNull(shadowOf(features).getNextStartedActivityForResult());
	}

	@Test
	public void lockAndTableSwitchesAskForDeviceAdminOnlyWhenNeeded() {
		toggle(R.id.switch2);
		assertTrue(on("prefLock"));
		assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN,
				shadowOf(features).getNextStartedActivityForResult().intent.getAction());
		shadowOf(app.getSystemService(DevicePolicyManager.class)).setActiveAdmin(new ComponentName(app, DevAdminRec.class));
		toggle(R.id.switch7);
		assertTrue(on("prefTable"));
		// Once the admin is active, enabling the table lock starts no admin request.
		assertNull("admin already active", shadowOf(features).getNextStartedActivityForResult());
	}

	@Test
	public void firstLaunchOnASecurePhoneWithoutFingerprintServiceSkipsTheFingerprintPrompt() {
		prefs().edit().putBoolean("finger_2", false).commit();
		shadowOf(app.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
		// The fingerprint service is removed from the application's base context here and, below,
		// from the new activity's base context before setup.
		ShadowContextImpl appContext = Shadow.extract(app.getBaseContext());
		appContext.removeSystemService(Context.FINGERPRINT_SERVICE);
		assertFalse(Helper.hasFingerprint(app));

		ActivityController<FeaturesActivity> launch = Robolectric.buildActivity(FeaturesActivity.class);
		ShadowContextImpl context = Shadow.extract(launch.get().getBaseContext());
		context.removeSystemService(Context.FINGERPRINT_SERVICE);
		launch.setup();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// The dialog is skipped, yet finger_2 is still set to true.
		assertTrue(on("finger_2"));
	}
}
