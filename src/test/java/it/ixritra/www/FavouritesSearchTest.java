/*
 * Drives favourites and search end to end against the content server. Favourites are stored
 * through DBNews and shown in the preferiti listing. Searches go through SearchActivity to a
 * ListingActivity, and SearchProvider is queried for recent queries and for suggestions from the
 * server.
 */
package it.ixritra.www;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import it.ixritra.www.models.Post;
import it.ixritra.www.models.SearchProvider;
import it.ixritra.www.utils.DBNews;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Job 8, favourites, and job 11, search. */
public class FavouritesSearchTest extends AppTest {

	/**
	 * Builds a Post with only the fields these tests need. Its download_url is the key that
	 * isPreferred is later asked about.
	 */
	static Post post(int id, String title) throws Exception {
		return new Post(new JSONObject().put("post_id", id).put("post_title", title)
				.put("post_image", "http://127.0.0.1:8080/img/__SIZE__/post" + id + ".png")
				.put("download_url", BASE + "/post/" + id + ".json"));
	}

	/**
	 * The anonymous subclass supplies the AdapterContextMenuInfo that onContextItemSelected reads,
	 * with the row as both position and id and no target view.
	 */
	private static RoboMenuItem contextItem(int id, int position) {
		return new RoboMenuItem(id) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, position, position);
			}
		};
	}

	@Test
	public void favouritesListingRemovesOneThenAll() throws Exception {
		DBNews db = DBNews.getInstance(app());
		// Three favourites are added in id order, and the listing is expected to show them in that
		// order.
		for (int id = 1; id <= 3; id++) db.togglePref(post(id, "Preferito " + id));
		ListingActivity a = ListingActivityTest.open("preferiti");
		assertEquals(3, ListingActivityTest.rows(a));
		assertEquals("Preferito 1", ListingActivityTest.row(a, 0).titolo);
		// Removing the first favourite reloads the listing, so the old second row moves to the
		// top.
		a.onContextItemSelected(contextItem(R.id.toggle_preferito, 0));
		ListingActivityTest.waitLoaded(a);
		assertEquals("Preferito 2", ListingActivityTest.row(a, 0).titolo);
		assertFalse(db.isPreferred(BASE + "/post/1.json"));

		a.onContextItemSelected(contextItem(R.id.del_all, 0));
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs whatever the click queued on the main looper before waiting for the reload.
		ShadowLooper.idleMainLooper();
		ListingActivityTest.waitLoaded(a);
		// With no favourites left, the favourites info message is shown instead of rows.
		assertEquals(View.VISIBLE, a.findViewById(R.id.infomsg).getVisibility());
		assertEquals(a.getString(R.string.listing_preferiti_info_msg), ((TextView) a.findViewById(R.id.infomsg)).getText().toString());
	}

	static Intent search(String query, int type) {
		Intent i = new Intent(app(), SearchActivity.class).setAction(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query);
		// Type 0 adds no APP_DATA bundle and gives the news search.
		if (type > 0) {
			Bundle data = new Bundle();
			data.putInt("typeSearch", type);
			i.putExtra(SearchManager.APP_DATA, data);
		}
		return i;
	}

	@Test
	public void searchNewsPhotosAndVideosAndRememberTheQuery() {
		// Registers SearchProvider so that saving and reading recent queries works under
		// Robolectric.
		Robolectric.setupContentProvider(SearchProvider.class, SearchProvider.AUTHORITY);
		SearchActivity s = start(SearchActivity.class, search("secondo paragrafo", 0));
		// SearchActivity only hands off: it finishes at once and leaves the results listing as the
		// started intent.
		assertTrue(s.isFinishing());
		Intent news = started();
		// The expected url has each word of the query capitalised, spaces as plus signs, and
		// paging for 20 rows from 0.
		assertEquals(BASE + "/search/Secondo+Paragrafo.json?vs=3&start=0&rows=20", news.getStringExtra("download_url"));
		ListingActivity results = start(ListingActivity.class, news);
		ListingActivityTest.waitLoaded(results);
		assertEquals("Ricerca: Secondo Paragrafo", ListingActivityTest.label(results));
		assertEquals(20, ListingActivityTest.rows(results));

		// Type 2 searches photo galleries and type 3 searches videos, which return two results
		// here.
		start(SearchActivity.class, search("maltempo", 2));
		ListingActivity photos = start(ListingActivity.class, started());
		ListingActivityTest.waitLoaded(photos);
		assertEquals("Le foto del maltempo", ListingActivityTest.row(photos, 0).titolo);
		start(SearchActivity.class, search("calcio", 3));
		ListingActivity videos = start(ListingActivity.class, started());
		ListingActivityTest.waitLoaded(videos);
		assertEquals(2, ListingActivityTest.rows(videos));

		// A dot then a space must not break the path of the results URL.
		start(SearchActivity.class, search("aggiornamenti. notizia da bologna", 0));
		ListingActivity sentence = start(ListingActivity.class, started());
		ListingActivityTest.waitLoaded(sentence);
		assertEquals(1, ListingActivityTest.rows(sentence));
		// A search sent straight to ListingActivity reads the query extra. Its label keeps the
		// query as typed, without the capitals that SearchActivity adds.
		Intent listingSearch = new Intent(app(), ListingActivity.class).setAction(Intent.ACTION_SEARCH).putExtra("query", "aggiornamenti. notizia");
		ListingActivity fromListing = start(ListingActivity.class, listingSearch);
		ListingActivityTest.waitLoaded(fromListing);
		assertEquals("Ricerca: aggiornamenti. notizia", ListingActivityTest.label(fromListing));

		// An empty argument asks for recent queries. The loop accepts the saved query at any
		// position.
		Cursor recent = app().getContentResolver().query(Uri.parse("content://" + SearchProvider.AUTHORITY + "/search_suggest_query"),
				null, " ?", new String[] {""}, null);
		boolean found = false;
		while (recent.moveToNext()) found |= "Secondo Paragrafo".equals(recent.getString(recent.getColumnIndex("suggest_text_1")));
		assertTrue(found);
	}

	@Test
	public void suggestionsComeFromTheServer() {
		Robolectric.setupContentProvider(SearchProvider.class, SearchProvider.AUTHORITY);
		Cursor c = app().getContentResolver().query(Uri.parse("content://" + SearchProvider.AUTHORITY + "/search_suggest_query"),
				null, " ?", new String[] {"ro"}, null);
		// With ro typed, the provider is expected to return exactly one entry, with the title in
		// column 1 and the count text in column 2.
		assertTrue(c.moveToFirst());
		assertEquals("Roma", c.getString(1));
		assertEquals("3 articoli", c.getString(2));
		assertFalse(c.moveToNext());
	}
}
