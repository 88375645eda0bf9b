/*
 * Keeps the content server's push registration in step with the device and reacts to incoming push
 * messages. register and unregister both call sendRequest, which marks the server-side
 * registration flag only when the server answers HTTP 200.
 */
package it.ixritra.www;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

import it.ixritra.www.push.PushManager;
import it.ixritra.www.push.PushService;
import it.ixritra.www.utils.Utils;

import java.net.HttpURLConnection;
import java.net.URL;

public class GCMIntentService extends GCMBaseIntentService {
	public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
	
	public GCMIntentService() {
		super(SENDER_ID);
	}
  
  @Override
  protected void onRegistered(Context context, String registrationId) {
    register(context, registrationId);
  }
  
  @Override
  protected void onUnregistered(Context context, String registrationId) {
      // The unregister request is sent only if an earlier successful register marked this device
      // as registered on the server.
      if (GCMRegistrar.isRegisteredOnServer(context)) {
          unregister(context, registrationId);
      } 
  }
  
  /**
   * Method called on receiving a message
   * */
  @Override
  protected void onMessage(Context context, Intent intent) {
	  // When PushService reports the device is not registered, the incoming message is dropped and
	  // the server is told to unregister it; the null id makes unregister look up the stored one.
	  if(PushService.isC2dmRegistered(context)){
	      PushManager note = new PushManager(context);
		  note.start();
	  }else{
		  unregister(context, null);
	  }
  }
  
  @Override 
  public void onError(Context context, String errorId) { 
	  //Error message ignorato
  }

  public static void register(final Context context, final String registrationId){
	  String url = context.getResources().getString(R.string.contentUrl)+"/c2dmregistration/register.json?gcm=1&regid="+registrationId;
	  // A failed server registration also unregisters the device from GCM; on success the app's
	  // versionCode is saved to default preferences.
	  if(sendRequest(context, url, true) == false){
	      GCMRegistrar.unregister(context);
	  }else{
		  // Save the version number
		  int versionCode = Utils.getAppInfo(context).versionCode;
		  SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		  SharedPreferences.Editor editor = prefs.edit();
		  editor.putInt("versionCode", versionCode);
		  editor.commit();
	  }
  }
  
  private void unregister(Context context, String registrationId){
	  // A null or empty id falls back to the one GCMRegistrar holds; if that is empty too, no
	  // request is sent.
	  if (registrationId == null || "".equals(registrationId)) {
		  registrationId = GCMRegistrar.getRegistrationId(context);
      }
	  if(!"".equals(registrationId)){
		  String url = context.getResources().getString(R.string.contentUrl)+"/c2dmregistration/unregister.json?regid="+registrationId;
		  sendRequest(context, url, false);
	  }
  }
  
  private static boolean sendRequest(Context context, String stringurl, boolean status){
		HttpURLConnection urlConnection = null;
		// With i = 1 and max = 1 this makes exactly one attempt. status is true for register and
		// false for unregister. Exceptions and non-200 codes both end with false.
		for(int i = 1, max = 1; i <= max; i++){
			try {
			  URL url = new URL(stringurl);
	          urlConnection = (HttpURLConnection) url.openConnection();
			  urlConnection.connect();
			  if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK){
				  GCMRegistrar.setRegisteredOnServer(context, status);
				  return true;
			  }
			}catch (Exception e) {
			}finally{
				if(urlConnection != null)
					urlConnection.disconnect(); //as soon as you have finished
			}
		}
		return false;
	}
}
