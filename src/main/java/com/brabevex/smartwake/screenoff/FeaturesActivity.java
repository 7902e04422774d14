/*
 * Settings screen for a set of on/off features kept in the default SharedPreferences: each Switch
 * writes its own boolean key, and the matching CardView opens that feature's settings activity
 * only while the key is true. onCreate fills the switches from the stored values, wires the cards,
 * hides the tilt card when the sensor is missing and, on first launch, may show a fingerprint
 * prompt. A switch change can clear a conflicting feature, open notification-listener settings or
 * ask for device-admin rights. Every change ends by rewiring the cards, so whether a card can be
 * tapped always follows the stored values.
 */
package com.brabevex.smartwake.screenoff;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.Switch;

public class FeaturesActivity extends Activity {

	
	/**
	 * Read once at class load; onCreate and isNotiServiceRunning use it for their version checks.
	 */
	private static final int SDK_NUMBER = Build.VERSION.SDK_INT;
	public static final String ANIMATION = FeaturesActivity.class.getPackage().getName();
	/**
	 * An empty string plus ANIMATION gives an equal string, so isAnim passes the same package name
	 * as both arguments to checkSignatures.
	 */
	public static final String AUTOSTART = ""+ANIMATION;
	
	final int NOTIFICATION_PRO = 5;
	
	public static final String NOTIFICATION = "packpro";

	/**
	 * One preferences object and one editor, opened in onCreate and shared by every listener; each
	 * write here is followed by commit(), which saves synchronously before the next read.
	 */
	SharedPreferences myPreference;
	SharedPreferences.Editor editor;
	ViewPager mViewPager;
	ActivityManager am;
	
	private ActionBar actionBar;
	/**
	 * Kept because inside the anonymous listeners below, "this" refers to the listener rather than
	 * the activity.
	 */
	Context mContext;


	/**
	 * Returns true only when the package manager reports SIGNATURE_MATCH; any other result, such
	 * as an unknown package, gives false.
	 */
	public static Boolean isAnim( Context context) {
		PackageManager manager = context.getPackageManager();
		return  manager.checkSignatures(ANIMATION, AUTOSTART) == PackageManager.SIGNATURE_MATCH;
	}

	// ------------------------------------------
// Show AD ...
// ------------------------------------------	
	public void showAd(){
				
	}
	
// ------------------------------------------
// OnOptionsItemSelected...
// ------------------------------------------
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// The home arrow, turned on by setDisplayHomeAsUpEnabled in onCreate, simply closes this
		// screen.
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	
	}
	
	
// ------------------------------------------
// onCreate...
// ------------------------------------------
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        myPreference = PreferenceManager.getDefaultSharedPreferences(this);
        editor = myPreference.edit();
        mContext = this;

		// Window features must be requested before setContentView, otherwise the framework throws.
		requestWindowFeature(Window.FEATURE_ACTION_BAR);

	    // Below API 21 the action bar gets the app colour and a transparent icon; from 21 on it is
	    // left as the theme draws it.
	    if (SDK_NUMBER < 21){

		    getActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colMain_1)));
		    getActionBar().setIcon(android.R.color.transparent);
	    }
	    
	    getActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.activity_features);


		// Both use findViewById, so they must run after setContentView; initClick restores the
		// switches before initListener reads the same keys for the cards.
		initClick();
		initListener();	
		
        // hide card view6 when the device has no sensor of type 22 (tilt detector)
	    SensorManager sensorManager= (SensorManager)getSystemService(Context.SENSOR_SERVICE);
	    Sensor tiltSensor= sensorManager.getDefaultSensor(22);
	    if(tiltSensor==null){
	        CardView card = (CardView) findViewById(R.id.card_view6);
	        card.setVisibility(View.GONE);
	    }

	    
	    // The flag is set after the first check whether or not the dialog appeared, because
	    // screenOffCheck returns silently without fingerprint support, so a device that enrols a
	    // finger later is not asked again.
	    boolean hasFingerShown = myPreference.getBoolean("finger_2", false);
	    if(!hasFingerShown){
	    	screenOffCheck();
	    	editor.putBoolean("finger_2", true);
	    	editor.commit();
	    }
	    
	}


/**
 * True only on API 23 or later with a secure lock screen, fingerprint hardware and at least one
 * enrolled finger; below 23 it is always false. The same logic appears in Helper.hasFingerprint.
 */
