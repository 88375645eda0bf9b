/*
 * Turns a search intent into a paged JSON listing request and then closes itself. Both onCreate
 * and onNewIntent pass the intent to handleIntent. It reads the query and picks news, photo or
 * video from the "typeSearch" int in the launcher's app-data bundle. It then builds a content URL
 * for Navigation and stores the query in the recent-suggestion history. Any action other than
 * ACTION_SEARCH reopens the search box instead. The static showSuggestDescriptionType is shared
 * with other screens, which set it before searching, and is reset to news once a search runs.
 */
package it.ixritra.www;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.view.KeyEvent;

import it.ixritra.www.models.SearchProvider;
import it.ixritra.www.utils.Navigation;
import it.ixritra.www.utils.Utils;

public class SearchActivity extends Activity {
	public static final int SEARCH_NEWS = 1;
	public static final int SEARCH_FOTO = 2;
	public static final int SEARCH_VIDEO = 3;
	public static int showSuggestDescriptionType=SEARCH_NEWS;
	
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    handleIntent(getIntent());
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
	    // setIntent must come first because handleIntent reads the app-data bundle from
	    // getIntent(), not from its argument.
	    setIntent(intent);
	    handleIntent(intent);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Only the first, non-repeated back press finishes the activity; the event still goes on
	    // to the superclass.
	    if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
	    	finish();	
	    }
	    return super.onKeyDown(keyCode, event);
	}
	
	private void handleIntent(Intent intent) {
	    if (intent.getAction().equals(Intent.ACTION_SEARCH)) {
	        String query = intent.getStringExtra(SearchManager.QUERY);
	        if(query!=null) {
	        	query = Utils.ucFirstAllWords(query);
	        }
	        int typeSearch = SEARCH_NEWS;
			// Without app data, or without a "typeSearch" key, the search falls back to news.
			Bundle appData = getIntent().getBundleExtra(SearchManager.APP_DATA);
			if (appData != null) {
			    typeSearch = appData.getInt("typeSearch",SEARCH_NEWS);
			}
			
			String contentUrl = getResources().getString(R.string.contentUrl);
	        switch(typeSearch) {
	        	
	        	case SEARCH_FOTO :
	        		// For example, a query typed as "roma centro" goes through
	        		// Utils.ucFirstAllWords and encodeSearchText, becomes contentUrl +
	        		// "/searchfoto/" + encoded text + ".json", and is requested at page 0.
	        		Navigation.goListingFoto(this, Utils.getPagedUrl(contentUrl + "/searchfoto/" + Utils.encodeSearchText(query) + ".json",0));
	        		break;
	        		
	        	case SEARCH_VIDEO :
	        		Navigation.goListingVideo(this, Utils.getPagedUrl(contentUrl + "/searchvideo/" + Utils.encodeSearchText(query) + ".json",0));
	        		break;

        		case SEARCH_NEWS:
        		default:
        			Navigation.goListing(this, Utils.getPagedUrl(contentUrl + "/search/" + Utils.encodeSearchText(query) + ".json",0));
	        }
	        
	        //save in history
	        SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this.getApplicationContext(),
	        		SearchProvider.AUTHORITY, SearchProvider.MODE);
	        // The mode includes 2LINES, so this text is stored as the second line.
	        suggestions.saveRecentQuery(query, "ricerca recente");
	        // Reset so the next search box opened anywhere starts in news mode.
	        SearchActivity.showSuggestDescriptionType = SEARCH_NEWS;
	        finish();
	        
	    } else {
	    	onSearchRequested();
	    }
	}

}
