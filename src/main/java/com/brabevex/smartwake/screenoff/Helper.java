/*
 * Static helpers shared by the app's screens: a signature check on two package-name strings,
 * opening the store page, probing usage-stats access and fingerprint readiness, reading which
 * method prefMethod selects, and asking the user to activate the device-admin receiver. None keep
 * state; each reads what it needs from the Context passed in.
 */
package com.brabevex.smartwake.screenoff;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;

import java.util.Calendar;
import java.util.List;

public class Helper {
    public static final String PACKAGE_NAME = Helper.class.getPackage().getName();
    /**
     * Equal to PACKAGE_NAME, so isAnim and goPro both work with this app's own package name.
     */
    public static final String PACKAGE_NAME_PRO = ""+PACKAGE_NAME;

    public static Boolean isAnim( Context context) {

        PackageManager manager = context.getPackageManager();
        return  manager.checkSignatures(PACKAGE_NAME, PACKAGE_NAME_PRO) == PackageManager.SIGNATURE_MATCH;

    }

    // -----------------------------------
        // goPro
        // -----------------------------------
    public static void goPro( Context context){

        // Tries the store app's market scheme first and falls back to the web page when no
        // activity handles it; FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start either.
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + PACKAGE_NAME_PRO));
            intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Intent intent2 = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + PACKAGE_NAME_PRO));
            intent2.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
            context.startActivity(intent2);
        }

    }

    /**
     * Treats a non-empty result as proof of usage-access permission, since the query returns no
     * entries without it; called at 14:30, the window runs from 13:30 to 14:30 in daily buckets.
     */
    @SuppressLint("NewApi")
    public static boolean hasUsage(Context mContext){

        boolean granted = false;

        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.HOUR_OF_DAY, -1);
        Calendar cal2 = Calendar.getInstance();

        UsageStatsManager mUsageStatsManager = (UsageStatsManager)
                mContext.getSystemService(Context.USAGE_STATS_SERVICE);
        if( !(mUsageStatsManager == null) ){
            List<UsageStats> stats = mUsageStatsManager
                    .queryUsageStats(UsageStatsManager.INTERVAL_DAILY,
                            cal.getTimeInMillis(), cal2.getTimeInMillis());
            if (stats != null && stats.size() > 0) {
                granted = true;
            }
        }
        return granted;
    }

    /**
     * True only on API 23 or later with a secure lock screen, detected hardware and at least one
     * enrolled fingerprint.
     */
    public static boolean hasFingerprint(Context mContext){
        if (Build.VERSION.SDK_INT >= 23) {
            KeyguardManager km = (KeyguardManager) mContext.getSystemService(Context.KEYGUARD_SERVICE);
            FingerprintManager fingerprintManager = (FingerprintManager) mContext.getSystemService(Context.FINGERPRINT_SERVICE);

            if (km.isDeviceSecure() && fingerprintManager != null &&
                    fingerprintManager.isHardwareDetected() &&
                    fingerprintManager.hasEnrolledFingerprints()) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when prefMethod is "1" or unset, since "1" is the default; the "2" or "3" left by the
     * fingerprint dialog makes it false.
     */
    public static boolean isAdminNeeded(Context mContext){
        SharedPreferences myPreference;
        myPreference = PreferenceManager.getDefaultSharedPreferences(mContext);
        return myPreference.getString("prefMethod", "1").equals("1");
    }

    /**
     * Starts the same admin-activation screen as FeaturesActivity.adminOn, but with startActivity,
     * so no result comes back to the caller.
     */
    public static void activateAdmin(Context mContext){
        ComponentName adminScreen = new ComponentName( mContext, DevAdminRec.class);
        DevicePolicyManager dpm = (DevicePolicyManager) mContext.getSystemService(Context.DEVICE_POLICY_SERVICE);
        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminScreen);
        mContext.startActivity(intent);
    }

    private static final float MIN_SCALE = 0.95f;
    private static final float MIN_ALPHA = 0.92f;

}
