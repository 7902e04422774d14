/*
 * Shows a full-screen, dimmed window over the lock screen that turns the screen on and keeps it
 * on. It closes itself on a double tap on its background view or, with prefTripleLock set, on a
 * triple tap, and first holds a 5 s wake lock. It also closes 350 ms after the screen goes off,
 * when system dialogs are closed, or on a broadcast whose Action extra is close. onResume
 * registers both receivers once, as tracked by receiverOne and receiverTwo. finishApp broadcasts
 * closeApp, unregisters the receivers and finishes, and onPause broadcasts closeApp as well.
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
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

public class App extends Activity {

	/**
	 * Registered in onResume with filter2 and unregistered in finishApp, so it only hears
	 * screen-off and close-dialog events while the screen is up.
	 */
	public class ScreenReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {

			if (intent != null) {
				// On screen off the close waits 350 ms. The runnable then holds mWakeLock for 1000
				// ms, which with ACQUIRE_CAUSES_WAKEUP turns the screen back on, and then
				// finishes.
				if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
					Runnable startrem = new Runnable() {
						@Override
						public void run() {
							mWakeLock.acquire(1000);
							finishApp();
						}
					};
					handler.postDelayed(startrem, 350);
				} else if (intent.getAction().equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
					// Closing system dialogs finishes at once, without the wake lock.
					finishApp();
				}
			}
		}
	}

	final Handler handler = new Handler();

	private static final int SDK_NUMBER = Build.VERSION.SDK_INT;

	BroadcastReceiver mReceiver = null;
	DevicePolicyManager devicePolicyManager;
	ComponentName adminComponent;
	PowerManager powerManager;
	/**
	 * Only mWakeLock is acquired in this class, and always with a timeout, so it releases itself.
	 */
	private PowerManager.WakeLock mWakeLock, mWakeLockSilent, mWakeLockFull;
	SharedPreferences myPreference;
	int touchCount = 1;
	long lastClickTime;
	long currentTime;
	/**
	 * Tap window in milliseconds. The 200 is replaced in onCreate by prefTapSpeed, which defaults
	 * to 300.
	 */
	int doubleTapTime = 200;
	/**
	 * Time of the latest ACTION_DOWN on the background view.
	 */
	long lastClickTime_1 = 0;
	/**
	 * Time of the tap that completed the last double. A third tap is measured against it.
	 */
	long lastClickTime_2 = 0;
	IntentFilter filter, filter2;

	private static App mInstance;

	/**
	 * These flags record whether each receiver is registered, so onResume and finishApp register
	 * and unregister each receiver at most once.
	 */
	boolean receiverOne = false;
	boolean receiverTwo = false;

	ServiceReceiver serviceReceiver;

	// Locks after a double or triple touch, depending on the preference
	Runnable touchCounter = new Runnable() {
		@Override
		public void run() {
			// A touchCount of 2 finishes only without prefTripleLock, and a count of 3 finishes
			// only with it. Any other count just resets to 1.
			if (touchCount == 2) {
				if (!myPreference.getBoolean("prefTripleLock", false)) {
					mWakeLock.acquire(5000);
					finishApp();
				}
			} else if (touchCount == 3 && myPreference.getBoolean("prefTripleLock", false)) {
				mWakeLock.acquire(5000);
				finishApp();
			}
			touchCount = 1;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_app);

		overridePendingTransition(R.anim.item_keep, R.anim.item_fade_in);

		mInstance = this;

		// Show over the keyguard, turn the screen on when shown, and keep it on while this window
		// is visible.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Hides the navigation bar. In immersive sticky mode a swipe reveals it only briefly.
		if (SDK_NUMBER >= 19)
			getWindow().getDecorView().setSystemUiVisibility(android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
					| android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

		// set the screenoff receiver to false
		receiverOne = false;
		receiverTwo = false;

		// set a low window brightness
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		// Brightness override for this window only, on a 0 to 1 scale, so 0.1 is a tenth of full.
		lp.screenBrightness = 0.1f;
		getWindow().setAttributes(lp);

		// preferences
		myPreference = PreferenceManager.getDefaultSharedPreferences(this);

		// power manager
		powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);

		// initialize the admin component
		adminComponent = new ComponentName(this, DevAdminRec.class);
		// initialize the device policy manager
		devicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);

		// SCREEN_DIM keeps the screen on but dim, ACQUIRE_CAUSES_WAKEUP turns it on when acquired,
		// and ON_AFTER_RELEASE restarts the screen timeout on release.
		mWakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK
				| PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "Floatify");
		mWakeLockSilent = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "FloatifySilent");
		mWakeLockFull = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "FloatifyFull");

		doubleTapTime = myPreference.getInt("prefTapSpeed", 300);

		// ACTION_SCREEN_OFF is delivered only to receivers registered at runtime, which is why
		// both filters are registered in onResume.
		filter2 = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		filter2.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		mReceiver = new ScreenReceiver();

		filter = new IntentFilter();
		// The same action carries this class's outgoing closeApp and the incoming close command.
		// ServiceReceiver acts on close only.
		filter.addAction("com.brabevex.smartwake.screenoff");

		serviceReceiver = new ServiceReceiver();

		ImageView bg = (ImageView) findViewById(R.id.transbg);

		// Background view to check for touches.
		bg.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {

				// Only ACTION_DOWN counts, once per finger-down. Returning true at the end keeps
				// the rest of the gesture coming to this listener.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {

					long currentClickTime = System.currentTimeMillis();
					float diff_2 = currentClickTime - lastClickTime_1;
					float diff_3 = currentClickTime - lastClickTime_2;

					// Example with doubleTapTime 300 and downs at T, T+200 and T+400. At T+200,
					// diff_2 is 200, a double, which finishes unless prefTripleLock is set. With
					// it set, lastClickTime_2 becomes T+200. At T+400, diff_3 is 200, a triple,
					// which finishes. Gaps of 70 ms or less never count. If diff_3 is in range
					// without prefTripleLock, the double test is skipped for that tap.
					if ((diff_3 < doubleTapTime) && (diff_3 > 70)) {
						if (myPreference.getBoolean("prefTripleLock", false)) {
							Log.i("onTouchRegistered", "triple");
							mWakeLock.acquire(5000);
							finishApp();
						}
					}
					// If it has been double click
					else if (diff_2 < doubleTapTime && (diff_2 > 70)) {
						// In triple mode a double does not finish. It only records lastClickTime_2
						// below, so the next tap can complete a triple.
						if (myPreference.getBoolean("prefTripleLock", false))
							;
						else {
							Log.i("onTouchRegistered", "double");
							mWakeLock.acquire(5000);
							finishApp();
						}

						lastClickTime_2 = currentClickTime;

					}
					// Updated on every down, so a double is always measured between the last two
					// downs.
					lastClickTime_1 = currentClickTime;

				} else if (event.getAction() == MotionEvent.ACTION_POINTER_DOWN) {
				}
				return true;
			}
		});

		Log.i("start", "launch finished");

	}

	/**
	 * Back is swallowed, so the screen leaves only through the tap gestures or the receivers.
	 */
	@Override
	public void onBackPressed() {
		// Do nothing
	}

	/**
	 * Reached from taps, both receivers and onDestroy. It announces closeApp, removes the
	 * receivers and finishes with a fade-out.
	 */
	public void finishApp() {
		Log.i("finishApp", "finishApp");

		Intent intent1 = new Intent("com.brabevex.smartwake.screenoff");
		intent1.putExtra("Action", "closeApp");
		sendBroadcast(intent1);

		try {
			// A flag is cleared only if unregisterReceiver did not throw. Unregistering the same
			// receiver twice would throw IllegalArgumentException.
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

		Log.i("finishApp", "finishApp bye");

		App.this.finish();
		// Runs after finish, so the fade-out replaces the default exit animation.
		overridePendingTransition(R.anim.item_keep, R.anim.item_fade_out);
	}

	@Override
	public void onAttachedToWindow() {

	}

	@Override
	public void onResume() {
		super.onResume();

		// try registering the receivers if they weren't
		try {
			// The flag is set even when registration was skipped, and it stays false if
			// registerReceiver throws.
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

	// When the app is destroyed, unregister the receivers
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Removes any receivers still registered. finishApp's flags skip receivers that are
		// already gone.
		finishApp();
	}

	// When close app command is received, kill the app
	class ServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				Bundle extras = intent.getExtras();
				String action = extras.getString("Action");
				// Only close finishes. The closeApp and openApp that these screens send on the
				// same action are ignored.
				if (action.equals("close"))
					finishApp();
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// Sent on every pause, not only when finishing, so a later resume can follow a closeApp.
		Intent intent1 = new Intent("com.brabevex.smartwake.screenoff");
		intent1.putExtra("Action", "closeApp");
		sendBroadcast(intent1);
	}

}
