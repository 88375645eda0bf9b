/*
 * Tests of the launch path. SplashScreenActivity is started, real time passes for its preloading,
 * and the main looper is advanced to fire its delayed hand-off to ListingActivity. The tests then
 * check the home and widget category listings, the rate prompt counter, and the one-time notice
 * about enabling search.
 */
package it.ixritra.www;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceManager;

import com.google.analytics.tracking.android.EasyTracker;

import it.ixritra.www.models.ListingManager;
import it.ixritra.www.utils.DBNews;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Job 1, the launch; job 17, its dialogs; job 18, analytics and ads through their stand-ins. */
public class LaunchTest extends AppTest {

	static Intent launchAndWait(Intent launch) {
		start(SplashScreenActivity.class, launch);
		// settle(200) also moves the looper 200 ms, and no activity may have started by then.
		settle(200);
		assertNull(started());
		// Another 2000 ms of looper time must bring the hand-off, so it falls between 200 and 2200
		// ms after launch.
		ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
		Intent next = started();
		assertEquals(ListingActivity.class.getName(), next.getComponent().getClassName());
		return next;
	}

	@Test
	public void launchPreloadsAndOpensTheHomeListingAfterTwoSeconds() {
		Intent next = launchAndWait(new Intent(Intent.ACTION_MAIN));
		ListingActivity home = start(ListingActivity.class, next);
		ListingActivityTest.waitLoaded(home);
		assertEquals("Prima pagina", ListingActivityTest.label(home));
		// Waits for the homepage cache file, which the launch's preload writes on another thread.
		waitFor("the pre-download", () -> ListingManager.getInstance(app()).getListing("homepage").getCacheFile(app()).exists());
		assertTrue(EasyTracker.getTracker().getHits().contains("view /android/splashscreen"));
	}

	@Test
	public void widgetLogoOpensItsCategory() {
		String sport = ListingManager.getInstance(app()).getListing("sport").download_url;
		// redir_categ carries the sport listing's url, and the launch is expected to open that
		// category.
		Intent next = launchAndWait(new Intent(app(), SplashScreenActivity.class).putExtra("redir_categ", sport));
		ListingActivity a = start(ListingActivity.class, next);
		ListingActivityTest.waitLoaded(a);
		assertEquals("Sport", ListingActivityTest.label(a));
		// The ad view is expected to be hidden in this run.
		assertEquals(android.view.View.GONE, a.findViewById(R.id.adview).getVisibility());
	}

	@Test
	public void rateAlertOnTheThirtiethLaunch() {
		// With the counter starting at 28, the first launch shows no prompt and the second shows
		// it, the thirtieth launch by the test's count.
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putInt("show_vote", 28).commit();
		start(ListingActivity.class, launchAndWait(new Intent(Intent.ACTION_MAIN)));
		assertNull(ShadowDialog.getLatestDialog());
		ListingActivity a = start(ListingActivity.class, launchAndWait(new Intent(Intent.ACTION_MAIN)));
		AlertDialog vote = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(a.getString(R.string.alert_vote_msg), shadowOf(vote).getMessage().toString());
		vote.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(Intent.ACTION_VIEW, started().getAction());
		// Accepting opens an ACTION_VIEW intent and stores -1 in show_vote.
		assertEquals(-1, PreferenceManager.getDefaultSharedPreferences(app()).getInt("show_vote", 0));
	}

	@Test
	public void searchNoticeOnceWhenTheDeviceCanSearch() {
		ResolveInfo settings = new ResolveInfo();
		settings.activityInfo = new ActivityInfo();
		settings.activityInfo.packageName = "com.android.settings";
		settings.activityInfo.name = "SearchSettings";
		// Registering an activity for the search settings action makes the device appear able to
		// search.
		shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent("android.search.action.SEARCH_SETTINGS"), settings);
		ListingActivity a = start(ListingActivity.class, listingIntent("homepage"));
		AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(String.format(a.getString(R.string.pref_enable_search_title), a.getString(R.string.app_name)),
				shadowOf(notice).getTitle().toString());
		// The notice is recorded as done as soon as it is shown, before any button is pressed.
		assertTrue(DBNews.getInstance(app()).isNotificationDone("enablesearch"));
		notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("android.search.action.SEARCH_SETTINGS", started().getAction());
	}
}
