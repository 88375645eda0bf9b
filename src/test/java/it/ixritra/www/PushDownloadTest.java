package it.ixritra.www;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

/** Job 14, push notifications, and job 15, the background download. */
public class PushDownloadTest extends AppTest {

	/** Android's part: the broadcast reaches GCMBroadcastReceiver, whose service intent is handled. */
	private static void deliverToService() throws Exception {
		ShadowLooper.idleMainLooper();
		Intent intent = shadowOf(app()).getNextStartedService();
		assertEquals(GCMIntentService.class.getName(), intent.getComponent().getClassName());
		GCMIntentService service = Robolectric.buildService(GCMIntentService.class, intent).create().get();
		Method handle = GCMBaseIntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
		handle.setAccessible(true);
		handle.invoke(service, intent);
	}

	private static ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
	}

	@Test
	public void registrationMessagesAndUnregistration() throws Exception {
		PushService.register(app());
		deliverToService();
		assertTrue(GCMRegistrar.isRegisteredOnServer(app()));
		assertTrue(PushService.isC2dmRegistered(app()));

		PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("pref_push_sound", false).commit();
		app().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app().getPackageName()));
		deliverToService();
		Notification post = notifications().getNotification(0);
		assertEquals("Ultima ora", post.tickerText.toString());
		assertEquals(0, post.defaults & Notification.DEFAULT_SOUND);
		assertEquals(Notification.DEFAULT_VIBRATE, post.defaults & Notification.DEFAULT_VIBRATE);
		assertEquals("Aggiornamento", notifications().getNotification(1).tickerText.toString());

		((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		CachePush.getInstance(app()).getCacheFile(app().getString(R.string.notificationUrl)).setLastModified(0);
		app().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app().getPackageName()));
		deliverToService();
		assertEquals(0, notifications().size());

		SettingsActivity push = start(SettingsActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("preferences://push")));
		CheckBoxPreference status = (CheckBoxPreference) SettingsTest.pref(push, "push_status");
		SettingsTest.change(status, false);
		deliverToService();
		assertEquals("", GCMRegistrar.getRegistrationId(app()));
		assertFalse(GCMRegistrar.isRegisteredOnServer(app()));
		SettingsTest.change(status, true);
		deliverToService();
		assertTrue(GCMRegistrar.isRegisteredOnServer(app()));
	}

	private static ServiceController<DownloadService> download() {
		ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class).create().startCommand(0, 1);
		waitFor("the download", () -> shadowOf(service.get()).isStoppedBySelf());
		return service;
	}

	@Test
	public void backgroundDownloadFillsTheCacheByOfflineLevel() {
		File stale = new File(CachePost.getInstance(app()).getSavePath(), "stale");
		assertTrue(stale.getParentFile().exists() || stale.getParentFile().mkdirs());
		assertTrue(stale.getParentFile().list().length == 0);
		try {
			stale.createNewFile();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		download();
		assertFalse(stale.exists());
		String sport = ListingManager.getInstance(app()).getListing("sport").download_url;
		assertTrue(CacheListing.getInstance(app()).getCacheFile(sport).exists());
		assertTrue(CachePost.getInstance(app()).getCacheFile(BASE + "/post/2.json").exists());
		assertEquals(0, CacheImage.getInstance(app()).getSavePath().list().length);

		PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("pref_offline_key", "2")
				.putLong("last_download", 0).commit();
		download();
		assertTrue(CacheImage.getInstance(app()).getSavePath().list().length > 40);
	}
}
