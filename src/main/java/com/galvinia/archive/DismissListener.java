package com.galvinia.archive;

import android.content.DialogInterface;

/**
 * Holds the adapter for the download dialog. When it closes, the list hides and the page opens
 * the path again without a listener, so the (now downloaded) archive is listed and not offered
 * again.
 */
class DismissListener implements DialogInterface.OnDismissListener {
	final FileListAdapter owner;

	DismissListener(FileListAdapter fileListAdapter) {
		owner = fileListAdapter;
	}
	@Override
	public void onDismiss(DialogInterface dialog) {
		if (owner.listener != null) {
			owner.run();
			owner.listener.getListView().post((Runnable) owner.listener);
		}
	}
}
