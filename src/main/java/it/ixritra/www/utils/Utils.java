/*
 * Static helpers for an Android app. They build and percent-encode paged listing URLs, format and
 * parse dates, read JSON and cache files, and strip drawables from view trees so they can be
 * freed. They also clear cache directories or move them between internal and external storage,
 * keep a preference counter that decides when a vote prompt is due, and describe the device's
 * screen size, density and orientation. URL building runs through encodeLastPiece before any
 * string becomes a URL. switchCache moves files and then repoints the cache classes, DownloadSync
 * and ImageManager at the new directory. The vote prompt relies on one shared "show_vote" integer
 * that addVoteAlert advances, mustShowVoteAlert tests and removeVoteAlert disables.
 */
package it.ixritra.www.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import it.ixritra.www.R;
import it.ixritra.www.cache.CacheContent;
import it.ixritra.www.cache.CacheImage;
import it.ixritra.www.cache.CacheListing;
import it.ixritra.www.cache.CachePost;
import it.ixritra.www.cache.CachePush;
import it.ixritra.www.cache.CacheSuggestions;
import it.ixritra.www.listeners.DisplayRotation;
import it.ixritra.www.models.ImageManager;
import it.ixritra.www.models.Listing;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.channels.FileChannel;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {
	
	/**
	 * Download and list-change codes use 1 to 3, and dialog ids use 1 to 4, so OK/OFFLINE and
	 * ERROR/NOCNT share values; a single switch must not mix the two groups.
	 */
	public static final int MSG_DOWNLOAD_OK = 1;
	public static final int MSG_DOWNLOAD_ERROR = 2;
	public static final int MSG_CHANGEIN_LIST = 3;
	public static final int ERROR_DIALOG_OFFLINE = 1;
	public static final int ERROR_DIALOG_NOCNT = 2;
   public static final int SEARCH_DIALOG_ENABLE = 3;
   public static final int VOTE_DIALOG_ENABLE = 4;
	
	/**
	 * Process-wide mutable state shared by every caller; these fields hold their values between
	 * calls and across activities.
	 */
	public static boolean needReload = true;
	public static boolean showInfoMsgListing = true;
   public static String lastListing = null;
	
	/**
	 * Uses String.hashCode, so the name can be negative (e.g. "-1234") and two different URLs can
	 * map to the same name.
	 */
	public static String getFileHashName(String url) {
		return (url == null) ? null : String.valueOf(url.hashCode());
	}
	
	public static Object setValueDef(Object value, Object defaultValue) {
		return (value == null) ? defaultValue : value;
	}
	
	public static String urlToString(URL url) {
		return (url != null) ? url.toString() : null;
	}
	
	/**
	 * Null or malformed input yields null; the parse error is printed, not thrown.
	 */
	public static URL stringToUrl(String url) {
		URL urlMia = null;
		if (url != null) {
			try {
				urlMia = new URL(url);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
		}
		return urlMia;
	}
	
	/**
	 * start is PostsXPages times the page, so page 0 gives start=0. A URL without "?vs=" first
	 * gets the default query "?vs=3&start=0&rows=20". Its path pieces are then encoded, and every
	 * "start=<digits>" is rewritten. Input that is null or not starting with "http" comes back
	 * unchanged.
	 */
	public static String getPagedUrl(String url, int pag) {
		if (url != null && url.startsWith("http")) {
			int start = Listing.PostsXPages * pag;
		    if (!url.contains("?vs=")) {
				   url += "?vs=3&start=0&rows=20";
		    }
		    url = encodeLastPiece(url);
		    url = url.replaceAll("start=([0-9]+)", "start="+start);
		}
		
		return url;
	}
	
	/**
	 * Non-http or null names fall back to defaultValue; an http name that fails to parse gives
	 * null, not the default.
	 */
	public static URL setUrlValueDef(String cacheName, URL defaultValue) {
		URL url = null;
		try {
			if (cacheName == null || !cacheName.startsWith("http")) {
				url = defaultValue;
			} else {
				cacheName = encodeLastPiece(cacheName);
				url = new URL(cacheName);
			}
			
		} catch (Exception e) {
			url = null;
			e.printStackTrace();
		}
		return url;
	}
	
	public static String encodeLastPiece(String url) {
		if (url != null) {
			StringBuffer sb = new StringBuffer(url.length());
			try {
				Pattern patt = Pattern.compile("/([^.|/|%|?]+)");
				Matcher m = patt.matcher(url);
				while (m.find()){
					String name = m.group(1);
					name = name.replace("+", " ");
					m.appendReplacement(sb, Matcher.quoteReplacement("/"+URLEncoder.encode(name, "UTF-8")));
				}
				m.appendTail(sb);
			} catch (Exception e) {
				e.printStackTrace();
			}
			url = sb.toString();
		}
		return url;
	}
	
	/**
	 * Text typed by the user as one URL path piece, e.g. "AC/DC live?" becomes "AC%2FDC+live%3F";
	 * encodeLastPiece leaves the result as it is. Null stays null.
	 */
	public static String encodeSearchText(String text) {
		try {
			return URLEncoder.encode(text, "UTF-8");
		} catch (Exception e) {
			return text;
		}
	}
	
	/**
	 * mydate is milliseconds since the epoch; the pattern is applied with the default locale, e.g.
	 * "dd/MM/yyyy".
	 */
	public static String getDataWithFormat(long mydate, String format) {
		String data = "";
		SimpleDateFormat formatter = new SimpleDateFormat(format);
		Date myDate = new Date(mydate);
		data = formatter.format(myDate);
		return data;
	}
	
	/**
	 * First tries the default-locale medium date style. On failure it falls back to
	 * Timestamp.valueOf, which needs "yyyy-mm-dd hh:mm:ss[.f...]" and throws an uncaught
	 * IllegalArgumentException for any other text.
	 */
	public static long setLongDate(String mydate) {
		long miaData;
		DateFormat df = DateFormat.getDateInstance();
		try {
			Date data = df.parse(mydate);
			miaData = data.getTime();
		} catch (ParseException d) {
			miaData = Timestamp.valueOf(mydate).getTime();	
		}
		return miaData;
	}
	
	 /**
	  * Splits on single spaces and upper-cases only the first letter of each piece, leaving the
	  * rest as typed, so "hELLO world" gives "HELLO World". An empty piece, from "" or a double
	  * space, makes charAt(0) throw.
	  */
	 public static String ucFirstAllWords(String str) {
	      String[] pieces = str.split(" ");
	      String result = "";
	      for (int i=0; i < pieces.length; i++) {
	    	  String firstChar = pieces[i].toLowerCase();
	    	  result += String.valueOf(firstChar.charAt(0)).toUpperCase()+pieces[i].substring(1)+" ";
	      }
	      return result.trim();
	}
	
	/**
	 * A missing key or a non-array value yields an empty array, so callers can loop without
	 * checks; a null json is not handled.
	 */
	public static JSONArray getJsonArray(JSONObject json, String key) {
		JSONArray jsonArray;
		try {
			jsonArray = json.getJSONArray(key);
		} catch (JSONException e) {
			e.printStackTrace();
			jsonArray = new JSONArray();
		}
		return jsonArray;
	}
	
	/**
	 * Pixel width of the default display in its current rotation, so it swaps with height when the
	 * device turns.
	 */
	public static int getFullWidth(Context context) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		int width = display.getWidth();
		return width;
	}
	
	public static int getFullHeight(Context context) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		int height = display.getHeight();
		return height;
	}
	
	/**
	 * Replaces every "__SIZE__" placeholder, e.g. "img___SIZE__.jpg" with "m" gives "img_M.jpg".
	 */
	public static String getImgWithSize(String image, String size) {
		String imgResize = image.replace("__SIZE__", size.toUpperCase());
		return imgResize;
	}
	
	/**
	 * Size text comes from ImageManager for the given sizeType and is upper-cased like the
	 * overload above.
	 */
	public static String getImgWithSize(String image, Context context, int sizeType) {
		String size = ImageManager.getImgSize(context, sizeType);
		size = size.toUpperCase();
		String imgResize = image.replace("__SIZE__", size);
		return imgResize;
	}
	
	/**
	 * The default index is stored as a string resource; it must parse as an int within the bounds
	 * of text_size_label.
	 */
	public static String getTextDefaultLabel(Context context) {
		String[] text_size_label = context.getResources().getStringArray(R.array.text_size_label);
		int normal_index = Integer.parseInt(context.getResources().getString(R.string.text_size_default_index));
		return text_size_label[normal_index];
	}
	
	/**
	 * Recurses depth-first. It clears each background's callback so the drawable no longer holds
	 * the view, and clears ImageView content. Children are processed before their parent's
	 * removeAllViews.
	 */
	public static void unbindDrawables(View view) {
		if(view != null) {
			Drawable drawable = view.getBackground();
			if(drawable != null) {
				drawable.setCallback(null);
			}
			if(view instanceof ImageView) {
				((ImageView)view).setImageDrawable(null);
				((ImageView)view).setBackgroundDrawable(null);
			}
			if(view instanceof ViewGroup) {
				for(int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
					unbindDrawables(((ViewGroup) view).getChildAt(i));
				}
				// Some ViewGroups, such as AdapterView, throw UnsupportedOperationException from
				// removeAllViews, so the failure is ignored.
				try {
					((ViewGroup) view).removeAllViews();
				}
				catch(Exception e) {
					
				}
			}
		}
	}
	
	/**
	 * Same teardown as unbindDrawables, except that the top view's BitmapDrawable background is
	 * also recycled. Its children go through unbindDrawables without recycling. A recycled bitmap
	 * cannot be drawn anywhere else that shares it.
	 */
	public static void cleanView(View view) {
		if(view != null) {
			Drawable drawable = view.getBackground();
	        if(view.getBackground() != null) {
	        	drawable.setCallback(null);
	        	if(drawable instanceof BitmapDrawable) {
	        		if(!((BitmapDrawable)drawable).getBitmap().isRecycled()) {
	        			((BitmapDrawable)drawable).getBitmap().recycle();
	        		}
	        	}
	        }
	        if(view instanceof ImageView) {
	         	((ImageView)view).setImageDrawable(null);
	         	((ImageView)view).setBackgroundDrawable(null);
	        }
	        if(view instanceof ViewGroup) {
	        	for(int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
	        		unbindDrawables(((ViewGroup) view).getChildAt(i));
	        	}
	        	try {
	        		((ViewGroup) view).removeAllViews();
	        	}
	        	catch(Exception e) {
	 			
	        	}
	        }
		}
	}
	
	/**
	 * Lines are joined without separators, which suits JSON. An empty file gives "" and any read
	 * failure gives null.
	 */
	public static String getContentFromFile(File fileCache) {
		String jSon = "";
		try {
			BufferedReader in = new BufferedReader(new FileReader(fileCache), 8192);
			String line = "";
			while ((line = in.readLine()) != null) {
				jSon += line;
			}
			in.close();
			return jSon;
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		} catch (Exception e2) {
			e2.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Returns null when the package manager cannot find this app's own package.
	 */
	public static PackageInfo getAppInfo(Context context) {
		PackageManager manager = context.getPackageManager();
		PackageInfo info = null;
		try {
			info = manager.getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return info;
	}
	
	public static boolean isAppOnForeground(Context context) {
		if (context == null) return false;
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Only the topmost task is requested; the app counts as foreground when that task's top
		// activity belongs to this package.
		List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
		if (!taskInfo.isEmpty()) {
			ComponentName componentInfo = taskInfo.get(0).topActivity;
			if (context.getPackageName().equalsIgnoreCase(componentInfo.getPackageName())) return true;
		}
		return false;
	}
	
	/**
	 * Deletes only the direct children of each cache directory, and a non-empty subdirectory fails
	 * to delete. The result is true regardless.
	 */
	public static boolean cancellaCache(Context context) {
		ArrayList<CacheContent> caches = CacheContent.getAllCaches(context);
		for (CacheContent cache : caches) {
			File savePath = cache.getSavePath();
			if (savePath.isDirectory()) {
				String[] children = savePath.list();
		        for (int i = 0; i < children.length; i++) { new File(savePath, children[i]).delete(); }
			}
		}
			
		return true;
	}
	
	/**
	 * With the default of 25, the prompt is due only when the counter equals 30, 60, 90, 120 or
	 * 150, and -1 disables it. Showing also bumps the counter, e.g. 30 becomes 31, so the same
	 * value does not trigger twice; other calls to addVoteAlert must advance it from 25 to 30.
	 */
	public static boolean mustShowVoteAlert(Context context) {
		boolean is_showed = false;
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		int show_vote = preferences.getInt("show_vote", 25);
		if (show_vote != -1 && show_vote % 30 == 0 && show_vote < 151) {
			addVoteAlert(context);
			is_showed = true;
		}
		return is_showed;
	}
	
	/**
	 * Read-increment-write with the same default of 25, saved synchronously with commit.
	 */
	public static void addVoteAlert(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		int show_vote = preferences.getInt("show_vote", 25);
		SharedPreferences.Editor editor = preferences.edit();
	    editor.putInt("show_vote", ++show_vote);
	    editor.commit();
	}
	
	public static void removeVoteAlert(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
	    // -1 is the value mustShowVoteAlert treats as disabled.
	    editor.putInt("show_vote", -1);
	    editor.commit();
	}
	
	public static boolean switchCache(Context context, boolean is_sd) {
		boolean move_cache = true;
		File toDir;	
		if (is_sd) toDir = CacheContent.getExternalDir();
		else toDir = CacheContent.getInternalDir(context);
		// Under 35 MB free at the target, no file is moved. The preference pref_bkg_sd is set to
		// the opposite of is_sd and false is returned.
		float space_left = megabytesAvailable(toDir);
		if (space_left < 35) {
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean("pref_bkg_sd", (is_sd) ? false : true);
			editor.commit();
			move_cache = false;
		} else {
			ArrayList<CacheContent> caches = CacheContent.getAllCaches(context);
			for (CacheContent cache : caches) {
				File fromPath = cache.getSavePath();
				File toPath = new File(toDir+File.separator+cache.dirName);
				if (!toPath.exists()) toPath.mkdirs();
				if (fromPath.isDirectory()) {
					String[] children = fromPath.list();
			        for (int i = 0; i < children.length; i++) {
			        	File fileFrom = new File(fromPath, children[i]);
			        	File fileTo = new File(toDir+File.separator+cache.dirName, children[i]);
			        	try {
							// moveFile copies and closes both streams; the source file is deleted
							// only after a successful copy, so a failed copy leaves it in the old
							// place.
							if (moveFile(new FileInputStream(fileFrom), new FileOutputStream(fileTo))) fileFrom.delete();
						} catch (Exception e) {
							e.printStackTrace();
						}
			        }
				}
				// Only the five known cache types are pointed at the new location. Any other type
				// keeps its old directory even though its files were moved.
				switch (cache.cache_type) {
					case CacheContent.TYPE_IMAGE:
						CacheImage.setDir(is_sd);
						break;
					case CacheContent.TYPE_LISTING:
						CacheListing.setDir(is_sd);
						break;
					case CacheContent.TYPE_POST:
						CachePost.setDir(is_sd);
						break;
					case CacheContent.TYPE_PUSH:
						CachePush.setDir(is_sd);
						break;
					case CacheContent.TYPE_SUGGESTION:
						CacheSuggestions.setDir(is_sd);
						break;
				}
			}
			
			// This runs after every setDir call, so ImageManager is given CacheImage's path once
			// the switch has been applied; DownloadSync's directory is reset to null.
			DownloadSync.cacheDir = null;
			ImageManager.cacheDir = CacheImage.getInstance(context).getSavePath();
		}
		return move_cache;
	}
	
	/**
	 * Copies the whole input in one transferTo from position 0 and closes both channels, which
	 * also closes their streams, so the caller must not reuse them. The source file is not deleted
	 * here.
	 */
	public static boolean moveFile(FileInputStream from, FileOutputStream to) {
		FileChannel fcin = from.getChannel();
		FileChannel fcout = to.getChannel();
		try {
			fcin.transferTo(0, fcin.size(), fcout);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			if (fcin != null) {
				try {
					fcin.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (fcout != null) {
				try {
					fcout.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return true;
	}
	
	/**
	 * A directory that cannot be created keeps the 100-byte placeholder, about 0.0001 MB, which is
	 * below any sensible threshold. The longs avoid int overflow; e.g. 4096-byte blocks times 2560
	 * free blocks give 10,485,760 bytes, which is 10.0 MB.
	 */
	public static float megabytesAvailable(File cacheDir) {
	    boolean cntDir = true;
	    StatFs stat;
		long bytesAvailable = 100L;
		if (!cacheDir.exists()) cntDir = cacheDir.mkdirs();
		if (cntDir) {
			stat = new StatFs(cacheDir.getPath());
			bytesAvailable = (long) stat.getBlockSize() * (long) stat.getAvailableBlocks();
		}
	    return bytesAvailable / (1024.f * 1024.f);
	}
	
	/**
	 * Lower-cases the title, turns every character outside a-z and 0-9 into '-' and collapses
	 * runs. replaceFirst then removes only one end: "Ciao, Mondo!" becomes "ciao-mondo", but
	 * "-ab-" becomes "ab-". Accented letters become dashes.
	 */
	public static String getTitledUrl(String title) {
		if (title != null) {
			title = title.toLowerCase();
			title = title.replaceAll("[^a-z0-9]", "-");
			title = title.replaceAll("-{2,}", "-");
			title = title.replaceFirst("^-|-$", "");
		}
		return title;
	}

   /**
    * The settings intent is resolved once, when the dialog is built. The dialog cannot be
    * cancelled with Back, so only "OK" (open the settings if an intent was found) or "Chiudi"
    * closes it. The caller must show the returned dialog.
    */
   public static AlertDialog getSearchDialogEnable(AlertDialog.Builder builder, final Activity activity) {
      final Intent prefIntent = Utils.getSearchableIntent(activity.getApplicationContext());
      final String app_name = activity.getString(R.string.app_name);
      String msg_title = String.format(activity.getString(R.string.pref_enable_search_title),app_name);
      String html_format_string = activity.getString(R.string.pref_enable_search_msg);
      Spanned msg_text = Html.fromHtml(String.format(html_format_string, app_name));
      
      builder.setTitle(msg_title)
         .setMessage(msg_text)
         .setCancelable(false)
         .setIcon(R.drawable.icon)
         .setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
               try {
                  dialog.dismiss();
                  if (prefIntent != null) {
                     activity.startActivity(prefIntent);
                  }
               } catch (Exception e) {
                  e.printStackTrace();
               }
            }
         })
         .setNegativeButton("Chiudi", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
               dialog.dismiss();
            }
         });
         
         return builder.create();
   }

   /**
    * Prefers the Quick Search Box searchable-items screen and falls back to the system search
    * settings; null if neither can be resolved.
    */
   public static Intent getSearchableIntent(Context context) {
      Intent prefIntent = null;
      try {
         String action = "com.android.quicksearchbox.action.SEARCHABLE_ITEMS";
         if (isIntentAvailable(context, action)) {
            prefIntent = new Intent(action);
         } else if (isIntentAvailable(context, "android.search.action.SEARCH_SETTINGS")) {
            prefIntent = new Intent("android.search.action.SEARCH_SETTINGS");
         }
      } catch (Exception e) {
         e.printStackTrace();
         prefIntent = null;
      }
      return prefIntent;
   }

   /**
    * MATCH_DEFAULT_ONLY counts only activities that accept the DEFAULT category, the ones
    * startActivity can reach with this implicit intent.
    */
   public static boolean isIntentAvailable(Context context, String action) {
      final PackageManager packageManager = context.getPackageManager();
      final Intent intent = new Intent(action);
      List<ResolveInfo> list = packageManager.queryIntentActivities(intent,
         PackageManager.MATCH_DEFAULT_ONLY);
      return list.size() > 0;
   }

   /**
    * Reports false for every context; the argument is not read.
    */
   public static boolean isEmulator(Context c) {
   	return false;
   }
   
   public static String getScreenCategory(Context c) {
      // The mask keeps only the screen-size bits of screenLayout; an undefined size falls to
      // "default".
      int screenSize = c.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

      String screenCategory;
      switch (screenSize) {
         case Configuration.SCREENLAYOUT_SIZE_SMALL:
            screenCategory =  "small";
            break;
         case Configuration.SCREENLAYOUT_SIZE_NORMAL:
            screenCategory =  "normal";
            break;
         case Configuration.SCREENLAYOUT_SIZE_LARGE:
            screenCategory =  "large";
            break;
         case Configuration.SCREENLAYOUT_SIZE_XLARGE:
             screenCategory =  "xlarge";
             break;
         default:
            screenCategory =  "default";
            break;
      }
      return screenCategory;
   } 
   
   public static String getDisplayMetrics(Context c) {
      final DisplayMetrics metrics = new DisplayMetrics();
      WindowManager wm = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
      wm.getDefaultDisplay().getMetrics(metrics);
      String dpi;
      // Only exact densities match, so values such as 213 or 480 dpi report "default".
      switch (metrics.densityDpi){
         case DisplayMetrics.DENSITY_LOW:
            dpi = "ldpi";
            break;
         case DisplayMetrics.DENSITY_MEDIUM:
            dpi = "mdpi";
            break;
         case DisplayMetrics.DENSITY_HIGH:
            dpi = "hdpi";
            break;
         case DisplayMetrics.DENSITY_XHIGH:
            dpi = "xhdpi";
            break;
         default:
            dpi = "default";
            break;
      }
      return dpi;
   }

   public static String getOrientation(Context c) {
      String orientation;
      // From API 8 the work goes to DisplayRotation. Older releases map rotations 0 and 180 to
      // portrait and 90 and 270 to landscape, and any other value counts as portrait.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
         orientation = DisplayRotation.getOrientation(c);
      } else {
         Display display = ((WindowManager) c.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
         int rotation = display.getOrientation();
         switch (rotation) {
            case Surface.ROTATION_0:
            case Surface.ROTATION_180:
               orientation =  "portrait";
               break;
            case Surface.ROTATION_90:
            case Surface.ROTATION_270:
               orientation =  "landscape";
               break;
            default:
               orientation =  "portrait";
               break;
         }
      }
      return orientation;
   }
}
