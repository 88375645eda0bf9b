package it.ixritra.www.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.preference.PreferenceManager;

import com.google.android.gcm.GCMRegistrar;

import it.ixritra.www.GCMIntentService;
import it.ixritra.www.R;
import it.ixritra.www.utils.Utils;

/**
 * <p>
 * Classe che registra e gestisce C2DM per le notifiche push
 * </p>
 * 
 */
public class PushService{
	
	static private boolean hasC2DM (Context context) {
		boolean hasC2DM = false;
		// checkDevice and checkManifest throw when GCM is unusable. The exception makes this
		// return false instead of failing.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO){  
			try {
				//Verifico se il device è compatibile
				GCMRegistrar.checkDevice(context);
				GCMRegistrar.checkManifest(context);
				hasC2DM = true;
			} catch (Exception e) {}
		}
		return hasC2DM;
	}
	
	/**
	 * Registra e gestisce il C2DM
	 * 
	 * @param context
	 *            Contesto dell'applicazione Android
	 */
	static public void register(Context context) {
		SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
	    boolean pushEnabled = mPrefs.getBoolean("push_status", true);
	    
	    // Push stays enabled until the user turns it off.
	    PushService.register(context, pushEnabled);
	}
		
	static public void register(Context context, boolean pushEnabled) {	
		//Verifico se il device è compatibile
		if(pushEnabled && hasC2DM(context)) {
			//Lo registro se non è già stato fatto
			if(!isC2dmRegistered(context)) {
				GCMRegistrar.register(context, context.getResources().getString(R.string.push_c2dm_senderid));
			}
			//Se è già stato fatto, lo invio al server
			else if(!GCMRegistrar.isRegisteredOnServer(context)) {
				String regId = GCMRegistrar.getRegistrationId(context);
				GCMIntentService.register(context, regId);
			}
		}
	}
	
	static public void unregister(Context context) {
		// Rimuovo C2DM
		if(hasC2DM(context) && isC2dmRegistered(context)) {
			GCMRegistrar.unregister(context);
		}
	}
	
	static public boolean isC2dmRegistered(Context context) {
		//Verifico se è già registrato
		boolean isRegistred = false;
		String regId = GCMRegistrar.getRegistrationId(context);
		// An empty id means no GCM registration exists.
		if(!"".equals(regId)) {
			//Se cè controllo il codice versione
			SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
			PackageInfo pInfo = Utils.getAppInfo(context);
			int currentVersion = pInfo.versionCode;
			int registredVersion = mPrefs.getInt("versionCode", 0);
			// A registration saved under a different app versionCode is dropped and reported as
			// unregistered, so register() asks for a new one.
			if(currentVersion != registredVersion)
				//Se sono diversi unregister
				GCMRegistrar.unregister(context);
			else
				isRegistred = true;
		}
		return isRegistred;
	}
}
