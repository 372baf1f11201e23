package com.galvinia.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;

import com.galvinia.buf3d.R;
import com.galvinia.buf3d.StringIds;
import com.galvinia.buf3d.Start;
import com.galvinia.pfrep.Fixtures;
import com.galvinia.pfrepdlg.LDrawLibraryLoader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;

/** Each export format through the viewer's export panel, in the free build. */
@RunWith(RobolectricTestRunner.class)
public class ExportTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	final File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

	File model(String name, String text) throws IOException {
		File file = folder.newFile(name);
		Files.write(file.toPath(), text.getBytes("UTF-8"));
		return file;
	}

	/**
	 * Chooses the format in the menu (unless 0), sets the panel's name (unless null) and a size
	 * preset (unless 0), exports and waits for the answer.
	 */
	static void export(Activity activity, int menuId, String name, int preset) {
		if (menuId != 0)
			shadowOf(activity).getOptionsMenu().performIdentifierAction(menuId, 0);
		if (preset != 0)
			((Spinner) activity.findViewById(R.id.spinPredefDisplay)).setSelection(preset);
		if (name != null)
			((TextView) activity.findViewById(R.id.exportTxtName)).setText(name);
		shadowOf(Looper.getMainLooper()).idle();
		int toasts = ShadowToast.shownToastCount();
		activity.findViewById(R.id.butExport).performClick();
		// The export runs on its own thread; an image needs frames drawn meanwhile.
		for (long end = System.currentTimeMillis() + 20000; ShadowToast.shownToastCount() == toasts
				&& System.currentTimeMillis() < end;) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			if (Start.renderer(activity).outputFile != null)
				Start.settle(activity);
		}
	}

	/** The parts library in place, holding one part: tri.dat, a triangle. */
	static void library() throws IOException {
		File files = RuntimeEnvironment.getApplication().getFilesDir();
		Fixtures.write(new File(files, LDrawLibraryLoader.cacheFileName("http://www.ldraw.org/library/updates/complete.zip", files)),
				Fixtures.zip("ldraw/parts/tri.dat", "0 Triangle\n3 16 0 0 0 10 0 0 0 10 0\n"));
	}

	byte[] read(String name) throws IOException {
		return Files.readAllBytes(new File(downloads, name).toPath());
	}

	/** True when the bytes hold x, y, z as three floats in a row, in the given order, at any offset. */
	static boolean hasVertex(byte[] data, ByteOrder order, float x, float y, float z) {
		ByteBuffer buffer = ByteBuffer.wrap(data).order(order);
		for (int i = 0; i + 12 <= data.length; i++)
			if (Math.abs(buffer.getFloat(i) - x) < 1e-3 && Math.abs(buffer.getFloat(i + 4) - y) < 1e-3
					&& Math.abs(buffer.getFloat(i + 8) - z) < 1e-3)
				return true;
		return false;
	}

	static int count(String text, String part) {
		return text.split(part, -1).length - 1;
	}

	/**
	 * 66 triangles in a row, red and blue in turn (part 1 in the default colour): the free build
	 * trims the range to 64 parts, and every format holds part 63 (the last) in model units, y up,
	 * shrunk by the seam.
	 */
	@Test
	public void everyFormatFromTheExportPanel() throws IOException {
		library();
		StringBuilder text = new StringBuilder("0 Row\n");
		for (int i = 0; i < 66; i++)
			text.append("1 ").append(i == 1 ? 16 : i % 2 == 0 ? 4 : 1).append(' ').append(20 * i).append(" 0 0 1 0 0 0 1 0 0 0 1 tri.dat\n");
		Activity activity = Start.start(model("row.ldr", text.toString()));

		// A mesh format's panel shows the triangles drawn, told after each frame.
		shadowOf(activity).getOptionsMenu().performIdentifierAction(StringIds.menu_exp_stl, 0);
		Start.settle(activity);
		assertTrue(((TextView) activity.findViewById(R.id.exportTxtTriangles)).getText().toString().startsWith("Triangles: "));
		export(activity, StringIds.menu_exp_stl, "a.stl", 0);
		assertEquals("Available in the full version", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertEquals("Exported to the Downloads folder", ShadowToast.getTextOfLatestToast());
		byte[] stl = read("a.stl");
		assertEquals(64, ByteBuffer.wrap(stl, 80, 4).order(ByteOrder.LITTLE_ENDIAN).getInt());
		assertEquals(84 + 50 * 64, stl.length);
		assertTrue(hasVertex(stl, ByteOrder.LITTLE_ENDIAN, 1269.75f, -0.25f, 0));
		assertFalse(hasVertex(stl, ByteOrder.LITTLE_ENDIAN, 1289.75f, -0.25f, 0));

		export(activity, StringIds.menu_exp_stlascii, "b.stl", 0);
		String ascii = new String(read("b.stl"), "UTF-8");
		assertEquals(64, count(ascii, "\nfacet normal"));
		assertTrue(ascii, ascii.contains("solid mRed\ncolor 0.549020 0.070588 0.023529 1.000000"));
		assertTrue(ascii.contains("vertex 1269.750000 -0.25"));

		export(activity, StringIds.menu_exp_obj, "c.obj", 0);
		String obj = new String(read("c.obj"), "UTF-8");
		assertTrue(obj, obj.contains("\nmtllib c.obj.mtl\n") && obj.contains("\nv 1269.750000 -0.25"));
		assertEquals(64, count(obj, "\nf -1 -2 -3"));
		assertTrue(new String(read("c.obj.mtl"), "UTF-8").contains("newmtl Blue\nKa "));

		export(activity, StringIds.menu_exp_off, "d.off", 0);
		String off = new String(read("d.off"), "UTF-8");
		assertTrue(off, off.startsWith("OFF\n") && off.contains("\n192 64\n") && off.contains("\n1269.750000 -0.25"));

		export(activity, StringIds.menu_exp_pov, "e.pov", 0);
		String pov = new String(read("e.pov"), "UTF-8");
		assertTrue(pov, pov.contains("#version 3.7;") && pov.contains("<10.000000,0.000000,0.000000>,"));
		assertEquals(64, count(pov, "\n\t\tmaterial \\{ Mat_"));
		assertTrue(pov.substring(pov.length() - 2500), pov.contains(",1260.25000000"));

		export(activity, StringIds.menu_exp_3ds, "f.3ds", 0);
		byte[] max = read("f.3ds");
		assertEquals(0x4D4D, ByteBuffer.wrap(max).order(ByteOrder.LITTLE_ENDIAN).getShort());
		assertTrue(hasVertex(max, ByteOrder.LITTLE_ENDIAN, 1269.75f, 0, -0.25f));

		export(activity, StringIds.menu_exp_lwo, "g.lwo", 0);
		byte[] lwo = read("g.lwo");
		assertEquals("FORM", new String(lwo, 0, 4, "US-ASCII"));
		assertTrue(hasVertex(lwo, ByteOrder.BIG_ENDIAN, 1269.75f, -0.25f, 0));

		export(activity, StringIds.menu_exp_parts, "h.html", 0);
		String parts = new String(read("h.html"), "UTF-8");
		assertTrue(parts.contains("Parts List for h (64 parts)") && parts.contains("<td class=\"quantity\">32</td>"));

		export(activity, StringIds.menu_exp_ldr, "i.ldr", 0);
		String ldr = new String(read("i.ldr"), "UTF-8");
		assertEquals(64, count(ldr, "\n1 "));
		assertTrue(ldr, ldr.contains("\n0 FILE row.ldr\n1 4 0.000000 0.000000 0.000000 1.000000 0.000000"));
		assertTrue(ldr.contains("\n1 1 1260.000000 0.000000 0.000000 1.000000"));
		// Part 1 is in the default colour (16 at the top), which has no code: an opaque direct colour.
		assertTrue(ldr.contains("\n1 " + 0x2999999 + " 20.000000 0.000000 0.000000 1.000000"));

		export(activity, StringIds.menu_exp_mpd, "j.mpd", 0);
		assertEquals(ldr.replace("i.ldr", "j.mpd"), new String(read("j.mpd"), "UTF-8"));

		// The image at a size preset, in tiles of the view (320 x 414): BMP, 24 bits.
		export(activity, StringIds.menu_exp_jpg, "k.bmp", 3);
		assertEquals("640", ((TextView) activity.findViewById(R.id.edWidth)).getText().toString());
		ByteBuffer bmp = ByteBuffer.wrap(read("k.bmp")).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals(0x4D42, bmp.getShort(0));
		assertEquals(54 + 640 * 3 * 480, bmp.capacity());
		assertEquals(640, bmp.getInt(18));
		assertEquals(480, bmp.getInt(22));
		assertEquals(24, bmp.getShort(28));

		// With the JPG box the name turns .jpg and the image is compressed (by the host's Bitmap).
		shadowOf(activity).getOptionsMenu().performIdentifierAction(StringIds.menu_exp_jpg, 0);
		activity.findViewById(R.id.chkJpg).performClick();
		assertEquals("row.jpg", ((TextView) activity.findViewById(R.id.exportTxtName)).getText().toString());
		export(activity, 0, null, 0);
		assertTrue(read("row.jpg").length > 0);
	}

	/** A colour name with a dot, too short for the colour digits of a key name: its row is written whole. */
	@Test
	public void partsListOfADottedColourName() throws IOException {
		library();
		Activity activity = Start.start(model("dot.ldr", "0 Dot\n0 !COLOUR Dark.Red CODE 500 VALUE #720E0F\n1 500 0 0 0 1 0 0 0 1 0 0 0 1 tri.dat\n"));
		export(activity, StringIds.menu_exp_parts, "dot.html", 0);
		assertEquals("Exported to the Downloads folder", ShadowToast.getTextOfLatestToast());
		String parts = new String(read("dot.html"), "UTF-8");
		assertTrue(parts, parts.contains("<td rowspan=\"2\">Dark.Red.500<td>") && parts.endsWith("</html>"));
	}

	/** The free build exports LDraw scenes only: for any other it writes nothing and says so. */
	@Test
	public void theFreeBuildRefusesAnotherScene() throws IOException {
		Activity activity = Start.start(model("tri.off", "OFF\n3 1 0\n0 0 0\n10 0 0\n0 10 0\n3 0 1 2\n"));
		shadowOf(activity).getOptionsMenu().performIdentifierAction(StringIds.menu_exp_stl, 0);
		activity.findViewById(R.id.butExport).performClick();
		Start.settle(activity);
		assertEquals("Available in the full version", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertFalse(new File(downloads, "tri.stl").exists());
	}
}
