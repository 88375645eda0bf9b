/*
 * Maps the default display's rotation to an orientation label: 90 and 270 degree rotations give
 * "landscape", while 0, 180 and any other value give "portrait".
 */
package it.ixritra.www.listeners;

import android.content.Context;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

public class DisplayRotation {
	
	public static String getOrientation(Context cx) {
		Display display = ((WindowManager) cx.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		
		String orientation;

		switch (display.getRotation()) {
		case Surface.ROTATION_90:
		case Surface.ROTATION_270:
			orientation = "landscape";
			break;
		default:
			orientation = "portrait";
			break;
		}
		return orientation;
	}
}