public boolean hasFingerprint(){
	if (Build.VERSION.SDK_INT >= 23) {
	    KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
	    FingerprintManager fingerprintManager = (FingerprintManager) getSystemService(FINGERPRINT_SERVICE);

	    if (km.isDeviceSecure() && fingerprintManager != null &&
	    	    fingerprintManager.isHardwareDetected() &&
	    	    fingerprintManager.hasEnrolledFingerprints()) {
	    	   return true;
	    }
	}
	return false;
}

/**
 * The lint suppression covers Settings.canDrawOverlays (API 23), which is reached only after
 * hasFingerprint has confirmed API 23 or higher.
 */
@SuppressLint("NewApi")
public void screenOffCheck(){
	
	if(!hasFingerprint() ){ return; }
	
	// Not cancelable, so the user has to pick one of the two buttons.
	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	  builder.setCancelable(false);
	  builder.setTitle( getString(R.string.app_name));
	  builder.setMessage(getString(R.string.d_fingerprint ));
	  // The button labelled with d_yes leaves prefMethod at "2" if already set, otherwise writes
	  // "3"; either way the value is no longer "1", so Helper.isAdminNeeded then returns false and
	  // switches 2 and 7 stop asking for admin rights.
	  builder.setNegativeButton(getString(R.string.d_yes), new DialogInterface.OnClickListener() {
	         public void onClick(DialogInterface dialog, int id) {
	        	 String settingsMethod = "prefMethod";
	        		if( myPreference.getString(settingsMethod, "1").equals("2") ){
	        		}
	        		else {	
	        			editor.putString(settingsMethod, "3");
	        		}
			    	editor.commit();


	        		if (!Settings.canDrawOverlays(mContext) ){
	        			startOverlayAccess();
	        		}


	         dialog.cancel();
	         }
	    });
	  // The button labelled with d_no only closes the dialog; prefMethod is untouched and finger_2
	  // is already set, so the prompt does not return.
	  builder.setPositiveButton(getString(R.string.d_no), new DialogInterface.OnClickListener() {
	         public void onClick(DialogInterface dialog, int id) {

	     	 	dialog.cancel();
 	
	         }
	      });
	  AlertDialog dialog = builder.create();
	  dialog.show();
}


/**
 * Opens the overlay-permission screen for this package; any exception is swallowed, leaving the
 * user on this screen, and request code 999 reaches onActivityResult, which only calls super.
 */
public void startOverlayAccess(){
	
	try{
		String packageName = getPackageName();
		Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + packageName));
	    startActivityForResult(settingsIntent, 999);
	}catch(Exception e){}
	
}

/**
 * Looks for NotificationObserver among running services by class name; below API 18, or with no
 * ActivityManager, it returns false without searching.
 */
private boolean isNotiServiceRunning() {
	boolean found = false;
	if (SDK_NUMBER >= 18){
	    ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
	    if (manager != null) {
	        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	            if (NotificationObserver.class.getName().equals(service.service.getClassName())) {
	                found = true;
	                break;
	            }
	        }
	    }
	}
    return found;
}


/**
 * Opens notification-listener access settings only when the observer is not running and prefNotif
 * is on; since switch5 writes prefNotif before calling this, turning the switch off never opens
 * the screen.
 */
public void startNotificationListener(){
	if(isNotiServiceRunning()){ return; }
	if(!myPreference.getBoolean("prefNotif", false)){ return; }
	
	final Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
	startActivityForResult(intent, 1001);
	
}


	public Boolean hasAdmin(){
		
	      // Logs the result on every call; the boxed Boolean is never null.
	      ComponentName adminScreen = new ComponentName( this, DevAdminRec.class);
	      DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
	      if( !dpm.isAdminActive(adminScreen)){
	    	  Log.i("hasAdmin", "false");
	          return false;
	      }
	      else {
	    	  Log.i("hasAdmin", "true");
	    	  return true;
	      }
	}
	
	private void adminOff(){
		ComponentName adminScreen = new ComponentName( this, DevAdminRec.class);
		DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
		dpm.removeActiveAdmin(adminScreen);
		
	}
	

	
	
    /**
     * Launches the system screen asking the user to activate DevAdminRec as device admin; the
     * result under code 100 gets no handling beyond super.
     */
    private void adminOn(){	      
	  ComponentName adminScreen = new ComponentName( this, DevAdminRec.class);
	  DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
	  Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
	  intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminScreen);
	  startActivityForResult(intent, 100);
	  Log.i("screenOff", "screenOff");
    }


    // ------------------------------------------
    // onActivityResult
    // ------------------------------------------
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Results for codes 100, 999 and 1001 all arrive here and nothing beyond the default
    	// handling is done with them.
    	super.onActivityResult(requestCode, resultCode, data);
    }

    
    
