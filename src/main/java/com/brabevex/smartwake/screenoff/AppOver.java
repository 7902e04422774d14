/*
 * Shows a full-screen, low-brightness window over the lock screen that closes itself after 10
 * seconds. It also closes on the back key, when the screen goes off, when system dialogs are
 * closed, or on a broadcast whose Action extra is close. Each onResume broadcasts openApp,
 * restarts the 10 s finishTimer and registers both receivers once, and each onPause broadcasts
 * closeApp. finishApp broadcasts closeApp, unregisters the receivers, cancels the timer and
 * finishes. onDestroy repeats the cleanup for exits that skip finishApp.
 */
package com.brabevex.smartwake.screenoff;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

public class AppOver extends Activity {
	/**
	 * Runs finishTimer on the main thread. onResume, finishApp and onDestroy all remove the timer
	 * before reposting it or on exit.
	 */
	final Handler handler = new Handler();

	private static final int SDK_NUMBER = Build.VERSION.SDK_INT;

	BroadcastReceiver mReceiver = null;
	DevicePolicyManager devicePolicyManager;
	ComponentName adminComponent;
	PowerManager powerManager;
	private PowerManager.WakeLock mWakeLock, mWakeLockSilent, mWakeLockFull;
	SharedPreferences myPreference;
	int touchCount = 1;
	long lastClickTime;
	long currentTime;
	int doubleTapTime = 200;
	IntentFilter filter, filter2;
	private static AppOver mInstance;
	boolean receiverOne = false;
	boolean receiverTwo = false;
	ServiceReceiver serviceReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_app);

		mInstance = this;

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Unlike App, the screen is neither kept on nor turned on here, so the normal timeout
		// applies.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		if (SDK_NUMBER >= 19)
			getWindow().getDecorView().setSystemUiVisibility(android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
					| android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

		// set the screenoff receiver to false
		receiverOne = false;
		receiverTwo = false;

		// set a low window brightness
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.screenBrightness = 0.1f;
		getWindow().setAttributes(lp);

		// preferences
		myPreference = PreferenceManager.getDefaultSharedPreferences(this);

		// power manager
		powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);

		filter2 = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		filter2.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		mReceiver = new ScreenReceiver();

		filter = new IntentFilter();
		filter.addAction("com.brabevex.smartwake.screenoff");

		serviceReceiver = new ServiceReceiver();

		ImageView bg = (ImageView) findViewById(R.id.transbg);
	}

	@Override
	public void onBackPressed() {
		// Back closes the screen here, with the same cleanup as the timer.
		finishApp();
	}

	/**
	 * Posted 10000 ms after each resume, it closes the screen if nothing else has closed it by
	 * then.
	 */
	Runnable finishTimer = new Runnable() {
		@Override
		public void run() {
			finishApp();
		}
	};

	public void finishApp() {

		Log.i("Sensor", "finishApp");

		Intent intent1 = new Intent("com.brabevex.smartwake.screenoff");
		intent1.putExtra("Action", "closeApp");
		sendBroadcast(intent1);

		try {
			if (receiverOne)
				unregisterReceiver(mReceiver);
			receiverOne = false;
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			if (receiverTwo)
				unregisterReceiver(serviceReceiver);
			receiverTwo = false;
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Cancels the pending timer so it cannot call finishApp again after this run.
		handler.removeCallbacks(finishTimer);

		// mInstance is the most recently created AppOver. The finish() below covers this instance
		// if the two differ.
		mInstance.finish();
		mInstance.overridePendingTransition(R.anim.item_keep, R.anim.item_fade_out);
		finish();
	}

	@Override
	public void onAttachedToWindow() {
	}

	@Override
	public void onResume() {
		super.onResume();

		// Announces openApp on each resume, paired with the closeApp sent in onPause.
		Intent intent1 = new Intent("com.brabevex.smartwake.screenoff");
		intent1.putExtra("Action", "openApp");
		sendBroadcast(intent1);

		// Removing before posting keeps only one timer pending, and each resume restarts the full
		// 10 s. For example, a screen resumed at 0 and again at 4000 ms closes at 14000 ms.
		// onPause does not cancel the timer.
		handler.removeCallbacks(finishTimer);

		handler.postDelayed(finishTimer, 10000);

		// try registering the receivers if they weren't
		try {
			if (!receiverOne)
				registerReceiver(mReceiver, filter2);
			receiverOne = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			if (!receiverTwo)
				registerReceiver(serviceReceiver, filter);
			receiverTwo = true;
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Also reached without finishApp, as when the system recreates the screen: the receivers and
	 * the timer go with this instance.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		handler.removeCallbacks(finishTimer);
		// After finishApp both flags are false, so no receiver is unregistered twice.
		if (receiverOne)
			unregisterReceiver(mReceiver);
		if (receiverTwo)
			unregisterReceiver(serviceReceiver);
	}

	// When close app command is received, kill the app
	class ServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				Bundle extras = intent.getExtras();
				// Ignores the openApp and closeApp that this class sends on the same action.
				String action = extras.getString("Action");
				if (action.equals("close")) {
					Log.i("App", "Close App Command");
					finishApp();
				}
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		Intent intent1 = new Intent("com.brabevex.smartwake.screenoff");
		intent1.putExtra("Action", "closeApp");
		sendBroadcast(intent1);
	}

	public class ScreenReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				// Both actions finish at once, without the delayed wake lock that App uses.
				if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
					finishApp();
				} else if (intent.getAction().equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
					finishApp();
				}
			}
		}
	}

}
