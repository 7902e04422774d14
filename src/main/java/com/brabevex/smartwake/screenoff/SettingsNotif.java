package com.brabevex.smartwake.screenoff;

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
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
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

/**
 * Settings screen for notification options. PRO entries are disabled and marked with the PRO icon
 * whenever isAnim() returns false.
 */
@SuppressWarnings("deprecation")
public class SettingsNotif extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	@SuppressWarnings("unused")
	boolean isXposed,mIsBound;
	private Context mContext;
	SharedPreferences myPreference;
	SharedPreferences.Editor editor;
	NotificationManager notificationManager;
	Preference mPrefSensi;
	
	int RESULT_OK, RESULT_CANCELED;
	
	String mString = SettingsNotif.class.getPackage().getName();
	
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
		addPreferencesFromResource(R.xml.settings_notif);//Set xml
		setContentView(R.layout.preferences_layout);//Set the layout (activity)
		
		this.mContext = this;
		
		myPreference = PreferenceManager.getDefaultSharedPreferences(this);//Instance for pref
	    editor = myPreference.edit();//Editor to edit pref
	    
	    notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);//Notification service
	    
		// Below API 21 the action bar is given the app color and a transparent icon here. From 21
		// on it is left unchanged.
		if (SDK_NUMBER < 21) {//If SDK is less than API 21
			
			getActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colMain_1)));// Declare the background color of ActionBar
			
			getActionBar().setIcon(android.R.color.transparent);// Declare the icon transparent color of ActionBar
			
		}
		getActionBar().setDisplayHomeAsUpEnabled(true);//Forces action adding the ability to go "back"
	
		// Only top-level entries are passed in. initSummary walks into categories, so nested list
		// preferences also show their chosen entry.
		for (int i=0;i<getPreferenceScreen().getPreferenceCount();i++) {//Read the whole xml
			initSummary(getPreferenceScreen().getPreference(i));//Init summary method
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
		 * Blacklist, accept notifications from which App 
		 */
		Preference mPrefBL = getPreferenceManager().findPreference("prefBlacklist");
		// findPreference returns null when the key is not in settings_notif, so the click handler
		// is attached only when the entry exists.
		if (mPrefBL != null) {
			mPrefBL.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference arg0) {
					
					Intent intent = new Intent(mContext, ExcludeAppsList.class);
					intent.putExtra(Intent.EXTRA_TITLE, "appsExcludeBlacklist");
					// Request code 10 has no handling of its own, because onActivityResult only
					// calls super.
					startActivityForResult(intent, 10);
					return true;
				}
			});
		}
		// Sets the timeout entry from the stored mode before the screen is first shown. Later
		// changes go through onSharedPreferenceChanged.
		updateTimeout();
	}
	
	/**
	 * Returns null when the package is not found, so callers must check the result before using
	 * it.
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
	
	/**
	 * The dialog cannot be cancelled, so it closes only through its buttons. Positive opens the
	 * store page and negative only dismisses.
	 */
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
		public void onClick(DialogInterface dialog, int which) {
			// The market: scheme needs a store app. Without one, ActivityNotFoundException is
			// thrown and the web page is opened instead. The fallback is not guarded, so it throws
			// if nothing handles it either.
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
	
	/**
	 * Dismisses first, then opens the notification access screen with request code 200.
	 */
	final class KeybOnClickListener implements DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			
			Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
        	startActivityForResult(intent, 200);
			
		}

	}
	
	// Default method, start running preferences
    @Override
    public void onResume() {
        super.onResume();
        // Registered here and removed in onPause, so summaries only update while the screen is
        // visible. Keep the two calls paired.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);//Register shared preferences
       
        // Repeated on every resume, so the check runs again each time the screen comes back to the
        // front.
        if (!isAnim()) {
			
			disableP();//Disable prefs for the Free version
			
		}
    }
    
	// Default method, stop running preferences
	@Override
    public void onPause() {
        super.onPause();
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);//Unregister shared preferences
    }
	
	// Compares the package signatures
	public Boolean isAnim() {
		
		PackageManager manager = this.getPackageManager();
		// Only SIGNATURE_MATCH counts as PRO. Any other result, including an unknown package, is
		// treated as the free version.
		if (manager.checkSignatures(ANIMATION, AUTOSTART) == PackageManager.SIGNATURE_MATCH) {
			return true;
		} else {
			return false;
		}
		
	}
	
	// Disable "PRO" preferences
	public void disableP() {
		
		// findPreference returns null for a key that is missing from settings_notif, which would
		// throw here. These keys must stay in the XML.
		findPreference("prefBlacklist").setEnabled(false);
		findPreference("prefBlacklist").setIcon(R.drawable.pro_item_bl);
		
		findPreference("prefNotifMode").setEnabled(false);
		findPreference("prefNotifMode").setIcon(R.drawable.pro_item_bl);
		if (myPreference.getString("prefNotifMode", "1").equals("1")) {
		}
		
	}

	// Disable all top-level preferences
	public void disableSD() {
		
		// Only direct children of the screen are changed.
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
	
	// Checks whether a package is installed
	public boolean isPackageInstalled(String name) {
		
		boolean ret;
		PackageManager pM = mContext.getPackageManager();
		
		try {
			
			// Only whether this throws matters; the returned info is discarded.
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
	
	/**
	 * Categories are walked recursively, and every other preference goes to updatePrefSummary.
	 */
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
	
	private void updatePrefSummary(Preference p) {
		
		// Only list preferences get a summary. getEntry is null when the stored value matches no
		// entry, and that clears the summary.
		if (p instanceof ListPreference) {
			ListPreference listPref = (ListPreference) p;
			p.setSummary(listPref.getEntry());
		}
		
	}
	
	//Check if admin is enabled
	public Boolean hasAdmin() {
		
		ComponentName mCN = new ComponentName(this, DevAdminRec.class);//Instance for accessing info about DevAdminRec class
		DevicePolicyManager mDPM = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);//Instance to set up the admin
		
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
			
			// Drops the admin right at once, with no confirmation screen.
			mDPM.removeActiveAdmin(mCN);//Remove the admin
		
	}
	
	private void adminOn() {
		 
		 ComponentName mCN = new ComponentName(this, DevAdminRec.class);//Instance for accessing info about DevAdminRec class
		 DevicePolicyManager mDPM = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);//Instance for setting up the admin
		 
        // Launch the activity to have the user enable our admin.
        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);//Refers the request to enable admin, intent that will be called the enabling activity
        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, mCN);//Specifies the admin that is being enabled.
        // The result returns with request code 100, but onActivityResult does not act on it.
        startActivityForResult(intent, 100);//Request to enable admin and perform the specified operation
        Log.i("screenOff", "screenOff");
	}
	
	private boolean hasFrontCam() {
		
		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		int cameraCount = Camera.getNumberOfCameras();
		// Only front cameras are opened. A camera that throws on open, for example because it is
		// in use, is skipped. A front camera that reports zero detectable faces does not count.
		for ( int camIdx = 0; camIdx < cameraCount; camIdx++ ) {
		    Camera.getCameraInfo( camIdx, cameraInfo );
		    if ( cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ) {
		        try {
		            Camera cam = Camera.open( camIdx );
		            Camera.Parameters cParams = cam.getParameters();
		            int maxNumFaces = cParams.getMaxNumDetectedFaces();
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
	
	// Update timeout
	public void updateTimeout() {
		// The timeout can be edited only when the mode is not "1". "1" is also the default when
		// the mode was never set.
		if (myPreference.getString("prefNotifMode", "1").equals("1")) {
			findPreference("prefNotifTimeout").setEnabled(false);
		} else {
			findPreference("prefNotifTimeout").setEnabled(true);
		}
	}
	
	// Called every time a pref is modified
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		
		// findPreference returns null for keys not on this screen. The instanceof test in
		// updatePrefSummary is false for null, so nothing happens then.
		updatePrefSummary(findPreference(key));//Update prefs via key
		// Runs on every change, so switching the mode enables or disables the timeout at once.
		updateTimeout();
	}

	
}
