/*
 * Lets the user pick which in-menu listing an app widget shows, and keeps per-widget settings in a
 * private preferences file. onCreate reads the widget id from the launching intent and shows a
 * dialog of listing names; onClick maps the tapped position back to a listing's stringid, stores
 * it with the pager index reset to zero, refreshes the widget and returns the id with RESULT_OK.
 * The static helpers key each value by "widg_" plus the widget id, so widget 7 uses "widg_7" for
 * the listing and "widg_7_index" for the pager position.
 */
package it.ixritra.www;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import it.ixritra.www.models.Listing;
import it.ixritra.www.models.ListingManager;
import it.ixritra.www.models.MyAnalytics;
import it.ixritra.www.models.MyWidgetProvider;

import java.util.ArrayList;

public class WidgetConfigureActivity extends Activity implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {

	private static final String PREFS_NAME = "it.ixritra.www.models.MyWidgetProvider";
	private static final String PREF_PREFIX_KEY = "widg_";
	/**
	 * Stays INVALID_APPWIDGET_ID when the intent carries no id, which makes onCreate finish at
	 * once.
	 */
	int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// Set first so that any exit before a choice, including back, reports cancellation to the
		// widget host.
		setResult(RESULT_CANCELED);
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			mAppWidgetId = extras.getInt(
					AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
		}
		if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			finish();
			return;
		}

		// Only listings flagged inmenu are offered, in ListingManager's iteration order; onClick
		// relies on that same filter and order to decode the tapped position.
		ArrayList<String> items = new ArrayList<String>();
		ListingManager listings = ListingManager.getInstance(getApplicationContext());
		for (Listing list:listings) {
			if (list.inmenu)
				items.add(list.nome);
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item, items);
		new AlertDialog.Builder(this)
		.setTitle(R.string.widget_configure_text)
		.setAdapter(adapter, this)
		.setOnCancelListener(this)
		.create()
		.show();
	}

	static void saveTitlePref(Context context, int appWidgetId, String text) {
		SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
		prefs.putString(PREF_PREFIX_KEY + appWidgetId, text);
		prefs.commit();
	}

	/**
	 * Static synchronized, so the three index writers lock on the class and the read-then-write in
	 * the next and previous variants cannot interleave with each other.
	 */
	synchronized public static void saveIndexPref(Context context, int appWidgetId, int index) {
		SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
		prefs.putInt(PREF_PREFIX_KEY + appWidgetId+"_index", index);
		prefs.commit();
	}
	
	synchronized public static void saveNextIndexPref(Context context, int appWidgetId) {
		SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
		// getPrefIndex yields 0 when nothing is stored, so the first call writes 1.
		int indexOld = getPrefIndex(context, appWidgetId)+1;
		prefs.putInt(PREF_PREFIX_KEY + appWidgetId+"_index", indexOld);
		prefs.commit();
	}
	
	synchronized public static void savePrevIndexPref(Context context, int appWidgetId) {
		SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
		// Moves back by two, so a stored 5 becomes 3.
		int indexOld = getPrefIndex(context, appWidgetId)-2;
		prefs.putInt(PREF_PREFIX_KEY + appWidgetId+"_index", indexOld);
		prefs.commit();
	}

	static void deleteTitlePref(Context context, int appWidgetId) {

	}

	static int loadPref(Context context, int appWidgetId) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// Falls back to the "homepage" stringid when the widget has no saved listing.
		String stringid = prefs.getString(PREF_PREFIX_KEY + appWidgetId, "homepage");
		ListingManager listings = ListingManager.getInstance(context);
		return listings.getListingIndex(stringid);
	}

	static void loadAllTitlePrefs(Context context, ArrayList<Integer> appWidgetIds,
			ArrayList<String> texts) {

	}

	public static String getPref(Context context, int appWidgetId) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return prefs.getString(PREF_PREFIX_KEY + appWidgetId, "");
	}
	
	public static int getPrefIndex(Context context, int appWidgetId) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return prefs.getInt(PREF_PREFIX_KEY + appWidgetId+"_index", 0);
	}
	

	@Override
	protected void onStart() {
		super.onStart();
		// Paired with the decrement in onStop so the count follows started instances.
		MyAnalytics.incrementActivityCount(this);
		MyAnalytics.trackPageView(getApplicationContext(), "/widget-configuration");
	}

	@Override
	protected void onStop() {
		super.onStop();
		MyAnalytics.decrementActivityCount(this);
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	public void onClick(DialogInterface dialog, int pos) {
		ListingManager listings = ListingManager.getInstance(this);
		// Reads the id again from the intent, defaulting to 0 rather than the invalid-id constant.
		int mAppWidgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
		// pos counts only the in-menu listings that the dialog offers.
		String categoriaScelta = null;
		for (Listing list:listings) {
			// The && keeps pos from dropping on listings outside the menu; with pos 1 and in-menu
			// A then B, A leaves pos at 0, B matches, and later entries see -1. If nothing
			// matches, null is saved.
			if (list.inmenu && pos-- == 0)
				categoriaScelta = list.stringid;
		}
		saveTitlePref(this, mAppWidgetId, categoriaScelta);
		saveIndexPref(this, mAppWidgetId, 0); //reset pager pos

		MyAnalytics.trackEvent(this, "Widget", "Enabled", categoriaScelta);
		// push widget update to surface with the newly chosen category
		MyWidgetProvider.updateWidget(this, mAppWidgetId);
		// make sure we pass back the original appWidgetId
		Intent resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
		setResult(RESULT_OK, resultValue);
		finish();
	}

}
