/*
 * Article model filled from a JSON object, either one passed in or the first element of the array
 * cached at download_url; lighter constructors take only a URL or a favourites row. setPost copies
 * the keys it knows into fields and flags isError on any parse failure. setPostFromJSON drives it
 * from the cache and deletes the cached file when the data is bad. getHtmlContent wraps
 * post_content in a minimal HTML page after replacing video placeholders with linked cover images.
 */
package it.ixritra.www.models;

import android.content.Context;
import android.database.Cursor;

import it.ixritra.www.cache.CacheContent;
import it.ixritra.www.utils.DBNews;
import it.ixritra.www.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Article model with mytype CONT_POST. Keys missing from the JSON leave the current field values
 * untouched.
 */
public class Post extends AbstractContent implements Cloneable
{
	/**
	 * Publication time as the long returned by Utils.setLongDate; getDataFormat formats it.
	 */
	private long post_data;
	public String post_content;
	
	public JSONArray categories = null;
	public JSONArray tags = null;
	/**
	 * Null until a thumbsObj key is parsed, which replaces the list rather than adding to it.
	 */
	public ArrayList<FotoSingola> thumbs = null;
	
	public String video_link = null;
	public String fotogallery_link = null;
	public String post_url = null;
	/**
	 * Related articles, each built through the JSON constructor, so nested entries may carry their
	 * own correlati.
	 */
	public ArrayList<AbstractContent> correlati = null;
	/**
	 * Stays 0 unless the key exists; optInt also yields 0 for a value that is not a number.
	 */
	public int post_album_images = 0;
	
