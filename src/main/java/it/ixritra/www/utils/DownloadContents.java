/*
 * Runs one offline-sync cycle. The constructor weighs preferences, connectivity and the time since
 * the last download to decide whether to fetch listings and posts, and the static helpers set or
 * cancel the repeating alarm that starts DownloadService. A cycle runs downloadListings, then
 * downloadPosts, then deleteOldFiles, then notificaTutti, all on the caller's thread while a fixed
 * pool fetches the files. The three name lists filled along the way mark which cache files to
 * keep. At the end STATUS becomes DOWNLOADING_END and observers are notified.
 */
package it.ixritra.www.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.SearchRecentSuggestions;

import it.ixritra.www.R;
import it.ixritra.www.cache.CacheImage;
import it.ixritra.www.cache.CacheListing;
import it.ixritra.www.cache.CachePost;
import it.ixritra.www.cache.CacheSuggestions;
import it.ixritra.www.models.AbstractContent;
import it.ixritra.www.models.FotoSingola;
import it.ixritra.www.models.Fotogallery;
import it.ixritra.www.models.Listing;
import it.ixritra.www.models.ListingFotogallery;
import it.ixritra.www.models.ListingManager;
import it.ixritra.www.models.ListingPost;
import it.ixritra.www.models.MyWidgetProvider;
import it.ixritra.www.models.SearchProvider;
import it.ixritra.www.push.PushManager;
import it.ixritra.www.push.PushService;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class DownloadContents extends Observable {
	
	// prefs
	private static final int PREF_OFFLINE_DISABLED = 0;
	private static final int PREF_OFFLINE_CONTENT = 1;
	private static final int PREF_OFFLINE_IMAGES = 2;
	private static final int PREF_OFFLINE_GALLERY = 3;
	
	// zone di download
	public static final int DOWNLOADING_LISTINGS = 1;
	public static final int DOWNLOADING_POSTS = 2;
	public static final int DOWNLOADING_END = 3;
	
	private final int NTHREADS = 5;
	private ExecutorService executor = Executors.newFixedThreadPool(NTHREADS);
	
	/**
	 * Observers read STATUS in their update method; DOWNLOADING_END is set just before they are
	 * notified.
	 */
	public int STATUS=0;
	/**
	 * These hold the cache file names seen during this cycle. deleteOldFiles keeps the files named
	 * here, deletes the rest and then nulls the lists, so an instance runs a single cycle.
	 */
	private ArrayList<String> postCache=new ArrayList<String>();
	private ArrayList<String> imagesCache=new ArrayList<String>();
	private ArrayList<String> listingCache=new ArrayList<String>();
	private boolean backgroundDataEnabled=true;
	private int downloadPrefs;

	private ListingManager listings;
	private CachePost postCacheManager;
	private CacheImage imageCacheManager;
	private CacheListing listingCacheManager;
	private Context context;
	
	public DownloadContents(Context c, Observer callback) {
		
		if(callback!=null) {
			this.addObserver(callback);
		}
		if (!Utils.isAppOnForeground(c)) {
			// mi assicuro che il nulla osta sia stato dato
			SharedPreferences settings=PreferenceManager.getDefaultSharedPreferences(c);
			postCacheManager=CachePost.getInstance(c);
	        imageCacheManager=CacheImage.getInstance(c);
	        listingCacheManager=CacheListing.getInstance(c);
			backgroundDataEnabled=settings.getBoolean("background_data", true);
			listings = ListingManager.getInstance(c);
			context=c;
			// The offline level is stored as a string preference and parsed here.
			downloadPrefs=Integer.parseInt(settings.getString("pref_offline_key",c.getResources().getString(R.string.pref_offline_default)));
			long last_download=settings.getLong("last_download",0);
			// One minute is taken off to match the first alarm, which schedulaDownload sets freq−1
			// minutes ahead: with 240, a cycle is due once more than 239 minutes (14,340,000 ms)
			// have passed since last_download.
			int update_freq = (Integer.parseInt(settings.getString("update_freq_key","240"))-1);
			boolean isTimeToUpdate=false;
			if (System.currentTimeMillis() - (update_freq*1000*60) > last_download) {
				isTimeToUpdate=true;
			}
			// With background data on and a connection accepted by isConnectedWithType, files are
			// fetched. Otherwise a due cycle on any connection runs with must_download false,
			// which only gathers names and prunes the cache.
			if (backgroundDataEnabled&&NetCheck.isConnectedWithType(c)&&isTimeToUpdate) {
				// scarico e schedulo
				downloadListings(true);
			} else {
				if (NetCheck.isConnected(c)&&isTimeToUpdate) {
					// no download in background
					// scarico e schedulo
					downloadListings(false);
				} else {
					// When the cycle is not yet due, push handling starts and the alarm is reset
					// with notify_only true, so last_download is not moved forward.
					if (NetCheck.isConnected(c)) {
						PushManager note = new PushManager(c);
				    	note.start();
				    	schedulaDownload(c,-1,true);
					} else {
						if(!NetCheck.isConnected(c)) {
							// se non sono connesso deschedulo
							deschedulaDownload(c);
						}
					}
					
				}
			}
		} else {
			// foreground (rischedulo solo)
			schedulaDownload(c,-1,false);
		}
		
	}

	public void downloadListings(boolean must_download) {
		// scarico tutto tranne post e immagini
		STATUS=DOWNLOADING_LISTINGS; // inizio download
		// Level 0 skips fetching listing pages but still goes on to downloadPosts, which reads
		// whatever listings are already cached.
		if (downloadPrefs>0) {
			for (Listing list : listings) {
				if (list.download_url!=null) {
					for (int i = 0; i < Listing.MaxPages; i++) {
						try {
							String nextUrl = Utils.getPagedUrl(list.download_url,i);
							// Every page name is recorded even when the page is not fetched, so
							// the cached pages of a current listing survive pruning.
							listingCache.add(listingCacheManager.getCacheFileName(nextUrl));
							if (must_download&&!list.isCached(context,nextUrl)) {
								DownloadRun downloadPage = new DownloadRun(nextUrl,
										list.getCacheFilePath(context, nextUrl));
								executor.execute(downloadPage);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						
					}
				}
			}
			// Blocks until all page downloads finish, because downloadPosts reads its items from
			// these cached pages.
			waitExecutor();
		}
		// quando sono finiti i listing è il momento di passare ai post
		downloadPosts(must_download);
	}
	
	public void downloadPosts(boolean must_download) {
		STATUS = DOWNLOADING_POSTS; // inizio download
		for (Listing list : listings) {
			// Only the first page of each listing is scanned for posts and images.
			for (int i = 0; i < 1; i++) {
				ArrayList<AbstractContent> contents = list.getPagedListing(context, i);
				Iterator<AbstractContent> iter=contents.iterator();
				while(iter.hasNext()) {
					AbstractContent cnt = iter.next();
					if (cnt.isPrimoPiano) {
						SharedPreferences settings=PreferenceManager.getDefaultSharedPreferences(context);
						// The stored URL of the last headline item defaults to the current one, so
						// the first run reports no new content. A different URL sets
						// hasNewContent, and the current URL is then saved for the next
						// comparison.
						String lastPrimoPiano=settings.getString("lastPP", cnt.download_url);
						if (!lastPrimoPiano.equals(cnt.download_url)) {
							PushManager.hasNewContent=true;
						} else {
							PushManager.hasNewContent=false;
						}
						SharedPreferences.Editor editor=settings.edit();
						editor.putString("lastPP", cnt.download_url);
						editor.commit();
					}
					if(cnt.download_url!=null) {
						postCache.add(cnt.getCacheFileName(context));
						if (must_download&&!cnt.isCached(context)) {
							addToExecutor(new DownloadRun(cnt.download_url,cnt.getCacheFilePath(context)),PREF_OFFLINE_CONTENT);
						}
					}
					imagesCache.addAll(cnt.getAllImgNames(context));
				}
				// Waits so the post files queued above are complete before galleries are parsed
				// and their images are read below.
				waitExecutor();
				for (AbstractContent cnt : contents) {
					// dico al gallery di fare il setDataFromJSON
					if(cnt instanceof Fotogallery) {
						// A gallery's own data file lives in the listing cache, so its name is
						// kept with the listing names.
						listingCache.add(listingCacheManager.getCacheFileName(cnt.download_url));
						// Gallery data is parsed only when it is not already loaded and the level
						// allows content; its picture list is walked afterwards either way.
						if (!cnt.alldata&&downloadPrefs>=PREF_OFFLINE_CONTENT) {
							((Fotogallery) cnt).setDataFromJSON(context);
						}
						//poi fra le immagini aggiungo le gallery
						Iterator<FotoSingola> itPics = ((Fotogallery) cnt).pictures.iterator();
						while (itPics.hasNext()) {
							FotoSingola thumb = itPics.next();
							String imgUrl = thumb.getImgSrc(context);
							imagesCache.add(imageCacheManager.getCacheFileName(imgUrl));
							if (must_download&&!imageCacheManager.isCacheValid(imgUrl)) {
								addToExecutor(new DownloadRun(imgUrl, imageCacheManager.getCacheFile(imgUrl).getAbsolutePath()),PREF_OFFLINE_GALLERY);
							}
						}
					}
					Iterator<String> iterImg = cnt.getAllImages(context).iterator();
					while (iterImg.hasNext()) {
						String imgUrl = iterImg.next();
						imagesCache.add(imageCacheManager.getCacheFileName(imgUrl));
						if (must_download&&!imageCacheManager.isCacheValid(imgUrl)) {
							addToExecutor(new DownloadRun(imgUrl, imageCacheManager.getCacheFile(imgUrl).getAbsolutePath()),PREF_OFFLINE_IMAGES);
						}
					}
				}
			}
		}
		// Every image download finishes before pruning and notification, so observers are told
		// only once the cache is complete.
		waitExecutor();
		deleteOldFiles();
	}
	
	private void addToExecutor(DownloadRun downloadTask, int checkDownload) {
		if (downloadPrefs>=checkDownload) {
			executor.execute(downloadTask);
		}
	}


	/**
	 * Each task runs one blocking DownloadSync on a pool thread; the object is created for its
	 * effect and not kept.
	 */
	private class DownloadRun implements Runnable {
		private String myurl;
		private String cacheFilePath;

		public DownloadRun(String url, String filePath) {
			this.myurl = url;
			this.cacheFilePath = filePath;
		}

		public void run() {
			new DownloadSync(myurl, cacheFilePath);
		}
	}
	
	public void deleteOldFiles() {
		// Pruning runs only when connected, so the cache is left whole while offline. A file whose
		// name is in the matching kept list survives; any other file in that directory is deleted.
		if (NetCheck.isConnected(context)) {
			try {
			// elenco post da cache
			File dirPosts = postCacheManager.getSavePath();
			File dirImgs = imageCacheManager.getSavePath();
			File dirListing = listingCacheManager.getSavePath();
			// rimuovi tutti i post che non ci sono piu
			for (String filename : dirPosts.list()) {
				// A matched name is removed so later lookups scan a shorter list.
				int index = postCache.indexOf(filename);
				if (index != -1) {
					postCache.remove(index);
				} else {
					// estensione post
					File fle = new File(dirPosts, filename);
					fle.delete();
				}

			}
			// rimuovi tutte le immagini che non ci sono più
			// ma cosa dire delle immagini nelle fotogallery?
			// non conto tali immagini finchè non sono andato
			// a parsare le gallery
			imagesCache.addAll(getFotogalleryImages());
			for (String filename : dirImgs.list()) {
				int index = imagesCache.indexOf(filename);
				if (index != -1) {
					imagesCache.remove(index);
				} else {
					// estensione immagini
					File fle = new File(dirImgs, filename);
					fle.delete();
				}
			}
			// rimuovo tutti i listing non più validi
			for (String filename : dirListing.list()) {
				int index = listingCache.indexOf(filename);
				// Unlike posts and images, listing names are not removed when matched.
				if (index == -1) {
					// estensione listing
					File fle = new File(dirListing, filename);
					fle.delete();
				}
			}
			} catch(Exception eee) {
			}
		}
		// This is reached whether pruning ran, was skipped or stopped on an exception. Afterwards
		// the lists are null, so this instance must not start another cycle.
		postCache.clear();postCache=null;
		imagesCache.clear();imagesCache=null;
		listingCache.clear();listingCache=null;
		notificaTutti();
	}

	public void notificaTutti() {
		MyWidgetProvider.notificaWidget(context);
		
		// With background data on, the alarm is reset and last_download is stamped; with it off,
		// the alarm is cancelled.
		if (backgroundDataEnabled) {
			schedulaDownload(context,-1, false);
		} else {
			deschedulaDownload(context);
		}
		STATUS=DOWNLOADING_END;
		// setChanged is required, because notifyObservers does nothing without it.
		setChanged();
		notifyObservers();
	}

	private void waitExecutor() {
		// A shut-down pool accepts no new tasks, so after waiting up to 180 seconds a fresh pool
		// replaces it. Tasks still running after the timeout keep going on the old pool.
		executor.shutdown();
		try {
			executor.awaitTermination(180, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// riabilito l'executor
		executor = Executors.newFixedThreadPool(NTHREADS);
	}
    public ArrayList<String> getFotogalleryImages() {
    	ArrayList<String> imgUrlSizes = new ArrayList<String>();
    	// Looks up the listing named "fotogallery" and casts every item on its pages to
    	// Fotogallery; the returned strings are picture cache names, not URLs.
    	int fotogalleryIndex = listings.getListingIndex("fotogallery");
    	ListingFotogallery fl = (ListingFotogallery)listings.get(fotogalleryIndex);
    	for (int i = 0; i < Listing.MaxPages; i++) {
    		ArrayList<AbstractContent> pagedGallery = fl.getPagedListing(context, i);
    		Iterator<AbstractContent> iter = pagedGallery.iterator();
    		while(iter.hasNext()) {
    			AbstractContent fotogallery = iter.next();
    			Iterator<FotoSingola> itPics = ((Fotogallery) fotogallery).pictures.iterator();
    			while (itPics.hasNext()) {
    				FotoSingola thumb = itPics.next();
    				imgUrlSizes.add(thumb.getImgCacheName(context));
    			}
    		}
    	}
		return imgUrlSizes;
		
	}
	public static void schedulaDownload(Context context, int freq_in_min, boolean notify_only) {
		// Cancelling first leaves at most one alarm, because both methods build the same
		// PendingIntent (the same service intent with request code 0) and cancel matches it.
		deschedulaDownload(context);
		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		SharedPreferences settings=PreferenceManager.getDefaultSharedPreferences(context);
		// A value of -1 means the preference is used; with background data off the period is 240
		// minutes.
		if (freq_in_min==-1) {
			if (settings.getBoolean("background_data", true)) {
				freq_in_min = Integer.parseInt(settings.getString("update_freq_key","240"));
			} else {
				freq_in_min = 240;
			}
		}
		// se non c'è c2dm schedulo al massimo a 15 minuti
		if(!PushService.isC2dmRegistered(context)) {
			freq_in_min = Math.min(freq_in_min, 15);
		}
		Intent myIntent = new Intent(context,DownloadService.class);
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, myIntent, 0);
        Calendar calendar=Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // The first alarm fires freq−1 minutes from now and then repeats every freq minutes. For
        // example, 240 fires first after 239 minutes, then every 240 minutes.
        calendar.add(Calendar.MINUTE, freq_in_min-1);
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), freq_in_min*60*1000L, pendingIntent);
        // Callers passing notify_only keep last_download unchanged; all others stamp the current
        // time, which the constructor's due check compares against.
        if(!notify_only) {
        	SharedPreferences.Editor editor=settings.edit();
        	editor.putLong("last_download", System.currentTimeMillis());
        	editor.commit();
        }

	}
	public static void deschedulaDownload(Context context) {
		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		Intent myIntent = new Intent(context,DownloadService.class);
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, myIntent, 0);
        alarmManager.cancel(pendingIntent);
	}

	public static void startDownloadAnticipato(final Context context) {
		// Skipped while DownloadService is running. Otherwise the home page and the search
		// suggestions are fetched on a low-priority thread, then the alarm is reset.
		if (!DownloadService.running) {
		    Thread t = new Thread(new Runnable() {
		    public void run() {
		    	downloadHome(context);
		    	setSuggestions(context);
		    	schedulaDownload(context, -1, false);
		    }});
		    t.setPriority(Thread.MIN_PRIORITY);
		    t.start();
		}	
	}
	private static void downloadHome(Context context) {
		ListingManager listingManager = ListingManager.getInstance(context);
		ListingPost home = (ListingPost)listingManager.getListing("homepage");
		// The home page is fetched only when no cached copy is present.
		if (!home.isCached(context)) {
           new DownloadSync(home.download_url,home.getCacheFilePath(context));
		}
	}
	private static void setSuggestions(Context context) {
		CacheSuggestions cs = CacheSuggestions.getInstance(context);
		if(!cs.isCacheValid()) {
			File fileSuggestions = cs.getCacheFile(cs.download_url);
			new DownloadSync(cs.download_url,fileSuggestions.getAbsolutePath(),null);
			// An empty file means nothing was fetched, so the saved suggestions are left
			// unchanged.
			if (fileSuggestions.length()>0) {
				String cats=Utils.getContentFromFile(cs.getCacheFile(cs.download_url));
				if (cats!=null) {
					SearchRecentSuggestions suggestions = new SearchRecentSuggestions(context,
			                SearchProvider.AUTHORITY, SearchProvider.MODE);
					try {
						// The file is a JSON object that maps each term to a count; for example
						// {"calcio": 12} saves the query "calcio" with the line "almeno 12
						// articoli trovati". A non-integer value throws and ends the loop, keeping
						// the entries saved before it.
						JSONObject items = new JSONObject(cats);
						Iterator<String> iter = items.keys();
						while (iter.hasNext()) {
						    String key = iter.next();
						    int value = items.getInt( key );
						    suggestions.saveRecentQuery(key, "almeno " + String.valueOf(value)
						    			+ " articoli trovati");
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					
				}
			}
		}
	}
	
}
