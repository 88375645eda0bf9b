/*
 * Stand-in for the ad service's extras (an ad network, not rebuilt here).
 */
package com.google.android.gms.ads.mediation.admob;

import android.os.Bundle;

public final class AdMobExtras {

	/**
	 * Ignored; the library keeps it.
	 */
	public AdMobExtras(Bundle extras) {
	}
}
