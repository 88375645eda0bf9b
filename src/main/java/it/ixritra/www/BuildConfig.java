package it.ixritra.www;

/**
 * Tells if the application is in debug mode or not.
 */
public final class BuildConfig {
	/**
	 * This field indicates if it the application is build using the "Debug" or
	 * "Release" settings.
	 */
	public static final boolean DEBUG = false;
}
