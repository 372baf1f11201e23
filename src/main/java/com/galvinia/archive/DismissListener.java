package com.galvinia.archive;

import android.content.DialogInterface;

/**
 * Holds the adapter for the download dialog. When it closes, the list hides and the page opens
 * the path again, handing on no page this time, so the (now downloaded) archive is listed and not offered
 * again.
 */
class DismissListener implements DialogInterface.OnDismissListener {
	final FileListAdapter owner;

	DismissListener(FileListAdapter fileListAdapter) {
		owner = fileListAdapter;
	}
	@Override
	public void onDismiss(DialogInterface dialog) {
		if (owner.page != null) {
			owner.run();
			owner.page.getListView().post((Runnable) owner.page);
		}
	}
}
