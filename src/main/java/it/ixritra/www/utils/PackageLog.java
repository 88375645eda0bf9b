/*
 * Logs a debug message when a package broadcast concerns this app's own package: a fresh install,
 * a removal that isn't part of an update, or a replacement. Broadcasts about other packages are
 * ignored.
 */
package it.ixritra.www.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

public class PackageLog extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Uri data = intent.getData();
		String checkData = "package:"+context.getPackageName();
		
		// The data URI has the form "package:<name>", compared case-insensitively. EXTRA_REPLACING
		// tells an update apart, since an update also sends removed and added broadcasts that
		// carry the flag.
		if (checkData.equalsIgnoreCase(data.toString())) {
			String action = intent.getAction();
			boolean isUpdate = intent.getBooleanExtra(Intent.EXTRA_REPLACING,false);
			
			if (action.equals(Intent.ACTION_PACKAGE_ADDED)&&(!isUpdate)){
				Log.d("package", "PACKAGE INSTALLATO");
			}else if (action.equals(Intent.ACTION_PACKAGE_REMOVED)&&(!isUpdate)){
				Log.d("package", "PACKAGE DIS-INSTALLATO");
			}else if (action.equals(Intent.ACTION_PACKAGE_REPLACED)&&isUpdate){
				Log.d("package", "PACKAGE AGGIORNATO");
			}
		}
    }
	
}
