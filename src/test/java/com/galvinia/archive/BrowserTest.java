/*
 * Drives the file browser page of the started app under Robolectric. The fixture writes a
 * downloads folder holding models, a subfolder, a zip and a file that is no model. Each test
 * stores the tab in the SCROLL preferences, starts the app, switches to the browser, taps rows by
 * their title and checks the row titles and the activity title. The helpers rows, row and tap all
 * build rows through the page's adapter. The update tests send HTTP through a local HttpServer set
 * as proxy, and awaitUpdateCheck joins the background update thread before any check runs.
 */
package com.galvinia.archive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galvinia.buf3d.StringIds;
import com.galvinia.buf3d.Start;
import com.galvinia.pfrepdlg.LDrawLibraryLoader;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/** The file browser page of the started app, each job through its control. */
@RunWith(RobolectricTestRunner.class)
public class BrowserTest {

	/**
	 * A triangle in OBJ text: three vertices and one face. Every file and zip entry the fixture
	 * writes gets these bytes, so loading tiny.obj reports one face.
	 */
	static final String MODEL = "v 0 0 0\nv 10 0 0\nv 0 10 0\nf 1 2 3\n";
	/**
	 * The public downloads directory, which tab 3 lists; it is looked up again and refilled before
	 * each test.
	 */
	File downloads;

	/** The LOCAL tab's folder: two models, a subfolder, a zip of models and a file that is no model. */
	@Before
	public void makeFolder() throws Exception {
		// Joins any update thread still held in WallpaperHelper from an earlier start, for at most
		// ten seconds, before the folder is rewritten.
		Thread update = WallpaperHelper.updateThread;
		if (update != null)
			update.join(10000);
		downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		// write creates the missing sub folder on the way, so this one file also makes the [sub]
		// row.
		write(new File(downloads, "sub/c.ldr"), MODEL.getBytes("UTF-8"));
		write(new File(downloads, "tiny.obj"), MODEL.getBytes("UTF-8"));
		write(new File(downloads, "Zed.ldr"), MODEL.getBytes("UTF-8"));
		// One byte and no model extension: notes.txt shows in no listing, which is why the root
		// counts four files and not five.
		write(new File(downloads, "notes.txt"), new byte[1]);
		// The entry name deep/b.ldr makes the browser show a [deep] folder inside the zip, beside
		// a.ldr.
		writeZip(new File(downloads, "models.zip"), "a.ldr", "deep/b.ldr");
		// The modification times rise in the order tiny.obj, sub, models.zip, Zed.ldr. Sorted
		// newest first, this gives Zed.ldr, [models.zip], [sub], tiny.obj, which is the order the
		// tab opens with and the order the date sort returns.
		new File(downloads, "tiny.obj").setLastModified(1000000000000L);
		new File(downloads, "sub").setLastModified(1200000000000L);
		new File(downloads, "models.zip").setLastModified(1300000000000L);
		new File(downloads, "Zed.ldr").setLastModified(1400000000000L);
	}

	static void write(File file, byte[] data) throws IOException {
		// Creates any missing parent folders first, so nested paths such as sub/c.ldr work.
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(data);
		out.close();
	}

	/**
	 * Writes one zip entry per name, each holding the MODEL bytes; a name with slashes shows as
	 * nested folders when the browser lists the zip.
	 */
	static void writeZip(File file, String... names) throws IOException {
		file.getParentFile().mkdirs();
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
		for (String name : names) {
			zip.putNextEntry(new ZipEntry(name));
			zip.write(MODEL.getBytes("UTF-8"));
		}
		zip.close();
	}

	/** Starts the app with the browser on the given tab and shows the browser page. */
	static FileBrowserFragment open(int tab) {
		// The tab is committed before the activity starts, so the browser page opens on it; commit
		// writes synchronously, where apply would not.
		RuntimeEnvironment.getApplication().getSharedPreferences("SCROLL", 0).edit().putInt("CurrentTab", tab).commit();
		MainActivity activity = Start.start(null);
		// The model menu item moves the pager to the browser page, which is pager item 1, as
		// ViewerTest's back-order test checks.
		ViewerTest.select(activity, StringIds.menu_model);
		return activity.loadFragment;
	}

	/** The rows' titles as shown. */
	static String rows(FileBrowserFragment page) {
		StringBuilder out = new StringBuilder();
		// Builds each row anew through getView and joins the titles with ", ", for example "[..],
		// c.ldr".
		for (int i = 0; i < page.adapter.getCount(); i++)
			out.append(i == 0 ? "" : ", ").append(((TextView) row(page, i).findViewById(70)).getText());
		return out.toString();
	}

