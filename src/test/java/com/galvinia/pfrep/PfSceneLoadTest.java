package com.galvinia.pfrep;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.preference.PreferenceManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.galvinia.archive.WallpaperHelper;
import com.galvinia.pfrepdlg.LDrawLibraryLoader;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

/**
 * A model file loaded into a scene as the viewer does it: paths and preferences set up, the loader
 * attached, PfScene.loadFile, then the loader thread; the scene's meshes, groups, steps and bounds.
 */
@RunWith(RobolectricTestRunner.class)
public class PfSceneLoadTest {
	static final String COMPLETE = "http://www.ldraw.org/library/updates/complete.zip";

	Context ctx;
	PfScene scene;
	HttpServer server;
	final Map<String, byte[]> web = Fixtures.web();
	File models;

	@Before
	public void setUp() throws Exception {
		ctx = RuntimeEnvironment.getApplication();
		server = Fixtures.serve(web);
		WallpaperHelper.initPaths(ctx);
		scene = new PfScene(new File(WallpaperHelper.filesDir, "Buf"));
		WallpaperHelper.loadPreferences(PreferenceManager.getDefaultSharedPreferences(ctx), scene.loader, ctx);
		scene.loader.init(scene, ctx);
		models = new File(ctx.getFilesDir(), "models");
	}

	@After
	public void tearDown() {
		server.stop(0);
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		scene.loader.releaseBuffers();
		LDrawLibraryLoader.setPathPrefix(0, null);
		LDrawLibraryLoader.setPathPrefix(1, null);
	}

	/** Starts the load as PfRepView.loadPfRep does and waits for the loader thread. */
	void load(String name) throws Exception {
		assertEquals(1, scene.loadFile(ctx, name));
		waitLoaded();
	}

	void waitLoaded() throws Exception {
		for (int i = 0; i < 600 && scene.isLoading(); i++)
			Thread.sleep(20);
		assertFalse(scene.isLoading());
	}

	String model(String name, String text) throws Exception {
		return "file:" + Fixtures.write(new File(models, name), text).getAbsolutePath();
	}

	/** The official library zip where startLibraryLoad looks for it. */
	byte[] library() throws Exception {
		byte[] zip = Fixtures.zip("ldraw/parts/3001.dat", Fixtures.BRICK, "ldraw/parts/3005.dat",
				Fixtures.SMALL_BRICK, "ldraw/p/stud.dat", Fixtures.STUD);
		Fixtures.write(new File(ctx.getFilesDir(), LDrawLibraryLoader.cacheFileName(COMPLETE, ctx.getFilesDir())), zip);
		return zip;
	}

	static final String HOUSE = "0 House\n1 4 0 0 0 1 0 0 0 1 0 0 0 1 3001.dat\n1 1 40 0 0 1 0 0 0 1 0 0 0 1 3001.dat\n"
			+ "0 STEP\n1 14 20 -24 0 1 0 0 0 1 0 0 0 1 3005.dat\n0 STEP\n";

	@Test
	public void defaultSceneFromTheAppResources() throws Exception {
		load("/buf3d.3ds");
		assertEquals("", scene.loader.errorMessage);
		assertEquals(1, scene.meshCount);
		// the file's group and, under it, the 3DS object's
		assertEquals(2, scene.groupCount);
		assertEquals("box", scene.groupNames[1]);
		assertEquals(0, scene.getParentIndex(1));
		assertEquals(1, scene.renderData.getCount());
		// normalised to a half diagonal of 4096, standing on y = 0
		assertEquals(4096F, scene.boxSize, 1F);
		assertEquals(0F, scene.getBounds()[1], 1F);
	}

	@Test
	public void recordsReadTheSameColoursInBothLayouts() throws Exception {
		float[] narrow = new float[8], wide = new float[8];
		load("/buf3d.3ds");
		scene.renderData.readColor(0, narrow, 0);
		scene.renderData.readFinish(0, narrow, 4);
		// GL 3 keeps the key words as ints
		WallpaperHelper.maxGlVersion = 30;
		load("/buf3d.3ds");
		assertEquals(22, scene.renderData.stride);
		scene.renderData.readColor(0, wide, 0);
		scene.renderData.readFinish(0, wide, 4);
		assertArrayEquals(narrow, wide, 0.001F);
	}

	@Test
	public void ldrawModelWithPartsFromTheZippedLibrary() throws Exception {
		library();
		load(model("house.ldr", HOUSE));
		assertEquals("", scene.loader.errorMessage);
		// the progress bar's slot counted the model file as it was read
		assertEquals(HOUSE.length(), scene.loader.progressValues.get(0));
		// meshes: the two bricks' bodies and the stud, on one chain that PfScene and the exporters walk
		assertEquals(3, scene.meshCount);
		int meshes = 0;
		for (TriMesh m = scene.partHead; m != null; m = m.next)
			meshes++;
		assertEquals(3, meshes);
		// 3 bricks and 5 studs, in two steps of the one group
		assertEquals(8, scene.renderData.getCount());
		assertEquals(1, scene.groupCount);
		assertEquals(2, scene.getPartCount(0));
		assertEquals(4096F, scene.boxSize, 1F);
		// the viewer's group list: one row, the model
		assertEquals(1, new SceneListAdapter(ctx, scene).getCount());
	}

