package com.galvinia.archive;

import android.os.Environment;

import com.galvinia.buf3d.StringIds;
import com.galvinia.export.ModelExporter;
import com.galvinia.ldraw.LDrawLoader;
import com.galvinia.ldraw.Loader3ds;
import com.galvinia.ldraw.LwoFile;
import com.galvinia.pfrep.PfScene;
import com.galvinia.pfrepdlg.PfRepView;

import java.io.File;

/**
 * Writes the shown part range of the scene into the Downloads folder in the format of the export
 * menu item, at the detail chosen on the panel (0..1, 1 = full). While it runs renderer.exporter
 * is set; at the end the handler shows export_ok (or export_ko) and closes the wait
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
			File file = new File(folder, fileName);
			// The writers give the bytes written; nothing written (an empty range) is a failure.
			handler.sendEmptyMessage(export(renderer, file) > 0 ? StringIds.export_ok : StringIds.export_ko);
		} catch (Exception e) {
			e.printStackTrace();
			handler.sendEmptyMessage(StringIds.export_ko);
		} finally {
			renderer.exporter = null;
			handler.sendEmptyMessage(StringIds.msg_closeDlgWait);
		}
	}

	long export(PfRepView renderer, File file) throws Exception {
		final PfScene scene = renderer.pfScene;
		final int first = (int) renderer.rangeStart;
		final int last = (int) renderer.rangeEnd;
		final float density = renderer.densityCurrent;
		if (menuId == StringIds.menu_exp_stl) {
			return ModelExporter.writeBinaryStl(file, scene, first, last, quality, density);
		} else if (menuId == StringIds.menu_exp_stlascii) {
			return ModelExporter.writeColoredSolids(file, scene, first, last, quality, density);
		} else if (menuId == StringIds.menu_exp_obj) {
			return ModelExporter.writeObjWithMtl(file, scene, first, last, quality, density);
		} else if (menuId == StringIds.menu_exp_off) {
			return ModelExporter.writeOffFile(file, scene, first, last, quality, density);
		} else if (menuId == StringIds.menu_exp_pov) {
			// Camera and light at the eye, looking where the view looks, with its field of view,
			// background and base colour.
			return ModelExporter.writePovScene(file, scene, first, last, quality, density, renderer.eyePosition, 0,
					renderer.lookAtBase, 0, renderer.zoomCurrent[0], renderer.clearColor, 0, renderer.baseColor, 0,
					renderer.smoothAngle);
		} else if (menuId == StringIds.menu_exp_3ds) {
			return Loader3ds.export3ds(file, scene, first, last, quality, density);
		} else if (menuId == StringIds.menu_exp_lwo) {
			return LwoFile.writeLwo(file, scene, first, last, quality, density);
		} else if (menuId == StringIds.menu_exp_parts) {
			return ModelExporter.writePartsList(file, scene, first, last);
		} else if (menuId == StringIds.menu_exp_ldr || menuId == StringIds.menu_exp_mpd) {
			return LDrawLoader.exportModel(file, scene, first, last, menuId == StringIds.menu_exp_mpd);
		} else {
			// The image: the renderer draws the view in tiles into the file, JPEG when the box is
			// checked, else BMP, and lets go of outputFile when it is written (or given up).
			file.delete();
			renderer.captureWidth = page.jpgWidth;
			renderer.captureHeight = page.jpgHeight;
			renderer.captureQuality = page.jpgCheck.isChecked() ? page.jpgQuality : -1;
			renderer.outputFile = file;
			renderer.requestRender();
			while (renderer.outputFile != null)
				Thread.sleep(50);
			return file.length();
		}
	}
}
