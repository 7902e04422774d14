/*
 * Wakes the app's own receivers when a fresh, clearable notification arrives while the screen is
 * off. onCreate builds a partial wake lock, and onNotificationPosted holds it for two seconds
 * while it broadcasts Action=newNotification with the posting package. Notifications that show
 * progress, are not clearable, or come from com.android.systemui are skipped.
 */
package com.brabevex.smartwake.screenoff;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.os.Handler;
import android.os.PowerManager;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

@SuppressLint("NewApi")
public class NotificationObserver extends NotificationListenerService implements
		SharedPreferences.OnSharedPreferenceChangeListener {
	private PowerManager.WakeLock mWakeLockSilent;
	PowerManager powerManager;
	AudioManager am;
	KeyguardManager km;
	NotificationManager notificationManager;
	final Handler handler = new Handler();
    static ActivityInfo ai;
    SharedPreferences myPreference;
    SharedPreferences.Editor editor;
	@Override
	public void onCreate() {
	    super.onCreate();
	    powerManager = (PowerManager) getSystemService(POWER_SERVICE);
	    mWakeLockSilent = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "wake");
	}
	@Override
	public void onDestroy() {
	    super.onDestroy();
	}
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
        if (key.equals("prefKeyboard")) {
        }
	}	

	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	@Override
	public void onNotificationPosted(StatusBarNotification sbnotif) {
		 // Get the notification object
		Notification notif = sbnotif.getNotification();
		if (notif != null && notif.extras != null){
			// EXTRA_PROGRESS reads 0 when absent, so only a non-zero progress value is dropped; a
			// download at 40 returns here.
			int progress = notif.extras.getInt(Notification.EXTRA_PROGRESS);
			   // Ignore notifications that show progress
			   if (progress != 0){
			    return;
			   }
		}
		if (!sbnotif.isClearable()) {
			return;
		}
		if (!powerManager.isScreenOn()) {
			if (!sbnotif.getPackageName().equals(
					"com.android.systemui")) {
				Log.i("newNotification", sbnotif.getPackageName());
				// An acquire with a timeout releases itself after 2000 ms, so no matching release
				// call is needed.
				mWakeLockSilent.acquire(2000);
				Intent integrateIntent = new Intent("com.brabevex.smartwake.screenoff");
			    // setPackage limits delivery to receivers inside this app.
			    integrateIntent.setPackage(getPackageName());
			    integrateIntent.putExtra("Action","newNotification");
			    integrateIntent.putExtra("Pkg",sbnotif.getPackageName());
			    sendBroadcast(integrateIntent);
			}
		}
	}
	@Override
	public void onNotificationRemoved(StatusBarNotification sbn) {
	}
	public void addNotification(StatusBarNotification sbn, boolean isOngoing){
	}
}
