/*
 * Stand-in for the Google Analytics tracking library (not served by any registry). It keeps the
 * hits of its tracker and logs them on dispatch.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class EasyTracker {

	private static EasyTracker instance;
	private static final Tracker tracker = new Tracker();

	public static EasyTracker getInstance() {
		if (instance == null)
			instance = new EasyTracker();
		return instance;
	}

	public static Tracker getTracker() {
		return tracker;
	}

	/**
	 * The context is ignored; the library loads its settings through it.
	 */
	public void setContext(Context context) {
	}

	public void activityStart(Activity activity) {
		tracker.trackView(activity.getClass().getSimpleName());
	}

	public void activityStop(Activity activity) {
	}

	/**
	 * Logs the hits kept so far and forgets them.
	 */
	public void dispatch() {
		for (String hit : tracker.hits)
			Log.i("EasyTracker", hit);
		tracker.hits.clear();
	}
}
