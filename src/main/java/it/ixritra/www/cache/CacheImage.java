/*
 * Holds the single image cache in the "img" directory, where any existing file counts as valid.
 */
package it.ixritra.www.cache;

import android.content.Context;

/**
 * Cache of downloaded images, never expiring while the file exists
 */
public class CacheImage extends CacheContent {

	public final static String DIR_TYPE = "img";

	private static CacheImage instance;

	private CacheImage(Context contesto) {
		super(contesto, CacheContent.TYPE_IMAGE);
		// A negative value makes isCacheValid accept any existing file regardless of age.
		cachingTimeMinutes = -1;
		setSaveDir(DIR_TYPE);
	}

	public static CacheImage getInstance(Context contesto) {
		if(instance == null) instance = new CacheImage(contesto);
		return instance;
	}
	
	public static void setDir(boolean toSd) {
		instance.setSaveDir(DIR_TYPE, toSd);
	}
}
