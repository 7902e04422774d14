/*
 * Shows the general settings screen from an XML preference resource and keeps it in step with the
 * default shared preferences. On create it fills each list item's summary from its chosen entry
 * and locks two items when isAnim returns false. While the screen is resumed it listens for
 * preference changes. Turning on quiet hours chains a start-time picker into an end-time picker,
 * and their results are written back and shown in the quiet-hours summary. Other helpers report or
 * request device-admin, usage-stats and front-camera capabilities, and put a launcher shortcut to
 * the Off activity on the home screen.
 */
package com.brabevex.smartwake.screenoff;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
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
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.List;

public class SettingsGeneral extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    Preference mPrefSensi;
    boolean mIsBound;
    SharedPreferences myPreference;
    SharedPreferences.Editor editor;
    NotificationManager notificationManager;
    private Context mContext;
    /**
     * Both mHour and mMinute are scratch values shared by the two quiet-hours pickers: each picker
     * is seeded from them just before it is built.
     */
    String mString = SettingsGeneral.class.getPackage().getName();

    private static final int SDK_NUMBER = Build.VERSION.SDK_INT;

    private int mYear;
    private int mMonth;
    private int mDay;
    private int mHour;
    private int mMinute;

    public static final String ANIMATION = HomeActivity.class.getPackage().getName();
    /**
     * Built by joining an empty string to ANIMATION, so it holds the same package name; it is used
     * both in isAnim and as the store listing id.
     */
    public static final String AUTOSTART = "" + ANIMATION;

    boolean isXposed;

    int RESULT_OK, RESULT_CANCELED;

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
        // The resource must be loaded before the summary loop and findPreference calls below, or
        // they would find no items.
        addPreferencesFromResource(R.xml.settings_general);
        setContentView(R.layout.preferences_layout);
        mContext = this;
        myPreference = PreferenceManager.getDefaultSharedPreferences(this);
        editor = myPreference.edit();

        notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        // Below API 21 the action bar gets the app colour and a transparent icon; newer versions
        // keep their theme styling.
        if (SDK_NUMBER < 21) {
            getActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colMain_1)));
            getActionBar().setIcon(android.R.color.transparent);

        }

        getActionBar().setDisplayHomeAsUpEnabled(true);

        // Walks only the top-level items; initSummary descends into categories itself.
        for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); i++) {
            initSummary(getPreferenceScreen().getPreference(i));
        }

        ListView list = getListView();
        if (list != null) {
            list.setDivider(getResources().getDrawable(R.drawable.divider_pref));
        }

        // Locks the quiet-hours and manual-sleep items when isAnim is false; onResume repeats the
        // check each time the screen comes back.
        if (!isAnim())
            disableP();

        Preference shortcutPref = getPreferenceManager().findPreference("prefShortcut");
        if (shortcutPref != null) {

            shortcutPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference arg0) {

                    addShortcutIcon();
                    return true;
                }

            });
        }

    }

    private PackageInfo getPackageInfo() {
        PackageInfo pi = null;
        try {
            // Returns null when the package is not installed, because the exception is only
            // logged.
            pi = getPackageManager().getPackageInfo(ANIMATION, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return pi;
    }

    /**
     * Non-cancelable info dialog: the positive button opens the store page through
     * OkOnClickListener, and the negative one just closes it.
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

    @Override
    public void onResume() {
        super.onResume();

        // Set up a listener whenever a key changes
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        // Refreshes the summary in case the quiet-hours times changed while the screen was away.
        updateQuiet();

        if (!isAnim())
            disableP();

    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregister the listener whenever a key changes
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * Builds the quiet-hours summary from the four stored ints, zero-padding each with %02d; for
     * example start 22:5 and end 7:30 become "22:05 - 07:30" on a new line below the base text.
     * When quiet hours are off only the base text is shown.
     */
    public void updateQuiet() {

        Boolean isQuiet = myPreference.getBoolean("prefQuiet", false);
        if (isQuiet) {

            int quiet_h_start = myPreference.getInt("quiet_h_start", 0);
            int quiet_m_start = myPreference.getInt("quiet_m_start", 0);
            int quiet_h_end = myPreference.getInt("quiet_h_end", 0);
            int quiet_m_end = myPreference.getInt("quiet_m_end", 0);

            findPreference("prefQuiet").setSummary(getString(R.string.pref_quiet_hours_sum) + "\n"
                    + String.format("%02d", quiet_h_start) + ":" + String.format("%02d", quiet_m_start) + " - "
                    + String.format("%02d", quiet_h_end) + ":" + String.format("%02d", quiet_m_end));

        } else {
            findPreference("prefQuiet").setSummary(getString(R.string.pref_quiet_hours_sum));
        }

    }

    final class OkOnClickListener implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int which) {

            try {

                // Tries the store app's market scheme first; if no activity handles it, the same
                // listing is opened as a web URL.
                startActivity(new Intent(Intent.ACTION_VIEW, (Uri.parse("market://details?id=" + AUTOSTART))));

            } catch (ActivityNotFoundException anfe) {

                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=" + AUTOSTART)));

            }

            dialog.dismiss();

        }
    }

    final class CancelOnClickListener implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    }

    public Boolean isAnim() {
        PackageManager manager = getPackageManager();

        // True only when the package manager reports SIGNATURE_MATCH for the two names; a package
        // that is not installed gives a different code and so false.
        return (manager.checkSignatures(ANIMATION, AUTOSTART) == PackageManager.SIGNATURE_MATCH);
    }

    /**
     * Builds an intent that starts Off in a new task and clears activities above it, wraps it with
     * a name and icon resource, and broadcasts the launcher install action; whether a shortcut
     * appears is up to the launcher.
     */
    private void addShortcutIcon() {

        Intent shortcutIntent = new Intent(this, Off.class);
        shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        shortcutIntent.setAction(Intent.ACTION_MAIN);
        // Set up the container intent

        Intent addIntent = new Intent();
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.pref_off));

        Parcelable icon = Intent.ShortcutIconResource.fromContext(getApplicationContext(), R.drawable.ic_launcher);
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
        addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
        sendBroadcast(addIntent);
    }

    public void disableP() {

        // Each item is both disabled and given the locked icon, so the lock is visible as well as
        // enforced.
        findPreference("prefQuiet").setEnabled(false);
        findPreference("prefQuiet").setIcon(R.drawable.pro_item_bl);

        findPreference("prefManualSleep").setEnabled(false);
        findPreference("prefManualSleep").setIcon(R.drawable.pro_item_bl);

        
    }

    /**
     * Only the top-level items of the screen are touched; enableSD undoes this for the same items.
     */
    public void disableSD() {
        for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); i++) {
            getPreferenceScreen().getPreference(i).setEnabled(false);
        }

    }

    public void enableSD() {
        for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); i++) {
            getPreferenceScreen().getPreference(i).setEnabled(true);
        }
    }

    @SuppressLint("NewApi")
    public boolean hasUsage() {
        boolean granted = false;
        // The query window is the last hour up to now. A non-empty result is taken to mean usage
        // access is granted, since the query yields no stats without that access.
        Calendar beginCal = Calendar.getInstance();
        beginCal.add(Calendar.HOUR_OF_DAY, -1);
        Calendar endCal = Calendar.getInstance();
        UsageStatsManager mUsageStatsManager = (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);
        if (mUsageStatsManager != null) {
            List<UsageStats> mStats = mUsageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, beginCal.getTimeInMillis(), endCal.getTimeInMillis());
            if ((mStats != null) && (mStats.size() > 0)) {
                granted = true;
            }
        }
        return granted;
    }

    public boolean isPackageInstalled(String packageName) {
        PackageManager manager = mContext.getPackageManager();
        // The result rests only on whether getPackageInfo throws NameNotFoundException: success
        // gives true and the exception gives false.
        boolean flag = true;
        try {
            manager.getPackageInfo(packageName, PackageManager.GET_META_DATA);
            flag = true;
        } catch (PackageManager.NameNotFoundException e) {
            flag = false;

        }
        return flag;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every request code, including 100 from adminOn and 200 from KeybOnClickListener, falls
        // through to the default branch and the superclass.
        switch (requestCode) {

        default:

            super.onActivityResult(requestCode, resultCode, data);
            break;

        }
    }

    private void initSummary(Preference p) {

        // Recurses through categories so nested items get their summaries as well; anything that
        // is not a category goes to updatePrefSummary.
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
        // Only list items are changed, with their summary set to the label of the selected value.
        // A null argument fails instanceof and does nothing.
        if (p instanceof ListPreference) {
            ListPreference listPref = (ListPreference) p;
            p.setSummary(listPref.getEntry());
        } 

    }

    public Boolean hasAdmin() {

        ComponentName componentName = new ComponentName(this, DevAdminRec.class);
        DevicePolicyManager mDPM = (DevicePolicyManager) SettingsGeneral.this.getSystemService(Context.DEVICE_POLICY_SERVICE);

        Boolean adminActive;
        // Activity is checked for this app's DevAdminRec receiver, and the result is logged either
        // way.
        if (!mDPM.isAdminActive(componentName)) {
            adminActive = false;
            Log.i("hasAdmin", "false");

        } else {
            adminActive = true;
            Log.i("hasAdmin", "true");

        }
        return adminActive;
    }

    private void adminOff() {
        ComponentName componentName = new ComponentName(this, DevAdminRec.class);
        DevicePolicyManager mDPM = (DevicePolicyManager) this.getSystemService(Context.DEVICE_POLICY_SERVICE);
        mDPM.removeActiveAdmin(componentName);
    }

    private void adminOn() {

        ComponentName componentName = new ComponentName(this, DevAdminRec.class);
        DevicePolicyManager mDPM = (DevicePolicyManager) this.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Asks the user to make DevAdminRec an active admin, using request code 100.
        Intent in = new Intent("android.app.action.ADD_DEVICE_ADMIN");
        in.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, componentName);
        startActivityForResult(in, 100);

        Log.i("screenOff", "screenOff");

    }

    private boolean hasFrontCam() {
        // method: get info for each camera and compare facing to
        // CameraInfo.CAMERA_FACING_FRONT
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        int cameraCount = Camera.getNumberOfCameras();
        // Each front-facing camera is opened briefly to read how many faces it can detect. True is
        // returned for the first one reporting more than zero, and a camera that fails to open is
        // skipped.
        for (int camIdx = 0; camIdx < cameraCount; camIdx++) {
            Camera.getCameraInfo(camIdx, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {

                try {
                    Camera cam = Camera.open(camIdx);
                    int maxD = cam.getParameters().getMaxNumDetectedFaces();
                    cam.release();
                    if (maxD > 0) {
                        return true;
                    }
                } catch (RuntimeException e) {
                    // camera could not be opened
                }

            }
        }
        return false;

    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences pref, String key) {
        if (key.equals("prefQuiet")) {
            // Turning quiet hours on first clears prefQuietWakedate, which is set back to true
            // only after the end time is picked. Cancelling either picker therefore leaves it
            // false.
            if (myPreference.getBoolean("prefQuiet", false)) {
                editor.putBoolean("prefQuietWakedate", false);
                editor.commit();

                Calendar c = Calendar.getInstance();

                // The start picker opens at the stored start time, 00:00 if none is saved yet, and
                // uses a 12-hour display.
                mHour = myPreference.getInt("quiet_h_start", 0);
                mMinute = myPreference.getInt("quiet_m_start", 0);

                TimePickerDialog tpd = new TimePickerDialog(mContext, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        // Each commit here fires this listener again with keys such as
                        // quiet_h_start. Those keys match neither branch and only reach
                        // updatePrefSummary.
                        editor.putInt("quiet_h_start", hourOfDay);
                        editor.putInt("quiet_m_start", minute);
                        editor.commit();
                        // The end picker is only built after a start time is chosen, and it opens
                        // at the stored end time.
                        mHour = myPreference.getInt("quiet_h_end", 0);
                        mMinute = myPreference.getInt("quiet_m_end", 0);
                        TimePickerDialog tpde = new TimePickerDialog(mContext, new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

                                editor.putInt("quiet_h_end", hourOfDay);
                                editor.putInt("quiet_m_end", minute);
                                // Written only after the end time is chosen, so a true value means
                                // both ends of the window are saved.
                                editor.putBoolean("prefQuietWakedate", true);
                                editor.commit();
                                // The summary is refreshed only after the end time is stored, so
                                // it shows both new times together.
                                updateQuiet();
                            }
                        }, mHour, mMinute, false);
                        tpde.setTitle(getString(R.string.pref_quiet_end));
                        tpde.show();

                    }
                }, mHour, mMinute, false);
                tpd.setTitle(getString(R.string.pref_quiet_start));

                tpd.show();
            } else {
                updateQuiet();
            }

        } else if (key.equals("prefFingerprint")) {

        }

        // Runs for every changed key. Keys with no matching item make findPreference return null,
        // which updatePrefSummary ignores.
        updatePrefSummary(findPreference(key));

    }

    final class KeybOnClickListener implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            // Dismisses the dialog, then opens the system notification-listener settings with
            // request code 200.
            final Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
            startActivityForResult(intent, 200);

        }
    }

}
