/*
 * Tells whether the device has a connected active network, and whether background work may use it
 * under the Wi-Fi-only setting.
 */
package it.ixritra.www.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

public class NetCheck {

	private static NetworkInfo activeNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm.getActiveNetworkInfo();
	}

	public static boolean isConnected(Context context) {
		NetworkInfo info = activeNetwork(context);
		// With no network at all, getActiveNetworkInfo returns null, which counts as offline.
		return info != null && info.isConnected();
	}

	/**
	 * Connected through a network that the background-data settings allow: with "pref_bkg_wifi"
	 * on, only Wi-Fi counts.
	 */
	public static boolean isConnectedWithType(Context context) {
		NetworkInfo info = activeNetwork(context);
		if (info == null || !info.isConnected()) return false;
		boolean onlyWifi = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_bkg_wifi", false);
		// Example: with the preference on and a mobile connection this gives false. With it off,
		// any connected type gives true.
		return !onlyWifi || info.getType() == ConnectivityManager.TYPE_WIFI;
	}
}
