/*
 * Loads one page of a video listing. It builds the paged URL from download_url, reads that page's
 * content, and parses a JSON object whose "label" becomes the listing label and whose "items"
 * array becomes Video entries marked partial (alldata false) and typed LIST_VIDEO. On any failure
 * it sets isError, deletes that page's cache file and returns whatever videos were added before
 * the failure.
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

public class ListingVideo extends Listing {
	
	public ListingVideo(HashMap<String, String> d) {
		super(d);
		this.mytype=CONT_LISTING;
		listingType=LIST_VIDEO;
	}
	
	/**
	 * Builds a listing straight from a content URL, without the map that the other constructor
	 * passes to the superclass.
	 */
	public ListingVideo(String content_url) {
		super();
		mytype=CONT_LISTING;
		listingType=LIST_VIDEO;
		download_url=content_url;
	}
	
	@Override
	public ArrayList<AbstractContent> getPagedListing(Context context,int page){
		String urlCateg=Utils.getPagedUrl(download_url, page);
		String categoryContent=getContentFromFile(context,urlCateg);

		ArrayList<AbstractContent> listaVideo=new ArrayList<AbstractContent>();
		isError=false;
		try {
			Video v;
			JSONObject jObject = new JSONObject(categoryContent);
			label=jObject.getString("label");
			JSONArray videos=jObject.getJSONArray("items");
			int numberOfVideos=videos.length();
			for(int i=0;i<numberOfVideos;i++){
				v=new Video(videos.getJSONObject(i));
				v.alldata=false;
				v.listingType=LIST_VIDEO;
				listaVideo.add(v);
			}
		} catch (Exception e) {
			e.printStackTrace();
			isError=true;
			// Deletes the cached file of the page that was read so the next call does not parse
			// the same content again.
			CacheContent cache = CacheContent.getCache(context, mytype);
			File fileCache = cache.getCacheFile(urlCateg);
			if(fileCache!=null && fileCache.isFile()){
				fileCache.delete();
			}
		}
		return listaVideo;
	}

}
