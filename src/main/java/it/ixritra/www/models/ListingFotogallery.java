/*
 * Listing of photo galleries. It reads one cached JSON page, keeps its label, and turns each entry
 * of its items array into a summary Fotogallery.
 */
package it.ixritra.www.models;

import android.content.Context;

import it.ixritra.www.cache.CacheContent;
import it.ixritra.www.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ListingFotogallery extends Listing{

	/**
	 * Builds from a resource map, as ListingManager does, while the String constructor builds from
	 * a bare URL with no name or stringid.
	 */
	public ListingFotogallery(HashMap<String, String> obj) {
		super(obj);
		this.mytype = CONT_LISTING;
		this.listingType = Listing.LIST_FOTOGALLERY;
	}
	
	public ListingFotogallery(String content_url) {
		this.mytype = CONT_LISTING;
		this.listingType = Listing.LIST_FOTOGALLERY;
		this.download_url = content_url;
	}

	/**
	 * On a parse error, the items parsed so far are still returned, isError is set and the cache
	 * file of the paged url that was read is deleted.
	 */
	@Override
	public ArrayList<AbstractContent> getPagedListing(Context contesto, int paged){
		//content_url &page=number
		String url = Utils.getPagedUrl(this.download_url, paged);
		// The page text comes from the content cache for the paged URL, and the same URL names the
		// cache file that is deleted on a parse error.
		String categoryContent = getContentFromFile(contesto,url);		
		ArrayList<AbstractContent> listaFotogallery = new ArrayList<AbstractContent>();
		// isError is reset at the start, so it reflects only the most recent page read.
		this.isError = false;
		try{
			JSONObject jObject = new JSONObject(categoryContent);
			
			this.label = jObject.getString("label");

			JSONArray items = jObject.getJSONArray("items");
			final int maxWorking = items.length();
			for( int w = 0; w < maxWorking; ++w){
				// Each item is marked as a summary (alldata false); unlike ListingPost, items are
				// added without an isError check, and this listing's alldata is not set.
				AbstractContent n = new Fotogallery(items.getJSONObject( w ));
				n.alldata = false;
				n.listingType = Listing.LIST_FOTOGALLERY;
				listaFotogallery.add(n);
			}
		} catch (Exception e) {
			e.printStackTrace();
			this.isError = true;
			CacheContent cache = CacheContent.getCache( contesto, this.mytype );
			File fileCache = cache.getCacheFile( url );
			if(fileCache!=null && fileCache.isFile()) fileCache.delete();
		}

		return listaFotogallery;
	}
}
