/*
 * Stand-in for the ad service's request (an ad network, not rebuilt here).
 */
package com.google.android.gms.ads.doubleclick;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.mediation.admob.AdMobExtras;

public final class PublisherAdRequest {

	/** No ad network answers here: every load ends with this code. */
	public static final int ERROR_CODE_NO_FILL = 3;

	private PublisherAdRequest() {
	}

	/** The listener hears "no fill" once the main looper runs, as from a network. */
	static void answerNoFill(final AdListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (listener != null)
					listener.onAdFailedToLoad(ERROR_CODE_NO_FILL);
			}
		});
	}

	public static final class Builder {
		/**
		 * The extras are dropped; the library sends them with the request.
		 */
		public Builder addNetworkExtras(AdMobExtras extras) {
			return this;
		}

		public PublisherAdRequest build() {
			return new PublisherAdRequest();
		}
	}
}
