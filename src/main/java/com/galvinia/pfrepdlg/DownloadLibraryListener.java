package com.galvinia.pfrepdlg;

import android.content.DialogInterface;

/**
 * "Download the library": the official parts are looked up in complete.zip, which the first part
 * lookup downloads; then the load starts.
 */
class DownloadLibraryListener implements DialogInterface.OnClickListener {
	final Thread completeThread;

	DownloadLibraryListener(LDrawLibraryLoader loader, Thread completeThread) {
		this.completeThread = completeThread;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		LDrawLibraryLoader.pathPrefixes[2] = "jar:http://www.ldraw.org/library/updates/complete.zip!/ldraw/parts/";
		LDrawLibraryLoader.pathPrefixes[3] = "jar:http://www.ldraw.org/library/updates/complete.zip!/ldraw/p/";
		completeThread.start();
	}
}
