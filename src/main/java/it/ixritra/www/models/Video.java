/*
 * Video model filled from a JSON object, either one passed in or the first element of a cached
 * array read by setDataFromJSON, which deletes the cached file when parsing there fails.
 * getHtmlContent returns the plain description and getDataFormat formats the stored date.
 */
package it.ixritra.www.models;

import android.content.Context;

import it.ixritra.www.cache.CacheContent;
import it.ixritra.www.utils.Utils;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Video model: mytype CONT_VIDEO and mediaType MEDIA_VIDEO. The constructors always leave
 * download_url null.
 */
public class Video extends AbstractContent {
	private String description;
	private long data;
	/**
	 * Null unless a video_link key is parsed.
	 */
	public String video_link = null;

	public Video() {
		mytype = CONT_VIDEO;
		mediaType = MEDIA_VIDEO;
		download_url = null;
	}

	public Video(JSONObject ob) {
		mytype = CONT_VIDEO;
		mediaType = MEDIA_VIDEO;
		setVideo(ob);
		// Assigned after setVideo, which never sets download_url.
		download_url = null;
	}

	private void setVideo(JSONObject ob) {
		isError = false;
		try {
			// video_id takes priority; otherwise the digits of post_id are kept and the first nine
			// are parsed, e.g. p-12345678901 gives 123456789, which fits in an int; fewer than
			// nine digits throws and sets isError.
			if (ob.has("video_id")) {
				id = ob.getInt("video_id");
			} else if (ob.has("post_id")) {
				/* prime 9 cifre del post_id */
				id = Integer.valueOf(ob.getString("post_id").replaceAll("[^\\d]", "").substring(0,9));
			}
			if (ob.has("post_title")) {
				titolo = (String) Utils.setValueDef(ob.getString("post_title"), "");
			}
			if (ob.has("post_data")) {
				data = Utils.setLongDate(ob.getString("post_data"));
			}
			if (ob.has("description")) {
				description = (String) Utils.setValueDef(ob.getString("description"), "");
			}
			if (ob.has("post_image_video")) {
				immagine = (String) Utils.setValueDef(ob.getString("post_image_video"), null);
			} else if (ob.has("post_image")) {
				immagine = (String) Utils.setValueDef(ob.getString("post_image"), null);
			}
			if (ob.has("video_link"))
				video_link = (String) Utils.setValueDef(
						ob.getString("video_link"), null);

		} catch (Exception e) {
			e.printStackTrace();
			isError = true;
		}
	}

	public void setDataFromJSON(Context contesto) {
		String postContent = getContentFromFile(contesto, download_url);

		try {
			JSONArray array = new JSONArray(postContent);
			JSONObject object = array.getJSONObject(0);
			setVideo(object);
			// Unlike Post, a failure inside setVideo leaves alldata true and keeps the cached
			// file; only errors raised here delete it.
			alldata = true;
		} catch (Exception e) {
			e.printStackTrace();
			isError = true;
			alldata = false;

			CacheContent tempCache = CacheContent.getCache(contesto,mytype);
			File fileCache = tempCache.getCacheFile(download_url);
			if (fileCache != null && fileCache.isFile())
				fileCache.delete();
		}
	}

	public String getHtmlContent() {
		// Plain description text, not wrapped in HTML; null if no description was parsed.
		return description;
	}

	public String getDataFormat(String format) {
		return Utils.getDataWithFormat(data, format);
	}

	/**
	 * Sizes array disponibili per la presente istanza
	 */
	public ArrayList<Integer> getImagesSizes() {
		// Only the listing size is offered for videos.
		ArrayList<Integer> arrayDisp = new ArrayList<Integer>();
		arrayDisp.add(ImageManager.SIZE_LISTING);
		return arrayDisp;
	}

}
