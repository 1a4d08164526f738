/*
 * Checks the JSON HTTP API that lists images, videos, thumbnails, albums and their tracks,
 * documents, installed packages and the clipboard. setUp registers MediaStoreProvider for the
 * media authority, connects Wi-Fi, picks a free port and starts the server. Each media test
 * therefore writes rows into empty SQLite tables and reads them back over HTTP. insert writes the
 * rows through the content resolver; content fetches an endpoint, requires 200 and answers its
 * content array; tearDown stops the server.
 */
package com.velvadex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaStore;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Device.ShadowScanner.class)
public class MediaApiTest {

	private int port;

	@Before
	public void setUp() throws Exception {
		// Registered before the server starts, so the media queries in these tests land in the
		// provider's fresh in-memory tables.
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		Device.connectWifi("home");
		port = Device.usePort(Device.freePort());
		Device.startServer(false);
	}

	@After
	public void tearDown() {
		Device.stopServer();
	}

	/** Inserts a row of name/value pairs (numbers as integers) and answers its id. */
	private static long insert(Uri uri, Object... pairs) {
		// pairs alternates column name and value, so its length must be even. Numbers are stored
		// as long, so a value such as 3000000000, past Integer.MAX_VALUE (2147483647), keeps its
		// size; anything else, a File included, is stored as its String.valueOf text.
		ContentValues values = new ContentValues();
		for (int i = 0; i < pairs.length; i += 2) {
			if (pairs[i + 1] instanceof Number) {
				values.put((String) pairs[i], ((Number) pairs[i + 1]).longValue());
			} else {
				values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
			}
		}
		// The provider answers the table URI with the new row id appended, e.g. .../images/media/1
		// for the first image, and the id is parsed from that last segment.
		return Long.parseLong(Device.context().getContentResolver().insert(uri, values).getLastPathSegment());
	}

	private JSONArray content(String path, String body) throws Exception {
		// A null body means GET. Any other body, even an empty string, is sent as POST, so the
		// tests can check that both methods reach the same listing.
		Device.Response response = body == null ? Device.get(port, path) : Device.post(port, path, body);
		assertEquals(200, response.status);
		return new JSONObject(response.text()).getJSONArray("content");
	}

