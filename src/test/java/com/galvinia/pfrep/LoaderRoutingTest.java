package com.galvinia.pfrep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.preference.PreferenceManager;

import com.galvinia.archive.WallpaperHelper;
import com.galvinia.pfrepdlg.LDrawLibraryLoader;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.zip.GZIPOutputStream;

/**
 * The rules LDrawLibraryLoader routes a file by, on files loaded into a scene as PfSceneLoadTest
 * does it: .gz by the inner extension (an LDraw one with the library), MPD sub-files, and the STL
 * whose binary header reads "solid".
 */
@RunWith(RobolectricTestRunner.class)
public class LoaderRoutingTest {
	Context ctx;
	PfScene scene;
	HttpServer server;

	@Before
	public void setUp() throws Exception {
		ctx = RuntimeEnvironment.getApplication();
		server = Fixtures.serve(Fixtures.web());
		WallpaperHelper.initPaths(ctx);
		scene = new PfScene(new File(WallpaperHelper.filesDir, "Buf"));
		WallpaperHelper.loadPreferences(PreferenceManager.getDefaultSharedPreferences(ctx), scene.loader, ctx);
		scene.loader.init(scene, ctx);
	}

	@After
	public void tearDown() {
		server.stop(0);
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		scene.loader.releaseBuffers();
	}

	/** Writes the model, loads it through PfScene.loadFile and the loader thread; the scene's triangles. */
	int load(String name, byte[] data) throws Exception {
		File file = Fixtures.write(new File(new File(ctx.getFilesDir(), "models"), name), data);
		scene.loadFile(ctx, "file:" + file.getAbsolutePath());
		for (int i = 0; i < 600 && scene.isLoading(); i++)
			Thread.sleep(20);
		assertFalse(scene.isLoading());
		assertEquals("", scene.loader.errorMessage);
		int triangles = 0;
		for (TriMesh m = scene.partHead; m != null; m = m.next)
			triangles += m.getTriangleCount();
		return triangles;
	}

	/** The library in place, so an LDraw load starts without the download dialog. */
	void library() throws Exception {
		Fixtures.write(new File(ctx.getFilesDir(), LDrawLibraryLoader.cacheFileName(PfSceneLoadTest.COMPLETE, ctx.getFilesDir())),
				Fixtures.zip("ldraw/parts/3001.dat", Fixtures.BRICK, "ldraw/p/stud.dat", Fixtures.STUD));
	}

	@Test
	public void gzipIsRoutedByTheInnerExtension() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (GZIPOutputStream out = new GZIPOutputStream(bytes)) {
			out.write("v 0 0 0\nv 1 0 0\nv 0 1 0\nv 1 1 0\nf 1 2 3\nf 2 4 3\n".getBytes());
		}
		assertEquals(2, load("model.obj.gz", bytes.toByteArray()));
	}

	@Test
	public void gzippedLDrawModelOpenedFirstFindsTheLibraryParts() throws Exception {
		// opened first: no earlier LDraw load has set the library's part prefixes (slots 2 to 5)
		for (int slot = -5; slot <= -2; slot++)
			LDrawLibraryLoader.setPathPrefix(slot, null);
		library();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (GZIPOutputStream out = new GZIPOutputStream(bytes)) {
			out.write("1 4 0 0 0 1 0 0 0 1 0 0 0 1 3001.dat\n".getBytes());
		}
		load("first.ldr.gz", bytes.toByteArray());
		// the brick's body and two studs
		assertEquals(3, scene.renderData.getCount());
	}

	@Test
	public void mpdMainModelUsesItsSubFile() throws Exception {
		library();
		String mpd = "0 FILE main.ldr\n0 Main\n1 4 0 0 0 1 0 0 0 1 0 0 0 1 wall.ldr\n1 1 0 -48 0 1 0 0 0 1 0 0 0 1 wall.ldr\n"
				+ "0 FILE wall.ldr\n0 Wall\n1 16 0 0 0 1 0 0 0 1 0 0 0 1 3001.dat\n1 16 0 -24 0 1 0 0 0 1 0 0 0 1 3001.dat\n";
		load("house.mpd", mpd.getBytes());
		// two walls of two bricks, each brick a body and two studs: the sub-file was found in the MPD
		assertEquals(12, scene.renderData.getCount());
		// the sub-file is a group under the file's
		assertEquals(2, scene.groupCount);
		assertEquals("wall.ldr", scene.groupNames[1]);
		assertEquals(0, scene.getParentIndex(1));
	}

	@Test
	public void binaryStlWithSolidHeaderIsReopenedAndLoadedOnce() throws Exception {
		ByteBuffer stl = ByteBuffer.allocate(84 + 3 * 50).order(ByteOrder.LITTLE_ENDIAN);
		stl.put("solid exported as binary".getBytes()).position(80);
		stl.putInt(3);
		for (int f = 0; f < 3; f++)
			stl.putFloat(0).putFloat(0).putFloat(1).putFloat(f).putFloat(0).putFloat(0).putFloat(f + 1).putFloat(0)
					.putFloat(0).putFloat(f).putFloat(1).putFloat(0).putShort((short) 0);
		// tryLoadStl leaves it, sending nothing; the file is reopened for loadStl: one triangle a facet
		assertEquals(3, load("part.stl", stl.array()));
	}
}
