/*
 * Entry point for library downloads: confirmDownload asks the user, and resolveFile maps a url to
 * the file where its archive is cached. The static dialog, scene and handler are shared with
 * DownloadClickListener, CancelDownloadListener and LibraryProgressHandler, and each new download
 * overwrites them.
 */
package com.galvinia.pfrepdlg;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;

import com.galvinia.archive.WallpaperHelper;
import com.galvinia.buf3d.StringIds;
import com.galvinia.pfrep.PfScene;

import java.io.File;
import java.util.Locale;

public class LibraryDownloader {
	static ProgressDialog progressDialog;
	static PfScene scene;
	static final Handler progressHandler=new LibraryProgressHandler();
	public static File resolveFile(Context context,String url) {
		int parpos;
		File srcFile;
		// For http urls, everything from "!/" on names an entry inside the archive and is dropped,
		// so a url ending "lib.zip!/p/a.dat" is looked up by its "lib.zip" part.
		if (url.startsWith("http")) {
			if ((parpos = url.indexOf("!/")) >= 0) {
				url = url.substring(0, parpos);
			}
			srcFile = new File(WallpaperHelper.externalCacheDir,
					LDrawLibraryLoader.cacheFileName(url,
							WallpaperHelper.externalCacheDir));
			// Falls back to the files directory, and that file is returned even if it is missing
			// too, so callers test exists().
			if (!srcFile.exists()) {
				srcFile = new File(WallpaperHelper.filesDir,
						LDrawLibraryLoader.cacheFileName(url,
								WallpaperHelper.filesDir));
			}
		} else
			srcFile = new File(url);
		return srcFile;
	}
	public static void confirmDownload(final Context context,final String fileName,final DialogInterface.OnDismissListener listener) {
    	// Does nothing for a null or empty name, or for one without ".zip" in any letter case.
    	if (fileName==null || fileName.length()==0 || !fileName.toLowerCase(Locale.getDefault()).contains(".zip")) return;
		int message=StringIds.button_askDownloadLib;
		// An archive already on disk switches the title to the re-download question.
		if (resolveFile(context,fileName).exists()) message=StringIds.button_askReDownloadLib;
		AlertDialog.Builder promptBuilder = new AlertDialog.Builder(context)
				.setTitle(message)
				.setNegativeButton(android.R.string.no, new DismissChainListener(listener))
				.setPositiveButton(android.R.string.yes,new DownloadClickListener(context,fileName,listener));
		AlertDialog prompt = promptBuilder.create();
		prompt.show();
	}
}
