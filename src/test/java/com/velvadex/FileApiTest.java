/*
 * Exercises the server's file API end to end over real sockets: /api/info, /api/ls, /api/fs
 * downloads and uploads, and the /api/fileops mkdir, move, delete and zip operations. setUp builds
 * a fixed tree under external storage, with share holding a.txt, sub/b.txt and sub/deep/c.txt,
 * plus a private file in the app's files folder and a symbolic link next to share that points at
 * that folder. Each test starts the service through Device, sends requests, and checks both the
 * answers and the files on disk, so a request that answers 200 can still be required to leave a
 * file untouched. tearDown stops the shared service, so every test starts a new one.
 */
package com.velvadex;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;

import com.velvadex.Device.Response;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.StorageVolumeBuilder;

/**
 * Registers the synchronous media scanner shadow, so an upload into a media folder gets its scan
 * answered at once.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Device.ShadowScanner.class)
public class FileApiTest {

	private int port;
	private File share;
	private File secret;
	private File hidden; // a link to the private files folder

	@Before
	public void setUp() throws Exception {
		Device.connectWifi("home");
		// The port is saved to settings before any start, so the service reads it when it starts.
		port = Device.usePort(Device.freePort());
		share = new File(Environment.getExternalStorageDirectory(), "share");
		write(new File(share, "a.txt"), "alpha");
		write(new File(share, "sub/b.txt"), "beta");
		write(new File(share, "sub/deep/c.txt"), "gamma");
		secret = new File(Device.context().getFilesDir(), "secret.txt");
		write(secret, "private");
		// The link goes into share's parent rather than into share, so the listing of share keeps
		// exactly two entries.
		hidden = Files.createSymbolicLink(new File(share.getParentFile(), "hidden").toPath(), secret.getParentFile().toPath()).toFile();
	}

	@After
	public void tearDown() {
		// Without this, the static service held in Device would outlive the test.
		Device.stopServer();
	}

	private static void write(File file, String text) throws Exception {
		// Creating the parents first lets fixtures name nested paths such as sub/deep/c.txt.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	private Response get(String path) throws Exception {
		return Device.get(port, path);
	}

	private Response post(String path, String type, Object body) throws Exception {
		// A null type sends no Content-Type header; the body goes through toString, so JSONObject
		// and String bodies both work.
		return Device.request("127.0.0.1", false, port, "POST", path, type == null ? null
				: "Content-Type: " + type + "\r\n", body.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static TreeSet<String> zipNames(Response response) throws Exception {
		// A sorted set ignores the order of entries and repeated names, so tests compare only
		// which paths the archive holds.
		TreeSet<String> names = new TreeSet<>();
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(response.body))) {
			for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
				names.add(entry.getName());
			}
		}
		return names;
	}

	@Test
	public void infoDescribesStorageFoldersDeviceAndPremium() throws Exception {
		// The volume's path is this folder, and the answer must name the volume CARD-1 after the
		// folder, not after the SD card description.
		File card = new File(share.getParentFile(), "CARD-1");
		card.mkdirs();
		StorageManager storage = (StorageManager) Device.context().getSystemService(Context.STORAGE_SERVICE);
		shadowOf(storage).addStorageVolume(new StorageVolumeBuilder("card", card, "SD card",
				Process.myUserHandle(), Environment.MEDIA_MOUNTED).setIsRemovable(true).build());
		File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		// Both camera-style folders exist, and the answer must pick 100ANDRO as the camera path.
		new File(dcim, "100ANDRO").mkdirs();
		new File(dcim, "100MEDIA").mkdirs();
		// The folder created here must come back as the music entry, marked as existing.
		new File(MediaFileUtils.publicDirPaths[4]).mkdirs();
		Device.startServer(true);

		JSONObject info = new JSONObject(get("/api/info").text());
		JSONObject paths = info.getJSONObject("storagePaths");
		assertEquals("/", paths.getJSONObject("root").getString("path"));
		assertEquals(share.getParent(), paths.getJSONObject("internal").getString("path"));
		assertEquals(1, paths.getJSONArray("externals").length());
		JSONObject external = paths.getJSONArray("externals").getJSONObject(0);
		assertEquals("CARD-1 " + card, external.getString("name") + " " + external.getString("path"));
		JSONObject dirs = info.getJSONObject("directories");
		for (String name : MediaFileUtils.publicDirNames) {
			// Each public directory's exists flag has to match what the file system says for the
			// path reported.
			JSONObject dir = dirs.getJSONObject(name);
			assertEquals(name, new File(dir.getString("path")).exists(), dir.getBoolean("exists"));
		}
		assertTrue(dirs.getJSONObject("music").getBoolean("exists"));
		assertEquals(dcim + "/100ANDRO", dirs.getJSONObject("camera").getString("path"));
		assertTrue(dirs.getJSONObject("camera").getBoolean("exists"));
		assertEquals(Build.BRAND + Build.MODEL + Build.VERSION.SDK_INT, info.getString("brand")
				+ info.getString("model") + info.getInt("sdk"));
		assertFalse(info.getBoolean("hasSdCardWritePermission"));
		// premium follows the extra passed by startServer(true).
		assertTrue(info.getBoolean("premium"));
	}

	/** A listing entry as "name isDir size mime mTime readable+writable". */
	private static String entry(JSONObject e) throws Exception {
		return e.getString("name") + " " + e.getBoolean("isDir") + " " + e.getLong("size") + " "
				+ e.optString("mime", "-") + " " + e.getLong("mTime") + " " + e.getBoolean("isReadable") + e.getBoolean("isWritable");
	}

	/**
	 * Builds the expected form from the file on disk with both flags true; size is the byte count
	 * for a file and the child count for a folder, so a.txt gives a.txt false 5 text/plain <mtime>
	 * truetrue and share gives size 2 for a.txt and sub.
	 */
	private static String entry(File f, long size, String mime) {
		return f.getName() + " " + f.isDirectory() + " " + size + " " + mime + " " + f.lastModified() + " truetrue";
	}

	@Test
	public void lsListsFolderOrFileAndHidesMissingAndPrivate() throws Exception {
		Device.startServer(false);
		// The absolute path is appended to /api/ls unencoded, so the URL mirrors the file path.
		JSONObject folder = new JSONObject(get("/api/ls" + share).text());
		assertEquals(entry(share, 2, "-"), entry(folder));
		TreeSet<String> entries = new TreeSet<>();
		for (int i = 0; i < folder.getJSONArray("content").length(); i++) {
			entries.add(entry(folder.getJSONArray("content").getJSONObject(i)));
		}
		assertEquals(new TreeSet<>(asList(entry(new File(share, "a.txt"), 5, "text/plain"),
				entry(new File(share, "sub"), 2, "-"))), entries);
		// A file answers with its own entry and no content array.
		JSONObject file = new JSONObject(get("/api/ls" + share + "/sub/b.txt").text());
		assertEquals(entry(new File(share, "sub/b.txt"), 4, "text/plain"), entry(file));
		assertFalse(file.has("content"));
		assertEquals(404, get("/api/ls" + share + "/none").status);
		// The private file and the link into the files folder both answer 404, just like a missing
		// name.
		assertEquals(404, get("/api/ls" + secret).status);
		assertEquals(404, get("/api/ls" + hidden).status);
	}

	@Test
	public void fsServesFileBytesOnly() throws Exception {
		Device.startServer(false);
		String a = "/api/fs" + share + "/a.txt";
		Response file = get(a);
		assertEquals(200, file.status);
		assertTrue(file.headers.get("content-type").startsWith("text/plain"));
		assertEquals("alpha", file.text());
		assertFalse(file.headers.containsKey("content-disposition"));
		// With a value, attachment sets both the quoted filename and the UTF-8 filename* form; the
		// other parameter v leaves it unchanged.
		assertEquals("attachment; filename=\"x.txt\"; filename*=UTF-8''x.txt", get(a + "?v=1&attachment=x.txt").headers.get("content-disposition"));
		// With no value, only the bare disposition type is sent.
		assertEquals("attachment", get(a + "?attachment").headers.get("content-disposition"));
		// A folder is not served as bytes.
		assertEquals(404, get("/api/fs" + share + "/sub").status);
		assertEquals(404, get("/api/fs" + share + "/none.txt").status);
		assertEquals(404, get("/api/fs" + secret).status);
		assertEquals(404, get("/api/fs" + hidden + "/secret.txt").status);
	}

	@Test
	public void uploadWritesPartsInsideFolderAndRawBodies() throws Exception {
		Device.startServer(false);
		// Each part takes a filename and content; the body holds four parts between --XB
		// boundaries and ends with --XB--.
		String part = "--XB\r\nContent-Disposition: form-data; name=\"f\"; filename=\"%s\"\r\n"
				+ "Content-Type: text/plain\r\n\r\n%s\r\n";
		String body = String.format(part, "up1.txt", "one") + String.format(part, "../evil.txt", "evil")
				+ "--XB\r\nContent-Disposition: form-data; name=\"note\"\r\n\r\nfield\r\n"
				+ String.format(part, "up2.bin", "two") + "--XB--\r\n";
		assertEquals(200, post("/api/fs" + share + "/sub", "multipart/form-data; boundary=XB", body).status);
		assertEquals("one", read(new File(share, "sub/up1.txt")));
		assertEquals("two", read(new File(share, "sub/up2.bin")));
		// The part named ../evil.txt must not land in share, the parent of the target folder, and
		// the note field, which has no filename, must not become a file.
		assertFalse(new File(share, "evil.txt").exists());
		assertFalse(new File(share, "sub/note").exists());

		// Without a multipart type, the body itself is written to the given path.
		assertEquals(200, post("/api/fs" + share + "/raw.txt", null, "raw body").status);
		assertEquals("raw body", read(new File(share, "raw.txt")));
		// Posting to the private file, directly or through the link, answers 200, yet the check
		// below requires its content to stay private.
		assertEquals(200, post("/api/fs" + secret, null, "overwritten").status);
		assertEquals(200, post("/api/fs" + hidden + "/secret.txt", null, "overwritten").status);
		assertEquals("private", read(secret));

		// the media scanner may answer before the upload waits for it
		File music = new File(MediaFileUtils.publicDirPaths[4]);
		music.mkdirs();
		assertEquals(200, post("/api/fs" + music + "/song.mp3", null, "tune").status);
		assertEquals("tune", read(new File(music, "song.mp3")));
	}

	@Test
	public void fileOpsDeleteMkdirMoveAndRefuseBadRequests() throws Exception {
		Device.startServer(false);
		String ops = "/api/fileops/";
		JSONObject made = new JSONObject().put("dir", share + "/made");
		assertEquals(200, post(ops + "mkdir", null, made).status);
		assertTrue(new File(share, "made").isDirectory());
		// A second mkdir of an existing folder fails with 500.
		assertEquals(500, post(ops + "mkdir", null, made).status);

		JSONObject move = new JSONObject().put("src", share + "/a.txt").put("dst", share + "/made/n.txt");
		assertEquals(200, post(ops + "move", null, move).status);
		assertEquals("alpha", read(new File(share, "made/n.txt")));
		// Repeating the move fails, since a.txt is gone.
		assertEquals(500, post(ops + "move", null, move).status);
		move.put("src", secret.getPath()).put("dst", share + "/stolen.txt");
		// Moving the private file out answers 500, and neither file changes.
		assertEquals(500, post(ops + "move", null, move).status);
		assertTrue(secret.exists() && !new File(share, "stolen.txt").exists());

		JSONObject delete = new JSONObject().put("baseDir", share.getPath())
				.put("items", new JSONArray(asList("made/n.txt", "sub")));
		assertEquals(200, post(ops + "delete", null, delete).status);
		assertFalse(new File(share, "made/n.txt").exists() || new File(share, "sub").exists());
		delete.put("baseDir", secret.getParent()).put("items", new JSONArray(asList(secret.getName())));
		// Deleting inside the files folder still answers 200, but the file stays.
		assertEquals(200, post(ops + "delete", null, delete).status);
		assertTrue(secret.exists());

		// A malformed body answers 400: items missing, text that is not JSON, or a move without
		// dst; an unknown operation name answers 404.
		assertEquals(400, post(ops + "delete", null, "{\"baseDir\": \"/x\"}").status);
		assertEquals(400, post(ops + "mkdir", null, "not json").status);
		assertEquals(400, post(ops + "move", null, "{\"src\": \"/x\"}").status);
		assertEquals(404, post(ops + "copy", null, move).status);
	}

	@Test
	public void zipPacksArrayObjectAndFormFieldItems() throws Exception {
		Device.startServer(false);
		String zip = "/api/fileops/zip";
		write(new File(share.getParentFile(), "outside.txt"), "out");
		JSONObject request = new JSONObject().put("zipName", "pack").put("baseDir", share.getPath())
				.put("items", new JSONArray(asList("a.txt", "sub", "../outside.txt")));
		Response nested = post(zip, null, request);
		assertEquals(200, nested.status);
		assertEquals("attachment; filename=\"pack.zip\"", nested.headers.get("content-disposition"));
		// Entry names keep their paths relative to baseDir, and sub is added recursively.
		assertEquals(new TreeSet<>(asList("a.txt", "sub/b.txt", "sub/deep/c.txt")), zipNames(nested));
		request.put("flatten", true);
		// With flatten the entries lose their folders; the same request sent as a json= form field
		// with a text/plain type gives the same names.
		assertEquals(new TreeSet<>(asList("a.txt", "b.txt", "c.txt")), zipNames(post(zip, "text/plain", "json=" + request)));

		// In object form each key names the entry: an array value becomes a folder of that name
		// holding its files' base names, and a string value becomes one file of that name.
		JSONObject items = new JSONObject().put("folder", new JSONArray(asList(share + "/a.txt")))
				.put("single.txt", share + "/sub/b.txt");
		request = new JSONObject().put("zipName", "obj").put("items", items);
		Response object = post(zip, null, request);
		assertEquals("attachment; filename=\"obj.zip\"", object.headers.get("content-disposition"));
		assertEquals(new TreeSet<>(asList("folder/a.txt", "single.txt")), zipNames(object));

		// put changes request in place, so each step builds on the last: items as a number, then
		// zipName removed with the object items restored, then a body with only zipName.
		assertEquals(400, post(zip, null, request.put("items", 5)).status);
		request.remove("zipName");
		assertEquals(400, post(zip, null, request.put("items", items)).status);
		assertEquals(400, post(zip, null, "{\"zipName\": \"z\"}").status);
	}

	@Test(expected = IOException.class)
	public void aReadErrorFailsTheZipEntry() throws Exception {
		InputStream failing = new InputStream() {
			@Override
			public int read() throws IOException {
				throw new IOException("read error");
			}
		};
		// The read error from the stream has to come out of addStreamToZip as an IOException.
		MediaFileUtils.addStreamToZip(new ZipOutputStream(new ByteArrayOutputStream()), new byte[64], "x.txt", 0, failing);
	}
}
