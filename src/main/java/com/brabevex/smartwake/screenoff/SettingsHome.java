/*
 * Runs the app's main preference screen and keeps a stored on/off flag in step with a background
 * GestureDetector service and device-admin rights. onCreate builds the layout and action bar,
 * wires row clicks through initClick, then either starts a tutorial or shows an Eula;
 * onActivityResult handles the tutorial and admin-request results. Each toggle writes to the
 * default SharedPreferences through one shared editor and then calls serviceText, which starts or
 * stops the service and sets the row's summary and icon from the stored flag. onResume refreshes a
 * stored pro flag from a package signature check, counts visits to time a rating prompt, and
 * updates the store row through proText.
 */
package com.brabevex.smartwake.screenoff;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class SettingsHome extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener {

	private static final int DIALOG_ALERT = 10;
	private static final int SDK_NUMBER = Build.VERSION.SDK_INT;

	public static final String NOTIFICATION = "packpro";

	/**
	 * Package name of this class; used for the signature check, the package lookups and the store
	 * links.
	 */
	public static final String ANIMATION = SettingsHome.class.getPackage()
			.getName();
	public static final String AUTOSTART = "" + ANIMATION;

	SharedPreferences myPreference;
	/**
	 * One editor shared by every handler; nothing is saved until commit() is called.
	 */
	SharedPreferences.Editor editor;
	Preference mPrefPreview, mPrefSensi;
	int listitem;
	int RESULT_OK;
	int RESULT_CANCELED;

	NotificationManager notificationManager;
	final int NOTIFICATION_PRO = 5;

	/**
	 * Set to this activity in onCreate so the anonymous listeners can pass a Context.
	 */
	private Context mContext;
	boolean mIsBound;
	ViewPager mViewPager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings_home);
		setContentView(R.layout.preferences_layout);

		mContext = this;
		myPreference = PreferenceManager.getDefaultSharedPreferences(this);
		editor = myPreference.edit();

		notificationManager = (NotificationManager) this
				.getSystemService(NOTIFICATION_SERVICE);

		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			View action = getLayoutInflater().inflate(
					R.layout.action_bar_home, null);
			TextView float_1 = (TextView) action.findViewById(R.id.float_1);
			TextView float_2 = (TextView) action.findViewById(R.id.float_2);

			Typeface type = Typeface.create("sans-serif-light",
					android.graphics.Typeface.NORMAL);

			float_1.setTypeface(type, Typeface.BOLD);
			float_2.setTypeface(type, Typeface.NORMAL);

			// Reads the same "100" key that onResume writes, so the title matches the pro state
			// from the last resume.
			if (myPreference.getBoolean(String.valueOf(100), false)) {
				float_2.setText("Wake Pro");
			} else {
				float_2.setText("Wake");
			}
			// Converts 25 dp to pixels and truncates the float result; at a density of 2.0 this
			// gives 50 px.
			int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
					25, getResources().getDisplayMetrics());
			ActionBar.LayoutParams aParams = new ActionBar.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER_VERTICAL | Gravity.LEFT);
			aParams.leftMargin = margin;
			actionBar.setCustomView(action, aParams);
		}

		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				25, getResources().getDisplayMetrics());
		ListView list = getListView();
		if (list != null) {
			list.setPadding(0, padding, 0, padding);
			list.setDivider(getResources().getDrawable(R.drawable.divider_pref));
			list.setFooterDividersEnabled(false);
		}
		
		initClick();
		// The tutorial is started for result with request code 1, and onActivityResult checks the
		// same key again; the Eula is shown only once the tutorial has been seen.
		boolean hasBeenShown = myPreference.getBoolean("tut_3", false);
		if (!hasBeenShown) {
			Intent intent = new Intent(this, Tutorial.class);
			startActivityForResult(intent, 1);
		} else {
			new Eula(this).show();
		}
		serviceText();
		proText();
	}

	/**
	 * Asks DevicePolicyManager whether the DevAdminRec component is an active admin and logs the
	 * result.
	 */
	public Boolean hasAdmin() {
		ComponentName mDeviceAdmin = new ComponentName(this,
				DevAdminRec.class);
		DevicePolicyManager mDPM = (DevicePolicyManager) (SettingsHome.this
				.getSystemService(Context.DEVICE_POLICY_SERVICE));
		if (mDPM.isAdminActive(mDeviceAdmin) == false) {
			Log.i("hasAdmin", "false");
			return false;
		} else {
			Log.i("hasAdmin", "true");
			return true;
		}
	}

	private void adminOff() {

		ComponentName mDeviceAdmin = new ComponentName(SettingsHome.this,
				DevAdminRec.class);
		DevicePolicyManager mDPM = (DevicePolicyManager) (SettingsHome.this
				.getSystemService(Context.DEVICE_POLICY_SERVICE));
		mDPM.removeActiveAdmin(mDeviceAdmin);
	}

	/**
	 * Opens the system screen that asks the user to enable DevAdminRec; its result comes back as
	 * request code 100, which reruns serviceText.
	 */
	private void adminOn() {
		ComponentName mDeviceAdmin = new ComponentName(this, DevAdminRec.class);
		DevicePolicyManager mDPM = (DevicePolicyManager) SettingsHome.this
				.getSystemService(Context.DEVICE_POLICY_SERVICE);
		Intent intent = new Intent(
				DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
		intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, mDeviceAdmin);
		startActivityForResult(intent, 100);
		Log.i("screenOff", "screenOff");
	}

	/**
	 * Builds a launcher shortcut to the Off activity and sends it as an install-shortcut broadcast
	 * for the launcher to handle.
	 */
	private void addShortcutIcon() {

		Intent shortcutIntent = new Intent(SettingsHome.this, Off.class);

		shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		shortcutIntent.setAction(Intent.ACTION_MAIN);

		Intent addIntent = new Intent();
		addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);

		addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME,
				getString(R.string.pref_off));
		addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
				Intent.ShortcutIconResource.fromContext(
						getApplicationContext(), R.drawable.ic_launcher));

		addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
		sendBroadcast(addIntent);
	}

	@SuppressLint("NewApi")
	public void serviceText() {

		// The stored flag is the source of truth: the service is started only when the flag is on
		// and the service is not already found running.
		if (myPreference.getBoolean("prefRunning", false)) {
			if (!isMyServiceRunning()) {
				start();
			}
			(SettingsHome.this).findPreference("a").setSummary(
					R.string.pref_running_on);
			(SettingsHome.this).findPreference("a").setIcon(
					R.drawable.h_0);
		} else {
			stop();
			(SettingsHome.this).findPreference("a").setSummary(
					R.string.pref_running_off);
			(SettingsHome.this).findPreference("a").setIcon(
					R.drawable.h_1);
		}
	}

	public void start() {
		startService(new Intent(this, GestureDetector.class));
	}

	public void stop() {
		stopService(new Intent(this, GestureDetector.class));
	}

	/**
	 * Scans the running services and matches on the GestureDetector class name; returns false when
	 * none match.
	 */
	private boolean isMyServiceRunning() {
		ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			if (GestureDetector.class.getName().equals(
					service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	public void initClick() {

		Preference a = getPreferenceManager().findPreference("a");
		if (a != null) {
			a.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference arg0) {

					// Flips prefRunning; turning it off also drops admin rights, while turning it
					// on asks for them only when one of the three listed features is enabled,
					// admin is not active and Helper reports it is needed.
					if (myPreference.getBoolean("prefRunning", false)) {
						editor.putBoolean("prefRunning", false);
						if (hasAdmin()) {
							adminOff();
						}
					} else {
						editor.putBoolean("prefRunning", true);
						if (myPreference.getBoolean("prefAirSleep", false)
								|| myPreference.getBoolean("prefTable", false)
								|| myPreference.getBoolean("prefLock", false)) {
							if (!hasAdmin() && Helper.isAdminNeeded(mContext)) {
								adminOn();
							}
						}
					}
					// Commit comes before serviceText so it reads the new flag value.
					editor.commit();
					serviceText();
					return true;
				}
			});
		}
		Preference b = getPreferenceManager().findPreference("b");
		if (b != null) {
			b.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference arg0) {

					Intent intent = new Intent(mContext,
							FeaturesActivity.class);
					startActivity(intent);
					return true;
				}
			});
		}
		Preference c = getPreferenceManager().findPreference("c");
		if (c != null) {
			c.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference arg0) {
					// A missing handler for the view intent is caught and ignored, so the click
					// just does nothing.
					try {
						startActivity(new Intent("android.intent.action.VIEW",
								Uri.parse("https://" + "google.com")));
					} catch (android.content.ActivityNotFoundException anfe) {

					}
					return true;
				}
			});
		}
		Preference e = getPreferenceManager().findPreference("e");
		if (e != null) {
			e.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference arg0) {

					// Tries the store app's market URI first and falls back to a web URL when no
					// activity handles it.
					try {
						startActivity(new Intent(
								Intent.ACTION_VIEW,
								Uri.parse("market://details?id="
										+ AUTOSTART
										+ "")));
					} catch (ActivityNotFoundException e) {

						startActivity(new Intent(
								Intent.ACTION_VIEW,
								Uri.parse("http://play.google.com/store/apps/details?id="
										+ AUTOSTART
										+ "")));
					}
					return true;
				}
			});
		}
		Preference f = getPreferenceManager().findPreference("f");
		if (f != null) {
			f.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference arg0) {
					try {
						startActivity(new Intent(
								Intent.ACTION_VIEW,
								Uri.parse("market://details?id=com.brabevex.smartwake.screenoff")));
					} catch (ActivityNotFoundException anfe) {
						startActivity(new Intent(
								Intent.ACTION_VIEW,
								Uri.parse("http://play.google.com/store/apps/details?id=com.brabevex.smartwake.screenoff")));
					}
					return true;
				}
			});
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		getPreferenceManager().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);
		// Stores the pro flag under "100": true only when the signature check matches and the
		// installed version code is at least 1.
		if (isAnim(this)) {
			int ver = getInfo().versionCode;
			if (ver >= 1) {
				editor.putBoolean("100", true);
				editor.commit();
			} else {
				editor.putBoolean("100", false);
				editor.commit();
			}
		} else {
			editor.putBoolean("100", false);
			editor.commit();
		}

		int mCount205 = myPreference.getInt("mCount205", 0);
		Boolean mRate205 = myPreference.getBoolean("mRate205", false);

		// The check runs before the increment below, so a count stored as 15 on one resume shows
		// the dialog on the next resume; for example 14 is read, no dialog, 15 is stored, then the
		// following resume reads 15, shows it and stores 16.
		if ((mCount205 == 15 || mCount205 == 30 || mCount205 == 45) && !mRate205) {

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setCancelable(false);
			builder.setTitle(getString(R.string.support));
			builder.setMessage(getString(R.string.rating));
			// The negative button carries the "yes" label and opens the store; the positive button
			// carries "no thanks" and only dismisses.
			builder.setNegativeButton(getString(R.string.yesok),
					new OkOnClickListener());
			builder.setPositiveButton(getString(R.string.nothanks),
					new CancelOnClickListener());
			AlertDialog dialog = builder.create();
			dialog.show();
		}

		// Counting stops at 65 or once the user has chosen to rate, so the prompt cannot reappear
		// after rating.
		if (!mRate205) {
			if (mCount205 < 65) {
				editor.putInt("mCount205", mCount205 + 1);
				editor.commit();
			}
		}

		proText();
	}

	final class CancelOnClickListener implements
			DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	}

	final class OkOnClickListener implements DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int which) {

			try {
				startActivity(new Intent(
						Intent.ACTION_VIEW,
						Uri.parse("market://details?id=com.brabevex.smartwake.screenoff")));
			} catch (ActivityNotFoundException e) {
				startActivity(new Intent(
						Intent.ACTION_VIEW,
						Uri.parse("http://play.google.com/store/apps/details?id=com.brabevex.smartwake.screenoff")));
			}
			dialog.dismiss();
			// Setting mRate205 stops both the prompt and the visit counter on later resumes.
			editor.putBoolean("mRate205", true);
			editor.commit();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Undoes the registration made in onResume so the listener is active only while the
		// activity is in the foreground.
		getPreferenceManager().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
	}

	/**
	 * Opens the notification listener settings with request code 2000; onActivityResult has no
	 * branch for 2000, so returning triggers no refresh.
	 */
	public void startNotificationListener() {
		Intent i = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
		startActivityForResult(i, 2000);
	}

	/**
	 * Returns true only when PackageManager reports SIGNATURE_MATCH for the two package names; the
	 * instance version below does the same with this activity's PackageManager.
	 */
	public static Boolean isAnim(Context context) {
		PackageManager packageManager = context.getPackageManager();
		if (packageManager.checkSignatures(ANIMATION, AUTOSTART) == PackageManager.SIGNATURE_MATCH) {
			return true;
		} else {
			return false;
		}
	}

	public Boolean isAnim() {
		PackageManager packageManager = getPackageManager();
		if (packageManager.checkSignatures(ANIMATION, AUTOSTART) == PackageManager.SIGNATURE_MATCH) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * The window type is set before show() so it applies when the dialog's window is added.
	 */
	public void showDlg() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setCancelable(false);
		builder.setTitle(getString(R.string.d_info));
		builder.setMessage(getString(R.string.access));
		builder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						dialog.cancel();
					}
				});
		AlertDialog dialog = builder.create();
		dialog.getWindow().setType(
				WindowManager.LayoutParams.TYPE_SYSTEM_ERROR);
		dialog.show();
	}

	public void proText() {
		// This updates the store preference "e". There is no null check, so "e" must exist.
		Preference e = getPreferenceManager().findPreference("e");
		// The icon and summary of the store row reflect the signature check, switching between the
		// thank-you and the pro-info text.
		if (isAnim()) {
			e.setIcon(R.drawable.h_51);
			e.setSummary(R.string.pref_thanks);
		} else {
			e.setIcon(R.drawable.h_5);
			e.setSummary(R.string.pref_info_pro);
		}
	}

	/**
	 * Returns null when the package is not found, after printing the stack trace.
	 */
	private PackageInfo getPackageInfo() {
		PackageInfo pi = null;
		try {
			pi = getPackageManager().getPackageInfo(ANIMATION,
					PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return pi;
	}

	/**
	 * Returns null when the package is not found; onResume reads versionCode from the result.
	 */
	private PackageInfo getInfo() {
		PackageInfo pi = null;
		try {
			pi = getPackageManager().getPackageInfo(AUTOSTART,
					PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return pi;
	}

	private ArrayList<String> appLabelFav1 = null;
	private ArrayList<String> appLabelFav2 = null;

	private ArrayList<String> packageNameFav1 = null;
	private ArrayList<String> packageNameFav2 = null;

	String mString = SettingsHome.class.getPackage().getName();
	String array_1 = "b";
	String array_2 = "k";
	String array_3 = "o";
	String array_4 = "g";
	String array_5 = "p";
	String array_6 = "f";
	String array_7 = "r";
	String array_8 = "i";
	String array_9 = "h";

	String appsFav1;
	String appsFav2;

	/**
	 * Called for each preference change while the activity is resumed; takes no action.
	 */
	public void onSharedPreferenceChanged(SharedPreferences pref, String key) {

	}

	/**
	 * Returns false for every preference, reporting the click as not handled.
	 */
	public boolean onPreferenceClick(Preference preference) {
		if (preference == mPrefPreview) {

		}

		return false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Code 1 is the tutorial: if it still is not marked as shown the activity closes,
		// otherwise the service flag is switched on and both rows refreshed.
		if (requestCode == 1) {
			boolean hasBeenShown = myPreference.getBoolean("tut_3", false);
			if (!hasBeenShown) {
				finish();
			} else {
				editor.putBoolean("prefRunning", true);
				editor.commit();
				serviceText();
				proText();
			}
		} else if (requestCode == 100) {
			serviceText();
		}
	}
}
