/*
 * Adds one loading row after the wrapped adapter's rows and fetches more when that row is drawn.
 * getView on the pending position creates the pending view and starts an AppendTask. The task's
 * result then updates the wrapped data on the UI thread and decides whether the extra row stays.
 */
package it.ixritra.www.utils;

import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

/**
 * Wraps a ListAdapter. While more rows may come, the last row is getPendingView(parent): showing
 * it runs cacheInBackground() off the UI thread, then appendCachedData() on it. Once
 * cacheInBackground() returns false the pending row goes.
 */
public abstract class EndlessAdapter extends BaseAdapter {

	private final ListAdapter wrapped;
	private View pendingView = null;
	private boolean keepOnAppending = true;

	public EndlessAdapter(ListAdapter wrapped) {
		this.wrapped = wrapped;
	}

	protected abstract View getPendingView(ViewGroup parent);

	protected abstract boolean cacheInBackground();

	protected abstract void appendCachedData();

	public ListAdapter getWrappedAdapter() {
		return wrapped;
	}

	@Override
	public int getCount() {
		// With 20 wrapped rows this gives 21 while more may come, and position 20 is the pending
		// row. Once appending stops it gives 20.
		return wrapped.getCount() + (keepOnAppending ? 1 : 0);
	}

	private boolean isPending(int position) {
		return position >= wrapped.getCount();
	}

	@Override
	public Object getItem(int position) {
		return isPending(position) ? null : wrapped.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		return isPending(position) ? -1 : wrapped.getItemId(position);
	}

	@Override
	public int getViewTypeCount() {
		return wrapped.getViewTypeCount();
	}

	@Override
	public int getItemViewType(int position) {
		// IGNORE_ITEM_VIEW_TYPE keeps the pending view out of ListView recycling, so it never
		// comes back as another row's convertView.
		return isPending(position) ? IGNORE_ITEM_VIEW_TYPE : wrapped.getItemViewType(position);
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	/**
	 * The pending row is not enabled, so it never reaches an item click.
	 */
	@Override
	public boolean isEnabled(int position) {
		return !isPending(position) && wrapped.isEnabled(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (!isPending(position))
			return wrapped.getView(position, convertView, parent);
		// pendingView doubles as a guard. While it is set, redraws of the pending row reuse it and
		// start no second AppendTask.
		if (pendingView == null) {
			pendingView = getPendingView(parent);
			new AppendTask().execute();
		}
		return pendingView;
	}

	private class AppendTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			return cacheInBackground();
		}

		@Override
		protected void onPostExecute(Boolean hasMore) {
			// Data is appended before notifyDataSetChanged. pendingView is cleared so the next
			// pending row starts a new task.
			appendCachedData();
			keepOnAppending = hasMore;
			pendingView = null;
			notifyDataSetChanged();
		}
	}
}
