/*
 * SQLite store behind a process-wide singleton, holding favourite contents and a log of content
 * ids already notified. Each query method first calls open(), which reuses the helper's writable
 * database, and then works on the static mDb. The favourites methods check isPreferred before
 * writing, so togglePref, insert and delete act on the presence of a download URL. Notification
 * rows carry a yyyy-MM-dd date, which deleteOldNotification uses to drop entries older than seven
 * days.
 */
package it.ixritra.www.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import it.ixritra.www.models.AbstractContent;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DBNews {
	private static DBNews dbInstance = null;
	private static final int DB_VERSION = 1;
	private static final String DB_NAME = "dbnews.db";
	/**
	 * Static, so the last database opened is shared by all callers.
	 */
	private static SQLiteDatabase mDb = null;
	private DbHelper mDbHelper = null;

	public static DBNews getInstance(Context ctx) {
		if (dbInstance == null)
			dbInstance = new DBNews(ctx);

		return dbInstance;
	}

	private DBNews(Context ctx) {
		this.mDbHelper = new DbHelper(ctx, DB_NAME, null, DB_VERSION);
	}

	public synchronized boolean open() {
		try {
			mDb = mDbHelper.getWritableDatabase();
		}
		catch (SQLiteException sqle) {
			sqle.printStackTrace();
		}
		// Reports success only if a database object exists and is still open.
		return mDb != null && mDb.isOpen();
	}

	public synchronized void close() {
		if (mDb != null && mDb.isOpen()) 
			mDb.close();
	}
	
	/**
	 * The index constants follow the column order used in onCreate: _id, titolo, download_url,
	 * image, media_type.
	 */
	public static class PreferitiMetaData {

		public static final String TABLE			= "preferiti";
		public static final String DOWNLOAD_URL		= "download_url";
		public static final String TITOLO			= "titolo";
		public static final String IMMAGINE			= "image";
		public static final String MEDIA_TYPE		= "media_type";
		public static final String ID				= "_id";

		public static final int indexID				= 0;
		public static final int indexTITOLO			= 1;
		public static final int indexDOWNLOAD_URL 	= 2;
		public static final int indexIMMAGINE		= 3;
		public static final int indexMEDIA_TYPE		= 4;

	}

	
	public static class NotificationMetaData {

		public static final String TABLE			= "notifiche";
		public static final String ID				= "_id";
		public static final String CNT_ID			= "content_id";
		public static final String DATA				= "content_data";

		public static final int indexID				= 0;
		public static final int indexCNT_ID			= 1;
		public static final int indexDATA			= 2;

	}
	
	/**
	 * Pages hold 20 rows each, so page 2 builds the LIMIT "40,20", meaning skip 40 and take 20.
	 * The method returns null if opening or querying throws, and the caller owns the returned
	 * cursor.
	 */
	public Cursor getPreferred(int page) {
		Cursor cursor = null;
		try {
			open();
			final int nRowPerPage = 20;
			String limit = new StringBuilder(String.valueOf(page*nRowPerPage)).append(",").append(nRowPerPage).toString();
			cursor = mDb.query(
					PreferitiMetaData.TABLE, 
					null, null, null,
					null, null,
					PreferitiMetaData.ID + " ASC",
					limit);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return cursor;
	}
	
	/**
	 * Returns true as soon as any row has this download_url. It returns false when the database
	 * cannot be opened.
	 */
	public boolean isPreferred(String download_url) {
		Cursor cursor = null;
		boolean b = false;
		if (open()) {
			cursor = mDb.query(
					PreferitiMetaData.TABLE, 
					new String[]{PreferitiMetaData.ID}, 
					PreferitiMetaData.DOWNLOAD_URL + "=?",
					new String[] {download_url}, 
					null, null, null);

			if (cursor!=null) {
				if (cursor.moveToFirst()) {
					b = cursor.getCount() > 0 ? true : false;
					cursor.close();
				}
				else {
					cursor.close();
				}
			}
		}
			
		return b;
	}

	/**
	 * Returns true without inserting when the URL is already a favourite or the database is not
	 * open. It returns false only when the insert itself reports -1.
	 */
	public boolean insertPrefContent(AbstractContent abc) {
		ContentValues cv = null;
		boolean b = true;

		if (!isPreferred(abc.download_url.toString()) && open()) {
			cv = new ContentValues();
			cv.put(PreferitiMetaData.TITOLO, abc.titolo);
			cv.put(PreferitiMetaData.DOWNLOAD_URL, abc.download_url.toString());
			cv.put(PreferitiMetaData.IMMAGINE, abc.immagine.toString());
			cv.put(PreferitiMetaData.MEDIA_TYPE, abc.mediaType);

			long insertResult = mDb.insert(PreferitiMetaData.TABLE, null, cv);
			b = insertResult == -1 ? false : true;
		}
		
		return b;
		
	}

	/**
	 * Returns true when the URL is not a favourite. After a delete, it is true only if exactly one
	 * row went away, so two duplicate rows would give false.
	 */
	public boolean deletePrefContent(AbstractContent c) {
		boolean b = true;
		
		if (isPreferred(c.download_url.toString()) && open()) {
			int rowDeleted = mDb.delete(
					PreferitiMetaData.TABLE, 
					PreferitiMetaData.DOWNLOAD_URL + "=?", 
					new String[] {c.download_url.toString()});
			b = rowDeleted == 1 ? true : false;
		}
		
		return b;
	}
	
	/**
	 * Empties the favourites table and reports only whether the database opened, not how many rows
	 * were removed.
	 */
	public boolean deleteAllPrefContent() {
		boolean ok = false;
		if (open()) {
			mDb.delete(PreferitiMetaData.TABLE, null, null);
			ok = true;
		}
		return ok;
	}
	
	// 0 = rimosso dai preferiti, 1 = aggiunto, -1 = errore
	public int togglePref(AbstractContent abc) {
		// A failed delete or insert falls through to -1.
		if (isPreferred(abc.download_url.toString())) {
			if (deletePrefContent(abc))
				return 0;
		}
		else {
			if (insertPrefContent(abc))
				return 1;
		}
		return -1;
	}
	
	
	/**
	 * Same lookup pattern as isPreferred, but on content_id in the notifications table.
	 */
	public boolean isNotificationDone(String cnt_id) {
		Cursor cursor = null;
		boolean b = false;
		if (open()) {
			cursor = mDb.query(
					NotificationMetaData.TABLE, 
					new String[]{NotificationMetaData.ID}, 
					NotificationMetaData.CNT_ID + "=?",
					new String[] {cnt_id}, 
					null, null, null);

			if (cursor!=null) {
				if (cursor.moveToFirst()) {
					b = cursor.getCount() > 0 ? true : false;
					cursor.close();
				}
				else {
					cursor.close();
				}
			}
		}
			
		return b;
	}
	
	public boolean insertNotification(String cnt_id) {
		boolean b = false;
		ContentValues cv = new ContentValues();
		
		if (open()) {
			cv.put(NotificationMetaData.CNT_ID, cnt_id);
			// The date is stored as a yyyy-MM-dd string, so comparing strings in SQL matches
			// calendar order.
			SimpleDateFormat fd = new SimpleDateFormat("yyyy-MM-dd");
			cv.put(NotificationMetaData.DATA, fd.format(new Date()));
			b = mDb.insert(NotificationMetaData.TABLE, null, cv) != -1 ? true : false;
		}
		
		return b;
	}

	public boolean deleteOldNotification() {
		boolean b = true;
		if (open()) {
			long dataDB = System.currentTimeMillis();
			// 7 gg x 24h x 60m x 60s x 1000millisec = milliseconds elapsed of 7 days
			Date dataNow = new Date (dataDB - (7*24*60*60*1000) );
			SimpleDateFormat fd = new SimpleDateFormat("yyyy-MM-dd");
			// With today's date as 2000-01-10, the cutoff is "2000-01-03". Rows dated before it
			// are removed, except the row whose content_id is "enablesearch". The result is false
			// when no row matched.
			int rowDeleted = mDb.delete(
					NotificationMetaData.TABLE, 
					NotificationMetaData.DATA + " < ? AND " + NotificationMetaData.CNT_ID + " != ?", 
					new String[] {fd.format(dataNow), "enablesearch"});
			b = rowDeleted > 0 ? true : false;
		}
		else
			b = false;
		
		return b;
	}

	/**
	 * Inner helper that creates both tables on the first open of version 1.
	 */
	private class DbHelper extends SQLiteOpenHelper {

		public DbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
				int version) {
			super(context, name, factory, version);

		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			String SQL_CREATE_TABLE_PREFERITI = 
					"CREATE TABLE IF NOT EXISTS " + PreferitiMetaData.TABLE + " (" +
							PreferitiMetaData.ID + " integer primary key autoincrement, " +
							PreferitiMetaData.TITOLO + " text not null, " +
							PreferitiMetaData.DOWNLOAD_URL + " text not null, " +
							PreferitiMetaData.IMMAGINE + " text not null, " +
							PreferitiMetaData.MEDIA_TYPE + " integer not null " +
							" );";
			
			String SQL_CREATE_TABLE_NOTIFICHE = 
					"CREATE TABLE IF NOT EXISTS " + NotificationMetaData.TABLE + " (" +
							NotificationMetaData.ID + " integer primary key autoincrement, " +
							NotificationMetaData.CNT_ID + " text not null, " +
							NotificationMetaData.DATA + " date " +
							" );";
			

			db.execSQL(SQL_CREATE_TABLE_PREFERITI);
			db.execSQL(SQL_CREATE_TABLE_NOTIFICHE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
