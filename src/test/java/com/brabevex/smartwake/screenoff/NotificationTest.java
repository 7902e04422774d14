/*
 * Feeds notifications straight into NotificationObserver with the screen off and checks what it
 * forwards as broadcasts. Separate GestureDetector instances show the effect: waking, or turning
 * pick-up on for a while. The last test also drives ExcludeAppsList, so the stored exclusion is
 * the one the observer reads.
 */
package com.brabevex.smartwake.screenoff;

import static com.brabevex.smartwake.screenoff.Ui.idle;
import static com.brabevex.smartwake.screenoff.Ui.prefs;
import static com.brabevex.smartwake.screenoff.Ui.turnOn;
import static com.brabevex.smartwake.screenoff.Ui.woken;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

	Application app;
	NotificationObserver observer;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// The screen is off before the observer exists, which is the case where notifications are
		// forwarded.
		shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);
		observer = Robolectric.buildService(NotificationObserver.class).create().get();
	}

	void post(String pkg, Notification notification) {
		// The package name is passed as both package and op package, with id 1, no tag and the
		// current user.
		observer.onNotificationPosted(new StatusBarNotification(pkg, pkg, 1, null, 0, 0, notification,
				Process.myUserHandle(), null, 0));
		// Idling lets the broadcast reach the running service before the assertions.
		idle();
	}

	Notification notification() {
		return new Notification.Builder(app).setContentTitle("New message").build();
	}

	/**
	 * Returns the Pkg extra of every "newNotification" broadcast, in the order they were sent.
	 */
	List<String> forwarded() {
		List<String> packages = new ArrayList<String>();
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if ("newNotification".equals(intent.getStringExtra("Action"))) {
				packages.add(intent.getStringExtra("Pkg"));
			}
		}
		return packages;
	}

	@Test
	public void notificationWhileTheScreenIsOffWakesItThroughTheService() {
		turnOn("prefNotif");
		// The service is created after prefNotif is on, so it reacts to the forwarded broadcast.
		GestureDetector service = Robolectric.buildService(GestureDetector.class).create().get();
		post("com.example.mail", notification());
		assertEquals("com.example.mail", forwarded().get(0));
		assertTrue(woken(service));
	}

	@Test
	public void notificationInModeTwoTurnsPickUpOnForTheSetTime() {
		turnOn("prefNotif");
		// Mode "2" with timeout 20: the test expects pick-up at 19 seconds and none at 21, which
		// reads the timeout as seconds.
		prefs().edit().putString("prefNotifMode", "2").putInt("prefNotifTimeout", 20).commit();
		GestureDetector service = Robolectric.buildService(GestureDetector.class).create().get();
		post("com.example.mail", notification());
		assertFalse(woken(service));
		assertTrue(prefs().getBoolean("prefUnlock", false));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(19));
		assertTrue(prefs().getBoolean("prefUnlock", false));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertFalse(prefs().getBoolean("prefUnlock", true));
	}

	@Test
	public void observerSkipsOngoingProgressSystemAndScreenOnNotifications() {
		// Four notifications follow, and each alone is meant to be dropped: ongoing, with progress
		// 40 of 100, from system UI, and one posted while the screen is on.
		Notification ongoing = notification();
		ongoing.flags |= Notification.FLAG_ONGOING_EVENT;
		post("com.example.music", ongoing);
		post("com.example.download", new Notification.Builder(app).setProgress(100, 40, false).build());
		post("com.android.systemui", notification());
		shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(true);
		post("com.example.mail", notification());
		assertTrue(forwarded().isEmpty());
	}

	/**
	 * Registers a launcher entry whose activity name is pkg + ".Main", so its flattened name is
	 * "pkg/pkg.Main". The label is returned as a fixed, non-localized string.
	 */
	void addLauncherApp(String pkg, String label) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = pkg;
		info.activityInfo.name = pkg + ".Main";
		info.activityInfo.applicationInfo = new ApplicationInfo();
		info.activityInfo.applicationInfo.packageName = pkg;
		info.nonLocalizedLabel = label;
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), info);
	}

	/**
	 * Rows hold label strings, so the first row equal to the label is clicked with a null view. A
	 * missing label fails the test.
	 */
	void tapApp(ListView list, String label) {
		for (int i = 0; i < list.getCount(); i++) {
			if (label.equals(list.getItemAtPosition(i))) {
				list.performItemClick(null, i, i);
				idle();
				return;
			}
		}
		throw new AssertionError("no app " + label);
	}

	@Test
	public void excludedAppNoLongerWakesTheScreenWhileOthersDo() {
		addLauncherApp("com.example.mail", "Mail");
		addLauncherApp("com.example.chat", "Chat");
		turnOn("prefNotif");
		GestureDetector service = Robolectric.buildService(GestureDetector.class).create().get();
		// The intent that SettingsNotif's excluded-apps entry sends.
		Intent intent = new Intent(app, ExcludeAppsList.class).putExtra(Intent.EXTRA_TITLE, "appsExcludeBlacklist");
		ListView list = Robolectric.buildActivity(ExcludeAppsList.class, intent).setup().get().getListView();

		// In multiple-choice mode the click toggles the row, and the screen then stores the one
		// checked app.
		tapApp(list, "Mail");
		assertEquals("com.example.mail/com.example.mail.Main", prefs().getString("appsExcludeBlacklist", null));
		post("com.example.mail", notification());
		assertFalse(woken(service));
		post("com.example.chat", notification());
		// Mail is excluded and no longer wakes the screen; chat still does.
		assertTrue(woken(service));

		tapApp(list, "Mail");
		// A second tap unchecks Mail, leaving nothing checked, so "none" is stored.
		assertEquals("none", prefs().getString("appsExcludeBlacklist", null));
	}
}
