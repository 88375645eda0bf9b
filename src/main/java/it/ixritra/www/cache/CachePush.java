/*
 * Holds the single push-notification cache in the "not" directory, valid for one minute while
 * online.
 */
package it.ixritra.www.cache;

import android.content.Context;

/**
 * A cache of the latest push notifications
 */
public class CachePush extends CacheContent {

	public final static String DIR_TYPE = "not";

	private static CachePush instance;

	private CachePush(Context contesto) {
		super(contesto, CacheContent.TYPE_PUSH);
		// Elapsed minutes are truncated to an int, so a file 59 seconds old is still valid and one
		// 60 seconds old is not.
		cachingTimeMinutes = 1;
		setSaveDir(DIR_TYPE);
	}

	public static CachePush getInstance(Context contesto) {
		if(instance == null) instance = new CachePush(contesto);
		return instance;
	}
	
	public static void setDir(boolean toSd) {
		instance.setSaveDir(DIR_TYPE, toSd);
	}

}
