/*
 * Drives SinglePostActivity: showing a post's parts, following tags, categories, related posts and
 * links inside its content, deep links with a history target, the post menu, and load errors. open
 * and post build and start a post screen and wait until its loading screen is gone; started()
 * returns the intents the screen launched, which are then checked or started in turn. The last
 * test holds back the post's background task to check what happens once the screen is gone.
 */
package it.ixritra.www;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;

import com.android.internal.view.menu.MenuBuilder;
import com.android.internal.view.menu.MenuItemImpl;
import android.widget.ListView;
import android.widget.TextView;

import it.ixritra.www.models.Post;
import it.ixritra.www.utils.DBNews;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** Job 6, a single post, and job 7, its menu. */
public class SinglePostTest extends AppTest {

	/**
	 * Blocks until the loading screen is GONE, which marks the post as loaded.
	 */
	static SinglePostActivity open(Intent intent) {
		SinglePostActivity a = start(SinglePostActivity.class, intent);
		waitFor("the post", () -> a.findViewById(R.id.loading_screen).getVisibility() == View.GONE);
		return a;
	}

	static Intent post(int id) {
		return new Intent(app(), SinglePostActivity.class).putExtra("download_url", BASE + "/post/" + id + ".json");
	}

	static String text(SinglePostActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void postShowsItsPartsAndLeadsOn() {
		SinglePostActivity a = open(post(1));
		assertEquals("Bologna, incendio: aggiornamenti", text(a, R.id.post_title));
		assertFalse(text(a, R.id.post_data).isEmpty());
		ShadowWebView web = shadowOf((WebView) a.findViewById(R.id.post_content));
		assertTrue(web.getLastLoadDataWithBaseURL().data.contains("Notizia da Bologna"));
		assertEquals("Cronaca", text(a, R.id.post_categories_content));
		assertEquals("Bologna, Incendio", text(a, R.id.post_tags_content));

		a.findViewById(R.id.post_tags_content).performClick();
		AlertDialog tags = (AlertDialog) ShadowDialog.getLatestDialog();
		// Item 1 of the tags dialog opens the listing for the second tag, already in paged form.
		shadowOf(tags).clickOnItem(1);
		assertEquals(BASE + "/tag/Incendio.json?vs=3&start=0&rows=20", started().getStringExtra("download_url"));
		a.findViewById(R.id.post_categories_content).performClick();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		// The category item is started as a real ListingActivity to check that it loads the
		// category named on the post.
		ListingActivity cronaca = start(ListingActivity.class, started());
		ListingActivityTest.waitLoaded(cronaca);
		assertEquals("Cronaca", ListingActivityTest.label(cronaca));

		View related = ((android.view.ViewGroup) a.findViewById(R.id.correLinearLayout)).getChildAt(0);
		related.performClick();
		assertEquals(SinglePostActivity.class.getName(), started().getComponent().getClassName());

		web.getWebViewClient().shouldOverrideUrlLoading((WebView) a.findViewById(R.id.post_content),
				"listing://url/127.0.0.1:8080/mobilejson/news/Sport.json");
		assertEquals(BASE + "/news/Sport.json?vs=3&start=0&rows=20", started().getStringExtra("download_url"));
		web.getWebViewClient().shouldOverrideUrlLoading((WebView) a.findViewById(R.id.post_content),
				"singlepost://url/127.0.0.1:8080/mobilejson/post/2.json");
		shadowOf(app()).checkActivities(true);
		// The client returns true for a mailto link, so the WebView does not load it itself.
		assertTrue(web.getWebViewClient().shouldOverrideUrlLoading((WebView) a.findViewById(R.id.post_content), "mailto:redazione@example.it"));
		shadowOf(app()).checkActivities(false);
		// The intent from the singlepost link opens the second post.
		SinglePostActivity second = open(started());
		assertEquals("Milano, calcio: la giornata", text(second, R.id.post_title));
		// A swipe from x 20 to x 300 on the post's scroll view finishes the screen.
		ListingActivityTest.fling(second.findViewById(R.id.scrollView1), 20, 300);
		assertTrue(second.isFinishing());
	}

	@Test
	public void deepLinkAndTheHistoryBackToHome() {
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("singlepost://url/127.0.0.1:8080/mobilejson/post/3.json"));
		// history_home gives the screen a listing to return to, used by goBack below.
		link.putExtra("history_home", "homepage");
		link.setClass(app(), SinglePostActivity.class);
		SinglePostActivity a = open(link);
		assertEquals("Torino, furto: le novità", text(a, R.id.post_title));
		// This post has a gallery, shown as a button and 3 thumbnails; the button opens that
		// gallery's JSON.
		assertEquals(View.VISIBLE, a.findViewById(R.id.post_gallery_button).getVisibility());
		assertEquals(3, ((android.view.ViewGroup) a.findViewById(R.id.thumbsLayout)).getChildCount());
		a.findViewById(R.id.post_gallery_button).performClick();
		Intent gallery = started();
		assertEquals(BASE + "/gallery/101.json", gallery.getStringExtra("download_url"));
		// goBack opens the history_home listing and finishes the post.
		a.goBack();
		assertEquals("homepage", started().getStringExtra("download_url"));
		assertTrue(a.isFinishing());
	}

