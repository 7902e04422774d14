/*
 * Builds the pick-up settings screen from the settings_pick XML and keeps it in step with the
 * default shared preferences. onCreate fills list summaries, locks the pro items when the
 * signature check fails and makes prefEnergy open SettingsGeneral. The change listener is
 * registered in onResume and removed in onPause, so onSharedPreferenceChanged only runs while the
 * screen is visible. Each resume repeats the pro lock and turns prefFace off when no front camera
 * reports face detection. Dialog listeners and the device admin helpers start other screens
 * through startActivityForResult, whose results are only passed on to the base class.
 */
package com.brabevex.smartwake.screenoff;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.Toast;

import java.util.Calendar;
import java.util.List;

@SuppressWarnings("deprecation")
public class SettingsPick extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	@SuppressWarnings("unused")
	boolean isXposed,mIsBound;
	private Context mContext;
	/**
	 * Same default store that the preference widgets on this screen read and write, so values read
	 * here match what the user sees.
	 */
	SharedPreferences myPreference;
	SharedPreferences.Editor editor;
	NotificationManager notificationManager;
	Preference mPrefSensi;
	
	int RESULT_OK, RESULT_CANCELED;
	
	String mString = SettingsPick.class.getPackage().getName();
	
	private static final int SDK_NUMBER = Build.VERSION.SDK_INT;  
	public static final String ANIMATION = HomeActivity.class.getPackage().getName();
	public static final String AUTOSTART = ANIMATION + "";
	
	private int mHour;
    private int mMinute;
	private int mYear;
	private int mMonth;
    private int mDay;
	
	
	// Default method
	 @Override
		public boolean onOptionsItemSelected (MenuItem item) {

			boolean ret;
			
			int id = item.getItemId();
	        
			switch (id) {
			
			case android.R.id.home://Same as back
				finish();
				ret = true;
				break;
			default:
				// If we did not handle it, return the super's value
				ret = super.onOptionsItemSelected(item);
				break;
			}
			
			return ret;
			
		}
	 // Default method
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Must run before any findPreference call below, or those lookups find nothing and
		// disableP throws.
		addPreferencesFromResource(R.xml.settings_pick);//Set xml
		// The layout has to contain the list view that PreferenceActivity uses to show the
		// preferences.
		setContentView(R.layout.preferences_layout);//Set the layout (activity)
		
		this.mContext = this;
		
		myPreference = PreferenceManager.getDefaultSharedPreferences(this);//Instance for pref
	    editor = myPreference.edit();//Editor to edit pref
	    
	    notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);//Notification service
	    
		if (SDK_NUMBER < 21) {//If SDK is less than API 21
			
			getActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colMain_1)));// Declare the background color of ActionBar
			
			getActionBar().setIcon(android.R.color.transparent);// Declare the icon transparent color of ActionBar
			
		}
		getActionBar().setDisplayHomeAsUpEnabled(true);//Forces action adding the ability to go "back"
		
		// Summaries are filled once here; after that only onSharedPreferenceChanged refreshes
		// them.
		for (int i=0;i<getPreferenceScreen().getPreferenceCount();i++) {
			initSummary(getPreferenceScreen().getPreference(i));
		}
		
		ListView listView = getListView();
		if (listView != null) {
			listView.setDivider(getResources().getDrawable(R.drawable.divider_pref));//If there is a listview we set the divider
		}
		
		// Free Version
		if (!isAnim()) {

			disableP();
			
		}
		
		/*
		 * Opens the general settings
		 */
		Preference mPrefEnergy = getPreferenceManager().findPreference("prefEnergy");
		if (mPrefEnergy != null) {
			mPrefEnergy.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				
				@Override
				public boolean onPreferenceClick(Preference arg0) {
					Intent mIntent = new Intent(mContext, SettingsGeneral.class);
	                startActivity(mIntent);
					return true;
				}
			});
		}
		
	}
	
	/**
	 * Returns null when the package is not installed; the lookup failure is only printed.
	 */
	private PackageInfo getPackageInfo() {
        PackageInfo pi = null;
        try {
            pi = getPackageManager().getPackageInfo(ANIMATION, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return pi;
    }
	
	@SuppressWarnings("deprecation")
	public void showDlg() {
		
		String info = null;
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setCancelable(false);	
		info = getString(R.string.d_info);
		builder.setTitle(info);
		info = getString(R.string.pro);
		builder.setMessage(info);
		
		info = getString(R.string.pref_info_pro);
		builder.setPositiveButton(info, new OkOnClickListener());
		builder.setNegativeButton(android.R.string.ok, new CancelOnClickListener());
		
		AlertDialog dialog = builder.create();
		dialog.show();

	}
	
	final class OkOnClickListener implements DialogInterface.OnClickListener {
		/**
		 * Tries the market scheme first; if no app handles it, ActivityNotFoundException is caught
		 * and the same store page opens as a web address.
		 */
		public void onClick(DialogInterface dialog, int which) {
			try {
				
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + AUTOSTART)));
			
			} catch (ActivityNotFoundException anfe) {
				
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + AUTOSTART)));
			
			}
			
			dialog.dismiss();
		}
	}
	
	final class CancelOnClickListener implements DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int which) {
			
			dialog.dismiss();			
		}

	}
	
	final class KeybOnClickListener implements DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			
			// Opens the system notification access screen with request code 200; its result only
			// reaches the base class in onActivityResult.
			Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
        	startActivityForResult(intent, 200);
			
		}

	}
	
	// Default method, start running preferences
    @Override
    public void onResume() {
        super.onResume();
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);//Register shared preferences
       
        // prefFace is checked after disableP, so on a device without a usable front camera its pro
        // icon is cleared and the summary shows the feature text.
        if (!isAnim()) {
			
			disableP();
			
		}
        if (!hasFrontCam()) {
			findPreference("prefFace").setIcon(null);
            findPreference("prefFace").setEnabled(false);
            findPreference("prefFace").setSummary(R.string.pref_feature);
		}
        
    }
	// Default method, stop running preferences
	@Override
    public void onPause() {
        super.onPause();
        // Without this, changes made while the screen is paused would still call back into this
        // activity.
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);//Unregister shared preferences
    }
	// Compares the package signatures
	public Boolean isAnim() {
		
		PackageManager manager = this.getPackageManager();
		if (manager.checkSignatures(ANIMATION, AUTOSTART) == PackageManager.SIGNATURE_MATCH) {
			return true;
		} else {
			return false;
		}
		
	}
	
	/**
	 * Asks the launcher by broadcast to add a home screen shortcut that starts Off; the flags
	 * start it in a new task and clear activities above it.
	 */
	private void addShortcutIcon() {
		Intent mHome = new Intent(this, Off.class);
		mHome.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mHome.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		mHome.setAction(Intent.ACTION_MAIN);
		
		Intent addIntent = new Intent();
		addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, mHome);
		addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.pref_off));
		addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(getApplicationContext(), R.drawable.ic_launcher));
		addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
		
		sendBroadcast(addIntent);
		
	}
	// Disable "PRO" preferences
	public void disableP() {
		
		// Each of these keys must exist in settings_pick, or findPreference returns null and this
		// method throws NullPointerException.
		findPreference("prefFace").setEnabled(false);
		findPreference("prefFace").setIcon(R.drawable.pro_item_bl);
		
		findPreference("prefVibratePick").setEnabled(false);
		findPreference("prefVibratePick").setIcon(R.drawable.pro_item_bl);
		
		findPreference("prefOffOnUsb").setEnabled(false);
		findPreference("prefOffOnUsb").setIcon(R.drawable.pro_item_bl);
		
	}

	// Disable all top-level preferences
	public void disableSD() {
		
		// Only direct children of the screen are changed; preferences nested inside categories are
		// not touched by this loop.
		for (int i=0;i<getPreferenceScreen().getPreferenceCount();i++) {
			getPreferenceScreen().getPreference(i).setEnabled(false);
		}
		
	}
	
	// Enable all top-level preferences
	public void enableSD() {
		
		for (int i=0;i<getPreferenceScreen().getPreferenceCount();i++) {
			getPreferenceScreen().getPreference(i).setEnabled(true);
		}
		
	}
	
	@SuppressLint("NewApi")
	public boolean hasUsage() {
		// Queries the last hour of daily usage stats and returns true only if at least one entry
		// comes back; an empty list is also what the system returns when usage access has not been
		// granted.
		boolean ret = false;
		Calendar beginCal = Calendar.getInstance();
		beginCal.add(Calendar.HOUR_OF_DAY, -1);
		
		Calendar endCal = Calendar.getInstance();
		
		UsageStatsManager usageStatsManager = (UsageStatsManager) getSystemService("usagestats");
		if (null != usageStatsManager) {
			List<UsageStats> queryUsageStats = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, beginCal.getTimeInMillis(), endCal.getTimeInMillis());
			if (null != queryUsageStats && queryUsageStats.size() > 0) {
				ret = true;
			}
		}
		return ret;
	}
	
	// Checks whether a package is installed
	public boolean isPackageInstalled(String name) {
		
		// Uses mContext, so this must not be called before onCreate has set it.
		boolean ret;
		PackageManager pM = mContext.getPackageManager();
		
		try {
			
			pM.getPackageInfo(name, PackageManager.GET_META_DATA);//Read
			
			ret = true;//It does exist
			
		} catch (PackageManager.NameNotFoundException nnfe) {
			
			ret = false;//It doesn't exist
		}
		
		return ret;
		
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent result) {//Notified when a choose/activity return to this activity
		
		super.onActivityResult(requestCode, resultCode, result);
			
	}
	
	private void initSummary(Preference p) {
		
		// Walks into categories recursively so nested list preferences get summaries too; other
		// kinds of group are handed to updatePrefSummary and left unchanged.
		if (p instanceof PreferenceCategory) {
			PreferenceCategory pCat = (PreferenceCategory) p;
			for (int i = 0; i < pCat.getPreferenceCount(); i++) {
				initSummary(pCat.getPreference(i));
			}
		} else {
			updatePrefSummary(p);
		}
		
	}
	
	private void updatePrefSummary(Preference p) {
		
		// Only list preferences get a summary, the visible label matching the stored value; a null
		// preference, as from a key not on this screen, is skipped by the instanceof test.
		if (p instanceof ListPreference) {
			ListPreference listPref = (ListPreference) p;
			p.setSummary(listPref.getEntry());
		}
		
	}
	
	//Check if admin is enabled
	public Boolean hasAdmin() {
		
		ComponentName mCN = new ComponentName(this, DevAdminRec.class);//Instance for accessing info about DevAdminRec class
		DevicePolicyManager mDPM = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);//Instance to set up the admin
		
		// Asks the device policy service whether DevAdminRec is an active admin; the result is
		// also logged.
		boolean adminActive = mDPM.isAdminActive(mCN);//Boolean with status of admin
		
		if (adminActive == false) {
			Log.i("hasAdmin", "false");//Admin is disable
			return false;
		} else {
			Log.i("hasAdmin", "true");//Admin is enable
			return true;
		}
		
	}
	
	 private void adminOff() {
			
			ComponentName mCN = new ComponentName(this, DevAdminRec.class);//Instance for accessing info about DevAdminRec class
			DevicePolicyManager mDPM = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);//Instance for setting up the admin
			
			// Takes DevAdminRec out of the active admins right away, without a confirmation
			// screen.
			mDPM.removeActiveAdmin(mCN);//Remove the admin
		
	}
	
	private void adminOn() {
		 
		 ComponentName mCN = new ComponentName(this, DevAdminRec.class);//Instance for accessing info about DevAdminRec class
		 DevicePolicyManager mDPM = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);//Instance for setting up the admin
		 
        // Launch the activity to have the user enable our admin.
        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);//Refers the request to enable admin, intent that will be called the enabling activity
        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, mCN);//Specifies the admin that is being enabled.
        // Shows the system screen asking the user to activate DevAdminRec; request code 100 is
        // only passed on in onActivityResult.
        startActivityForResult(intent, 100);//Request to enable admin and perform the specified operation
        Log.i("screenOff", "screenOff");
	}
	
	private boolean hasGripSensor() {
		
		SensorManager mSensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
		int TYPE_GRIP = 65560;
		// Looks up a default sensor of this type and gives false when the device has none.
		Sensor gripSensor = mSensorManager.getDefaultSensor(TYPE_GRIP);//Vendor-specific grip sensor type
		return gripSensor != null;
	}
	
	private boolean hasFrontCam() {
		
		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		int cameraCount = Camera.getNumberOfCameras();
		// Returns true on the first front camera whose parameters report at least one detectable
		// face, for example a maximum of 5; cameras with 0 are skipped.
		for ( int camIdx = 0; camIdx < cameraCount; camIdx++ ) {
		    Camera.getCameraInfo( camIdx, cameraInfo );
		    if ( cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ) {
		        try {
		            // Opening can throw a RuntimeException, for example when another app holds the
		            // camera; that camera is then skipped and the loop goes on.
		            Camera cam = Camera.open( camIdx );
		            Camera.Parameters cParams = cam.getParameters();
		            int maxNumFaces = cParams.getMaxNumDetectedFaces();
		            // Released before the check so the camera is free again whether or not it
		            // qualifies.
		            cam.release();
		            if (maxNumFaces > 0) {
		            	return true;
		            }
		        } catch ( RuntimeException e ) {
		        	
		        }
		    }
		}
		return false;
	}
	
	// Called every time a pref is modified
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		
		// Warns only when prefFace has just been switched on and the device has no light sensor;
		// the preference itself stays on.
		if (key.equals("prefFace") && myPreference.getBoolean("prefFace", false)) {
			SensorManager mSensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
			Sensor lightSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);//Light sensor
			
			if (lightSensor == null) {
				Toast.makeText(this, getString(R.string.pref_no_light), Toast.LENGTH_LONG).show();
			}
			
		}
		updatePrefSummary(findPreference(key));//Update prefs via key
	}

	
}
