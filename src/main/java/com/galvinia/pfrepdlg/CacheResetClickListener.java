/*
 * Dialog button handler that empties the external cache directory through
 * WallpaperHelper.deleteFiles when pressed; the dialog and button index it receives play no part
 * in what it does.
 */
package com.galvinia.pfrepdlg;

import android.content.DialogInterface;

import com.galvinia.archive.WallpaperHelper;

class CacheResetClickListener implements DialogInterface.OnClickListener {
	CacheResetClickListener(ClearCacheClickListener parent) {
		this.parent=parent;
	 }
	 final ClearCacheClickListener parent;

	@Override
	public void onClick(DialogInterface dlg, int i) {
 		WallpaperHelper.deleteFiles(WallpaperHelper.externalCacheDir,true);
	}
 };
