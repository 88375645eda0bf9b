/*
 * Stand-in for the ad service's banner view (an ad network, not rebuilt here): a view that layouts
 * can hold; a load answers no fill.
 */
package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.gms.ads.AdListener;

/**
 * A plain View here, whereas the library's banner is a ViewGroup.
 */
public class PublisherAdView extends View {

	private AdListener adListener;

	public PublisherAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	public void loadAd(PublisherAdRequest request) {
		PublisherAdRequest.answerNoFill(adListener);
	}

	public void pause() {
	}

	public void resume() {
	}

	public void destroy() {
	}
}