	@Test
	public void imagesAndVideosListMediaRows() throws Exception {
		// The size 3000000000 does not fit an int, so the getLong comparison checks that sizes
		// travel as 64-bit numbers; date_modified comes back as mTime, and the bucket columns as
		// bucketId and bucketName.
		long image = insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_data", "/sdcard/DCIM/a.jpg",
				"_size", 3000000000L, "mime_type", "image/jpeg", "date_modified", 1700000000, "bucket_id", 11,
				"bucket_display_name", "Camera");
		insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "_data", "/sdcard/Movies/v.mp4", "_size", 9,
				"mime_type", "video/mp4", "date_modified", 1700000001, "bucket_id", 12, "bucket_display_name", "Movies");
		JSONArray images = content("/api/content/images", null);
		assertEquals(1, images.length());
		JSONObject row = images.getJSONObject(0);
		assertEquals(image, row.getLong("id"));
		assertEquals("/sdcard/DCIM/a.jpg", row.getString("path"));
		assertEquals(3000000000L, row.getLong("size"));
		assertEquals("image/jpeg", row.getString("mime"));
		assertEquals(1700000000L, row.getLong("mTime"));
		assertEquals(11, row.getInt("bucketId"));
		assertEquals("Camera", row.getString("bucketName"));
		// Videos are fetched by POST with an empty body; an unknown category such as sounds must
		// answer 404.
		JSONObject video = content("/api/content/videos", "").getJSONObject(0);
		assertEquals("/sdcard/Movies/v.mp4", video.getString("path"));
		assertEquals("Movies", video.getString("bucketName"));
		assertEquals(404, Device.get(port, "/api/content/sounds").status);
	}

	@Test
	public void thumbnailsMapExistingFilesAndAnswerJpegs() throws Exception {
		File thumb = new File(Device.context().getCacheDir(), "thumb.jpg");
		Files.write(thumb.toPath(), new byte[1]);
		// Image 8 points at a path that was never written, so the image map must hold image 7
		// alone. Maps are keyed by the media id as a string and give the thumbnail path.
		insert(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, "image_id", 7, "_data", thumb, "kind", 1);
		insert(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, "image_id", 8, "_data", thumb + ".gone", "kind", 1);
		insert(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, "video_id", 9, "_data", thumb, "kind", 1);
		JSONObject images = new JSONObject(Device.get(port, "/api/content/imageThumbnails").text());
		assertEquals(1, images.getJSONObject("content").length());
		assertEquals(thumb.getPath(), images.getJSONObject("content").getString("7"));
		JSONObject videos = new JSONObject(Device.get(port, "/api/content/videoThumbnails").text());
		assertEquals(thumb.getPath(), videos.getJSONObject("content").getString("9"));

		// A stub bitmap is set before each request. The video request uses id 7 although no video
		// thumbnail row has it, and both answers must open with 0xFF 0xD8, the two bytes that
		// begin a JPEG stream. After ShadowMediaStore.reset, the same request must answer 404.
		for (String kind : new String[] {"image", "video"}) {
			ShadowMediaStore.setStubBitmapForThumbnails(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
			Device.Response jpeg = Device.get(port, "/api/content/" + kind + "Thumbnail/7");
			assertEquals(200, jpeg.status);
			assertTrue(jpeg.body.length > 2 && jpeg.body[0] == (byte) 0xFF && jpeg.body[1] == (byte) 0xD8);
		}
		ShadowMediaStore.reset();
		assertEquals(404, Device.get(port, "/api/content/imageThumbnail/7").status);
	}

	@Test
	public void albumsAndTheirTracksLimitedToIds() throws Exception {
		Uri albums = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
		long one = insert(albums, "album", "One", "numsongs", 1, "artist", "Ann");
		long two = insert(albums, "album", "Two", "numsongs", 2, "artist", "Bob");
		Uri audio = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		// album_id is passed as the text of the new album's id; the two tracks of album Two are
		// expected as Second (track 1) before Third (track 2).
		insert(audio, "_data", "/m/1.mp3", "album_id", "" + one, "album", "One", "title", "First", "track", 1);
		insert(audio, "_data", "/m/2.mp3", "album_id", "" + two, "album", "Two", "title", "Second", "track", 1,
				"artist", "Bob", "artist_id", 5, "duration", 1000, "year", 2001, "_display_name", "2.mp3");
		insert(audio, "_data", "/m/3.mp3", "album_id", "" + two, "album", "Two", "title", "Third", "track", 2);

		assertEquals(2, content("/api/content/albums", "").length());
		// A body with an ids array limits the album list to those ids; numsongs comes back as
		// numSongs.
		JSONArray only = content("/api/content/albums", "{\"ids\": [" + two + "]}");
		assertEquals(1, only.length());
		assertEquals("Two", only.getJSONObject(0).getString("name"));
		assertEquals(2, only.getJSONObject(0).getInt("numSongs"));
		assertEquals("Bob", only.getJSONObject(0).getString("artist"));

		JSONArray tracks = content("/api/content/albumsMedias", "{\"albums\": [" + two + "]}");
		assertEquals(2, tracks.length());
		JSONObject track = tracks.getJSONObject(0);
		assertEquals("/m/2.mp3", track.getString("path"));
		assertEquals("Second", track.getString("title"));
		// name comes from _display_name, and albumId, artistId, duration and year come from the
		// matching columns.
		assertEquals("2.mp3", track.getString("name"));
		assertEquals(two, track.getLong("albumId"));
		assertEquals(5, track.getInt("artistId"));
		assertEquals(1000, track.getLong("duration"));
		assertEquals(2001, track.getInt("year"));
		assertEquals("Third", tracks.getJSONObject(1).getString("title"));

		// Truncated JSON, and a body that names ids where albums is expected, must both answer
		// 400.
		assertEquals(400, Device.post(port, "/api/content/albums", "{\"ids\": ").status);
		assertEquals(400, Device.post(port, "/api/content/albumsMedias", "{\"ids\": [1]}").status);
	}

	@Test
	public void filesListsDocumentMimeTypesOnly() throws Exception {
		// The pdf and plain text rows must appear, with a before b, while the png row is left out.
		Uri files = MediaStore.Files.getContentUri("external");
		insert(files, "_data", "/d/a.pdf", "mime_type", "application/pdf", "title", "a", "media_type", 0);
		insert(files, "_data", "/d/b.txt", "mime_type", "text/plain", "title", "b", "media_type", 0);
		insert(files, "_data", "/d/c.png", "mime_type", "image/png", "title", "c", "media_type", 1);
		JSONArray documents = content("/api/content/files", null);
		assertEquals(2, documents.length());
		assertEquals("/d/a.pdf", documents.getJSONObject(0).getString("path"));
		assertEquals("b", documents.getJSONObject(1).getString("title"));
		assertEquals(0, documents.getJSONObject(1).getInt("mediaType"));
	}

	@Test
	public void packagesListInstalledApps() throws Exception {
		// The 123-byte apk file gives the expected size, and the label set as nonLocalizedLabel is
		// the expected title.
		File apk = new File(Device.context().getCacheDir(), "notes.apk");
		Files.write(apk.toPath(), new byte[123]);
		PackageInfo info = new PackageInfo();
		info.packageName = "org.example.notes";
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = info.packageName;
		info.applicationInfo.nonLocalizedLabel = "Notes";
		info.applicationInfo.sourceDir = apk.getPath();
		shadowOf(Device.context().getPackageManager()).installPackage(info);

		JSONArray apps = content("/api/packages/list", null);
		JSONObject notes = null;
		// Other installed packages may be listed too, so the entry is picked out by package name;
		// if none matches, notes stays null and the test fails on it.
		for (int i = 0; i < apps.length(); i++) {
			if (apps.getJSONObject(i).getString("name").equals(info.packageName)) {
				notes = apps.getJSONObject(i);
			}
		}
		assertEquals("Notes", notes.getString("title"));
		assertEquals(apk.getPath(), notes.getString("path"));
		assertFalse(notes.getBoolean("hasIcon"));
		assertEquals(123, notes.getLong("size"));
		// Icons of unknown packages, and unknown paths under /api/packages, must answer 404.
		assertEquals(404, Device.get(port, "/api/packages/icon/org.example.none").status);
		assertEquals(404, Device.get(port, "/api/packages/other").status);
	}

	@Test
	public void clipboardReadsAndWritesText() throws Exception {
		// The clipboard starts empty, which is reported as a JSON null content. A body that is not
		// JSON answers 400 and must leave the stored text unchanged.
		assertTrue(new JSONObject(Device.get(port, "/api/clipboard").text()).isNull("content"));
		assertEquals(200, Device.post(port, "/api/clipboard", "{\"content\": \"hello\"}").status);
		assertEquals("hello", new JSONObject(Device.get(port, "/api/clipboard").text()).getString("content"));
		assertEquals(400, Device.post(port, "/api/clipboard", "hello").status);
		assertEquals("hello", new JSONObject(Device.get(port, "/api/clipboard").text()).getString("content"));
	}
}
