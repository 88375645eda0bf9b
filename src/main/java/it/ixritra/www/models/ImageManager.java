/*
 * Loads remote images into ImageViews and computes the pixel sizes the app uses for each image
 * kind. The cache is a directory of files named by the URL's hash code. fetchDrawableOnThread
 * shows a cached file at once, or when offline shows nothing. Otherwise forceDownload marks the
 * view with a transparent DownloadedDrawable that points at a new BitmapDownloaderTask thread.
 * That thread fetches and decodes the file, then posts the bitmap back through a Handler, which
 * calls setImageView only if the view's tag still equals the URL. The cache directory, decode
 * options and all sizes are static, computed on first use and then reused.
 */
package it.ixritra.www.models;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import it.ixritra.www.R;
import it.ixritra.www.cache.CacheImage;
import it.ixritra.www.utils.DownloadSync;
import it.ixritra.www.utils.NetCheck;
import it.ixritra.www.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ImageManager {
	
	/**
	 * Image kinds passed as imageType or sizeType; each picks a placeholder and scaling rule in
	 * setImageView and a size string in getImgSize.
	 */
	public static final int SIZE_LISTING = 1;
	public static final int SIZE_SINGLEPOST = 2;
	public static final int SIZE_SCREEN = 3;
	public static final int SIZE_PPIANO = 4;
	public static final int SIZE_THUMBGALL = 5;
	
	/**
	 * getAllSizes returns its strings in this order.
	 */
	public static final int[] DIMENSIONI = {SIZE_LISTING, SIZE_SINGLEPOST, 
		SIZE_SCREEN, SIZE_PPIANO, SIZE_THUMBGALL};
	
	/**
	 * Directory shared by cache lookup and download; getInstance must have run before either,
	 * since only the constructor fills it.
	 */
	public static File cacheDir = null;
	private static ImageManager instance = null;
	
	/**
	 * Target width for SIZE_SINGLEPOST images; zero or less means setImageView has not computed it
	 * yet.
	 */
	private static int maxWidthSingle = 0;
	
	/**
	 * Memoized pixel sizes; zero means not computed, so each is fixed by the screen metrics seen
	 * on its first call.
	 */
	public static int thumbgall_width = 0; 
	public static int thumbgall_height = 0;	
	public static int ppiano_width = 0; 
	public static int ppiano_height = 0;
	
	/**
	 * Memoized size strings of the form "<x>X<y>", null until getImgSize first builds each one.
	 */
	private static String SIZE_LISTING_STRING = null;
	private static String SIZE_SINGLEPOST_STRING = null;
	private static String SIZE_SCREEN_STRING = null;
	private static String SIZE_PPIANO_STRING = null;
	private static String SIZE_THUMBGALL_STRING = null;
	
	private static BitmapFactory.Options bmOptions = null;
	//private declatazione allo scopo di imporre sempre l'uso di getInstance in base al contesto
	private ImageManager( Context contesto ) {
		// Only the first construction sets cacheDir; a directory already set is kept.
		if( cacheDir == null )
			cacheDir = CacheImage.getInstance(contesto).getSavePath();
		
		bmOptions = ImageManager.getBitOpt();
	}
	
	public static int getGallWidth(Context contesto){
		if(thumbgall_width == 0){
			// Three thumbnails per row: for a full width of 1080 and a padding of 20, (1080 - 40 -
			// 15) / 3 gives 341 with integer division.
			thumbgall_width = Utils.getFullWidth( contesto ) - 
				contesto.getResources().getDimensionPixelSize( R.dimen.paddingCategWE )*2 - 15;
				thumbgall_width = thumbgall_width/3;
		}
		return thumbgall_width;
	}
	
	public static int getGallHeight(Context contesto){
		if(thumbgall_height == 0){
			// The width must exist first because the height is derived from it; for a width of
			// 341, round(0.65 * 341) gives 222.
			if(thumbgall_width == 0)
				thumbgall_width = getGallWidth(contesto);
			thumbgall_height = Math.round( 0.65f * thumbgall_width );
		}
		return thumbgall_height;
	}
	
	public static int getPPWidth(Context contesto){
		if(ppiano_width == 0){
			// Taking the shorter screen side makes the value the same whichever way the device was
			// held on the first call.
			int width = Utils.getFullWidth( contesto );
			int height = Utils.getFullHeight( contesto );
			//lato minore dello schermo
			if(width > height)
				width = height;
			ppiano_width = width;
		}
		return ppiano_width;
	}
	
	public static int getPPHeight(Context contesto){
		// For a width of 1080, which is over 700, the height is round(0.43 * 1080) = 464; narrower
		// screens use the fixed ppiano_y dimension instead.
		if(ppiano_height == 0){
			int width = getPPWidth(contesto);
			//grandezze diverse solo per le immagini grandi
			if(width > 700)
				ppiano_height = Math.round(0.43f * width);
			else
				ppiano_height = contesto.getResources().getDimensionPixelSize( R.dimen.ppiano_y);
		}
		return ppiano_height;
	}
	
	/**
	 * One options object is created and then shared by every decode: no subsampling, no density
	 * scaling, and purgeable input that can be shared.
	 */
	public static BitmapFactory.Options getBitOpt(){
		if(bmOptions == null){
			bmOptions = new BitmapFactory.Options();
			bmOptions.inSampleSize = 1;
			bmOptions.inScaled = false;
			bmOptions.inDither = false;
			bmOptions.inPurgeable = true;
			bmOptions.inInputShareable = true;
		}
		return bmOptions;
	}
	
	public static ImageManager getInstance(Context contesto){
		// The Context of the first call decides cacheDir; later Contexts are ignored.
		if(instance == null)
			instance = new ImageManager(contesto);
		return instance;
	}
	
	public static ArrayList<String> getAllSizes(Context contesto){
		ArrayList<String> sizes = new ArrayList<String>();
		// Each call goes through getImgSize, so every string is memoized as a side effect.
		for(int size: DIMENSIONI)
			sizes.add( getImgSize(contesto, size) );
		return sizes;
	}

	public void fetchDrawableOnThread(final String url, 
			final ImageView imageView, final int imageType) throws Exception {
		// Entry point for showing an image: a null url shows the placeholder for the kind, and a
		// cached file is shown without any network access.
		if(url!=null){
			//potrebbe essere in cache
			Bitmap bmCache = getBitmapFromCache(url);
			// When offline, setImageView runs even with a null bitmap, so the view gets its
			// placeholder, or for SIZE_SCREEN an exception is thrown to the caller.
			if( bmCache != null || !NetCheck.isConnected( imageView.getContext() ) )
				setImageView(bmCache, imageView, imageType);
			else
				this.forceDownload(url, imageView, imageType);
		}else{
			setImageView(null, imageView, imageType);
		}
	}
	
	//bmCache potrebbe esser null
	private void setImageView(Bitmap bmCache, ImageView imageView, int imageType) throws Exception{
		// A null bitmap means no image: the thumbnail kinds get a placeholder background,
		// SINGLEPOST hides the view, and SCREEN sets a placeholder and throws.
		switch( imageType ){
			case ImageManager.SIZE_LISTING:
			case ImageManager.SIZE_PPIANO:
			case ImageManager.SIZE_THUMBGALL:
				if( bmCache == null ){
					if( imageType == ImageManager.SIZE_LISTING )
						imageView.setBackgroundResource( R.drawable.segnaposto_listing );
					else if( imageType == ImageManager.SIZE_PPIANO )
						imageView.setBackgroundResource( R.drawable.segnaposto_ppiano );
					else
						imageView.setBackgroundResource( R.drawable.segnaposto_thumbgall );
					imageView.setImageBitmap(null);

				}else{
					// The background is cleared after the bitmap is set so the placeholder does
					// not show behind transparent pixels.
					imageView.setImageBitmap( bmCache );
					imageView.setBackgroundDrawable( null );
				}
				break;
			case ImageManager.SIZE_SINGLEPOST:
				if( bmCache == null ){
					imageView.setVisibility( View.GONE );
				}else{
					// Content width is the screen width minus the left and right post margins,
					// computed once from the first view's Context.
					if(	maxWidthSingle<=0 ){
						Context contesto = imageView.getContext();
						maxWidthSingle = Utils.getFullWidth( contesto ) -
								contesto.getResources().getDimensionPixelSize
								( R.dimen.SinglePostMarginLeft ) -
								contesto.getResources().getDimensionPixelSize
								( R.dimen.SinglePostMarginRight );	
					}
					// Scales to that width with the aspect ratio kept: with a width of 1000, a
					// 500x300 bitmap becomes 1000 by 1000*300/500 = 600, and the view's layout
					// height is set to match.
					if( bmCache.getWidth() != maxWidthSingle ){
						//scalo in proporzione
						int widthPostScaled = maxWidthSingle;
						int heightPostScaled = widthPostScaled * bmCache.getHeight() / bmCache.getWidth();
						
						bmCache = Bitmap.createScaledBitmap( bmCache, widthPostScaled, 
								heightPostScaled, true );
						if( bmCache == null ){
							imageView.setVisibility( View.GONE );
							break;
						}else{
							imageView.getLayoutParams().height = heightPostScaled;
						}
					}
					imageView.setBackgroundDrawable( null );
					imageView.setImageBitmap( bmCache );
				}
				
				break;
			case ImageManager.SIZE_SCREEN:
				if( bmCache == null ){
					imageView.setBackgroundResource( R.drawable.segnaposto_singlepost );
					// The exception message is the view's tag text, so the view must carry a tag
					// or toString fails first.
					throw new Exception(imageView.getTag().toString());
				}else{
					int width = Utils.getFullWidth( imageView.getContext() );
					int height = Utils.getFullHeight( imageView.getContext() );
					int wPostABS = bmCache.getWidth();
					int hPostABS = bmCache.getHeight();
					// Fits inside the screen using the smaller ratio: on a 1080x1920 screen an
					// 800x600 bitmap gives ratios 1.35 and 3.2, so it becomes 1080 by round(600 *
					// 1.35) = 810.
					float SWRatio = (float) width/wPostABS;
					float SHRatio = (float) height/hPostABS;
					int widthPost = 0;
					int heightPost = 0;
					//scaling sullo scaling in base al minimo
					if( SWRatio < SHRatio ){
						widthPost = width;
						heightPost = Math.round( hPostABS*SWRatio );
					}else{
						widthPost = Math.round( wPostABS*SHRatio );
						heightPost = height;
					}
					// If scaling throws, the unscaled bitmap is kept and still shown with the
					// layout size left unchanged.
					try{
						bmCache = Bitmap.createScaledBitmap( bmCache, widthPost, heightPost, true );
					}catch(Exception e){
						e.printStackTrace();

					}
					//scalature
					if(bmCache != null){
						imageView.getLayoutParams().height = heightPost;
						imageView.getLayoutParams().width = widthPost;
					}
					imageView.setBackgroundDrawable( null );
					imageView.setImageBitmap(bmCache);
				}
				break;
			default:
				// Unknown kinds show a bitmap when there is one and otherwise leave the view as it
				// was.
				if( bmCache != null ){
					imageView.setImageBitmap( bmCache );
					imageView.setBackgroundDrawable( null );
				}
				break;
		}
	}

    private void forceDownload(String url, ImageView imageView, int imageType) {
        if (url == null) {
            imageView.setImageDrawable(null);
            return;
        }
        // A task already loading the same URL into this view is left alone and no second thread
        // starts.
        if (cancelPotentialDownload(url, imageView)) {
            BitmapDownloaderTask task = new BitmapDownloaderTask(imageView, url, imageType);
            DownloadedDrawable downloadedDrawable = new DownloadedDrawable(task);
            // The transparent drawable marks the view as loading and lets cancelPotentialDownload
            // find the task from the view later.
            imageView.setImageDrawable(downloadedDrawable);
            // SCREEN has no case here, so its view keeps whatever background it had while loading.
            switch(imageType){
	            case SIZE_LISTING:
	            	imageView.setBackgroundResource(R.drawable.segnaposto_listing);
	            break;
	            case SIZE_PPIANO:
	            	imageView.setBackgroundResource(R.drawable.segnaposto_ppiano);
	            break;
	            case SIZE_SINGLEPOST:
	            	imageView.setBackgroundResource(R.drawable.segnaposto_singlepost);
	            break;
	            case SIZE_THUMBGALL:
	            	imageView.setBackgroundResource(R.drawable.segnaposto_thumbgall);
	            break;
            }
            // Just below normal priority, so downloads yield to the UI thread.
            task.setPriority(Thread.NORM_PRIORITY-1);
            task.start();
        }
    }

    /**
     * Returns the task only while the view's image is still the DownloadedDrawable put there by
     * forceDownload; once a bitmap is set this returns null.
     */
    private static BitmapDownloaderTask getBitmapDownloaderTask(ImageView imageView) {
        if (imageView != null) {
            Drawable drawable = imageView.getDrawable();
            if (drawable instanceof DownloadedDrawable) {
                DownloadedDrawable downloadedDrawable = (DownloadedDrawable)drawable;
                return downloadedDrawable.getBitmapDownloaderTask();
            }
        }
        return null;
    }
    
    /**
     * Returns true when a new download should start: either no task was found, or the running task
     * had another or null URL and was interrupted.
     */
    private static boolean cancelPotentialDownload(String url, ImageView imageView) {
        BitmapDownloaderTask bitmapDownloaderTask = getBitmapDownloaderTask(imageView);

        if (bitmapDownloaderTask != null) {
        	String bitmapUrl = bitmapDownloaderTask.url;
            if ( bitmapUrl == null || ( !bitmapUrl.equals(url) ) ) {
                bitmapDownloaderTask.cancel(true);
            } else {
                //stessa imamgine
                return false;
            }
        }
        return true;
    }

	/**
	 * One download per thread, holding its view weakly so a discarded view can be collected while
	 * the download runs.
	 */
	class BitmapDownloaderTask extends Thread implements Runnable {
	    private String url;
	    private final WeakReference<ImageView> imageViewReference;
	    private final Handler handler;

	    public BitmapDownloaderTask(ImageView imageView, String url, final int imageType) {
	        this.url = url;
	        imageViewReference = new WeakReference<ImageView>(imageView);
	        // The Handler is bound to the looper of the thread that builds the task, so the result
	        // is applied on that thread rather than on the download thread.
	        this.handler = new Handler() {

	            @Override
	            public void handleMessage(Message message) {
	            	if ( imageViewReference != null ) {
		                // isInterrupted checks this task's thread, so an interrupted download
		                // shows as a null bitmap; the view is updated only if its tag still equals
		                // this URL, which drops results for a recycled view.
		                ImageView iv = imageViewReference.get();
		                Bitmap bitmap = (Bitmap) message.obj;
		                if(isInterrupted()){
		                	bitmap = null;
		                }
		                //il thumb ricostruito
		                if (iv != null && BitmapDownloaderTask.this.url != null && 
		                		BitmapDownloaderTask.this.url.equals(iv.getTag()) ) {
	            			Animation anim = AnimationUtils.loadAnimation
										( iv.getContext(), R.anim.lazy_load );
								iv.setAnimation( anim );

							try {
								setImageView(bitmap, iv, imageType);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}	   
	            	}
	            }
	        };

	    }

	    public void cancel(boolean mayInterrupt){
	    	// Only sets the interrupt flag; the download itself is not stopped, but the handler
	    	// then discards its result.
	    	interrupt();
	    }
	    @Override
	    public void run() {
	    	// Runs on the download thread; even a null bitmap is posted, so the handler always
	    	// gets a message.
	    	Bitmap bitmap = downloadBitmap(url);
	        Message message = handler.obtainMessage(Utils.MSG_DOWNLOAD_OK, bitmap);
	        handler.sendMessage(message);
	    }
	}
	
	static class DownloadedDrawable extends ColorDrawable {
		private final WeakReference<BitmapDownloaderTask> bitmapDownloaderTaskReference;
	
		public DownloadedDrawable(BitmapDownloaderTask bitmapDownloaderTask) {
			super(Color.TRANSPARENT);
			bitmapDownloaderTaskReference = new WeakReference<BitmapDownloaderTask>(bitmapDownloaderTask);
		}
	
		public BitmapDownloaderTask getBitmapDownloaderTask() {
			return bitmapDownloaderTaskReference.get();
		}
	}
	
	public static String getImgSize(Context contesto, int sizeType){
		// Returns null for an unknown sizeType. Each string is built once from the dimensions, for
		// example "341X222" for THUMBGALL, and then reused.
		String imgSize = null;
		int x = 0;
        int y = 0;
		switch( sizeType ){
			case ImageManager.SIZE_LISTING:
				if(SIZE_LISTING_STRING!=null)
					imgSize = SIZE_LISTING_STRING;
				else{
					x = contesto.getResources().getDimensionPixelSize( R.dimen.small_x ); 
					y = contesto.getResources().getDimensionPixelSize( R.dimen.small_y );
					imgSize = String.valueOf( x ) + 
							"X" + String.valueOf( y );
					SIZE_LISTING_STRING = imgSize;
				}
				break;
			case ImageManager.SIZE_SINGLEPOST:
				if(SIZE_SINGLEPOST_STRING!=null)
					imgSize = SIZE_SINGLEPOST_STRING;
				else{
					x = Utils.getFullWidth( contesto );
					y = 0;
					x = x - contesto.getResources().getDimensionPixelSize
							( R.dimen.SinglePostMarginLeft ) -
							contesto.getResources().getDimensionPixelSize
							( R.dimen.SinglePostMarginRight );
		        	imgSize = String.valueOf( x ) + 
							"X" + String.valueOf( y );
		        	SIZE_SINGLEPOST_STRING = imgSize;
				}
		        break;
			case ImageManager.SIZE_SCREEN:
				if(SIZE_SCREEN_STRING!=null)
					imgSize = SIZE_SCREEN_STRING;
				else{
					x = Utils.getFullWidth( contesto );
					y = Utils.getFullHeight( contesto );
					// SCREEN uses the longer screen side with a y of 0, for example "1920X0" on a
					// 1080x1920 screen.
					x = ( x >= y ) ? x : y;
					y = 0;
					imgSize = String.valueOf( x ) + 
							"X" + String.valueOf( y );
					SIZE_SCREEN_STRING = imgSize;
				}
				break;
			case ImageManager.SIZE_PPIANO:
				if(SIZE_PPIANO_STRING!=null)
					imgSize = SIZE_PPIANO_STRING;
				else{
					x = getPPWidth( contesto );
					y = getPPHeight( contesto );
					imgSize = String.valueOf( x ) + "X" + String.valueOf( y );
					SIZE_PPIANO_STRING = imgSize;
				}
				break;
			case ImageManager.SIZE_THUMBGALL:
				if(SIZE_THUMBGALL_STRING!=null)
					imgSize = SIZE_THUMBGALL_STRING;
				else{
					x = getGallWidth( contesto );
					y = getGallHeight( contesto );
					imgSize = String.valueOf( x ) + "X" + String.valueOf( y );
					SIZE_THUMBGALL_STRING = imgSize;
				}
				break;
		}
		
		return imgSize;
	}
	
	Bitmap downloadBitmap(String url) {
		// Uses the same hash-code file name as getImageFileCache, so a finished download is found
		// as a cache hit next time.
		if(url == null)
			return null;
	    String filenameCache = String.valueOf(url.hashCode());
		File f = new File(cacheDir, filenameCache);
		// DownloadSync is given the encoded URL and the target path, and the file is then decoded
		// if it exists; a missing file yields null.
		new DownloadSync(Utils.encodeLastPiece(url), f.getAbsolutePath());
		return getBitmapFromFile(f);
	}
	
	private Bitmap getBitmapFromFile(File f){
        Bitmap b = null;
        // A missing file yields null; a file that throws while being decoded is deleted so it is
        // not tried again.
        if(f.exists()){
	    	try{
				FileInputStream fs = new FileInputStream(f);
				b = BitmapFactory.decodeFileDescriptor(fs.getFD(), null, ImageManager.getBitOpt() );
				fs.close();
	        } catch (Exception e){
	            e.printStackTrace();
	          //elimino il file corrotto
	            f.delete();
	        }
        }
        return b;
	}
	
	private Bitmap getBitmapFromCache( String url ){
		// The URL must not be null because its hash code names the file.
		return getBitmapFromFile( this.getImageFileCache( url ) );
	}
	
	public File getImageFileCache( String url ){
		String filename = String.valueOf(url.hashCode());
		File f = new File(cacheDir, filename);
		return f;
	}

}
