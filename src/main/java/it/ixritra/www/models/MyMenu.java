package it.ixritra.www.models;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.ixritra.www.R;
import it.ixritra.www.utils.CategoriesScrollView;
import it.ixritra.www.utils.Navigation;
import it.ixritra.www.utils.Utils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Horizontal category bar built from ListingManager listings with inmenu set. Buttons are kept by
 * their download_url string.
 */
public class MyMenu{

	View rootView;
	ImageView rightArrow=null,leftArrow=null;
	CategoriesScrollView horizontalScrollView;
	HashMap<String,Button> btnCats=new HashMap<String,Button>();
	private int maxWidth=0;
	
	public MyMenu(View v, final Handler handler, String activIntentDownloadurl){
		rootView=v;
		horizontalScrollView=(CategoriesScrollView) rootView.findViewById(R.id.bottoniCategorie);
		horizontalScrollView.setRootView(rootView);
		Context context=v.getContext();
		maxWidth=Utils.getFullWidth(context);
		ListingManager listings=ListingManager.getInstance(context);
		LinearLayout ll=(LinearLayout) v.findViewById(R.id.topmenu);
		// Without R.id.topmenu no buttons are made and btnCats stays empty.
		if(ll!=null)
			for(final Listing list:listings){
				if(list.inmenu){
					Button btn=new Button(context);
					final String mycat=list.getTitle();
					btn.setText(mycat);
					// Only the title "Estate VIP" gets its own background; all others have none.
					if("Estate VIP".equals(mycat))
						btn.setBackgroundResource(R.drawable.bkg_menu_categ_estatevip);
					else
						btn.setBackgroundDrawable(null);
					btn.setTextAppearance(rootView.getContext(), R.style.MenuCategoryTitle);
					btn.setPadding(
							context.getResources().getDimensionPixelSize(R.dimen.paddingCategWE),
							context.getResources().getDimensionPixelSize(R.dimen.paddingCategNS),
							context.getResources().getDimensionPixelSize(R.dimen.paddingCategWE),
							context.getResources().getDimensionPixelSize(R.dimen.paddingCategNS));
					btn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Bundle b=new Bundle();
							// Sends MSG_CHANGEIN_LIST to handler with the listing's URL, id and
							// mytype as "listingType". download_url must be non-null for every
							// inmenu listing, since it is read when building the button too.
							b.putString("download_url", list.download_url.toString());
							b.putString("listingId", list.stringid);
							b.putInt("listingType",list.mytype);
							Message msg=Message.obtain(handler, Utils.MSG_CHANGEIN_LIST);
							msg.setData(b);
							handler.sendMessage(msg);
						}
					});
					// setSelected compares this raw URL with getPagedUrl(url, 0), so highlighting
					// works only where the two strings are equal.
					btnCats.put(list.download_url.toString(),btn);
					ll.addView(btn);
				}
			}
	}
	
	/**
	 * La struttura del menu viene settata in base alla categoria indicata. Nel caso la categoria abbia stringId
	 * "estatevip", viene usato uno sfondo differente rispetto a quello normale.
	 * 
	 * @param listing Categoria da mostrare
	 */
	public void setSottoMenu(Listing listing){
		RelativeLayout rl=(RelativeLayout) rootView.findViewById(R.id.menu_sotto);
		if(rl!=null){
			if((listing!=null) && (listing.download_url!=null)){
				if("estatevip".equals(listing.stringid))
					rl.setBackgroundResource(R.drawable.bkg_sottomenu_estatevip);
				else
					rl.setBackgroundResource(R.drawable.bkg_sottomenu);
				rl.setVisibility(View.VISIBLE);
				((TextView)rl.findViewById(R.id.category_label)).setText(listing.label);
				// The update time is written only after an error-free load. After an error the
				// previous text stays.
				if(!listing.isError){
					long lastSavedTime=listing.getLastSavedTime(rl.getContext());		
					((TextView)rl.findViewById(R.id.aggiornato_il)).setText("Aggiornato "+Utils.getDataWithFormat(lastSavedTime,"dd/MM/yyyy HH:mm"));
				}
			}else{
				rl.setVisibility(View.GONE);
			}
		}
	}
	
	public void setCategMenuVisibile(Listing listing){
		View menu_categ=rootView.findViewById(R.id.menu_categ);
		if(menu_categ!=null){
			// The category bar is hidden for photo, video and favourites listings and for the
			// "piuletti" id.
			switch(listing.listingType){
			case Listing.LIST_FOTOGALLERY:
			case Listing.LIST_VIDEO:
			case Listing.LIST_PREFERITI:
				menu_categ.setVisibility(View.GONE);
				break;
			default:
				if("piuletti".equals(listing.stringid))
					menu_categ.setVisibility(View.GONE);
				else
					menu_categ.setVisibility(View.VISIBLE);
				break;
			}
		}
	}

	/**
	 * Highlights the matching button and resets all others. Buttons whose key contains
	 * "estatevip.json" keep their own background even when selected.
	 */
	public void setSelected(String buttonUrl){
		Set<Map.Entry<String, Button>> items=btnCats.entrySet();
		buttonUrl=Utils.getPagedUrl(buttonUrl, 0);
		for(Map.Entry<String, Button> pairs:items){
			if(pairs.getKey().equals(buttonUrl)){
				Button b=pairs.getValue();
				if(!isButtonVisible(b)){
					// Scrolls so the button's left edge ends up 100px from the bar's left edge.
					horizontalScrollView.smoothScrollTo(b.getLeft()-100, 0);
				}
				if(pairs.getKey().contains("estatevip.json"))
					b.setBackgroundResource(R.drawable.bkg_menu_categ_estatevip);
				else
					b.setBackgroundResource(R.drawable.bkg_menu_categ_selected);
			}else{
				if(pairs.getKey().contains("estatevip.json"))
					pairs.getValue().setBackgroundResource(R.drawable.bkg_menu_categ_estatevip);
				else
					pairs.getValue().setBackgroundResource(R.drawable.bkg_menu_categ);
			}
		}
	}
	
	
	
	/**
	 * Preparazione delle azioni del menu
	 * 
	 * @param menu_obj Oggetto menu di sistema
	 * @param listing 
	 * @return TRUE
	 */
	public static boolean prepareOptionMenu(Menu menu_obj,Listing listing){
		
		menu_obj.setGroupEnabled(R.id.menu_group_all, true);
		
		// listing must not be null. Only video and photo listings change the search title and may
		// disable the current gallery item.
		switch(listing.listingType){
		case Listing.LIST_VIDEO:
			menu_obj.findItem(R.id.menu_search).setTitle(R.string.menu_search_video);
			if(listing.stringid!=null && listing.stringid.equals("videogallery"))
				menu_obj.findItem(R.id.menu_video).setEnabled(false);
			break;
		case Listing.LIST_FOTOGALLERY:
			menu_obj.findItem(R.id.menu_search).setTitle(R.string.menu_search_foto);
			if(listing.stringid!=null && listing.stringid.equals("fotogallery"))
				menu_obj.findItem(R.id.menu_foto).setEnabled(false);
			break;
		default:
			menu_obj.findItem(R.id.menu_search).setTitle(R.string.menu_search_news);
			break;
			
		}
		
		return true;
	}
	
	
	/**
	 * Gestione dell'activity quando viene selezionato un elemento del menu
	 * 
	 * @param item Oggetto item di sistema selezionato.
	 * @param contextParentActivity Activity principale che ospita il menu
	 * @return TRUE
	 */
	public static boolean menuItemSelected(MenuItem item,
			Activity contextParentActivity) {
		switch (item.getItemId()) {
		
		case R.id.menu_home:		
			Navigation.goListingHome(contextParentActivity);
			break;
		case R.id.menu_foto:		
			Navigation.goListingFoto(contextParentActivity);
			break;
		case R.id.menu_letti:		
			Navigation.goListingLetti(contextParentActivity);
			break;	
		case R.id.menu_preferiti:		
			Navigation.goListingPreferiti(contextParentActivity);
			break;	
		case R.id.menu_video:		
			Navigation.goListingVideo(contextParentActivity);
			break;
		case R.id.menu_search: // la ricerca
			contextParentActivity.onSearchRequested();
			break;			
		}
		// True is returned even for items not handled here.
		return true;
	}
	
	/**
	 * Il bottone è visibile se sta sullo schermo con un margine di 60px su entrambi i lati
	 */
	public boolean isButtonVisible(Button b){
		
		int butWidth,butPosition;
		int[] location=new int[2];
		
		b.getLocationOnScreen(location);	
		butPosition=location[0];
		butWidth=butPosition+b.getWidth()+60;
		if((butPosition<60) || (butWidth>maxWidth))
			return false;
		else
			return true;
			
	}
}
