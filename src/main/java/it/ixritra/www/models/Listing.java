/*
 * Base for paged content listings, whose name, menu flag and download URL come from a string map
 * or are set by a subclass. It supplies the cache cleanup for the pages a listing can have, and
 * each subclass parses its own pages in getPagedListing.
 */
package it.ixritra.www.models;

import android.content.Context;

import it.ixritra.www.cache.CacheContent;
import it.ixritra.www.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public abstract class Listing extends AbstractContent {
	
	public static final int LIST_CATEGORY = 1;
	public static final int LIST_FOTOGALLERY = 2;
	public static final int LIST_VIDEO = 3;
	public static final int LIST_PIULETTI = 4;
	public static final int LIST_PREFERITI = 5;
	public static final int PostsXPages = 20;
	public static final int MaxPages = 5;
	
	public String stringid;
	public int listingType;
	public String nome;
	public boolean inmenu;
	public String label;
	
	/**
	 * The keys stringid, nome and inmenu must be present, or a NullPointerException is thrown;
	 * inmenu is true only for the exact text "true".
	 */
	public Listing(HashMap<String,String> obj){
		super();
		this.stringid = obj.get("stringid").toString();
		this.nome = obj.get("nome").toString();
		this.inmenu = obj.get("inmenu").equals("true");		
		if(obj.containsKey("download_url"))
			this.download_url = obj.get("download_url");
		else
			this.download_url = null;
	}
	
	public Listing(){
		super();
	}
	
	public abstract ArrayList<AbstractContent> getPagedListing(Context contesto, int page);

	public String getLastUpdated( Context contesto ) {
		// Formats the last time the content was saved, for example "05/03/2024 14:30".
		return Utils.getDataWithFormat( this.getLastSavedTime( contesto ) , "dd/MM/yyyy HH:mm");

	}

	public String getTitle() {
		return this.nome;
	}

	public String getImgSrc(String tipo){
		return null;
	}
	
	@Override
	public ArrayList<Integer> getImagesSizes(){
		// Listings only use the small listing image size.
		ArrayList<Integer> sizes = new ArrayList<Integer>();
		sizes.add( ImageManager.SIZE_LISTING );
		return sizes;
	}
	
	//elimina dalla cache tutte e 5 le pagine
	@Override
	public boolean delCache(Context contesto){
		// Deletes the cache files of pages 0 to MaxPages - 1 as built by getPagedUrl, and returns
		// false without doing anything when there is no download URL.
		if(this.download_url!=null){
			CacheContent cache = CacheContent.getCache( contesto, this.mytype );
			for(int i=0; i < Listing.MaxPages ; i++){
				String url = Utils.getPagedUrl( this.download_url , i );
			    File cf = new File( cache.getCacheFile( url ).getAbsolutePath() );
				cf.delete();
			}
			return true;
		}
		return false;
	}

}
