/*
 * Push turns one JSON notification command into an Android status-bar notification. The
 * constructor reads and removes "type" and "stringid", keeps the remaining fields in jsonData, and
 * sets malformed if either read fails. show() dispatches on type to one of three builders. Each
 * builder reads ticker, title and text from jsonData, applies the user's sound and vibration
 * preferences, and posts under its TYPE_ constant as the notification id. showPush also clears the
 * static PushManager.hasNewContent flag.
 */
package it.ixritra.www.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.preference.PreferenceManager;

import it.ixritra.www.R;
import it.ixritra.www.SinglePostActivity;
import it.ixritra.www.SplashScreenActivity;
import it.ixritra.www.models.MyAnalytics;
import it.ixritra.www.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

/**
 * Classe che rappresenta una notifica
 *
 */
public class Push{	
	/**
	 * Used for resources, preferences, the notification service and the pending intents.
	 */
	private Context context;
	
	/**
	 * The type string joined to stringid, so type "push" with stringid 42 gives "push42". It stays
	 * "" if either key is missing.
	 */
	public String notificationId = null;
	
	/**
	 * Holds -1 for an unknown type string. It keeps its default 0 when "type" is missing, but
	 * malformed then stops show() from using it.
	 */
	public int type;
	/**
	 * This is the caller's own object with type and stringid removed. It stays null when the
	 * constructor fails.
	 */
	public JSONObject jsonData = null;
	
	public boolean malformed = false;
	
	/**
	 * These values double as notification ids, so a new notification of a kind replaces the
	 * previous one of that kind.
	 */
	final static public int TYPE_PUSH = 0;
	final static public int TYPE_UPDATE = 1;
	final static public int TYPE_NEWPOST = 2;

	public Push(Context contesto, JSONObject json) {
		context = contesto;
		notificationId = "";
		try {
			String notificationType = json.getString("type");
			this.type = setType(notificationType);
			// stringid is read with getString, so a numeric id such as a timestamp is accepted and
			// joined as text.
			notificationId = notificationType.concat(json.getString("stringid"));
			// The keys are removed only after both reads succeed, which leaves jsonData holding
			// just the display fields.
			json.remove("type");
			json.remove("stringid");
			this.jsonData = json;
		} catch (Exception e) {e.printStackTrace(); this.malformed = true;}
	}
	
	private int setType(String tipo) {
		// Any other string falls to -1, which matches no case in show(), so such a push is never
		// displayed.
		if("push".equals(tipo)) return TYPE_PUSH;
		else if("app_update".equals(tipo)) return TYPE_UPDATE;
		else if("new_content".equals(tipo)) return TYPE_NEWPOST;
		return -1;
	}
	
	/**
	 * Returns false for malformed or unknown pushes, otherwise the builder's own result.
	 */
	public boolean show() {
		if(!this.malformed)
			switch(this.type) {
			case TYPE_PUSH: 	return showPush(); 
			case TYPE_UPDATE:	return showAppUpdate(); 
			case TYPE_NEWPOST:   return showPushNewContent();
			}		
		return false;
	}
	
