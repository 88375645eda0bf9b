/*
 * Fetches one URL into one file with HttpURLConnection and tells java.util.Observable observers
 * how it went. The body streams into a temporary file, which is renamed onto the target only after
 * a 200 response and a full read, so the target appears whole or not at all. status goes from
 * WAITING to DOWNLOADING, then to DONE or FAILED. Observers are notified once per download() call,
 * after the final status is set.
 */
package it.ixritra.www.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Observable;
import java.util.Observer;

/**
 * Scarica url nel file indicato. Il corpo va prima in un file temporaneo, cosi' un download
 * fallito non lascia file: un file presente vale come cache.
 */
public class DownloadSync extends Observable {

	public static final int STATUS_WAITING = 0;
	public static final int STATUS_DOWNLOADING = 1;
	public static final int STATUS_DONE = 3;
	public static final int STATUS_FAILED = 4;

	/**
	 * Where downloads in progress are written; null means beside their file.
	 */
	public static File cacheDir = null;

	private final String url;
	private final String fileSave;
	/**
	 * Read through getStatus(). When the constructor runs the download, status already holds DONE
	 * or FAILED by the time the constructor returns.
	 */
	private int status = STATUS_WAITING;

	public DownloadSync(String url, String fileSave) {
		this(url, fileSave, null, false);
	}

	public DownloadSync(String url, String fileSave, Observer osservatore) {
		this(url, fileSave, osservatore, false);
	}

	/**
	 * With wait set, nothing happens until download() is called (DownloadAsync does it on its
	 * thread); otherwise the download runs now.
	 */
	public DownloadSync(String url, String fileSave, Observer osservatore, boolean wait) {
		this.url = url;
		this.fileSave = fileSave;
		if (osservatore != null) addObserver(osservatore);
		if (!wait) download();
	}

	public int getStatus() {
		return status;
	}

	public void download() {
		status = STATUS_DOWNLOADING;
		File target = new File(fileSave);
		File tmp = null;
		HttpURLConnection conn = null;
		try {
			// The temp file goes in the target's folder unless cacheDir is set. A target given
			// without a folder has a null parent, and createTempFile then uses the system temp
			// folder.
			File dir = cacheDir != null ? cacheDir : target.getParentFile();
			tmp = File.createTempFile("dwl", ".tmp", dir);
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			// Any status but 200 fails the download, other 2xx codes included.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new Exception("HTTP " + conn.getResponseCode() + " " + url);
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(tmp);
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
			out.close();
			in.close();
			if (!tmp.renameTo(target)) throw new Exception("rename " + target);
			status = STATUS_DONE;
		} catch (Exception e) {
			e.printStackTrace();
			status = STATUS_FAILED;
			// This also removes any earlier copy at the target, so a failed refresh leaves no file
			// behind.
			target.delete();
		} finally {
			// After a successful rename the temp file no longer exists, so this only clears
			// leftovers from a failure.
			if (tmp != null) tmp.delete();
			if (conn != null) conn.disconnect();
		}
		setChanged();
		notifyObservers();
	}
}
