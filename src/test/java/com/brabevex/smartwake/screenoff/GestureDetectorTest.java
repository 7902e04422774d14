/*
 * Runs GestureDetector against fake sensor events and checks whether the screen was locked or
 * woken. Each test sets the feature preferences and the screen state first, and only then creates
 * the service, so the service sees them at creation. The later tests change preferences or screens
 * while the service runs and check that it follows. Every test starts with DevAdminRec active
 * unless it removes it.
 */
package com.brabevex.smartwake.screenoff;

import static com.brabevex.smartwake.screenoff.Ui.addSensor;
import static com.brabevex.smartwake.screenoff.Ui.locked;
import static com.brabevex.smartwake.screenoff.Ui.prefs;
import static com.brabevex.smartwake.screenoff.Ui.sense;
import static com.brabevex.smartwake.screenoff.Ui.turnOn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Sensor;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.SeekBarPreference;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GestureDetectorTest {

	Application app;
	PowerManager power;
	Sensor proximity, accelerometer, tilt;
	GestureDetector service;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		power = app.getSystemService(PowerManager.class);
		proximity = addSensor(Sensor.TYPE_PROXIMITY);
		accelerometer = addSensor(Sensor.TYPE_ACCELEROMETER);
		tilt = addSensor(22);
		// An active admin is set in every test so that locking is allowed;
		// pocketLockNeedsDeviceAdmin removes it again.
		shadowOf(app.getSystemService(DevicePolicyManager.class))
				.setActiveAdmin(new ComponentName(app, DevAdminRec.class));
	}

	/**
	 * The preferences and the interactive state are set before create(), so the service starts
	 * with them.
	 */
	GestureDetector start(boolean screenOn, String... features) {
		turnOn(features);
		shadowOf(power).setIsInteractive(screenOn);
		service = Robolectric.buildService(GestureDetector.class).create().get();
		return service;
	}

	boolean woken() {
		return Ui.woken(service);
	}

	@Test
	public void pocketLockLocksOnlyWhenCoveredUpsideDownOrFaceDown() {
		start(true, "prefLock");
		// The phone is upright (y about 9), so covering it at 100 does not lock.
		sense(accelerometer, 0, 0f, 9f, 3f);
		sense(proximity, 100, 0f);
		assertFalse("covered while upright", locked());
		sense(proximity, 200, 5f);
		// The sensor is uncovered, turned upside down (y about -9), then covered again, and now it
		// locks.
		sense(accelerometer, 300, 0f, -9f, 1f);
		sense(proximity, 400, 0f);
		assertTrue(locked());
	}

	@Test
	public void pocketLockNeedsDeviceAdmin() {
		app.getSystemService(DevicePolicyManager.class).removeActiveAdmin(new ComponentName(app, DevAdminRec.class));
		start(true, "prefLock");
		// The phone is face down and covered, which would lock, but there is no admin.
		sense(accelerometer, 0, 0f, 0f, -9.5f);
		sense(proximity, 100, 0f);
		assertFalse(locked());
	}

	@Test
	public void handWaveWakesOnlyWhenQuick() {
		start(false, "prefAirMode", "prefAirModeWave");
		sense(proximity, 0, 0f);
		// Covered at 0 and uncovered at 1200 is 1200 apart, which is too slow. The pair at 3000
		// and 3500, 500 apart, wakes the screen.
		sense(proximity, 1200, 5f);
		assertFalse("slow wave", woken());
		sense(proximity, 3000, 0f);
		sense(proximity, 3500, 5f);
		assertTrue(woken());
	}

	@Test
	public void handWaveOverThePhoneOnATableTurnsTheScreenOff() {
		start(true, "prefAirMode", "prefAirSleep");
		// Lying flat (z 9.8) with the screen on, a cover and uncover 300 apart turns the screen
		// off.
		sense(accelerometer, 0, 0f, 0f, 9.8f);
		sense(proximity, 1000, 0f);
		sense(proximity, 1300, 5f);
		assertTrue(locked());
	}

	@Test
	public void pickUpWakesOnceRaisedAfterAMove() {
		start(false, "prefUnlock");
		sense(accelerometer, 0, 0f, 0f, 9.8f);
		// The first reading is flat. The next one is a move but not raised. The third, (0.5, 6,
		// 6), counts as raised and wakes.
		sense(accelerometer, 100, 5f, 3f, 8f);
		assertFalse("moved, not raised", woken());
		sense(accelerometer, 200, 0.5f, 6f, 6f);
		assertTrue(woken());
	}

	@Test
	public void pickUpInDirectModeWakesOnTheMove() {
		// In pickup mode "2", the same move wakes the screen without the raise.
		prefs().edit().putString("prefPickupMode", "2").commit();
		start(false, "prefUnlock");
		sense(accelerometer, 0, 0f, 0f, 9.8f);
		sense(accelerometer, 100, 5f, 3f, 8f);
		assertTrue(woken());
	}

	@Test
	public void tableLockTurnsTheScreenOffAfterTheSetTimeStill() {
		start(true, "prefTable");
		lieOnTable(5000);
		assertTrue(locked());
	}

	/** Lifts the phone, lays it down and leaves it still for just under, then just over, the time. */
	void lieOnTable(long millis) {
		sense(accelerometer, 0, 0f, 0f, 9.8f);
		sense(accelerometer, 100, 0f, 5f, 5f);
		sense(accelerometer, 200, 0f, 0f, 9.8f);
		sense(accelerometer, 300, 0f, 0f, 9.8f);
		sense(accelerometer, 400, 0f, 0f, 9.8f);
		sense(accelerometer, 400 + millis - 100, 0f, 0f, 9.8f);
		assertFalse("still for less than the set time", locked());
		sense(accelerometer, 400 + millis + 100, 0f, 0f, 9.8f);
	}

	@Test
	public void tableTimeoutChangedOnItsScreenReachesTheRunningService() {
		start(true, "prefTable");
		SettingsTable screen = Robolectric.buildActivity(SettingsTable.class).setup().get();
		((SeekBarPreference) screen.findPreference("prefTableTimeout")).setProgress(2);
		lieOnTable(2000);
		assertTrue(locked());
	}

	@Test
	public void tiltWakesTheScreen() {
		start(false, "prefTilt");
		sense(tilt, 0, 1f);
		assertTrue(woken());
	}

	@Test
	public void quietHoursAlarmsSwitchTheSensorsOffAndOn() {
		turnOn("prefQuiet");
		// Quiet hours run from 22 to 6, and exactly one alarm is expected once the service starts.
		prefs().edit().putInt("quiet_h_start", 22).putInt("quiet_h_end", 6).commit();
		GestureDetector service = start(true, "prefLock");
		ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
		assertEquals(1, alarms.getScheduledAlarms().size());

		// The first alarm removes the proximity listener, and the next one adds it back.
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		Ui.idle();
		assertFalse(shadowOf(Ui.sensorManager()).hasListener(service, proximity));
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		Ui.idle();
		assertTrue(shadowOf(Ui.sensorManager()).hasListener(service, proximity));

		// Switching prefQuiet off and on while the service runs cancels, then reschedules, its one
		// alarm.
		prefs().edit().putBoolean("prefQuiet", false).commit();
		assertTrue("quiet hours off cancel their alarms", alarms.getScheduledAlarms().isEmpty());
		prefs().edit().putBoolean("prefQuiet", true).commit();
		assertEquals("quiet hours on schedule their alarm", 1, alarms.getScheduledAlarms().size());
	}

	/** Pick-up with the face check: a move opens the front camera behind a preview surface. */
	GestureDetector moveWithFaceCheck() {
		// Camera 0 keeps the default info and camera 1 is the front one, so the face check has to
		// find index 1.
		CameraInfo front = new CameraInfo();
		front.facing = CameraInfo.CAMERA_FACING_FRONT;
		ShadowCamera.addCameraInfo(0, new CameraInfo());
		ShadowCamera.addCameraInfo(1, front);
		start(false, "prefUnlock", "prefFace");
		sense(accelerometer, 0, 0f, 0f, 9.8f);
		sense(accelerometer, 100, 5f, 3f, 8f);
		// The move adds one SurfaceView preview to the window manager.
		assertEquals(1, windowViews().size());
		ShadowSurfaceView preview = Shadow.extract(windowViews().get(0));
		// Calling surfaceCreated on each registered callback by hand stands for the surface
		// becoming ready.
		for (SurfaceHolder.Callback callback : preview.getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(preview.getFakeSurfaceHolder());
		}
		return service;
	}

	List<View> windowViews() {
		return ((ShadowWindowManagerImpl) Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE))).getViews();
	}

	@Test
	public void faceCheckRemovesItsPreviewWhenItEnds() {
		// mCamera is read through reflection before the looper advances 10 seconds; by then the
		// camera must be released and the preview gone.
		Camera camera = ReflectionHelpers.getField(moveWithFaceCheck(), "mCamera");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertTrue(shadowOf(camera).isReleased());
		assertTrue(windowViews().isEmpty());
	}

	/** The front camera is held by another app. */
	@Implements(Camera.class)
	public static class BusyCamera extends ShadowCamera {
		@Implementation
		protected static Camera open(int cameraId) {
			// Every open throws, whichever camera id is asked for.
			throw new RuntimeException("camera in use");
		}
	}

	@Test
	@Config(shadows = BusyCamera.class)
	public void busyFrontCameraEndsTheFaceCheckWithoutStoppingTheService() {
		moveWithFaceCheck();
		// The failed open must still take the preview off the window.
		assertTrue(windowViews().isEmpty());
	}

	@Test
	public void overlayLockKeepsOneOverlayWhenUsedAgain() {
		// Method "3" with a secure keyguard makes Off use the overlay; start is called with no
		// feature switched on.
		prefs().edit().putString("prefMethod", "3").commit();
		shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
		start(true);
		for (int i = 0; i < 2; i++) {
			Robolectric.buildActivity(Off.class).setup();
			Ui.idle();
			// The broadcast action is the app's package name and carries Action "closeOverlay".
			// The 500 ms idle gives the close time to run before the next round.
			app.sendBroadcast(new Intent("com.brabevex.smartwake.screenoff").putExtra("Action", "closeOverlay"));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		}
		// After two rounds, exactly one ImageView overlay may remain.
		assertEquals(1, windowViews().stream().filter(view -> view instanceof ImageView).count());
	}

	@Test
	public void statusNotificationFollowsItsPreference() {
		GestureDetector service = start(true, "prefNotifStat");
		// With prefNotifStat on, the service runs in the foreground, and clearing the preference
		// stops that.
		assertNotNull(shadowOf(service).getLastForegroundNotification());
		prefs().edit().putBoolean("prefNotifStat", false).commit();
		assertTrue(shadowOf(service).isForegroundStopped());
	}
}
