/*
 * Dialog button handler that sets WallpaperHelper.reloadLastModel, reloads the page's
 * savedSceneName scene, then dismisses the dialog.
 */
package com.galvinia.archive;

import android.content.DialogInterface;

class ConfirmDialogListener implements DialogInterface.OnClickListener {

	final ModelViewFragment page;

	ConfirmDialogListener(ModelViewFragment modelViewFragment) {
		this.page = modelViewFragment;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		WallpaperHelper.reloadLastModel = true;
		page.loadScene(page.savedSceneName);
		dialog.dismiss();
	}
}