	public Post()
	{
		mytype = CONT_POST;
	}
	/**
	 * The cursor holds a row of the favourites table, read at its PreferitiMetaData positions.
	 */
	public Post(Cursor cursor)
	{
		mytype = CONT_POST;
		// A favourites row stores only title, image and download URL, so every other field keeps
		// its default.
		titolo = cursor.getString(DBNews.PreferitiMetaData.indexTITOLO);
		immagine = cursor.getString(DBNews.PreferitiMetaData.indexIMMAGINE);
		download_url = cursor.getString(DBNews.PreferitiMetaData.indexDOWNLOAD_URL);
	}
	public Post(String content_url)
	{
		mytype = CONT_POST;
		// Only the URL is known here; setPostFromJSON loads the rest from the cache.
		download_url = content_url;
	}
	public Post(JSONObject ob) {
		mytype = CONT_POST;
		setPost(ob);
	}
	private void setPost(JSONObject ob){
		// Cleared first so that a good parse resets an earlier error; a failure part way through
		// keeps the fields assigned before it.
		isError = false;
		try {
			if(ob.has("post_id"))
				id = ob.getInt("post_id");
			if(ob.has("post_title"))
				titolo = (String) Utils.setValueDef(ob.getString("post_title"),"");
			if(ob.has("post_data"))
				post_data = Utils.setLongDate( ob.getString("post_data"));
			if(ob.has("type_media"))
				mediaType = setMediaType(ob.getString("type_media"));
			if(ob.has("post_content"))
				post_content = (String) Utils.setValueDef(ob.getString("post_content"),"");
			// post_image_video takes priority over post_image when both are present.
			if(ob.has("post_image_video")){
				immagine = (String) Utils.setValueDef(ob.getString("post_image_video"),null);
			} else if(ob.has("post_image")){
				immagine = (String) Utils.setValueDef(ob.getString("post_image"),null);
			}
			if(ob.has("download_url"))
				download_url = (String) Utils.setValueDef(ob.getString("download_url"),null);
			if(ob.has("post_url"))
				post_url = (String) Utils.setValueDef(ob.getString("post_url"),null);
			
			if(ob.has("categories"))
				categories = Utils.getJsonArray(ob,"categories");
			if(ob.has("tags"))
				tags = Utils.getJsonArray(ob,"tags");
			if(ob.has("thumbsObj"))
			{
				thumbs = new ArrayList<FotoSingola>();
				JSONArray array2 = Utils.getJsonArray(ob,"thumbsObj");
				int jsize = array2.length();
				for(int i = 0;i<jsize;i++)
				{
					thumbs.add(new FotoSingola(array2.getJSONObject(i)));	
				}
			}	
			if(ob.has("video_link"))
				video_link = (String) Utils.setValueDef(ob.getString("video_link"),null);
			
			if(ob.has("post_album_images"))
				post_album_images = ob.optInt("post_album_images");
			
			if(ob.has("fotogallery_link"))
				fotogallery_link = (String) Utils.setValueDef(ob.getString("fotogallery_link"),null);
			if(ob.has("correlati")){
				correlati = new ArrayList<AbstractContent>();
				JSONArray array2 = Utils.getJsonArray(ob,"correlati");
				int jsize = array2.length();
				for(int i = 0;i<jsize;i++)
				{
					// Each related post parses on its own; an error in one does not set this
					// post's isError.
					correlati.add(new Post(array2.getJSONObject(i)));	
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			isError = true;
		}
	}
	public void setPostFromJSON(Context contesto)
	{
		// Reads the cached text for download_url; it must be a JSON array whose first element
		// holds the post.
		String postContent = getContentFromFile(contesto, download_url);
		
		try {
			JSONArray array = new JSONArray(postContent);
			JSONObject object = array.getJSONObject(0);
			setPost(object);
			// setPost catches its own errors, so alldata becomes true even when setPost set
			// isError; the check below still deletes the file in that case.
			alldata = true;
		} catch (Exception e) {
			e.printStackTrace();
			alldata = false;
			isError = true;
		}
		// Covers failures both here and inside setPost.
		if(isError){
			CacheContent tempCache = CacheContent.getCache(contesto,mytype);
			File fileCache = tempCache.getCacheFile(download_url);
			if(fileCache != null && fileCache.isFile())
				fileCache.delete();
		}
	}
	public String getHtmlContent() {
		String risultato = "";
		if(post_content != null)
		{
			// Rewrites post_content in place, so later calls find no placeholders left.
			checkPlaceholderVideo();
			
			risultato = "<!doctype html>"
			+"<html><head><meta charset='UTF-8'>"
			+"<style type='text/css'>"
			+"img {max-width: 100%;height:initial;} div,p,span,a {max-width: 100%;}"
			+"a {text-decoration: none; color: #004dd6;}"
			+"</style>"
			+"</head><body style='margin:0;padding:0;line-height:140%;'>"
			+post_content
			+"</body></html>";
		}
		// Empty string when there is no content.
		return risultato;
	}
	private boolean checkPlaceholderVideo(){
		//faccio il check per i video placeholders
		if(post_content.contains("placeholder_video:")){
			String widget_video = "<a href='%s'><img src='%s' /></a><br />";
			
			//<!-- placeholder_video: -->
			Pattern p1 = Pattern.compile("<!-- ?placeholder_video:([^ ]+) ?-->");
			// Captures the file name without extension: for a path ending in /abcd1234.mp4, group
			// 1 is abcd1234.
			Pattern p2 = Pattern.compile("/([^/\\.]+)\\.mp4");
			Matcher m1 = p1.matcher(post_content);
			
			while (m1.find()) {
				// Everything after the colon up to a space; it becomes the link target.
				String videomp4 = m1.group(1);
				Matcher m2 = p2.matcher(videomp4);
				
				if(m2.find()){
					String video_id = m2.group(1);
					// le directory della cover sono gli ultimi quattro caratteri dell'id, dall'ultimo
					int idlenght = video_id.length();
					// For video_id abcd1234 the four directories are 4, 3, 2, 1.
					final char dir1 = video_id.charAt(--idlenght);
					final char dir2 = video_id.charAt(--idlenght);
					final char dir3 = video_id.charAt(--idlenght);
					final char dir4 = video_id.charAt(--idlenght);
					final String video_thumb = "http://image.media.example/media/__SIZE__/"+dir1+"/"+dir2+"/"+dir3+"/"+dir4+"/"+video_id+"/cover.png";
					//sostituisco nel post_content
					this.post_content = this.post_content.replace(m1.group(), String.format(widget_video, videomp4,video_thumb) );
				}
			}
		}
		return true;
	}
	public String getShareText(){
		String risultato = "";
		risultato += "Leggi questo articolo:\n";
		risultato += post_url.toString();
		return risultato;
	}
	public String getDataFormat(String format){
		return Utils.getDataWithFormat(post_data, format);
	}
	/**
	 * Sizes array disponibili per la presente istanza
	 */
	public ArrayList<Integer> getImagesSizes() {
		ArrayList<Integer> arrayDisp = new ArrayList<Integer>();
		arrayDisp.add(ImageManager.SIZE_LISTING);
		arrayDisp.add(ImageManager.SIZE_SINGLEPOST);
		// The featured size is offered only for isPrimoPiano posts.
		if(isPrimoPiano)
			arrayDisp.add(ImageManager.SIZE_PPIANO);
		return arrayDisp;
	}
	public String getPPianoImageUrl(Context contesto) {
		return getImgSrc(contesto, ImageManager.SIZE_PPIANO);
	}
	protected Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
	public Post clonePost()
	{
		Post newPost = null;
		try {
			// Object.clone makes a shallow copy, so the lists and JSON arrays are shared with the
			// original.
			newPost = (Post) this.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		// Null only if cloning fails.
		return newPost;
	}
	
}
