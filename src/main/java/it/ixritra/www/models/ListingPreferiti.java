package it.ixritra.www.models;

import android.content.Context;
import android.database.Cursor;

import it.ixritra.www.utils.DBNews;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Favourites listing read from the local database. It has no download URL, so pages never come
 * from the network.
 */
public class ListingPreferiti extends Listing{

	public ListingPreferiti(HashMap<String, String> d) {
		super(d);
		this.mytype=CONT_LISTING;
		this.listingType=LIST_PREFERITI;
		download_url=null;
	}
	
	@Override
	public ArrayList<AbstractContent> getPagedListing(Context context,
			int page) {

		ArrayList<AbstractContent> listaPosts=new ArrayList<AbstractContent>();

		DBNews mydb=DBNews.getInstance(context);
		isError=false;
		try{
			// Each page of saved rows becomes a Post marked as partial (alldata false) with
			// listingType LIST_PREFERITI. If getPreferred throws, isError is set and an empty list is returned.
			Cursor newsSaved=mydb.getPreferred(page);

			Post n;

			if((newsSaved.getCount()!=0)) 
				if (newsSaved.moveToFirst())
				{
					do 
					{													
						n=new Post(newsSaved);
						n.alldata=false;
						n.listingType=LIST_PREFERITI;
						listaPosts.add(n);
					}
					while (newsSaved.moveToNext());
				}
			if (newsSaved!=null) newsSaved.close();
		}catch(Exception e){
			e.printStackTrace();
			isError=true;
		}
		return listaPosts;		
	}

	/**
	 * Data is local, so the listing always counts as cached.
	 */
	@Override
	public boolean isCached(Context c) {
		return true;
	}
	
	public boolean isCached() {
		return true;
	}
	
}
