/*
 * Polls the download held in DownloadPreference's static fields every 250 ms, copying the loader's
 * done and total counts (indices 0 and 1 of progressValues) into the dialog as ints. Once loading
 * stops or either field is null, the loop ends; it releases the loader's buffers and dismisses the
 * dialog if one is set.
 */
package com.galvinia.pfrepdlg;

import android.os.Handler;
import android.os.Message;

class DownloadProgressHandler extends Handler {
	@Override
	public void handleMessage(Message msg) {
		if (DownloadPreference.downloadScene!=null && DownloadPreference.downloadDialog!=null && DownloadPreference.downloadScene.isLoading()) {
			final long  total = DownloadPreference.downloadScene.loader.progressValues.get(1);
			final long  done = DownloadPreference.downloadScene.loader.progressValues.get(0);
			DownloadPreference.downloadDialog.setMax((int)(total));
			DownloadPreference.downloadDialog.setProgress((int)done);
			sendEmptyMessageDelayed(0, 250);
		} else {
			if (DownloadPreference.downloadDialog!=null) {
				if (DownloadPreference.downloadScene!=null) DownloadPreference.downloadScene.loader.releaseBuffers();
				DownloadPreference.downloadDialog.dismiss();
			}
		}
	}
}
