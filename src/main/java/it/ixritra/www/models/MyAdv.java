/*
 * Shows ads for one screen: a banner in the view found under R.id.adview, an interstitial on every
 * second request, and a splash interstitial before the first listing opens. Each ad request
 * carries screen-describing extras from addAdvExtras. A static counter shared by all instances
 * decides whether showInterstitialADV shows the banner or the interstitial. The banner request is
 * built on a background thread and loaded on the UI thread. The hosting activity forwards pause,
 * resume and destroy to the banner view.
 */
package it.ixritra.www.models;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;
import com.google.android.gms.ads.mediation.admob.AdMobExtras;

import it.ixritra.www.R;
import it.ixritra.www.utils.AnimationCompatibility;
import it.ixritra.www.utils.Navigation;
import it.ixritra.www.utils.Utils;

public class MyAdv {

	private static final String[] testDevices=new String[0];
	private Context context=null;
	private PublisherAdView adView;
	/**
	 * Starts at -1, and each showInterstitialADV call increments it, so the first call (0) shows
	 * the banner, the second (1) an interstitial, and later ones the banner again; a load failure
	 * with an error code other than 3 resets it to -1.
	 */
	private static int counterInterstitial=-1;

	/**
	 * With a null context, neither field is set; with a null rootView, adView stays null, and
	 * destroy is the only method that checks for that.
	 */
	private MyAdv(Context c, ViewGroup rootView){
		if(c!=null){
			if(rootView!=null){
				adView = (PublisherAdView) rootView.findViewById(R.id.adview);
			}
			context=c;
		}
	}

	public void pause(){
		adView.pause();
	}

	public void resume(){
		adView.resume();
	}

	/**
	 * Each call creates a new object; only the interstitial counter is shared between instances.
	 */
	public static MyAdv getInstance(Context c, ViewGroup rootView){
		return new MyAdv(c,rootView);
	}

	/**
	 * Mostra l'advertising nell'applicazione
	 */
	private void showADV(){
		new AsyncAdv().execute();
	}

	/**
	 * Mostra l'interstitial advertising alla seconda chiamata (counterInterstitial==1),
	 * altrimenti mostra il banner
	 */
	public void showInterstitialADV(final Activity activity){
		counterInterstitial++;
		if(counterInterstitial!=1){
			showADV();
		}else{
			final PublisherInterstitialAd interstitial = new PublisherInterstitialAd(activity);
			interstitial.setAdUnitId(activity.getResources().getString(R.string.ADMOB_INTERSTITIAL_FREQ20));
			PublisherAdRequest adRequest = new PublisherAdRequest.Builder()
			.addNetworkExtras(addAdvExtras())
			.build();

			interstitial.setAdListener(new AdListener() {
				@Override
				public void onAdLoaded() {
					// Locks the activity to portrait before the interstitial is shown.
					activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					interstitial.show();
				}
				
				@Override
				public void onAdFailedToLoad(int error) {
					if(3!=error)
						counterInterstitial=-1;
					// The banner is requested after every interstitial failure, whatever the error
					// code.
					showADV();
				}
				
				@Override
				public void onAdClosed() {
					Utils.needReload=false;
				}

			});
			interstitial.loadAd(adRequest);
		}
	}
	
	public AdMobExtras addAdvExtras(){
		// With width 720 and height 1280, ratio is 1.78 and screentype is "normal": widths up to
		// 320 are "small", up to 800 "normal", and anything wider "big".
		int width=Utils.getFullWidth(context);
		int height=Utils.getFullHeight(context);
		float ratio=((float) height)/((float) width);
		Bundle extras = new Bundle();
		extras.putString("screen", Utils.getScreenCategory(context));
		extras.putString("density", Utils.getDisplayMetrics(context));
		extras.putString("ratio", String.format("%1$.2f", ratio));
		extras.putInt("width", width);
		extras.putInt("height", height);
		if(width<=320)
			extras.putString("screentype", "small");
		else if(width<=800)
			extras.putString("screentype", "normal");
		else
			extras.putString("screentype", "big");
		extras.putString("orientation", Utils.getOrientation(context));
		AdMobExtras admobextras=new AdMobExtras(extras);
		return admobextras;
	}
	
	/**
	 * Mostra l'interstitial advertising nell'applicazione
	 */
	public void showInterstitialSplash(final Activity activity){
		// afterSplash runs both when loading fails and when the ad is closed, so navigation always
		// continues, but a loaded ad holds it back until dismissed.
		final PublisherInterstitialAd interstitial = new PublisherInterstitialAd(activity);
        interstitial.setAdUnitId(activity.getResources().getString(R.string.ADMOB_INTERSTITIAL_SPLASH));
        PublisherAdRequest adRequest = new PublisherAdRequest.Builder()
        			.addNetworkExtras(addAdvExtras())
        			.build();
        
        interstitial.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                interstitial.show();
            }

            @Override
            public void onAdFailedToLoad(int error) {
                afterSplash(activity);
            }
            
            @Override
            public void onAdClosed() {
                afterSplash(activity);
            }
        });
        interstitial.loadAd(adRequest);
	}
	
	public static void afterSplash(final Activity activity){
		// Opens the listing named by the "redir_categ" intent extra if there is one, otherwise the
		// home listing, then finishes the splash activity with a fade transition.
		if(activity.getIntent().hasExtra("redir_categ"))
			Navigation.goListing(activity,activity.getIntent().getStringExtra("redir_categ"));
		else
			Navigation.goListingHome(activity);
		activity.finish();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR)
			AnimationCompatibility.overridePendingTransition(activity, android.R.anim.fade_in, android.R.anim.fade_out);
	}

	/**
	 * Deve essere chiamato nell'onDestroy dell'activity
	 */
	public void destroy(){
		if(adView!=null)
			adView.destroy();
	}

	//-------------------Procedure AsyncTask

	/**
	 * Procedura AsyncTask per il caricamento dell'advertising in background
	 */
	private class AsyncAdv extends AsyncTask<Void, Void, Void> {

		private PublisherAdRequest adRequest;

		@Override
		protected Void doInBackground(Void... arg0) {
			// Runs off the UI thread, so only the request is built here; the view is touched in
			// onPostExecute.
			adRequest=loadAdv320();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			// The banner becomes visible only once an ad loads and is hidden if loading fails.
			adView.setAdListener(new AdListener() {
				@Override
				public void onAdLoaded() {
					adView.setVisibility(View.VISIBLE);
				}

				@Override
				public void onAdFailedToLoad(int error) {
					adView.setVisibility(View.GONE);
				}
			});
			adView.loadAd(adRequest);
		}
	}

	/**
	 * Percorsi di advertising nello stile da 320 (default)
	 */
	private PublisherAdRequest loadAdv320(){
		PublisherAdRequest adRequest;
		adRequest = new PublisherAdRequest.Builder()
		.addNetworkExtras(addAdvExtras())
		.build();
		return adRequest;
	}
}
