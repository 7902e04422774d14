/*
 * Shows a full-screen, low-brightness window that, unlike App and AppOver, is not flagged to show
 * over the lock screen and has no touch gestures or timer. It closes when the screen goes off,
 * when system dialogs are closed, or on a broadcast whose Action extra is close. onResume
 * registers both receivers once, and onDestroy unregisters them. finishApp only broadcasts
 * closeApp and finishes, and onPause broadcasts closeApp as well.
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
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

public class AppOverNormal extends Activity {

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

	private static AppOverNormal mInstance;

	boolean receiverOne = false;
	boolean receiverTwo = false;

	ServiceReceiver serviceReceiver;

	final Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_app);

		overridePendingTransition(R.anim.item_keep, R.anim.item_fade_in);

		mInstance = this;
		// FLAG_SHOW_WHEN_LOCKED is not added here, and the screen is not kept on.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		if (SDK_NUMBER >= 19)
			getWindow().getDecorView().setSystemUiVisibility(android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
					| android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

		// set a low window brightness
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		// Brightness override for this window only, on a 0 to 1 scale.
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

		mWakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK
				| PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "Floatify");
		mWakeLockSilent = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "FloatifySilent");
		mWakeLockFull = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "FloatifyFull");

		doubleTapTime = myPreference.getInt("prefTapSpeed", 300);

		filter2 = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		filter2.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		mReceiver = new ScreenReceiver();

		filter = new IntentFilter();
		filter.addAction("com.brabevex.smartwake.screenoff");

		serviceReceiver = new ServiceReceiver();

		ImageView bg = (ImageView) findViewById(R.id.transbg);

	}

	/**
	 * Back is ignored, so the screen closes only through the receivers.
	 */
	@Override
	public void onBackPressed() {
	}

	/**
	 * Unlike the other screens, finishApp leaves the receivers registered, and onDestroy removes
	 * them.
	 */
	public void finishApp() {
		Intent intent1 = new Intent("com.brabevex.smartwake.screenoff");
		intent1.putExtra("Action", "closeApp");
		sendBroadcast(intent1);

		// mInstance is the most recently created AppOverNormal. The finish() below covers this
		// instance if the two differ.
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

		// register the receivers if they weren't; onDestroy unregisters them
		try {
			// The flags are never cleared in this class, so each receiver is registered at most
			// once per instance.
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

	@Override
	public void onDestroy() {
		super.onDestroy();
		// This is the only place the receivers are unregistered. The flags show which
		// registrations succeeded.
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
				String action = extras.getString("Action");
				// Only close finishes. The closeApp sent by onPause and finishApp also arrives
				// here and is ignored.
				if (action.equals("close"))
					finishApp();
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// Sent on every pause, even when the screen comes back afterwards.
		Intent intent1 = new Intent("com.brabevex.smartwake.screenoff");
		intent1.putExtra("Action", "closeApp");
		sendBroadcast(intent1);

	}

	public class ScreenReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				// Screen off and closing system dialogs both finish at once.
				if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
					finishApp();
				} else if (intent.getAction().equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
					finishApp();
				}
			}
		}
	}

}
