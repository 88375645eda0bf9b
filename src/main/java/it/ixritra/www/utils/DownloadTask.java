/*
 * Runs on an AsyncTask thread to make sure a content's cache file exists. The download uses a
 * DownloadSync that works synchronously on that thread, and the result goes to the handler on the
 * UI thread.
 */
package it.ixritra.www.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import it.ixritra.www.models.AbstractContent;

import java.io.File;

/**
 * Run with (content, context), content a Listing or a Post: makes sure its cache file is there,
 * then sends the handler Utils.MSG_DOWNLOAD_OK or Utils.MSG_DOWNLOAD_ERROR.
 */
public class DownloadTask extends AsyncTask<Object, Void, Boolean> {

	private final Handler handler;
	private final boolean checkValidity;

	/**
	 * With checkValidity a cache file counts only while it is still valid (CacheContent's time);
	 * without it any cache file counts, so the rows stay those of the listing already shown.
	 */
	public DownloadTask(Handler handler, boolean checkValidity) {
		this.handler = handler;
		this.checkValidity = checkValidity;
	}

	@Override
	protected Boolean doInBackground(Object... params) {
		AbstractContent content = (AbstractContent) params[0];
		Context context = (Context) params[1];
		// A true isCached ends the task with success before any file or network work. A null
		// download_url ends it with an error.
		if (content.isCached(context)) return true;
		if (content.download_url == null) return false;
		File file = content.getCacheFile(context);
		if (!checkValidity && file.exists()) return true;
		DownloadSync ds = new DownloadSync(content.download_url, file.getAbsolutePath());
		// Success needs both a status other than FAILED and the file on disk.
		return ds.getStatus() != DownloadSync.STATUS_FAILED && file.exists();
	}

	@Override
	protected void onPostExecute(Boolean ok) {
		handler.sendEmptyMessage(ok ? Utils.MSG_DOWNLOAD_OK : Utils.MSG_DOWNLOAD_ERROR);
	}
}
