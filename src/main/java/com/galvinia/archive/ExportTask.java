package com.galvinia.archive;

import android.os.Environment;

import com.galvinia.buf3d.ResourceIds2;
import com.galvinia.ldraw.LDrawLoader;
import com.galvinia.ldraw.Loader3ds;
import com.galvinia.ldraw.LwoFile;
import com.galvinia.pfrep.PfScene;
import com.galvinia.pfrepdlg.PfRepView;

import java.io.File;

/**
 * Writes the shown part range of the scene into the Downloads folder in the format of the export
 * menu item, at the detail chosen on the panel (0..1, 1 = full). While it runs renderer.exporter
 * is set; at the end the handler shows where the file went (or export_ko) and closes the wait
 * dialog.
 */
class ExportTask implements Runnable {

	final ModelViewFragment page;
	final String fileName;
	final int menuId;
	final float quality;

	ExportTask(ModelViewFragment page, String fileName, int menuId, float quality) {
		this.page = page;
		this.fileName = fileName;
		this.menuId = menuId;
		this.quality = quality;
	}

	@Override
	public void run() {
		final PfRepView renderer = page.renderer;
		final ProgressHandler handler = page.handler;
		renderer.exporter = this;
		try {
			File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
			folder.mkdirs();
			File file = new File(folder, fileName);
			export(renderer, file);
			handler.obtainMessage(ResourceIds2.msg_customStr,
					page.context.getString(ResourceIds2.export_to, file.getAbsolutePath())).sendToTarget();
		} catch (Exception e) {
			e.printStackTrace();
			handler.sendEmptyMessage(ResourceIds2.export_ko);
		} finally {
			renderer.exporter = null;
			handler.sendEmptyMessage(ResourceIds2.msg_closeDlgWait);
		}
	}

	void export(PfRepView renderer, File file) throws Exception {
		final PfScene scene = renderer.pfScene;
		final int first = (int) renderer.rangeStart;
		final int last = (int) renderer.rangeEnd;
		final float density = renderer.densityCurrent;
		if (menuId == ResourceIds2.menu_exp_3ds) {
			Loader3ds.export3ds(file, scene, first, last, quality, density);
		} else if (menuId == ResourceIds2.menu_exp_lwo) {
			LwoFile.writeLwo(file, scene, first, last, quality, density);
		} else if (menuId == ResourceIds2.menu_exp_ldr || menuId == ResourceIds2.menu_exp_mpd) {
			LDrawLoader.exportModel(file, scene, first, last, menuId == ResourceIds2.menu_exp_mpd);
		} else {
			// STL, STL ASCII, OBJ, OFF, POV-Ray and the parts list are written by ModelExporter,
			// which does not meet the scene's members yet; the image export needs the renderer
			// to draw the view in tiles into outputFile. Until then they end with export_ko.
			throw new UnsupportedOperationException("export " + fileName);
		}
	}
}
