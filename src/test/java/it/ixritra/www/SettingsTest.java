/*
 * Drives the settings screens by calling their preference listeners directly and checking
 * summaries, toasts, alarms, cache files and PostView's text size. The main screen covers the text
 * size, the tell-a-friend chooser, moving the cache between internal storage and SD and deleting
 * it; the background-data screen covers the update frequency and the offline level. The SD moves
 * run in the background, so they are checked by waiting for a toast or for files to appear.
 */
package it.ixritra.www;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;

import it.ixritra.www.cache.CacheContent;
import it.ixritra.www.cache.CachePost;
import it.ixritra.www.utils.PostView;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/** Job 12, the settings screens. */
public class SettingsTest extends AppTest {

	@SuppressWarnings("deprecation")
	static Preference pref(SettingsActivity a, String key) {
		return a.findPreference(key);
	}

	/**
	 * Calls only the change listener with the new value, without going through the preference's
	 * own UI; PushDownloadTest reuses this and pref.
	 */
	static void change(Preference p, Object value) {
		p.getOnPreferenceChangeListener().onPreferenceChange(p, value);
	}

	/**
	 * Blocks until the latest toast shows exactly this text.
	 */
	private static void waitToast(String text) {
		waitFor(text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void mainScreenTextSizeFriendAndCache() throws Exception {
		SettingsActivity a = start(SettingsActivity.class, new Intent(app(), SettingsActivity.class));
		ListPreference text = (ListPreference) pref(a, "pref_text_key");
		assertEquals("Dimensione attuale: Normale", text.getSummary().toString());
		assertEquals("0", text.getValue());
		// Value "6" shows as "Grande" and sets PostView's text size delta to 6.
		change(text, "6");
		assertEquals("Dimensione attuale: Grande", text.getSummary().toString());
		assertEquals(6, PostView.textSizeDelta);
		assertEquals(a.getString(R.string.push_status_enabled), pref(a, "screen_push").getSummary().toString());

		// The tell-a-friend entry starts a chooser that wraps a mail intent carrying the fixed
		// body text.
		pref(a, "segnala_amico").getOnPreferenceClickListener().onPreferenceClick(pref(a, "segnala_amico"));
		Intent chooser = started();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(a.getString(R.string.segnala_email_body), mail.getStringExtra(Intent.EXTRA_TEXT));

		File cached = CachePost.getInstance(app()).getCacheFile(BASE + "/post/1.json");
		cached.createNewFile();
		// With SD mounted but no storage stats registered, the switch fails with the no-space
		// toast, stays unchecked and leaves the cached post in place.
		CheckBoxPreference sd = (CheckBoxPreference) pref(a, "pref_bkg_sd");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		change(sd, true);
		waitToast(a.getString(R.string.no_space_left));
		assertFalse(sd.isChecked());
		assertTrue(cached.exists());

		File sdDir = new File(Environment.getExternalStorageDirectory(), CacheContent.DIR_SD);
		// With 50000 free blocks registered for the SD folder, the switch succeeds and the cached
		// post moves under that folder.
		ShadowStatFs.registerStats(sdDir, 100000, 50000, 50000);
		change(sd, true);
		waitToast(a.getString(R.string.switched_cache));
		assertTrue(sd.isChecked());
		assertFalse(cached.exists());
		File moved = CachePost.getInstance(app()).getCacheFile(BASE + "/post/1.json");
		assertTrue(moved.exists());
		assertTrue(moved.getPath().startsWith(sdDir.getPath()));

		// Moving back needs free space registered for internal storage too; the move is awaited
		// until the file exists only there.
		ShadowStatFs.registerStats(app().getFilesDir(), 100000, 50000, 50000);
		change(sd, false);
		waitFor("the cache back in internal storage", () -> cached.exists() && !moved.exists());

		// Deleting the cache removes the cached post and confirms with a toast.
		pref(a, "reset_cache").getOnPreferenceClickListener().onPreferenceClick(pref(a, "reset_cache"));
		waitToast(a.getString(R.string.deleted_cache));
		assertFalse(cached.exists());
	}

	@Test
	public void backgroundDataScreenReschedulesAndSetsTheOfflineLevel() {
		SettingsActivity a = start(SettingsActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("preferences://bkgdata")));
		ListPreference freq = (ListPreference) pref(a, "update_freq_key");
		// The default frequency shows as 4 hours, and "60" becomes "1 ora".
		assertEquals("Aggiorna ogni: 4 ore", freq.getSummary().toString());
		change(freq, "60");
		assertEquals("Aggiorna ogni: 1 ora", freq.getSummary().toString());
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
		// Not registered with GCM: the schedule is capped at 15 minutes.
		assertEquals(15 * 60 * 1000L, alarms.getNextScheduledAlarm().interval);

		ListPreference offline = (ListPreference) pref(a, "pref_offline_key");
		assertEquals("Scarica: solo testi", offline.getSummary().toString());
		// Level "2" means texts and images and also shows a toast telling the user about it.
		change(offline, "2");
		assertEquals("Scarica: testi e immagini", offline.getSummary().toString());
		assertEquals(a.getString(R.string.offline_notify_user), ShadowToast.getTextOfLatestToast());
	}
}