// ------------------------------------------
// initListener ...
// ------------------------------------------
    public void initListener(){

    	// Each card starts unclickable and becomes clickable with itemClick only while its key is
    	// true; because this runs again after every switch change, turning a switch off makes the
    	// card unclickable again although the listener stays attached.
    	CardView card1 = (CardView) findViewById(R.id.card_view1);
    	card1.setClickable(false);
        if( myPreference.getBoolean("prefUnlock", false) ){
        	card1.setClickable(true);
        	card1.setOnClickListener(itemClick);
        }
    	
    	
    	CardView card2 = (CardView) findViewById(R.id.card_view2);
		card2.setClickable(false);
        if( myPreference.getBoolean("prefLock", false) ){
        	card2.setClickable(true);
        	card2.setOnClickListener(itemClick);
        }

    	
        
    	CardView card3 = (CardView) findViewById(R.id.card_view3);
		card3.setClickable(false);
        if( myPreference.getBoolean("prefAirMode", false) ){
        	card3.setClickable(true);
        	card3.setOnClickListener(itemClick);
        }
        
        
        
    	CardView card5 = (CardView) findViewById(R.id.card_view5);
		card5.setClickable(false);
        if( myPreference.getBoolean("prefNotif", false) ){
        	card5.setClickable(true);
        	card5.setOnClickListener(itemClick);
        }
        
        
    	// Card 6 is wired even if onCreate has hidden it; a GONE view receives no taps.
    	CardView card6 = (CardView) findViewById(R.id.card_view6);
		card6.setClickable(false);
        if( myPreference.getBoolean("prefTilt", false) ){
        	card6.setClickable(true);
        	card6.setOnClickListener(itemClick);
        }
        
    	CardView card7 = (CardView) findViewById(R.id.card_view7);
		card7.setClickable(false);
        if( myPreference.getBoolean("prefTable", false) ){
        	card7.setClickable(true);
        	card7.setOnClickListener(itemClick);
        }
        

        // Card 4 has no switch, so it is always clickable.
        CardView card4 = (CardView) findViewById(R.id.card_view4);
        card4.setClickable(true);
        card4.setOnClickListener(itemClick);
        
    }
    

    
    

// ------------------------------------------
// initClick ...
// ------------------------------------------
    public void initClick(){

        
        // Each switch is set before its listener is attached, so restoring the saved state does
        // not trigger writes, admin requests or settings screens.
        Switch mSwitch1 = (Switch) findViewById(R.id.switch1);
        mSwitch1.setChecked(myPreference.getBoolean("prefUnlock", false));
        mSwitch1.setOnCheckedChangeListener( switchClick );

        Switch mSwitch2 = (Switch) findViewById(R.id.switch2);
        mSwitch2.setChecked(myPreference.getBoolean("prefLock", false));
        mSwitch2.setOnCheckedChangeListener( switchClick );

        Switch mSwitch3 = (Switch) findViewById(R.id.switch3);
        mSwitch3.setChecked(myPreference.getBoolean("prefAirMode", false));
        mSwitch3.setOnCheckedChangeListener( switchClick );

	        Switch mSwitch5 = (Switch) findViewById(R.id.switch5);
	        mSwitch5.setChecked(myPreference.getBoolean("prefNotif", false));
	        mSwitch5.setOnCheckedChangeListener( switchClick );
       
        
        
        Switch mSwitch6 = (Switch) findViewById(R.id.switch6);
        mSwitch6.setChecked(myPreference.getBoolean("prefTilt", false));
        mSwitch6.setOnCheckedChangeListener( switchClick );

        Switch mSwitch7 = (Switch) findViewById(R.id.switch7);
        mSwitch7.setChecked(myPreference.getBoolean("prefTable", false));
        mSwitch7.setOnCheckedChangeListener( switchClick );
      
        
    }

    
