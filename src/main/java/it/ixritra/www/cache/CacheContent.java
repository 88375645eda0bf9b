package it.ixritra.www.cache;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import it.ixritra.www.models.AbstractContent;
import it.ixritra.www.utils.NetCheck;
import it.ixritra.www.utils.Utils;

import java.io.File;
import java.util.ArrayList;

/**
 *
 * A caching system that uses miscellaneous objects to avoid multiple requests with the remote content provider and save bandwidth. 
 */
abstract public class CacheContent {

	public static final int TYPE_IMAGE = 1;

	public static final int TYPE_LISTING = 2;

	public static final int TYPE_POST = 3;

	public static final int TYPE_PUSH = 4;

	public static final int TYPE_SUGGESTION = 5;
	
	public static final String DIR_SD = "it.ixritra.www";

	public int cache_type;

	public static boolean sdEnabled = false;

	public Context context;

	public static File saveLocation = null;

	int cachingTimeMinutes = 15;

	public File saveDir = null;

	public String dirName = null;

	/**
	 * The preference defaults to true and can only switch sdEnabled on here. Because sdEnabled is
	 * static, the choice applies to every cache.
	 */
	protected CacheContent(Context contesto, int mytype) {
		context = contesto;
		cache_type = mytype;
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		if(sharedPref.getBoolean("pref_bkg_sd", true)) sdEnabled = true;
	}


	/**
	 * Define directory needed for highly subdivided storage
	 */
	public void setSaveDir(String dirName) {
		this.dirName = dirName;
		if(sdEnabled) {
			saveDir = getExternalDir(dirName);
		}
		// Falls back to the app's internal files directory when external storage is off,
		// unmounted, too full or its directory cannot be created.
		if(!sdEnabled || saveDir == null) saveDir = getInternalDir(dirName);
	}

	/**
	 * This changes the static flag, so later setSaveDir calls on other caches follow it too.
	 */
	public void setSaveDir(String dirName, boolean toSd) {
		sdEnabled = toSd;
		setSaveDir(dirName);
	}

	/**
	 * Returns the specific storage directory defined for this business logic
	 */
	public File getSavePath() {
		return saveDir;
	}

	public static File getSaveLocation(Context contesto) {
		// The location is resolved once per process. Later calls return the stored directory even
		// if the storage state changes.
		if(saveLocation == null) {
			if(sdEnabled) {
				saveLocation = getExternalDir();
			}
			if(!sdEnabled || saveLocation == null) saveLocation = getInternalDir(contesto);
		}
		return saveLocation;
	}


	private File getInternalDir(String dirName) {
		if (dirName == null) dirName = "";
		if (context == null) return null;
		File id = new File(context.getFilesDir().getAbsolutePath()+File.separator+dirName);
		// mkdir, not mkdirs: only one level below the files directory is created.
		if(!id.exists())
			if(!id.mkdir()) return null;
		return id;
	}

	private File getExternalDir(String dirName) {
		File sd = null;
		if ( Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ) 
		{
			String sdDir = Environment.getExternalStorageDirectory() + File.separator + DIR_SD;

			// Create a path where we will place our private file on external storage.
			sd = new File(sdDir+File.separator+dirName);
			// too little free space: switch the preference to internal storage
			if(Utils.megabytesAvailable(sd) < 35.0f) {
				// Below 35 as reported by megabytesAvailable, the preference is turned off for
				// future runs. Returning null sends the caller to internal storage.
				SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
				SharedPreferences.Editor editor = sharedPref.edit();
				editor.putBoolean("pref_bkg_sd", false);
				editor.commit();
				return null;
			}
			if(!sd.exists())
				if(!sd.mkdirs()) sd = null;
		}
		return sd;
	}

	public static File getInternalDir(Context context) {
		File id = context.getFilesDir();
		if(!id.exists())
			if(!id.mkdir()) return null;
		return id;
	}

	public static File getExternalDir() {
		File sd = null;
		if ( Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ) 
		{
			String sdDir = Environment.getExternalStorageDirectory() + File.separator + DIR_SD;

			// Create a path where we will place our private file on external storage.
			sd = new File(sdDir);

			if(!sd.exists())
				if(!sd.mkdirs()) sd = null;
		}
		return sd;
	}

	public String getCacheFileName(String myurl) {
		return Utils.getFileHashName(myurl);
	}

	public File getCacheFile(String myurl) {
		if (myurl == null) return null;
		// The file name is derived from the URL, so each URL maps to a single file in the save
		// directory.
		return new File(getSavePath(),getCacheFileName(myurl));        
	}


	/** Verify whether the target cache is still valid.
	 * A missing file is never valid; while offline, or with a negative caching time, an existing file always is.
	 * Otherwise the file is valid if it was saved less than cachingTimeMinutes ago.
	 */ 
	public boolean isCacheValid(String myurl)  {
		boolean require_refresh = true;

		File fileCachePath = getCacheFile(myurl);
		if (fileCachePath == null || !fileCachePath.exists()) return false;
		if(!NetCheck.isConnected(context) || cachingTimeMinutes < 0) return true;

		long adesso = System.currentTimeMillis();
		long lastModTime = fileCachePath.lastModified();	
		// Elapsed time is truncated to whole minutes. 14.9 minutes counts as 14, so with a
		// 15-minute limit the file is still valid.
		int timeElapsed = (int) ((adesso - lastModTime)/(60.f*1000.f));

		if(timeElapsed < cachingTimeMinutes) { 
			require_refresh = false;
		}
		return !require_refresh;
	}

	public long getLastSaved(String myurl) {
		// Returns 0 when the cache file does not exist.
		return getCacheFile(myurl).lastModified();
	}

	/**
	 * Returns every cache singleton, creating with this context any that were not made yet.
	 */
	public static ArrayList<CacheContent> getAllCaches(Context context) {
		ArrayList<CacheContent> caches = new ArrayList<CacheContent>();
		caches.add(CacheListing.getInstance(context));
		caches.add(CachePost.getInstance(context));
		caches.add(CacheImage.getInstance(context));
		caches.add(CachePush.getInstance(context));
		caches.add(CacheSuggestions.getInstance(context));
		return caches;
	}
	
	/**
	 * type is a content's mytype, one of the AbstractContent.CONT_ codes.
	 */
	public static CacheContent getCache(Context contesto, int type) {
		CacheContent instance = null;
		switch (type) {
		case AbstractContent.CONT_POST:
			instance = CachePost.getInstance(contesto);
			break;
		case AbstractContent.CONT_LISTING:
		case AbstractContent.CONT_FOTOGALLERY:
		case AbstractContent.CONT_VIDEO:
			instance = CacheListing.getInstance(contesto);
			break;
		case AbstractContent.CONT_IMAGE:
			instance = CacheImage.getInstance(contesto);
			break;
		default:
			break;
		}
		return instance;
	}


}
