/*
 * Lists the activities that accept ACTION_SEND with text/plain. For a chosen row it sends a post's
 * share text, or a picture's link, straight to that activity. Rows are fixed once the adapter is
 * built, so a respondToClick position must be a row index from this adapter.
 */
package it.ixritra.www.utils;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import it.ixritra.www.R;
import it.ixritra.www.models.FotoSingola;
import it.ixritra.www.models.Fotogallery;
import it.ixritra.www.models.Post;

import java.util.List;

/**
 * The apps that take shared text, with their icon and label; a click shares to the one chosen.
 */
public class ShareAdapter extends BaseAdapter {

	private final Activity activity;
	private final PackageManager pm;
	private final List<ResolveInfo> apps;

	public ShareAdapter(Activity activity) {
		this.activity = activity;
		this.pm = activity.getPackageManager();
		// Queried once, so an app installed later shows up only in a new adapter.
		this.apps = pm.queryIntentActivities(shareIntent(), 0);
	}

	private static Intent shareIntent() {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		return intent;
	}

	@Override
	public int getCount() {
		return apps.size();
	}

	@Override
	public Object getItem(int position) {
		return apps.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, the same index that respondToClick expects.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is refilled in place; only a missing row is inflated.
		View row = convertView != null ? convertView : activity.getLayoutInflater().inflate(R.layout.chooser_row, parent, false);
		ResolveInfo app = apps.get(position);
		((ImageView) row.findViewById(R.id.img)).setImageDrawable(app.loadIcon(pm));
		((TextView) row.findViewById(R.id.titolo)).setText(app.loadLabel(pm));
		return row;
	}

	private void share(int position, String text) {
		ResolveInfo app = apps.get(position);
		Intent intent = shareIntent();
		intent.putExtra(Intent.EXTRA_TEXT, text);
		// setClassName targets the chosen activity directly, so no system chooser appears.
		intent.setClassName(app.activityInfo.packageName, app.activityInfo.name);
		activity.startActivity(intent);
	}

	public void respondToClick(int position, Post post) {
		share(position, post.getShareText());
	}

	public void respondToClick(int position, Fotogallery gallery, int indexFoto) {
		FotoSingola foto = gallery.pictures.get(indexFoto);
		// indexFoto selects the picture, and the link is built from the gallery's albumUrl and the
		// picture's own position field.
		share(position, foto.getFotoLink(gallery.albumUrl, foto.position));
	}
}
