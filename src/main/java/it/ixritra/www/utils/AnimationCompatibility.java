/*
 * Static wrapper that forwards an activity's enter and exit transition animations to the platform
 * call.
 */
package it.ixritra.www.utils;

import android.app.Activity;

public class AnimationCompatibility {

	public static void overridePendingTransition(Activity activity, int enterAnim, int exitAnim) {
		activity.overridePendingTransition(enterAnim, exitAnim);
	}

}
