package com.galvinia.pfrepdlg;

import android.content.DialogInterface;

/**
 * "Use the library online": the online part prefixes stay as startLibraryLoad set them, and the
 * load starts.
 */
class OnlineLibraryListener implements DialogInterface.OnClickListener {
	final Thread completeThread;

	OnlineLibraryListener(LDrawLibraryLoader loader, Thread completeThread) {
		this.completeThread = completeThread;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		completeThread.start();
	}
}
