/*
 * Holds the single cache of full publications in the "art" directory; while online, a saved file
 * stays valid for 15 minutes.
 */
package it.ixritra.www.cache;

import android.content.Context;

/**
 * Cache of the objects representing entire publications 
 */
public class CachePost extends CacheContent {

	public final static String DIR_TYPE = "art";

	private static CachePost instance;

	private CachePost(Context contesto) {
		super(contesto, CacheContent.TYPE_POST);
		cachingTimeMinutes = 15;
		setSaveDir(DIR_TYPE);
	}

	public static CachePost getInstance(Context contesto) {
		if(instance == null) instance = new CachePost(contesto);
		return instance;
	}
	
	public static void setDir(boolean toSd) {
		// Requires getInstance to have run first, since it uses the stored instance.
		instance.setSaveDir(DIR_TYPE, toSd);
	}

}
