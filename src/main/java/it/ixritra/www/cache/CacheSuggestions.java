/*
 * Caches the home categories feed for 1440 minutes, one day, under the "not" directory that
 * CachePush also uses. The no-argument isCacheValid checks the cache file derived from
 * download_url.
 */
package it.ixritra.www.cache;

import android.content.Context;

import it.ixritra.www.R;

import java.util.HashMap;

/**
 * A cache of the suggestions taken from the home categories feed
 */
public class CacheSuggestions extends CacheContent {

	public final static String DIR_TYPE = "not";

	private static CacheSuggestions instance;


	public String download_url;

	private CacheSuggestions(Context contesto) {
		super(contesto, CacheContent.TYPE_SUGGESTION);
		cachingTimeMinutes = 1440;
		setSaveDir(DIR_TYPE);
		// download_url is the contentUrl string resource with "/categories/home.json" appended.
		String contentUrl = context.getResources().getString(R.string.contentUrl);
		contentUrl += "/categories/home.json";
		download_url = contentUrl;
	}

	public static CacheSuggestions getInstance(Context contesto) {
		if(instance == null) instance = new CacheSuggestions(contesto);
		return instance;
	}

	public boolean isCacheValid() {
		return super.isCacheValid(download_url);
	}
	
	public HashMap<String, Integer> getAllItems() {
		return null;
	}
	
	public static void setDir(boolean toSd) {
		instance.setSaveDir(DIR_TYPE, toSd);
	}
}
