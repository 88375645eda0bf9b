package it.ixritra.www;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.Toast;

import it.ixritra.www.models.MyAnalytics;
import it.ixritra.www.push.PushService;
import it.ixritra.www.utils.DownloadContents;
import it.ixritra.www.utils.Navigation;
import it.ixritra.www.utils.PostView;
import it.ixritra.www.utils.Utils;

public class SettingsActivity extends PreferenceActivity {
	/**
	 * True only for the main screen; onResume looks up "screen_push" and "screen_bkg", which only
	 * that screen loads.
	 */
	private boolean is_main = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getIntent().getData() != null
				&& getIntent().getData().toString()
						.equals("preferences://push")) {
			addPreferencesFromResource(R.xml.preferences_push);
			is_main = false;
			CheckBoxPreference push = (CheckBoxPreference) findPreference("push_status");
			push.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				public boolean onPreferenceChange(Preference preference,
						Object newValue) {
					// Any string other than "true" (case-insensitive) counts as off, so the toggle
					// unregisters.
					Boolean on = Boolean.valueOf(newValue.toString());
					if (on) {
						PushService
								.register(getApplicationContext(), true);
					} else {
						PushService
								.unregister(getApplicationContext());
					}
					return true;
				}
			});

		} else if (getIntent().getData() != null
				&& getIntent().getData().toString()
						.equals("preferences://bkgdata")) {
			addPreferencesFromResource(R.xml.preferences_bkg);
			ListPreference update_freq = (ListPreference) findPreference("update_freq_key");
			initSummaryWithDefault(update_freq, null);
			update_freq.setOnPreferenceChangeListener(new UpdateContentListener());

			ListPreference pref_offline = (ListPreference) findPreference("pref_offline_key");
			initSummaryWithDefault(pref_offline, null);
			pref_offline.setOnPreferenceChangeListener(new OfflineListener());
			is_main = false;

		} else {
			is_main = true;
			addPreferencesFromResource(R.xml.preferences);

			// Set the summary of the ListPreference based on the value
			ListPreference pref_text = (ListPreference) findPreference("pref_text_key");
			// Entry values are the text_size_delta integers as strings, e.g. deltas {-2, 0, 2}
			// give values "-2", "0", "2", which TextSettingsListener later parses back.
			pref_text.setEntries(getResources().getStringArray(R.array.text_size_label));
			int[] deltas = getResources().getIntArray(R.array.text_size_delta);
			CharSequence[] entryVals = new CharSequence[deltas.length];
			for(int i=0; i<deltas.length; i++) {
				entryVals[i] = String.valueOf(deltas[i]);
			}
			pref_text.setEntryValues(entryVals);
			int text_def_index = Integer.parseInt(getApplicationContext().getResources().
					getString(R.string.text_size_default_index));
			// If the stored value equals the default index written as a string, it is replaced by
			// the entry value at that index. For example, index 1 with stored "1" becomes
			// entryVals[1].
			if(pref_text.getValue().equals(String.valueOf(text_def_index))) {
				pref_text.setValueIndex(text_def_index);
			}
			// The text default label is used when the stored value matches no entry.
			initSummaryWithDefault(pref_text,Utils.getTextDefaultLabel(getApplicationContext()));
			pref_text.setOnPreferenceChangeListener(new TextSettingsListener());

			Preference segnala_amico = findPreference("segnala_amico");
			segnala_amico.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					Navigation.segnalaAmico(SettingsActivity.this);
					return true;
				}
			});

			Preference cerca_settings = findPreference("search_app");
			// Without a searchable intent the search option stays visible but disabled.
			if(Utils.getSearchableIntent(getApplicationContext())==null) {
				cerca_settings.setEnabled(false);
			}
			else {
				cerca_settings.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						AlertDialog alert = Utils.getSearchDialogEnable(
								new AlertDialog.Builder(SettingsActivity.this),SettingsActivity.this);
						alert.show();
						return true;
					}
				});
			}

			final CheckBoxPreference pref_bkg_sd = (CheckBoxPreference) findPreference("pref_bkg_sd");
			pref_bkg_sd.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference,
						Object newValue) {
					final ProgressDialog dialog = ProgressDialog.show(SettingsActivity.this, "", 
							getResources().getString(R.string.switching_cache), true);
					// Created on the UI thread, so the runnables posted from the worker thread run
					// there and may touch the dialog and preference.
					final Handler mHandler = new Handler();
					final boolean toSd = Boolean.valueOf(newValue.toString());
					new Thread(new Runnable() {
						public void run() {
							if(Utils.switchCache(getApplicationContext(),toSd)) {
								mHandler.post(new Runnable() {
									public void run() {
										dialog.cancel();
										// SinglePostActivity reloads in onResume only while this
										// flag is true, so a cache switch leaves an open post as
										// it is.
										Utils.needReload = false;
										Toast.makeText(getApplicationContext(), R.string.switched_cache, 
												Toast.LENGTH_SHORT).show();
										// The checkbox is set here by hand because the change
										// listener returns false below.
										pref_bkg_sd.setChecked(toSd);
										pref_bkg_sd.getEditor().commit();
									}
								});
							} else {
								mHandler.post(new Runnable() {
									public void run() {
										dialog.cancel();
										Utils.needReload = false;
										Toast.makeText(getApplicationContext(), R.string.no_space_left, 
												Toast.LENGTH_LONG).show();
										// On failure the checkbox is forced off and saved,
										// whatever was requested.
										pref_bkg_sd.setChecked(false);
										pref_bkg_sd.getEditor().commit();
									}
								});
							}
						}
					}).start();
					// Returning false keeps the framework from storing newValue; the stored state
					// comes only from the worker's posted result.
					return false;
				}
			});

			Preference cancella_cache = (Preference) findPreference("reset_cache");
			cancella_cache.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					final ProgressDialog dialog = ProgressDialog.show(SettingsActivity.this, "", 
							getResources().getString(R.string.deleting_cache), true);
					final Handler mHandler = new Handler();
					new Thread(new Runnable() {
						public void run() {
							if(Utils.cancellaCache(getApplicationContext())) {
								mHandler.post(new Runnable() {
									public void run() {
										dialog.cancel();
										// A successful deletion makes the post screen reload on
										// its next resume; a failed one only closes the dialog,
										// with no message.
										Utils.needReload = true;
										Toast.makeText(getApplicationContext(), R.string.deleted_cache, Toast.LENGTH_SHORT).show();
									}
								});
							} else {
								mHandler.post(new Runnable() {
									public void run() {
										dialog.cancel();
									}
								});
							}
						}
					}).start();
					return true;
				}
			});
		}
	}

	/**
	 * Replaces everything from the first colon to the end with ": " plus the value. For example,
	 * "Dimensione: Piccolo" with "Grande" becomes "Dimensione: Grande". A summary without a colon,
	 * or no summary, is replaced whole.
	 */
	public void initSummary(Preference preference, String pref_value) {
		String summary = (String)preference.getSummary();
		if(summary==null || summary.indexOf(":")==-1) {
			preference.setSummary(pref_value);
		} else {
			preference.setSummary(summary.replaceFirst(":.*$", ": "+pref_value));
		}
	}

	/**
	 * Same summary rule as initSummary, but the value is looked up here. A ListPreference uses its
	 * current entry label, and any other preference uses its stored string, with defaultValue as
	 * the fallback in both cases.
	 */
	public void initSummaryWithDefault(Preference preference,String defaultValue) {
		String summary = (String)preference.getSummary();
		String pref_key = preference.getKey();
		String pref_value;

		if(preference instanceof ListPreference) {
			// getEntry gives null when the stored value matches none of the entry values.
			pref_value = (String)((ListPreference) preference).getEntry();
			if(pref_value==null) {
				pref_value=defaultValue;
			}
		} else {
			pref_value = preference.getSharedPreferences().getString(pref_key, defaultValue);
		}
		if(summary.indexOf(":")==-1) {
			preference.setSummary(pref_value);
		} else {
			preference.setSummary(summary.replaceFirst(":.*$", ": "+pref_value));
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		MyAnalytics.incrementActivityCount(this);
		MyAnalytics.trackPageView(getApplicationContext(), "/settings");
	}

	@Override
	protected void onStop() {
		super.onStop();
		MyAnalytics.decrementActivityCount(this);
	}

	@Override
	public boolean onSearchRequested() {
		// Each screen sets the search mode before opening the search box; settings searches news.
		SearchActivity.showSuggestDescriptionType = SearchActivity.SEARCH_NEWS;
		return super.onSearchRequested();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(is_main) {
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			Preference screen_push = findPreference("screen_push");
			// Both flags default to true when never stored, so a fresh install shows both as
			// enabled.
			screen_push.setSummary(preferences.getBoolean("push_status",true)?
					R.string.push_status_enabled:R.string.push_status_disabled);
			Preference screen_bkg = findPreference("screen_bkg");
			screen_bkg.setSummary(preferences.getBoolean("background_data",true)?
					R.string.pref_bkg_enabled:R.string.pref_bkg_disabled);
		}
	}

	/**
	 * Maps the new value to its display label by matching it against the entry values. With
	 * entries {"Piccolo", "Medio"} and values {"-2", "0"}, a newValue of "0" yields "Medio".
	 * Returning true lets the framework store the value.
	 */
	private class MySetSummaryListener implements OnPreferenceChangeListener {
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			CharSequence pref_value = null;
			if (preference instanceof ListPreference) {
				CharSequence[] entries = ((ListPreference) preference).getEntries();
				CharSequence[] entriesValues = ((ListPreference) preference).getEntryValues();
				int numVal = entriesValues.length;
				for (int i = 0; i < numVal; i++) {
					if (newValue.equals(String.valueOf(entriesValues[i]))) {
						pref_value = entries[i];
						break;
					}
				}
			} else {
				pref_value = String.valueOf(newValue);
			}
			initSummary(preference, (String) pref_value);
			return true;
		}
	}
	
	private class TextSettingsListener extends MySetSummaryListener {
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			super.onPreferenceChange(preference, newValue);
			// Applied at once to the static delta that PostView uses, without waiting for a
			// reload; the value must parse as an int.
			PostView.textSizeDelta = Integer.parseInt((String)newValue);
			return true;
		}
	}
	
	private class OfflineListener extends MySetSummaryListener {
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			super.onPreferenceChange(preference, newValue);
			// Only values of 2 or more show the notice; the value is still stored either way.
			if(Integer.parseInt(newValue.toString())>=2) {
				Toast.makeText(getApplicationContext(), R.string.offline_notify_user, Toast.LENGTH_LONG).show();
			}
			return true;
		}
	}
	
	private class UpdateContentListener extends MySetSummaryListener {
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			super.onPreferenceChange(preference, newValue);
			// Reschedules background downloads with the new frequency parsed from the list value.
			DownloadContents.schedulaDownload(getApplicationContext(), 
					Integer.parseInt(newValue.toString()),false);
			return true;
		}
	}
}
