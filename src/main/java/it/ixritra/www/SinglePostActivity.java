/*
 * Shows one post downloaded from a URL, with a stack of visited URLs for back navigation. onResume
 * takes the URL from the "download_url" extra or the intent data and calls setContent. setContent
 * rebuilds the layout, pushes the URL and starts a DownloadTask whose result reaches MyHandler. On
 * success the post is parsed from JSON and displayed; on failure an error dialog offers reload or
 * back. The static Utils.needReload, shared with other screens, decides whether onResume reloads.
 * The swipe gesture and the previous button both go through goBack.
 */
package it.ixritra.www;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import it.ixritra.www.models.MyAdv;
import it.ixritra.www.models.MyAnalytics;
import it.ixritra.www.models.Post;
import it.ixritra.www.utils.DownloadTask;
import it.ixritra.www.utils.MyGestureDetector;
import it.ixritra.www.utils.Navigation;
import it.ixritra.www.utils.NetCheck;
import it.ixritra.www.utils.PostView;
import it.ixritra.www.utils.Utils;

import java.util.EmptyStackException;
import java.util.Stack;

public class SinglePostActivity extends Activity {
	private Post post;
	private MyAdv adv;
	/**
	 * May start with the "homepage" sentinel, which makes going back past the first post open the
	 * home listing instead of just closing.
	 */
	private Stack<String> history = new Stack<String>();
	private String download_url;
	private View loadScreen;
	private MyHandler handler;
	private DownloadTask dt;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Guarantees that the first onResume loads the post.
		Utils.needReload=true;
		if(getIntent().hasExtra("history_home")) {
			history.add("homepage");
		}
		handler = new MyHandler();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu_obj) {
		getMenuInflater().inflate(R.menu.menu_single, menu_obj);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu_obj) {
		super.onPrepareOptionsMenu(menu_obj);
		return PostView.setOnPrepareOptionsMenu(
				menu_obj, findViewById(R.id.singlepost), post);
	}

	@Override
	public boolean onSearchRequested() {
		SearchActivity.showSuggestDescriptionType = SearchActivity.SEARCH_NEWS;
		return super.onSearchRequested();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return PostView.setOnOptionsItemSelected(item, this, post);
	}

	public void onClickNavigation(View view) {
		switch(view.getId()) {
		case R.id.btn_prev:
			goBack();
			break;
		case R.id.btn_logo:
			Navigation.goListingHome(this);
			finish();
			break;
		}
	}

	public void goBack() {
		// Pops until it finds a URL other than the current one, since setContent(true) pushed the
		// current URL on top. For example, with stack [homepage, A, B] and B showing, B is skipped
		// and A loads without being pushed again, leaving [homepage]; the next back opens home.
		// The size+1 bound lets the loop reach an empty stack, which finishes the activity.
		int num = history.size()+1;
		for(int i=0; i<num; i++) {
			try {
				String lastUrl = history.pop();
				if(download_url.equals(lastUrl)) {
					continue;
				} else if("homepage".equals(lastUrl)) {
					Navigation.goListingHome(this);
					finish();
					break;
				} else {
					download_url = lastUrl;
					setContent(false);
					return;
				}
			} catch(EmptyStackException e) {
				finish();
				return;
			}
		}
	}

	protected void setContent(boolean addHistory) {
		setContentView(R.layout.single_post);
		final LinearLayout single = (LinearLayout)findViewById(R.id.layout_single);
		findViewById(R.id.singlepost).setVisibility(View.VISIBLE);

		final GestureDetector gestureDetector = new GestureDetector(getApplicationContext(), new MyGestureDetector());
		View.OnTouchListener gestureListener = new View.OnTouchListener() {
			public boolean onTouch(View arg0, MotionEvent event) {
				// Any gesture the detector accepts counts as a back navigation.
				if (gestureDetector.onTouchEvent(event)) {
					goBack();
					return true;
				}
				return false;
			}
		};
		findViewById(R.id.scrollView1).setOnTouchListener(gestureListener);

		adv = MyAdv.getInstance(getApplicationContext(),single);
		loadScreen = findViewById(R.id.loading_screen);
		// A reload from the error dialog pushes the same URL again; goBack skips such repeats.
		if(addHistory) {
			history.add(download_url);
		}

		post = new Post(download_url);
		dt = new DownloadTask(handler, true);
		dt.execute(new Object[]{post, getApplicationContext()});
		// An interstitial is requested on every content load, including back navigation.
		adv.showInterstitialADV(this);

	}

	public void setDisplayPost() {
		boolean result = PostView.setPostInfo(post, findViewById(R.id.singlepost),this);
		MyAnalytics.trackPageView(getApplicationContext(), 
				MyAnalytics.cleanPage(post.download_url) + "/" + Utils.getTitledUrl(post.getTitle(-1)));
		loadScreen.setVisibility(View.GONE);
		// A false result from setPostInfo opens the same error dialogs as a failed download,
		// chosen by connectivity.
		if(!result && getApplicationContext()!=null) {
			if(NetCheck.isConnected(getApplicationContext())) {
				showDialog(Utils.ERROR_DIALOG_NOCNT);
			} else {
				showDialog(Utils.ERROR_DIALOG_OFFLINE);
			}
		}
	}

	public void scrollToPageTop(View view) {
		ScrollView scroll = (ScrollView)view.findViewById(R.id.scrollView1);
		scroll.scrollTo(0, 0);
	}

	@Override
	protected void onPause() {
		if(adv!=null) {
			adv.pause();	
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(adv!=null) {
			adv.resume();
		}

		// Reloads on every resume while the flag is true. Settings actions that set it false leave
		// the current post as it is.
		if(Utils.needReload) {
			download_url = null;
			Intent intent = getIntent();
			if(intent.hasExtra("download_url")) {
				download_url = intent.getStringExtra("download_url");
			} else if(intent.getData()!=null) {
				Uri uri = intent.getData();
				download_url = "http://" + uri.getPath().replaceFirst("/", "");
			}
			setContent(true);
		}
		// Set after the check so that the next resume reloads unless another screen clears the
		// flag in the meantime.
		Utils.needReload = true;
	}

	@Override
	protected void onStart() {
		super.onStart();
		MyAnalytics.incrementActivityCount(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		MyAnalytics.decrementActivityCount(this);
	}

	@Override
	protected void onDestroy() {
		if(adv!=null) {
			adv.destroy();
		}
		// A download still running, or its result still queued, must not reach this screen.
		if(dt!=null) dt.cancel(true);
		// Drops download messages already queued, so MyHandler never touches a destroyed screen.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
		Utils.cleanView(findViewById(R.id.layout_single));
	}

	@Override
	protected Dialog onCreateDialog(final int did) {
		AlertDialog alert = null;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		int msgID = R.string.load_error_nocontent;
		switch(did) {
		case Utils.ERROR_DIALOG_OFFLINE:
			// connection error: change the message, then build the same dialog
			msgID = R.string.load_error_noconnection;
		case Utils.ERROR_DIALOG_NOCNT:
			builder.setMessage(msgID)
			.setCancelable(false)
			.setPositiveButton(R.string.load_error_btn_reload, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					removeDialog(did);
					// The cached copy is deleted only while connected, so an offline reload does
					// not lose it before retrying.
					if(post!=null && NetCheck.isConnected(getApplicationContext())) {
						post.delCache(getApplicationContext());
					}
					setContent(true);
				}
			})
			.setNegativeButton(R.string.load_error_btn_back, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					removeDialog(did);
					goBack();
				}
			});
			alert = builder.create();
			break;
		}
		return alert;
	}

	private class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// Other message codes are ignored.
			switch(msg.what) {
			case Utils.MSG_DOWNLOAD_OK:
				post.setPostFromJSON(getApplicationContext());
				setDisplayPost();
				break;
			case Utils.MSG_DOWNLOAD_ERROR:
				if(getApplicationContext()!=null) {
					if(NetCheck.isConnected(getApplicationContext())) {
						showDialog(Utils.ERROR_DIALOG_NOCNT);
					} else {
						showDialog(Utils.ERROR_DIALOG_OFFLINE);
					}
				}
				break;
			}
		}
	}
}
