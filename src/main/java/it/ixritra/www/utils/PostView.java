/*
 * Fills a single-post screen from a Post: date, title, lead image with its click action, HTML body
 * in a WebView with custom link routing, gallery thumbnails, category and tag lists with pickers,
 * and related posts, then applies text sizes. The text sizes live in static fields shared by every
 * screen and are loaded once, on the first initTextSize call, from a preference and dimension
 * resources. Two helpers serve the activity's options-menu callbacks: one sets the favourite icon
 * and rebuilds the text-size submenu, the other toggles the favourite or opens the share chooser.
 */
package it.ixritra.www.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import it.ixritra.www.R;
import it.ixritra.www.listeners.GoFotogallery;
import it.ixritra.www.listeners.TextSizeListener;
import it.ixritra.www.models.AbstractContent;
import it.ixritra.www.models.ImageManager;
import it.ixritra.www.models.MyAnalytics;
import it.ixritra.www.models.Post;

public class PostView {
	
    /**
     * -1 marks "not yet loaded"; initTextSize then reads the pref_text_key preference. The field
     * is public, so code outside this class can write it.
     */
    public static int textSizeDelta = -1;
    
    /**
     * Pixel sizes from dimension resources, loaded together with the delta on first use.
     */
    private static int titleTextSize = -1;
    private static int contentTextSize = -1;
    private static int dateTextSize = -1;
        
