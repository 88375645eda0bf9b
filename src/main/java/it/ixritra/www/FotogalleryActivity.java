package it.ixritra.www;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.ixritra.www.models.FotoSingola;
import it.ixritra.www.models.Fotogallery;
import it.ixritra.www.models.ImageManager;
import it.ixritra.www.models.MyAnalytics;
import it.ixritra.www.utils.DownloadAsync;
import it.ixritra.www.utils.DownloadSync;
import it.ixritra.www.utils.Navigation;
import it.ixritra.www.utils.NetCheck;
import it.ixritra.www.utils.ShareAdapter;
import it.ixritra.www.utils.Utils;

import java.io.File;
import java.util.Observable;
import java.util.Observer;

public class FotogalleryActivity extends FragmentActivity {

	private ViewPager mSwipeView;
	private String imgThumbSize;
	private String download_url = null; // url della fotogallery passato tramite l'attributo extra "download_url"
	private Fotogallery fotogallery; // da riempire in DownloadPostAsyncTask
	private ImageManager imageManager;
	private int indexView = 0; // indice su base 0 della foto visualizzata in "mSwipeView"
	private int numPictures; // da riempire in setGalleryAdapter
	private boolean showDescription = false;
	/**
	 * Static, so the flag outlives the activity instance being recreated. trackPicture sets it
	 * back to true after skipping one view.
	 */
	private static boolean mustTrackView = true;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.slideshow_fotogallery);

		// impostiamo il "listener" per il cambio pagina
		mSwipeView = (ViewPager) findViewById(R.id.gallery);
		mSwipeView.setOnPageChangeListener(new PageLoader());
			
		// possibile informazione sulla foto da visualizzare passata tramite l'attributo extra "position" della classe Intent
		if (getIntent().hasExtra("position")) {
			this.indexView = getIntent().getExtras().getInt("position");
		}

		// determiniamo se la vista sta ripartendo da uno stato salvato (es. orientamento)
		FotogalleryConfig data = (FotogalleryConfig) getLastCustomNonConfigurationInstance();
		if (data != null) {
			indexView = data.indice;
			showDescription = data.displayInfo;
			// Restored after a configuration change: the gallery event is skipped, and the next
			// trackPicture call only re-arms tracking instead of counting the same picture again.
			mustTrackView = false;
		}
	
		// inizializzazione ImageManager per il download immagini
		imageManager = ImageManager.getInstance(getApplicationContext());
		imgThumbSize = ImageManager.getImgSize(getApplicationContext(), ImageManager.SIZE_SCREEN);
		
		// Extras must be present and hold "download_url", which the task started next reads.
		download_url = getIntent().getExtras().getString("download_url");
		new DownloadPostAsyncTask().execute();

	}

	
	/**
	 * Inizializza il menu di default da cui è possibile scegliere le varie
	 * sezioni dell'applicazione.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu_obj) {
		getMenuInflater().inflate(R.menu.menu_foto, menu_obj);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_home:
			Navigation.goListingHome(this);
			break;
		case R.id.menu_foto:
			Navigation.goListingFoto(FotogalleryActivity.this);
			break;
		case R.id.menu_condividi:
			final ShareAdapter adapter = new ShareAdapter(this);
	        new AlertDialog.Builder(this)
	        .setTitle(R.string.share_chooser_title)
	        .setCancelable(true)
	        .setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	                adapter.respondToClick(which, fotogallery, indexView);
	                dialog.dismiss();
	            }
	        }).show();
			break;
		}

		return true;
	}

	/**
	 * Lancia un evento di ricerca con conseguente passaggio all'activity per la
	 * ricerca dei risultati: SearchActivity.
	 */
	@Override
	public boolean onSearchRequested() {
		Bundle appData = new Bundle();
		appData.putInt("typeSearch", SearchActivity.SEARCH_FOTO);
		SearchActivity.showSuggestDescriptionType = SearchActivity.SEARCH_FOTO;
		this.startSearch(null, false, appData, false);
		return true;
	}

	public void setGalleryAdapter(){
		try{
			
			numPictures = fotogallery.pictures.size();
			
			if (mustTrackView) {
				MyAnalytics.trackEvent(getApplicationContext(), "Fotogallery", fotogallery.titolo, MyAnalytics.cleanPage(download_url) + "/" + Utils.getTitledUrl(fotogallery.titolo));
			}
			// No page callback comes for position 0, so it is tracked here; after a restore this
			// only re-arms tracking.
			if(indexView == 0)
				trackPicture(indexView);
			
			MyPagerAdapter adapter = new MyPagerAdapter();
			mSwipeView.setAdapter(adapter);		
			mSwipeView.setCurrentItem(indexView);
		}catch(Exception e){
			// Any failure while building the pager, such as a missing picture list, shows the
			// error dialog instead.
			sendError();
		}
	}
	
	
	
	private class MyPagerAdapter extends PagerAdapter {
		/**
		 * Keyed by pager position; holds the last view built for each position.
		 */
		private SparseArray<View> fragments = new SparseArray<View>();
		@Override
		public int getCount() {
			//Return the number of views available.
			return numPictures;
		}
		@Override
		public Object instantiateItem(View collection, int position) {		       
			LayoutInflater inflater = (LayoutInflater) collection.getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			int resId = R.layout.singlefoto;
			View view = inflater.inflate(resId, null);
			((ViewPager) collection).addView(view, 0);                
			fragments.put(position, view);
			setView(view, position);
			return view;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			Utils.unbindDrawables((View) object);
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {               
			return view == object;
		}   

		/**
		 * SparseArray returns null for a position never instantiated. Entries are not removed in
		 * destroyItem.
		 */
		public View getItem(int pos) {
			View view = null;
			try {
				view = fragments.get(pos);
			} catch (Exception e) {
			}
			return view;
		}
	}

	// Listener per il cambio di pagina
	private class PageLoader implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}
		@Override
		public void onPageScrollStateChanged(int state) {
		}
		@Override
		public void onPageSelected(int newPage) {
			FotogalleryActivity.this.indexView = newPage;
			trackPicture(newPage);
		}
	}

	private void trackPicture(int position){
		if (mustTrackView) {
			String page = MyAnalytics.cleanPage(download_url) + "/" + Utils.getTitledUrl(fotogallery.titolo) + "/" +(position+1);
			// The tracked path is 1-based and only the first "/album/" is rewritten. For example,
			// "/album/x" + "/titolo" at position 2 becomes "/picture/x/titolo/3".
			page = page.replaceFirst("/album/", "/picture/");
			MyAnalytics.trackPageView(
					FotogalleryActivity.this.getApplicationContext(), page);
		} else {
			mustTrackView = true;
		}
	}
	
	public void setView(View view, int newPage){
		FotoSingola foto = fotogallery.pictures.get(newPage);
		if(foto != null && !foto.isError){
			// The image URL carries a "__SIZE__" placeholder, replaced with the size from
			// getImgSize.
			String downUrl = foto.img_src.replace("__SIZE__", imgThumbSize);
			// Without a view the picture is only fetched into the file cache, and only if that
			// file does not exist yet.
			if(view == null){
				//la view non è ancora presente, quindi: scarica immagine
				File imgFile = imageManager.getImageFileCache(downUrl);
				if(!imgFile.exists()){
					DownloadAsync downloadPage = new DownloadAsync(downUrl, imgFile.getAbsolutePath(), null, Thread.MIN_PRIORITY);
					downloadPage.start();
				}
			}else{
				//la view è ancora presente, quindi: prendo i riferimenti
				ImageView fullImage = (ImageView) view.findViewById(R.id.full_image);
				fullImage.setBackgroundResource(android.R.color.transparent);
				fullImage.setOnClickListener(onClickToggleInfo);
				fullImage.setTag(downUrl);
				TextView titolo = (TextView) view.findViewById(R.id.titolo);
				TextView descrizione = (TextView) view.findViewById(R.id.descrizione);
				ImageView toggleInfo = (ImageView) view.findViewById(R.id.toggleInfo);
				titolo.setText(foto.titolo);
				descrizione.setText(Html.fromHtml(foto.descrizione));
				titolo.setOnClickListener(onClickToggleInfo);
				descrizione.setOnClickListener(onClickToggleInfo);
				toggleInfo.setOnClickListener(onClickToggleInfo);
	
				// The loading bar is removed the first time any page is filled; later calls find
				// nothing.
				View loadingbar = findViewById(R.id.loadingBar);
				if(loadingbar != null)
					((RelativeLayout)findViewById(R.id.root_gallery_slideshow)).removeView(loadingbar);
	
				//ora settiamo la vera img
				try{
					imageManager.fetchDrawableOnThread(downUrl, fullImage, ImageManager.SIZE_SCREEN);
				}catch(Exception e){
					foto.isError = true;
					// Only the picture on screen raises the dialog. A neighbour that fails is
					// marked isError, so the next setView for it takes the error branch.
					if(newPage == indexView){
						sendError();
					}
				}
			}
		}else{
			sendError();
		}			
		// Applies the current showDescription to this page and its neighbours, so a newly built
		// page matches the rest.
		toggleDisplayInfo(newPage);
	}
	
	private class DownloadPostAsyncTask extends AsyncTask<Void, Integer, Boolean> implements Observer{
		private boolean isError = false;
		private Fotogallery fotogallery; // handed to the activity in onPostExecute, on the UI thread
		
		@Override
		protected Boolean doInBackground(Void... par) {
			// creiamo la fotogallery e proseguiamo con il parsing del json
			fotogallery = new Fotogallery(download_url);
			//se la fotogallery non è presente in cache la scarichiamo
			if(!fotogallery.isCached(getApplicationContext())){
					// The instance is not kept. The constructor is relied on to download the JSON
					// into the cache file and report through update() before it returns, since
					// isError is read right after.
					new DownloadSync(
							fotogallery.download_url,
							fotogallery.getCacheFilePath(getApplicationContext()),
							this);
			}
			if(!isError){
				fotogallery.setDataFromJSON(getApplicationContext());
				return !fotogallery.isError;
			}else{
				return false;
			}
		}
		
		protected void onPostExecute(Boolean result) {			
			FotogalleryActivity.this.fotogallery = fotogallery;
			if(result){//this is OK
				setGalleryAdapter();
			} else {
				sendError();
			}
		}
		
		public void update(Observable observable, Object data) {
			DownloadSync dwlObj = (DownloadSync)observable;
			switch (dwlObj.getStatus()) {
			// A failed download is the only status handled; it makes doInBackground skip parsing
			// and return false.
			case DownloadSync.STATUS_FAILED:
				isError = true;
				break;
			}
			
		}
	}

	private final View.OnClickListener onClickToggleInfo = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showDescription = !showDescription;
			toggleDisplayInfo();
		}
	};

	
	/**
	 * The pager keeps the pages beside the current one alive, so they are updated too. Positions
	 * with no view, including -1 and past the end, are skipped because getItem returns null.
	 */
	public void toggleDisplayInfo(int position){
		if(showDescription){
			showDisplayInfo(position);
			showDisplayInfo(position - 1);
			showDisplayInfo(position + 1);
		}
		else{
			hideDisplayInfo(position);
			hideDisplayInfo(position + 1);
			hideDisplayInfo(position - 1);
		}
	}

	public void toggleDisplayInfo(){
		toggleDisplayInfo(indexView);
	}

	public void showDisplayInfo(int position){
		View v = ((MyPagerAdapter) mSwipeView.getAdapter()).getItem(position);
		if(v != null && v.findViewById(R.id.full_image) != null)	{ 
			v.findViewById(R.id.titolo).setVisibility(View.VISIBLE);
			v.findViewById(R.id.descrizione).setVisibility(View.VISIBLE);
			v.findViewById(R.id.toggleInfo).setVisibility(View.INVISIBLE);
		}
	}
	
	public void hideDisplayInfo(int position){
		View v = ((MyPagerAdapter) mSwipeView.getAdapter()).getItem(position);
		if(v != null && v.findViewById(R.id.full_image) != null) { 
			v.findViewById(R.id.titolo).setVisibility(View.INVISIBLE);
			v.findViewById(R.id.descrizione).setVisibility(View.INVISIBLE);
			v.findViewById(R.id.toggleInfo).setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Paired with decrementActivityCount in onStop.
		MyAnalytics.incrementActivityCount(this);
	}

	private void sendError(){
		if(getApplicationContext() != null){
			if(NetCheck.isConnected(getApplicationContext())){
				showMyDialog(Utils.ERROR_DIALOG_NOCNT);
			}else{
				showMyDialog(Utils.ERROR_DIALOG_OFFLINE);
			}
		}
	}
	
	/**
	 * Mostra l'alert dialog di errore
	 * @param did - 1 errore di connessione - 2 errore di caricamento dati
	 */
	private void showMyDialog(int did){
		// Committed allowing state loss, so an error reported after the state is saved still shows
		// its dialog once the activity is back.
		try{
			DialogFragment newFragment = new MyAlertDialogFragment(did);
			newFragment.setCancelable(false);
			getSupportFragmentManager().beginTransaction().add(newFragment, "dialog").commitAllowingStateLoss();
		}catch(Exception e){
			
		}
	}

	/**
	 * An inner fragment tied to this activity instance. onSaveInstanceState dismisses it so it is
	 * not restored after recreation.
	 */
	@SuppressLint("ValidFragment")
	public class MyAlertDialogFragment extends DialogFragment  {
		
		public MyAlertDialogFragment() {
			super();
		}
		
		public MyAlertDialogFragment(int did) {
			Bundle args = new Bundle();
			args.putInt("did", did);
			setArguments(args);
		}
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
		
			final int did = getArguments().getInt("did");
			AlertDialog alert = null;
			AlertDialog.Builder builder = new AlertDialog.Builder(FotogalleryActivity.this);
			int msgID = R.string.load_error_nocontent;
			switch (did) {
			case Utils.ERROR_DIALOG_OFFLINE:
				msgID = R.string.load_error_noconnection;
			// Case 1 falls through on purpose: it only swaps the message and then uses the dialog
			// built for case 2. Any other did leaves alert null.
			case Utils.ERROR_DIALOG_NOCNT:
				builder.setMessage(msgID)
						.setCancelable(false)
						.setPositiveButton(R.string.load_error_btn_reload,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										MyAlertDialogFragment.this.dismiss();
										if(fotogallery != null && NetCheck.isConnected(getApplicationContext()))
											fotogallery.delCache(getApplicationContext());
										else if(!NetCheck.isConnected(getApplicationContext())) {
											sendError();//rimostra l'alert
											return;
										}
										// When online, the cached JSON is deleted first so it is
										// fetched again. When offline, only the error dialog is
										// shown again.
										new DownloadPostAsyncTask().execute();
									}
								})
						.setNegativeButton(R.string.load_error_btn_back,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										MyAlertDialogFragment.this.dismiss();
										FotogalleryActivity.this.finish();
									}
								});
				
				alert = builder.create();
				break;
			default:
				break;
			}
			return alert;
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		MyAnalytics.decrementActivityCount(this);
	}

	@Override
	protected void onDestroy(){
		super.onDestroy();
		Utils.cleanView(findViewById(R.id.root_gallery_slideshow));
	}
	
	@Override
	protected void onPause(){
		super.onPause();
	}
	
	/**
	 * Classse di utilita per persistere sia l'indice view sia lo stato 
	 *  della visualizzazione della parte dei testi.
	 **/
	private class FotogalleryConfig{
		  public int indice;
		  public boolean displayInfo;
		  public FotogalleryConfig(int indice, boolean displayInfo){
			  this.indice = indice;
			  this.displayInfo = displayInfo;
		  }
	}
	
	@Override
    public Object onRetainCustomNonConfigurationInstance() {
        super.onRetainCustomNonConfigurationInstance();
        // Survives a configuration change and is read back in onCreate through
        // getLastCustomNonConfigurationInstance.
        FotogalleryConfig data = new FotogalleryConfig(indexView, showDescription);
        return data;
    }
    
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// chiude l'eventuale dialog di errore prima di salvare lo stato
		DialogFragment fg = (DialogFragment) getSupportFragmentManager().findFragmentByTag("dialog");
		if (fg != null)
			fg.dismiss();

	    super.onSaveInstanceState(outState);
	}  
}
