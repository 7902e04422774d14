/*
 * Runs as a long-lived service that watches the proximity, accelerometer, light and raw-id tilt
 * and grip sensors, plus screen, power and phone broadcasts, and turns the screen off or on in
 * response to gestures. Those gestures are pocketing or turning the phone face down, waving over
 * the proximity sensor, picking it up, leaving it still on a table, or tilting it. toggleSensors
 * is the central re-arm point: screen on/off, user-present, preference changes and quiet-hour
 * alarms all call it to unregister listeners and register only those the current screen state and
 * preferences need. Waking goes through a 1000 ms wake lock that forces the screen on. Sleeping
 * goes through screenOff, which picks a root shell, a 1 ms system timeout with a black overlay, or
 * device-admin lockNow. Optional front-camera face detection gates some wakes, and quiet hours are
 * driven by AlarmManager broadcasts back into the private AlarmReceiver.
 */
package com.brabevex.smartwake.screenoff;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Face;
import android.hardware.Camera.FaceDetectionListener;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.TriggerEvent;
import android.hardware.TriggerEventListener;
import android.media.AudioManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Sensor callbacks and preference changes both land on this one object, so the many flags below
 * are shared between the sensor handler, the two receivers and the delayed runnables posted on
 * handler.
 */
public class GestureDetector extends Service implements SharedPreferences.OnSharedPreferenceChangeListener , SensorEventListener  {

	SharedPreferences myPreference;
	SharedPreferences.Editor editor;
	AlarmManager alarm;
	PowerManager powerManager;
	private PowerManager.WakeLock mWakeLock, mWakeLockFull,mWakeLockSilent;
	private NotificationManager mNM;
	private WindowManager mWindowManager;
	WindowManager.LayoutParams mParamsApp;
	private WindowManager.LayoutParams mParamsText;
	TextView mText;
	ActivityManager am;
	KeyguardManager km;
	TelephonyManager tm;
	AudioManager mAudioManager;
	Vibrator vibe;
	ComponentName adminComponent;
	DevicePolicyManager devicePolicyManager;
	/**
	 * widthD and heightD are set in onCreate to the shorter and longer display side, whatever the
	 * current rotation; swipeKeep is derived from widthD.
	 */
	int statusBarHeight, swipeKeep, widthD,heightD;
	/**
	 * defaultTimeout holds the user's own system screen-off timeout, captured at start and written
	 * back whenever the 1 ms timeout trick in screenOff must be undone.
	 */
	int currentRinger, defaultTimeout = 60000;
	/**
	 * The initial values are replaced in onCreate and onSharedPreferenceChanged: tableTimeout is
	 * milliseconds of stillness, tableSensitivity is a percent change in z, and
	 * smartwakeSensitivity is an accelerometer delta in m/s².
	 */
	float tableTimeout = 3000f,tableSensitivity = 50f,smartwakeSensitivity = 2.5f;
	/**
	 * x_start, y_start and z_start are the baseline accelerometer reading for the pickup detector;
	 * lastZValue is the previous z sample used by the table detector.
	 */
	float x_start, y_start, z_start, x_down, y_down, x_move, y_move, lastZValue, onTableZValue;
	int state_move;
	/**
	 * resetTime is the window in ms both for completing a two-step pickup and for how long a
	 * camera face search may run.
	 */
	int resetTime = 10000, holdInPositionTime = 300, sensorMotion=9, touchCount = 1;
	private AlarmReceiver sReceiver;
	boolean isQuietTimeActive = false;
	final Handler handler = new Handler();
	private int NOTIFICATION = 1;
	List<String> appsExcludeBlacklist;
	boolean screenOffFromApp;
	public final static String thisPackageName = GestureDetector.class.getPackage().getName();
	boolean isPowerConnected = false, tooDark;
	/**
	 * inPocket follows the proximity sensor, onDesk and wasMovedFromTable follow the
	 * accelerometer, and isFirstMoved, isStartSet and isInPosition hold the two-step pickup state
	 * that unregisterPosition and toggleSensors clear.
	 */
	boolean inPocket, isScreenOn = true, smartPocket = true, smartWake = true, airPocket = true,
			airWave = true, hasFoundFace,isFaceWake, isSoftInputVisible, mFgApp, wakeupOngoing,
			isInPosition, wasMovedFromTable, isTableStarted, isStartSet, onDesk, isMoved, lock, isfirstValueProxy = true,
			isfirstValueGrip = true, directWake = false, isAppOverlayVisible = false, tableMode = false;
	boolean isActive;
	/**
	 * inPocketTime, outPocketTime and the table timers are in milliseconds taken from sensor event
	 * timestamps, while lastScreenOffTime is wall-clock time and is only compared with other
	 * wall-clock readings.
	 */
	long inPocketTime,outPocketTime,lastEventTime,lastScreenOffTime=0,firstMoveTime,onTableStartTime,screenOffTime,lastClickTime;
	long preLastClickTime, lastClickTime_1 = 0, lastClickTime_2 = 0;
	Thread myThread;
	Camera mCamera = null;
	String packageNameNow = "";
	SurfaceView preview = null;
	UsageStatsManager usageStatsManager;
	Sensor proximitySensor, positionSensor, smartSensor , lightSensor ,tiltSensor, gripSensor;
	SensorManager mSensorManager;
	boolean isFirstMoved = false;
	Calendar calendarOff, calendarOn;
	ImageView mApp = null;
	private static final int SDK_NUMBER = Build.VERSION.SDK_INT;
    /**
     * Raw sensor type ids passed to getDefaultSensor; a device without such a sensor yields null,
     * and the register and unregister helpers then do nothing for it.
     */
    int SENSOR_TYPE_PICK_UP_GESTURE = 25, TYPE_TILT = 22, TYPE_GRIP = 65560;

