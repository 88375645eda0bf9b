/*
 * Started by the alarm. In the background it builds a DownloadContents on a low-priority thread
 * with itself as observer, and when the cycle ends it starts push handling and stops. In the
 * foreground it only resets the alarm and stops.
 */
package it.ixritra.www.utils;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import it.ixritra.www.push.PushManager;

import java.util.Observable;
import java.util.Observer;

public class DownloadService extends Service implements Observer {
	
	/**
	 * startDownloadAnticipato reads this flag to avoid a parallel download; it is set on start and
	 * cleared in onDestroy.
	 */
	public static boolean running=false;

    @Override
	public void onStart(Intent intent, int startid) {
		handleCommand(intent);
    }
	private void handleCommand(Intent intent) {
		running=true;
		final Context context=getApplicationContext();
		if (!Utils.isAppOnForeground(getApplicationContext())) {
		    Thread t = new Thread(new Runnable() {
		    public void run() {
		    	new DownloadContents(context,DownloadService.this);
		    }});
		    t.setPriority(Thread.MIN_PRIORITY);
		    t.start();
		} else {
			//foreground
			DownloadContents.schedulaDownload(context, -1, false);
			stopSelf();
		}
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		handleCommand(intent);
		// Not sticky: if the process is killed, the service is not recreated without a new start
		// intent.
		return START_NOT_STICKY;
	}
	
	@Override
	public void onDestroy() {
		running=false;
	}
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	@Override
	public void onCreate() {
		super.onCreate();
		if (!running) {
			running=true;
		}
	}

	@Override
	public void update(Observable obs, Object data) {
		DownloadContents dwlObj = (DownloadContents)obs;
		switch(dwlObj.STATUS) {
		case DownloadContents.DOWNLOADING_END:
			Context context=getApplicationContext();
			PushManager note = new PushManager(context);
	    	note.start();
	    	stopSelf();
			break;
		default:
			break;
		}
	}
}
