/*
 * Drives QuickShareActivity's picking screens with Robolectric and checks the share link that
 * results. setUp gives each test connected Wi-Fi, a free port, MediaStoreProvider for the media
 * authority and a freshly built activity. Files are written under external storage, and media rows
 * are inserted, so the fragments have something to list. The navigation helpers settle the main
 * looper through current before reading the fragment, title or toolbar menu, and rows polls until
 * a list shows the expected count. send presses Send and finds the one new list file in the cache
 * directory; its name forms the /q/ path that the server answers with a zip.
 */
package com.velvadex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.content.pm.*;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.*;
import android.provider.MediaStore;
import android.support.v4.app.*;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.*;
import android.widget.*;

import com.velvadex.quickshare.*;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.DateFormat;
import java.time.Duration;
import java.util.*;
import java.util.stream.IntStream;
import java.util.zip.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowDialog;

/** Quick share on the phone (pick, Send, the link dialog), its /q/ link, and the web UI. */
@RunWith(RobolectricTestRunner.class)
public class QuickShareTest {
	private static final Uri FILES = MediaStore.Files.getContentUri("external"),
			IMAGES = MediaStore.Images.Media.EXTERNAL_CONTENT_URI, TRACKS = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
	private int port;
	private File ext;
	private QuickShareActivity activity;

	@Before
	public void setUp() throws Exception {
		Device.connectWifi("home");
		port = Device.usePort(Device.freePort());
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		ext = Environment.getExternalStorageDirectory();
		activity = Robolectric.buildActivity(QuickShareActivity.class).setup().get();
	}

	@After
	public void tearDown() {
		Device.stopServer();
	}

