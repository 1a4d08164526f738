/*
 * Serves MediaStore listings as JSON, handling GET and POST the same way and choosing the listing
 * by path info in serveMedia. Each listing is defined by a pair of fixed arrays: query columns,
 * and the JSON keys written at the same index. writeQueryResult runs a content-resolver query and
 * writes {"content":[...]} with one object per row. writeFileList writes {"content":{id:path}} for
 * thumbnail tables, and writeThumbnail sends a single JPEG. The album listings read an optional
 * JSON list of ids through readStringArray, which becomes an OR selection. A SecurityException
 * from a query gives an empty listing instead of an error.
 */
package com.velvadex;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.JsonWriter;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.eclipse.jetty.http.MimeTypes;
import org.apache.commons.fileupload.util.Streams;

public class MediaListServlet extends HttpServlet {
	/**
	 * Each column array pairs by index with its key array, so the two must keep the same length
	 * and order.
	 */
	private static final String[] imageColumns = { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
			MediaStore.Images.Media.SIZE, MediaStore.Images.Media.MIME_TYPE, MediaStore.Images.Media.DATE_MODIFIED,
			MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME };

	private static final String[] imageKeys = { "id", "path", "size", "mime", "mTime", "bucketId", "bucketName" };

	/**
	 * writeFileList uses the first column as the JSON name and the second as the file path.
	 */
	private static final String[] imageThumbnailColumns = { MediaStore.Images.Thumbnails.IMAGE_ID,
			MediaStore.Images.Thumbnails.DATA };

	private static final String[] videoColumns = { MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA,
			MediaStore.Video.Media.SIZE, MediaStore.Video.Media.MIME_TYPE, MediaStore.Video.Media.DATE_MODIFIED,
			MediaStore.Video.Media.BUCKET_ID, MediaStore.Video.Media.BUCKET_DISPLAY_NAME };

	private static final String[] videoKeys = { "id", "path", "size", "mime", "mTime", "bucketId", "bucketName" };

	private static final String[] videoThumbnailColumns = { MediaStore.Video.Thumbnails.VIDEO_ID,
			MediaStore.Video.Thumbnails.DATA };

	private static final String[] audioColumns = { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA,
			MediaStore.Audio.Media.SIZE, MediaStore.Audio.Media.MIME_TYPE, MediaStore.Audio.Media.DATE_MODIFIED,
			MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media.ARTIST_ID, MediaStore.Audio.Media.ARTIST, 
			MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.DURATION,
			MediaStore.Audio.Media.TRACK, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.YEAR };

	private static final String[] audioKeys = { "id", "path", "size", "mime", "mTime", "name", "artistId", "artist", "albumId",
			"album", "duration", "track", "title", "year" };

	private static final String[] albumColumns = { MediaStore.Audio.Albums._ID, MediaStore.Audio.Albums.ALBUM,
			MediaStore.Audio.Albums.ALBUM_ART, MediaStore.Audio.Albums.NUMBER_OF_SONGS, MediaStore.Audio.Albums.ARTIST };

	/**
	 * The album-art column is written under an empty JSON name.
	 */
	private static final String[] albumKeys = { "id", "name", "", "numSongs", "artist" };

	private static final String[] fileColumns = { MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.DATA,
			MediaStore.Files.FileColumns.SIZE, MediaStore.Files.FileColumns.MIME_TYPE, MediaStore.Files.FileColumns.DATE_MODIFIED,
			MediaStore.Files.FileColumns.TITLE, MediaStore.Files.FileColumns.MEDIA_TYPE };

	private static final String[] fileKeys = { "id", "path", "size", "mime", "mTime", "title", "mediaType" };

	/**
	 * The files table of the external volume, used by the /files listing.
	 */
	public static final Uri filesUri = MediaStore.Files.getContentUri("external");

	/**
	 * Each entry becomes one "mime_type=?" argument of the /files selection, so the array length
	 * sets the number of OR terms.
	 */
	public static final String[] documentMimeTypes = { "application/pdf", "text/html", "text/comma-separated-values", "text/plain", "",
			"application/msword", "application/vnd.ms-powerpoint", "application/vnd.ms-excel",
			"application/vnd.openxmlformats-officedocument.presentationml.presentation",
			"application/vnd.openxmlformats-officedocument.presentationml.template",
			"application/vnd.openxmlformats-officedocument.presentationml.slideshow",
			"application/vnd.openxmlformats-officedocument.wordprocessingml.document",
			"application/vnd.openxmlformats-officedocument.wordprocessingml.template",
			"application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
			"application/vnd.openxmlformats-officedocument.spreadsheetml.template",
			"application/vnd.oasis.opendocument.text",
			"application/vnd.oasis.opendocument.text-template",
			"application/vnd.oasis.opendocument.spreadsheet",
			"application/vnd.oasis.opendocument.spreadsheet-template" };

