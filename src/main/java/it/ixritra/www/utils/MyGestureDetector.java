/*
 * Reports whether a fling counts as a back swipe; only motion to the right qualifies.
 */
package it.ixritra.www.utils;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * A fling from left to right means back: more than 160 px across at over 150 px/s, drifting less
 * than 250 px up or down.
 */
public class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {

	private static final int SWIPE_MAX_OFF_PATH = 250;
	private static final int SWIPE_MIN_DISTANCE = 160;
	private static final int SWIPE_THRESHOLD_VELOCITY = 150;

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// A null first event gives false, and velocity is checked by size only. Example: from x 10
		// to 200 is 190 px, past the 160 minimum.
		return e1 != null && Math.abs(e1.getY() - e2.getY()) <= SWIPE_MAX_OFF_PATH
				&& e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY;
	}
}
