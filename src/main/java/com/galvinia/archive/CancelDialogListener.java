/*
 * Dialog button handler that clears WallpaperHelper.reloadLastModel, loads the fixed "/buf3d.3ds"
 * scene into the page, then dismisses the dialog.
 */
package com.galvinia.archive;

import android.content.DialogInterface;

class CancelDialogListener implements DialogInterface.OnClickListener {

	final ModelViewFragment page;

	CancelDialogListener(ModelViewFragment modelViewFragment) {
		this.page = modelViewFragment;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		WallpaperHelper.reloadLastModel = false;
		page.loadScene("/buf3d.3ds");
		dialog.dismiss();
	}
}