	@Test
	public void groupRowOutsideTheShownStepsIsNotChecked() throws Exception {
		library();
		load(model("two.mpd", "0 FILE main.ldr\n1 4 0 0 0 1 0 0 0 1 0 0 0 1 3001.dat\n0 STEP\n"
				+ "1 1 0 -24 0 1 0 0 0 1 0 0 0 1 top.ldr\n0 STEP\n0 FILE top.ldr\n1 14 0 0 0 1 0 0 0 1 0 0 0 1 3005.dat\n"));
		// the viewer shows the file's first step; the drop-down's second row, top.ldr, comes in the second
		SceneListAdapter list = new SceneListAdapter(ctx, scene);
		list.setSelection(0, 1, scene.getPartStart(0, 1), scene.getPartEnd(0, 1));
		ImageView icon = (ImageView) list.getDropDownView(1, null, new FrameLayout(ctx)).findViewById(69);
		assertEquals(android.R.drawable.radiobutton_off_background, shadowOf(icon.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void partsInsideTarAndRarLibraries() throws Exception {
		library();
		web.put("http://parts.example/extra.tar", Fixtures.tar("parts/3010.dat", Fixtures.SMALL_BRICK));
		web.put("http://parts.example/extra.rar", Fixtures.rar("parts\\3020.dat", Fixtures.BRICK));
		LDrawLibraryLoader.setPathPrefix(0, "http://parts.example/extra.tar!/parts");
		LDrawLibraryLoader.setPathPrefix(1, "http://parts.example/extra.rar!/parts");
		load(model("two.ldr", "1 4 0 0 0 1 0 0 0 1 0 0 0 1 3010.dat\n1 1 0 -24 0 1 0 0 0 1 0 0 0 1 3020.dat\n"));
		assertEquals("", scene.loader.errorMessage);
		assertEquals(3, scene.meshCount);
		assertEquals(5, scene.renderData.getCount());
	}

	/** Answers the "download the library or use it online?" dialog that an LDraw load shows first. */
	void answer(int button) throws Exception {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertTrue(scene.isLoading());
		dialog.getButton(button).performClick();
		ShadowLooper.idleMainLooper();
		waitLoaded();
	}

	@Test
	public void libraryDialogStartsTheLoad() throws Exception {
		File zip = new File(ctx.getFilesDir(), LDrawLibraryLoader.cacheFileName(COMPLETE, ctx.getFilesDir()));
		web.put(COMPLETE, library());
		zip.delete();
		web.put("http://www.ldraw.org/library/official/parts/3001.dat", Fixtures.BRICK.getBytes());
		web.put("http://www.ldraw.org/library/official/parts/3005.dat", Fixtures.SMALL_BRICK.getBytes());
		web.put("http://www.ldraw.org/library/official/p/stud.dat", Fixtures.STUD.getBytes());
		String house = model("house.ldr", HOUSE);
		Activity viewer = Robolectric.buildActivity(Activity.class).setup().get();
		// online: each part is fetched by itself
		scene.loadFile(viewer, house);
		answer(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(8, scene.renderData.getCount());
		assertFalse(zip.exists());
		// download: the first part looked up brings the whole library
		scene.loadFile(viewer, house);
		answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals(8, scene.renderData.getCount());
		assertTrue(zip.exists());
	}

	@Test
	public void abortEndsTheLoadAndDropsThePartialDownload() throws Exception {
		byte[] body = new byte[64 * 1024];
		CountDownLatch hold = new CountDownLatch(1);
		server.createContext("/slow/", exchange -> {
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body, 0, body.length / 2);
			exchange.getResponseBody().flush();
			try {
				hold.await(10, TimeUnit.SECONDS);
				exchange.getResponseBody().write(body, body.length / 2, body.length / 2);
			} catch (Exception e) {
			}
			exchange.close();
		});
		scene.loadFile(ctx, "http://models.example/slow/big.obj");
		for (int i = 0; i < 500 && scene.loader.progressValues.get(0) == 0; i++)
			Thread.sleep(20);
		assertTrue(scene.loader.progressValues.get(0) > 0);
		scene.loader.abort();
		hold.countDown();
		waitLoaded();
		assertEquals("File big.obj aborted", scene.loader.errorMessage);
		assertEquals(0, scene.meshCount);
		assertFalse(new File(WallpaperHelper.externalCacheDir,
				LDrawLibraryLoader.cacheFileName("http://models.example/slow/big.obj", WallpaperHelper.externalCacheDir)).exists());
	}

	@Test
	public void errorPaths() throws Exception {
		library();
		// a part the library lacks is left out; the rest of the model loads
		load(model("gap.ldr", "1 4 0 0 0 1 0 0 0 1 0 0 0 1 3001.dat\n1 4 0 -24 0 1 0 0 0 1 0 0 0 1 9999.dat\n"));
		assertEquals("", scene.loader.errorMessage);
		assertEquals(3, scene.renderData.getCount());
		// an extension no loader takes gives an empty scene, its hierarchy built: the file's group alone
		load(model("notes.txt", "1 4 0 0 0 1 0 0 0 1 0 0 0 1 3001.dat\n"));
		assertEquals(0, scene.meshCount);
		assertEquals(1, scene.groupCount);
		// a model that isn't there
		load("file:" + new File(models, "none.ldr").getAbsolutePath());
		assertEquals("File none.ldr not found or not connection", scene.loader.errorMessage);
		assertEquals(0, scene.meshCount);
		// a gzipped model cut short fails as it is read, and the user's file stays
		ByteArrayOutputStream gz = new ByteArrayOutputStream();
		try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
			out.write(HOUSE.getBytes());
		}
		File cut = Fixtures.write(new File(models, "cut.ldr.gz"), Arrays.copyOf(gz.toByteArray(), gz.size() / 2));
		load("file:" + cut.getAbsolutePath());
		assertEquals("File cut.ldr.gz not found or not connection", scene.loader.errorMessage);
		assertTrue(cut.exists());
	}
}
