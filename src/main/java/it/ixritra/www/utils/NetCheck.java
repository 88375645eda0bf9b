package it.ixritra.www.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

public class NetCheck {

	public static boolean isConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * Connected through a network that the background-data settings allow: with "pref_bkg_wifi"
	 * on, only Wi-Fi counts.
	 */
	public static boolean isConnectedWithType(Context context) {
		if (!isConnected(context)) return false;
		boolean onlyWifi = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_bkg_wifi", false);
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return !onlyWifi || cm.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_WIFI;
	}
}
