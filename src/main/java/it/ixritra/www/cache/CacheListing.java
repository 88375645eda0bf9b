/*
 * Holds the single listings cache in the "cat" directory; while online, a saved file stays valid
 * for 15 minutes.
 */
package it.ixritra.www.cache;

import android.content.Context;

/**
 * A publications listing cache
 */
public class CacheListing extends CacheContent {

	public final static String DIR_TYPE = "cat";

	private static CacheListing instance;

	private CacheListing(Context contesto) {
		super(contesto, CacheContent.TYPE_LISTING);
		cachingTimeMinutes = 15;
		setSaveDir(DIR_TYPE);
	}

	public static CacheListing getInstance(Context contesto) {
		if(instance == null) instance = new CacheListing(contesto);
		return instance;
	}
	
	public static void setDir(boolean toSd) {
		// Requires getInstance to have run first, since it uses the stored instance.
		instance.setSaveDir(DIR_TYPE, toSd);
	}

}
