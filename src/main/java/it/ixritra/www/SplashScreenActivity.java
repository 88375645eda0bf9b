/*
 * Splash screen that slides the logo in, starts the early content download and push registration,
 * and after two seconds hands control to MyAdv.afterSplash. The delayed step is posted on a
 * Handler kept in a field so onDestroy can remove it.
 */
package it.ixritra.www;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import it.ixritra.www.models.MyAdv;
import it.ixritra.www.models.MyAnalytics;
import it.ixritra.www.push.PushService;
import it.ixritra.www.utils.DownloadContents;
import it.ixritra.www.utils.Utils;

public class SplashScreenActivity extends Activity {
	private Handler handler;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash_screen);

		// Call the alert to allow the vote
        Utils.addVoteAlert(getApplicationContext()); 
		
		ImageView logo = (ImageView)findViewById(R.id.splash_logo);
		// Bottom padding of a third of the full screen height lifts the logo above the centre.
		int bottom = Utils.getFullHeight(getApplicationContext())/3;
		logo.setPadding(0, 0, 0, bottom);
		
		Animation animatedLogo = AnimationUtils.loadAnimation(this.getApplicationContext(), android.R.anim.slide_in_left);
		animatedLogo.setDuration(1000);
		logo.setAnimation(animatedLogo);
		
		// Initial Download - Anticipato!!!
		DownloadContents.startDownloadAnticipato(getApplicationContext());
		
		// Adv
		handler = new Handler();
        // The 2000 ms delay is longer than the 1000 ms logo animation, so the animation completes
        // first.
        handler.postDelayed(new Runnable(){
        public void run(){
        	 MyAdv.afterSplash(SplashScreenActivity.this);
	      }}, 2000L );//ms

        // Push notification register
		PushService.register(getApplicationContext());

	}

    @Override
    protected void onStart()
    {
        super.onStart();

        MyAnalytics.incrementActivityCount(this);
        
        // A page view is recorded each time the splash becomes visible.
        MyAnalytics.trackPageView(getApplicationContext(), "/splashscreen");
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        MyAnalytics.decrementActivityCount(this);
    }
	
	@Override
	protected void onDestroy(){
		// Leaving the splash early drops the pending ad step, which would open the listing.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
    	Utils.cleanView(findViewById(R.id.rootSplashScreen));	
	}
	
}
