/*
 * Drives a preference screen for the tilt settings. onCreate loads the settings_tilt XML, fills
 * ListPreference summaries with their chosen entries and styles the list. Both onCreate and
 * onResume lock two items through disableP when isAnim's signature check fails. While the screen
 * is resumed it listens to the default SharedPreferences, so onSharedPreferenceChanged refreshes
 * summaries and reacts to specific keys, either by checking for a light sensor or by opening the
 * overlay permission screen. Helper methods probe device capabilities (front camera with face
 * detection, usage access, device admin, installed packages) and open system or store screens
 * through dialogs and small listener classes.
 */
package com.brabevex.smartwake.screenoff;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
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
import android.graphics.Color;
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
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.Calendar;
import java.util.List;

public class SettingsTilt extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

  boolean isXposed;
  boolean mIsBound;

  	/**
  	 * Read once when the class loads; every API-level branch in this activity compares against
  	 * this value.
  	 */
  	private static final int SDK_NUMBER = Build.VERSION.SDK_INT;

  

	private int mYear;
	private int mMonth;
	private int mDay;
	private Context mContext;
	private int mHour;
	private int mMinute;
	SharedPreferences.Editor editor;
	SharedPreferences myPreference;
	android.preference.Preference mPrefSensi;
	android.app.NotificationManager notificationManager;

	/**
	 * Package name taken from SettingsHome's class and used by getPackageInfo and isAnim;
	 * AUTOSTART is built from the same string and also names the store listing opened by
	 * OkOnClickListener.
	 */
	public static final String ANIMATION = SettingsHome.class.getPackage().getName();
	public static final String AUTOSTART = ""+ANIMATION;
	String mString = SettingsTilt.class.getPackage().getName();


	int RESULT_OK;
	int RESULT_CANCELED;

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
            default:
                return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Preferences must be loaded before the loop below walks getPreferenceScreen(), or there
		// would be no items to summarise.
		addPreferencesFromResource(R.xml.settings_tilt);
			
		setContentView(R.layout.preferences_layout);
		mContext = this;

		myPreference = PreferenceManager.getDefaultSharedPreferences(this);
		editor = myPreference.edit();
		
		notificationManager = (android.app.NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// Before API 21 the action bar gets the app colour as its background and a transparent
		// icon; later versions keep the theme's bar.
		if(SDK_NUMBER < 21){
            getActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colMain_1)));
            getActionBar().setIcon(android.R.color.transparent);
        }
		
		getActionBar().setDisplayHomeAsUpEnabled(true);
        
		// Only top-level entries are iterated here; initSummary recurses into categories, so
		// nested ListPreferences also get their summaries.
		for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); i++) {
			initSummary(getPreferenceScreen().getPreference(i));

		}
		ListView lv = getListView();
		if(lv != null){ 
			lv.setDivider(getResources().getDrawable(R.drawable.divider_pref));
		} 

		
		// Locked items are disabled at creation and again in onResume, so the lock still applies
		// after returning from another screen.
		if(!isAnim()){
			disableP();
		}

	}
	
	  /**
	   * Returns null, after printing the stack trace, when the ANIMATION package is not found, so
	   * callers must handle a null result.
	   */
	  private PackageInfo getPackageInfo(){
	      PackageInfo pi = null;
	      try {
	          pi = getPackageManager().getPackageInfo(ANIMATION, PackageManager.GET_ACTIVITIES);
	      } catch (PackageManager.NameNotFoundException e) {
	          e.printStackTrace();
	      }
	      return pi;
	  }


   /**
    * The dialog is not cancelable, so back or an outside tap cannot close it; the positive button
    * leads to the store via OkOnClickListener and the negative one only dismisses.
    */
   public void showDlg() {
     AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
     builder.setCancelable(false);
     builder.setTitle(getString(R.string.d_info));
     builder.setMessage(getString(R.string.pro));
     builder.setPositiveButton(getString(R.string.pref_info_pro), new OkOnClickListener());
     builder.setNegativeButton(android.R.string.ok, new CancelOnClickListener());
     AlertDialog dialog = builder.create();
     dialog.show();

   }


   /**
    * Shows the launcher icon alone in a titleless, transparent dialog; tapping the image dismisses
    * it, and the dismiss listener does nothing.
    */
   public void showImage(){
     final Dialog builder = new Dialog(this);

     builder.requestWindowFeature(Window.FEATURE_NO_TITLE);

     // Transparent, so only the image is visible.
     builder.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
     builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
       @Override
       public void onDismiss(DialogInterface dialogInterface) {
       }
     });

     ImageView imageView = new ImageView(this);
       imageView.setScaleType(ImageView.ScaleType.CENTER);
     imageView.setBackgroundResource(R.drawable.ic_launcher);
      imageView.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
              builder.dismiss();
          }
      });
   
     // dp sizes are converted to pixels for the current screen: at density 2.0 the box is 600 by
     // 900 px, and the image is centred in it without scaling.
     int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,300, getResources().getDisplayMetrics());
     int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,450, getResources().getDisplayMetrics());
     builder.addContentView(imageView, new RelativeLayout.LayoutParams(width, height));
     builder.show();
   }


  @Override
	public void onResume() {
		super.onResume();

		// Registered here and removed in onPause, so preference changes are handled only while the
		// screen is in the foreground.
		getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

		if(!isAnim()){
			disableP();
		}

        // hasFrontCam opens each front camera, so this probe runs on every resume; without a
        // face-detecting front camera the face option loses its icon, is disabled and gets the
        // pref_feature text as its summary.
        if(!hasFrontCam()){
            findPreference("prefFaceTilt").setIcon(null);
            findPreference("prefFaceTilt").setEnabled(false);
            findPreference("prefFaceTilt").setSummary(R.string.pref_feature);
        }
		
	}

	@Override
	public void onPause() {
		super.onPause();
		getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}


	/**
	 * Returns true only when PackageManager reports SIGNATURE_MATCH between the packages named by
	 * ANIMATION and AUTOSTART; any other result, including a package that is not found, returns
	 * false and leads callers to disableP.
	 */
	public Boolean isAnim(){
		
		PackageManager packageManager = getPackageManager();
		int mSig = packageManager.checkSignatures(ANIMATION, AUTOSTART);

		if (mSig == PackageManager.SIGNATURE_MATCH) {
			return true;
		}else{
			return false;
		}

			
	}
	
	
	
	/**
	 * Asks the launcher, through the INSTALL_SHORTCUT broadcast, to add a home-screen icon named
	 * pref_off that starts Off in a new task and clears any activities above it; the shortcut
	 * appears only if the launcher handles that broadcast.
	 */
	private void addShortcutIcon() {
		// Add shortcut   
		Intent shortcutIntent = new Intent(this, Off.class);
		shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		shortcutIntent.setAction(Intent.ACTION_MAIN);

		Intent addIntent = new Intent();
		addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
		addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.pref_off));
		addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(getApplicationContext(), R.drawable.ic_launcher));

		addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
		sendBroadcast(addIntent);
	}
	
	
	
	/**
	 * Each lookup is null-checked, so a key missing from the XML is skipped; the locked items get
	 * the pro_item_bl icon as a marker.
	 */
	public void disableP(){

		if(findPreference("prefFaceTilt") != null){
			findPreference("prefFaceTilt").setEnabled(false);
		}
		if(findPreference("prefFaceTilt") != null){
			findPreference("prefFaceTilt").setIcon(R.drawable.pro_item_bl);	
		}
	
		if(findPreference("prefVibrateTiltWake") != null){
			findPreference("prefVibrateTiltWake").setEnabled(false);
		}
		if(findPreference("prefVibrateTiltWake") != null){
			findPreference("prefVibrateTiltWake").setIcon(R.drawable.pro_item_bl);	
		}
		

	}

	/**
	 * Acts only on direct children of the screen, because this loop does not recurse the way
	 * initSummary does; enableSD below has the same reach.
	 */
	public void disableSD(){
		for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); i++) {
			getPreferenceScreen().getPreference(i).setEnabled(false);
		}
	}
	

	
	public void enableSD(){
		for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); i++) {
			getPreferenceScreen().getPreference(i).setEnabled(true);
		}
	}
	
	@SuppressLint("NewApi")
	public boolean hasUsage() {
		
	    boolean granted = false;
	    Calendar beginCal =  Calendar.getInstance();

        // Set begin calendar to 1 hour earlier
        beginCal.add(Calendar.HOUR_OF_DAY, -1);

        // Take current time as end calendar
        Calendar endCal = Calendar.getInstance();
	        UsageStatsManager usageStatsManager = (UsageStatsManager) getSystemService("usagestats");
	        if (usageStatsManager != null) {
	            List<UsageStats> stats = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, beginCal.getTimeInMillis(), endCal.getTimeInMillis());
	            if (stats != null) {
	                if (stats.size() > 0) granted = true;
	            }
	        }
	    return granted;
	}

	
	
    /**
     * The package-manager lookup is the test: NameNotFoundException means not installed, and any
     * other outcome means installed. It uses mContext, so it must not run before onCreate sets
     * that field.
     */
    public boolean isPackageInstalled(String pkgName) {
        PackageManager pm = mContext.getPackageManager();
        boolean installed;
        try {
           pm.getPackageInfo(pkgName, PackageManager.GET_META_DATA);
           installed = true;
        } catch (PackageManager.NameNotFoundException e) {
           installed = false;
        }
        return installed;
    }
    
    
    
    @Override
	public void onActivityResult(int requestCode,
			int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		
	}
	@SuppressWarnings("deprecation")
	private void initSummary(Preference p) {
		if (p instanceof PreferenceCategory) {
			PreferenceCategory pCat = (PreferenceCategory) p;
			for (int i = 0; i < pCat.getPreferenceCount(); i++) {
				initSummary(pCat.getPreference(i));
			}
		} else {
			updatePrefSummary(p);
		}

	}

	@SuppressWarnings("deprecation")
	private void updatePrefSummary(Preference p) {
		if (p instanceof ListPreference) {
			ListPreference listPref = (ListPreference) p;
			p.setSummary(listPref.getEntry());
		}
	}

	/**
	 * Reports whether DevAdminRec is an active device administrator and logs the answer under the
	 * tag hasAdmin.
	 */
	public Boolean hasAdmin() {
		ComponentName adminComponent = new ComponentName(this, DevAdminRec.class);
		DevicePolicyManager devicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
		Boolean b;
		if (!devicePolicyManager.isAdminActive(adminComponent)) {
			Log.i("hasAdmin", "false");
			b = false;
		} else {
			Log.i("hasAdmin", "true");
			b = true;
		}
		return b;
	}

	/**
	 * Deactivates the DevAdminRec administrator directly, with no confirmation screen.
	 */
	private void adminOff() {
		ComponentName adminComponent = new ComponentName(this, DevAdminRec.class);
		DevicePolicyManager devicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
		devicePolicyManager.removeActiveAdmin(adminComponent);
	}

	/**
	 * Device admin can only be granted by the user, so this opens the system screen for
	 * DevAdminRec with request code 100; onActivityResult receives the result but does not act on
	 * it.
	 */
	private void adminOn() {
		ComponentName adminComponent = new ComponentName(this, DevAdminRec.class);
		DevicePolicyManager devicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
		Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
		intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent);
		startActivityForResult(intent, 100);
		Log.i("screenOff", "screenOff");
	}

	/**
	 * Tries the store app's market scheme first and, when no activity handles it, falls back to
	 * the web listing for the same AUTOSTART package; a failure of the fallback is not caught.
	 */
	final class OkOnClickListener implements
	DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int which) {

			try {
				startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse("market://details?id="+AUTOSTART)));
			} catch (android.content.ActivityNotFoundException anfe) {
				startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse("http://play.google.com/store/apps/details?id="+AUTOSTART)));
			}
			dialog.dismiss();
		}
	}

	final class CancelOnClickListener implements
	DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();

		}
	}
	
	/**
	 * Dismisses the dialog first, then opens the notification listener access settings with
	 * request code 200.
	 */
	final class KeybOnClickListener implements
	DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			Intent intent=new Intent(android.provider.Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
			startActivityForResult(intent,200);

		}
	}
	@Override
	@SuppressLint("NewApi")
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {


	    
	    // prefTiltSleep takes no action beyond the summary refresh at the end.
	    if(key.equals("prefTiltSleep")){

	    }else{

	    	if(key.equals("prefFaceTilt")){
	    		// The light-sensor check depends on prefFaceAir, not on the new prefFaceTilt
	    		// value, so it runs on any change to prefFaceTilt while prefFaceAir is true.
	    		if(myPreference.getBoolean("prefFaceAir",false)){
	    			SensorManager mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
	    			Sensor light = mSensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
	    			if(light == null) {
	    				Toast.makeText(this,getString(R.string.pref_no_light),Toast.LENGTH_LONG).show();
	    			}
	    		}
	    	} else {
                if (key.equals("prefMethod")) {
                    if (SDK_NUMBER >= 23) {
                        // With the default "1", an unset method never triggers this branch; only
                        // value "3" needs overlay permission, which is checked only on API 23 and
                        // up.
                        if (myPreference.getString("prefMethod", "1").equals("3")) {
                            if (!Settings.canDrawOverlays(this)) {
                                startOverlayAccess();
                            }
                        }
                    }
                }
            }
		
	    }
	   
	    // findPreference returns null for keys that are not on this screen, and
	    // updatePrefSummary's instanceof test then does nothing.
	    updatePrefSummary(findPreference(key));

	}

    /**
     * True only if some front-facing camera reports a maximum detected-face count above zero. Each
     * front camera is opened briefly to read its parameters and released before the count is
     * tested; a camera whose open throws a RuntimeException is skipped. With two cameras where
     * index 1 is front-facing but reports 0, the result is false.
     */
    private boolean hasFrontCam() {
        int cameraCount;
        boolean mBool = false;

        Camera.CameraInfo mCameraInfo = new Camera.CameraInfo();
        cameraCount = Camera.getNumberOfCameras();
        for (int i = 0; i < cameraCount; i++) {
            Camera.getCameraInfo(i, mCameraInfo);
            if(mCameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT){
                // FRONT camera
                try {

                    Camera mCamera = Camera.open(i);
                    Camera.Parameters parameters = mCamera.getParameters();
                    int maxFacesNo = parameters.getMaxNumDetectedFaces();

                    mCamera.release();
                    if(maxFacesNo > 0){
                        // Front Facing + Face Detection  Camera
                        mBool = true;
                        break;
                    }


                } catch (RuntimeException e) {
                }
            }
        }

        return mBool;
	}

    /**
     * Opens the overlay permission screen with request code 999; if that fails, the exception is
     * swallowed and nothing else happens.
     */
    public void startOverlayAccess() {
        try {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
            startActivityForResult(intent, 999);
        } catch (Exception e) {

        }
    }

}
