/*
 * Common base of the Robolectric tests. It makes sure the content server answers before a class
 * runs, resets static fields before every test, and provides helpers to start activities and wait
 * for background work. settle and waitFor mix real sleeps with main-looper time, because downloads
 * run on real threads while the looper runs under Robolectric's control. started() reads the
 * intents the app fired without running them.
 */
package it.ixritra.www;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.google.analytics.tracking.android.EasyTracker;

import it.ixritra.www.cache.CacheContent;
import it.ixritra.www.cache.CacheImage;
import it.ixritra.www.cache.CacheListing;
import it.ixritra.www.cache.CachePost;
import it.ixritra.www.cache.CachePush;
import it.ixritra.www.cache.CacheSuggestions;
import it.ixritra.www.models.ImageManager;
import it.ixritra.www.models.ListingManager;
import it.ixritra.www.models.MyAdv;
import it.ixritra.www.models.MyAnalytics;
import it.ixritra.www.models.MyWidgetProvider;
import it.ixritra.www.models.SearchProvider;
import it.ixritra.www.push.PushManager;
import it.ixritra.www.utils.DBNews;
import it.ixritra.www.utils.DownloadService;
import it.ixritra.www.utils.DownloadSync;
import it.ixritra.www.utils.PostView;
import it.ixritra.www.utils.ScreenReceiver;
import it.ixritra.www.utils.Utils;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Base of the tests: the content server stand-in is up, and the app's static state is that of a
 * new process (Robolectric keeps classes loaded between tests).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	/**
	 * Prefix that the tests compare download_url extras against.
	 */
	static final String BASE = "http://127.0.0.1:8080/mobilejson";

	@BeforeClass
	public static void server() throws Exception {
		// Runs once per test class. A server that already answers is reused across classes in the
		// same JVM.
		ContentServer.ensureStarted();
	}

	@Before
	public void newProcess() throws Exception {
		// Singletons are cleared so that each getInstance builds a new one. Private fields are
		// reached by reflection through set.
		for (Class<?> c : new Class<?>[] {CacheImage.class, CacheListing.class, CachePost.class, CachePush.class,
				CacheSuggestions.class, ImageManager.class, EasyTracker.class})
			set(c, "instance", null);
		set(CacheContent.class, "saveLocation", null);
		CacheContent.sdEnabled = false;
		set(ListingManager.class, "myInstance", null);
		set(DBNews.class, "dbInstance", null);
		set(DBNews.class, "mDb", null);
		ImageManager.cacheDir = null;
		set(MyAnalytics.class, "tracker", null);
		set(MyAnalytics.class, "activityCount", 0);
		set(MyAdv.class, "counterInterstitial", -1);
		set(MyWidgetProvider.class, "mReceiver", null);
		set(SearchProvider.class, "lista", null);
		set(FotogalleryActivity.class, "mustTrackView", true);
		// Public static fields are assigned directly; the reflection in set is needed only for
		// private ones.
		Utils.needReload = true;
		Utils.lastListing = null;
		Utils.showInfoMsgListing = true;
		PostView.textSizeDelta = -1;
		ScreenReceiver.isScreenOn = true;
		PushManager.hasNewContent = false;
		DownloadSync.cacheDir = null;
		DownloadService.running = false;
		SearchActivity.showSuggestDescriptionType = 1;
	}

	private static void set(Class<?> c, String name, Object value) throws Exception {
		// getDeclaredField finds only fields declared on c itself, and the null target means the
		// field must be static.
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Lets the app's threads work and the main looper run for about ms of app time. */
	static void settle(long ms) {
		// Each round sleeps 20 ms of real time so background threads can work, then advances the
		// main looper by 20 ms. settle(200) runs ten rounds.
		for (long t = 0; t < ms; t += 20) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
		}
	}

	/** Runs the app until cond holds, failing after 20 s. */
	static void waitFor(String what, BooleanSupplier cond) {
		// The condition is rechecked about every 40 ms. The final assert gives a readable message
		// when time runs out.
		long end = System.currentTimeMillis() + 20000;
		while (!cond.getAsBoolean() && System.currentTimeMillis() < end) settle(40);
		assertTrue("timed out waiting for " + what, cond.getAsBoolean());
	}

	static <T extends Activity> T start(Class<T> kind, Intent intent) {
		// setup() takes the activity through create, start and resume, so its views exist when the
		// test reads them.
		return Robolectric.buildActivity(kind, intent).setup().get();
	}

	/** The next activity that the app started, or null. */
	static Intent started() {
		// Each call removes the intent it returns, so consecutive calls give successive started
		// activities.
		return shadowOf(app()).getNextStartedActivity();
	}

	static Intent listingIntent(String downloadUrl) {
		return new Intent(app(), ListingActivity.class).putExtra("download_url", downloadUrl);
	}
}
