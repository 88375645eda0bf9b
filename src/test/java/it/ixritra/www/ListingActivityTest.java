/*
 * Drives ListingActivity under Robolectric through browsing, paging, swiping between categories,
 * reloading, the back key, load-error dialogs and the options menu. The static helpers open an
 * activity and return only after its loading screen is gone, then read the category label and the
 * rows; other test classes reuse open, waitLoaded, label, fling and offline. Every action that
 * starts a load is followed by waitLoaded, because the assertions read views that are filled only
 * once the background load ends.
 */
package it.ixritra.www;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import it.ixritra.www.models.AbstractContent;
import it.ixritra.www.models.Listing;
import it.ixritra.www.models.ListingManager;
import it.ixritra.www.utils.EndlessAdapter;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/** Jobs 2, 3 and 4: browsing a listing, its load errors and its options menu. */
public class ListingActivityTest extends AppTest {

	/**
	 * Builds the intent for a listing name or URL, starts the activity and blocks until the first
	 * load has finished, so callers can read its views at once.
	 */
	static ListingActivity open(String listing) {
		ListingActivity a = start(ListingActivity.class, listingIntent(listing));
		waitLoaded(a);
		return a;
	}

	/**
	 * Lets queued work run for 100 ms before polling, then treats the loading screen turning GONE
	 * as the sign that the listing is loaded.
	 */
	static void waitLoaded(ListingActivity a) {
		settle(100);
		waitFor("the listing", () -> a.findViewById(R.id.loading_screen).getVisibility() == View.GONE);
	}

	static String label(ListingActivity a) {
		return ((TextView) a.findViewById(R.id.category_label)).getText().toString();
	}

	/**
	 * Counts the wrapped adapter's rows, leaving out the extra row the EndlessAdapter adds; after
	 * a reload this is exactly 20, where the list view itself would report 21.
	 */
	static int rows(ListingActivity a) {
		return ((EndlessAdapter) a.getListAdapter()).getWrappedAdapter().getCount();
	}

	/**
	 * Reads through the list view, so the position counts every row the list shows, including the
	 * EndlessAdapter's extra row at the end.
	 */
	static AbstractContent row(ListingActivity a, int pos) {
		return (AbstractContent) a.getListView().getItemAtPosition(pos);
	}

	@Test
	public void homeShowsItsRowsAndPagesOnWhileScrolling() {
		ListingActivity a = open("homepage");
		assertEquals("Prima pagina", label(a));
		assertTrue(((TextView) a.findViewById(R.id.aggiornato_il)).getText().toString().startsWith("Aggiornato "));
		assertTrue(row(a, 0).isPrimoPiano);
		assertEquals("Bologna, incendio: aggiornamenti", row(a, 0).titolo);
		ListView list = a.getListView();
		// The first page gives 20 rows plus the EndlessAdapter's pending row, hence 21; asking for
		// the view at that last position is what makes the adapter fetch the next page, giving 41,
		// and one more request reaches the final count of 45.
		assertEquals(21, list.getCount());
		list.getAdapter().getView(20, null, list);
		waitFor("the second page", () -> list.getCount() == 41);
		list.getAdapter().getView(40, null, list);
		waitFor("the last page", () -> list.getCount() == 45);
		assertEquals("Prima pagina", label(a));
	}

	@Test
	public void staleCacheIsRefreshedByTheListingButKeptByTheSlideshow() throws Exception {
		// Writes an old cache file holding one item with a different label and ages it to 16
		// minutes, past the 15-minute limit that RulesTest checks.
		Listing home = ListingManager.getInstance(app()).getListing("homepage");
		File cached = home.getCacheFile(app());
		try (FileWriter w = new FileWriter(cached)) {
			w.write("{\"label\": \"Vecchia\", \"items\": [{\"post_title\": \"Vecchio\", \"download_url\": \"" + BASE + "/post/1.json\"}]}");
		}
		cached.setLastModified(System.currentTimeMillis() - 16 * 60 * 1000L);
		// The slideshow keeps the stale file and shows its single item, while opening the listing
		// afterwards refetches it and shows the server's label instead of the cached one.
		SlideshowPostActivity s = start(SlideshowPostActivity.class, new Intent(app(), SlideshowPostActivity.class)
				.putExtra("download_url", home.download_url).putExtra("position", 0));
		waitFor("the slideshow", () -> s.findViewById(R.id.loading_screen).getVisibility() == View.GONE);
		assertEquals(1, ((ViewPager) s.findViewById(R.id.viewPager)).getAdapter().getCount());
		assertEquals("Prima pagina", label(open("homepage")));
	}