	@SuppressWarnings("deprecation")
	private boolean showPush () {	
		Intent resultintentget = new Intent(context,SinglePostActivity.class);
		try{
			
			
			// Controllo la valideta della notifica
			int daycheck = Integer.parseInt(jsonData.getString("datecheck"));
			// yyyyMMdd digits compare as integers in calendar order, so the push stays valid
			// through its datecheck day and is dropped from the next day on.
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
			int oggi = Integer.parseInt(dateFormat.format(new Date()));
			if(oggi > daycheck) return false;
			
			//Show
			String url = context.getResources().getString(R.string.contentUrl);
			// The target post is fetched from the contentUrl resource plus
			// "/post/<post_unique>.json" and passed to SinglePostActivity as download_url.
			url = url + "/post/" + jsonData.getString("post_unique") + ".json";
			resultintentget.putExtra("download_url", url);
			resultintentget.putExtra("history_home", "homepage");
			// The extras of a pending intent still around from an earlier push are replaced.
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0, resultintentget, PendingIntent.FLAG_UPDATE_CURRENT);
			
			int icon = R.drawable.icon;
			CharSequence tickerText = jsonData.getString("tickerText");
			long when = System.currentTimeMillis();
			//Leggo le preferenze
			SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
			// Both preferences default to true, so a user who never opened settings gets sound and
			// vibration.
			boolean ringsound = mPrefs.getBoolean("pref_push_sound", true);
			boolean vibro = mPrefs.getBoolean("pref_push_vibro", true);
			
			Notification notification = new Notification(icon, tickerText, when);
			// FLAG_AUTO_CANCEL removes the notification once the user taps it.
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			if(ringsound) notification.defaults |= Notification.DEFAULT_SOUND;
			if(vibro) notification.defaults |= Notification.DEFAULT_VIBRATE;
			notification.defaults |= Notification.DEFAULT_LIGHTS;
			CharSequence contentTitle = jsonData.getString("contentTitle");
			CharSequence contentText = jsonData.getString("contentText");
			
	        notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
	        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	        // Each kind posts under its own TYPE_ value as id. Posting with a used id replaces that
	        // notification. This push removes a pending new-content notification
	        // first.
	        mNotificationManager.cancel(TYPE_NEWPOST);
        	mNotificationManager.notify(TYPE_PUSH, notification);
        	
        	//GA Track
        	MyAnalytics.trackEvent(context, "Push", contentTitle.toString(), MyAnalytics.cleanPage(url) + "/" + Utils.getTitledUrl(contentTitle.toString()));
            
            // Clearing the flag here stops the caller's daily new-content notice when a real push
            // was shown in the same run.
            PushManager.hasNewContent = false;
        	return true;
		}
		catch (Exception e) {e.printStackTrace();}
		// Any exception lands here, including a missing field or an unparsable datecheck. It can
		// also come after notify() has already posted.
		return false;
	}
	
	@SuppressWarnings("deprecation")
	private boolean showPushNewContent () {	
		// A tap simply relaunches the app through the splash screen, with no extras.
		Intent resultintentget = new Intent(context,SplashScreenActivity.class);
		try{
		
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0, resultintentget, 0);
			
			int icon = R.drawable.icon;
			CharSequence tickerText = jsonData.getString("tickerText");
			long when = System.currentTimeMillis();
			//Leggo le preferenze
			SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
			boolean ringsound = mPrefs.getBoolean("pref_push_sound", true);
			boolean vibro = mPrefs.getBoolean("pref_push_vibro", true);
			
			Notification notification = new Notification(icon, tickerText, when);
			// FLAG_ONLY_ALERT_ONCE keeps a re-post of this id from sounding or vibrating again while
			// it is still shown.
			notification.flags = notification.flags | Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONLY_ALERT_ONCE;
			if(ringsound) notification.defaults |= Notification.DEFAULT_SOUND;
			if(vibro) notification.defaults |= Notification.DEFAULT_VIBRATE;
			notification.defaults |= Notification.DEFAULT_LIGHTS;
			CharSequence contentTitle = jsonData.getString("contentTitle");
			CharSequence contentText = jsonData.getString("contentText");
			
	        notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
	        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        	// Unlike showPush, this path does not cancel the other kind's notification.
        	mNotificationManager.notify(TYPE_NEWPOST, notification);
           
        	return true;
		}
		catch (Exception e) {e.printStackTrace();}
		return false;
	}
	
	@SuppressWarnings("deprecation")
	private boolean showAppUpdate() {
		try{

			// Get Versions
			int newVersionCode = jsonData.getInt("versionCode");
			PackageInfo pInfo = Utils.getAppInfo(context);
			int oldVersionCode = pInfo.versionCode;
			if(newVersionCode > oldVersionCode) {
				// ACTION_VIEW on marketUrl opens whichever installed app handles that URI.
				Intent notificationIntent = new Intent(Intent.ACTION_VIEW);
			    notificationIntent.setData(Uri.parse(jsonData.getString("marketUrl")));
				
				PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
				
				//Show		
				int icon = R.drawable.icon;
				CharSequence tickerText = jsonData.getString("tickerText");
				long when = System.currentTimeMillis();
				
				Notification notification = new Notification(icon, tickerText, when);
				notification.flags |= Notification.FLAG_AUTO_CANCEL;
			 	//Leggo le preferenze
			    SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
			    boolean ringsound = mPrefs.getBoolean("pref_push_sound", true);
			    boolean vibro = mPrefs.getBoolean("pref_push_vibro", true);
				if(ringsound) notification.defaults |= Notification.DEFAULT_SOUND;
				if(vibro) notification.defaults |= Notification.DEFAULT_VIBRATE;
			 	notification.defaults |= Notification.DEFAULT_LIGHTS;
				CharSequence contentTitle = jsonData.getString("contentTitle");
				CharSequence contentText = jsonData.getString("contentText");
				
		        notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
		        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		        mNotificationManager.notify(TYPE_UPDATE, notification);
			}
		    
		    // Returns true whether or not the version was newer, because only an exception reaches
		    // the false path below.
		    return true;
		}
		catch (Exception e) {e.printStackTrace();}
		
		return false;
	}
}
