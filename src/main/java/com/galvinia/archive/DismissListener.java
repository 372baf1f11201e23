package com.galvinia.archive;

import android.content.DialogInterface;

/**
 * Holds the adapter for the download dialog; onDismiss does nothing.
 */
class DismissListener implements DialogInterface.OnDismissListener {
	final FileListAdapter owner;

	DismissListener(FileListAdapter fileListAdapter) {
		owner = fileListAdapter;
	}
	@Override
	public void onDismiss(DialogInterface dialog) {
		
	}
}
