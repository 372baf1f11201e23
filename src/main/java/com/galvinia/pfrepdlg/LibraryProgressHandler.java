/*
 * Polling loop started by DownloadClickListener. Every 250 ms it copies the loader's done and
 * total counts into LibraryDownloader.progressDialog. When loading stops it releases the loader's
 * buffers and dismisses the dialog, which fires the dismiss listener that refreshes the settings
 * rows.
 */
package com.galvinia.pfrepdlg;

import android.os.Handler;
import android.os.Message;

class LibraryProgressHandler extends Handler {
	@Override
	public void handleMessage(Message msg) {
		if (LibraryDownloader.scene!=null && LibraryDownloader.progressDialog!=null && LibraryDownloader.scene.isLoading()) {
			final long  total = LibraryDownloader.scene.loader.progressValues.get(1);
			final long  done =LibraryDownloader.scene.loader.progressValues.get(0);
			LibraryDownloader.progressDialog.setMax((int)(total));
			LibraryDownloader.progressDialog.setProgress((int)done);
			sendEmptyMessageDelayed(0, 250);
		} else {
			if (LibraryDownloader.progressDialog!=null) {
				if (LibraryDownloader.scene!=null) {
					LibraryDownloader.scene.loader.releaseBuffers();
				}
				LibraryDownloader.progressDialog.dismiss();
			}
		}
	}
}