// ------------------------------------------
// itemClick ...
// ------------------------------------------
    View.OnClickListener itemClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showAd();
			
		    // Maps the tapped card to its settings activity; any other view id does nothing.
		    switch (v.getId()) {
		    
		        case R.id.card_view1:

					Intent intent1 = new Intent(mContext, SettingsPick.class);
	            	startActivity(intent1);
		            break;

		        case R.id.card_view2:

					Intent intent2 = new Intent(mContext, SettingsPocket.class);
	            	startActivity(intent2);
		            break;

		        case R.id.card_view3:

					Intent intent3 = new Intent(mContext, SettingsAir.class);
	            	startActivity(intent3);
		            break;

		            
		        case R.id.card_view5:

					Intent intent5 = new Intent(mContext, SettingsNotif.class);
	            	startActivity(intent5);
		        	
		            break;
		            
		        case R.id.card_view6:

					Intent intent6 = new Intent(mContext, SettingsTilt.class);
	            	startActivity(intent6);

		            break;
		        case R.id.card_view7:

					Intent intent7 = new Intent(mContext, SettingsTable.class);
	            	startActivity(intent7);

		            break;
		        case R.id.card_view4:

					Intent intent4 = new Intent(mContext, SettingsGeneral.class);
	            	startActivity(intent4);
	            	
		        	break;
		    }
		}
	};

	
	
// ------------------------------------------
// switchClick ...
// ------------------------------------------	

    CompoundButton.OnCheckedChangeListener switchClick = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		    // Every case writes its key and commits before any follow-up, so later reads of
		    // myPreference in the same call see the new value.
		    switch (buttonView.getId()) {
		        case R.id.switch1:

		        	editor.putBoolean("prefUnlock", isChecked );
		        	editor.commit();
		        // Unlock and tilt exclude each other: turning switch1 on while prefTilt is true
		        // clears prefTilt and unchecks switch6, which re-enters this listener for switch6
		        // with false and rewrites prefTilt=false before control returns here.
		        if( isChecked && myPreference.getBoolean("prefTilt", false) ){
				    editor.putBoolean("prefTilt", false );
					editor.commit();
					Switch mSwitch6 = (Switch) findViewById( R.id.switch6 );
					mSwitch6.setChecked(false);
					
				}
		        // prefAirModePocket always stores the opposite of switch1's state.
		        if( isChecked ){
		        	editor.putBoolean("prefAirModePocket", false);
		        	editor.commit();
		        }
		        else {
		        	editor.putBoolean("prefAirModePocket", true);
		        	editor.commit();

		        }

		            break;
		            
		        case R.id.switch3:
		        	editor.putBoolean("prefAirMode", isChecked );
		        	editor.commit();
	        		
		            break;
		            
		        case R.id.switch5:
		        	editor.putBoolean("prefNotif", isChecked );
		        	editor.commit();
		        	
					startNotificationListener();
		        	
		            break;
		            
		        case R.id.switch6:
		        	editor.putBoolean("prefTilt", isChecked );
		        	editor.commit();
		        	
		        	
		        	// Example: prefUnlock true and the user turns tilt on; prefTilt becomes true,
		        	// prefUnlock false, and unchecking switch1 re-enters the switch1 case with
		        	// false, which also sets prefAirModePocket to true.
		        	if(isChecked && myPreference.getBoolean("prefUnlock", false)){
		        		editor.putBoolean("prefUnlock", false );
			        	editor.commit();
			        	
						Switch mSwitch1 = (Switch) findViewById( R.id.switch1 );
						mSwitch1.setChecked(false);
						                		
		        	}
		        	
		        	
		        	
		            break;

		        case R.id.switch2:
		        	editor.putBoolean("prefLock", isChecked );
		        	editor.commit();
		        	
			        // Asks for admin rights only when turning the switch on, not already admin,
			        // and prefMethod still selects "1".
			        if( isChecked && !hasAdmin() && Helper.isAdminNeeded(mContext) ){
			        	adminOn();
					}

		        	break;
		        		            
		        case R.id.switch7:
		        	editor.putBoolean("prefTable", isChecked );
		        	editor.commit();
		        	
			        if( isChecked && !hasAdmin() && Helper.isAdminNeeded(mContext) ){
			        	adminOn();
					}
			        
					
		            break;
		            
		    }
		    
		    // Runs after every change, including the nested calls caused by setChecked, so the
		    // cards follow the newly stored values.
		    initListener();
		    
		}

	};
	
	
	
	

/**
 * Same check as the static isAnim, using this activity's package manager.
 */
public Boolean isAnim(){
	  PackageManager manager = getPackageManager();
	  return  manager.checkSignatures(ANIMATION, AUTOSTART) == PackageManager.SIGNATURE_MATCH;
}

// ------------------------------------------
// onPause ...
// ------------------------------------------	
	@Override
	public void onPause() {
	    super.onPause();

	}

// ------------------------------------------
// onResume ...
// ------------------------------------------	
	@Override
	public void onResume() {
	    super.onResume();

	}
	

}