	/**
	 * The Images thumbnail URI selects image thumbnails; any other URI falls through to the video
	 * thumbnail lookup.
	 */
	private void writeThumbnail(HttpServletResponse response, Uri uri, int id) {
		HttpService context = (HttpService)getServletContext().getAttribute("service");
		Bitmap thumbnail;
		if (uri.equals(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI))
			thumbnail = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), id,
					MediaStore.Images.Thumbnails.MINI_KIND, null);
		else
			thumbnail = MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(), id,
					MediaStore.Video.Thumbnails.MINI_KIND, null);
		try {
			if (thumbnail != null) {
				OutputStream stream = response.getOutputStream();
				// The bitmap is written straight to the body as a JPEG at quality 80.
				thumbnail.compress(Bitmap.CompressFormat.JPEG, 80, stream);
				stream.close();
			} else {
				// With no thumbnail for the id, the reply is 404.
				response.setStatus(404);
			}
		} catch (IOException e) {
			response.setStatus(500);
		}
		// The bitmap is recycled whether or not the write succeeded, freeing its pixel memory at
		// once.
		if (thumbnail != null)
			thumbnail.recycle();
	}

	// Maps the first column to the second (a file path) for every file that still exists
	private void writeFileList(HttpServletResponse response, Uri uri, String[] cols) {
		Cursor cursor = null;
		HttpService context = (HttpService)getServletContext().getAttribute("service");
		// These indexes keep their value of 0 only when there is no cursor, and then they are
		// never read.
		int metadataColumn = 0;
		int dataColumn = 0;
		try {
			cursor = context.getContentResolver().query(uri, cols, null, null, null);
		} catch (SecurityException e) {
			// cursor will remain null
		}
		// A query that failed or was denied leaves this block and the row loop skipped, so the
		// reply is an empty object.
		if (cursor != null) {
			metadataColumn = cursor.getColumnIndex(cols[0]);
			dataColumn = cursor.getColumnIndex(cols[1]);
		}
		try {
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(response.getOutputStream(), "utf-8"), 256 * 1024);
			JsonWriter jsonWriter = new JsonWriter(writer);
			jsonWriter.beginObject();
			jsonWriter.name("content").beginObject();
			if (cursor != null) {
				while (cursor.moveToNext()) {
					String data = cursor.getString(dataColumn);
					File src = new File(data);
					// Rows whose file no longer exists on disk are left out.
					if (src.exists()) {
						jsonWriter.name(cursor.getString(metadataColumn));
						jsonWriter.value(data);
					}
				}
			}
			jsonWriter.endObject();
			jsonWriter.endObject();
			jsonWriter.close();
			response.setContentType(MimeTypes.Type.APPLICATION_JSON.toString());
			response.setStatus(200);
		} catch (UnsupportedEncodingException e) {
			response.setStatus(500);
			Log.e("Velvadex", "unknown encoding", e);
		} catch (IOException e) {
			response.setStatus(500);
			Log.e("Velvadex", "unable to write JSON data", e);
		}
		// The cursor is closed after the reply, whether or not writing failed.
		if (cursor != null)
			cursor.close();
	}

	private void writeQueryResult(HttpServletResponse response, Uri uri, String[] queryColumns, String[] keys, String selectionDataField,
			String[] selectionData) {
		Cursor cursor;
		HttpService context = (HttpService)getServletContext().getAttribute("service");
		String selection = null;
		// For example, field "album_id" with ids ["3","7"] builds "album_id=? OR album_id=?", and
		// the ids are bound in that order.
		if (selectionDataField != null) {
			// one "field=?" term per selection argument
			selection = "";
			for (String s : selectionData) {
				if (!selection.isEmpty())
					selection += " OR ";
				selection += selectionDataField + "=?";
			}
		}
		try {
			cursor = context.getContentResolver().query(uri, queryColumns, selection, selectionData, null);
		} catch (SecurityException e) {
			cursor = null;
		}
		// Column indexes are looked up once per query, not once per row.
		int[] queryColumnsIndex = new int[queryColumns.length];
		if (cursor != null) {
			for (int i = 0; i < queryColumns.length; i++)
				queryColumnsIndex[i] = cursor.getColumnIndex(queryColumns[i]);
		}
		try {
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(response.getOutputStream(), "utf-8"), 256 * 1024);
			JsonWriter jsonWriter = new JsonWriter(writer);
			jsonWriter.beginObject();
			jsonWriter.name("content").beginArray();
			if (cursor != null) {
				while (cursor.moveToNext()) {
					jsonWriter.beginObject();
					for (int i = 0; i < queryColumnsIndex.length; i++) {
						int col = queryColumnsIndex[i];
						// Each cell's type is read from the cursor; a BLOB hits the default case,
						// so its key is left out of that row's object.
						switch (cursor.getType(col)) {
						case Cursor.FIELD_TYPE_INTEGER:
							// Integers are written as long, so sizes and timestamps keep their
							// full range.
							jsonWriter.name(keys[i]).value(cursor.getLong(col));
							break;

						case Cursor.FIELD_TYPE_FLOAT:
							jsonWriter.name(keys[i]).value(cursor.getFloat(col));
							break;

						case Cursor.FIELD_TYPE_STRING:
							jsonWriter.name(keys[i]).value(cursor.getString(col));
							break;

						case Cursor.FIELD_TYPE_NULL:
							jsonWriter.name(keys[i]).nullValue();
							break;

						default:
							break;
						}
					}
					jsonWriter.endObject();
				}
			}
			jsonWriter.endArray();
			jsonWriter.endObject();
			jsonWriter.close();
			response.setContentType(MimeTypes.Type.APPLICATION_JSON.toString());
			response.setStatus(200);
		} catch (UnsupportedEncodingException e) {
			response.setStatus(500);
			Log.e("Velvadex", "unknown encoding", e);
		} catch (IOException e) {
			response.setStatus(500);
			Log.e("Velvadex", "unable to write JSON data", e);
		}
		if (cursor != null)
			cursor.close();
	}

	/**
	 * An empty body returns null, which callers treat as no filter. Otherwise the body must be a
	 * JSON object holding an array under key, or JSONException follows.
	 */
	private String[] readStringArray(HttpServletRequest request, String key) throws IOException, JSONException {
		String postString = Streams.asString(request.getInputStream(), "utf-8");
		JSONArray idArrayJson;
		String[] ids = null;
		if (!postString.isEmpty()) {
			JSONObject json = new JSONObject(postString);
			idArrayJson = json.getJSONArray(key);
			ids = new String[idArrayJson.length()];
			for (int i = 0; i < idArrayJson.length(); i++)
				ids[i] = idArrayJson.getString(i);
		}
		return ids;
	}
	
	private void serveMedia(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String uri = request.getPathInfo();
		response.setContentType(MimeTypes.Type.APPLICATION_JSON.toString());
		// These no-cache headers and the JSON content type are set before routing, so every
		// branch, the 404 included, carries them.
		response.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
		response.setHeader("Pragma", "no-cache");
		response.setHeader("Expires", "0");
		if (uri != null) {
			if (uri.equals("/images")) {
				writeQueryResult(response, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageColumns, imageKeys, null, null);
				return;
			} else if (uri.startsWith("/imageThumbnail/")) {
				// 16 is the length of "/imageThumbnail/" (and of "/videoThumbnail/");
				// "/imageThumbnail/42" gives id 42, and a non-numeric tail throws
				// NumberFormatException.
				writeThumbnail(response, MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, Integer.parseInt(uri.substring(16)));
				return;
			} else if (uri.equals("/imageThumbnails")) {
				writeFileList(response, MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, imageThumbnailColumns);
				return;
			} else if (uri.equals("/videos")) {
				writeQueryResult(response, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videoColumns, videoKeys, null, null);
				return;
			} else if (uri.equals("/videoThumbnails")) {
				writeFileList(response, MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, videoThumbnailColumns);
				return;
			} else if (uri.startsWith("/videoThumbnail/")) {
				writeThumbnail(response, MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, Integer.parseInt(uri.substring(16)));
				return;
			} else if (uri.equals("/albums")) {
				try {
					String[] ids = readStringArray(request, "ids");
					// With no body, the selection stays null and every album is listed.
					String selection = ids != null ? MediaStore.Audio.Albums._ID : null;
					writeQueryResult(response, MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, albumColumns, albumKeys, selection,
							ids);
					return;
				} catch (JSONException e) {
					Log.e("Velvadex", "FileOpsServlet", e);
					response.sendError(400);
					return;
				}
			} else if (uri.equals("/albumsMedias")) {
				try {
					String[] ids = readStringArray(request, "albums");
					String selection = ids != null ? MediaStore.Audio.Media.ALBUM_ID : null;
					writeQueryResult(response, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, audioColumns, audioKeys, selection,
							ids);
					return;
				} catch (JSONException e) {
					Log.e("Velvadex", "FileOpsServlet", e);
					response.sendError(400);
					return;
				}
			} else if (uri.equals("/files")) {
				writeQueryResult(response, filesUri, fileColumns, fileKeys, MediaStore.Files.FileColumns.MIME_TYPE,
						documentMimeTypes);
				return;
			}
		}
		// Unknown or missing paths get 404.
		response.setStatus(404);
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		serveMedia(request, response);
	}

	/**
	 * POST shares the GET routing, so clients can send an id list in the body for the album
	 * routes.
	 */
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		serveMedia(request, response);
	}
}
