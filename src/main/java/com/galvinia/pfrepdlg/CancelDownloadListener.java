/*
 * Cancel button of the download progress dialog; it stops the running load by aborting the loader
 * of the scene held in LibraryDownloader.scene.
 */
package com.galvinia.pfrepdlg;

import android.content.DialogInterface;

class CancelDownloadListener implements DialogInterface.OnClickListener {
	CancelDownloadListener(DownloadClickListener parent) {
		this.parent=parent;
	 }
	 final DownloadClickListener parent;

	@Override
	public void onClick(DialogInterface dlg, int i) {
		LibraryDownloader.scene.loader.abort();
	}
 };