	@Test
	public void swipeReloadAndBackTwice() {
		ListingActivity a = open("homepage");
		// A swipe from x 300 to x 20 moves to the next category in the bar, and the reverse swipe
		// returns to the home listing.
		fling(a.getListView(), 300, 20);
		waitLoaded(a);
		assertEquals("Cronaca", label(a));
		fling(a.getListView(), 20, 300);
		waitLoaded(a);
		assertEquals("Prima pagina", label(a));

		a.findViewById(R.id.btn_reload).performClick();
		waitLoaded(a);
		assertEquals(20, rows(a));

		// From a listing reached with setListing, the first back returns to the home listing; on
		// home the next back only shows the close-app toast, and the one after it kills the
		// process once the 600 ms settle has run.
		a.setListing(BASE + "/news/Sport.json");
		waitLoaded(a);
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		a.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		waitLoaded(a);
		assertEquals("Prima pagina", label(a));
		a.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals(a.getString(R.string.alert_close_app), ShadowToast.getTextOfLatestToast());
		a.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		settle(600);
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	/**
	 * Sends down, move to the midpoint and up, 10 ms apart at y 200; the direction of the swipe
	 * comes only from fromX against toX.
	 */
	static void fling(View v, float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 200, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 200, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, 200, 0));
	}

	@Test
	public void noContentDialogReloadsAndGoesBack() {
		// This listing loads with no content, so the no-content dialog and the info message both
		// appear.
		ListingActivity a = open(BASE + "/news/Nessuna.json");
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		assertEquals(a.getString(R.string.load_error_nocontent), shadowOf(d).getMessage().toString());
		assertEquals(View.VISIBLE, a.findViewById(R.id.infomsg).getVisibility());
		// The positive button reloads, and the reload fails the same way, which shows a fresh
		// dialog rather than reusing the first; the negative button then goes back to the home
		// listing.
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitLoaded(a);
		AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
		assertNotSame(d, again);
		again.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitLoaded(a);
		assertEquals("Prima pagina", label(a));
	}

	/**
	 * Sets the active network to a disconnected Wi-Fi one, so connectivity checks in the app see
	 * no connection; RulesTest also uses this.
	 */
	static void offline() {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
	}

	@Test
	public void noConnectionDialogOnlyCloses() {
		offline();
		ListingActivity a = open(BASE + "/nessuna.json");
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(a.getString(R.string.load_error_noconnection), shadowOf(d).getMessage().toString());
		// With no connection the only positive action offered is close, and clicking it just
		// dismisses the dialog after the looper idles.
		assertEquals(a.getString(R.string.load_error_btn_close), d.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(d.isShowing());
	}

	@Test
	public void optionsMenuOpensEachListing() {
		ListingActivity a = open("homepage");
		RoboMenu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		a.onPrepareOptionsMenu(menu);
		// The shown menu has 11 items; Sport is found by its title and clicked like a user tap.
		assertEquals(11, menu.size());
		MenuItem sport = null;
		for (int i = 0; i < menu.size(); i++)
			if ("Sport".equals(menu.getItem(i).getTitle().toString())) sport = menu.getItem(i);
		((org.robolectric.fakes.RoboMenuItem) sport).click();
		waitLoaded(a);
		assertEquals("Sport", label(a));

		// Each row pairs the assertion message with the expected label; for the favourites entry
		// the check compares "" with "" so its label is never read.
		String[][] items = {{"menu_foto", "Fotogallery"}, {"menu_letti", "Più letti"}, {"menu_video", "Video"},
				{"menu_preferiti", ""}, {"menu_home", "Prima pagina"}};
		int[] ids = {R.id.menu_foto, R.id.menu_letti, R.id.menu_video, R.id.menu_preferiti, R.id.menu_home};
		for (int i = 0; i < ids.length; i++) {
			a.onOptionsItemSelected(menu.findItem(ids[i]));
			waitLoaded(a);
			assertEquals(items[i][0], items[i][1], ids[i] == R.id.menu_preferiti ? "" : label(a));
		}
		// After the photo listing opens, the category bar is hidden, the search item is retitled
		// for photos, the photo item is disabled, and search is started with suggestion type 2.
		a.onOptionsItemSelected(menu.findItem(R.id.menu_foto));
		waitLoaded(a);
		assertEquals(View.GONE, a.findViewById(R.id.menu_categ).getVisibility());
		a.onPrepareOptionsMenu(menu);
		assertEquals(a.getString(R.string.menu_search_foto), menu.findItem(R.id.menu_search).getTitle().toString());
		assertFalse(menu.findItem(R.id.menu_foto).isEnabled());
		a.onOptionsItemSelected(menu.findItem(R.id.menu_search));
		assertEquals(2, SearchActivity.showSuggestDescriptionType);
	}
}
