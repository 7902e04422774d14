/*
 * Device-admin receiver with an empty onEnabled, which App and AppOverNormal name in a
 * ComponentName.
 */
package com.brabevex.smartwake.screenoff;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;

public class DevAdminRec extends DeviceAdminReceiver {

	@Override
	public void onEnabled(Context context, Intent intent) {
	}

}
