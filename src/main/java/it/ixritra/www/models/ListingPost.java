/*
 * Listing of posts, used for categories and the most-read list. It reads one cached JSON page,
 * builds a summary Post for each item that parses without error, and on the homepage marks the
 * first post as the lead story and records its URL in the shared preferences.
 */
package it.ixritra.www.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import it.ixritra.www.cache.CacheContent;
import it.ixritra.www.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ListingPost extends Listing{
	

	public ListingPost(HashMap<String,String> obj){
		super(obj);
		this.mytype = CONT_LISTING;
		this.listingType = Listing.LIST_CATEGORY;
	}
	
	public ListingPost(String content_url){
		this.mytype = CONT_LISTING;
		this.listingType = Listing.LIST_CATEGORY;
		// The URL is passed through Utils.setValueDef with a null default before it is stored.
		this.download_url = (String) Utils.setValueDef(content_url,null);
	}
		
	@Override
	public ArrayList<AbstractContent> getPagedListing(Context contesto, int paged){
		//content_url &page=number
		String url = Utils.getPagedUrl(this.download_url, paged);	
		String categoryContent = getContentFromFile(contesto,url);		
		ArrayList<AbstractContent> listaPosts = new ArrayList<AbstractContent>();
		// isError is reset at the start, so it reflects only the most recent page read.
		this.isError = false;
		try{
			JSONObject jObject = new JSONObject(categoryContent);
			
			this.label = jObject.getString("label");

			JSONArray items = jObject.getJSONArray("items");
			final int nitems = items.length();
			for(int w = 0; w < nitems ; w++){
				AbstractContent n = new Post(items.getJSONObject( w ));
				n.alldata = false;
				n.listingType = Listing.LIST_CATEGORY;
				// Items whose Post reports isError are left out, so the list can be shorter than
				// the items array.
				if(!n.isError)
				listaPosts.add(n);
			}
			if("homepage".equals(this.stringid)){
				// On the homepage the first kept post is the lead story; if no post was kept,
				// get(0) throws, and the catch sets isError and deletes the cached page.
				Post p = ((Post)listaPosts.get(0));
				p.isPrimoPiano = true;
				if(Utils.isAppOnForeground(contesto)){
					SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences( contesto );
					// The default is the current URL, so when no value is stored nothing is
					// written; the value is written only when it changes, and only while the app
					// is in the foreground.
					String lastPP = preferences.getString("lastPP",p.download_url);
		
					if(!lastPP.equals(p.download_url)){
						SharedPreferences.Editor editor = preferences.edit();
						editor.putString("lastPP", p.download_url);
						editor.commit();
					}
				}
			}
			// Set only after the whole page parses; any exception leaves it unchanged and returns
			// the posts built so far.
			this.alldata = true;
		} catch (Exception e) {
			e.printStackTrace();
			this.isError = true;
			CacheContent cache = CacheContent.getCache( contesto, this.mytype );
			File fileCache = cache.getCacheFile( url );
			if(fileCache!=null && fileCache.isFile())
				fileCache.delete();
		}
		return listaPosts;
	}
	
}
