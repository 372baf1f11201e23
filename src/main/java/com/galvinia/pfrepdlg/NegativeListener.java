package com.galvinia.pfrepdlg;

import android.content.DialogInterface;

/**
 * "Use the library online": the online part prefixes stay as startLibraryLoad set them, and the
 * load starts.
 */
class NegativeListener implements DialogInterface.OnClickListener {
	final Thread completeThread;

	NegativeListener(LDrawLibraryLoader loader, Thread completeThread) {
		this.completeThread = completeThread;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		completeThread.start();
	}
}
