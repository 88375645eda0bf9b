/*
 * Stand-in for the ad service's interstitial (an ad network, not rebuilt here): a load answers no
 * fill, so nothing is ever shown.
 */
package com.google.android.gms.ads.doubleclick;

import android.content.Context;

import com.google.android.gms.ads.AdListener;

public final class PublisherInterstitialAd {

	private AdListener adListener;

	public PublisherInterstitialAd(Context context) {
	}

	/**
	 * Ignored; the library requires an id before loadAd.
	 */
	public void setAdUnitId(String adUnitId) {
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	public void loadAd(PublisherAdRequest request) {
		PublisherAdRequest.answerNoFill(adListener);
	}

	public void show() {
	}
}
