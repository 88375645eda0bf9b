/*
 * Click listener that keeps an activity, a gallery URL and a picture position fixed at
 * construction, and on every click passes all three to Navigation.goSingleGallery.
 */
package it.ixritra.www.listeners;

import android.app.Activity;
import android.view.View;

import it.ixritra.www.utils.Navigation;

/**
 * CLick listener per la visualizzazione delle gallery di immagini
 *
 */
public class GoFotogallery implements View.OnClickListener {
	
	private Activity activity;
	private String fotogalleryUrl;
	private int position;
	
	public GoFotogallery(Activity act, String fotogalleryUrl, int position) {
		this.activity = act;
		this.fotogalleryUrl = fotogalleryUrl;
		this.position = position;
	}

	@Override
	public void onClick(View v) {
		Navigation.goSingleGallery(activity, fotogalleryUrl, position);
	}

}
