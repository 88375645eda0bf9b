/*
 * Stand-in for the GCM client library (not served by any registry): an IntentService that hands
 * the REGISTRATION intents to onRegistered (after keeping the new id) / onUnregistered / onError
 * and the RECEIVE intents to onMessage.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

	private final String[] senderIds;

	protected GCMBaseIntentService(String... senderIds) {
		super("GCMIntentService");
		this.senderIds = senderIds;
	}

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onError(Context context, String errorId);

	@Override
	protected void onHandleIntent(Intent intent) {
		Context context = getApplicationContext();
		if (GCMRegistrar.ACTION_REGISTRATION.equals(intent.getAction())) {
			if (intent.hasExtra(GCMRegistrar.EXTRA_ERROR)) {
				onError(context, intent.getStringExtra(GCMRegistrar.EXTRA_ERROR));
			} else if (intent.hasExtra(GCMRegistrar.EXTRA_UNREGISTERED)) {
				onUnregistered(context, intent.getStringExtra(GCMRegistrar.EXTRA_UNREGISTERED));
			} else {
				GCMRegistrar.setRegistrationId(context, intent.getStringExtra(GCMRegistrar.EXTRA_REGISTRATION_ID));
				onRegistered(context, intent.getStringExtra(GCMRegistrar.EXTRA_REGISTRATION_ID));
			}
		} else if (GCMRegistrar.ACTION_RECEIVE.equals(intent.getAction())) {
			onMessage(context, intent);
		}
	}
}
