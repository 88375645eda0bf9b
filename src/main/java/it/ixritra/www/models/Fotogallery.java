/*
 * Gallery model that fills the shared content fields plus a description, album URL and picture
 * list from a JSON object. It can be built empty, from a download URL, or directly from JSON;
 * setDataFromJSON reads the JSON through the download_url cache and parses it with the same
 * setGallery routine, setting alldata on success. A failed parse deletes the cached file.
 */
package it.ixritra.www.models;

import android.content.Context;

import it.ixritra.www.cache.CacheContent;
import it.ixritra.www.utils.Utils;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fotogallery
 */
public class Fotogallery extends AbstractContent {
	
	private String description;
	public String albumUrl;
	public ArrayList<FotoSingola> pictures = new ArrayList<FotoSingola>();
	
	public Fotogallery() {
		this.mytype = CONT_FOTOGALLERY;
		this.mediaType = MEDIA_FOTOGALLERY;
	}
	
	public Fotogallery(String download_url) {
		this.mytype = CONT_FOTOGALLERY;
		this.mediaType = MEDIA_FOTOGALLERY;
		this.download_url = download_url;
	}
	
	public Fotogallery(JSONObject json) {
		this.mytype = CONT_FOTOGALLERY;
		this.mediaType = MEDIA_FOTOGALLERY;
		setGallery(json);
	}
	
	private void setGallery(JSONObject json) {
		isError = false;
		try {
			if (json.has("id")) id = json.getInt("id");
			if (json.has("title")) titolo = (String) Utils.setValueDef(json.getString("title"), "");
			if (json.has("description")) description = (String) Utils.setValueDef(json.getString("description"), "");
			if (json.has("image")) immagine = (String) Utils.setValueDef(json.getString("image"), null);
			if (json.has("album_url")) albumUrl = (String) Utils.setValueDef(json.getString("album_url"), "");
			if (json.has("download_url")) download_url = (String) Utils.setValueDef(json.getString("download_url"), null);
			
			// A JSON object with no pictures array is flagged as an error even when the other
			// fields were read; each picture is appended to the existing list.
			if (json.has("pictures")) {
				JSONArray jObject = json.getJSONArray("pictures");
				int jsize = jObject.length();
				for (int i = 0; i < jsize; i++) {
					pictures.add(new FotoSingola(jObject.getJSONObject(i)));
				}
			} else {
				isError = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			isError = true;
		}
		
	}
	
	/**
	 * Download dei dati della fotogallery
	 * 
	 * @param contesto
	 */
	public void setDataFromJSON(Context contesto) {
		String content = getContentFromFile(contesto, download_url);
		isError = false;
		try {
			JSONObject json = new JSONObject(content);
			setGallery(json);
			// alldata marks that the full gallery, not only listing data, has been loaded.
			alldata = true;
		} catch (Exception e) {
			e.printStackTrace();
			isError = true;
			alldata = false;
			
			// Delete file cache
			CacheContent cache = CacheContent.getCache(contesto, mytype);
			// Removing it matters because getContentFromFile downloads only when the cached file
			// is missing, so a bad copy would otherwise be reread on every call.
			File fileCache = cache.getCacheFile(download_url);
			if (fileCache != null && fileCache.isFile()) fileCache.delete();
		}
	}
	
	public String getHtmlContent() {
		// Null until a JSON object with a description has been parsed.
		return description;
	}

	@Override
	public ArrayList<Integer> getImagesSizes() {
		ArrayList<Integer> sizes = new ArrayList<Integer>();
		// Only the listing size is listed, so getAllImages returns at most one URL for a gallery.
		sizes.add(ImageManager.SIZE_LISTING);
		return sizes;
	}
}
