package it.ixritra.www.models;

import android.content.SearchRecentSuggestionsProvider;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.util.Log;

import it.ixritra.www.R;
import it.ixritra.www.SearchActivity;
import it.ixritra.www.utils.Utils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

/**
 * An empty query returns the recent queries from the base class. Other queries return suggestions
 * from the last web result or from a new request.
 */
public class SearchProvider extends SearchRecentSuggestionsProvider {
	
	public final static String AUTHORITY = "it.ixritra.www.models.SearchProvider";
    public final static int MODE = DATABASE_MODE_QUERIES | DATABASE_MODE_2LINES;
    public static final String[] COLUMN_NAMES = {"_id","suggest_text_1","suggest_text_2","suggest_intent_query"};
    
    /**
     * This caches the last web response, shared by all queries, and is reset on an empty query.
     */
    private static ArrayList<MySuggestion> lista = null;

    public SearchProvider() {
        setupSuggestions(AUTHORITY, MODE);
    }
    
    /* (non-Javadoc)
     * @see android.content.ContentProvider#query(android.net.Uri, java.lang.String[], java.lang.String, java.lang.String[], java.lang.String)
     */
    @Override
	public Cursor query (Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder){
    	// Assumes selectionArgs is non-null with the query text first.
    	String query = selectionArgs[0];
    	if(query == null || "".equals(query)){
    		SearchProvider.lista  = null;
    		return super.query(uri, projection, selection, selectionArgs, sortOrder);
    	}
    	
    	MatrixCursor matrixCursor = new MatrixCursor(COLUMN_NAMES);
    	
    	ArrayList<MySuggestion> suggerimenti = null;
    	
    	// From 5 characters on, the cached list is filtered by a case-insensitive prefix. Shorter
    	// queries always refetch and replace the cache.
    	if(lista != null && query.length() >= 5){
    		suggerimenti = new ArrayList<MySuggestion>();
    		
    		for (MySuggestion m:lista) {
    			if(m.titolo.toLowerCase().startsWith(query.toLowerCase())){
    				suggerimenti.add(m);
    			}
    		}
    	} else {
    		suggerimenti = getSuggestionsFromWeb(query);
    	}
    	
    	// nessun suggerimento per testi troppo corti o errori di rete
    	if(suggerimenti == null){
    		suggerimenti = new ArrayList<MySuggestion>();
    	}
    	
    	// Sorted by highest counter first.
    	Collections.sort(suggerimenti, new MyComparator());
    	
    	String descSuggest = "";
    	// For a photo search the description is empty, so each row's second line is blank.
    	if(SearchActivity.showSuggestDescriptionType != SearchActivity.SEARCH_FOTO){
    		descSuggest = getContext().getResources().getString(R.string.search_suggestion_desc);
    	}
    	
    	int i = 0;
		for (MySuggestion suggerimento:suggerimenti) {
    		// _id is the row position after sorting.
    		matrixCursor.addRow(new Object[] {i,suggerimento.titolo,String.format(descSuggest,suggerimento.counter),suggerimento.titolo,});
    		i++;
    	}
    	return matrixCursor;
    	
    	
    }
    
    private ArrayList<MySuggestion> getSuggestionsFromWeb(String searchText){
    	
    	// Below 2 characters no request is made. The caller turns null into an empty list.
    	if(searchText.length() < 2){
    		return null;
    	}
    	String url = "";
    	searchText = Utils.encodeSearchText(searchText);
    	switch (SearchActivity.showSuggestDescriptionType) {
			case SearchActivity.SEARCH_FOTO:
				url = getContext().getResources().getString(R.string.contentUrl) + "/categories/"+searchText+".json";
				break;
			case SearchActivity.SEARCH_VIDEO:
				url = getContext().getResources().getString(R.string.contentUrl) + "/categoriesVideo/"+searchText+".json";
				break;
	
			default:
				url = getContext().getResources().getString(R.string.contentUrl) + "/categories/"+searchText+".json";
				break;
		}
    	
		ArrayList<MySuggestion> risultato = null;

		// The cache is cleared before the request, so after a failure it is empty rather than
		// null, and longer queries match nothing until a shorter query refetches. The new list is
		// filled apart and published whole, since other queries may read the cache meanwhile.
		lista = new ArrayList<MySuggestion>();
		ArrayList<MySuggestion> nuova = new ArrayList<MySuggestion>();
		
    	
    	String json_content;
    	
		HttpClient httpclient = new DefaultHttpClient();
		try {
			HttpGet httpget=new HttpGet(url);
    		
			HttpResponse response = httpclient.execute(httpget);

			json_content = inputStreamToString(response.getEntity().getContent());
			
			JSONObject jsonObject = new JSONObject(json_content);
			// The response is expected to be an object mapping each title to a count. A
			// non-integer value makes this method return null and leaves the cache empty.
			Iterator<?> iter = jsonObject.keys();
			
			while (iter.hasNext()) {
				String key = (String)iter.next(); //nomi dei campi all'interno dell'oggetto
				Log.w("search web","titolo: " + key);
				int value = jsonObject.getInt(key);
				nuova.add(new MySuggestion(key, value));
			}
			
			lista = nuova;
			// The caller sorts its result, so it gets its own copy.
			risultato = new ArrayList<MySuggestion>(nuova);
    	} catch (Exception e) {
			risultato = null;
		} finally {
			// Closes the connection and the response stream.
			httpclient.getConnectionManager().shutdown();
		}
    	
    	return risultato;
    }
    
    private class MySuggestion {
    	public String titolo;
    	public int counter;
    	public MySuggestion(String ti,int cntr){
    		this.titolo = ti;
    		this.counter = cntr;
    	}
    }
    
    private class MyComparator implements Comparator<MySuggestion>{
    	@Override
    	public int compare(MySuggestion arg0, MySuggestion arg1) {
    		return arg0.counter > arg1.counter ? -1
                    : arg0.counter == arg1.counter ?
                            0
                            : 1;
    	}
    }
    
    
    private static String inputStreamToString(InputStream is) {
	    String line = "";
	    StringBuilder total = new StringBuilder();

	    
	    try {
	    	// Wrap a BufferedReader around the InputStream
	    	BufferedReader rd = new BufferedReader(new InputStreamReader(is), 8192);
	    	
	    	// Read response until the end
	    	while ((line = rd.readLine()) != null) 
	    	{ 
	    		// Line breaks are dropped, which does not affect JSON parsing.
	    		total.append(line); 
	    	}
	    } catch (Exception e) { 
	    	e.printStackTrace(); 
	    	// A null result makes the JSONObject constructor throw, so the caller returns null.
	    	return null;
	    }

	    // Return full string
	    return total.toString();
	}
}
