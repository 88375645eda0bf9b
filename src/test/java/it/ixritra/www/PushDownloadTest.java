/*
 * Covers push registration, the delivery of push messages as notifications, showing each message
 * only once, turning push off and on, and the background download service. handOver replays the
 * platform's delivery: every service intent queued by a broadcast is built into a GCMIntentService
 * and handled synchronously, so the assertions after it see the finished result. download() runs
 * DownloadService until it stops itself, and the download test checks which caches are filled at
 * each offline level.
 */
package it.ixritra.www;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

import it.ixritra.www.cache.CacheImage;
import it.ixritra.www.cache.CacheListing;
import it.ixritra.www.cache.CachePost;
import it.ixritra.www.cache.CachePush;
import it.ixritra.www.models.ListingManager;
import it.ixritra.www.push.PushService;
import it.ixritra.www.utils.DownloadService;

import java.io.File;
import java.lang.reflect.Method;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

/** Job 14, push notifications, and job 15, the background download. */
public class PushDownloadTest extends AppTest {

	/** Android's part: each broadcast reaches GCMBroadcastReceiver, whose service intents are handled. */
	private static void handOver() throws Exception {
		// Idling the main looper first lets pending broadcasts reach the receiver and queue their
		// service starts before the loop drains them.
		ShadowLooper.idleMainLooper();
		// Drains until no started service is left, so an intent whose handling starts another
		// service is also handled within the same call.
		for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null;) {
			assertEquals(GCMIntentService.class.getName(), intent.getComponent().getClassName());
			GCMIntentService service = Robolectric.buildService(GCMIntentService.class, intent).create().get();
			// onHandleIntent is protected in GCMBaseIntentService, so it is reached by reflection
			// and run on the test thread.
			Method handle = GCMBaseIntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
			handle.setAccessible(true);
			handle.invoke(service, intent);
		}
	}

	private static ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
	}

	@Test
	public void launchRegistersThenMessagesShowOnceAndPushTurnsOffAndOn() throws Exception {
		ListingActivityTest.waitLoaded(start(ListingActivity.class, LaunchTest.launchAndWait(new Intent(Intent.ACTION_MAIN))));
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
		// A scheduled alarm marks the launch as having set up the pre-download; only after that is
		// registration handed over and checked.
		waitFor("the pre-download", () -> alarms.peekNextScheduledAlarm() != null);
		handOver();
		assertTrue(GCMRegistrar.isRegisteredOnServer(app()));
		assertTrue(PushService.isC2dmRegistered(app()));
		SettingsActivity bkg = start(SettingsActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("preferences://bkgdata")));
		SettingsTest.change(SettingsTest.pref(bkg, "update_freq_key"), "30");
		// Once registered, the chosen 30 minutes is kept as 30 * 60 * 1000 = 1,800,000 ms, unlike
		// the 15-minute cap SettingsTest sees without registration.
		assertEquals(30 * 60 * 1000L, alarms.getNextScheduledAlarm().interval);

		// With the sound preference off, a post notification keeps vibration but drops
		// DEFAULT_SOUND; one broadcast yields two notifications, a post and an update.
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("pref_push_sound", false).commit();
		app().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app().getPackageName()));
		handOver();
		assertEquals(2, notifications().size());
		Notification post = notifications().getNotification(0);
		assertEquals("Ultima ora", post.tickerText.toString());
		assertEquals(0, post.defaults & Notification.DEFAULT_SOUND);
		assertEquals(Notification.DEFAULT_VIBRATE, post.defaults & Notification.DEFAULT_VIBRATE);
		assertEquals("Aggiornamento", notifications().getNotification(1).tickerText.toString());

		((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		// Setting the cached push file's time to 0 forces the same messages to be fetched again;
		// they still produce no notification, so each message is shown only once.
		CachePush.getInstance(app()).getCacheFile(app().getString(R.string.notificationUrl)).setLastModified(0);
		app().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app().getPackageName()));
		handOver();
		assertEquals(0, notifications().size());

		SettingsActivity push = start(SettingsActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("preferences://push")));
		CheckBoxPreference status = (CheckBoxPreference) SettingsTest.pref(push, "push_status");
		// Turning push off clears the registration id and unregisters on the server; turning it
		// back on registers again.
		SettingsTest.change(status, false);
		handOver();
		assertEquals("", GCMRegistrar.getRegistrationId(app()));
		// The server stand-in answers an unregistration with 200 only for an id it holds.
		assertFalse(GCMRegistrar.isRegisteredOnServer(app()));
		SettingsTest.change(status, true);
		handOver();
		assertTrue(GCMRegistrar.isRegisteredOnServer(app()));
	}

	private static ServiceController<DownloadService> download() {
		// Starts the service with flags 0 and start id 1, then waits for it to call stopSelf,
		// which marks the end of the run.
		ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class).create().startCommand(0, 1);
		waitFor("the download", () -> shadowOf(service.get()).isStoppedBySelf());
		return service;
	}

	@Test
	public void backgroundDownloadFillsTheCacheByOfflineLevel() {
		// Puts a stray file into the post cache folder, which must start empty, to prove the
		// download run removes files it does not produce.
		File stale = new File(CachePost.getInstance(app()).getSavePath(), "stale");
		assertTrue(stale.getParentFile().exists() || stale.getParentFile().mkdirs());
		assertTrue(stale.getParentFile().list().length == 0);
		try {
			stale.createNewFile();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		// At the default offline level the run stores listings and posts but no images.
		download();
		assertFalse(stale.exists());
		String sport = ListingManager.getInstance(app()).getListing("sport").download_url;
		assertTrue(CacheListing.getInstance(app()).getCacheFile(sport).exists());
		assertTrue(CachePost.getInstance(app()).getCacheFile(BASE + "/post/2.json").exists());
		assertEquals(0, CacheImage.getInstance(app()).getSavePath().list().length);

		// Level "2" with last_download reset to 0 makes the next run also store images, more than
		// 40 of them.
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("pref_offline_key", "2")
				.putLong("last_download", 0).commit();
		download();
		assertTrue(CacheImage.getInstance(app()).getSavePath().list().length > 40);
	}
}