	@SuppressLint("NewApi")
	@Override
	public void onCreate() {
		super.onCreate();
		myPreference = PreferenceManager.getDefaultSharedPreferences(this);
		myPreference.registerOnSharedPreferenceChangeListener(this);
		am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
		tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		powerManager = (PowerManager) getSystemService(POWER_SERVICE);
		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		vibe = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		// Converts 25 dp to pixels and rounds up; with a density of 2.75 this gives ceil(68.75) =
		// 69.
		statusBarHeight = (int) Math.ceil(25 * this.getResources().getDisplayMetrics().density);
		editor = myPreference.edit();
		// The dim lock has ACQUIRE_CAUSES_WAKEUP, so acquiring it with a timeout turns the screen
		// on, and ON_AFTER_RELEASE lets it stay lit a little after the lock drops. The partial
		// lock keeps the CPU running while the accelerometer or grip sensor listens with the
		// screen off.
		mWakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK
				| PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "smartwake");
		mWakeLockSilent = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
				"smartwakeSilent");
		mWakeLockFull = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK,
				"smartwakeFull");
		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		proximitySensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		positionSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// onSensorChanged compares event types against sensorMotion to recognise accelerometer
		// samples.
		sensorMotion = Sensor.TYPE_ACCELEROMETER;
		tiltSensor = mSensorManager.getDefaultSensor(TYPE_TILT);
		gripSensor = mSensorManager.getDefaultSensor(TYPE_GRIP);
		lightSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
		// Without a light sensor tooDark stays false, so the face-detection paths can never skip
		// the camera check because of darkness.
		if (lightSensor == null) {
			tooDark = false;
		}
		calendarOff = Calendar.getInstance();
		calendarOn = Calendar.getInstance();

		isScreenOn = isScreenActive();
		// Pickup mode "1" is the two-step gesture (move, then hold in reading position); any other
		// value wakes on the first movement.
		if (myPreference.getString("prefPickupMode", "1").equals("1")) {
			directWake = false;
		} else {
			directWake = true;
		}
		if (myPreference.getBoolean("prefTable", false)) {
			tableMode = true;
		} else {
			tableMode = false;
		}

		// Starting as true lets hasFoundAFace pass until a camera search clears it.
		hasFoundFace = true;
		isFaceWake = myPreference.getBoolean("prefFace", false);
		if (SDK_NUMBER >= 21) {
			usageStatsManager = (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);
			
		}
		adminComponent = new ComponentName(this, DevAdminRec.class);
		devicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
		screenOffFromApp = false;
		// Values below 10 ms are treated as unset because screenOff writes 1 ms into this setting;
		// if the service starts while that value is still there, storing it as the user's timeout
		// would leave the device stuck on it.
		defaultTimeout = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 60000);
		if (defaultTimeout < 10) {
			defaultTimeout = 60000;
		}

		holdInPositionTime = 0;
		// Higher preference means a lower threshold: the default 50 gives 4 × (1.1 − 0.5) = 2.4,
		// 100 gives 0.4 and 0 gives 4.4.
		smartwakeSensitivity = (4f * (1.1f - (float) myPreference.getInt("prefPickupSensitivity", 50) / 100));
		// Seconds to milliseconds; the default 5 gives 5000 ms. Sensitivity 40 gives 0.2 + 0.4 =
		// 0.6 percent.
		tableTimeout = (myPreference.getInt("prefTableTimeout", 5) * 1000);
		tableSensitivity = (0.2f + (float) myPreference.getInt("prefTableSensitivity", 40) / 100);
		Display display = mWindowManager.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
        widthD = size.x;
		heightD = size.y;
        // Swaps the sides in landscape so widthD is the short side; a 1080 × 2340 screen gives
        // swipeKeep = 1080 / 25 = 43.
        if (size.x > size.y) {
            widthD = size.y;
			heightD = size.x;
        }
		swipeKeep = widthD/25;

		// System broadcasts that drive screen-state flags, charging state and call handling; they
		// arrive in ScreenReceiver.
		IntentFilter filter2 = new IntentFilter(Intent.ACTION_SCREEN_ON);
		filter2.addAction(Intent.ACTION_USER_PRESENT);
		filter2.addAction(Intent.ACTION_SCREEN_OFF);
		filter2.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		filter2.addAction(Intent.ACTION_BATTERY_LOW);
		filter2.addAction(Intent.ACTION_POWER_CONNECTED);
		filter2.addAction(Intent.ACTION_POWER_DISCONNECTED);
		filter2.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		mReceiver = new ScreenReceiver();
		registerReceiver(mReceiver, filter2);

		// Private channel for this app's own action string; on API 33+ it is registered as not
		// exported, otherwise senders need the package-specific permission.
		sReceiver = new AlarmReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.brabevex.smartwake.screenoff");
		if (SDK_NUMBER >= 33) {
			registerReceiver(sReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(sReceiver, filter, getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
		}
		alarm = (AlarmManager) getSystemService(ALARM_SERVICE);
		// The three PendingIntents differ only by extras, which PendingIntent matching ignores, so
		// the distinct request codes 0, 1 and 2 keep them from collapsing into one.
		Intent intentA = new Intent("com.brabevex.smartwake.screenoff");
		intentA.putExtra("Action", "alarmOn");
		alarmIntentOn = PendingIntent.getBroadcast(this, 0, intentA, 0);
		Intent intentB = new Intent("com.brabevex.smartwake.screenoff");
		intentB.putExtra("Action", "alarmOff");
		alarmIntentOff = PendingIntent.getBroadcast(this, 1, intentB, 0);
		Intent intentC = new Intent("com.brabevex.smartwake.screenoff");
		intentC.putExtra("Action", "timeoutOff");
		timeoutIntentOff = PendingIntent.getBroadcast(this, 2, intentC, 0);
		// Order matters: the alarms and blacklist are ready before toggleSensors registers the
		// first listeners.
		setAlarm();
		setExceptionBlacklist();
		if (myPreference.getBoolean("prefNotifStat", false)) {
			showNotification();
		}
		toggleSensors();
	}

    BroadcastReceiver mReceiver;
    PendingIntent alarmIntentOn,alarmIntentOff,timeoutIntentOff;
	/**
	 * Posted 10 s after showOverlay so the black overlay fades out even if nothing else hides it.
	 */
	Runnable hideDelayed = new Runnable() {
		@Override
		public void run() {
			hideOverlay();
		}
	};

	/**
	 * Re-checks every condition when it runs, since call state, orientation and proximity may have
	 * changed since it was posted.
	 */
	Runnable startInPocket = new Runnable() {
		@Override
		public void run() {
			if (!isCallActive() && isDown && inPocket && isScreenOn) {
				screenOff();
			}
		}
	};

	/**
	 * Posted 2500 ms after the phone is covered while lying on a desk with the screen off; the
	 * vibration pattern waits 0 ms, buzzes 50, pauses 250, buzzes 50, and does not repeat (-1).
	 */
	Runnable disableSensors = new Runnable() {
		@Override
		public void run() {
			if (!isCallActive()) {
				disableSensors();
				if (vibe != null) {
					vibe.vibrate(new long[] { 0, 50, 250, 50 }, -1);
				}
			}
		}
	};

	Runnable disablePosition = new Runnable() {
		@Override
		public void run() {
			disableSensors();
		}
	};

	Runnable airSleep = new Runnable() {
		@Override
		public void run() {
			screenOff();
		}
	};

	Runnable retrySensorLaunch = new Runnable() {
		@Override
		public void run() {
			toggleSensors();
		}
	};

	/**
	 * Ends the first step of a two-step pickup if the hold-in-position step has not followed
	 * within resetTime.
	 */
	Runnable resetFirstMove = new Runnable() {
		@Override
		public void run() {
			isFirstMoved = false;
			isStartSet = false;
		}
	};

	/**
	 * Bounds a face search: the camera is released when the search window ends even if no face was
	 * seen.
	 */
	Runnable resetCam = new Runnable() {
		@Override
		public void run() {
			releaseCam();
		}
	};

	Runnable releaseWake = new Runnable() {
		@Override
		public void run() {
			if (mWakeLock.isHeld()) {
				mWakeLock.release();
			}
		}
	};

	/**
	 * Puts the user's screen timeout back first, so stopping the service cannot leave the 1 ms
	 * value in place, then drops listeners, receivers, queued runnables, the camera, alarms and
	 * the overlay.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (defaultTimeout < 10) {
			defaultTimeout = 60000;
		}
		Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, defaultTimeout);
		myPreference.unregisterOnSharedPreferenceChangeListener(this);
		unregisterPosition();
		unregisterProxy();
		unregisterLight();
		unregisterGrip();
		unregisterTilt();
		unregisterReceiver(mReceiver);
        unregisterReceiver(sReceiver);
		handler.removeCallbacksAndMessages(null);
		releaseCam();
		alarm.cancel(alarmIntentOn);
		alarm.cancel(alarmIntentOff);
		alarm.cancel(timeoutIntentOff);
        if (mWindowManager != null) {
        	try {
        		if (mApp != null) {
					mWindowManager.removeView(mApp);
				}
			} catch ( Exception e) {
				e.printStackTrace();
			}
		}
		hideNotification();
		stopSelf();
	}

	private final IBinder mBinder = new LocalBinder();

    /**
     * Lets a component bound in the same process call methods on this service instance directly.
     */
    public class LocalBinder extends Binder {
        GestureDetector getService() {
            return GestureDetector.this;
        }
    }

    @SuppressWarnings("deprecation")
	private void screenOff() {
		if (myPreference.getString("prefMethod", "1").equals("2")) {
			try {
				Process suProcess = Runtime.getRuntime().exec(
						new String[] { "su", "-c", "input keyevent 26" });
				suProcess.waitFor();
			} catch (IOException | InterruptedException e) {
				Toast.makeText(this, "Launch error! Is your phone rooted?", Toast.LENGTH_SHORT).show();
			}
		} else if (km.isKeyguardSecure() && !km.inKeyguardRestrictedInputMode()
				&& myPreference.getString("prefMethod", "1").equals("3")) {
			Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 1);
			showOverlay();
		} else if (km.isKeyguardSecure() && km.inKeyguardRestrictedInputMode()
				&& myPreference.getString("prefMethod", "1").equals("3")) {
			Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 1);
			showOverlayNew();
		} else {
			if(devicePolicyManager.isAdminActive(adminComponent)) {
				devicePolicyManager.lockNow();
			} else {
				Toast.makeText(this, "Launch error! Please activate device admin for smartWake",
						Toast.LENGTH_LONG).show();
			}
		}
	}
    public void showOverlayNew() {
    	// Set before the activity starts so the screen-off checks in startAirWake and
    	// tryScreenOffInPocket treat the screen as off at once; openApp and closeApp broadcasts
    	// update it later.
    	isAppOverlayVisible = true;
		Intent start = new Intent(this, AppOver.class);
		start.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_NO_HISTORY|Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(start);
	}

	public void showOverlayNormal() {
		Intent start = new Intent(this, AppOverNormal.class);
		start.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(start);
	}
	/**
	 * Only acts if the sensor is still covered when it runs, and zeroing inPocketTime makes the
	 * next uncovering count as a long cover.
	 */
	Runnable airWakeDelayed = new Runnable() {
		@Override
		public void run() {
			if (inPocket) {
				startAirWake();
				inPocketTime = 0;
			}
		}
	};

	public void showOverlayD() {
	}

	/**
	 * The preference holds flattened component names joined by '|', with "none" meaning no
	 * entries; only the package part is kept, so "a/.X|b/.Y" gives [a, b]. String.split drops
	 * trailing empty parts, so only a leading or doubled separator reaches the empty check, which
	 * stops parsing and keeps what was added before it.
	 */
	public void setExceptionBlacklist() {
		appsExcludeBlacklist = new ArrayList<String>();
		String appsExcl = myPreference.getString("appsExcludeBlacklist", "none");
		if (!appsExcl.equals("none")) {
			String[] flattened = appsExcl.split("\\|");
			for (String flat : flattened) {
				if (flat.equals("")) {
					return;
				}
				String pkg = ComponentName.unflattenFromString(flat).getPackageName();
				appsExcludeBlacklist.add(pkg);
			}
		}
	}

	/**
	 * A hidden overlay is left attached as GONE by hideOverlay, which makes isShown false, so this
	 * removes that stale view and adds a fresh one instead of stacking windows.
	 */
	public void showOverlay() {
		if (mApp == null || !mApp.isShown()) {
			if (mApp != null) {
				mWindowManager.removeView(mApp);
			}
			mApp = new ImageView(this);
			mApp.setBackgroundColor(Color.BLACK);
			// Full-screen black window that fades in over 180 ms; FLAG_NOT_FOCUSABLE keeps key
			// focus with the window underneath.
			final WindowManager.LayoutParams mParamsApp = new WindowManager.LayoutParams(
					WindowManager.LayoutParams.MATCH_PARENT,
					WindowManager.LayoutParams.MATCH_PARENT,
					WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
					WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
					PixelFormat.TRANSLUCENT);
			mParamsApp.gravity = Gravity.TOP | Gravity.LEFT;
			mApp.setAlpha(0f);
			mApp.setVisibility(View.VISIBLE);
			mWindowManager.addView(mApp, mParamsApp);
			mApp.animate().alpha(1f).setDuration(180).withEndAction(new Runnable() {
				@Override
				public void run() {
				}
			});
			handler.removeCallbacks(hideDelayed);
			handler.postDelayed(hideDelayed, 10000);
		}
	}

	public void hideOverlay() {
		// Restores the user's timeout only for method "3", the one that replaced it with 1 ms.
		if (myPreference.getString("prefMethod", "1").equals("3")) {
			if (defaultTimeout < 10) {
				defaultTimeout = 60000;
			}
			Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, defaultTimeout);
		}
		if (mApp != null && mApp.isShown()) {
			// The view is faded and set GONE but stays attached to the window manager until
			// showOverlay or onDestroy removes it.
			mApp.animate()
					.alpha(0)
					.setDuration(180)
					.setInterpolator(new DecelerateInterpolator())
					.withEndAction(new Runnable() {
						@Override
						public void run() {
							mApp.setVisibility(View.GONE);
						}
					});
		}
	}

	public void registerProxy() {
		if (proximitySensor != null) {
			// Resetting the first-value flag marks the next proximity reading as the first after
			// registration.
			isfirstValueProxy = true;
			mSensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_UI);
		}
	}

	public void unregisterProxy() {
		if (proximitySensor != null) {
			mSensorManager.unregisterListener(this, proximitySensor);
		}
	}

	public void registerTilt() {
		if (tiltSensor != null) {
			mSensorManager.registerListener(this, tiltSensor, SensorManager.SENSOR_DELAY_UI);
		}
	}

	public void unregisterTilt() {
		if (tiltSensor != null) {
			mSensorManager.unregisterListener(this, tiltSensor);
		}
	}

	public void registerGrip() {
		if (gripSensor != null) {
			// Wake locks are reference counted by default, so releasing before acquiring keeps the
			// count at one across repeated registrations. Grip and position share this same
			// partial lock, so unregistering either one drops it for both.
			if (mWakeLockSilent.isHeld()) {
				mWakeLockSilent.release();
			}
			mWakeLockSilent.acquire();
			isfirstValueGrip = true;
			mSensorManager.registerListener(this, gripSensor, SensorManager.SENSOR_DELAY_UI);
		}
	}

	public void unregisterGrip() {
		if (gripSensor != null) {
			if (mWakeLockSilent.isHeld()) {
				mWakeLockSilent.release();
			}
			mSensorManager.unregisterListener(this, gripSensor);
		}
	}

	public void registerLight() {
		if (lightSensor != null) {
			mSensorManager.registerListener(this, lightSensor, SensorManager.SENSOR_DELAY_NORMAL);
		}
	}

	public void unregisterLight() {
		if (lightSensor != null) {
			mSensorManager.unregisterListener(this, lightSensor);
		}
	}

	@SuppressLint("NewApi")
	public void registerPosition() {
		if (positionSensor != null) {
			if (mWakeLockSilent.isHeld()) {
				mWakeLockSilent.release();
			}
			mWakeLockSilent.acquire();
			// Arms the accelerometer together with the partial wake lock so samples keep arriving
			// while the screen is off.
			mSensorManager.registerListener(this, positionSensor, SensorManager.SENSOR_DELAY_NORMAL);
		}
	}

	public void unregisterPosition() {
		// Clearing the pickup flags here means the next registration starts a new baseline and a
		// new two-step gesture.
		if (mWakeLockSilent.isHeld()) {
			mWakeLockSilent.release();
		}
		if (positionSensor != null) {
			isStartSet = false;
			isMoved = false;
			isFirstMoved = false;
			isInPosition = false;
			mSensorManager.unregisterListener(this, positionSensor);
		}
	}

	@SuppressLint("NewApi")
	public void registerPickWake() {
		TriggerListener mListener = new TriggerListener();
        mSensorManager.requestTriggerSensor(mListener, smartSensor);
    }

	@SuppressLint("NewApi")
	public class TriggerListener extends TriggerEventListener {
		@Override
		public void onTrigger(TriggerEvent event) {
			mWakeLock.acquire(1000);
		}
	}

	/**
	 * Treats the screen as off when the overlay is visible, the overlay activity is flagged as
	 * shown, or the device is not interactive. When off and uncovered it wakes the screen, hides
	 * the overlay and tells other components to close. When on, it only sleeps the phone if it is
	 * lying flat on a desk.
	 */
	public void startAirWake() {
		boolean isScreenOff;
		if ((mApp != null && mApp.isShown()) || isAppOverlayVisible || !isScreenActive()) {
			isScreenOff = true;
		} else {
			isScreenOff = false;
		}
		if (isScreenOff) {
			if (!inPocket) {
				if (vibe != null && myPreference.getBoolean("prefVibrateAir", false)) {
					vibe.vibrate(50);
				}
				if (mWakeLock.isHeld()) {
					mWakeLock.release();
				}
				mWakeLock.acquire(1000);
				hideOverlay();
				Intent intent = new Intent("com.brabevex.smartwake.screenoff");
				intent.putExtra("Action", "close");
				sendBroadcast(intent);
			}
		} else {
			if (onDesk) {
				// Drops the waking lock first so a still-held lock with ON_AFTER_RELEASE does not
				// keep the screen lit against screenOff.
				if (mWakeLock.isHeld()) {
					mWakeLock.release();
				}
				screenOff();
			}
		}
	}

    /**
     * Same wake path as startAirWake with its own vibration preference, and nothing happens when
     * the screen is already on.
     */
    public void startTiltWake() {
        boolean isScreenOff;
        if ((mApp != null && mApp.isShown()) || isAppOverlayVisible || !isScreenActive()) {
            isScreenOff = true;
        } else {
            isScreenOff = false;
        }
        if (isScreenOff) {
            if (!inPocket) {
                if (vibe != null && myPreference.getBoolean("prefVibrateTiltWake", false)) {
                    vibe.vibrate(50);
                }
                if (mWakeLock.isHeld()) {
                    mWakeLock.release();
                }
                mWakeLock.acquire(1000);
                hideOverlay();
                Intent intent = new Intent("com.brabevex.smartwake.screenoff");
                intent.putExtra("Action", "close");
                sendBroadcast(intent);
            }
        } 
    }

	public void stopAccel() {
		unregisterPosition();
	}

	/**
	 * Arms the pickup timeout alarm only while the phone is uncovered with the screen off;
	 * covering the sensor or turning the screen on cancels it.
	 */
	public void tryStartTimeout () {
		 if(!inPocket && !isScreenOn) {
	            setTimeout();
	        }
	}

	/**
	 * Needs the pocket-lock preference, a covered proximity sensor and the phone held upside down
	 * or face down; the screen is turned off only if no call is ringing or active and the screen
	 * is on. The accelerometer is stopped whenever the phone is pocketed, whether or not the
	 * screen was turned off.
	 */
	public void tryScreenOffInPocket() {
		if (myPreference.getBoolean("prefLock", false) && inPocket && (isDown || faceDown)) {
			boolean isScreenOff;
			if ((mApp != null && mApp.isShown()) || isAppOverlayVisible || !isScreenActive()) {
				isScreenOff = true;
			} else {
				isScreenOff = false;
			}
			if (!isCallActive() && !isScreenOff) {
				if (vibe != null && myPreference.getBoolean("prefVibratePocket", false)) {
					vibe.vibrate(50);
				}
				screenOff();
			}
			stopAccel();
		} else {
			if (!myPreference.getBoolean("prefLock", false) && inPocket) {
				stopAccel();
			}
		}
	}

	boolean isDown, faceDown;
	@Override
	public void onSensorChanged(SensorEvent event) {
		// Sensor timestamps are nanoseconds; dividing by 1,000,000 gives milliseconds comparable
		// with inPocketTime.
		long currentTime = event.timestamp / 1000000;
		if (event.sensor.getType() == TYPE_TILT) {
			boolean tilt = myPreference.getBoolean("prefTilt", false);
			boolean tiltSleep = myPreference.getBoolean("prefTiltSleep", false);
			long tiltTime = System.currentTimeMillis();
			// lastScreenOffTime is also updated by every tilt event below, so a tilt is ignored
			// within 2.5 s of the previous tilt or of the screen going off.
			if (event.values[0] == 1.0f && tiltTime - lastScreenOffTime > 2500 && !isScreenOn && tilt && !isScreenActive()) {
				if (myPreference.getBoolean("prefFaceTilt", false)) {
					if (mCamera == null) {
						findFaceDirect(resetTime,2);
					}
				} else {
					startTiltWake();
				}
				
			}
			lastScreenOffTime = tiltTime;
		}
		if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
			// A reading of 0 is handled as covered and any other value as uncovered.
			if (event.values[0] == 0) {
				 Log.i("MySensor", "In Pocket");
	                inPocket = true;
	                Log.i("MySensor", "music active: " + isMusicActive());
	                boolean isScreenOff;
					if ((mApp != null && mApp.isShown()) || isAppOverlayVisible || !isScreenOn) {
						isScreenOff = true;
					} else {
						isScreenOff = false;
					}
	                if (onDesk && myPreference.getBoolean("prefManualSleep", false) && isScreenOff) {
	                    // Covering a flat, dark phone with manual sleep on schedules
	                    // disableSensors; uncovering within 2500 ms cancels it below.
	                    handler.postDelayed(disableSensors, 2500);
	                }
	                tryScreenOffInPocket();
	                inPocketTime = currentTime;
	                // Cancels the pickup timeout while covered; tryStartTimeout re-arms it when
	                // the phone comes out.
	                alarm.cancel(timeoutIntentOff);
			} else {
				 Log.i("MySensor", "Out Pocket");
	                inPocket = false;
	                tooDark = false;
	                boolean isScreenOff;
					if ((mApp != null && mApp.isShown()) || isAppOverlayVisible || !isScreenOn) {
						isScreenOff = true;
					} else {
						isScreenOff = false;
					}
	                // Uses how long the sensor was covered: under 900 ms is a wave, which wakes a
	                // sleeping screen or, via startAirWake, sleeps one lying on a desk. Over 2000
	                // ms is a pocket exit. Between 900 and 2000 ms nothing fires. For example,
	                // covered at 10000 and uncovered at 10600 gives 600, a wave. inPocketTime
	                // starts at 0, so the first uncovering after start counts as long.
	                if (currentTime - inPocketTime < 900 && myPreference.getBoolean("prefAirMode", false)
	                        && myPreference.getBoolean("prefAirModeWave", true) && isScreenOff) {
	                    Log.i("MySensor", "Air wake");
	                    startAirWake();
	                } else if (currentTime - inPocketTime < 900 && myPreference.getBoolean("prefAirMode", false)
	                        && myPreference.getBoolean("prefAirSleep", true) && !isScreenOff) {
	                    Log.i("MySensor", "Air sleep");
	                    startAirWake();
	                } else if (currentTime - inPocketTime > 2000 && myPreference.getBoolean("prefAirMode", false)
	                        && myPreference.getBoolean("prefAirModePocket", true)) {
	                    Log.i("MySensor", "Air wake pocket");
	                    if (myPreference.getBoolean("prefFaceAir", false)) {
	                        if (mCamera == null) {
	                            findFaceDirect(resetTime,0);
	                        }
	                    } else {
	                        startAirWake();
	                    }
	                    
	                } else if (currentTime - inPocketTime > 2000 && myPreference.getBoolean("prefUnlock", false)) {
	                    Log.i("MySensor", "Motion wake pocket");
	                    if (mCamera == null) {
	                    	findFace();
	                    }
	                    if (directWake) {
	                        if (hasFoundAFace()) {
	                            wakeDevice();
	                        }
	                    } else {
	                        isFirstMoved = true;
	                    }
	                    registerPosition();
					}
	                // Uncovering cancels every covered-state action still waiting on the handler.
	                handler.removeCallbacks(airSleep);
	                handler.removeCallbacks(startInPocket);
	                handler.removeCallbacks(disableSensors);
	                handler.removeCallbacks(airWakeDelayed);
	                tryStartTimeout();
	                outPocketTime = currentTime;
			}
		}
		if (event.sensor.getType() == Sensor.TYPE_LIGHT) {
			float light = event.values[0];
			// Flips at 2 lux in both directions; tooDark makes the face searches treat darkness as
			// a found face.
			if (light <= 2.0 && tooDark == false) {
				tooDark = true;
			} else if (light > 2.0 && tooDark == true) {
				tooDark = false;
			}
		}
		if (event.sensor.getType() == sensorMotion) {
			float x = Math.abs(event.values[0]);
			float y = Math.abs(event.values[1]);
			float y_s = event.values[1];
			float z = event.values[2];
			// The pickup detector runs only with the screen off and, when prefOffOnUsb is set, not
			// while charging.
			if (!isScreenOn && !isPowerConnected) {
				// The first sample after a reset becomes the baseline that later samples are
				// compared against.
				if (!isStartSet) {
					x_start = x;
					y_start = y;
					z_start = z;
					isStartSet = true;
				}
				float diff_x = Math.abs(x_start - x);
				float diff_y = Math.abs(y_start - y);

				long l = currentTime - firstMoveTime;
				// Step one fires when |x| or |y| moves further than smartwakeSensitivity from the
				// baseline; with sensitivity 2.4, a y change from 0.5 to 3.2 (2.7) triggers it.
				if (!isFirstMoved && (diff_x > smartwakeSensitivity || diff_y > smartwakeSensitivity)) {
					handler.postDelayed(resetFirstMove, resetTime);
					if (mCamera == null) {
						findFace();
					}
					if (directWake) {
						if (hasFoundAFace()) {
							wakeDevice();
						}
					} else {
						isFirstMoved = true;
					}
				} else if (isFirstMoved) {
					// Step two needs the phone tilted toward the user: for example (x 0.5, y 6.0,
					// z 7.5) passes with z > 2, x < 2.7 and y > 2. isInPosition keeps it from
					// waking again until the phone leaves that pose.
					if (isStartSet && !inPocket && (z > 2.0f && x < 2.7 && y_s > 2.0f)) {
						if (hasFoundAFace() && !isInPosition) {
							isInPosition = true;
							wakeDevice();
						}
					} else {
						if (isInPosition) {
							isInPosition = false;
						}
					}
				} else {
					isMoved = false;
				}
			}
			// Table sleep runs only after the phone was lifted from and put back on a flat surface
			// while the screen was on.
			if (onDesk && isScreenOn && tableMode && wasMovedFromTable) {
				if (!isTableStarted) {
					isTableStarted = true;
					onTableStartTime = currentTime;
				}
				// Percent change of z from the previous sample: 9.80 then 9.81 gives |100 − 99.90|
				// = 0.10, under the default 0.6, so the timer keeps running. lastZValue starts at
				// 0, which gives 100 and restarts the timer on the first sample.
				float delta = Math.abs(100f - ((lastZValue * 100f) / z));
				lastZValue = z;
				if (delta > tableSensitivity) {
					isTableStarted = false;
				}
				// Sleeps once z has stayed stable for tableTimeout, unless the movie option is on
				// and audio is playing.
				if (isTableStarted
						&& currentTime - onTableStartTime > tableTimeout
						&& !(myPreference.getBoolean("prefTableMovie", false) && isMusicActive())) {
					screenOff();
					isTableStarted = false;
					wasMovedFromTable = false;
				}
			}
			// Flat and face up means z ≥ 9.3 with |y| ≤ 2; leaving needs both z < 9.3 and |y| > 2,
			// and readings meeting only one condition leave onDesk unchanged.
			if (z >= 9.3 && y <= 2.0f) {
				if (!onDesk){
					onDesk = true;
				}
			} else if (z < 9.3 && y > 2.0f) {
				if (onDesk){
					onDesk = false;
					wasMovedFromTable = true;
				}
			}
			// y ≤ −7 means the top of the phone points down; the pocket check runs once on
			// entering that pose, not on every sample.
			if (y_s <= -7.0) {
				if (!isDown) {
					isDown = true;
					tryScreenOffInPocket();
				}
			} else {
				if (y_s > -7.0) {
					if (isDown) {
						isDown = false;
					}
				}
			}
			// z ≤ −8 means the screen faces down; like isDown, only the transition triggers a
			// pocket check.
			if (z <= -8.0f) {
				if (!faceDown){
					faceDown = true;
					tryScreenOffInPocket();
				}
			} else {
				if (z > -8.0f) {
				if (faceDown){
					faceDown = false;
				}
			}
			}
		}
		
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	public boolean isScreenActive() {
		if (SDK_NUMBER >= 20) {
			return powerManager.isInteractive();
		} else {
			return powerManager.isScreenOn();
		}
	}

	/**
	 * Does nothing while covered. The close broadcast and pickup reset happen on every call, but
	 * the wake lock is taken once per screen-off period, since wakeupOngoing is cleared only by
	 * ACTION_SCREEN_ON or by finding the screen already interactive.
	 */
	public void wakeDevice() {
		if (!inPocket) {
			Intent intents = new Intent("com.brabevex.smartwake.screenoff");
			intents.putExtra("Action", "close");
			sendBroadcast(intents);
			isMoved = true;
			isStartSet = false;
			isInPosition = false;
			isFirstMoved = false;
			if (isScreenActive()) {
				wakeupOngoing = false;
			} else {
				if (!wakeupOngoing) {
					wakeupOngoing = true;
					if (vibe != null && myPreference.getBoolean("prefVibratePick", false)) {
						vibe.vibrate(50);
					}
					if (mWakeLock.isHeld()) {
						mWakeLock.release();
					}
					mWakeLock.acquire(1000);
				}
			}
		}
	}

    /**
     * Combines the public check with a reflective per-stream query; the screen is treated as
     * playing media if either says so.
     */
    public boolean isMusicActive() {
        boolean isActive = isStreamActive(AudioManager.STREAM_MUSIC);
        AudioManager manager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        return manager.isMusicActive() || isActive;
    }

	/**
	 * Looks up a hidden AudioSystem method by reflection; any lookup or call failure is printed
	 * and the method returns false.
	 */
	public static boolean isStreamActive(int audioStream) {
		Boolean res = false;
		try {
			Class<?> audioSystemClazz;
			audioSystemClazz = Class.forName("android.media.AudioSystem");
			if (audioSystemClazz != null) {
				Method method;
				method = audioSystemClazz.getDeclaredMethod("isStreamActive", new Class[] { Integer.TYPE, Integer.TYPE });
				if (method != null) {
					res = (Boolean) method.invoke(null, audioStream, 0);
				}
			}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		return res;
	}

	/**
	 * Ringing and off-hook both count as a call, so pocket and desk actions hold off while the
	 * phone rings.
	 */
	public boolean isCallActive() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (tm.getCallState() == TelephonyManager.CALL_STATE_RINGING ||
				tm.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK);
	}

    @SuppressLint("NewApi")
	public String getForegroundApp() {
        String fgApp = "";	   
	    if (SDK_NUMBER >= 21 && usageStatsManager != null) {
	    	long lastTime = 1;
	    	Calendar beginCal = Calendar.getInstance();
	        beginCal.add(Calendar.HOUR_OF_DAY, -1);
	        Calendar endCal = Calendar.getInstance();
	    	UsageEvents usageEvents = usageStatsManager.queryEvents(beginCal.getTimeInMillis(), endCal.getTimeInMillis());
	    	UsageEvents.Event event = new UsageEvents.Event();
	        while (usageEvents.hasNextEvent()) {
	            usageEvents.getNextEvent(event);
	            long time = event.getTimeStamp();
	            if (time > lastTime) {
	                if(event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
	                    lastTime = time;
	                    fgApp = event.getPackageName();
	                }	               
	            }
	        }
	    } else {
	    	ActivityManager.RecentTaskInfo task = null; 
	        List< ActivityManager.RecentTaskInfo > taskList = am.getRecentTasks( 1 , ActivityManager.RECENT_IGNORE_UNAVAILABLE ); 
	        if ( taskList != null ) { 
	            if ( taskList . size () > 0 ) 
	                task = taskList . get ( 0 ); 
	            if ( task != null ) 
	                fgApp = task.baseIntent.getComponent().getPackageName();  
	        }
	    }
        return fgApp;
    }

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * Makes the service foreground with a minimum-priority notification hidden from the lock
	 * screen on API 21+; the tap target depends on the "100" preference.
	 */
	@SuppressLint("NewApi")
	public void showNotification() {
		Notification.Builder mBuilder =
		        new Notification.Builder(this)
		        .setSmallIcon(R.drawable.ic_launcher)
		        .setContentTitle(getString(R.string.app_name))
		        .setContentText(getString(R.string.pref_tease))
		        .setPriority(Notification.PRIORITY_MIN);  
		if (SDK_NUMBER >= 21) {
		mBuilder.setVisibility(Notification.VISIBILITY_SECRET);
		}
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.brabevex.smartwake.screenoff"));
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,0);
		if (myPreference.getBoolean("100", false)) {
			Intent intent1 = new Intent(GestureDetector.this,
					SettingsHome.class);
			pendingIntent = PendingIntent.getActivity(this, 0, intent1,0);
		}
		mBuilder.setContentIntent(pendingIntent);
		Notification notification;
		notification = mBuilder.build();
		notification.flags |= Notification.FLAG_NO_CLEAR
                | Notification.FLAG_FOREGROUND_SERVICE | Notification.FLAG_ONGOING_EVENT;
		startForeground(NOTIFICATION, notification);
	}

	private void hideNotification() {
		stopForeground(true);
	}

	/**
	 * Builds today's start and end times; when the start is later than the end the range crosses
	 * midnight, so the end moves to the next day. For 22:00–07:00 at 23:00, the current time lies
	 * between today 22:00 and tomorrow 07:00, giving true.
	 */
	public boolean isQuietHour() {
		boolean isInRange = false;
		int quiet_h_start = myPreference.getInt("quiet_h_start", 0);
		int quiet_m_start = myPreference.getInt("quiet_m_start", 0);
		int quiet_h_end = myPreference.getInt("quiet_h_end", 0);
		int quiet_m_end = myPreference.getInt("quiet_m_end", 0);
		Calendar fromTime = Calendar.getInstance();
		fromTime.set(Calendar.HOUR_OF_DAY, quiet_h_start);
		fromTime.set(Calendar.MINUTE, quiet_m_start);
		Calendar toTime = Calendar.getInstance();
		toTime.set(Calendar.HOUR_OF_DAY, quiet_h_end);
		toTime.set(Calendar.MINUTE, quiet_m_end);
		if (fromTime.after(toTime)) {
			toTime.add(Calendar.DAY_OF_YEAR, 1);
		}
		Calendar currentTime = Calendar.getInstance();
		if (currentTime.after(fromTime) && currentTime.before(toTime)) {
			isInRange = true;
		}
		return isInRange;
	}

	/**
	 * Clears both quiet-hour alarms, then schedules only the start; the end is scheduled when the
	 * start alarm fires.
	 */
	private void setAlarm() {
		alarm.cancel(alarmIntentOn);
		alarm.cancel(alarmIntentOff);
		Boolean qTime = myPreference.getBoolean("prefQuiet", false);
		if (qTime) {
			setAlarmOn();
		}
	}

	@SuppressLint("NewApi")
	private void setAlarmOn() {
		alarm = (AlarmManager) getSystemService(ALARM_SERVICE);
		alarm.cancel(alarmIntentOn);
		int quiet_h_start = myPreference.getInt("quiet_h_start", 0);
		int quiet_m_start = myPreference.getInt("quiet_m_start", 0);
		calendarOn = Calendar.getInstance();
		calendarOn.set(Calendar.HOUR_OF_DAY, quiet_h_start);
		calendarOn.set(Calendar.MINUTE, quiet_m_start);
		Calendar calendar = Calendar.getInstance();
		if (calendar.getTimeInMillis() - calendarOn.getTimeInMillis() > 0) {
			calendarOn.add(Calendar.DAY_OF_YEAR, 1);
		}
		if(SDK_NUMBER >= 23) {
			alarm.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendarOn.getTimeInMillis(), alarmIntentOn);
		}
		else if(SDK_NUMBER >= 19) {
			alarm.setExact(AlarmManager.RTC_WAKEUP, calendarOn.getTimeInMillis(), alarmIntentOn);
		} else {
			alarm.set(AlarmManager.RTC_WAKEUP, calendarOn.getTimeInMillis(), alarmIntentOn);
		}
	}

	@SuppressLint("NewApi")
	private void setAlarmOff() {
		alarm = (AlarmManager) getSystemService(ALARM_SERVICE);
		alarm.cancel(alarmIntentOff);
		int quiet_h_end = myPreference.getInt("quiet_h_end", 0);
		int quiet_m_end = myPreference.getInt("quiet_m_end", 0);
		calendarOff = Calendar.getInstance();
		calendarOff.set(Calendar.HOUR_OF_DAY, quiet_h_end);
		calendarOff.set(Calendar.MINUTE, quiet_m_end);
		Calendar calendar = Calendar.getInstance();
		if (calendar.getTimeInMillis() - calendarOff.getTimeInMillis() > 0) {
			calendarOff.add(Calendar.DAY_OF_YEAR, 1);
		}
		if(SDK_NUMBER >= 23) {
			alarm.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendarOff.getTimeInMillis(), alarmIntentOff);
		}
		else if(SDK_NUMBER >= 19) {
			alarm.setExact(AlarmManager.RTC_WAKEUP, calendarOff.getTimeInMillis(), alarmIntentOff);
		} else {
			alarm.set(AlarmManager.RTC_WAKEUP, calendarOff.getTimeInMillis(), alarmIntentOff);
		}
	}

	@SuppressLint("NewApi")
	private void setTimeout() {
		alarm = (AlarmManager) getSystemService(ALARM_SERVICE);
		alarm.cancel(timeoutIntentOff);
		Calendar calendarOn;
		if (myPreference.getBoolean("prefUnlock", false)) {
			calendarOn = Calendar.getInstance();
			if (!myPreference.getString("prefTimeout", "4").equals("1")) {
				if (myPreference.getString("prefTimeout", "4").equals("2")) {
					calendarOn.add(Calendar.MINUTE, 10);
				} else if (myPreference.getString("prefTimeout", "4").equals("3")) {
					calendarOn.add(Calendar.MINUTE, 30);
				} else if (myPreference.getString("prefTimeout", "4").equals("4")) {
					calendarOn.add(Calendar.HOUR_OF_DAY, 1);
				} else if (myPreference.getString("prefTimeout", "4").equals("5")) {
					calendarOn.add(Calendar.HOUR_OF_DAY, 2);
				} else if (myPreference.getString("prefTimeout", "4").equals("6")) {
					calendarOn.add(Calendar.HOUR_OF_DAY, 3);
				} else if (myPreference.getString("prefTimeout", "4").equals("7")) {
					calendarOn.add(Calendar.HOUR_OF_DAY, 4);
				} else if (myPreference.getString("prefTimeout", "4").equals("8")) {
					calendarOn.add(Calendar.HOUR_OF_DAY, 6);
				} else if (myPreference.getString("prefTimeout", "4").equals("9")) {
					calendarOn.add(Calendar.HOUR_OF_DAY, 10);
				}
				if (SDK_NUMBER >= 23) {
					alarm.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendarOn.getTimeInMillis(), timeoutIntentOff);
				}
				else if(SDK_NUMBER >= 19) {
					alarm.setExact(AlarmManager.RTC_WAKEUP, calendarOn.getTimeInMillis(), timeoutIntentOff);
				} else {
					alarm.set(AlarmManager.RTC_WAKEUP, calendarOn.getTimeInMillis(), timeoutIntentOff);
				}
			}
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Each branch refreshes only the cached value or alarm tied to that key.
		if (key.equals("prefRunning")) {
			if (!myPreference.getBoolean("prefRunning", false)) {
				disableSensors();
			}
		} else if (key.equals("appsExcludeBlacklist")) {
			setExceptionBlacklist();
		} else if (key.equals("prefBeforeUnlock")) {
			holdInPositionTime = 0;
		}
		else if (key.equals("prefTableTimeout")) {
			tableTimeout = (myPreference.getInt("prefTableTimeout", 5) * 1000);
		} else if (key.equals("prefTableSensitivity")) {
			tableSensitivity = (0.2f + (float) myPreference.getInt("prefTableSensitivity", 40) / 100);
		} else if (key.equals("prefOffOnUsb")) {
			if (!myPreference.getBoolean("prefOffOnUsb", false)) {
				isPowerConnected = false;
			}
		} else if (key.equals("prefFace")) {
			isFaceWake = myPreference.getBoolean("prefFace", false);
		} else if (key.equals("prefPickupSensitivity")) {
			smartwakeSensitivity = (4f * (1.1f - (float) myPreference.getInt("prefPickupSensitivity", 50) / 100));
		} else if (key.equals("prefQuietWakedate")) {
			if (myPreference.getBoolean("prefQuietWakedate", false)) {
				setAlarm();
			}
		} else if (key.equals("prefQuiet")) {
			if (!myPreference.getBoolean("prefQuiet", false)) {
				alarm.cancel(alarmIntentOn);
				alarm.cancel(alarmIntentOff);
			} else {
				setAlarm();
			}
		} else if (key.equals("prefTable")) {
			if (myPreference.getBoolean("prefTable", false)) {
				tableMode = true;
			} else {
				tableMode = false;
			}
		} else if (key.equals("prefPickupMode")) {
			if (myPreference.getString("prefPickupMode", "1").equals("1")) {
				directWake = false;
			} else {
				directWake = true;
			}
		} else if (key.equals("prefUnlock")) {
			// Turning pickup wake off cancels both quiet-hour alarms; turning it on reschedules
			// them through setAlarm.
			if (!myPreference.getBoolean("prefUnlock", false)) {
		alarm.cancel(alarmIntentOn);
		alarm.cancel(alarmIntentOff);
	} else {
		setAlarm();
	}
		} else if (key.equals("prefNotifStat")) {
			if (myPreference.getBoolean("prefNotifStat", false)) {
				showNotification();
			} else {
				hideNotification();
			}
		}
		// contains() also matches keys such as prefTableTimeout, prefTableSensitivity and
		// prefTableMovie, so those re-arm the sensors too.
		if ((key.equals("prefLock") || key.contains("prefAir")
				|| key.contains("prefTilt") || (key.contains("prefTable")))) {
			toggleSensors();
		}
	}

    public class ScreenReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            // Screen on clears the quiet-time block, the overlay flag and the pending pickup
            // timeout, then re-arms the sensors for the screen-on set.
            if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                isScreenOn = true;
                tooDark = false;
                isAppOverlayVisible = false;
                isQuietTimeActive = false;
                alarm.cancel(timeoutIntentOff);
                wakeupOngoing = false;
                toggleSensors();
                Intent intents = new Intent("com.brabevex.smartwake.screenoff");
                intents.putExtra("Action", "close");
                sendBroadcast(intents);
            } else if (intent.getAction().equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                hideOverlay();
            } else if (intent.getAction().equals(Intent.ACTION_BATTERY_LOW)) {
            } else if (intent.getAction().equals(Intent.ACTION_POWER_DISCONNECTED)) {
                if (myPreference.getBoolean("prefOffOnUsb", false)) {
                    isPowerConnected = false;
                }
            } else if (intent.getAction().equals(Intent.ACTION_POWER_CONNECTED)) {
                if (myPreference.getBoolean("prefOffOnUsb", false)) {
                    isPowerConnected = true;
                }
            } else if (intent.getAction().equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {
                Intent intents = new Intent("com.brabevex.smartwake.screenoff");
                intents.putExtra("Action", "close");
                sendBroadcast(intents);
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                // Records the time for the 2.5 s tilt guard in onSensorChanged.
                lastScreenOffTime = System.currentTimeMillis();
                isScreenOn = false;
                // Going off while flat clears wasMovedFromTable, so the table timer waits for a
                // new lift before it runs again.
                if (onDesk) {
                    wasMovedFromTable = false;
                }
                // With pickup on, the accelerometer is dropped and the pickup state cleared now,
                // and the full re-arm runs 1 s later; removing any queued copy first keeps only
                // one pending.
                if (myPreference.getBoolean("prefUnlock", false)) {
                    unregisterPosition();
                    isStartSet = false;
                    isMoved = false;
                    isFirstMoved = false;
                    handler.removeCallbacks(startSensorsDelayed);
                    handler.postDelayed(startSensorsDelayed, 1000);
                } else {
                    toggleSensors();
                }
                if (myPreference.getString("prefMethod", "1").equals("3")) {
                    hideOverlay();
                }
                tryStartTimeout();
            } else if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
                // Unlocking clears the overlay flag and puts the user's timeout back in case the 1
                // ms value is still set.
                isAppOverlayVisible = false;
                if (defaultTimeout < 10) {
                    defaultTimeout = 60000;
                }
                Settings.System.putInt(getContentResolver(),Settings.System.SCREEN_OFF_TIMEOUT, defaultTimeout);
                toggleSensors();
            }
        }
	}

	 Runnable startSensorsDelayed = new Runnable() {
			@Override
			public void run() {
				toggleSensors();
			}
		};

    /**
     * Ends the temporary pickup window opened by notification mode "2"; the commit also reaches
     * onSharedPreferenceChanged through the registered listener.
     */
    Runnable resetPickup = new Runnable() {
        @Override
        public void run() {
            editor.putBoolean("prefUnlock", false);
            editor.commit();
            unregisterPosition();
        }
    };

	class AlarmReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only intents carrying an "Action" extra are handled; actions not listed below, such
			// as close, are ignored here.
			if (intent == null || intent.getStringExtra("Action") == null) {
				return;
			}
			String action = intent.getExtras().getString("Action");
			if (action.equals("newNotification")) {
				if (myPreference.getBoolean("prefNotif", false)) {
					String pkg = intent.getExtras().getString("Pkg");
					// Blacklisted packages and active quiet time both suppress notification wakes;
					// disableSensors sets the quiet flag and ACTION_SCREEN_ON clears it.
					if (!appsExcludeBlacklist.contains(pkg)
							&& !isQuietTimeActive) {
						// Mode "1" lights the screen for 1 s, mode "2" turns on pickup wake for
						// prefNotifTimeout seconds (default 10 gives 10000 ms), and mode "3" runs
						// a face search that wakes through startAirWake.
						if (myPreference.getString("prefNotifMode", "1").equals("1") && !inPocket) {
							Intent intents = new Intent("com.brabevex.smartwake.screenoff");
							intents.putExtra("Action", "close");
							sendBroadcast(intents);
							if(mWakeLock.isHeld()){
								mWakeLock.release();
							}
							mWakeLock.acquire(1000);
						} else if (myPreference.getString("prefNotifMode", "1").equals("2")) {
							int time = myPreference.getInt("prefNotifTimeout", 10) * 1000;
							if (!myPreference.getBoolean("prefUnlock", false)) {
								handler.postDelayed(resetPickup,time);
								editor.putBoolean("prefUnlock", true);
								editor.commit();
								toggleSensors();
							}
						} else if (myPreference.getString("prefNotifMode", "1").equals("3")) {
							if (!inPocket) {
								if (mCamera == null) {
									int time = myPreference.getInt("prefNotifTimeout", 10) * 1000;
									findFaceDirect(time,0);
								}
							}
						}
					}
				}
			} else if (action.equals("closeOverlay")) {
				hideOverlay();
			} else if (action.equals("screenOff")) {
				// Opens the admin request screen when lockNow would need it, then still calls
				// screenOff at once, which shows an error toast until admin is granted.
				if (!hasAdmin()
						&& !myPreference.getString("prefMethod", "1").equals("3")) {
					adminOn();
				}
				screenOff();
			} else if (action.equals("closeApp")) {
				isAppOverlayVisible = false;
			} else if (action.equals("openApp")) {
				isAppOverlayVisible = true;
            } else if (action.equals("timeoutOff")) {
                disableSensors();
                alarm.cancel(timeoutIntentOff);
			} else if (action.equals("alarmOn")) {
				disableSensors();
				alarm.cancel(alarmIntentOn);
				setAlarmOff();
			} else if (action.equals("alarmOff")) {
				alarm.cancel(alarmIntentOff);
				setAlarmOn();
				toggleSensors();
			}
		}
	}

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

	/**
	 * Drops the partial wake lock and the proximity, accelerometer and light listeners but leaves
	 * tilt and grip registered; isQuietTimeActive then blocks notification wakes until the screen
	 * next turns on.
	 */
	public void disableSensors() {
		if (mWakeLockSilent.isHeld()) {
			mWakeLockSilent.release();
		}
		unregisterProxy();
		unregisterPosition();
		unregisterLight();
		isQuietTimeActive = true;
	}

	/**
	 * Reads the sticky battery broadcast, since a null receiver returns the last value without
	 * registering; level 45 with scale 100 gives 45.0, and a missing extra gives 50.
	 */
	public float getBatteryLevel() {
		Intent batteryIntent = registerReceiver(null,
				new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
		if (level == -1 || scale == -1) {
			return 50.0f;
		}
		return ((float) level / (float) scale) * 100.0f;
	}

	/**
	 * Clears pickup state, unregisters every listener except proximity and releases the camera,
	 * then registers only what the current screen state needs. With the screen on, the pocket,
	 * table and air-sleep features use the accelerometer and proximity. With it off, pickup uses
	 * both, tilt uses the tilt sensor, and air wave or pocket use proximity.
	 */
	public void toggleSensors() {
		isStartSet = false;
		isMoved = false;
		isFirstMoved = false;
		unregisterPosition();
		unregisterGrip();
		unregisterLight();
		unregisterTilt();
		releaseCam();
		boolean air = myPreference.getBoolean("prefAirMode", false);
		boolean airWake = myPreference.getBoolean("prefAirModeWave", false);
		boolean airSleep = myPreference.getBoolean("prefAirSleep", false);
		boolean airPocket = myPreference.getBoolean("prefAirModePocket", false);
		boolean tilt = myPreference.getBoolean("prefTilt", false);
		boolean tiltSleep = myPreference.getBoolean("prefTiltSleep", false);
		if (isScreenOn) {
			// A screen-on re-arm supersedes any delayed one queued by ACTION_SCREEN_OFF.
			handler.removeCallbacks(startSensorsDelayed);
			if (myPreference.getBoolean("prefLock", false) ||
					myPreference.getBoolean("prefTable", false) ||
					air && airSleep) {
				registerPosition();
				registerProxy();
			}
		} else {
			if (myPreference.getBoolean("prefUnlock", false)) {
				registerPosition();
				registerProxy();
			}
			if (tilt) {
				registerTilt();
			}
				if (air && airPocket || air && airWake) {
					 registerProxy();
				}
			
		}
	}

    /**
     * Opens the system screen for granting device admin; a service needs FLAG_ACTIVITY_NEW_TASK to
     * start an activity.
     */
    private void adminOn() {
		ComponentName adminComponent = new ComponentName(this,
				DevAdminRec.class);
        DevicePolicyManager systemService = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

	public Boolean hasAdmin() {
		ComponentName adminComponent = new ComponentName(this,
				DevAdminRec.class);
		DevicePolicyManager devicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
		if (!devicePolicyManager.isAdminActive(adminComponent)) {
			return false;
		}
		return true;
	}

	List<String> cameraNames = null;

	/**
	 * Returns 999 when there are fewer than two cameras, otherwise the index of the last
	 * front-facing camera, or 1 if none reports front facing. A back camera at 0 and a front
	 * camera at 1 give 1.
	 */
	private int getFrontFacingCamera() {
		int front_device_cn = 1;
		CameraInfo cameraInfo = new CameraInfo();
		int cameraCount = Camera.getNumberOfCameras();
		if (cameraCount < 2) {
			front_device_cn = 999;
		} else {
			for (int camIdx = 0; camIdx < cameraCount; camIdx++) {
				Camera.getCameraInfo(camIdx, cameraInfo);
				if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
					front_device_cn = camIdx;
				}
			}
		}
		return front_device_cn;

	}

	/**
	 * Each camera call has its own try so one failure does not skip release; clearing hasFoundFace
	 * makes a face search stop counting as success after release.
	 */
	public void releaseCam() {
		if (mCamera != null) {
			try {
				mCamera.stopFaceDetection();
			} catch (Exception ex) {
			}
			try {
				mCamera.setFaceDetectionListener(null);
			} catch (Exception ex) {
			}
			try {
				mCamera.release();
			} catch (Exception ex) {
			}
			mCamera = null;
			hasFoundFace = false;
		}
		if (preview != null) {
			// The 1×1 preview window is removed along with the camera so the next search can add a
			// new one.
			mWindowManager.removeView(preview);
			preview = null;
		}
	}

	/**
	 * One-shot face search: the first detection with a face, or any detection while tooDark, runs
	 * the action chosen by type (0 air wake, 1 pickup wake, 2 tilt wake) and releases the camera.
	 * resetCam ends the search after time ms.
	 */
	private void findFaceDirect(int time,int type) {
						if (!isScreenOn) {
							tooDark = false;
							registerLight();
							hasFoundFace = false;
							handler.removeCallbacks(resetCam);
							handler.postDelayed(resetCam,time);
							final int frontId = getFrontFacingCamera();
							if (frontId != 999) {
								// The camera needs a preview surface for face detection, so it
								// opens only in surfaceCreated, after the 1×1 overlay window below
								// gets its surface.
								preview = new SurfaceView(this);
								SurfaceHolder holder = preview.getHolder();
								holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
								holder.addCallback(new SurfaceHolder.Callback() {
									public void surfaceCreated(SurfaceHolder holder) {
										try {
											mCamera = Camera.open(frontId);
											mCamera.setFaceDetectionListener(new FaceDetectionListener() {
												@Override
												public void onFaceDetection(Face[] faces, Camera camera) {
													if (faces.length > 0 && !hasFoundFace) {
														hasFoundFace = true;
														if (type == 0) {
															startAirWake();
														} else if (type == 1){
															wakeDevice();
														} else if (type == 2) {
															startTiltWake();
														}
														releaseCam();
													} else if (tooDark && !hasFoundFace) {
														hasFoundFace = true;
														if (type == 0) {
															startAirWake();
														} else if (type == 1){
															wakeDevice();
														} else if (type == 2) {
															startTiltWake();
														}
														releaseCam();
													}
												}
											});
											mCamera.setPreviewDisplay(holder);
											mCamera.startPreview();
											mCamera.startFaceDetection();
										} catch (Exception ex) {
											releaseCam();
											ex.printStackTrace();
										}
									}
									public void surfaceChanged(SurfaceHolder holder, int format, int width,
											int height) {
									}
									public void surfaceDestroyed(SurfaceHolder holder) {
									}
								});
								WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
								WindowManager.LayoutParams params = new WindowManager.LayoutParams(
										1, 1, WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
										0, PixelFormat.TRANSLUCENT);
								params.gravity = Gravity.TOP | Gravity.LEFT;
								preview.setVisibility(View.VISIBLE);
								preview.setAlpha(0.1f);
								wm.addView(preview, params);
							}
						}
					}

	/**
	 * Continuous face gate for pickup, run only when face wake is on and the screen is off.
	 * hasFoundFace follows whether a face is currently in view, so hasFoundAFace can change
	 * between samples. In darkness the camera is released and the gate is left open.
	 */
	private void findFace() {
		if (myPreference.getBoolean("prefFace", false) && !isScreenOn) {
			tooDark = false;
			registerLight();
			handler.removeCallbacks(resetCam);
			handler.postDelayed(resetCam,resetTime);
			hasFoundFace = false;
			final int frontId = getFrontFacingCamera();
			if (frontId != 999) {
				preview = new SurfaceView(this);
				SurfaceHolder holder = preview.getHolder();
				holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
				holder.addCallback(new SurfaceHolder.Callback() {
					public void surfaceCreated(SurfaceHolder holder) {
						try {
							mCamera = Camera.open(frontId);
							mCamera.setFaceDetectionListener(new FaceDetectionListener() {
								@Override
								public void onFaceDetection(Face[] faces, Camera camera) {
									if (faces.length > 0 && !hasFoundFace) {
										hasFoundFace = true;
									} else {
										if (tooDark) {
											releaseCam();
											unregisterLight();
											hasFoundFace = true;
										} else {										
											if (faces.length < 1 && hasFoundFace) {
												hasFoundFace = false;
											}
								}
							}
								}
							});
							mCamera.setPreviewDisplay(holder);
							mCamera.startPreview();
							mCamera.startFaceDetection();
						} catch (Exception ex) {
							releaseCam();
							ex.printStackTrace();
						}
					}
					public void surfaceChanged(SurfaceHolder holder, int format, int width,
							int height) {
					}
					public void surfaceDestroyed(SurfaceHolder holder) {
					}
				});
				WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
				WindowManager.LayoutParams params = new WindowManager.LayoutParams(
						1, 1, WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
						0, PixelFormat.TRANSLUCENT);
				params.gravity = Gravity.TOP | Gravity.LEFT;
				preview.setVisibility(View.VISIBLE);
				preview.setAlpha(0.1f);
				wm.addView(preview, params);
			}
		}
	}

	/**
	 * Returns true when face wake is off or a face has been seen, so the pickup paths wake without
	 * the camera unless face wake is enabled.
	 */
	public boolean hasFoundAFace() {
		if (!isFaceWake || (isFaceWake && hasFoundFace)) {
			return true;
		} else {
			return false;
		}
	}

}