	static View row(FileBrowserFragment page, int i) {
		// A null convertView makes the adapter inflate a fresh row, so the result does not depend
		// on which rows the ListView has laid out.
		return page.adapter.getView(i, null, page.getListView());
	}

	/** Taps the row with this title. */
	static void tap(FileBrowserFragment page, String title) {
		ListView list = page.getListView();
		for (int i = 0; i < page.adapter.getCount(); i++) {
			View row = row(page, i);
			if (((TextView) row.findViewById(70)).getText().toString().equals(title)) {
				// The row's position serves as both position and id. Start.settle runs after the
				// click so the checks that follow see its result, such as a new folder or a
				// dialog.
				list.performItemClick(row, i, i);
				Start.settle(page.getActivity());
				return;
			}
		}
		// The failure message lists the rows actually shown, so a wrong title is easy to spot.
		fail(title + " not in " + rows(page));
	}

	static void awaitUpdateCheck(MainActivity activity) throws InterruptedException {
		Thread update = WallpaperHelper.updateThread;
		if (update != null)
			update.join(10000);
		// Settles after the join so that whatever the finished check caused, such as a toast or a
		// new list, is in place before the asserts.
		Start.settle(activity);
	}

	@Test
	public void localFoldersZipSearchSortAndLoad() {
		FileBrowserFragment page = open(3);
		MainActivity activity = (MainActivity) page.getActivity();
		String dir = downloads.getAbsolutePath() + "/";
		// [..] heads the list, and the other four entries follow in the date order set up in
		// makeFolder.
		assertEquals("[..], Zed.ldr, [models.zip], [sub], tiny.obj", rows(page));
		// The title counts the four listed entries, leaving out [..] and notes.txt, and then gives
		// the folder path with a trailing slash.
		assertEquals("[4 Files] " + dir, activity.getTitle().toString());
		tap(page, "[sub]");
		assertEquals("[..], c.ldr", rows(page));
		tap(page, "[..]");
		// An empty folder (its name index maps no bytes) shows only [..], which goes back up.
		new File(downloads, "empty").mkdir();
		// The folder was created after the page was built; selecting the tab again relists the
		// root so [empty] appears.
		page.tabLayout.getTabAt(3).select();
		tap(page, "[empty]");
		assertEquals("[..]", rows(page));
		assertEquals("[0 Files] " + dir + "empty/", activity.getTitle().toString());
		tap(page, "[..]");
		// Removed again so that later listings of the root keep their four entries.
		new File(downloads, "empty").delete();
		tap(page, "[models.zip]");
		// Inside a zip, a folder's title carries its entry count in brackets: [deep] [1] holds
		// only b.ldr.
		assertEquals("[..], a.ldr, [deep] [1]", rows(page));
		tap(page, "[deep] [1]");
		assertEquals("[..], b.ldr", rows(page));
		tap(page, "[..]");
		// Two [..] taps climb from deep to the zip's root and then out to the downloads folder.
		tap(page, "[..]");
		assertEquals(dir, page.currentDir);
		// Search through the action bar's search view; choosing the tab again clears it.
		page.searchView.setQuery("ZED", true);
		// The query ZED matches Zed.ldr regardless of case. The title then shows the query and one
		// match out of four files.
		assertEquals("[..], Zed.ldr", rows(page));
		assertEquals("[*ZED*,1/4 Files] " + dir, activity.getTitle().toString());
		Spanned match = (Spanned) ((TextView) row(page, 1).findViewById(70)).getText();
		// The underline ends at character 3, so it covers exactly the matched "Zed".
		assertEquals(3, match.getSpanEnd(match.getSpans(0, match.length(), UnderlineSpan.class)[0]));
		page.tabLayout.getTabAt(3).select();
		// Five rows again, [..] plus the four entries, so choosing the tab cleared the search.
		assertEquals(5, page.adapter.getCount());
		ViewerTest.select(activity, StringIds.menu2_sortName);
		// The name sort ignores case and brackets: models.zip, sub, tiny.obj, then Zed.ldr.
		assertEquals("[..], [models.zip], [sub], tiny.obj, Zed.ldr", rows(page));
		ViewerTest.select(activity, StringIds.menu2_sortNameComplete);
		// The complete-name sort is checked against a fixed order that differs from the plain name
		// sort.
		assertEquals("[..], [sub], Zed.ldr, [models.zip], tiny.obj", rows(page));
		ViewerTest.select(activity, StringIds.menu2_sortDate);
		// The date sort gives back the opening order, newest first.
		assertEquals("[..], Zed.ldr, [models.zip], [sub], tiny.obj", rows(page));
		// A tap opens the load dialog; without the cache, Load shows the viewer with the model.
		tap(page, "tiny.obj");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Item 0 of the load dialog is clicked before Load is pressed; the last assert shows that
		// useCache is then stored as false.
		shadowOf(dialog).clickOnItem(0);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Start.settle(activity);
		// Pager item 0 is the viewer. The scene's source name is "file:" followed by the model's
		// absolute path.
		assertEquals(0, activity.pager.getCurrentItem());
		assertEquals("file:" + dir + "tiny.obj", Start.renderer(activity).pfScene.sourceName);
		// Start.screen supplies the failure message. The toast reports one face, matching MODEL.
		assertTrue(Start.screen(activity), ShadowToast.getTextOfLatestToast().startsWith("Faces: 1,"));
		assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("useCache", true));
	}

	@Test
	public void tabsKeysAndTheModelIndexFolders() throws IOException {
		File files = RuntimeEnvironment.getApplication().getFilesDir();
		String library = "http://www.ldraw.org/library/updates/complete.zip";
		// A cached library zip with a single part, stored under the file name the loader derives
		// from the library address and the files folder.
		writeZip(new File(files, LDrawLibraryLoader.cacheFileName(library, files)), "ldraw/parts/tri.dat");
		FileBrowserFragment page = open(1);
		// Tab 1 lists the model index: two library zips followed by three models.
		assertEquals("[ldrawunf.zip], [complete.zip], truck.ldr, car.ldr, house.mpd", rows(page));
		// The list is shown after its first focus request, so the first D-pad press only focuses it.
		page.getListView().requestFocus();
		page.getListView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
		// DPAD_LEFT moves from tab 1 to tab 0. There the same five entries are grouped by host
		// with their counts: 2 under one host and 3 under the other.
		assertEquals(0, page.currentTab);
		assertEquals("[www.ldraw.org] [2], [www.models.example] [3]", rows(page));
		tap(page, "[www.ldraw.org] [2]");
		tap(page, "[library] [2]");
		// [library] holds two entries, one under unofficial and one under updates.
		assertEquals("[..], [unofficial] [1], [updates] [1]", rows(page));
		// A remote library zip asks for its download; the answer lists the archive.
		tap(page, "[updates] [1]");
		tap(page, "[complete.zip]");
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Download the LDraw parts library again, or read the parts online?", shadowOf(prompt).getTitle().toString());
		// The negative answer lists the zip in place; its only root folder is ldraw, taken from
		// the cached copy written above.
		prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Start.settle(page.getActivity());
		assertEquals("[..], [ldraw] [1]", rows(page));
		tap(page, "[..]");
		// Going back up out of the archive shows the updates folder holding complete.zip.
		assertEquals("[..], [complete.zip]", rows(page));
		// The recently loaded models.
		page.getListView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		page.getListView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		// Two presses of DPAD_RIGHT move from tab 0 to tab 2, the recent models, which holds only
		// the default buf3d.3ds.
		assertEquals(2, page.currentTab);
		assertEquals("buf3d.3ds", rows(page));
	}

	@Test
	public void updateFetchesTheNewerIndexFromTheServer() throws Exception {
		ByteArrayOutputStream gz = new ByteArrayOutputStream();
		GZIPOutputStream out = new GZIPOutputStream(gz);
		// The index is a single 256-byte record whose first bytes are the model URL, with zeros
		// after it, gzipped as the served body.
		byte[] record = new byte[256];
		byte[] name = "http://www.models.example/models/newer.ldr".getBytes("US-ASCII");
		System.arraycopy(name, 0, record, 0, name.length);
		out.write(record);
		out.close();
		final byte[] body = gz.toByteArray();
		final AtomicInteger hits = new AtomicInteger();
		final byte[] preview = png();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				// Only a request for the index path counts as a hit; any other path is answered
				// with the PNG, which serves the thumbnail.
				boolean index = exchange.getRequestURI().getPath().equals("/download/baseall.vdr.gz");
				byte[] data = index ? body : preview;
				hits.addAndGet(index ? 1 : 0);
				exchange.getResponseHeaders().set("Last-Modified", "Tue, 01 Mar 2016 10:00:00 GMT");
				exchange.sendResponseHeaders(200, data.length);
				exchange.getResponseBody().write(data);
				exchange.close();
			}
		});
		server.start();
		// With the local server set as HTTP proxy, http requests to any host reach it. The finally
		// block clears these properties and stops the server.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(server.getAddress().getPort()));
		try {
			FileBrowserFragment page = open(3);
			MainActivity activity = (MainActivity) page.getActivity();
			awaitUpdateCheck(activity);
			// The first check runs at start. Back leaves the browser page, and the update menu
			// item then runs a second check.
			activity.onBackPressed();
			Start.settle(activity);
			ViewerTest.select(activity, StringIds.menu_update);
			awaitUpdateCheck(activity);
			// Two index requests: one at start and one from the menu.
			assertEquals(2, hits.get());
			assertEquals("Model list updated", ShadowToast.getTextOfLatestToast());
			// The stored file equals the served bytes, so the index is saved still gzipped.
			assertArrayEquals(body, Files.readAllBytes(new File(activity.getFilesDir(), "baseAll.vdr.gz").toPath()));
			page.tabLayout.getTabAt(1).select();
			Start.settle(activity);
			// Tab 1 now lists only the model named in the new index.
			assertEquals("newer.ldr", rows(page));
			// The row's thumbnail comes from the server into the preview cache.
			ImageView thumbnail = (ImageView) page.getListView().getChildAt(0).findViewById(69);
			File cached = WallpaperHelper.getCachedPreview("http://www.models.example/models/newer.ldr");
			// Polls at most 100 times with 50 ms between tries, about five seconds, until the
			// thumbnail has a bitmap, settling each round so the posted result is applied.
			for (int i = 0; i < 100 && ((BitmapDrawable) thumbnail.getDrawable()).getBitmap() == null; i++) {
				Thread.sleep(50);
				Start.settle(activity);
			}
			assertArrayEquals(preview, Files.readAllBytes(cached.toPath()));
			assertTrue(((BitmapDrawable) thumbnail.getDrawable()).getBitmap() != null);
		} finally {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
			server.stop(0);
		}
	}

	@Test
	public void aFailedDownloadOfTheIndexIsReported() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				// The connection breaks after the first bytes.
				exchange.sendResponseHeaders(200, 0);
				exchange.getResponseBody().write(new byte[10]);
				exchange.getResponseBody().flush();
				throw new IOException("broken");
			}
		});
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(server.getAddress().getPort()));
		try {
			MainActivity activity = Start.start(null);
			awaitUpdateCheck(activity);
			// No server is reachable in a usable way, so the start falls back to the index shipped
			// in the package and says so in a toast.
			assertEquals("No connection: using the model list of the package", ShadowToast.getTextOfLatestToast());
		} finally {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
			server.stop(0);
		}
	}

	/** An index opened for reading is sorted on demand, e.g. by name. */
	@Test
	public void anIndexOpenedForReadingSorts() throws IOException {
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "names.vdr");
		// The second argument is false here and true when the index is reopened below, the case
		// the Javadoc calls opened for reading. The two records are added out of name order.
		RecordIndex index = new RecordIndex(file, false);
		index.addRecord("b.ldr", 0);
		index.addRecord("a.ldr", 0);
		// The records are mapped and the index is closed, so the file holds both before it is
		// reopened.
		index.ensureMapped(false);
		index.close();
		index = new RecordIndex(file, true);
		index.sortBy(1);
		// Sort key 1 puts a.ldr first, so the mapped buffer's first byte is 'a'.
		assertEquals('a', index.mapped.get(0));
		index.close();
	}

	static byte[] png() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A 2x2 black RGB image encoded as PNG. It is served as the preview and compared byte for
		// byte with the cached copy.
		ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}

	@Test
	public void withoutAServerTheIndexOfThePackageIsCopied() throws Exception {
		// No proxy is set here, yet the update still reports success, because the index shipped in
		// the package is copied.
		FileBrowserFragment page = open(3);
		MainActivity activity = (MainActivity) page.getActivity();
		awaitUpdateCheck(activity);
		assertEquals("Model list updated", ShadowToast.getTextOfLatestToast());
		InputStream shipped = activity.getResources().openRawResource(com.galvinia.buf3d.R.raw.baseall);
		// One read of 1280 bytes from the shipped resource. Because the arrays are compared, the
		// copied file must be exactly those 1280 bytes.
		byte[] expected = new byte[1280];
		assertEquals(1280, shipped.read(expected));
		assertArrayEquals(expected, Files.readAllBytes(new File(activity.getFilesDir(), "baseAll.vdr.gz").toPath()));
	}
}
