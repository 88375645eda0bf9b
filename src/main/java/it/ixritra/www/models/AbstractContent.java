/*
 * Base model for downloadable content items, holding the shared fields (id, title, download URL,
 * type codes, image URL, error flag) and the logic built on them. The type code mytype selects
 * which CacheContent store every cache helper uses, and most helpers key that store on
 * download_url, so a subclass must set mytype before calling them. getContentFromFile reads a
 * URL's cached copy, handing the URL to DownloadSync first when no cached file exists. getImgSrc
 * rewrites the image path by listingType, mediaType and requested size, and getAllImages applies
 * it to each size a subclass lists in getImagesSizes.
 */
package it.ixritra.www.models;

import android.content.Context;

import it.ixritra.www.cache.CacheContent;
import it.ixritra.www.cache.CacheImage;
import it.ixritra.www.utils.DownloadSync;
import it.ixritra.www.utils.Utils;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;

public abstract class AbstractContent {

	public static final int CONT_POST		= 1;
	public static final int CONT_LISTING	= 2;
	public static final int CONT_IMAGE		= 3;
	public static final int CONT_FOTOGALLERY= 4;
	public static final int CONT_VIDEO		= 5;
	
	public static final int MEDIA_NONE = 0; 
	public static final int MEDIA_SINGLE = 1;
	public static final int MEDIA_FOTOGALLERY = 2;
	public static final int MEDIA_VIDEO = 3;
	
	public int id;
	public String titolo;
	public String download_url;
	public int mytype;
	public int mediaType;
	public int listingType;
	public boolean alldata = false;
	public String immagine = null;
	public boolean isError = false;

	public boolean isPrimoPiano = false;
	
	/**
	 * Subclasses return the ImageManager size codes for which getAllImages should build image
	 * URLs.
	 */
	public abstract ArrayList<Integer> getImagesSizes();
	
	public String getContentFromFile(Context contesto, String myurl) {
		String content;
		// A null URL gives null without touching the cache; otherwise a missing cache file is
		// passed with its path to DownloadSync before the file is read.
		if (myurl == null) {
			content = null;
		} else {
			CacheContent cache = CacheContent.getCache(contesto, mytype);
			File fileCache = cache.getCacheFile(myurl);
			if (! fileCache.exists()) {
				new DownloadSync(myurl, fileCache.getAbsolutePath());
				fileCache = new File(fileCache.getAbsolutePath());
			}
			content = Utils.getContentFromFile(fileCache);
		}
		return content;
		
	}

	/**
	 * Checks the item's own download_url; the overload below checks any other URL against the same
	 * type's cache.
	 */
	public boolean isCached(Context contesto) {
		CacheContent cache = CacheContent.getCache(contesto, mytype);
		return cache.isCacheValid(download_url);
	}
	
	public boolean isCached(Context contesto, String myurl) {
		CacheContent cache = CacheContent.getCache(contesto, mytype);
		return cache.isCacheValid(myurl);
	}
	
	/**
	 * Elimina la cache 
	 * Ritorna "true" se il file esisteva e viene cancellato, false altrimenti
	 * @param contesto
	 * @return
	 */
	public boolean delCache(Context contesto) {
		// Stays false when there is no download_url or when File.delete fails, for example because
		// no cached file was there.
		boolean delete = false;
		if (download_url != null) {
			CacheContent cache = CacheContent.getCache(contesto, mytype);
			File cf = new File(cache.getCacheFile(download_url).getAbsolutePath());
			delete = cf.delete();
		}
		return delete;
	}
	
	public long getLastSavedTime(Context contesto) {
		CacheContent cache = CacheContent.getCache(contesto, mytype);
		return cache.getLastSaved(download_url);
	}
	
	public String getCacheFilePath(Context contesto) {
		CacheContent cache = CacheContent.getCache(contesto, mytype);
		File temp = cache.getCacheFile(download_url);
		// A null cache file gives a null path, which getCacheFile below turns into a null File.
		return temp != null ? temp.getAbsolutePath() : null;
	}
	
	public File getCacheFile(Context contesto) {
		String temp = getCacheFilePath(contesto);
		return temp != null ? new File(temp) : null;
	}

	public String getCacheFilePath(Context contesto, String myurl) {
		String temp;
		if (myurl != null) {
			CacheContent cache = CacheContent.getCache(contesto, mytype);
			temp = cache.getCacheFile(myurl).getAbsolutePath();
		} else {
			temp = null;
		}
		return temp;
	}
	
	public String getCacheFileName(Context contesto) {
		CacheContent cache = CacheContent.getCache(contesto, mytype);
		return cache.getCacheFileName(download_url);
	}
	
	/**
	 * Tronca la stringa "stringa" wrappando le parole intere
	 * 
	 * @param numCarat
	 * @param stringa
	 * @return
	 */
	private static String wrappa(int numCarat, String stringa) {
		// Example: limit 10 with "hello big world" keeps "hello" (5) and "hello big" (9), stops at
		// 15 characters, and returns "hello big..."; a first word longer than the limit leaves
		// just "...".
		if (stringa != null && stringa.length() > numCarat) {
			String[] parole = stringa.split(" ");
			String piazzaccia, parola, somma;
			piazzaccia = "";
			for (String temp : parole) {
				parola = temp;
				somma = piazzaccia.concat(" " + parola).trim();
				if (somma.length() > numCarat) {
					break;
				} else {
					piazzaccia = somma;
				}
			}
			stringa = piazzaccia.concat("...").trim();
		}
		return stringa;
	}
	
