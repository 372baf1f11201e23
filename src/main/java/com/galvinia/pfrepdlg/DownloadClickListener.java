/*
 * Runs when the user confirms a library download. It creates a fresh scene in a tmp folder of the
 * external cache, deletes any cached copy of the archive, shows a progress dialog, starts the load
 * and starts the polling loop in LibraryDownloader.progressHandler. The scene and dialog are left
 * in static fields of LibraryDownloader and DownloadPreference, where the handlers and the cancel
 * button find them.
 */
package com.galvinia.pfrepdlg;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.galvinia.archive.WallpaperHelper;
import com.galvinia.buf3d.StringIds;
import com.galvinia.pfrep.PfScene;

import java.io.File;

class DownloadClickListener implements DialogInterface.OnClickListener {
	private final Context context;
	private final String fileName;
	private final DialogInterface.OnDismissListener dismissListener;
	DownloadClickListener(
			Context context,final String fileName,final DialogInterface.OnDismissListener dismissListener) {
		this.context=context;
		this.fileName=fileName;
		this.dismissListener=dismissListener;
	 }

	@Override
	public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
 		LibraryDownloader.scene=new PfScene(new File(WallpaperHelper.externalCacheDir,"tmp"));
 		// Init failures are only printed, and the download still goes ahead.
 		try { LibraryDownloader.scene.loader.init(LibraryDownloader.scene,context);
 		} catch (Exception e1) {
			e1.printStackTrace();
		}
		// Deletes the cached archive from both folders, so resolveFile finds no file until a new
		// one is written; split keeps the part before "!/", so "lib.zip!/p/a.dat" gives "lib.zip".
		new File(WallpaperHelper.externalCacheDir,
				LDrawLibraryLoader.cacheFileName(fileName.split("!/")[0],
						WallpaperHelper.externalCacheDir)).delete();
		new File(WallpaperHelper.filesDir,
				LDrawLibraryLoader.cacheFileName(fileName.split("!/")[0],
						WallpaperHelper.filesDir)).delete();
		LibraryDownloader.progressDialog = new ProgressDialog(context);
		LibraryDownloader.progressDialog.setTitle(StringIds.msg_loading);
		LibraryDownloader.progressDialog.setMessage(fileName);
		LibraryDownloader.progressDialog
				.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		LibraryDownloader.progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE,"Cancel",new CancelDownloadListener(this));
		LibraryDownloader.progressDialog.setCanceledOnTouchOutside(false);
		// With back and outside touch disabled, only the Cancel button or the handler seeing the
		// load end closes the dialog.
		LibraryDownloader.progressDialog.setCancelable(false);
		// The dismiss listener goes on the progress dialog, so WinScnPreferences.onDismiss
		// receives this dialog when the download ends.
		if (dismissListener!=null) LibraryDownloader.progressDialog.setOnDismissListener(dismissListener);

		DownloadPreference.downloadDialog=LibraryDownloader.progressDialog;
		DownloadPreference.downloadScene=LibraryDownloader.scene;
		LibraryDownloader.progressDialog.show();
		LibraryDownloader.scene.loadFile(context, fileName);
		// Polling starts only after the dialog and scene are stored, because
		// LibraryProgressHandler reads both from LibraryDownloader's static fields.
		LibraryDownloader.progressHandler.sendEmptyMessage(0);
  	}
 };
