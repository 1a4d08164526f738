/*
 * Backs the media content URIs with one in-memory SQLite database per provider instance, creating
 * a table per media kind in onCreate and mapping each URI to a table by its path. Queries,
 * inserts, deletes and updates pass straight to that table, and an insert answers the URI with the
 * new row id appended.
 */
package com.velvadex;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

/**
 * The device's media store, as far as the app reads it: the `media` authority's tables in SQLite,
 * filled with the rows that a test inserts.
 */
public class MediaStoreProvider extends ContentProvider {

	/**
	 * Each pair is a table name and its column list. The columns carry no declared type, so SQLite
	 * keeps each value in the storage class it was inserted with, text or integer.
	 */
	private static final String[][] TABLES = {
			{"images_media", "_data, _size, mime_type, date_modified, bucket_id, bucket_display_name"},
			{"video_media", "_data, _size, mime_type, date_modified, bucket_id, bucket_display_name"},
			{"audio_media", "_data, _size, mime_type, date_modified, _display_name, artist_id, artist, album_id, album, duration, track, title, year"},
			{"audio_albums", "album, album_art, numsongs, artist"},
			{"file", "_data, _size, mime_type, date_modified, title, media_type"},
			{"images_thumbnails", "image_id, _data, kind"},
			{"video_thumbnails", "video_id, _data, kind"},
	};

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		// A null path creates an in-memory database, so each provider instance starts empty; _id
		// INTEGER PRIMARY KEY makes the row id the value that insert answers, starting at 1.
		db = SQLiteDatabase.create(null);
		for (String[] table : TABLES) {
			db.execSQL("CREATE TABLE " + table[0] + " (_id INTEGER PRIMARY KEY, " + table[1] + ")");
		}
		return true;
	}

	/** content://media/external/images/media -> images_media */
	private static String table(Uri uri) {
		return TextUtils.join("_", uri.getPathSegments().subList(1, uri.getPathSegments().size()));
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return ContentUris.withAppendedId(uri, db.insert(table(uri), null, values));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return db.delete(table(uri), selection, selectionArgs);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return db.update(table(uri), values, selection, selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
