/*
 * Stand-in for the GCM client library (not served by any registry). register and unregister play
 * the GCM service's part: they make or forget a registration id and send the application the
 * REGISTRATION broadcast. A new id becomes the application's only when that broadcast is handed to
 * it (GCMBaseIntentService), as the GCM service's answer comes later than the request.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.util.UUID;

public final class GCMRegistrar {

	static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	static final String EXTRA_REGISTRATION_ID = "registration_id";
	static final String EXTRA_UNREGISTERED = "unregistered";
	static final String EXTRA_ERROR = "error";
	private static final String PREFS = "com.google.android.gcm";

	private GCMRegistrar() {
	}

	/**
	 * Only a missing package manager fails here; the library also throws when the Google Services
	 * Framework is not installed.
	 */
	public static void checkDevice(Context context) {
		if (context.getPackageManager() == null)
			throw new UnsupportedOperationException("Device does not have package manager");
	}

	/**
	 * The application must declare its C2D_MESSAGE permission, as the GCM service delivers only
	 * to it.
	 */
	public static void checkManifest(Context context) {
		String permission = context.getPackageName() + ".permission.C2D_MESSAGE";
		try {
			context.getPackageManager().getPermissionInfo(permission, 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException("Application does not define permission " + permission);
		}
	}

	public static void register(Context context, String... senderIds) {
		// The sender ids are ignored and a random UUID becomes the id; the library sends them to
		// the GCM service instead.
		sendRegistration(context, EXTRA_REGISTRATION_ID, UUID.randomUUID().toString());
	}

	static void setRegistrationId(Context context, String regId) {
		prefs(context).edit().putString(EXTRA_REGISTRATION_ID, regId).commit();
	}

	public static void unregister(Context context) {
		String regId = getRegistrationId(context);
		prefs(context).edit().remove(EXTRA_REGISTRATION_ID).commit();
		sendRegistration(context, EXTRA_UNREGISTERED, regId);
	}

	public static String getRegistrationId(Context context) {
		return prefs(context).getString(EXTRA_REGISTRATION_ID, "");
	}

	public static boolean isRegisteredOnServer(Context context) {
		return prefs(context).getBoolean("onServer", false);
	}

	public static void setRegisteredOnServer(Context context, boolean flag) {
		prefs(context).edit().putBoolean("onServer", flag).commit();
	}

	private static void sendRegistration(Context context, String extra, String regId) {
		Intent intent = new Intent(ACTION_REGISTRATION);
		intent.setPackage(context.getPackageName());
		intent.addCategory(context.getPackageName());
		intent.putExtra(extra, regId);
		context.sendBroadcast(intent);
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}
}
