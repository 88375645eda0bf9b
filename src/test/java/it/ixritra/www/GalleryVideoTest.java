/*
 * Checks photo galleries and video playback through the listings that the content server supplies.
 * The gallery test walks from the gallery listing into FotogalleryActivity, through its info
 * toggle, to sharing. The video test shows that a row click depends on whether a video player can
 * be resolved.
 */
package it.ixritra.www;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 9, photo galleries, and job 10, videos. */
public class GalleryVideoTest extends AppTest {

	static View page(FotogalleryActivity a, String title) {
		// Only pages the ViewPager has built are its children, so this returns null until the
		// wanted page exists; waitFor polls on that.
		ViewGroup pager = a.findViewById(R.id.gallery);
		for (int i = 0; i < pager.getChildCount(); i++) {
			View v = pager.getChildAt(i);
			if (title.equals(((TextView) v.findViewById(R.id.titolo)).getText().toString())) return v;
		}
		return null;
	}

	@Test
	public void galleryListingOpensAGalleryWithInfoAndShare() {
		ListingActivity list = ListingActivityTest.open("fotogallery");
		assertEquals("Le foto del maltempo", ListingActivityTest.row(list, 0).titolo);
		ListView rows = list.getListView();
		// Clicking the first row should start FotogalleryActivity, which is checked through its
		// download_url extra.
		rows.performItemClick(rows.getChildAt(0), 0, 0);
		Intent open = started();
		assertEquals(BASE + "/gallery/101.json", open.getStringExtra("download_url"));
		FotogalleryActivity a = start(FotogalleryActivity.class, open);
		waitFor("the pictures", () -> page(a, "Le foto del maltempo 1") != null);
		ViewPager pager = a.findViewById(R.id.gallery);
		assertEquals(6, pager.getAdapter().getCount());
		View first = page(a, "Le foto del maltempo 1");
		// Picture info starts hidden and toggleInfo shows it, with a one-based counter over the
		// six pictures.
		assertEquals(View.INVISIBLE, first.findViewById(R.id.titolo).getVisibility());
		first.findViewById(R.id.toggleInfo).performClick();
		assertEquals(View.VISIBLE, first.findViewById(R.id.titolo).getVisibility());
		assertEquals("Foto 1 di 6", ((TextView) first.findViewById(R.id.descrizione)).getText().toString());

		// On the third picture, index 2, the shared text is expected to be that picture's album
		// link, which ends in 101_2.
		pager.setCurrentItem(2);
		SinglePostTest.installShareTarget();
		RoboMenu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		a.onOptionsItemSelected(menu.findItem(R.id.menu_condividi));
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		assertEquals("http://127.0.0.1:8080/album/101_2.html", started().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void galleryErrorShowsTheDialog() {
		Intent open = new Intent(app(), FotogalleryActivity.class).putExtra("download_url", BASE + "/gallery/999.json");
		FotogalleryActivity a = start(FotogalleryActivity.class, open);
		// Gallery 999 is expected not to load, and the test only waits for the error dialog
		// fragment.
		waitFor("the error dialog", () -> a.getSupportFragmentManager().findFragmentByTag("dialog") != null);
	}

	@Test
	public void videoOpensAPlayerOrSaysThereIsNone() {
		ListingActivity list = ListingActivityTest.open("videogallery");
		ListView rows = list.getListView();
		assertEquals("Roma, il video del traffico", ListingActivityTest.row(list, 0).titolo);
		rows.performItemClick(rows.getChildAt(0), 0, 0);
		// With no player registered, a toast replaces startActivity and nothing is started.
		assertEquals(list.getString(R.string.no_video_player), ShadowToast.getTextOfLatestToast());
		assertNull(started());

		Intent play = new Intent(Intent.ACTION_VIEW);
		play.setDataAndType(Uri.parse("http://127.0.0.1:8080/video/201.mp4"), "video/*");
		ResolveInfo player = new ResolveInfo();
		player.activityInfo = new ActivityInfo();
		player.activityInfo.packageName = "org.example.player";
		player.activityInfo.name = "org.example.player.Play";
		// The ResolveInfo is registered for an intent with the same Uri and type that viewVideo
		// builds, so resolveActivity finds it.
		shadowOf(app().getPackageManager()).addResolveInfoForIntent(play, player);
		rows.performItemClick(rows.getChildAt(0), 0, 0);
		Intent started = started();
		assertEquals(Uri.parse("http://127.0.0.1:8080/video/201.mp4"), started.getData());
	}
}
