/*
 * Process-wide list of every listing, built once from five parallel resource arrays. Entry i takes
 * its id, name, first-page URL, menu flag and type from index i of each array, and the type picks
 * the Listing subclass. Lookups find a listing by stringid or by URL, and the menu navigation
 * walks the list order, skipping entries not in the menu.
 */
package it.ixritra.www.models;

import android.content.Context;

import it.ixritra.www.R;
import it.ixritra.www.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;

public class ListingManager extends ArrayList<Listing>{

	private static final long serialVersionUID = -2595109069688696051L;
	

	private static ListingManager myInstance = null;
	private ListingManager(Context contesto){
		super();
		try{
			String []stringidaray = contesto.getResources().getStringArray(R.array.listing_stringid);
			String []nomearray = contesto.getResources().getStringArray(R.array.listing_nome);
			String []urlarray = contesto.getResources().getStringArray(R.array.listing_url);
			String []inmenuarray = contesto.getResources().getStringArray(R.array.listing_in_menu);
			int []type = contesto.getResources().getIntArray(R.array.listing_type);
			Listing n;
			// The stringid array sets the count, so the other arrays must be at least as long;
			// otherwise an index exception stops the build, and the catch keeps the entries added
			// so far.
			int maxLenght = stringidaray.length;
			for(int i=0;i < maxLenght; i++){
				HashMap<String,String> lmap = new HashMap<String,String>();
				lmap.put("stringid", stringidaray[i]);
				lmap.put("nome", nomearray[i]);
				// The stored URL is the page-0 form, so a lookup by URL must pass that same form
				// to match.
				lmap.put("download_url", Utils.getPagedUrl(urlarray[i], 0));
				lmap.put("inmenu", inmenuarray[i]);
				n = null;
				// CATEGORY and PIULETTI both become ListingPost. An unknown type adds nothing, so
				// the next add(i, n) lands past the end, throws, and ends the build at that point.
				switch(type[i]){
					case Listing.LIST_CATEGORY:
					case Listing.LIST_PIULETTI: 
						n = new ListingPost(lmap);
					break;
					case Listing.LIST_FOTOGALLERY:
						n = new ListingFotogallery(lmap); 
				    break;
					case Listing.LIST_VIDEO: 
						 n = new ListingVideo(lmap); 
					break;
					case Listing.LIST_PREFERITI: 
						n = new ListingPreferiti(lmap); 
					break;	
				}
				if(n!=null)this.add(i, n);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * Synchronized so concurrent first calls build the list only once.
	 */
	public static synchronized ListingManager getInstance(Context contesto){
		if(myInstance == null) {
			myInstance = new ListingManager(contesto);      
		}
		return myInstance;
	}
	
	public int getListingIndex(String toGet){
		int indiceElemento = -1;
		int size = this.size();
		// Text starting with "http" is matched against download_url and anything else against
		// stringid; the result is -1 when nothing matches or when toGet is null.
		if(toGet!=null && toGet.startsWith("http")){
			for(int i = 0; i < size; i++){
				if(toGet.equals(this.get(i).download_url)){
					indiceElemento = i;
					break;
				}
			}
		}else{
			for(int i = 0; i < size; i++){
				if(this.get(i).stringid.equals(toGet)){
					indiceElemento = i;
					break;
				}
			}
		}
		return indiceElemento;
	}
	
	public Listing getListing(int listingId){
		// Out-of-range indexes other than -1 throw from get.
		return (listingId != -1)?this.get(listingId):null;
	}
	
	public Listing getListing(String listingUrl){
		if(listingUrl!=null){
			int listingId = getListingIndex(listingUrl );
			if(listingId!=-1)
				return this.get(listingId);
		}
		return null;
	}
	
	public Listing getNextMenuListing(String ActualListing) {
		int ActualListingInt = getListingIndex(ActualListing);
		int size = this.size();
		Listing n = null;
		// An unknown current listing gives index -1, so the search starts at 0 and returns the
		// first in-menu listing.
		for(int i = ActualListingInt+1; i < size; i++){
			if(this.get(i).inmenu){
				n = this.get(i);
				break;
			}
		}
		return n;
	}
	
	public Listing getPrevMenuListing(String ActualListing) {
		int ActualListingInt = getListingIndex(ActualListing);
		Listing l = null;
		// An unknown current listing gives a start of -2, so the loop never runs and null is
		// returned.
		for(int i = ActualListingInt-1; i >=0; i--){
			if(this.get(i).inmenu){
				l = this.get(i);
				break;
			}
		}
		return l;
	}
}
