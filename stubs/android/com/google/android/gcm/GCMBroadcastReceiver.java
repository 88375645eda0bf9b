/*
 * Stand-in for the GCM client library's broadcast receiver: hands every GCM broadcast to the
 * application's GCMIntentService.
 */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent service = new Intent(intent);
		service.setClassName(context.getPackageName(), context.getPackageName() + ".GCMIntentService");
		// No wake lock is taken here, unlike the library.
		context.startService(service);
	}
}
