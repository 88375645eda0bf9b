/*
 * Checks the rules the screens depend on, calling the app's classes directly without an activity:
 * paged URL building, vote-alert counting, category order, dropping of bad cache pages, post
 * parsing, cache freshness, synchronous downloads, favourites paging, notification filtering and
 * analytics paths. Each test sets the preferences, files or network state it needs, then asserts
 * the results of single calls.
 */
package it.ixritra.www;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import com.google.analytics.tracking.android.EasyTracker;

import it.ixritra.www.cache.CacheListing;
import it.ixritra.www.models.Listing;
import it.ixritra.www.models.ImageManager;
import it.ixritra.www.models.ListingManager;
import it.ixritra.www.models.MyAnalytics;
import it.ixritra.www.models.Post;
import it.ixritra.www.push.Push;
import it.ixritra.www.utils.DBNews;
import it.ixritra.www.utils.DownloadSync;
import it.ixritra.www.utils.NetCheck;
import it.ixritra.www.utils.Utils;

import java.io.File;
import java.io.FileWriter;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The rules that the jobs rest on: URLs, listings, posts, caches, favourites, notifications. */
public class RulesTest extends AppTest {

	@Test
	public void pagedUrlsAreEncodedAndPaged() {
		// getPagedUrl encodes the last path piece and replaces any query with vs=3, start=page*20
		// and rows=20: a space becomes +, è becomes %C3%A8, page 2 gives start=40, and page 1 on a
		// URL that had start=80 gives start=20.
		assertEquals("http://127.0.0.1:8080/mobilejson/news/Estate+VIP.json?vs=3&start=40&rows=20",
				Utils.getPagedUrl("http://127.0.0.1:8080/mobilejson/news/Estate VIP.json", 2));
		assertEquals("http://127.0.0.1:8080/mobilejson/search/Caff%C3%A8.json?vs=3&start=20&rows=20",
				Utils.getPagedUrl("http://127.0.0.1:8080/mobilejson/search/Caffè.json?vs=3&start=80&rows=20", 1));
		// Paging an already paged URL again gives the same string, and a bare name such as
		// "preferiti" is returned unchanged.
		String once = Utils.getPagedUrl("http://127.0.0.1:8080/mobilejson/tag/Roma+Capitale.json", 0);
		assertEquals(once, Utils.getPagedUrl(once, 0));
		assertEquals("preferiti", Utils.getPagedUrl("preferiti", 3));
		assertEquals("http://localhost%3A8080/x.json", Utils.encodeLastPiece("http://localhost:8080/x.json"));
		// "Ciao, Mondo!" loses its punctuation, is lowercased and joined with a hyphen; cleanPage
		// keeps only the path after BASE, with no query.
		assertEquals("ciao-mondo", Utils.getTitledUrl("Ciao, Mondo!"));
		assertEquals("Secondo Paragrafo", Utils.ucFirstAllWords("secondo paragrafo"));
		assertEquals("/news/Sport.json", MyAnalytics.cleanPage(BASE + "/news/Sport.json?vs=3&start=0&rows=20"));
	}

