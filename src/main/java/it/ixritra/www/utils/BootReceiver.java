/*
 * Broadcast receiver that hands every broadcast it receives to MyWidgetProvider.notificaWidget,
 * which is where the widget refresh logic lives.
 */
package it.ixritra.www.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import it.ixritra.www.models.MyWidgetProvider;

public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context ctx, Intent intent) {
        MyWidgetProvider.notificaWidget(ctx);
	}

}
