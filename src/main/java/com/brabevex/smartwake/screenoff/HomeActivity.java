/*
 * Main screen: it lets the user switch the GestureDetector service on or off, open settings and
 * reach store pages, and it keeps the stored prefRunning flag, the running service and two status
 * rows in step. Releasing a touch on r1 flips prefRunning. When that turns the service on without
 * device-admin rights, it starts a chain of screens: admin request (100), usage access (102, API
 * 21+), overlay permission (103), then a status redraw by serviceText. serviceText also runs on
 * every create and resume, so the service is started or stopped to match the preference. A resume
 * counter drives a rating prompt.
 */
package com.brabevex.smartwake.screenoff;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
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
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Calendar;
import java.util.List;

public class HomeActivity extends Activity 
{
	public final static String NOTIFICATION 			= "packpro";
	private static final int SDK_NUMBER 				= Build.VERSION.SDK_INT;
	/**
	 * Package name of this class, read when the class loads.
	 */
	public static final String ANIMATION 				= HomeActivity.class.getPackage().getName();
	/**
	 * Built from ANIMATION, so both constants hold the same package name.
	 */
	public static final String AUTOSTART 				= ""+ANIMATION;
	private ActionBar actionBar;
	RelativeLayout r1,r2,r3,r4,r5,r6,r7,r8;
	ActivityManager am;
	ViewPager mViewPager;
	/**
	 * checkSignatures returns 0 (SIGNATURE_MATCH) when both named packages are installed with
	 * matching signatures; here both arguments are the same name.
	 */
	public static Boolean isAnim(Context mContext){
		PackageManager pm = mContext.getPackageManager();
		return pm.checkSignatures(ANIMATION, AUTOSTART)== 0 ;
	}
	Context mContext;
	SharedPreferences myPreference;
	SharedPreferences.Editor editor;
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		this.setTheme(R.style.AppTheme);
		this.requestWindowFeature(Window.FEATURE_ACTION_BAR);
		ActionBar actionBar = getActionBar();
		if (actionBar != null) 
		{
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			// The custom view is centred across the full bar height.
			actionBar.setCustomView(getLayoutInflater().inflate(R.layout.action_bar_home, null), new ActionBar.LayoutParams(
					ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER));
			// Below API 21 the bar gets an explicit opaque dark background; from 21 on the theme's
			// background is kept.
			if (SDK_NUMBER < 21) 
			{
				actionBar.setBackgroundDrawable(new ColorDrawable(0xFF282828));
			}
		}
		setContentView(R.layout.activity_home);
		myPreference = PreferenceManager.getDefaultSharedPreferences(this);
		editor = myPreference.edit();
		mContext=this;
		// Only r1, r2, r7 and r8 are looked up and wired to the shared touch listener; r3 to r6
		// stay null.
		r1 = (RelativeLayout) findViewById(R.id.r1); r1.setOnTouchListener(myOnTouchListener); 
		r2 = (RelativeLayout) findViewById(R.id.r2); r2.setOnTouchListener(myOnTouchListener);
		r7 = (RelativeLayout) findViewById(R.id.r7); r7.setOnTouchListener(myOnTouchListener);
		r8 = (RelativeLayout) findViewById(R.id.r8); r8.setOnTouchListener(myOnTouchListener);
		// The EULA is shown on each create, then serviceText makes the service match the stored
		// prefRunning flag.
		Eula eula = new Eula(this);
		eula.show();
		serviceText();
	}
	@Override
	public void onPause()
	{
		super.onPause();
		Log.i("", "Pause");
		System.gc(); System.gc(); System.gc();
	}
	@Override
	public void onResume(){
		super.onResume();
		// The count is read before it is incremented, so the prompt shows on the resume after the
		// counter was saved as 5, 20 or 40. For example, a stored 4 gives no prompt and saves 5,
		// and the next resume prompts and saves 6.
		int count = myPreference.getInt("mCount205", 0);
		Boolean rate = myPreference.getBoolean("mRate205",false);
		if (count == 5 ||count == 20||count == 40 ){
			if (!rate){
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
				alertDialogBuilder.setCancelable(false);
				alertDialogBuilder.setTitle(getString(R.string.support));
				alertDialogBuilder.setMessage(getString(R.string.rating));
				alertDialogBuilder.setNegativeButton(getString(R.string.yesok), new OkOnClickListener());
				alertDialogBuilder.setPositiveButton(getString(R.string.nothanks), new CancelOnClickListener());
				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();
			}
		}
		// The counter grows by one per resume until the user rates. It stops at 65 (64 is saved as
		// 65, then never changes), so each threshold is met on exactly one resume.
		if (!rate){
			if (count < 65){
				editor.putInt("mCount205", count+1);
				editor.commit();
			}
		}
		// Re-run on resume so both rows reflect anything changed in the settings or permission
		// screens.
		serviceText();
		proText();
	}
	/**
	 * Looks for GestureDetector among running services by its full class name.
	 */
	private boolean isMyServiceRunning() 
	{
	    ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) 
	    {
	        if ("com.brabevex.smartwake.screenoff.GestureDetector".equals(service.service.getClassName())) 
	        {
	        	return true;
	        } 
	    }
	    return false;
	}

	@SuppressLint("NewApi")
	public void startOverAccess() {
		// Overlay permission is a runtime setting only from API 23. Below that, or when it is
		// already granted, nothing happens. A failing launch is swallowed, so no result for 103
		// arrives on that path.
		if (SDK_NUMBER >= 23) {
			if (!Settings.canDrawOverlays(this)) {
				try {
					startActivityForResult(new Intent(
							Settings.ACTION_MANAGE_OVERLAY_PERMISSION), 103);
				} catch (Exception e) {
				}
			}
		}
	}
	/**
	 * Shared by the wired rows. A press grows the row by 17% and fades it to 90% alpha over 150
	 * ms; release or cancel restores it. Only release runs the row's action, and returning false
	 * leaves the event unconsumed.
	 */
	View.OnTouchListener myOnTouchListener = new View.OnTouchListener() 
	{
	    @SuppressWarnings({ "deprecation", "deprecation" })
		@Override
	    public boolean onTouch(View v, MotionEvent event) 
	    {
	        switch (event.getAction()) 
	        {
	            case MotionEvent.ACTION_DOWN: 
	            	v.animate().scaleX(1.17f).scaleY(1.17f).alpha(0.90f).setDuration(150);
	                break;
	            case MotionEvent.ACTION_UP:
	            	v.animate().scaleX(1.0f).scaleY(1.0f).alpha(1.00f).setDuration(150);
	            	switch (v.getId()) 
	            	{
		                case R.id.r1: 
		                {
		                	// Turning off removes admin rights if they are active. Turning on
		                	// requests them only when they are missing, and that request starts
		                	// the permission chain in onActivityResult.
		                	if (myPreference.getBoolean("prefRunning", false)) {
								editor.putBoolean("prefRunning", false);
								if (hasAdmin())
									adminOff();
							} else {
								editor.putBoolean("prefRunning", true);
								if (!hasAdmin())
									adminOn(); 
							}
							// A synchronous commit is needed because serviceText reads prefRunning
							// straight afterwards.
							editor.commit();
							serviceText();
		                } break;
		                case R.id.r2: 
		                {
		                	Intent intents = new Intent(mContext, SettingsPick.class);
		                	startActivity(intents);
		                } break;
		                case R.id.r7: 
		                {
							try {
								// The store app's market scheme is tried first; if no app handles
								// it, the web listing opens instead.
								startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+AUTOSTART)));
							} catch (android.content.ActivityNotFoundException anfe) {
								startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id="+AUTOSTART)));
							}
						} break;
		                case R.id.r8: 
		                {
		                	try {
								startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.brabevex.smartwake.screenoff")));
							} catch (android.content.ActivityNotFoundException anfe) {
								startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.brabevex.smartwake.screenoff")));
							}
		                } break;
		            }
	                break;
	            case MotionEvent.ACTION_CANCEL:
	            	v.animate().scaleX(1.0f).scaleY(1.0f).alpha(1.00f).setDuration(150);
	                break;
	        }
	        return false;
	    }
	};

	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	public void startAppAccess()
	{
		// If usage access is already granted, or its settings screen cannot be opened, the chain
		// moves straight on to the overlay step so it does not stall.
		if (!hasUsage()){
			try {
				startActivityForResult(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS), 102);
			} catch (ActivityNotFoundException atfe) {
				startOverAccess();
			}
		} else {
			startOverAccess();
		}
	}

	/**
	 * Queries daily usage stats for the past hour. The list comes back empty without usage access,
	 * so a non-empty list counts as granted. A null manager yields false.
	 */
	@SuppressLint("NewApi")
	public boolean hasUsage() {
		boolean granted = false;
		Calendar beginCal = Calendar.getInstance();
		beginCal.add(Calendar.HOUR_OF_DAY, -1);
		Calendar endCal = Calendar.getInstance();
		UsageStatsManager usageStatsManager = (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);
		if (usageStatsManager != null) {
			List<UsageStats> usageStatsList = usageStatsManager.queryUsageStats(
					UsageStatsManager.INTERVAL_DAILY, beginCal.getTimeInMillis(), endCal.getTimeInMillis());
			if (usageStatsList != null && usageStatsList.size() > 0) {
				granted = true;
			}
		}
		return granted;
	}
	@SuppressLint("NewApi")
	public void serviceText() 
	{
    	TextView text = (TextView)findViewById(R.id.text1);
    	ImageView image = (ImageView)findViewById(R.id.image1);
    	// The label follows the preference, not the real service state: on API 23+ without overlay
    	// permission the service is not started, yet the row still reads as running.
    	if (myPreference.getBoolean("prefRunning", false)) 
    	{
			if (!isMyServiceRunning())  
			{
				if (SDK_NUMBER >= 23)
				{
					if (android.provider.Settings.canDrawOverlays(this))	
					{
						start();
					}
	    		} 
	    		else 
	    		{
	    			start();
	    		}
    		} 
    		text.setText(R.string.pref_running_on);
    		image.setImageResource(R.drawable.x_stop);
    	}
    	else  
    	{
    		// stopService on a service that is not running just returns false, so it is called
    		// without checking.
    		stop();
    		text.setText(R.string.pref_running_off);
    		image.setImageResource(R.drawable.x_run);
    	}
	}
	/**
	 * Asks DevicePolicyManager whether DevAdminRec is an active device admin; the answer is also
	 * logged.
	 */
	public Boolean hasAdmin() { 
		ComponentName mDeviceAdmin = new ComponentName(this, DevAdminRec.class);
		DevicePolicyManager mDPM = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
			if (!mDPM.isAdminActive(mDeviceAdmin)){
				Log.i("hasAdmin", "false");
				return false;
			} else {
				Log.i("hasAdmin", "true");
				return true;
			}
	}
	private void adminOff() {
		ComponentName mDeviceAdmin = new ComponentName(this, DevAdminRec.class);
		DevicePolicyManager mDPM = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
		mDPM.removeActiveAdmin(mDeviceAdmin);
	}
	/**
	 * Opens the system prompt to grant admin to DevAdminRec. Its result comes back with code 100
	 * whether the user accepts or declines, which moves the chain on.
	 */
	private void adminOn(){
			ComponentName mDeviceAdmin = new ComponentName(this, DevAdminRec.class);
			DevicePolicyManager mDPM = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
			Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
			intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, mDeviceAdmin);
			startActivityForResult(intent, 100);
			Log.i("screenOff", "screenOff");
	}
	public Boolean isAnim(){
		PackageManager pm = getPackageManager();
		return pm.checkSignatures(ANIMATION, AUTOSTART)== 0 ;
	}
	/**
	 * Shows the unlocked/thanks row when isAnim is true and the pro info row otherwise; it runs on
	 * each resume.
	 */
	public void proText(){
    	ImageView image = (ImageView)findViewById(R.id.image7);
    	TextView text = (TextView)findViewById(R.id.text7);
		if (isAnim()) {
    		image.setImageResource(R.drawable.x_unlock);
    		text.setText(R.string.pref_thanks);
		} else {
    		image.setImageResource(R.drawable.x_pro);
    		text.setText(R.string.pref_info_pro);
		}
	}
	public void start() {
		startService(new Intent(this, GestureDetector.class));
	}
	public void stop() {
		stopService(new Intent(this, GestureDetector.class));
	}
	/**
	 * Returns null after printing the stack trace when the package is not installed.
	 */
	private PackageInfo getPackageInfo()
	{
		PackageInfo pi = null;
		try {

			pi = getPackageManager().getPackageInfo(ANIMATION, PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return pi;
	}
	/**
	 * Same lookup as getPackageInfo but keyed by AUTOSTART; it also returns null when the package
	 * is not found.
	 */
	private PackageInfo getInfo()
	{
		PackageInfo pi = null;
		try {
			pi = getPackageManager().getPackageInfo(AUTOSTART, PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return pi;
	} 
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// For request 1, the activity closes if the tut_3 flag is still false.
		if (requestCode == 1) {
			boolean firstrun = myPreference.getBoolean("tut_3", false);
			if (!firstrun) {
					finish();
			}
		} else if (requestCode == 100) {
			// Usage access settings exist only from API 21; below that the chain ends after the
			// admin step.
			if (SDK_NUMBER >= 21){
				startAppAccess();
			}
		} else if (requestCode == 102) {
			startOverAccess();
		} else if (requestCode == 103) {
			// Last step of the chain: serviceText re-checks overlay permission and starts the
			// service if it is now allowed.
			serviceText();
		}
	}
	/**
	 * Only dismisses without setting mRate205, so the prompt returns at the next threshold.
	 */
	final class CancelOnClickListener implements
		DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	}
	final class OkOnClickListener implements
		DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.brabevex.smartwake.screenoff")));
			} catch (android.content.ActivityNotFoundException anfe) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.brabevex.smartwake.screenoff")));
			}
			dialog.dismiss();
			// Once rated, the prompt never shows again and the counter stops growing.
			editor.putBoolean("mRate205", true);
			editor.commit();
		}
	}
}
