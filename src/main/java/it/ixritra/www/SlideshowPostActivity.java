/*
 * Shows the posts of one paged listing as a swipeable slideshow. setListing turns the absolute
 * position from the intent into a page and a slot, looks up or creates the listing for that page's
 * URL and starts a DownloadTask. MyHandler receives the result, builds listContent with null
 * placeholder slots at the page edges and installs a fresh pager adapter. Each page selection runs
 * checkListing, which either restarts on a neighbouring page through Navigation or loads the
 * current and adjacent posts with DownloadPostAsyncTask, whose results fill the inflated views.
 * indexView and pagina are the shared state that these steps read and compare against.
 */
package it.ixritra.www;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import it.ixritra.www.models.AbstractContent;
import it.ixritra.www.models.Listing;
import it.ixritra.www.models.ListingManager;
import it.ixritra.www.models.ListingPost;
import it.ixritra.www.models.MyAdv;
import it.ixritra.www.models.MyAnalytics;
import it.ixritra.www.models.Post;
import it.ixritra.www.utils.AnimationCompatibility;
import it.ixritra.www.utils.DownloadSync;
import it.ixritra.www.utils.DownloadTask;
import it.ixritra.www.utils.Navigation;
import it.ixritra.www.utils.NetCheck;
import it.ixritra.www.utils.PostView;
import it.ixritra.www.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class SlideshowPostActivity extends FragmentActivity {

	private ViewPager mSwipeView;
	private Listing listing; 
	/**
	 * Slot of the visible post inside listContent, not the absolute position; on pages after the
	 * first it is shifted by one for the leading placeholder.
	 */
	private int indexView = -1;

	/**
	 * Number of pager pages, copied from listContent.size() in setInfo before the adapter is
	 * built, since getCount returns it.
	 */
	private int lastIndex;
	/**
	 * Posts of the current page as filled by MyHandler; null entries are placeholder slots at
	 * either end whose selection makes checkListing change page.
	 */
	protected ArrayList<AbstractContent> listContent = new ArrayList<AbstractContent>();
	private MyHandler handler;
	private View loadScreen;
	
	/**
	 * Zero-based page of the listing being shown; it picks the paged URL and the slice returned by
	 * getPagedListing.
	 */
	private int pagina = 0;
	private String download_url;
	private MyAdv adv;
	
	/**
	 * Running post downloads keyed by post URL, so checkTask can cancel a duplicate before
	 * starting a new one; onPostExecute removes finished entries.
	 */
	private Map<String,DownloadPostAsyncTask> queue = new HashMap<String,DownloadPostAsyncTask>(); 
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.slideshow_posts);
		loadScreen = findViewById(R.id.loading_screen);
		handler = new MyHandler();
		// Cleared here so onResume only calls checkListing once something else sets the flag
		// again.
		Utils.needReload = false;
		setListing();
		mSwipeView = ((ViewPager) findViewById(R.id.viewPager));
		// Keeps two pages on each side alive, so the adjacent posts loaded by downloadInfo keep
		// their views.
		mSwipeView.setOffscreenPageLimit(2);
		mSwipeView.setOnPageChangeListener(new PageLoader());
		
		// Created after setListing, so the first setListing call finds adv null and shows no
		// interstitial; later calls do show it.
		adv = MyAdv.getInstance(getApplicationContext(),
				(RelativeLayout)findViewById(R.id.container_posts));
	}
	
	/**
	 * Restarts the slideshow at an absolute position in the whole listing through
	 * Navigation.goSlideshowPosts, reusing the intent's download_url, and applies the enter/fade
	 * transition on API levels that support it.
	 */
	public void setListing(int position) {
		Navigation.goSlideshowPosts(this,getIntent().getStringExtra("download_url"),position);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
			AnimationCompatibility.overridePendingTransition(this,R.anim.slideshow_enter,android.R.anim.fade_out);
		}
	}	
	
	public void setListing() {
		if (loadScreen != null)
			loadScreen.setVisibility(View.VISIBLE);
		listing = null;
		
		int listingType; 
		// Absolute position of the post across all pages; it is rewritten below into a page and a
		// slot.
		indexView = getIntent().getExtras().getInt("position");
		
		@SuppressWarnings("deprecation")
		SlideshowConfig data = (SlideshowConfig)getLastCustomNonConfigurationInstance();
		// State retained across a configuration change already holds the slot and page, so the
		// position arithmetic is skipped.
		if (data != null)
		{
			indexView = data.posizione;
			pagina = data.pagina;
		}
		else
		{	
			// For example, with PostsXPages of 10, position 23 gives page 2 and slot 3, which
			// becomes slot 4 because slot 0 of a later page holds the placeholder.
			pagina = (int) Math.floor(indexView / Listing.PostsXPages);
			indexView = indexView % Listing.PostsXPages;
			if (pagina > 0) indexView++;
		}
			
		if (getIntent().hasExtra("download_url")) { 
			download_url = getIntent().getStringExtra("download_url");
			// Each page has its own URL, and ListingManager is asked by that URL, so a listing it
			// already holds is reused instead of rebuilt.
			download_url = Utils.getPagedUrl(download_url,pagina);
			ListingManager lm = ListingManager.getInstance(getApplicationContext());
			listing = lm.getListing(download_url);
			if (listing == null) {
				listingType = Listing.LIST_CATEGORY; // Default
				if (getIntent().hasExtra("listingType")) {
					listingType = getIntent().getExtras().getInt("listingType");
				}
				// Only LIST_CATEGORY and LIST_PIULETTI build a ListingPost here; any other type
				// leaves listing null.
				switch(listingType) {
				case Listing.LIST_CATEGORY:
				case Listing.LIST_PIULETTI:
				listing = new ListingPost(download_url);
				break;
				}
			}
		}
		// The outcome comes back on MyHandler as MSG_DOWNLOAD_OK or MSG_DOWNLOAD_ERROR.
		DownloadTask dt = new DownloadTask(handler,false);
		dt.execute(listing,getApplicationContext());
		
		if(adv != null)
			adv.showInterstitialADV(this);
	}
	
	@Override
	public boolean onSearchRequested () {
		SearchActivity.showSuggestDescriptionType = SearchActivity.SEARCH_NEWS;
		return super.onSearchRequested();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu_obj) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_single, menu_obj);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu_obj) {
		super.onPrepareOptionsMenu(menu_obj);
		
		View currentView = null;
  		AbstractContent item = null;
  		// Before the download finishes there is no adapter or no entry at indexView; the exception
  		// is printed and the nulls are passed on to PostView.
  		try {
  			currentView = ((MyPagerAdapter)mSwipeView.getAdapter()).getView(indexView);
  			item = listContent.get(indexView);
      	}
      	catch (Exception e) { e.printStackTrace(); }
		return PostView.setOnPrepareOptionsMenu(menu_obj,currentView,item);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return PostView.setOnOptionsItemSelected(item,this,listContent.get(indexView));
	}
	
	/**
	 * Chooses the dialog text by connectivity: when connected, the content itself failed;
	 * otherwise the device is offline.
	 */
	public void error() {
		if (NetCheck.isConnected( getApplicationContext() )) {
			showMyDialog(Utils.ERROR_DIALOG_NOCNT);
		} else {
			showMyDialog(Utils.ERROR_DIALOG_OFFLINE);
		}
	}
	
	private void showMyDialog(int did)
	{
	   try
	   {
         DialogFragment  newFragment = new MyAlertDialogFragment(did);
         // commitAllowingStateLoss lets the dialog be added even when a download result arrives
         // after the activity state was saved; any exception is dropped so the error path cannot
         // crash.
         getSupportFragmentManager().beginTransaction().add(newFragment, "dialog").commitAllowingStateLoss();
	   }
	   catch (Exception e) {}
	}
	
	@SuppressLint("ValidFragment")
	public class MyAlertDialogFragment extends DialogFragment {
		
		public MyAlertDialogFragment()
		{}
		
		public MyAlertDialogFragment(int did)
		{
			Bundle args = new Bundle();
	        args.putInt("did", did);
	        setArguments(args);
		}
		
	    @Override
	    public Dialog onCreateDialog(Bundle savedInstanceState) {
	        int did = getArguments().getInt("did");
	        AlertDialog alert = null;
	        AlertDialog.Builder builder = new AlertDialog.Builder(SlideshowPostActivity.this);
	      	int msgID = R.string.load_error_nocontent;
	        // ERROR_DIALOG_OFFLINE only swaps the message and falls through to share the builder;
	        // any other id leaves alert null.
	        switch (did) {
	        	case Utils.ERROR_DIALOG_OFFLINE: // errore di connessione
	        		msgID = R.string.load_error_noconnection;
	        	case Utils.ERROR_DIALOG_NOCNT: // errore di contenuto
	            builder.setMessage(msgID)
	                   .setCancelable(false)
	                   .setPositiveButton(R.string.load_error_btn_reload,new DialogInterface.OnClickListener() {
	                       public void onClick(DialogInterface dialog, int id) {
	                    	   MyAlertDialogFragment.this.dismiss();
	                    	   // Reload - forzo il caricamento (cancella la cache e ricarica)
	                    	   if (listing != null && NetCheck.isConnected(getApplicationContext())) listing.delCache(getApplicationContext());
	                    	   // Restarts at the absolute position: slot 0 of a later page is the placeholder.
	                    	   setListing(pagina * Listing.PostsXPages + indexView - (pagina > 0 ? 1 : 0));
	                       }
	                       
	                   })
	                   .setNegativeButton(R.string.load_error_btn_back, new DialogInterface.OnClickListener() {
	                       public void onClick(DialogInterface dialog, int id) {
	                    	   MyAlertDialogFragment.this.dismiss();
	                    	   // Back returns to the page-0 listing URL recorded by MyHandler, or
	                    	   // to the listing home if none was recorded.
	                    	   if (Utils.lastListing != null)
	                    		   Navigation.goListing(SlideshowPostActivity.this,Utils.lastListing);
	                    	   else Navigation.goListingHome(SlideshowPostActivity.this);
	                       }
	                   });
	            alert = builder.create();
	            break;
	        }
	        return alert;
	    }
	}	
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Dismissed before saving so the dialog, which builds on this activity instance, is not
		// recreated from saved state.
		DialogFragment fg = (DialogFragment) getSupportFragmentManager().findFragmentByTag("dialog");
		if (fg != null)
			fg.dismiss();
		super.onSaveInstanceState(outState);		
	}	
		
	private class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
        	
            switch (msg.what) {
            case Utils.MSG_DOWNLOAD_OK:
            	// Order matters here: listContent must be built and its placeholders added before
            	// setInfo sizes the pager from it.
            	listing.isError = false;
            	listContent = listing.getPagedListing(getApplicationContext(),pagina);
            	if(listing.download_url!=null) {
        	       	// The page-0 URL of this listing is remembered as the back target used by the
        	       	// error dialog.
        	       	String lastUrl = Utils.getPagedUrl(listing.download_url, 0);
        	       	if (lastUrl != null && !lastUrl.equalsIgnoreCase(Utils.lastListing)) Utils.lastListing = Utils.getPagedUrl(listing.download_url, 0);   
            	}
            	
            	// A leading null slot on later pages; selecting it makes checkListing open the
            	// previous page.
            	if (pagina > 0) listContent.add(0, null);
            	// A trailing null slot only when the page is full and pagina is below 4; selecting
            	// it opens the next page.
            	if (pagina < 4 && listContent.size() >= Listing.PostsXPages) listContent.add(null);
            	setInfo();
            	break;
            case Utils.MSG_DOWNLOAD_ERROR:
            	listing.isError = true;
            	listContent.clear();
            	error();
            	break;
            }
          }
    } 
	
	/**
	 * Slot and page handed across a configuration change by onRetainCustomNonConfigurationInstance
	 * and read back in setListing.
	 */
	private class SlideshowConfig
	{
		public int posizione;
		public int pagina;
		
		public SlideshowConfig(int posizione, int pagina)
		{
			this.posizione = posizione;
			this.pagina = pagina;
			
		}

	}
	
	private class PageLoader implements ViewPager.OnPageChangeListener {

		public void onPageScrollStateChanged(int arg0) { }
		public void onPageScrolled(int arg0, float arg1, int arg2) { }
		/**
		 * indexView is updated first, because checkListing, doTask and the download tasks all
		 * compare against it.
		 */
		public void onPageSelected(int newPage) {
			indexView = newPage;
			checkListing();
		}
	}
	
	private class MyPagerAdapter extends PagerAdapter { 
		
		/**
		 * Maps a pager position to the layout inflated for it, so other code can reach a page's
		 * view by index.
		 */
		private SparseArray<View> fragments = new SparseArray<View>();

		@Override
		public int getCount() {
			return lastIndex;
		}

		@Override
		public Object instantiateItem(View collection, int position) {

			RelativeLayout layout = null;
			
			LayoutInflater inflater = (LayoutInflater) collection.getContext().getSystemService(LAYOUT_INFLATER_SERVICE);        
            // Each page starts as an empty singlepost layout; its content arrives later through
            // setDisplayPost.
            layout = (RelativeLayout)inflater.inflate(R.layout.singlepost, null);
	            
            ((ViewPager) collection).addView(layout, 0);
            
            fragments.put(position, layout);
            
            return layout;
		}

		@Override
		public void destroyItem(View collection, int position, Object view) {
			Utils.unbindDrawables((View)view);
			((ViewPager) collection).removeView((View) view);
			// Replaces the post with a fresh Post of the same URL to drop its loaded content; on a
			// null placeholder slot the exception is ignored.
			try {
				listContent.set(position,new Post(listContent.get(position).download_url));
			}
			catch(Exception e) {}
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}
		
	    public View getView(int pos) {
	    	View view = null;
	    	try {
	    		view = fragments.get(pos);
	    	}
	    	catch (Exception e) {}
	    	return view;
	    }
	}
	
	/**
	 * Loads one post into its pager view: it caches the JSON if needed and parses it in the
	 * background, then fills the view on the UI thread, observing the DownloadSync to learn of
	 * failure.
	 */
	private class DownloadPostAsyncTask extends AsyncTask<Void,Integer,Boolean>  implements Observer{
		private Post post;
		private View view;
		private boolean isError = false;
		private int index;
		
		public DownloadPostAsyncTask(int indice) {
			index = indice;
		}
		
		@Override
		protected Boolean doInBackground(Void... par) {
			view = null;
			Boolean b = false;
			
			// Without a view the page has not been instantiated, so the task returns false and
			// onPostExecute does nothing because post stays null.
			view = ((MyPagerAdapter)mSwipeView.getAdapter()).getView(index);
			
			if (view != null) {
							
				post = (Post) listContent.get(index);
				if (post == null) return false;
				
				// scarico in maniera sincrona il file scrivendolo immediatamente in cache
				if (!post.isCached(getApplicationContext())) {
					// This task is passed as the observer, so a failed status reaches update and
					// sets isError before the check below.
					new DownloadSync(post.download_url,post.getCacheFilePath(getApplicationContext()),this);
				}
									
				// dopo che il file è stato scaricato in maniera sincrona parso
				if (!isError) {
					post.setPostFromJSON(getApplicationContext());
					b = true;
				} 
			}
			  
			return b;
		}

		@Override
		  protected void onPostExecute(Boolean result) {
			
			if (post != null) {
				queue.remove(post.download_url);

				// A failed parse after a successful download only resets the scroll; the error
				// dialog appears only for a download failure on the visible page.
				if (result) {
					setDisplayPost(post,view,index);
				}
				else {
					if (!isError) scrollToPageTop(view);
					if (isError && index == indexView) error(); 
				}
			}

		}

		@Override
		public void update(Observable observable, Object data) {
			DownloadSync dwlObj = (DownloadSync)observable;
		    switch (dwlObj.getStatus()) {
	        case DownloadSync.STATUS_FAILED: // download fallito
				isError = true;
	          	break;
	        }		
		}
	}
	
	
	/**
	 * Starts a post download for one slot, cancelling and replacing any task already queued for
	 * the same URL.
	 */
	private void checkTask(String url,int position) {
		if (queue.containsKey(url)) {
			DownloadPostAsyncTask task = queue.get(url);
			if (!task.isCancelled()) task.cancel(true);
			queue.remove(url);
		}
		DownloadPostAsyncTask task = new DownloadPostAsyncTask(position);
		queue.put(url, task);
		task.execute();
	}
	
	private void doTask(int pos) {
		try {  
			AbstractContent post = listContent.get(pos);
			
			// Faccio il check direttamente sul titolo
			View postView = ((MyPagerAdapter)mSwipeView.getAdapter()).getView(pos);
			if (postView != null) {
				TextView tv = (TextView)postView.findViewById(R.id.post_title);
				// An empty title marks a view that has not been filled yet, so posts already shown
				// are not downloaded again.
				if (post != null && postView != null && tv != null && "".equals(tv.getText())) {
					// The loading screen covers the pager only while the visible slot is loading,
					// not its neighbours.
					if (pos == indexView) loadScreen.setVisibility(View.VISIBLE);
					checkTask(post.download_url,pos);
				}
				
				// A page view is tracked only for the visible post, from its cleaned URL plus the
				// titled form of its title.
				if (pos == indexView && post != null) {
		  	    	MyAnalytics.trackPageView(getApplicationContext(), 
		  	    			MyAnalytics.cleanPage(post.download_url)+"/"+
		  	    			Utils.getTitledUrl(post.getTitle(-1)));
		  	    }
					  	    
			} 
		}
		catch(Exception e) { }
	}
	
	/**
	 * Fills a post view; for the visible slot it also re-selects that page, hides the loading
	 * screen and shows the error dialog if the post could not be displayed.
	 */
	public void setDisplayPost(Post p,View v,int index) {
		boolean result = PostView.setPostInfo(p, v, this);					
		if (result) v.findViewById(R.id.singlepost).setVisibility(View.VISIBLE);	
		if (index == indexView) {
			mSwipeView.setCurrentItem(indexView);
			loadScreen.setVisibility(View.GONE);
			if (!result) error();
		}
	}
	
	public void scrollToPageTop(View view) {
		if (view != null) {
			ScrollView scroll = (ScrollView) view.findViewById(R.id.scrollView1);
			if (scroll != null) scroll.scrollTo(0, 0); // go to top
		}
	}
	
	public void onClickNavigation(View view) {
		switch (view.getId()) {
			case R.id.btn_prev:
				if (mSwipeView.getCurrentItem() > 0)
					mSwipeView.setCurrentItem(mSwipeView.getCurrentItem() - 1,true);
				break;
			case R.id.btn_logo: 
				Navigation.goListingHome(this);
				break;
			case R.id.btn_next:
				// Next stops at the last pager page, just as prev stops at the first.
				if (mSwipeView.getCurrentItem() != mSwipeView.getAdapter().getCount() - 1)
					mSwipeView.setCurrentItem(mSwipeView.getCurrentItem() + 1,true);
				break;	
		}
	}
	
	/**
	 * Builds a new adapter after each successful download; lastIndex must be set first since
	 * getCount reads it.
	 */
	public void setInfo() {
		if (listContent == null || listContent.isEmpty()) {
			 error();
		}
		else
		{
			lastIndex = listContent.size();
			MyPagerAdapter adapter = new MyPagerAdapter();
			mSwipeView.setAdapter(adapter);
			mSwipeView.setCurrentItem(indexView);
			downloadInfo();
		}
	}
	
	public void downloadInfo() {
		
		// Carico il post corrente e quelli adiacenti
		int preIndex = indexView - 1 < 0 ? 2 : indexView - 1;
		int nexIndex = indexView + 1 >= lastIndex ? lastIndex - 3 : indexView + 1;
		
		doTask(indexView);
		doTask(nexIndex);
		doTask(preIndex);
		
		View buttonPrev = findViewById(R.id.btn_prev);
		View buttonNext = findViewById(R.id.btn_next);
		switch(indexView) {
		case 0: // First Element Viewed
			// With a single post, prev becomes a button that closes the slideshow.
			if (listContent.size() > 1) {
				if (buttonPrev != null) buttonPrev.setVisibility(View.INVISIBLE);
				if (buttonNext != null) buttonNext.setVisibility(View.VISIBLE);
			}
			else {
				buttonPrev.setVisibility(View.VISIBLE);
				buttonPrev.setOnClickListener(new View.OnClickListener() {
	    			@Override
					public void onClick(View v) {
	    				finish();
	    			}
	    			});
				if (buttonNext != null) buttonNext.setVisibility(View.INVISIBLE);
			}
			break;
		default:
			if (indexView == lastIndex - 1){ // Last Element Viewed
				if (buttonNext != null) buttonNext.setVisibility(View.INVISIBLE);
				if (buttonPrev != null) buttonPrev.setVisibility(View.VISIBLE);
			}
			else {
				if (buttonNext != null) buttonNext.setVisibility(View.VISIBLE);
				if (buttonPrev != null) buttonPrev.setVisibility(View.VISIBLE);
			}
		}

		// Mostro la pubblicità
		if(adv != null)
			adv.showInterstitialADV(this);
	}
	
	private void checkListing() {
   		// Landing on the leading placeholder restarts at the previous page's last post, so page 2
   		// with PostsXPages of 10 restarts at position 19; landing on the trailing one restarts at
   		// the next page's first post if pagina + 1 is below MaxPages; otherwise the current and
   		// adjacent posts are loaded.
   		if (pagina > 0 && indexView == 0)
   			setListing(pagina * Listing.PostsXPages - 1);
   		else if (listContent.size() >= 21 && pagina + 1 < Listing.MaxPages && indexView == mSwipeView.getAdapter().getCount() - 1)
   			setListing((pagina + 1) * Listing.PostsXPages);
   		else downloadInfo();		
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		
		if (adv != null) adv.resume();
		
		// Only re-checked when another screen has flagged the content for reload.
		if (Utils.needReload) {
			checkListing();
		}
		
	}

    @Override
    protected void onStart()
    {
        super.onStart();

        // Paired with the decrement in onStop, so the count covers the time the activity is
        // started.
        MyAnalytics.incrementActivityCount(this);
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        MyAnalytics.decrementActivityCount(this);
    }
	
	@Override
	protected void onDestroy(){
		if (adv != null) adv.destroy();
		Utils.cleanView(findViewById(R.id.container_posts));
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		if (adv != null) adv.pause();
		super.onPause();
	}	
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Retained across a configuration change so setListing can restore the slot and page
		// without redoing the position arithmetic.
		SlideshowConfig data = new SlideshowConfig(indexView,pagina);
	    return data;
	}
}
