/*
 * Static helpers that build intents and start activities. Every listing helper passes through one
 * private goListing, which either switches a ListingActivity in place or starts a new one. Single
 * post, gallery and slideshow screens receive the url, plus a position where one is given, as
 * extras. Sharing and video playback hand off to other apps through implicit intents.
 */
package it.ixritra.www.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import it.ixritra.www.FotogalleryActivity;
import it.ixritra.www.ListingActivity;
import it.ixritra.www.R;
import it.ixritra.www.SettingsActivity;
import it.ixritra.www.SinglePostActivity;
import it.ixritra.www.SlideshowPostActivity;
import it.ixritra.www.models.Listing;

/**
 * Passaggi fra le activity. Un listing e' indicato dall'url della pagina 0 o dallo stringid di
 * ListingManager ("homepage", "fotogallery", "videogallery", "piuletti", "preferiti").
 */
public class Navigation {

	public static void goListing(Activity activity, String download_url) {
		// Plain listings use the category type.
		goListing(activity, download_url, Listing.LIST_CATEGORY);
	}

	/**
	 * A ListingActivity on screen switches in place, so its Back counter restarts; any other
	 * activity opens a ListingActivity. listingType (photos, videos, else posts) is read only
	 * for listings that ListingManager doesn't know.
	 */
	private static void goListing(Activity activity, String download_url, int listingType) {
		if (activity instanceof ListingActivity) {
			// The extra is written into the current intent before setListing runs, so the
			// activity's intent carries the new type while it switches.
			activity.getIntent().putExtra("listingType", listingType);
			((ListingActivity) activity).setListing(download_url);
		} else {
			Intent intent = new Intent(activity, ListingActivity.class);
			// A new activity always gets the url as Utils.getPagedUrl returns it for page 0.
			intent.putExtra("download_url", Utils.getPagedUrl(download_url, 0));
			intent.putExtra("listingType", listingType);
			// CLEAR_TOP brings back a ListingActivity already in the task and closes whatever sits
			// above it, instead of stacking another one.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			activity.startActivity(intent);
		}
	}

	public static void goListingHome(Activity activity) {
		goListing(activity, "homepage");
	}

	public static void goListingFoto(Activity activity) {
		goListing(activity, "fotogallery");
	}

	public static void goListingFoto(Activity activity, String download_url) {
		goListing(activity, download_url, Listing.LIST_FOTOGALLERY);
	}

	public static void goListingVideo(Activity activity) {
		goListing(activity, "videogallery");
	}

	public static void goListingVideo(Activity activity, String download_url) {
		goListing(activity, download_url, Listing.LIST_VIDEO);
	}

	public static void goListingLetti(Activity activity) {
		goListing(activity, "piuletti");
	}

	public static void goListingPreferiti(Activity activity) {
		goListing(activity, "preferiti");
	}

	public static void goSettings(Activity activity) {
		activity.startActivity(new Intent(activity, SettingsActivity.class));
	}

	public static void goSingleGallery(Activity activity, String download_url, int position) {
		Intent intent = new Intent(activity, FotogalleryActivity.class);
		intent.putExtra("download_url", download_url);
		intent.putExtra("position", position);
		activity.startActivity(intent);
	}

	public static void goSinglePost(Activity activity, String download_url) {
		Intent intent = new Intent(activity, SinglePostActivity.class);
		intent.putExtra("download_url", download_url);
		activity.startActivity(intent);
	}

	/**
	 * position is the row in the listing (download_url or its stringid); a slideshow that moves to
	 * another page of 20 is replaced by the new one.
	 */
	public static void goSlideshowPosts(Activity activity, String download_url, int position) {
		Intent intent = new Intent(activity, SlideshowPostActivity.class);
		intent.putExtra("download_url", download_url);
		intent.putExtra("position", position);
		activity.startActivity(intent);
		// Finishing after starting the new slideshow leaves a single slideshow on the back stack
		// rather than one per page change.
		if (activity instanceof SlideshowPostActivity)
			activity.finish();
	}

	public static void segnalaAmico(Activity activity) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.segnala_email_title));
		intent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.segnala_email_body));
		// The chooser asks for an app every time instead of using a remembered default.
		activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.segnala_chooser_title)));
	}

	public static void viewVideo(Activity activity, String video_link) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.parse(video_link), "video/*");
		if (intent.resolveActivity(activity.getPackageManager()) != null)
			activity.startActivity(intent);
		else
			Toast.makeText(activity.getApplicationContext(), R.string.no_video_player, Toast.LENGTH_LONG).show();
	}
}
