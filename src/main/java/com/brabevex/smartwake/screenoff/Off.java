/*
 * Shows no screen: it broadcasts Action=screenOff to this package's own receivers and then
 * finishes at once.
 */
package com.brabevex.smartwake.screenoff;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class Off extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent integrateIntent = new Intent("com.brabevex.smartwake.screenoff");
	    integrateIntent.setPackage(getPackageName());
	    integrateIntent.putExtra("Action","screenOff");
	    sendBroadcast(integrateIntent);
	    finish();
	}
}
