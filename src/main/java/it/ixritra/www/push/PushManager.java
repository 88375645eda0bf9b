package it.ixritra.www.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import it.ixritra.www.R;
import it.ixritra.www.cache.CachePush;
import it.ixritra.www.utils.DBNews;
import it.ixritra.www.utils.DownloadSync;
import it.ixritra.www.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 * Classe che controlla la cache delle notifiche e si occupa di mostrarle
 * quando necessario
 * 
 */
public class PushManager {
	private Context context;
	private File fileCache;
	private String notificationURL;
	private CachePush cache;
	/**
	 * Shared by all instances. It is cleared by Push.showPush and at the end of the new-content
	 * branch in start().
	 */
	public static boolean hasNewContent = false;
	private ArrayList<Push> notifiche = new ArrayList<Push>();

	/**
	 * Inizializza la classe PushManager How To Use: PushManager push = new
	 * PushManager(this); push.start();
	 * 
	 * @param contesto
	 *            Contesto dell'applicazione Android
	 */
	public PushManager(Context contesto) {
		this.context = contesto;
		this.notificationURL = null;
		try {
			this.notificationURL = this.context.getResources().getString(R.string.notificationUrl);
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		}

		// Cache
		this.cache = CachePush.getInstance(this.context);
		this.fileCache = this.cache.getCacheFile(this.notificationURL);
	}

	/**
	 * Avvia l'aggiornamento delle notifiche
	 */
	public void start() {
		SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this.context);
	    boolean pushEnabled = mPrefs.getBoolean("push_status", true);
	    
	    // Delivery Push
		if (this.checkNotification()) {
			// This must run before the new-content check, so a delivered push can clear
			// hasNewContent and suppress the generic notification.
			this.delivery(pushEnabled);
			this.deleteOld();
		}
		//Notifica di nuovo paragrafo
		if(pushEnabled && PushManager.hasNewContent && !Utils.isAppOnForeground(this.context)) {
			//Alle 8 o dopo
			Calendar eight = Calendar.getInstance();
			eight.setTimeInMillis(System.currentTimeMillis());
			eight.set(Calendar.HOUR_OF_DAY, 8);
			eight.set(Calendar.MINUTE, 0);
			eight.set(Calendar.SECOND, 0);
			Calendar adesso = Calendar.getInstance();
			adesso.setTimeInMillis(System.currentTimeMillis());
			// Only from 08:00:00 local time today onward.
			if(adesso.after(eight)) {
				//Altro giorno
				int lastNotified = mPrefs.getInt("last_notified_day", 0);
				// The day is stored as year * 1000 + day of the year, and the default 0 never
				// matches, so the first eligible run always notifies.
				int oggi = adesso.get(Calendar.YEAR) * 1000 + adesso.get(Calendar.DAY_OF_YEAR);
				if(lastNotified != oggi) {
					JSONObject json = new JSONObject();
					try {
						json.put("type", "new_content");
						// Using the current millis gives each generated notification a distinct
						// id.
						json.put("stringid", System.currentTimeMillis());
						json.put("tickerText", this.context.getResources().getString(R.string.push_new_cnt_tiker)); 
						json.put("contentTitle", this.context.getResources().getString(R.string.push_new_cnt_title)); 
						json.put("contentText", this.context.getResources().getString(R.string.push_new_cnt_text)); 
						Push notifica = new Push(this.context, json);
						notifica.show();
						//Salvo il giorno di oggi nelle preferenze
						SharedPreferences.Editor mEditor = mPrefs.edit();
			            mEditor.putInt("last_notified_day", oggi);
			            mEditor.commit();
					} catch (Exception e) {e.printStackTrace();}
				}
			}
			
			// The flag is cleared even when nothing was shown because it was before 8 or today was
			// already notified.
			PushManager.hasNewContent = false;
		}
	}

	/**
	 * Controlla l'aggiornamento dalla notifiche dal server
	 * 
	 * @return boolean Se ha trovato un aggiornamento o no
	 */
	private boolean checkNotification() {
		if (!this.cache.isCacheValid(this.notificationURL)) {
			new DownloadSync(this.notificationURL, this.fileCache.getAbsolutePath(), null);
			return true;
		}
		return false;
	}

	/**
	 * Processa le notifiche e a questo punto le crea
	 * 
	 * @param pushEnabled
	 *            se le push sono abilitate
	 */
	private void delivery(boolean pushEnabled) {
		String json = Utils.getContentFromFile(this.fileCache);
		DBNews mydb = DBNews.getInstance(this.context);
		try {
			JSONArray cmds = new JSONArray(json);
			for (int i = 0; i < cmds.length(); i++) {
				Push notifica = new Push(this.context, cmds.getJSONObject(i));
				if (!mydb.isNotificationDone(notifica.notificationId)) {
					notifiche.add(notifica);
				}
			}
		} catch (Exception e) {e.printStackTrace();}

		for (Push notifica: notifiche) {
		// App updates are shown even with push disabled. Only shown entries are recorded, so
		// skipped ones stay pending.
		if(pushEnabled || notifica.type == Push.TYPE_UPDATE) {
			notifica.show();
			mydb.insertNotification(notifica.notificationId);
		}}
	}
	
	/**
	 * Elimina le notifiche vecchie
	 */
	private void deleteOld() {
		DBNews mydb = DBNews.getInstance(this.context);
		mydb.deleteOldNotification();
	}
}
