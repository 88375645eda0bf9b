/*
 * Tracks the screen state from system broadcasts in a static flag that other code can read.
 */
package it.ixritra.www.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import it.ixritra.www.models.MyWidgetProvider;

/**
 * While the screen is off the widgets' titles don't rotate; they start again when it comes on.
 */
public class ScreenReceiver extends BroadcastReceiver {

	public static boolean isScreenOn = true;

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
			isScreenOn = false;
		} else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
			isScreenOn = true;
			// Only screen-on prompts MyWidgetProvider. Any other broadcast action leaves the flag
			// unchanged.
			MyWidgetProvider.notificaWidget(context);
		}
	}
}