    /**
     * Set Post information on View taken form rootView
     * @param post
     * @param rootView
     * @param activity
     */
    public static boolean setPostInfo(final Post post, final View rootView, final Activity activity){
		// Returns false before touching any view when an input is missing or the post is an error;
		// otherwise it returns true after every section is filled.
		if (rootView == null) return false;
		if ( activity == null) return false;
    	if (post == null) return false;
    	if ( post.isError ) return false;
    			
		TextView post_data = (TextView) rootView.findViewById(R.id.post_data);
		// Only the date view is checked here; its absence returns false before any text is set.
		if (post_data == null) return false;
    	post_data.setText(post.getDataFormat("EEEE, dd MMMM yyyy"));	
    
		TextView post_title = (TextView) rootView.findViewById(R.id.post_title);		
		post_title.setText(post.getTitle(-1));
		
		//Foto
		ImageView post_image = (ImageView) rootView.findViewById(R.id.post_image);
		ImageManager imageManager = ImageManager.getInstance(activity.getApplicationContext());
		String imgRemoteUrl = post.getImgSrc(rootView.getContext(), ImageManager.SIZE_SINGLEPOST);
		post_image.setTag(imgRemoteUrl);
		// A failed fetch only prints the stack trace, so the rest of the post still renders.
		try {
			imageManager.fetchDrawableOnThread(imgRemoteUrl, post_image, ImageManager.SIZE_SINGLEPOST);
		}catch(Exception e){
			e.printStackTrace();
		}
		
		
		//Link (click sull'immagine in evidenza)
		switch(post.mediaType){
		// A click on the lead image opens the gallery at position 0. The extra button is shown
		// only when the album has at least 5 images; with 4, the button keeps its layout
		// visibility.
		case AbstractContent.MEDIA_FOTOGALLERY:
			//Fotogallery
			if (post.fotogallery_link!=null){
				ImageButton btnGal = (ImageButton) rootView.findViewById(R.id.post_gallery_button);
				if (post.post_album_images >= 5){
					btnGal.setVisibility(View.VISIBLE);		
					btnGal.setOnClickListener(new GoFotogallery(activity, post.fotogallery_link, 0));
				}
				post_image.setOnClickListener(new GoFotogallery(activity, post.fotogallery_link, 0));
			}
			
			break;
		case AbstractContent.MEDIA_VIDEO:
			//Video
			if (post.video_link!=null){
				// Values are copied into finals so the click handler uses what the post held at
				// setup time.
				final String video = post.video_link;
				final String postUrl = post.download_url.toString();	
				final String postTitle = post.titolo;
				// A click logs an analytics event with category "Video", the video link as action
				// and the cleaned post page plus titled URL as label, then opens the video.
				post_image.setOnClickListener(new View.OnClickListener() {           
					public void onClick(View v) {
						//Analytics - tracking eventi video
						MyAnalytics.trackEvent(activity.getApplicationContext(), "Video", video, MyAnalytics.cleanPage(postUrl)+"/"+Utils.getTitledUrl(postTitle));
						//Apre il video
						Navigation.viewVideo(activity,video);
					}
				});
			}
			break;
		}

		//I link cliccati che iniziano per listing:// o singlepost:// aprono le relative Activity,
		//gli altri vengono aperti con il browser nativo.
		WebView post_content = (WebView) rootView.findViewById(R.id.post_content);
		WebSettings settings = post_content.getSettings();		
		settings.setNeedInitialFocus(false);
		settings.setDefaultTextEncodingName("utf-8");
		settings.setBuiltInZoomControls(false); // disabilitato zoom
		settings.setSupportZoom(false);
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE); //nessuna cache
		post_content.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		post_content.setVerticalScrollBarEnabled(false); //rimuove la barra di scroll verticale
		post_content.setWebViewClient(
				new WebViewClient() {
					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url) {
						boolean ret = false;
						if (url != null){
							if (url.startsWith("listing://")){
								url = url.replace("listing://url/", "http://");
								Uri uri = Uri.parse(url);
								String urlcorretto = uri.toString();
								Navigation.goListing(activity, urlcorretto);						
							}else if(url.startsWith("singlepost://")){
								url = url.replace("singlepost://url/", "http://");
								Uri uri = Uri.parse(url);
								String urlcorretto = uri.toString();
								Navigation.goSinglePost(activity, urlcorretto);
							}else{
								//Apre il link
								Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
								// Every other scheme goes to whichever app handles ACTION_VIEW for
								// it; with none, the link does nothing.
								try {
									view.getContext().startActivity(intent);
								} catch (ActivityNotFoundException e) {
								}
							}					
							ret = true;
						} else {                
							ret = super.shouldOverrideUrlLoading(view, url);
						}
						return ret;
					}
					
					@Override
					public void onReceivedError(WebView view, int errorCode,
							String description, String failingUrl) {
						super.onReceivedError(view, errorCode, description, failingUrl);
					}
					

					@Override
					public void onLoadResource(WebView view, String url) {
						super.onLoadResource(view, url);
					}
					
    	         
				}
		);
		String post_text = post.getHtmlContent();
		// Offline, every img tag, whatever its attributes, is replaced with the placeholder image
		// from the app's assets, so the body doesn't try remote images.
		if (!(NetCheck.isConnected(activity.getApplicationContext()))){
			//se non ho internet sostituisco le immagini del contenuto con il segnaposto
			post_text = post_text.replaceAll("<img([^>]+)>", "<img src=\"file:///android_asset/segnaposto_webview.gif\" />");
		}
		// The content HTML carries a __SIZE__ marker, which is replaced with the image size string
		// of the gallery thumbs.
		post_text = post_text.replaceAll("__SIZE__", ImageManager.getImgSize(activity.getApplicationContext(),ImageManager.SIZE_THUMBGALL));
		// The HTML is loaded from memory; clicked links go through the client set above.
		post_content.loadDataWithBaseURL("null", post_text, "text/html", "UTF-8", null);
		
		//Thumbs
		int jsize = 0;
		if (post.thumbs!=null)
			jsize = post.thumbs.size();

		LinearLayout thumbs = (LinearLayout) rootView.findViewById(R.id.thumbsLayout);			
		// Clearing first keeps thumbnails from piling up when the same root view is filled again.
		thumbs.removeAllViews();

		if(jsize > 0){
			final int width = ImageManager.getGallWidth(rootView.getContext());
			final int height = ImageManager.getGallHeight(rootView.getContext());
			
			final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, height);

			// These shared params, with a 7 px right margin, go only to the first two thumbs (pp 0
			// and 1); later thumbs get fresh params of the same size with no margin.
			lp.setMargins(0, 0, 7, 0);
							
		    
			for(int pp=0; pp<jsize;pp++){
				// Any exception inside the loop body skips just that thumb, and the loop goes on
				// with the next one.
				try {
					ImageView thumb= new ImageView(activity.getApplicationContext());
					if(pp<2){
						thumb.setLayoutParams(lp);
					}else{
						thumb.setPadding(0, 0, 0, 0);
						thumb.setLayoutParams(new LinearLayout.LayoutParams(width,height));
					}			     
				    thumb.setBackgroundResource(R.drawable.segnaposto_thumbgall);

				    //Click
				    final int position_wp = post.thumbs.get(pp).position;
				    final String linkGall = post.fotogallery_link.toString();
				    thumb.setOnClickListener(new GoFotogallery(activity, linkGall, position_wp));
					
					
				    //Carica l'immagine nella thumb
					String remoteUrl = Utils.getImgWithSize(post.thumbs.get(pp).img_src, activity.getApplicationContext(),ImageManager.SIZE_THUMBGALL);
					thumb.setTag(remoteUrl);		
					imageManager.fetchDrawableOnThread(remoteUrl, thumb, ImageManager.SIZE_THUMBGALL);
					thumbs.addView(thumb);
				}catch(Exception e){
					e.printStackTrace();
				}
			}					
			thumbs.setVisibility(View.VISIBLE);
		}else{
			thumbs.setVisibility(View.GONE);
		}
		
		//Categorie
		jsize = 0;
		if(post.categories!=null)
			jsize = post.categories.length();

		if (jsize > 0){
			// Names are joined with ", ", so ["A", "B"] shows as "A, B"; the same names fill the
			// picker array by index.
			String cat_string = "";
			final CharSequence categs[] = new CharSequence[post.categories.length()];
			for(int pp=0; pp<jsize;pp++){		
				try{
					if(pp>0){
						cat_string += ", ";
					}
					// HTML entities are decoded, so "A &amp; B" shows as "A & B".
					String titleTag = unescapeHtml(post.categories.getString(pp));
	    			cat_string += titleTag;
	    			categs[pp] = titleTag;
				}catch(Exception e){ break; }
			}
			
			TextView textViewCat = (TextView) rootView.findViewById(R.id.post_categories_content);
			textViewCat.setText(cat_string);
	    	
	    	textViewCat.setOnClickListener(new View.OnClickListener() {           
				public void onClick(View v) {
					AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
					builder.setTitle(R.string.categ_chooser_title);
					builder.setItems(categs, new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog, int item) {
					    	// Picking an entry shows its name and opens the listing at contentUrl
					    	// + "/news/" + trimmed name + ".json", page 0 by getPagedUrl; "Sport"
					    	// gives contentUrl/news/Sport.json.
					    	Toast.makeText(activity.getApplicationContext(), categs[item], Toast.LENGTH_SHORT).show();
							Resources resources = activity.getApplicationContext().getResources();
							String listing = resources.getString(R.string.contentUrl);
						
							CharSequence categorySelected = categs[item]; 
						
							categorySelected = categorySelected.toString().trim();
						
							Navigation.goListing(activity, Utils.getPagedUrl(listing + "/news/" + categorySelected + ".json", 0));
					    }
					});
					AlertDialog alert = builder.create();
					alert.show();
				}
			});   
		}else{
			// With no categories, both the heading and the content view are hidden.
			rootView.findViewById(R.id.post_categories_title).setVisibility(View.GONE); //non mostro il titolo
			rootView.findViewById(R.id.post_categories_content).setVisibility(View.GONE);
		}
		
		//Tag
		jsize = 0;
		if(post.tags!=null)
			jsize = post.tags.length();
		// Built like the categories above; a picked tag opens contentUrl + "/tag/" + trimmed name
		// + ".json".
		if (jsize > 0){
			String tag_string = "";
			final CharSequence[] tags = new CharSequence[post.tags.length()];
			for(int pp=0; pp<jsize;pp++){		
				try{
					
					if(pp>0){
						tag_string += ", ";
					}
					
					String titleTag = unescapeHtml(post.tags.getString(pp));
	    			tag_string += titleTag;
	    			tags[pp] = titleTag;
				}catch(Exception e){
					break;
				}
			}
			
			TextView textViewTag = (TextView) rootView.findViewById(R.id.post_tags_content);
			textViewTag.setText(tag_string);
			
			
			textViewTag.setOnClickListener(new View.OnClickListener() {           
				public void onClick(View v) {
					AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
					builder.setTitle(R.string.tag_chooser_title);
					builder.setItems(tags, new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog, int item) {
					    	Toast.makeText(activity.getApplicationContext(), tags[item], Toast.LENGTH_SHORT).show();
					    	Resources resources = activity.getApplicationContext().getResources();
					    	String listing = resources.getString(R.string.contentUrl);
					    	
							CharSequence tagsSelected = tags[item]; 
							
							tagsSelected = tagsSelected.toString().trim();
							
							Navigation.goListing(activity, Utils.getPagedUrl(listing + "/tag/" + tagsSelected + ".json", 0));
					    }
					});
					AlertDialog alert = builder.create();
					alert.show();
				}
			});
		} else{
			
			rootView.findViewById(R.id.post_tags_title).setVisibility(View.GONE); //non mostro il titolo
			rootView.findViewById(R.id.post_tags_content).setVisibility(View.GONE); //non mostro la descrizione
			
		}

		//Correlati
		int numCorre = 0;
		if (post.correlati!=null){
			numCorre = post.correlati.size();
		}
		if(numCorre > 0){
			LinearLayout linearView = (LinearLayout) rootView.findViewById(R.id.correLinearLayout);
			ContentAdapter correlatiAdapter = new ContentAdapter(activity,R.layout.content_listing, post.correlati, null);
			for(int pp=0; pp< numCorre; pp++){
				// A row is built only when no child exists at that index, so filling the same root
				// again keeps the existing rows instead of adding duplicates.
				if(linearView.getChildAt(pp)==null){
					final AbstractContent correPost = post.correlati.get(pp);
					
					// The adapter builds each row with the listing layout; the padding below gives
					// it 2 px more at the top than at the bottom.
					RelativeLayout correView = (RelativeLayout) correlatiAdapter.getView(pp, null, linearView);
					correView.setBackgroundResource(R.drawable.correlati_background);
					correView.setPadding(0, activity.getResources().getDimensionPixelSize(R.dimen.listing_padding_item)+2, 
										activity.getResources().getDimensionPixelSize(R.dimen.CorreListViewPaddingRight), 
										activity.getResources().getDimensionPixelSize(R.dimen.listing_padding_item));
					correView.setOnClickListener(new View.OnClickListener() {           
						public void onClick(View v) {
							//Per tutti vado su SinglePost
							Navigation.goSinglePost(activity, correPost.download_url.toString());

						}
					});
					linearView.addView(correView,pp);						
				}
			}
		}else{
			rootView.findViewById(R.id.post_correlati_title).setVisibility(View.GONE); //non mostro il titolo
		}
		
		// Sizes are applied last, after the title, date and WebView are set up.
		initTextSize(rootView);
		return true;
	}

    private static String unescapeHtml(String string){    	
    	// Html.fromHtml decodes entities and drops tags, leaving plain text.
    	return Html.fromHtml(string).toString();
    }
    
    public static void initTextSize(View rootView){
    	WebView post_content = (WebView) rootView.findViewById(R.id.post_content);
    	TextView post_title = (TextView) rootView.findViewById(R.id.post_title);
    	TextView post_data = (TextView) rootView.findViewById(R.id.post_data);
    	
    	final Context context = post_content.getContext();
		// Later calls reuse the cached values; only the first load reads the preference and
		// resources.
		if (textSizeDelta == -1 ){
			textSizeDelta = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("pref_text_key", "0"));
			contentTextSize = context.getResources().getDimensionPixelSize(R.dimen.SinglePostContentTextSize);
			titleTextSize = context.getResources().getDimensionPixelSize(R.dimen.SinglePostTitleTextSize);
			dateTextSize = context.getResources().getDimensionPixelSize(R.dimen.SinglePostDataTextSize);
		}
		if (post_content != null){
			float scale = rootView.getContext().getResources().getDisplayMetrics().density;
			// WebView font sizes are in density-independent units, so the pixel size is divided by
			// density: 32 px plus a delta of 4 at density 2.0 gives round(36 / 2) = 18.
			post_content.getSettings().setDefaultFontSize( Math.round( (contentTextSize + textSizeDelta)/scale ) );
		}
		// Title and date get the delta added directly in raw pixels.
		if (post_title != null)
			post_title.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextSize+textSizeDelta);
		if (post_data != null)
			post_data.setTextSize(TypedValue.COMPLEX_UNIT_PX, dateTextSize+textSizeDelta);	
    	
    }
    
	
	public static boolean setOnPrepareOptionsMenu(Menu menu_obj, final View viewRoot, final AbstractContent obj){
		// Without a root view the menu is left as it is, but still shown.
		if (viewRoot == null) return true;
		Context context = viewRoot.getContext();
		
		DBNews db = DBNews.getInstance(context);
		// The filled star is used when the database already has this item's download URL as a
		// favourite.
		if ( obj != null && db.isPreferred(obj.download_url.toString()) ){
			menu_obj.findItem(R.id.menu_preferito_single).setIcon(R.drawable.ic_preferiti);
		}else{
			menu_obj.findItem(R.id.menu_preferito_single).setIcon(R.drawable.ic_preferiti_single);
		} 
		
		//Menu testo
		MenuItem menu_text = menu_obj.findItem(R.id.menu_testo_size);
		SubMenu subMenu = menu_text.getSubMenu();
		// The submenu is rebuilt on every prepare; clearing it first stops the entries from
		// doubling.
		if (subMenu.hasVisibleItems()){
			subMenu.clear();
		}

		// Labels and deltas are parallel arrays matched by index; the loop runs over the labels,
		// so the delta array needs at least as many entries.
		String[] text_size_label = context.getResources().getStringArray(R.array.text_size_label);
		int[] text_size_values = context.getResources().getIntArray(R.array.text_size_delta);

		MenuItem newMenu;
		for(int i=0; i<text_size_label.length;i++){
			newMenu = subMenu.add(text_size_label[i]);
			int textSize = text_size_values[i];
			// Each entry carries its delta and the root view to resize.
			newMenu.setOnMenuItemClickListener(new TextSizeListener(viewRoot, textSize));
		}

		return true;
	}
	
	
	public static boolean setOnOptionsItemSelected(MenuItem item, final Activity activity, final AbstractContent obj){
		final Context context = activity.getApplicationContext();
		switch (item.getItemId()) {
			
		    case R.id.menu_preferito_single:
		        DBNews db = DBNews.getInstance(context);
		        // togglePref returns 1 when the item was added and 0 when it was removed; both are
		        // tracked under "Preferiti" with the cleaned page plus titled URL. Any other value
		        // shows the error toast.
		        switch(db.togglePref(obj)){
		        case 1:
		        	//Schermata corrente
		        	Toast.makeText(context, R.string.add_preferito, Toast.LENGTH_SHORT).show();
		        	//tracking preferiti
		        	MyAnalytics.trackEvent(activity.getApplicationContext(), 
		        			"Preferiti", 
		        			"aggiunto ai preferiti", 
		        			MyAnalytics.cleanPage(obj.download_url.toString())+"/"+Utils.getTitledUrl(obj.getTitle(-1)));
		        	break;
		        case 0:
		        	//Preferiti
		        	Toast.makeText(context, R.string.del_preferito, Toast.LENGTH_SHORT).show();
		        	//tracking preferiti
		        	MyAnalytics.trackEvent(activity.getApplicationContext(), 
		        			"Preferiti", 
		        			"tolto dai preferiti", 
		        			MyAnalytics.cleanPage(obj.download_url.toString())+"/"+Utils.getTitledUrl(obj.getTitle(-1)));
		        	break;
		        default:
		        	Toast.makeText(context, R.string.error_preferito, Toast.LENGTH_SHORT).show();
		        }
		        
				return true; 	
			case R.id.menu_condividi:
				final ShareAdapter adapter = new ShareAdapter(activity);
				// The chooser starts with no item selected (-1). A choice hands the item, cast to
				// Post, to the adapter and closes the dialog.
				new AlertDialog.Builder(activity)
				.setTitle(R.string.share_chooser_title)
				.setCancelable(true)
				.setSingleChoiceItems(adapter , -1, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {	
							adapter.respondToClick(which, (Post) obj);
							dialog.dismiss();
						} 		    		  
	
				})
				.show();
				break;
			}

		// True is returned for every item, including ids not handled above.
		return true;
	}
	

}
