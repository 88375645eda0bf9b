/*
 * Thread that runs one DownloadSync for a URL and target file, with the observer passed through.
 * By default it runs just below normal priority.
 */
package it.ixritra.www.utils;

import java.util.Observer;

public class DownloadAsync extends Thread implements Runnable {

	private DownloadSync ds = null;
	public DownloadAsync(String url,String fileSave, Observer osservatore) {
		this.ds = new DownloadSync(url, fileSave, osservatore, true);
		// priorità leggermente inferiore alla normale
		setPriority(Thread.NORM_PRIORITY - 1);
	}
	
	public DownloadAsync(String url,String fileSave, Observer osservatore, int priority) {
		this.ds = new DownloadSync(url, fileSave, osservatore, true);
		setPriority(priority);
	}

	@Override
	public void run() {
		// The download runs on this thread only after start() is called.
		ds.download();
	}

}