	@Test
	public void voteAlertFiresOnEveryThirtiethLaunchUntilVoted() {
		android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app());
		// The counter is set to 29 before addVoteAlert; the first check then reports true and an
		// immediate second check false, so one launch shows the alert only once.
		prefs.edit().putInt("show_vote", 29).commit();
		Utils.addVoteAlert(app());
		assertTrue(Utils.mustShowVoteAlert(app()));
		assertFalse(Utils.mustShowVoteAlert(app()));
		prefs.edit().putInt("show_vote", 150).commit();
		assertTrue(Utils.mustShowVoteAlert(app()));
		prefs.edit().putInt("show_vote", 180).commit();
		assertFalse(Utils.mustShowVoteAlert(app()));
		// After removeVoteAlert no counter value shows the alert.
		Utils.removeVoteAlert(app());
		assertFalse(Utils.mustShowVoteAlert(app()));
	}

	@Test
	public void categoryBarOrderForSwipes() {
		ListingManager lm = ListingManager.getInstance(app());
		// Ten listings sit in the bar's order; the first has no previous one and the last
		// ("estatevip") no next one.
		assertEquals(10, lm.size());
		assertEquals("spettacolo", lm.getNextMenuListing("sport").stringid);
		assertNull(lm.getNextMenuListing("estatevip"));
		assertEquals("estatevip", lm.getPrevMenuListing("fotogallery").stringid);
		assertNull(lm.getPrevMenuListing("homepage"));
		// The index lookup matches only the paged form of a URL, so the same URL without its query
		// gives -1; the favourites listing has no download URL.
		assertEquals(3, lm.getListingIndex(Utils.getPagedUrl(BASE + "/news/Sport.json", 0)));
		assertEquals(-1, lm.getListingIndex(BASE + "/news/Sport.json"));
		assertNull(lm.getListing("preferiti").download_url);
	}

	@Test
	public void aBadCachedLaterPageIsDroppedSoTheNextReadFetchesItAgain() throws Exception {
		for (String name : new String[] {"homepage", "videogallery", "fotogallery"}) {
			Listing listing = ListingManager.getInstance(app()).getListing(name);
			// Writes truncated JSON as the cached second page (page index 1) of each listing.
			try (FileWriter bad = new FileWriter(CacheListing.getInstance(app()).getCacheFile(Utils.getPagedUrl(listing.download_url, 1)))) {
				bad.write("{\"label\": ");
			}
			// The first read fails to parse and sets isError; the second read succeeds, so the bad
			// file was not read again but fetched anew.
			listing.getPagedListing(app(), 1);
			assertTrue(name, listing.isError);
			listing.getPagedListing(app(), 1);
			assertFalse(name, listing.isError);
		}
	}

	@Test
	public void postParsingTitlesImagesAndVideoPlaceholders() throws Exception {
		Post p = new Post(new JSONObject().put("post_title", "uno due tre quattro").put("type_media", "foto")
				.put("post_image", "http://i.it/img/__SIZE__/a.png").put("post_data", "2026-12-14 10:30:00")
				.put("post_content", "<p>x</p><!-- placeholder_video:http://v.it/clip/abc1234.mp4 -->"));
		assertFalse(p.isError);
		// getTitle(10) cuts at a word boundary and appends "...", giving "uno due..."; -1 means no
		// limit.
		assertEquals("uno due...", p.getTitle(10));
		assertEquals("uno due tre quattro", p.getTitle(-1));
		assertEquals("14/12/2026 10:30", p.getDataFormat("dd/MM/yyyy HH:mm"));
		String size = ImageManager.getImgSize(app(), 1);
		// The __SIZE__ token is replaced by the size for the given kind, and kind 1 also puts
		// "wft/" before it.
		assertEquals("http://i.it/img/wft/" + size + "/a.png", p.getImgSrc(app(), 1));
		assertEquals("http://i.it/img/" + ImageManager.getImgSize(app(), 2) + "/a.png", p.getImgSrc(app(), 2));
		String html = p.getHtmlContent();
		// The video placeholder comment becomes a link to the clip around a cover image whose path
		// holds the clip id's digits in reverse order, 1234 giving 4/3/2/1.
		assertTrue(html.contains("<a href='http://v.it/clip/abc1234.mp4'><img src='http://image.media.example/media/__SIZE__/4/3/2/1/abc1234/cover.png' /></a>"));
		assertFalse(html.contains("placeholder_video"));
		// A post_id that is not a number marks the post as an error instead of throwing.
		assertTrue(new Post(new JSONObject().put("post_id", "not a number")).isError);
	}

	@Test
	public void listingCacheIsStaleAfterFifteenMinutesOnlyWhileOnline() throws Exception {
		CacheListing cache = CacheListing.getInstance(app());
		String url = BASE + "/homepage.json";
		// No file means invalid, a new file is valid, and a file aged 16 minutes is stale.
		assertFalse(cache.isCacheValid(url));
		File f = cache.getCacheFile(url);
		assertTrue(f.createNewFile());
		assertTrue(cache.isCacheValid(url));
		f.setLastModified(System.currentTimeMillis() - 16 * 60 * 1000L);
		assertFalse(cache.isCacheValid(url));
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		// A mobile connection counts as connected until pref_bkg_wifi demands Wi-Fi.
		assertTrue(NetCheck.isConnectedWithType(app()));
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("pref_bkg_wifi", true).commit();
		assertFalse(NetCheck.isConnectedWithType(app()));
		ListingActivityTest.offline();
		// With no connection the stale file counts as valid again, so cached content is still
		// shown offline.
		assertTrue(cache.isCacheValid(url));
	}

	@Test
	public void failedDownloadLeavesNoFileAndTellsItsObserver() throws Exception {
		File target = new File(app().getFilesDir(), "page");
		AtomicInteger heard = new AtomicInteger();
		// DownloadSync downloads in its constructor, so its status is final on return; 4 marks
		// failure.
		DownloadSync ok = new DownloadSync(BASE + "/homepage.json", target.getPath(), (o, arg) -> heard.set(((DownloadSync) o).getStatus()));
		assertNotEquals(4, ok.getStatus());
		assertTrue(Utils.getContentFromFile(target).startsWith("{\"label\": \"Prima pagina\""));
		DownloadSync failed = new DownloadSync(BASE + "/nessuna.json", target.getPath(), (o, arg) -> heard.set(((DownloadSync) o).getStatus()));
		// A failed download reports 4 to its observer, leaves no target file and no .tmp file in
		// the folder.
		assertEquals(4, failed.getStatus());
		assertEquals(4, heard.get());
		assertFalse(target.exists());
		assertEquals(0, new File(app().getFilesDir().getPath()).list((d, n) -> n.endsWith(".tmp")).length);
	}

	@Test
	public void favouritesToggleAndPageByTwenty() throws Exception {
		DBNews db = DBNews.getInstance(app());
		Post first = FavouritesSearchTest.post(1, "Uno");
		// togglePref returns 1 when it adds a post and 0 when it removes it.
		assertEquals(1, db.togglePref(first));
		assertEquals(0, db.togglePref(first));
		for (int id = 1; id <= 25; id++) assertEquals(1, db.togglePref(FavouritesSearchTest.post(id, "P" + id)));
		// 25 favourites give 20 on page 0 and 25 - 20 = 5 on page 1, which starts at P21.
		Cursor page1 = db.getPreferred(1);
		assertEquals(5, page1.getCount());
		page1.moveToFirst();
		assertEquals("P21", new Post(page1).titolo);
		// Shown notifications are recorded by id, and an id with another type prefix does not
		// match.
		assertTrue(db.insertNotification("push7"));
		assertTrue(db.isNotificationDone("push7"));
		assertFalse(db.isNotificationDone("app_update7"));
	}

	@Test
	public void notificationsShowOnlyWhenTheyApply() throws Exception {
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		JSONObject expired = new JSONObject().put("type", "push").put("stringid", "9").put("post_unique", "1")
				.put("datecheck", "20200101").put("tickerText", "t").put("contentTitle", "c").put("contentText", "x");
		Push old = new Push(app(), expired);
		// The notification id is the type followed by stringid: "push" and "9" give "push9".
		assertEquals("push9", old.notificationId);
		// A push whose datecheck has passed is not shown, nor is one without stringid or with an
		// unknown type; the app_update one is shown.
		assertFalse(old.show());
		JSONObject sameVersion = new JSONObject().put("type", "app_update").put("stringid", "3").put("versionCode", 10)
				.put("marketUrl", "market://x").put("tickerText", "t").put("contentTitle", "c").put("contentText", "x");
		assertTrue(new Push(app(), sameVersion).show());
		assertFalse(new Push(app(), new JSONObject().put("type", "push")).show());
		assertFalse(new Push(app(), new JSONObject().put("type", "altro").put("stringid", "1")).show());
		assertEquals(0, shadowOf(nm).size());

		for (String post : new String[] {"4", "5"})
			assertTrue(new Push(app(), new JSONObject().put("type", "push").put("stringid", post).put("post_unique", post)
					.put("datecheck", "20991231").put("tickerText", "t").put("contentTitle", "c").put("contentText", "x")).show());
		// After two pushes the notification at index 0 is the later one, and its intent opens post
		// 5.
		assertEquals(BASE + "/post/5.json", shadowOf(shadowOf(nm).getNotification(0).contentIntent).getSavedIntent().getStringExtra("download_url"));
	}

	@Test
	public void analyticsPrefixesPagesAndDispatchesWhenTheLastScreenStops() {
		MyAnalytics.trackEvent(app(), "Video", "play", "/video/titolo");
		MyAnalytics.trackPageView(app(), BASE + "/news/Sport.json?vs=3&start=0&rows=20");
		// Event labels and page views get an "/android" prefix, and page views lose BASE and the
		// query.
		assertTrue(EasyTracker.getTracker().getHits().contains("event Video play /android/video/titolo 1"));
		assertTrue(EasyTracker.getTracker().getHits().contains("view /android/news/Sport.json"));
		// Stopping the tracker sends the stored hits, which leaves none pending.
		MyAnalytics.stopTracker();
		assertTrue(EasyTracker.getTracker().getHits().isEmpty());
	}
}
