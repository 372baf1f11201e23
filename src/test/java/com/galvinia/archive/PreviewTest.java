/*
 * Checks the viewer's preview item end to end. A tetrahedron OBJ goes into a temporary folder, and
 * an older text preview is placed both at the local cache path and on a fake FTP server at the
 * matching folder/name path. After the item runs, the cached file must be a new JPEG and byte for
 * byte the same as the uploaded one.
 */
package com.galvinia.archive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.net.Uri;

import com.galvinia.buf3d.StringIds;
import com.galvinia.buf3d.Start;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** The viewer's View → Preview item: the thumbnail in the cache and its upload to the models server. */
@RunWith(RobolectricTestRunner.class)
public class PreviewTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void previewItemSavesTheThumbnailWhereTheBrowserLooksAndUploadsIt() throws Exception {
		File model = folder.newFile("tet.obj");
		// Four vertices and four triangles: a closed tetrahedron.
		Files.write(model.toPath(), "v 0 0 0\nv 1 0 0\nv 0 1 0\nv 0 0 1\nf 1 2 3\nf 1 2 4\nf 1 3 4\nf 2 3 4\n".getBytes("UTF-8"));
		// Older previews, here and on the server; with one here the load itself takes none.
		WallpaperHelper.initPaths(RuntimeEnvironment.getApplication());
		File preview = WallpaperHelper.getCachedPreview(Uri.fromFile(model).toString());
		preview.getParentFile().mkdirs();
		Files.write(preview.toPath(), "an older preview".getBytes("UTF-8"));
		// The remote path mirrors the cache layout: the preview's parent folder name, then its
		// file name.
		String remote = "/" + preview.getParentFile().getName() + "/" + preview.getName();
		FakeFtpServer ftp = Start.startFtp();
		ftp.getFileSystem().add(new FileEntry(remote, "an older preview"));
		try {
			MainActivity activity = Start.start(model);
			ViewerTest.select(activity, StringIds.menu_preview);
			// Waits for the preview job to finish before the toast and the files are read.
			Start.awaitPreview(activity);
			assertEquals("Preview created", ShadowToast.getTextOfLatestToast());
			byte[] jpeg = Files.readAllBytes(preview.toPath());
			// The first two bytes must be FF D8, the JPEG start marker, so the older text preview
			// was replaced.
			assertEquals(0xFFD8, (jpeg[0] & 0xFF) << 8 | jpeg[1] & 0xFF);
			// The server's copy equals the local file, so the upload overwrote the older entry.
			assertArrayEquals(jpeg, ((FileEntry) ftp.getFileSystem().getEntry(remote)).createInputStream().readAllBytes());
		} finally {
			ftp.stop();
		}
	}
}
