/*
 * Drives a home-screen widget that cycles through the titles of a configured listing, showing one
 * every 15 seconds. onUpdate goes through notificaWidget to arm a one-shot RTC alarm for each
 * widget id. The alarm broadcasts WIDGET_NEXT_TITLE, onReceive turns that into updateWidget, and
 * updateWidget re-arms the alarm, so the cycle lasts only while each update reschedules it. A
 * static screen receiver is registered once on the application context, and no alarm is set while
 * ScreenReceiver.isScreenOn is false. The alarm PendingIntent is rebuilt the same way (same
 * action, request code widgetId) wherever it is set or cancelled, which is what lets cancel match
 * it.
 */
package it.ixritra.www.models;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.RemoteViews;

import it.ixritra.www.R;
import it.ixritra.www.SlideshowPostActivity;
import it.ixritra.www.SplashScreenActivity;
import it.ixritra.www.WidgetConfigureActivity;
import it.ixritra.www.utils.ScreenReceiver;

import java.util.ArrayList;
import java.util.Calendar;

public class MyWidgetProvider extends AppWidgetProvider {
	
	/**
	 * One screen on/off receiver shared by every widget; null means it is not registered. It is
	 * set in initScreenReceiver and cleared in stopTimer only when no widget ids remain.
	 */
	private static BroadcastReceiver mReceiver = null;

    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
    	// The appWidgetIds passed in are not used; notificaWidget reads all ids of this provider
    	// again.
    	Context appContext = context.getApplicationContext(); 
    	notificaWidget(appContext);
    }
    
    
    /**
     * Imposto il timer per indurre il cambio di notizia
     */
    public static void setTimerText(Context context,int [] appWidgetIds){
    	// Each id is rescheduled on its own; an id of 0 is skipped inside setTimerForWidgetId.
    	for (int widgetId : appWidgetIds) {
    		setTimerForWidgetId(context,widgetId);
        }	
    }
    
    /**
     * Inizializzo la lettura dell'avvenuto spegnimento/accensione per 
     * poter gestire il rinnovo dei post nel widget
     */
    public static void initScreenReceiver(Context context){
    	// Because mReceiver is static, the receiver is registered at most once per process; later
    	// calls do nothing while it is set.
    	if(MyWidgetProvider.mReceiver == null){
    		final IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
	        filter.addAction(Intent.ACTION_SCREEN_OFF);
	        mReceiver = new ScreenReceiver();
	        // Registered on the application context so that stopTimer can unregister it from
	        // whatever context it is given.
	        context.getApplicationContext().registerReceiver(mReceiver, filter);
    	}
    	
    }

    /**
     * imposto il timer in base all'id del widget
     */
    public static void setTimerForWidgetId(Context context, int widgetId) {
    	// 0 is the default read for a missing EXTRA_APPWIDGET_ID, so it means no widget.
    	if(widgetId != 0){
	    	final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			initScreenReceiver(context);
			// Cancelling first leaves at most one pending alarm per widget, even if this runs
			// again before the previous alarm fires.
			stopTimerId(context, widgetId);
			
			// While the screen is off no alarm is set, so the cycle pauses until something calls
			// this again.
			if(ScreenReceiver.isScreenOn ){
				Intent nextTitleIntent = new Intent("it.ixritra.www.WIDGET_NEXT_TITLE");
		        nextTitleIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
				// Request code widgetId gives each widget its own PendingIntent;
				// FLAG_UPDATE_CURRENT replaces the extras of an existing one.
				final PendingIntent nextPendingIntent = PendingIntent.getBroadcast(context, widgetId, nextTitleIntent, PendingIntent.FLAG_UPDATE_CURRENT); 
				
				Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis(System.currentTimeMillis());
				// The alarm time is now plus 15 seconds, e.g. a call at 12:00:00 schedules
				// 12:00:15.
				calendar.add(Calendar.SECOND, 15);
				
				// RTC does not wake the device; an alarm that falls due while it sleeps is
				// delivered at the next wake-up.
				alarmManager.set(AlarmManager.RTC, calendar.getTimeInMillis(), nextPendingIntent);
			}
    	}
	}
    
    public void onDeleted(Context context, int[] appWidgetIds) {
    	for (int widgetId : appWidgetIds) {
    		// Only widgets with a non-empty listing preference report the event and have their
    		// alarm cancelled.
    		String wPref = WidgetConfigureActivity.getPref(context, widgetId);
		        if(!"".equals(wPref)){
		        	ListingManager lMan = ListingManager.getInstance(context);
		        	MyAnalytics.trackEvent(context, "Widget", "Deleted", ((ListingPost)lMan.getListing(wPref)).stringid);
		        	stopTimerId(context, widgetId);
				}
    	}
    	super.onDeleted(context, appWidgetIds);
    }
    
    public void onDisabled(Context context) {
    	super.onDisabled(context);
    	// stopTimer cancels the alarms of any ids still listed or, when none are left, unregisters
    	// the screen receiver.
    	stopTimer(context);
    }
 
    public void onEnabled(Context context) {
    	super.onEnabled(context);
    }
    
    public void onReceive(Context context, Intent intent){
    	// Both custom actions carry the widget id; 0 is the default when the extra is absent, and
    	// such intents only reach super.
    	int widgetID = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
    	
    	if(widgetID != 0){
	    	if("it.ixritra.www.WIDGET_NEXT_TITLE".equals(intent.getAction())) {
	        	// The saved index already points at the title after the one shown last, so this
	        	// advances the widget.
	        	updateWidget(context,widgetID);
	        } else if("it.ixritra.www.WIDGET_PREV_TITLE".equals(intent.getAction())) {
	        	// savePrevIndexPref changes the saved index before updateWidget reads it for the
	        	// redraw.
	        	WidgetConfigureActivity.savePrevIndexPref(context, widgetID);
	        	updateWidget(context,widgetID);
	        }
    	}
    	// super dispatches the standard widget broadcasts to onUpdate, onDeleted, onEnabled and
    	// onDisabled.
    	super.onReceive(context, intent);
    }
    
    /**
     * Builds a PendingIntent equal to the one set in setTimerForWidgetId (same action and request
     * code) so that AlarmManager.cancel matches it; extras play no part in the match.
     */
    private static void stopTimerId(Context context,int widgetId){
    	if(widgetId != 0){
    		final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			Intent nextTitleIntent = new Intent("it.ixritra.www.WIDGET_NEXT_TITLE");
	        nextTitleIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
			final PendingIntent nextPendingIntent = PendingIntent.getBroadcast(context, widgetId, nextTitleIntent, PendingIntent.FLAG_UPDATE_CURRENT);  
			alarmManager.cancel(nextPendingIntent);
    	}	
    }
    
    /**
     * Ferma il timer di swipe del testo del widget 
     */
    public static void stopTimer(Context context){
    	AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName thisWidget = new ComponentName(context, MyWidgetProvider.class);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        // While widgets exist only their alarms are cancelled; the screen receiver is released
        // only when no ids are left.
        if(appWidgetIds != null && appWidgetIds.length > 0){
	        for (int widgetId : appWidgetIds) {
				stopTimerId(context, widgetId);
	        }
        } else {
        	if(mReceiver != null){
        		// il receiver e' registrato sul contesto dell'applicazione
        		context.getApplicationContext().unregisterReceiver(mReceiver);	
        		// Reset so that a later initScreenReceiver registers a new receiver.
        		mReceiver = null;
        	}
        }
    }
    
    public static void updateWidget(Context context,int widgetId){
    	ListingManager lMan = ListingManager.getInstance(context);
    	AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
    	
    	if(widgetId != 0){
	        String wPref = WidgetConfigureActivity.getPref(context, widgetId);
	        // The saved index is the position of the title to show now.
	        int wIndex = WidgetConfigureActivity.getPrefIndex(context, widgetId);
	        if(wPref != null && !"".equals(wPref)){
		        
	        	
		        ListingPost lModel = (ListingPost) lMan.getListing(wPref);
		        
		        ArrayList<AbstractContent> lista = lModel.getPagedListing(context, 0);
		        
		        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_home);
		        
		        views.setTextViewText(R.id.categID, lModel.label);
		        
		        // On a listing error or an empty list the views are not pushed, but the alarm is
		        // still re-armed further down, so the widget tries again every 15 seconds.
		        if (!lModel.isError  && lista.size() > 0){
			        // Wraps to the first item: with 10 items, a saved index of 10 shows item 0 and
			        // restarts the cycle.
			        if(wIndex >= lista.size() || wIndex < 0){
			        	wIndex = 0;
			        }
			        
			        //aggiorno testo
			        String testo = lista.get(wIndex).getTitle(120);
			        views.setTextViewText(R.id.widget_text, testo );
			        
			        // Intent aperto dal click sul logo, con la categoria da cui ripartire
			        Intent mainIntent = new Intent(context, SplashScreenActivity.class);
					mainIntent.putExtra("redir_categ", lModel.download_url );
					PendingIntent ppMainIntent = PendingIntent.getActivity(context, widgetId, mainIntent, 0);
			        
					
			        // Intent di apertura dell'articolo letto dal widget
					Intent aNewIntent = new Intent(context, SlideshowPostActivity.class);
					aNewIntent.putExtra("download_url",lModel.download_url.toString());
					aNewIntent.putExtra("position",wIndex);
					aNewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					// FLAG_UPDATE_CURRENT refreshes the position extra on each cycle, because the
					// intent for the same widget matches the one from the previous cycle.
					PendingIntent ppAnewIntent = PendingIntent.getActivity(context, widgetId, aNewIntent, PendingIntent.FLAG_UPDATE_CURRENT);
					
					
					
					Intent nextTitleIntent = new Intent("it.ixritra.www.WIDGET_NEXT_TITLE");
			        nextTitleIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
					PendingIntent nextPendingIntent = PendingIntent.getBroadcast(context, widgetId, nextTitleIntent, PendingIntent.FLAG_UPDATE_CURRENT); 
					
					
					Intent prevTitleIntent = new Intent("it.ixritra.www.WIDGET_PREV_TITLE");
			        prevTitleIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
					// Next and previous share request code widgetId but differ by action, so they
					// stay separate PendingIntents.
					PendingIntent prevPendingIntent = PendingIntent.getBroadcast(context, widgetId, prevTitleIntent, PendingIntent.FLAG_UPDATE_CURRENT); 
					
					
			        views.setOnClickPendingIntent(R.id.widget_next, nextPendingIntent);
			        views.setOnClickPendingIntent(R.id.widget_prev, prevPendingIntent);
			        // The back button is hidden on the first item, where there is nothing before
			        // it.
			        if(wIndex > 0){
			        	views.setViewVisibility(R.id.widget_prev, View.VISIBLE);
			        } else {
			        	views.setViewVisibility(R.id.widget_prev, View.INVISIBLE);
			        }
			        views.setOnClickPendingIntent(R.id.widget_logo, ppMainIntent);
			        
			        views.setOnClickPendingIntent(R.id.widget_text, ppAnewIntent);
			        
			        // The index now points at the following title: showing index 2 of 5 displays
			        // 3/5 and saves 3, which the next alarm shows.
			        wIndex++;
			        views.setTextViewText(R.id.widget_counter, wIndex + "/" + lista.size() );
			        
			        //aggiorno indice
			        WidgetConfigureActivity.saveIndexPref(context, widgetId, wIndex);
			        
			        appWidgetManager.updateAppWidget(widgetId, views);
		        }
		        
		        //dopo 15 secondi lo richiama
        		setTimerForWidgetId(context, widgetId);
			}
    	}
    }
    
    public static void notificaWidget(Context context){
    	AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName thisWidget = new ComponentName(context, MyWidgetProvider.class);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        // Placed widgets get their alarms re-armed; with none, every timer stops and the receiver
        // is released.
        if(appWidgetIds.length > 0){
        	setTimerText(context,appWidgetIds);
        } else {
        	stopTimer(context);
        }
    }
}
