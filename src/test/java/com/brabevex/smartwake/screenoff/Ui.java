/*
 * Helpers that act as a user or as the device for the tests. They drain the main looper, read and
 * set the default shared preferences, tap views, click preference entries by key, and read the
 * wake lock and keyguard state. They also register fake sensors and feed readings to them through
 * Robolectric's shadow SensorManager.
 */
package com.brabevex.smartwake.screenoff;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

/** What the tests do as a user or as the phone's sensors would. */
final class Ui {

	static void idle() {
		// Runs every task already due on the main looper without moving its clock forward.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/**
	 * commit() writes synchronously, so an activity built afterwards sees the values.
	 */
	static void turnOn(String... keys) {
		for (String key : keys) {
			prefs().edit().putBoolean(key, true).commit();
		}
	}

	static void tap(View view) {
		long now = SystemClock.uptimeMillis();
		// Down and up share one uptime at point (1, 1), which makes a tap with zero duration;
		// idle() then runs any click handling that was posted.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
		idle();
	}

	/** Taps the entry with this key in a preference screen's list. */
	static void click(PreferenceActivity screen, String key) {
		ListView list = screen.getListView();
		// Items that are not Preferences, and keys that do not match, are skipped; the first match
		// is clicked with a null view, and no match fails the test.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
				list.performItemClick(null, i, i);
				idle();
				return;
			}
		}
		fail("no entry " + key);
	}

	/** The service wakes the screen through its screen wake lock. */
	static boolean woken(GestureDetector service) {
		// Reads the service's private mWakeLock field by reflection, so renaming that field breaks
		// this check.
		PowerManager.WakeLock wakeLock = ReflectionHelpers.getField(service, "mWakeLock");
		return wakeLock.isHeld();
	}

	/** Device admin's lockNow locks the keyguard. */
	static boolean locked() {
		return RuntimeEnvironment.getApplication().getSystemService(KeyguardManager.class).isKeyguardLocked();
	}

	static Sensor addSensor(int type) {
		Sensor sensor = ShadowSensor.newInstance(type);
		shadowOf(sensorManager()).addSensor(sensor);
		return sensor;
	}

	/** Delivers a reading to the listeners registered for this sensor. */
	static void sense(Sensor sensor, long millis, float... values) {
		shadowOf(sensorManager()).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
				.setValues(values).setTimestamp(millis * 1000000L).build(), sensor);
		idle();
	}

	static SensorManager sensorManager() {
		return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
	}
}
