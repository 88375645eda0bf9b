package it.ixritra.www;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import it.ixritra.www.models.AbstractContent;
import it.ixritra.www.models.Listing;
import it.ixritra.www.models.ListingFotogallery;
import it.ixritra.www.models.ListingManager;
import it.ixritra.www.models.ListingPost;
import it.ixritra.www.models.ListingVideo;
import it.ixritra.www.models.MyAdv;
import it.ixritra.www.models.MyAnalytics;
import it.ixritra.www.models.MyMenu;
import it.ixritra.www.models.Video;
import it.ixritra.www.utils.CategMenuListener;
import it.ixritra.www.utils.ContentAdapter;
import it.ixritra.www.utils.DBNews;
import it.ixritra.www.utils.DownloadAsync;
import it.ixritra.www.utils.DownloadTask;
import it.ixritra.www.utils.EndlessAdapter;
import it.ixritra.www.utils.Navigation;
import it.ixritra.www.utils.NetCheck;
import it.ixritra.www.utils.Utils;

import java.util.ArrayList;

/**
 * Classe che visualizza la lista dei contenuti
 */
public class ListingActivity extends ListActivity{

	protected boolean mustStartService ;
	private TextView infomsg = null;
	private View loadScreen = null;
	protected MyMenu menu = null;
	private int pageNum=0,countBackPress=0;

	// parametri per L'endless adapter
	private int perPage;
	private int maxPages;
	private int maxCount;

	protected ListingManager lm;
	protected Listing listing;

	private MyAdv adv;
	private MyHandler handler;


