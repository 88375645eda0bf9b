/*
 * Stand-in for the Google Analytics tracker: keeps each hit as a line until EasyTracker.dispatch.
 */
package com.google.analytics.tracking.android;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores each hit as a text line instead of sending it to Google Analytics.
 */
public class Tracker {

	final List<String> hits = new ArrayList<String>();
	private boolean startSession;

	public void setStartSession(boolean startSession) {
		this.startSession = startSession;
	}

	public void trackEvent(String category, String action, String label, long value) {
		hit("event " + category + " " + action + " " + label + " " + value);
	}

	public void trackView(String page) {
		hit("view " + page);
	}

	private void hit(String line) {
		if (startSession) {
			hits.add("session start");
			startSession = false;
		}
		hits.add(line);
	}

	public List<String> getHits() {
		return hits;
	}
}
