/*
 * Checkbox row for a downloadable library archive, with its own button whose label shows whether
 * the archive is already on disk. The url and dismiss listener must be set before the row is bound
 * or clicked, because resolveFile calls methods on the url and the download prompt passes both on.
 */
package com.galvinia.pfrepdlg;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.view.View;
import android.widget.Button;

import com.galvinia.buf3d.LayoutIds;
import com.galvinia.buf3d.ViewIds;
import com.galvinia.pfrep.PfScene;

public class DownloadPreference extends CheckBoxPreference {
	/**
	 * Set by DownloadClickListener for the current download, and read by DownloadProgressHandler
	 * and WinScnPreferences.onDismiss.
	 */
	static ProgressDialog downloadDialog;
	static PfScene downloadScene;
	String url;
	DialogInterface.OnDismissListener dismissListener;
	static final Handler pollHandler = new DownloadProgressHandler();
	Button downloadButton;

	public DownloadPreference(Context context) {
		super(context);
		setLayoutResource(LayoutIds.bufdownload_preference);
	}
	public void setDismissListener(DialogInterface.OnDismissListener listener) {
		this.dismissListener=listener;
	}
	public void setUrl(String url) {
		this.url=url;
	}
	public boolean isDownloaded() {
		return LibraryDownloader.resolveFile(getContext(),url).exists();
	}
	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		downloadButton=(Button)view.findViewById(ViewIds.butDownload);
		// An existing archive, in either cache location, makes the button offer an update instead
		// of a first download.
		if (LibraryDownloader.resolveFile(getContext(),url).exists()) {
			downloadButton.setText(" Update ");
		} else {
			downloadButton.setText("Download");
		}
		downloadButton.setOnClickListener(new DownloadButtonClickListener(this));
	}

	@Override
	protected void onClick() {
 		// Checked before super.onClick() flips the state: a checked row, which WinScnPreferences
 		// stores as not yet downloaded, prompts for the download as it is clicked.
 		if (isChecked()) {
			LibraryDownloader.confirmDownload(getContext(),url,dismissListener);
		}
		super.onClick();
	}
}