	/**
	 * Funzione che crea (crea! non controlla!) l'icona della home sulla home
	 * */
	private void creaHomeShortcut()
	{
		Context context = getApplicationContext();
		Intent sendIntent = new Intent("android.intent.action.MAIN");
		// The class name is relative to the it.ixritra.www package.
		sendIntent.setClassName("it.ixritra.www", ".SplashScreenActivity"); 
		sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		sendIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		Intent addIntent = new Intent(); 
		addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, sendIntent); 
		addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, "Ixritra"); 
		addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
				Intent.ShortcutIconResource.fromContext(context, R.drawable.icon)); 
		addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
		context.sendBroadcast(addIntent);
	} 

	/**
	 * Metodo che verrà chiamato alla prima creazione della Activity
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.listing);
		loadScreen = findViewById(R.id.loading_screen);
		infomsg = (TextView)findViewById(R.id.infomsg);
		// Inserisco qui il controllo per sumersi il menu della finestra di dialogo - INIZIO
		boolean checkAlert = true;
		if(Utils.getSearchableIntent(getApplicationContext())!=null){
			DBNews mydb = DBNews.getInstance(getApplicationContext());
			// The search notice is shown only the first time, because the notification is recorded
			// right away. The vote alert is skipped on that launch so two dialogs never open
			// together.
			if(!mydb.isNotificationDone("enablesearch")){// avviso che sta cercando
				showDialog(Utils.SEARCH_DIALOG_ENABLE);
				checkAlert = false;
				mydb.insertNotification("enablesearch");
				// The home shortcut is created only on API 13 and lower.
				if(Build.VERSION.SDK_INT<=Build.VERSION_CODES.HONEYCOMB_MR2){// creo l'icona nella home
					creaHomeShortcut();
				}
			}
		}
		// Inserisco qui il controllo per sumersi il menu della finestra di dialogo - FINE

		if(checkAlert && Utils.mustShowVoteAlert(getApplicationContext())){
			showDialog(Utils.VOTE_DIALOG_ENABLE);
		}

		String filter = null;
		if(getIntent().hasExtra("listingId")){
			filter = getIntent().getStringExtra("listingId");
		}
		handler=new MyHandler();
		menu = new MyMenu(findViewById(R.id.listing_root),handler,filter);

		AdapterView.OnItemClickListener mItemListener = new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int pos,
					long id) {
				AbstractContent content = (AbstractContent) parent.getItemAtPosition(pos);
				// A post opens the slideshow of the whole listing at the tapped position. A gallery
				// opens itself only if it has a URL. A video plays and its event is tracked.
				switch(content.mytype){
				case AbstractContent.CONT_POST:
					if(listing.download_url!=null)
						Navigation.goSlideshowPosts(ListingActivity.this,listing.download_url,pos);
					else
						Navigation.goSlideshowPosts(ListingActivity.this,listing.stringid, pos);
					break;
				case AbstractContent.CONT_FOTOGALLERY:
					if(content.download_url !=null)
						Navigation.goSingleGallery(ListingActivity.this,content.download_url, 0);
					break;
				case AbstractContent.CONT_VIDEO:
					Navigation.viewVideo(ListingActivity.this,((Video)content).video_link.toString());
					MyAnalytics.trackEvent(getApplicationContext(), "Video", ((Video)content).video_link.toString(), "/video/"+Utils.getTitledUrl(content.getTitle(-1)));
					break;
				}
			}
		};
		getListView().setOnItemClickListener(mItemListener);

		final GestureDetector gestureDetector = new GestureDetector(getApplicationContext(), new SwipeCategories());
		View.OnTouchListener gestureListener = new View.OnTouchListener() {
			public boolean onTouch(View view, MotionEvent event) {
				// A fling recognised by the detector is still passed on to the list view, and is
				// reported as consumed.
				if (gestureDetector.onTouchEvent(event)) {
					getListView().dispatchTouchEvent(event);
					return true;
				}
				return false;
			}
		};
		getListView().setOnTouchListener(gestureListener);
		Utils.needReload=true;
		adv = MyAdv.getInstance(getApplicationContext(), (LinearLayout) findViewById(R.id.listing_root));
	}

	/**
	 * Controlla se ci sono o no errori nel contenuto che viene proposto nel listing dell'Activity.
	 * Nel caso venga visualizzato il messaggio contenuto nella stringa R.string.nolisting_msg
	 * @param listContent contenuto della lista da proporre;
	 */
	private void checkForErrors(ArrayList<AbstractContent> listContent){
		// For favourites, an empty list shows a dedicated message. Otherwise a hint toast appears
		// only once, guarded by showInfoMsgListing.
		if("preferiti".equals(listing.stringid)){
			if(listContent.isEmpty()){
				infomsg.setText(R.string.listing_preferiti_info_msg);
				infomsg.setVisibility(View.VISIBLE);
			}else if (Utils.showInfoMsgListing) {
				Toast.makeText(getApplicationContext(), R.string.listing_preferiti_info_del, Toast.LENGTH_LONG).show();
				Utils.showInfoMsgListing=false;
			}
		}else if( listContent.isEmpty() || listing.isError ){
			infomsg.setText(R.string.nolisting_msg);
			infomsg.setVisibility(View.VISIBLE);
		}else if(infomsg!=null)
			infomsg.setVisibility(View.GONE);
	}


	// ------------------ Menu handlers ---------------------------------


	/**
	 * Metodo che viene chiamato per creare il menù
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		ListingManager listings = ListingManager.getInstance(getApplicationContext());

		for(Listing list: listings)
			if(list.inmenu && !"homepage".equals(list.stringid)){
				MenuItem item = menu.add(R.id.menu_group_cats, Menu.NONE, 2, list.nome);
				item.setOnMenuItemClickListener(new CategMenuListener(this, list.download_url));
			}

		inflater.inflate(R.menu.menu_listing, menu);

		return true;
	}
	
	/**
	 * Gestisce la selezione dall'item del menù
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return MyMenu.menuItemSelected(item,this);
	}

	/**
	 * Prepara il menù prima di essere mostrato
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		return MyMenu.prepareOptionMenu(menu, listing);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_contestuale, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean ret = true;
		AdapterView.AdapterContextMenuInfo aInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		int pos = aInfo.position;
		AbstractContent list_item= (AbstractContent) getListAdapter().getItem(pos);
		switch (item.getItemId()) {
		case R.id.toggle_preferito:
			// togglePref returns 0 when the item is removed and 1 when it is added; any other
			// value is an error. A removal while viewing favourites reloads the list.
			switch(DBNews.getInstance(getApplicationContext()).togglePref(list_item)){
			case 0:
				// Elemento rimosso dai preferiti
				if("preferiti".equals(listing.stringid))
					setListing();
				Toast.makeText(getApplicationContext(), R.string.del_preferito, Toast.LENGTH_SHORT).show();
				break;
			case 1:
				// Elemento aggiunto ai preferiti
				Toast.makeText(getApplicationContext(), R.string.add_preferito, Toast.LENGTH_SHORT).show();
				break;
			default:
				// Errore
				Toast.makeText(getApplicationContext(), R.string.error_preferito, Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.del_all:
			// Avviso di conferma
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.del_all_preferiti_alert)
			.setCancelable(false)
			.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					DBNews.getInstance(getApplicationContext()).deleteAllPrefContent();
					if("preferiti".equals(listing.stringid))
						setListing();
				}
			})
			.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
			break;
		default:
			ret = super.onContextItemSelected(item);
		}
		return ret;
	}


	/**
	 * Metodo che setta il listing sfruttando lo stringListing nell'intent
	 */
	public void setListing(){
		// A new listing restarts paging from page 0 and restarts the Back press count.
		pageNum = 0;  countBackPress = 0;
		loadScreen.setVisibility(View.VISIBLE);
		String download_url = null;
		Intent intent = getIntent();
		// The source is chosen in this order: the download_url extra, then a search action, then a
		// data URI. With none of them, the app goes to the home listing.
		if(intent.hasExtra("download_url")){
			download_url = intent.getStringExtra("download_url");
			listing = lm.getListing(download_url);
		}else if (intent.getAction().equals(Intent.ACTION_SEARCH)){
			String query = intent.getStringExtra("query");
			download_url = getResources().getString(R.string.contentUrl);
			// A search query gives contentUrl + "/search/" + the encoded query + ".json", requested
			// from page 0.
			download_url += "/search/"+Utils.encodeSearchText(query)+".json";
			download_url = Utils.getPagedUrl(download_url, 0);
		}else if (intent.getData()!=null){
			Uri uri = intent.getData();
			download_url = "http://"+uri.getPath().replaceFirst("/", "");
			download_url = Utils.getPagedUrl(download_url, 0);
			listing = lm.getListing(download_url);
		}else Navigation.goListingHome(this);
		Utils.cleanView(getListView());

		// No listing was found in the manager, so a new one is built from the listingType extra: 2
		// is a photo gallery, 3 is video, and anything else is posts.
		if(listing==null){

			int listingType = Listing.LIST_CATEGORY;

			if(getIntent().hasExtra("listingType"))
				listingType = getIntent().getExtras().getInt("listingType");

			switch(listingType){
			case Listing.LIST_FOTOGALLERY:
				listing = new ListingFotogallery(download_url);
				break;
			case Listing.LIST_VIDEO:
				listing = new ListingVideo(download_url);
				break;
			default:
				listing = new ListingPost(download_url);
				break;
			}
		}else download_url = listing.download_url;

		// Videos (type 3) use 5 per page and up to 20 pages, while the other types use 20 per page
		// and 5 pages. Either way maxCount is 100.
		switch (listing.listingType) {
		case Listing.LIST_VIDEO:
			perPage = 5;
			maxPages = 20;
			break;
		default:
			perPage = Listing.PostsXPages;
			maxPages = Listing.MaxPages;
			break;
		}
		maxCount = perPage * maxPages;
		Log.e("ACT", "per page: "+ perPage);

		if(menu!=null){
			menu.setSelected(download_url);		
			menu.setCategMenuVisibile(listing);
		}

		DownloadTask dt = new DownloadTask(handler,true);
		dt.execute(listing, getApplicationContext());

		if(adv!=null)
			// effetto grafico
			adv.showInterstitialADV(this);

		if(listing.download_url!=null)
			MyAnalytics.trackPageView(getApplicationContext(),Utils.getPagedUrl(listing.download_url, 0));			
		else if (listing.listingType==Listing.LIST_PREFERITI)
			MyAnalytics.trackPageView(getApplicationContext(), "/preferiti");
	}

	/**
	 * Metodo che setta il listing a partire dal suo indirizzo
	 * @param listingUrl indirizzo del listing da presentare
	 */
	public void setListing(String listingUrl) {
		// The URL is stored in the intent as the download_url extra, so it takes priority in
		// setListing and survives a reload from onResume.
		getIntent().putExtra("download_url", Utils.getPagedUrl(listingUrl, 0));
		setListing();
	}

	@Override
	public boolean onSearchRequested() {
		boolean ret = true;
		Bundle appData = new Bundle();
		switch (listing.listingType) {
		case Listing.LIST_FOTOGALLERY:
			appData.putInt("typeSearch", SearchActivity.SEARCH_FOTO);
			SearchActivity.showSuggestDescriptionType = SearchActivity.SEARCH_FOTO;
			startSearch(null, false, appData, false);
			break;
		case Listing.LIST_VIDEO:
			appData.putInt("typeSearch", SearchActivity.SEARCH_VIDEO);
			SearchActivity.showSuggestDescriptionType = SearchActivity.SEARCH_VIDEO;
			startSearch(null, false, appData, false);
			break;
		default:
			SearchActivity.showSuggestDescriptionType = SearchActivity.SEARCH_NEWS;
			ret = super.onSearchRequested();
			break;
		}
		return ret;
	}

	/**
	 * Imposta il contenuto nella lista da visualizzare
	 * @param listContent Lista con il contenuto da visualizzare
	 */
	public void setInfo(ArrayList<AbstractContent> listContent){
		setListAdapter(new LoadAdapter(listContent));
		getListView().scrollTo(0, 0);
		
		if(listing.download_url!=null)
			menu.setSelected(listing.download_url);
		
		switch (listing.listingType) {
		case Listing.LIST_PREFERITI:
			// The context menu is registered only for favourites listings.
			registerForContextMenu(getListView());
			break;
		default:
			unregisterForContextMenu(getListView());
			break;
		}
		// Gestisco i sottomenu!
		menu.setCategMenuVisibile(listing);
		menu.setSottoMenu(listing);
		infomsg.setVisibility(View.GONE);
		loadScreen.setVisibility(View.GONE);
		checkForErrors(listContent);

		// Se avvio da schermo iniziale effettuo la cache delle pagine successive n pagine
		// Modalità ad insiemi di 5 pagine alla volta.
		if(pageNum==0 && listing.download_url!=null)
			for (int i=1;i<Listing.MaxPages;i++)
				try{
					String page_download =  Utils.getPagedUrl(listing.download_url, i);
					if(!listing.isCached(getApplicationContext(), page_download)){
						DownloadAsync pre_d = new DownloadAsync(page_download, 
								listing.getCacheFilePath(getApplicationContext(), 
										page_download),
										null,Thread.MIN_PRIORITY);
						pre_d.start();
					}
				}catch(Exception e){e.printStackTrace();}
	}

	// ----------------- LISTENERS --------------------

	/**
	 * Classe che gestisce la rotazione delle categorie in base al tocco orizzontale dello schermo
	 */
	private class SwipeCategories extends GestureDetector.SimpleOnGestureListener {

		private static final int SWIPE_MAX_OFF_PATH = 250;
		private static final int SWIPE_MIN_DISTANCE = 160;
		private static final int SWIPE_THRESHOLD_VELOCITY = 150;

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			boolean ret = true;
			// Distances are in pixels and velocity in pixels per second. A vertical drift over 250
			// rejects the gesture. A horizontal move over 160 at more than 150 px/s changes
			// category: right to left goes to the next one, left to right to the previous one.
			if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH){
				return false; // Angolo troppo largo
			}else if ((e1.getX() - e2.getX()) > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY){// Swipe right to left
				goNextCat();
			}else if ((e2.getX() - e1.getX()) > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {// Swipe left to right
				goPrevCat();
			}else
				ret = super.onFling(e1, e2, velocityX, velocityY);

			return ret;
		}
	}

	/**
	 * Metodo che imposta la lista di listing richiesti dal Thread
	 */
	private class MyHandler extends Handler {

		/**
		 * Metodo per l'elaborazione del messaggio
		 */
		@Override
		public void handleMessage(Message msg)
		{
			// Message 1 means the download succeeded, 2 means it failed, and 3 switches to the
			// listing whose URL is in the message data under "download_url".
			switch (msg.what) {
			case Utils.MSG_DOWNLOAD_OK:
				listing.isError = false;
				ArrayList<AbstractContent> listContent = listing.getPagedListing(getApplicationContext(),0);
				if(listing.download_url!=null){
					String lastUrl = Utils.getPagedUrl(listing.download_url, 0);						
					// lastListing is the target of the error dialog's Back button. It is updated
					// only when the page-0 URL differs.
					if(lastUrl!=null && !lastUrl.equalsIgnoreCase(Utils.lastListing))
						Utils.lastListing = Utils.getPagedUrl(listing.download_url, 0);
				}
				else if(listing.listingType==Listing.LIST_PREFERITI)
					Utils.lastListing = listing.stringid;
				setInfo(listContent);
				break;
			case Utils.MSG_DOWNLOAD_ERROR:
				listing.isError = true;
				if(getApplicationContext()!=null){
					// Dialog 2 (no content, with reload) is shown when the device is online, and
					// dialog 1 (no connection) when it is offline. The empty list then makes
					// checkForErrors show the message.
					if(NetCheck.isConnected(getApplicationContext()))
						showDialog(Utils.ERROR_DIALOG_NOCNT);
					else showDialog(Utils.ERROR_DIALOG_OFFLINE);
				}
				setInfo(new ArrayList<AbstractContent>());
				break;
			case Utils.MSG_CHANGEIN_LIST:
				setListing(msg.getData().getString("download_url"));
				break;
			}
		}
	}

	/**
	 * Metodo che gestisce il cambio di categoria in vista Next
	 */
	public void goNextCat(){
		Listing nextListing = lm.getNextMenuListing(listing.stringid);
		if(nextListing!=null)
			setListing(nextListing.download_url);
	}

	/**
	 * Metodo che gestisce il cambio di categoria in vista Prec
	 */
	public void goPrevCat(){
		Listing nextListing = lm.getPrevMenuListing(listing.stringid);
		if(nextListing!=null)
			setListing(nextListing.download_url);

	}

	/**
	 * Metodo che gestisce il cambio Activity all'e vento Back sul device  
	 * @param keyCode codice identificativo del tasto premuto
	 * @param event evento di premuta
	 * @return ritorna la gestione
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)  {
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			// When the app is not closing, super is skipped, so the default Back handling never
			// starts for this press. When it is closing, super still runs, and the process is
			// killed 500 ms later.
			boolean closeApp = this.shouldCloseApp(this.countBackPress++);
			if(closeApp){
				Handler hand = new Handler();
				hand.postDelayed(new Runnable() {
					@Override
					public void run() {
						android.os.Process.killProcess(android.os.Process.myPid());					
					}
				} , 500);
			}
			else return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Governa il behavior dell'applicazione in seguito alla pressione del tasto Back del device.
	 * @param counts numero di pressioni del tasto Back già effettuate.
	 * @return se l'applicazione dovrebbe chiudersi
	 */
	private boolean shouldCloseApp(int counts){
		boolean shouldClose = true;
		int maxCount;
		if("homepage".equals(listing.stringid))
			maxCount = 1;
		else 
			maxCount = 2;

		// counts is the number of Back presses before this one. Away from the homepage (maxCount
		// 2), press 0 goes home, press 1 shows the warning toast and press 2 closes the app. On
		// the homepage (maxCount 1), press 0 shows the toast and press 1 closes. setListing resets
		// the counter.
		if (counts == maxCount-2){
			Navigation.goListingHome(this);
		}else if (counts == maxCount-1){
			Toast.makeText(getApplicationContext(), R.string.alert_close_app, Toast.LENGTH_SHORT).show();
		}else if (counts == maxCount){
			return shouldClose;
		}
		return false;
	}

	/**
	 * Metodo che intercetta i click sui bottoni dell'activity
	 * @param v View ritornata
	 */
	public void onClickListingListener(View v){
		switch (v.getId()) {
		case R.id.btn_logo:
			Navigation.goListingHome(this);
			break;
		case R.id.btn_settings:
			Navigation.goSettings(this);
			break;
		case R.id.btn_reload:
			if(listing.download_url!=null){
				if(NetCheck.isConnected(getApplicationContext()))
					listing.delCache(getApplicationContext());
				setListing(Utils.getPagedUrl(listing.download_url,0));
			}else setListing();
			break;
		}
	}


	// ------------ activity management --------------

	/**
	 * Metodo che incrementa i valori usati dall'activity per gestire l'analytics
	 */
	@Override
	protected void onStart() {
		super.onStart();
		MyAnalytics.incrementActivityCount(this);
	}

	/**
	 * Metodo che decrementa i valori usati dall'activity per gestire l'analytics
	 */
	@Override
	protected void onStop() {
		super.onStop();
		MyAnalytics.decrementActivityCount(this);
	}

	/**
	 * Metodo che viene chiamato in caso di distruzione dell'activity
	 */
	@Override
	protected void onDestroy() {
		if(adv!=null)
			adv.destroy();
		Utils.cleanView(findViewById(R.id.listing_root));
		super.onDestroy();
	}

	/**
	 * Metodo che viene chiamato in caso di Pause dell'activity
	 */
	@Override
	protected void onPause() {
		if(adv!=null)
			adv.pause();
		super.onPause();
		// lm is valid only while the activity is resumed. onResume fetches it again before
		// setListing uses it.
		lm=null;
	}

	/**
	 * Metodo che viene chiamato in caso di Resume dell'activity
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if(adv!=null)
			adv.resume();
		lm = ListingManager.getInstance(getApplicationContext());

		// needReload is set back to true after every resume, so the next resume reloads unless
		// something clears the flag in between. onCreate also sets it, so the first resume always
		// loads.
		if(Utils.needReload)
			// ricarico il listing
			setListing();
		else if (listing!=null && listing.download_url!=null)
			MyAnalytics.trackPageView(getApplicationContext(),Utils.getPagedUrl(listing.download_url, 0));
		Utils.needReload=true;
	}

	class LoadAdapter extends EndlessAdapter {
		private ArrayList<AbstractContent> others = null;

		LoadAdapter(ArrayList<AbstractContent> listContent) {
			super(new ContentAdapter(ListingActivity.this,R.layout.content_listing,listContent, listing.stringid));
			others = listContent;
		}

		@Override
		protected View getPendingView(ViewGroup parent) {
			View row = getLayoutInflater().inflate(R.layout.pending_row, null);
			return row;
		}

		@Override
		protected synchronized boolean cacheInBackground(){
			boolean hasMore = false;

			Listing pageListing = listing;
			// Paging stops after maxPages extra pages or once the adapter holds maxPages*perPage
			// rows. For example, posts allow 5 pages of 20, which is 100 rows.
			if(pageNum<maxPages &&  getWrappedAdapter().getCount()<(maxPages*perPage)){


				// Other types, such as favourites, keep the current listing, so the next page is
				// read from that same object.
				switch (listing.listingType) {
				case Listing.LIST_FOTOGALLERY:
					pageListing = new ListingFotogallery(Utils.getPagedUrl(listing.download_url.toString(),pageNum+1));
					break;
				case Listing.LIST_CATEGORY:
					pageListing = new ListingPost(Utils.getPagedUrl(listing.download_url.toString(),pageNum+1));
					break;
				case Listing.LIST_VIDEO:
					pageListing = new ListingVideo(Utils.getPagedUrl(listing.download_url.toString(),pageNum+1));
					break;
				}

				// others is emptied before each fetch so that a failed page appends nothing.
				others = null;
				hasMore = false;
				if(!pageListing.isError){
					// pageNum is incremented before the fetch, so the first extra page is page 1.
					// A page shorter than perPage means there is no more data, so pageNum jumps to
					// maxPages and blocks later loads.
					others = pageListing.getPagedListing(getApplicationContext(),++pageNum);
					hasMore = (pageNum<maxPages && others.size() == perPage);
				}
				if(!hasMore)
					pageNum = maxPages;
			}
			return hasMore;
		}

		@Override
		protected void appendCachedData() {
			// Rows are appended only below maxCount. The batch is then cleared so it is never
			// added twice.
			if(getWrappedAdapter().getCount() < maxCount){
				ContentAdapter a = (ContentAdapter) getWrappedAdapter();
				if (others!=null){
					a.addAll(others);
					others.clear();
				}
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(final int did) {
		int msgID,btnId;
		btnId = msgID = 0;
		Dialog dialog = null;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		switch(did) {
		// This case deliberately has no break, and continues into case 2.
		case Utils.ERROR_DIALOG_OFFLINE:
			msgID = R.string.load_error_noconnection;
			btnId = R.string.load_error_btn_close;
		case Utils.ERROR_DIALOG_NOCNT:
			// Case 1 falls through to here with btnId already set to the close label, so checkId
			// stays "close" and its button only dismisses the dialog. For dialog 2, btnId is still
			// 0, so it becomes the reload label and its button reloads the listing.
			final int checkId = (btnId==0) ? (btnId=R.string.load_error_btn_reload) : (btnId);
			if (msgID==0)
				msgID = R.string.load_error_nocontent;
			builder.setMessage(msgID)
			.setCancelable(false)
			.setPositiveButton(btnId, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					removeDialog(did);
					if(checkId == R.string.load_error_btn_reload){
						if(listing!=null && NetCheck.isConnected(getApplicationContext()))
							listing.delCache(getApplicationContext());
						setListing();
					}
				}
			})
			.setNegativeButton(R.string.load_error_btn_back, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					removeDialog(did);
					if(Utils.lastListing!=null)
						Navigation.goListing(ListingActivity.this,Utils.lastListing);
					else Navigation.goListingHome(ListingActivity.this);
				}
			});
			dialog = builder.create();
			break;
		case Utils.SEARCH_DIALOG_ENABLE: 
			dialog = Utils.getSearchDialogEnable(builder,this);
			break;
		case Utils.VOTE_DIALOG_ENABLE:
			builder.setMessage(R.string.alert_vote_msg)
			.setTitle(R.string.alert_vote_title)
			.setCancelable(false)
			.setPositiveButton(R.string.alert_vote_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					removeDialog(did);
					Utils.removeVoteAlert(getApplicationContext());
					Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getApplicationContext().getResources().getString(R.string.MarketHttpUrl)));
					startActivity(myIntent);
				}
			})
			.setNegativeButton(R.string.alert_vote_no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					removeDialog(did);
				}
			});
			dialog = builder.create();
			break;
		}
		return dialog;
	}

}
