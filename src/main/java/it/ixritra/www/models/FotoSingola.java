package it.ixritra.www.models;

import android.content.Context;

import it.ixritra.www.utils.Utils;

import org.json.JSONObject;

/**
 * Prende in import il singolo oggetto del dizionario "pictures" di 
 * "fotogallery".
 *
 */
public class FotoSingola {

	public String titolo;
	public String descrizione;
	public String img_src = null;
	public int position = -1;
	public boolean isError = false;
	
	/**
	 * Missing keys keep their defaults: img_src stays null and position stays -1. A parse error
	 * sets isError but keeps the fields already read.
	 */
	public FotoSingola(JSONObject element) {
		isError = false;
		try {
			if (element.has("title")) titolo = (String) Utils.setValueDef(element.getString("title"), "");
			if (element.has("description")) descrizione = (String)Utils.setValueDef(element.getString("description"), "");
			if (element.has("img_src")) img_src = (String) Utils.setValueDef(element.getString("img_src"), "");
			if (element.has("position")) position = element.getInt("position");
		} catch (Exception e) {
			e.printStackTrace();
			isError = true;
		}
	}
	
	public String getImageSize(Context context) {
		// Single photos always use the screen size.
		return ImageManager.getImgSize(context, ImageManager.SIZE_SCREEN);
	}
	
	public String getImgSrc(Context context) {
		return img_src == null ? null : Utils.getImgWithSize(img_src, getImageSize(context));
	}
	
	public String getImgCacheName(Context context) {
		return Utils.getFileHashName(getImgSrc(context));
	}
	
	/**
	 * Ritorna il link della singola foto in base alla posizione
	 * 
	 * @param fotogalleryUrl
	 * @param position
	 * @return
	 */
	public String getFotoLink(String fotogalleryUrl, int position) {
		String singola = fotogalleryUrl == null ? "" : fotogalleryUrl;
		// Every ".html" gets the position inserted before it, so "a/b.html" with 3 gives
		// "a/b_3.html". A null url gives "". The position argument is used, not the field.
		singola = singola.replace(".html", "_" + String.valueOf(position) + ".html");
		return singola;
	}
}
