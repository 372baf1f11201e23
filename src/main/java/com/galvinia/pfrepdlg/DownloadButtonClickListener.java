/*
 * The row's Download/Update button opens the download prompt for the owning preference's url and
 * dismiss listener, whatever the checkbox state is.
 */
package com.galvinia.pfrepdlg;

import android.view.View;

class DownloadButtonClickListener implements View.OnClickListener {
	DownloadButtonClickListener(DownloadPreference owner) {
		this.owner = owner;
	}

	final DownloadPreference owner;

	@Override
	public void onClick(View v) {
		LibraryDownloader.confirmDownload(owner.getContext(), owner.url,
				owner.dismissListener);
	}
}
