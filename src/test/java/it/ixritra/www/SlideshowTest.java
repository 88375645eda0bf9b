/*
 * Checks the post slideshow from outside. A homepage row click gives an intent carrying the row's
 * position, and that intent builds SlideshowPostActivity, whose next and previous buttons move its
 * ViewPager. Stepping past a listing page's edge finishes the activity and asks for a new one at
 * the neighbouring position. A listing that fails to load shows a dialog whose positive button
 * asks again for the same position.
 */
package it.ixritra.www;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import it.ixritra.www.models.ListingManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Job 5, the slideshow of posts, with its load error (job 3). */
public class SlideshowTest extends AppTest {

	/**
	 * Reads only the pages the ViewPager holds as children at this moment, not every post of its
	 * adapter, so a title appears here only once its page is built; hence each title check polls
	 * with waitFor.
	 */
	static List<String> titles(SlideshowPostActivity a) {
		List<String> out = new ArrayList<String>();
		ViewGroup pager = a.findViewById(R.id.viewPager);
		for (int i = 0; i < pager.getChildCount(); i++)
			out.add(((TextView) pager.getChildAt(i).findViewById(R.id.post_title)).getText().toString());
		return out;
	}

	@Test
	public void rowOpensTheSlideshowThatMovesAcrossPosts() {
		ListingActivity home = ListingActivityTest.open("homepage");
		ListView list = home.getListView();
		// Position 2 is the third row, so the slideshow should open on pager item 2, the page
		// titled as post 3.
		list.performItemClick(list.getChildAt(0), 2, 2);
		Intent open = started();
		assertEquals(2, open.getIntExtra("position", -1));
		SlideshowPostActivity a = start(SlideshowPostActivity.class, open);
		waitFor("post 3", () -> titles(a).contains("Torino, furto: le novità"));
		ViewPager pager = a.findViewById(R.id.viewPager);
		assertEquals(2, pager.getCurrentItem());
		// Next moves item 2 to 3, and the pager then also builds item 4, post 5, which the
		// following wait looks for.
		a.findViewById(R.id.btn_next).performClick();
		assertEquals(3, pager.getCurrentItem());
		waitFor("post 5", () -> titles(a).contains("Genova, sciopero: il punto"));
		a.findViewById(R.id.btn_prev).performClick();
		assertEquals(2, pager.getCurrentItem());
	}

	@Test
	public void lastRowCrossesIntoTheNextPage() {
		String home = ListingManager.getInstance(app()).getListing("homepage").download_url;
		Intent open = new Intent(app(), SlideshowPostActivity.class).putExtra("download_url", home).putExtra("position", 19);
		SlideshowPostActivity a = start(SlideshowPostActivity.class, open);
		waitFor("row 19", () -> a.findViewById(R.id.loading_screen).getVisibility() == View.GONE);
		ViewPager pager = a.findViewById(R.id.viewPager);
		// One item more than the 20 rows, 0 to 19, that this page holds.
		assertEquals(21, pager.getAdapter().getCount());
		// From the last row, Next does not move this pager: it finishes the activity and starts
		// another for row 20.
		a.findViewById(R.id.btn_next).performClick();
		Intent next = started();
		assertEquals(20, next.getIntExtra("position", -1));
		assertTrue(a.isFinishing());
		SlideshowPostActivity page2 = start(SlideshowPostActivity.class, next);
		waitFor("row 20", () -> page2.findViewById(R.id.loading_screen).getVisibility() == View.GONE);
		ViewPager pager2 = page2.findViewById(R.id.viewPager);
		// Row 20 opens at item 1, not 0, of the new activity's pager.
		assertEquals(1, pager2.getCurrentItem());
		waitFor("post 21", () -> titles(page2).contains("Genova, riforma: aggiornamenti"));
		// Prev from the first row of this page crosses back by a new intent for row 19.
		page2.findViewById(R.id.btn_prev).performClick();
		assertEquals(19, started().getIntExtra("position", -1));
	}

	@Test
	public void listingErrorShowsTheDialogThatReloadsTheSamePosition() {
		// The listing URL is one the test expects to fail, and position 25 only has to come back
		// unchanged in the reload intent.
		Intent open = new Intent(app(), SlideshowPostActivity.class).putExtra("download_url", BASE + "/nessuna.json").putExtra("position", 25);
		SlideshowPostActivity a = start(SlideshowPostActivity.class, open);
		waitFor("the error dialog", () -> a.getSupportFragmentManager().findFragmentByTag("dialog") != null);
		DialogFragment error = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("dialog");
		((AlertDialog) error.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle(50);
		assertEquals(25, started().getIntExtra("position", -1));
		assertTrue(a.isFinishing());
	}
}