	@Test
	public void postMenuFavouriteShareAndTextSize() {
		SinglePostActivity a = open(post(2));
		MenuBuilder menu = new MenuBuilder(a);
		a.onCreateOptionsMenu(menu);
		a.onPrepareOptionsMenu(menu);
		MenuItem fav = menu.findItem(R.id.menu_preferito_single);
		// The favourite item toggles: the first selection adds the post with a toast, the second
		// removes it.
		a.onOptionsItemSelected(fav);
		assertEquals(a.getString(R.string.add_preferito), ShadowToast.getTextOfLatestToast());
		assertTrue(DBNews.getInstance(app()).isPreferred(BASE + "/post/2.json"));
		a.onOptionsItemSelected(fav);
		assertEquals(a.getString(R.string.del_preferito), ShadowToast.getTextOfLatestToast());
		assertFalse(DBNews.getInstance(app()).isPreferred(BASE + "/post/2.json"));

		// Registers one activity for ACTION_SEND with text/plain, so the share dialog has an entry
		// at index 0.
		installShareTarget();
		a.onOptionsItemSelected(menu.findItem(R.id.menu_condividi));
		AlertDialog share = (AlertDialog) ShadowDialog.getLatestDialog();
		shadowOf(share).clickOnItem(0);
		Intent sent = started();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		// The shared text is a fixed phrase followed by the post's web address.
		assertEquals("Leggi questo articolo:\nhttp://127.0.0.1:8080/articolo/2.html", sent.getStringExtra(Intent.EXTRA_TEXT));

		TextView title = a.findViewById(R.id.post_title);
		float normal = title.getTextSize();
		// The menu is prepared again before the text-size submenu is read; item 3, "Molto grande",
		// adds 12 to the title size.
		a.onPrepareOptionsMenu(menu);
		MenuItem big = menu.findItem(R.id.menu_testo_size).getSubMenu().getItem(3);
		assertEquals("Molto grande", big.getTitle().toString());
		((MenuItemImpl) big).invoke();
		assertEquals(normal + 12, title.getTextSize(), 0.01);
	}

	/**
	 * Builds a ResolveInfo for a share activity in another package and adds it to the shadow
	 * package manager for plain-text sends.
	 */
	static void installShareTarget() {
		ResolveInfo target = new ResolveInfo();
		target.activityInfo = new ActivityInfo();
		target.activityInfo.packageName = "org.example.share";
		target.activityInfo.name = "org.example.share.ShareActivity";
		target.activityInfo.applicationInfo = app().getApplicationInfo();
		Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
		shadowOf(app().getPackageManager()).addResolveInfoForIntent(send, target);
	}

	@Test
	public void postLoadErrorReloadsOrGoesBack() {
		// Post 999 loads with no content; the negative button of the error dialog finishes the
		// screen.
		SinglePostActivity a = start(SinglePostActivity.class, post(999));
		waitFor("the error", () -> ShadowDialog.getLatestDialog() != null);
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(a.getString(R.string.load_error_nocontent), shadowOf(d).getMessage().toString());
		d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		settle(50);
		assertTrue(a.isFinishing());
	}

	@Test
	public void leavingWhileThePostLoadsDropsItsDownload() {
		List<Runnable> queued = new ArrayList<Runnable>();
		// Queues AsyncTask work instead of running it, so the download can finish only after the
		// screen is destroyed.
		ShadowPausedAsyncTask.overrideExecutor(queued::add);
		Robolectric.buildActivity(SinglePostActivity.class, post(999)).setup().pause().stop().destroy();
		// Reads the size on every pass, so work queued while running the tasks also runs; no
		// dialog may appear afterwards.
		for (int i = 0; i < queued.size(); i++) queued.get(i).run();
		settle(100);
		assertNull(ShadowDialog.getLatestDialog());
	}
}