	public String getTitle(int tagliaStringa) {
		// A zero or negative limit returns the full title unchanged.
		String risultato =  tagliaStringa > 0 ? wrappa(tagliaStringa, titolo) : titolo;
		return risultato;
	}
	
	/**
	 * Ritorna l'URL di una immagine mobile di {@link #immagine} in base alla dimensione
	 * indicata
	 * 
	 * @param sizeType
	 * @return
	 */
	public String getImgSrc(Context context, int sizeType) {
		String myImmagine;
		
		if (immagine == null) {
			myImmagine = null;
		} else {
			String immagineUrl = "";
			
			// The size string is substituted by Utils.getImgWithSize only after the path has been
			// rewritten below.
			String imgSize = ImageManager.getImgSize(context, sizeType);
				
			// listingType is the Listing.LIST_ code of the listing that the item came from.
			switch (listingType) {
				case Listing.LIST_FOTOGALLERY :
					immagineUrl = immagine;
				break;
				case Listing.LIST_VIDEO: 
					immagineUrl = immagine.replace("/youtube/", "/youtube-wvt/");
					break;
				default :
					// For the listing size the path is rewritten according to mediaType. The other
					// sizes change only video images, and only for the single-post and featured sizes.
					if (sizeType == ImageManager.SIZE_LISTING) { 
						// Example: a video item at listing size turns ".../youtube/x.jpg" into
						// ".../wvt/youtube/x.jpg".
						switch (mediaType) {
							case MEDIA_FOTOGALLERY : 
								immagineUrl = immagine.replace("/__SIZE__/", "/wft/__SIZE__/");
							break;
							case MEDIA_VIDEO: 
								immagineUrl = immagine.replace("/youtube/", "/wvt/youtube/");
								break;
							default : 
								immagineUrl = immagine;
							break;
						}
					} else {
						if (mediaType == MEDIA_VIDEO && 
								(sizeType == ImageManager.SIZE_SINGLEPOST || 
								sizeType == ImageManager.SIZE_PPIANO)) {
							// Example: ".../media/youtube/x.jpg" first becomes
							// ".../media/youtube-wvt/x.jpg", then
							// ".../media/wmw/youtube-wvt/x.jpg".
							immagineUrl = immagine.replace("/youtube/", "/youtube-wvt/").replace("/media/", "/media/wmw/");
						} else {
							immagineUrl = immagine;
						}
						
					}	
				break;
			}
			myImmagine = Utils.getImgWithSize(immagineUrl, imgSize);
		}
		return myImmagine;
		
	}
	
	/**
	 * Ritorna il mediaType a partire dalla stringa ricevuta
	 * @param type
	 * @return
	 */
	protected int setMediaType(String type) {
		int mediatype;
		// Calling equals on the literals lets a null type fall through to MEDIA_NONE like any
		// unknown string.
		if ("single".equals(type)) {
			mediatype = MEDIA_SINGLE;
		} else if ("foto".equals(type)) {
			mediatype = MEDIA_FOTOGALLERY;
		} else if ("video".equals(type)) {
			mediatype = MEDIA_VIDEO;
		} else {
			mediatype = MEDIA_NONE;
		}
		return mediatype;
	}
	
	/**
	 * Ottiene la stringa contente il JSONArray in 
	 * un'unica variablie
	 * @param json
	 * @param delimiter
	 * @return
	 */
	protected String setStringFromJSON(JSONArray json, String delimiter)  {
		final int jsize = json.length();
		String risultato = "";
		try {
			for (int i = 0; i < jsize; i++) {
				// Example: ["a","b"] with delimiter "," gives "a,b"; an empty array gives "".
				risultato += i > 0 ? delimiter + json.getString(i): json.getString(i);
			}
		} catch (Exception e) {
			e.printStackTrace();
			isError = true;
		}
		return risultato;
	}
	
	/**
	 * Ritorna tutte le immagini relative all'oggetto 
	 * 
	 * @param context
	 * @return
	 */
	public ArrayList<String> getAllImages(Context context) {
		ArrayList<String> imgs = new ArrayList<String>();
		ArrayList<Integer> arraySizes = getImagesSizes();
		for (int size: arraySizes) {
			String path = getImgSrc(context, size);
			// When immagine is null every size yields null and is skipped, so the list can be
			// empty.
			if (path != null) {
				imgs.add(path);
			}
		}
		
		return imgs;
	}
	
	public ArrayList<String> getAllImgNames(Context context) {
		ArrayList<String> imgs = new ArrayList<String>();
		ArrayList<String> urls = getAllImages(context);
		CacheImage cache = CacheImage.getInstance(context);
		for (String img : urls) {
			// Names come from the shared image cache, not from the per-type content cache used
			// above.
			imgs.add(cache.getCacheFileName(img));
		}
		return imgs;
	}
}
