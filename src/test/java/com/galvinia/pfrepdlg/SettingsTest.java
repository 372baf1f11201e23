/*
 * Tests the Settings screen, WinScnPreferences, under Robolectric. Helpers open the activity, find
 * rows by preference key or title, click them and answer the latest alert dialog, running the main
 * looper after each step so posted UI work finishes. The tests check that row values reach
 * PfRepView's fields, that clearing the cache keeps the downloaded library, and that reset
 * restores defaults. They also check that the library download can be cancelled and then rerun,
 * after which a model load finds its parts in the cache without asking.
 */
package com.galvinia.pfrepdlg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.galvinia.archive.MainActivity;
import com.galvinia.archive.WallpaperHelper;
import com.galvinia.buf3d.StringIds;
import com.galvinia.buf3d.Start;
import com.galvinia.buf3d.ViewIds;
import com.galvinia.pfrep.Fixtures;
import com.galvinia.pfrep.PfScene;
import com.galvinia.render.ColorPickerDialog;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The Settings screen: its rows as the renderer and the loader read them, and the library download. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * This is the official library URL; cacheFileName turns it into the file name the download
	 * writes in the cache directory.
	 */
	static final String COMPLETE = "http://www.ldraw.org/library/updates/complete.zip";

	/**
	 * Set by open() or by the viewer-launch test; every row helper below reads it.
	 */
	WinScnPreferences screen;
	/**
	 * The default shared preferences of the test application: the rows write here and the
	 * assertions read from here.
	 */
	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	HttpServer server;

	@After
	public void tearDown() {
		// Only the download test starts a server, so it may be null here.
		if (server != null)
			server.stop(0);
		// The proxy properties are cleared so that any proxy set during a test does not carry into
		// the next one.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	WinScnPreferences open() {
		// Paths are set before the activity is built, because tests use
		// WallpaperHelper.externalCacheDir and filesDir right after.
		WallpaperHelper.initPaths(RuntimeEnvironment.getApplication());
		return screen = Robolectric.buildActivity(WinScnPreferences.class).setup().get();
	}

	/** Clicks a row as a tap on the list does. */
	void click(int position) {
		screen.getListView().performItemClick(null, position, 0);
		// Runs work posted by the click, such as showing the dialog it opens.
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Matches by identity against findPreference and throws with the key if no row holds it.
	 */
	int position(String key) {
		for (int i = 0; i < screen.getListView().getCount(); i++)
			if (screen.getListView().getItemAtPosition(i) == screen.findPreference(key))
				return i;
		throw new AssertionError(key);
	}

	/**
	 * Finds a row by comparing its title text with the string resource, for rows looked up by
	 * title.
	 */
	int position(int title) {
		String text = screen.getString(title);
		for (int i = 0; i < screen.getListView().getCount(); i++)
			if (text.equals(String.valueOf(((Preference) screen.getListView().getItemAtPosition(i)).getTitle())))
				return i;
		throw new AssertionError(text);
	}

	View row(String key) {
		// Builds a fresh row view from the adapter, so the button text reflects the current state.
		return screen.getListView().getAdapter().getView(position(key), null, screen.getListView());
	}

	void answer(int button) {
		// Needs a dialog to have been shown first; performing the click and idling lets its
		// handler finish.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void fromTheViewerMenuRowsAndColourReachTheRenderer() {
		MainActivity viewer = Start.start(null);
		shadowOf(viewer).getOptionsMenu().performIdentifierAction(StringIds.menu_options, 0);
		// The options menu item starts the settings activity; the screen is built from that
		// captured intent.
		screen = Robolectric.buildActivity(WinScnPreferences.class, shadowOf(viewer).getNextStartedActivity()).setup().get();
		// iFps: D-pad right on the selected row, one step up from the default
		ListView list = screen.getListView();
		list.setSelection(position("iFps"));
		list.requestFocus();
		list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		// The default is 80, as the reset test shows; one D-pad step gives 81, which the row
		// displays in tenths as "8.1".
		assertEquals(81, prefs.getInt("iFps", 0));
		assertEquals("8.1", ((TextView) row("iFps").findViewById(ViewIds.seekBarPrefValue)).getText().toString());
		// the back colour, picked and saved with Ok
		click(position("backColor"));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((ColorPickerDialog) shadowOf(dialog).getView()).setColor(0x00123456);
		answer(DialogInterface.BUTTON_POSITIVE);
		PfRepView renderer = Start.renderer(viewer);
		renderer.readPreferences(prefs);
		assertEquals(0x12 / 255f, renderer.clearColor[0], 0.001f);
		assertEquals(0x56 / 255f, renderer.clearColor[2], 0.001f);
		// Integer division gives 10000 / 81 = 123, times 1,000,000 = 123,000,000 ns, about one
		// frame per 1/8.1 s.
		assertEquals(10000 / 81 * 1000000L, renderer.frameIntervalNanos);
		// custom libraries are the paid build's
		assertFalse(screen.findPreference("customDir1").isEnabled());
	}

	@Test
	public void clearCacheKeepsLibrariesAndResetRestoresDefaults() throws Exception {
		open();
		// A cached part file sits in a subfolder, and the library zip sits under its cacheFileName
		// in the same directory.
		File part = Fixtures.write(new File(WallpaperHelper.externalCacheDir, "12/ldraw.parts.3001.dat.con"), "mesh");
		File library = Fixtures.write(new File(WallpaperHelper.externalCacheDir,
				LDrawLibraryLoader.cacheFileName(COMPLETE, WallpaperHelper.externalCacheDir)), "zip");
		click(position(StringIds.title_clearCache));
		answer(DialogInterface.BUTTON_POSITIVE);
		assertFalse(part.exists());
		assertTrue(library.exists());
		// every key goes, and the rows store their defaults again
		prefs.edit().putInt("iFps", 120).putString("SceneName", "file:/m.ldr").commit();
		click(position(StringIds.title_default));
		answer(DialogInterface.BUTTON_POSITIVE);
		assertFalse(prefs.contains("SceneName"));
		assertEquals(80, prefs.getInt("iFps", 0));
		assertEquals(100, prefs.getInt("iLensScale", 0));
	}

	/** Runs the main looper until the download has ended and its progress dialog has closed. */
	ProgressDialog settle(ProgressDialog progress) throws Exception {
		// Up to 400 rounds, each sleeping 10 ms and advancing the main looper by 250 ms so posted
		// progress updates and dismissal run.
		for (int i = 0; i < 400 && (progress.isShowing() || LibraryDownloader.scene.isLoading()); i++) {
			Thread.sleep(10);
			shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
		}
		assertFalse(progress.isShowing());
		return progress;
	}

	@Test
	public void libraryDownloadCancelledThenDoneThenUsedByAModel() throws Exception {
		byte[] zip = Fixtures.zip("ldraw/parts/3001.dat", Fixtures.BRICK, "ldraw/p/stud.dat", Fixtures.STUD);
		CountDownLatch hold = new CountDownLatch(1);
		// An array, so the handler lambda can count requests.
		int[] requests = { 0 };
		server = Fixtures.serve(Fixtures.web());
		// the first request stalls half-way; the next one is served whole
		server.createContext("/library/updates/", exchange -> {
			// The header always declares the full length, so the progress maximum equals the zip
			// size even for the stalled response.
			exchange.sendResponseHeaders(200, zip.length);
			// The first request sends half, flushes, then waits on hold before closing short.
			if (requests[0]++ == 0) {
				exchange.getResponseBody().write(zip, 0, zip.length / 2);
				exchange.getResponseBody().flush();
				try {
					hold.await(10, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
				}
			}
			else
				exchange.getResponseBody().write(zip);
			exchange.close();
		});
		open();
		File library = new File(WallpaperHelper.externalCacheDir, LDrawLibraryLoader.cacheFileName(COMPLETE, WallpaperHelper.externalCacheDir));
		// the row's Download button, Yes, then Cancel in the progress dialog while it runs
		((Button) row("onlineOfficialLDraw").findViewById(ViewIds.butDownload)).performClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals(COMPLETE, shadowOf(progress).getMessage().toString());
		// Waits until some bytes have been counted, so the cancel lands mid-download.
		for (int i = 0; i < 400 && progress.getProgress() == 0; i++) {
			Thread.sleep(10);
			shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
		}
		assertEquals(zip.length, progress.getMax());
		assertTrue(progress.getProgress() > 0);
		progress.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		// Releases the stalled server thread after Cancel so its exchange closes.
		hold.countDown();
		settle(progress);
		// The partial file is not kept, and the button still offers a download.
		assertFalse(library.exists());
		assertEquals("Download", ((Button) row("onlineOfficialLDraw").findViewById(ViewIds.butDownload)).getText());
		// again, to the end: the zip lands in the cache, the row says Update and "online" is off
		((Button) row("onlineOfficialLDraw").findViewById(ViewIds.butDownload)).performClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		// The second request is served in full.
		settle((ProgressDialog) ShadowDialog.getLatestDialog());
		assertEquals(zip.length, library.length());
		// The label is compared with its spaces exactly as shown.
		assertEquals(" Update ", ((Button) row("onlineOfficialLDraw").findViewById(ViewIds.butDownload)).getText());
		assertFalse(prefs.getBoolean("onlineOfficialLDraw", true));
		// a model loaded in the viewer finds its parts there, without asking to download
		PfScene scene = new PfScene(new File(WallpaperHelper.filesDir, "Buf"));
		scene.loader.init(scene, screen);
		File model = Fixtures.write(new File(screen.getFilesDir(), "one.ldr"), "1 4 0 0 0 1 0 0 0 1 0 0 0 1 3001.dat\n");
		scene.loadFile(screen, "file:" + model.getAbsolutePath());
		// Polls up to 600 × 20 ms while the loader thread works.
		for (int i = 0; i < 600 && scene.isLoading(); i++)
			Thread.sleep(20);
		assertFalse(scene.isLoading());
		assertEquals("", scene.loader.errorMessage);
		// the brick and its two studs
		assertEquals(3, scene.renderData.getCount());
		// Frees the loader's buffers, as the load tests' tearDown does.
		scene.loader.releaseBuffers();
	}
}
