package com.galvinia.pfrepdlg;

import android.content.DialogInterface;

/**
 * The dialog's "don't ask me again" box: while ticked, later LDraw loads skip the dialog.
 */
class DontAskDownloadListener implements DialogInterface.OnMultiChoiceClickListener {
	final LDrawLibraryLoader loader;

	DontAskDownloadListener(LDrawLibraryLoader loader) {
		this.loader = loader;
	}

	@Override
	public void onClick(DialogInterface dialog, int which, boolean isChecked) {
		loader.options.dontAskDownload = isChecked;
	}
}
