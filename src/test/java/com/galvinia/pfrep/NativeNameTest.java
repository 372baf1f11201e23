/*
 * Tests the file browser's listing adapter on a zip archive and on a local folder. Each test
 * points WallpaperHelper.filesDir at a scratch directory and writes fixture files. It then calls
 * FileListAdapter.openPath with a filter, a search text, a sort mode and a remembered file, and
 * checks the row count, item URIs and folder paths. Row 0 is the "[..]" row, so real entries start
 * at index 1.
 */
package com.galvinia.pfrep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.galvinia.archive.FileListAdapter;
import com.galvinia.archive.WallpaperHelper;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** libpck8i's name-index functions (qsort, findBitSet, getShowName) as the file browser uses them. */
@RunWith(RobolectricTestRunner.class)
public class NativeNameTest {

	@Test
	public void zipListingShowsOneRowPerFolderFiltersAndFindsTheLastFile() throws Exception {
		File dir = NativeMeshTest.dir();
		WallpaperHelper.filesDir = dir;
		File zip = new File(dir, "lib.zip");
		try (FileOutputStream out = new FileOutputStream(zip)) {
			out.write(Fixtures.zip("parts/3002.dat", "", "parts/3001.dat", "", "LDConfig.ldr", "", "p/stud.dat", "",
					"parts/s/3001s01.dat", ""));
		}
		// Folders are reported as root plus their path and "/", while file items are URIs with the
		// "jar:file:" prefix.
		String root = zip.getAbsolutePath() + "!/", inZip = "jar:file:" + root;
		FileListAdapter list = new FileListAdapter(RuntimeEnvironment.getApplication());
		// Sorted by whole name; the "[..]" row comes first.
		list.openPath(zip.getAbsolutePath(), WallpaperHelper.listingFilter, null, 0, null, null);
		// The five zip entries collapse to four rows: "[..]", LDConfig.ldr, p/ and parts/.
		assertEquals(4, list.getCount());
		assertEquals(inZip + "LDConfig.ldr", list.getItem(1));
		// A file row has no full path; only folder rows give one.
		assertNull(list.getFullPathAt(1));
		assertEquals(root + "p/", list.getFullPathAt(2));
		assertEquals(root + "parts/", list.getFullPathAt(3));

		// In a folder, the remembered file's row is selected (after "[..]").
		assertEquals(2, list.openPath(root + "parts/", WallpaperHelper.listingFilter, null, 0, inZip + "parts/3002.dat", null));
		// These are "[..]", 3001.dat, 3002.dat and the nested s/ folder.
		assertEquals(4, list.getCount());
		assertEquals(root + "parts/s/", list.getFullPathAt(3));

		// A search keeps the folders holding a match.
		list.openPath(root, WallpaperHelper.listingFilter, "3001", 0, null, null);
		// The count is 1 while parts/ sits at row 1, so countEntries leaves out the "[..]" row.
		assertEquals(1, list.countEntries());
		assertEquals(root + "parts/", list.getFullPathAt(1));
	}

	@Test
	public void localFilesSortByDateOrName() throws Exception {
		File dir = NativeMeshTest.dir(), files = new File(dir, "models");
		WallpaperHelper.filesDir = dir;
		files.mkdir();
		String[] names = { "b.ldr", "C.dat", "a.mpd" };
		for (int i = 0; i < 3; i++) {
			File f = new File(files, names[i]);
			f.createNewFile();
			// The timestamps are one minute apart in array order, so b.ldr is oldest and a.mpd
			// newest.
			f.setLastModified(1_000_000_000_000L + i * 60_000L);
		}
		FileListAdapter list = new FileListAdapter(RuntimeEnvironment.getApplication());
		String path = files.getAbsolutePath();
		list.openPath(path, WallpaperHelper.modelFilter, null, 0, null, null);
		// Sort mode 0 puts the newest file first and the oldest last.
		assertEquals("file:" + path + "/a.mpd", list.getItem(1));
		assertEquals("file:" + path + "/b.ldr", list.getItem(3));
		list.openPath(path, WallpaperHelper.modelFilter, null, 1, null, null);
		assertEquals("file:" + path + "/a.mpd", list.getItem(1));
		// Sort mode 1 orders a, b, C, so the name comparison ignores case; plain code order would
		// give C, a, b.
		assertEquals("file:" + path + "/C.dat", list.getItem(3));
	}
}
