/*
 * Robolectric tests for the full-screen overlay activities and the lock shortcut. Each of the
 * three overlay classes is checked to finish on the app's own broadcast whose "Action" extra is
 * "close", and on the system screen-off broadcast. App must finish only on a second tap that
 * follows the first within a short window, and must ignore back. AppOver must close after about
 * ten seconds or on back. Off must lock the keyguard through the running GestureDetector service
 * when DevAdminRec is an active admin, and must request device admin when it is not.
 */
package com.brabevex.smartwake.screenoff;

import static com.brabevex.smartwake.screenoff.Ui.idle;
import static com.brabevex.smartwake.screenoff.Ui.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OverlayTest {

	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The close checks run once for each of these three classes.
	 */
	final List<Class<? extends Activity>> overlays = Arrays.asList(App.class, AppOver.class, AppOverNormal.class);

	/**
	 * Advances the main looper's fake clock by millis and runs every task that falls due in that
	 * time, so no real time passes.
	 */
	static void wait(int millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void overlaysCloseOnTheServiceCloseBroadcastAndOnScreenOff() {
		for (Class<? extends Activity> overlay : overlays) {
			Activity closed = Robolectric.buildActivity(overlay).setup().get();
			app.sendBroadcast(new Intent("com.brabevex.smartwake.screenoff").putExtra("Action", "close"));
			// The broadcast reaches the receiver through the main looper, so the overlay only
			// finishes after idle().
			idle();
			assertTrue(overlay.getSimpleName() + " on close", closed.isFinishing());

			Activity screenOff = Robolectric.buildActivity(overlay).setup().get();
			app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
			// The looper clock is advanced 400 ms rather than only idled, so a close that is
			// delayed by less than that still counts.
			wait(400);
			assertTrue(overlay.getSimpleName() + " on screen-off", screenOff.isFinishing());
		}
	}

	/** App reads the wall clock, so the taps are really this far apart. */
	@Test
	public void appClosesOnADoubleTapOnlyAndIgnoresBack() throws InterruptedException {
		App overlay = Robolectric.buildActivity(App.class).setup().get();
		View background = overlay.findViewById(R.id.transbg);
		// Back is pressed before any tap, so the assertFalse calls that follow also show that back
		// did not finish App.
		overlay.onBackPressed();
		tap(background);
		tap(background);
		assertFalse("taps at once", overlay.isFinishing());
		// The gaps trace the window: a gap near 0 ms and a gap of about 400 ms leave App open,
		// while about 150 ms closes it, so a valid second tap has a lower and an upper time bound.
		Thread.sleep(400);
		tap(background);
		assertFalse("taps 400 ms apart", overlay.isFinishing());
		Thread.sleep(150);
		tap(background);
		assertTrue(overlay.isFinishing());
	}

	@Test
	public void appOverClosesAfterTenSecondsAndOnBack() {
		AppOver timed = Robolectric.buildActivity(AppOver.class).setup().get();
		// 9000 ms of looper time is not yet enough, and 10500 ms in total is, which places the
		// timeout between the two.
		wait(9000);
		assertFalse(timed.isFinishing());
		wait(1500);
		assertTrue(timed.isFinishing());

		AppOver backed = Robolectric.buildActivity(AppOver.class).setup().get();
		backed.onBackPressed();
		assertTrue(backed.isFinishing());
	}

	@Test
	public void shortcutLocksTheScreenThroughTheService() {
		// Marks DevAdminRec as an active admin, so a lock request can succeed.
		shadowOf(app.getSystemService(DevicePolicyManager.class))
				.setActiveAdmin(new ComponentName(app, DevAdminRec.class));
		// Off is expected to lock through this service, so the service is created before the
		// shortcut activity starts.
		Robolectric.buildService(GestureDetector.class).create();
		Off off = Robolectric.buildActivity(Off.class).setup().get();
		idle();
		assertTrue(off.isFinishing());
		assertTrue(Ui.locked());
	}

	@Test
	public void shortcutAsksForDeviceAdminWhenItIsNotActive() {
		Robolectric.buildService(GestureDetector.class).create();
		Robolectric.buildActivity(Off.class).setup();
		idle();
		// With no active admin, the add-admin request is started from the application context, and
		// the keyguard stays unlocked.
		assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, shadowOf(app).getNextStartedActivity().getAction());
		assertFalse(Ui.locked());
	}
}
