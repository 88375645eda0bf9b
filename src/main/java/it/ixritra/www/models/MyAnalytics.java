package it.ixritra.www.models;

import android.app.Activity;
import android.content.Context;

import com.google.analytics.tracking.android.EasyTracker;

import it.ixritra.www.R;
import it.ixritra.www.utils.Utils;

/**
 * Static wrapper around EasyTracker. A tracker is created only when enableAnalytics is true and
 * the device is not an emulator. Otherwise every call does nothing, and creation is tried again on
 * each call.
 */
public class MyAnalytics {
	private static EasyTracker tracker=null;
	private static int activityCount=0;
	private static String AnalyticsBaseURL=null;
	
	private static EasyTracker getInstance(Context context){
		if (tracker==null && 
				context.getResources().getBoolean(R.bool.enableAnalytics) &&
				!Utils.isEmulator(context)){
			tracker=EasyTracker.getInstance();
	    	tracker.setContext(context);
			EasyTracker.getTracker().setStartSession(true);
		}
		return tracker;
    	
	}
	
	/**
	 * Tracciamento di un evento utente
	 * @param context
	 * @param category Categoria dell'eventAction (obbligatorio)
	 * @param action Azione (obbligatorio)
	 * @param label Riferimento al label del contenuto (facoltativo)
	 * @param value
	 */
	public static void trackEvent(Context context,String category, String action, String label, long value){
		if (tracker==null) 
			tracker=getInstance(context);
		if(tracker!=null){
			if(AnalyticsBaseURL==null)
				AnalyticsBaseURL=context.getResources().getString(R.string.AnalyticsBaseURL);
			// A null label is sent as it is. Otherwise one leading slash is dropped and the base is
			// prefixed: with base "x", both "a/b" and "/a/b" become "/x/a/b".
			if(label!=null) {
				if(label.startsWith("/"))
					label=label.replaceFirst("^/", "");
				label="/"+AnalyticsBaseURL+"/"+label;
			}
			EasyTracker.getTracker().trackEvent(category, action, label, value);
		}
			
	}
	
	/**
	 * Tracciamento di un evento utente
	 * @param category Categoria dell'eventAction (obbligatorio)
	 * @param action Azione (obbligatorio)
	 * @param label Riferimento al label del contenuto (facoltativo)
	 */
	public static void trackEvent(Context context,String category, String action, String label){
		trackEvent(context,category,action,label,1);
	}
	
	public static void trackPageView(Context context,String page){
		if (tracker==null) 
			tracker=getInstance(context);
		if(tracker!=null){
			page=cleanPage(page);
			if(AnalyticsBaseURL==null)
				AnalyticsBaseURL=context.getResources().getString(R.string.AnalyticsBaseURL);
			page="/"+AnalyticsBaseURL+page;
			try{
				EasyTracker.getTracker().trackView(page);
			}catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	public static String cleanPage(String page){
		return page.replaceFirst(".+?/mobilejson/", "/")
				.replaceFirst("\\?.*", ""); 
	}
	
	public static void incrementActivityCount(Activity context){
		tracker=getInstance(context);
		if(tracker!=null)
			tracker.activityStart(context);
		activityCount++;
	}
	
	public static void decrementActivityCount(Activity context){
		tracker=getInstance(context);
		if(tracker!=null)
			tracker.activityStop(context);
		// Floored at 0 so extra stops cannot go negative. Queued hits are dispatched when the last
		// counted activity stops.
		activityCount=Math.max(activityCount-1,0);
		if((activityCount==0) && (tracker!=null)){
			stopTracker();
		}
	}
	
	public static void stopTracker(){
		if(tracker!=null)
			tracker.dispatch();
	}
	
}
