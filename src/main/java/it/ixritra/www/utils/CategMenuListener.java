/*
 * Menu click listener bound to one activity and one listing URL that opens that listing through
 * Navigation.goListing.
 */
package it.ixritra.www.utils;

import android.app.Activity;
import android.view.MenuItem;

public class CategMenuListener implements MenuItem.OnMenuItemClickListener{

	private String listingUrl;
	private Activity activity;
	
	public CategMenuListener(Activity activity, String listingUrl) {	
		this.listingUrl = listingUrl;
		this.activity = activity;
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		Navigation.goListing(this.activity, listingUrl);
		// Returning false reports the click as not consumed, so normal menu handling may still
		// run.
		return false;
	}

}
