/*
 * Checks the flag in the default shared preferences each time show() runs and returns at once once
 * it is set, so a caller can invoke show() on every start. Only the accept button writes the flag.
 */
package com.brabevex.smartwake.screenoff;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Shows the terms until they are accepted. Accepting stores "eula" = true; declining finishes the
 * activity that showed them.
 */
public class Eula {

	private final Activity mActivity;

	public Eula(Activity activity) {
		mActivity = activity;
	}

	public void show() {
		final SharedPreferences myPreference = PreferenceManager.getDefaultSharedPreferences(mActivity);
		// The default of false means a fresh install, or one where the flag was never written,
		// always gets the dialog.
		if (myPreference.getBoolean("eula", false)) {
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		// Back presses and outside taps cannot close the dialog, so one of the two buttons must be
		// chosen.
		builder.setCancelable(false);
		builder.setTitle(mActivity.getString(R.string.eula_title));
		builder.setMessage(mActivity.getString(R.string.eula_text));
		builder.setPositiveButton(mActivity.getString(R.string.eula_accept), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// commit() writes synchronously, so a show() made right after already sees true
				// and returns.
				myPreference.edit().putBoolean("eula", true).commit();
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(mActivity.getString(R.string.eula_decline), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// The flag stays unset here, so the terms appear again the next time show() runs.
				mActivity.finish();
			}
		});
		builder.create().show();
	}
}