	private File file(String path, String text) throws Exception {
		File f = new File(ext, path);
		f.getParentFile().mkdirs();
		return Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8)).toFile();
	}

	private void insert(Uri uri, Object... pairs) {
		ContentValues values = new ContentValues();
		for (int i = 0; i < pairs.length; i += 2)
			values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
		activity.getContentResolver().insert(uri, values);
	}

	private Fragment current() {
		// Advancing the main looper by 50 ms lets posted work, such as fragment transactions, run
		// before the container's fragment is looked up; the navigation helpers call this before
		// reading any state.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		return activity.getSupportFragmentManager().findFragmentById(R.id.quickshare_fragment_container);
	}

	private static boolean hasText(View v, String text) {
		ArrayList<View> found = new ArrayList<>();
		// findViewsWithText matches text case-insensitively and as a substring, so a row whose
		// text merely contains the target also counts.
		v.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		return !found.isEmpty();
	}

	/** Taps the row titled text in the current ListFragment (categories, storages). */
	private void tapListRow(String text) {
		// Rows are built afresh through the adapter's getView rather than taken from the screen,
		// so no layout pass is needed; the click goes through performItemClick with the row's
		// position and id.
		ListView list = ((ListFragment) current()).getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (hasText(row, text)) {
				list.performItemClick(row, i, list.getAdapter().getItemId(i));
				return;
			}
		}
		fail("no row " + text);
	}

	/** Waits for the current fragment to be a type whose list shows rows rows (-1: some). */
	private RecyclerView rows(Class<? extends Fragment> type, int rows) throws Exception {
		// Polls for up to 10 s, sleeping 20 ms between tries, and each try also idles the looper
		// 50 ms in current. A negative rows accepts any nonempty list once it is laid out;
		// otherwise the adapter count and the attached children must both equal rows.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			Fragment f = current();
			if (type.isInstance(f) && f.getView() != null) {
				RecyclerView rv = f.getView().findViewById(R.id.recycler_fragment_recyclerview);
				rv = rv != null ? rv : (RecyclerView) f.getView().findViewById(android.R.id.list);
				int n = rv.getAdapter().getItemCount(), shown = rv.getChildCount();
				if (rows < 0 ? n > 0 && shown > 0 && !rv.isLayoutRequested() : n == rows && shown == rows)
					return rv;
			}
		}
		throw new AssertionError("no " + rows + " rows in " + type.getSimpleName());
	}

	private void tapRow(RecyclerView rv, String text) {
		for (int i = 0; i < rv.getChildCount(); i++)
			if (hasText(rv.getChildAt(i), text)) {
				rv.getChildAt(i).performClick();
				current();
				return;
			}
		fail("no row " + text);
	}

	private String title() {
		current();
		return activity.getSupportActionBar().getTitle().toString();
	}

	private Menu menu() {
		current();
		return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
	}

	private boolean shown(int id) {
		return menu().findItem(id).isVisible();
	}

	private void menuAction(int id) {
		// Requires the item to be visible and handled, so a hidden action fails the test instead
		// of doing nothing.
		assertTrue(shown(id));
		assertTrue(menu().performIdentifierAction(id, 0));
		current();
	}

	/** Presses Send and returns the list file it wrote. */
	private File send() {
		// The cache directory is listed before and after Send; exactly one new file must appear,
		// and that file is the written list.
		List<String> before = Arrays.asList(activity.getCacheDir().list());
		menuAction(R.id.quickshare_send);
		File[] made = activity.getCacheDir().listFiles(f -> !before.contains(f.getName()));
		assertEquals(1, made.length);
		return made[0];
	}

	@Test
	public void webUiPageAndTheApiItCalls() throws Exception {
		Device.startServer(false);
		Device.Response page = Device.get(port, "/");
		assertEquals(200, page.status);
		// The page must be HTML with a script that quotes each of the four API paths; / and
		// /index.html must serve the same text, and an unknown asset answers 404.
		assertTrue(page.headers.get("content-type").startsWith("text/html"));
		assertTrue(page.text().contains("<script>"));
		assertEquals(page.text(), Device.get(port, "/index.html").text());
		assertEquals(404, Device.get(port, "/nope.css").status);
		for (String api : new String[] {"'/api/info'", "'/api/ls'", "'/api/fs'", "'/api/clipboard'"})
			assertTrue(api, page.text().contains(api));
		assertEquals(200, Device.get(port, "/api/info").status);
		assertEquals(200, Device.get(port, "/api/clipboard").status);
	}

	@Test
	public void pickFilesThenSendShowsLinkAndQrCode() throws Exception {
		File a = file("qs/a.txt", "A"), b = file("qs/b.txt", "B");
		file("qs/c.txt", "C");
		// With nothing picked, the title reads Select files and Send is hidden.
		assertTrue(current() instanceof CategoryFragment);
		assertEquals("Select files", title());
		assertFalse(shown(R.id.quickshare_send));
		tapListRow("File system");
		tapListRow("Internal storage");
		// Only the qs folder exists in external storage so far, so the root shows one row.
		tapRow(rows(FileBrowserFragment.class, 1), "qs");
		RecyclerView rv = rows(FileBrowserFragment.class, 3);
		rv.getAdapter().notifyDataSetChanged();
		rv.getChildAt(0).performClick(); // a tap while the list refreshes is ignored
		assertEquals("Select files", title());
		tapRow(rv, "a.txt");
		tapRow(rv, "b.txt");
		assertEquals("Share 2 items", title());
		tapRow(rv, "c.txt");
		tapRow(rv, "c.txt"); // a second tap unpicks
		// Three back presses return through the two file lists and the storage list to the
		// categories; the picks survive and the title still counts two.
		for (int i = 0; i < 3; i++)
			activity.onBackPressed();
		assertTrue(current() instanceof CategoryFragment);
		assertEquals("Share 2 items", title());

		File list = send();
		// The list file is named with 16 lowercase letters or digits and holds one absolute path
		// per line; the paths are compared as sets, so their order does not matter.
		assertTrue(list.getName(), list.getName().matches("[a-z0-9]{16}"));
		assertEquals(new HashSet<>(Arrays.asList(a.getPath(), b.getPath())), new HashSet<>(Files.readAllLines(list.toPath())));
		UrlShareDialog dialog = (UrlShareDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		String url = "http://127.0.0.1:" + port + "/q/" + list.getName();
		assertEquals(url, ((TextView) dialog.findViewById(R.id.url_share_dialog_url_text)).getText().toString());
		Bitmap qr = ((BitmapDrawable) ((ImageView) dialog.findViewById(R.id.url_share_dialog_qr_code_image)).getDrawable()).getBitmap();
		assertTrue(qr.getWidth() > 0 && qr.getHeight() > 0);
		// Shifting right by 24 leaves the alpha byte, so zero means the QR code's corner pixel is
		// transparent.
		assertEquals(0, qr.getPixel(0, 0) >>> 24);
		int[] px = new int[qr.getWidth() * qr.getHeight()];
		qr.getPixels(px, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
		assertTrue(Arrays.stream(px).anyMatch(p -> p == 0xFF424242)); // icon_color modules
		// The share button must start a chooser wrapping a send intent whose text contains the
		// URL, then dismiss the dialog and finish the activity.
		dialog.findViewById(R.id.url_share_dialog_share_button).performClick();
		Intent chooser = shadowOf(activity.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(url));
		current();
		assertFalse(dialog.isShowing());
		assertTrue(activity.isFinishing());
		dialog.show(); // shown again, with a QR code that is not recycled
		assertFalse(((BitmapDrawable) ((ImageView) dialog.findViewById(R.id.url_share_dialog_qr_code_image)).getDrawable()).getBitmap().isRecycled());
	}

	/**
	 * Seconds since the epoch for that day and hour in the default time zone; seconds(10, 12) and
	 * seconds(10, 11) are 3600 apart on the same day, and seconds(8, 12) is two days earlier.
	 */
	private static long seconds(int day, int hour) { // local time, so days are the same anywhere
		return new GregorianCalendar(2023, Calendar.MAY, day, hour, 0).getTimeInMillis() / 1000;
	}

	@Test
	public void pickDocumentImageAndTrack() throws Exception {
		// The pdf and a jpeg are both in the files table, but Documents must list one row, the
		// report.
		File pdf = file("Documents/report.pdf", "%PDF");
		insert(FILES, "_data", pdf, "mime_type", "application/pdf", "title", "report", "_size", 4);
		insert(FILES, "_data", file("Documents/p.jpg", "J"), "mime_type", "image/jpeg", "title", "photo");
		File[] trip = {file("DCIM/Trip/1.jpg", "1"), file("DCIM/Trip/2.jpg", "2"), file("DCIM/Trip/3.jpg", "3")};
		// Trip gets two images on day 10 and one on day 8, so its grid groups them under two day
		// headers; Pets is a second bucket, giving two bucket rows.
		long[] dates = {seconds(10, 12), seconds(10, 11), seconds(8, 12)};
		for (int i = 0; i < 3; i++)
			insert(IMAGES, "_data", trip[i], "bucket_id", 1, "bucket_display_name", "Trip", "date_modified", dates[i]);
		insert(IMAGES, "_data", file("DCIM/Pets/p.jpg", "p"), "bucket_id", 2, "bucket_display_name", "Pets", "date_modified", 0);
		// The album is the first row of a fresh table, so its id is 1, which both tracks use as
		// album_id.
		insert(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, "album", "Blue", "artist", "Ann", "numsongs", 2);
		File one = file("Music/one.mp3", "m");
		insert(TRACKS, "_data", one, "album_id", 1, "title", "One", "track", 1, "duration", 65000);
		insert(TRACKS, "_data", new File(ext, "Music/gone.mp3"), "album_id", 1, "title", "Two", "track", 2, "duration", 7000);

		tapListRow("Documents");
		tapRow(rows(MediaPickerFragment.class, 1), "report");
		assertTrue(activity.isSelected(pdf.getPath()));
		activity.onBackPressed();

		tapListRow("Images");
		tapRow(rows(MediaBucketGridFragment.class, 2), "Trip");
		RecyclerView grid = rows(MediaGridFragment.class, 5); // day, 2 items, day, 1 item
		DateFormat day = DateFormat.getDateInstance(DateFormat.LONG);
		// Headers use the default locale's long date format, applied to the dates converted to
		// milliseconds. Child 4 is the single day-8 image, trip[2], whose check mark must show
		// after the tap.
		assertTrue(hasText(grid.getChildAt(0), day.format(new Date(dates[0] * 1000))));
		assertTrue(hasText(grid.getChildAt(3), day.format(new Date(dates[2] * 1000))));
		grid.getChildAt(4).performClick();
		current();
		assertTrue(activity.isSelected(trip[2].getPath()));
		View item = grid.findViewHolderForAdapterPosition(4).itemView;
		assertEquals(View.VISIBLE, item.findViewById(R.id.grid_item_small_check).getVisibility());
		activity.onBackPressed();
		activity.onBackPressed();

		tapListRow("Music");
		tapRow(rows(AlbumGridFragment.class, 1), "Blue");
		RecyclerView tracks = rows(AlbumFragment.class, 2);
		tracks.getAdapter().notifyDataSetChanged();
		tracks.getChildAt(0).performClick(); // a tap while the list refreshes is ignored
		tapRow(tracks, "Two"); // its file is gone: not picked
		// The pdf and trip[2] are picked, hence two items; picking One makes three.
		assertEquals("Share 2 items", title());
		tapRow(tracks, "One");
		assertTrue(activity.isSelected(one.getPath()));
		assertEquals("Share 3 items", title());
	}

	@Test
	public void pickApplicationThenSelectAllAndDeselectAll() throws Exception {
		// The apk is installed under the label Zeta Tool. rows waits for any nonempty list, since
		// other installed packages may be listed too, and the title uses the singular for one
		// item.
		File apk = file("apps/zeta.apk", "PK");
		PackageInfo info = new PackageInfo();
		ApplicationInfo app = info.applicationInfo = new ApplicationInfo();
		info.packageName = app.packageName = "org.example.zeta";
		app.sourceDir = apk.getPath();
		app.nonLocalizedLabel = "Zeta Tool";
		shadowOf(activity.getPackageManager()).installPackage(info);
		File[] qs = {file("qs/a.txt", "A"), file("qs/b.txt", "B"), file("qs/c.txt", "C")};
		tapListRow("Applications");
		tapRow(rows(MediaPickerFragment.class, -1), "Zeta Tool");
		assertTrue(activity.isSelected(apk.getPath()));
		assertEquals("Share 1 item", title());
		activity.onBackPressed();

		tapListRow("File system");
		tapListRow("Internal storage");
		// External storage now holds apps and qs, hence two rows at the root and three in qs.
		tapRow(rows(FileBrowserFragment.class, 2), "qs");
		tapRow(rows(FileBrowserFragment.class, 3), "a.txt");
		assertTrue(shown(R.id.quickshare_deselect_all));
		// Select all picks the remaining files of this list, making four with the apk. Deselect
		// all then brings the count back to one, the count the apk alone gave.
		menuAction(R.id.quickshare_select_all);
		assertEquals("Share 4 items", title());
		for (File f : qs)
			assertTrue(activity.isSelected(f.getPath()));
		assertFalse(shown(R.id.quickshare_select_all));
		menuAction(R.id.quickshare_deselect_all);
		assertEquals("Share 1 item", title());
		assertFalse(shown(R.id.quickshare_deselect_all));
		assertTrue(shown(R.id.quickshare_select_all));
	}

	/** Select all is offered as soon as a list of unpicked rows shows, before any tap. */
	@Test
	public void selectAllOfferedOnceListShows() throws Exception {
		insert(FILES, "_data", file("Documents/r.pdf", "%PDF"), "mime_type", "application/pdf", "title", "r");
		tapListRow("Documents");
		// Only the pdf row exists, so rows waits for one shown row before the menu is read.
		rows(MediaPickerFragment.class, 1);
		assertTrue(shown(R.id.quickshare_select_all));
	}

	/** The /q/ link of a picked folder, two apps (each a base.apk) and a file: each file once, by a distinct name. */
	@Test
	public void linkServesZipOfPickedFilesAndFolders() throws Exception {
		String[] paths = {"qs/Music/a.mp3", "qs/Music/sub/b.mp3", "qs/two.bin", "app/org.example.one-1/base.apk",
				"app/org.example.two-1/base.apk"}, texts = {"a", "b", "22", "one", "two"};
		for (int i = 0; i < 5; i++)
			file(paths[i], texts[i]);
		// A file in the app's private files directory, reached both through a symbolic link inside
		// the picked Music folder and through toggleSelection. Every zip entry must match one of
		// the five texts, so neither route may add it.
		File secret = new File(activity.getFilesDir(), "secret.txt");
		secret.getParentFile().mkdirs();
		Files.write(secret.toPath(), "s".getBytes());
		Files.createSymbolicLink(new File(ext, "qs/Music/link.txt").toPath(), secret.toPath());
		// Each app's sourceDir is a base.apk in its own folder, so the zip must give the two apks
		// distinct names.
		for (int i = 3; i < 5; i++) {
			PackageInfo info = new PackageInfo();
			ApplicationInfo app = info.applicationInfo = new ApplicationInfo();
			info.packageName = app.packageName = "org.example.app" + i;
			app.sourceDir = new File(ext, paths[i]).getPath();
			app.nonLocalizedLabel = "App " + i;
			shadowOf(activity.getPackageManager()).installPackage(info);
		}
		tapListRow("Applications");
		tapRow(rows(MediaPickerFragment.class, -1), "App 3");
		tapRow(rows(MediaPickerFragment.class, -1), "App 4");
		activity.onBackPressed();
		tapListRow("File system");
		tapListRow("Internal storage");
		tapRow(rows(FileBrowserFragment.class, 2), "qs");
		RecyclerView rv = rows(FileBrowserFragment.class, 2);
		tapRow(rv, "two.bin");
		// Tapping the folder's icon rather than its row picks the whole folder.
		rv.getChildAt(0).findViewById(R.id.listview_item_image).performClick(); // the Music folder's icon
		assertTrue(activity.isSelected(new File(ext, "qs/Music").getPath()));
		activity.toggleSelection(secret.getPath());
		String name = send().getName();
		Device.startServer(false);
		Device.Response zip = Device.get(port, "/q/" + name);
		assertEquals(200, zip.status);
		assertTrue(zip.headers.get("content-disposition").contains("\"" + name + ".zip\""));
		List<String> contents = new ArrayList<>();
		Set<String> names = new HashSet<>();
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip.body))) {
			// Each entry name must be a trailing part, after a slash, of one of the five paths and
			// carry that path's text, e.g. Music/sub/b.mp3 for qs/Music/sub/b.mp3; names.add
			// rejects a repeated name.
			for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
				String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
				String entry = e.getName();
				assertTrue(entry, IntStream.range(0, 5).anyMatch(i -> paths[i].endsWith("/" + entry) && texts[i].equals(text)));
				assertTrue(names.add(entry));
				contents.add(text);
			}
		}
		// The folder's files keep their path below qs, and the loose file keeps its own name.
		assertTrue(names.containsAll(Arrays.asList("Music/a.mp3", "Music/sub/b.mp3", "two.bin", "base.apk")));
		Collections.sort(contents);
		assertEquals(Arrays.asList("22", "a", "b", "one", "two"), contents); // each picked file once
		assertEquals(404, Device.get(port, "/q/nope").status);
		assertEquals(404, Device.get(port, "/q/").status);
	}
}
