/*
 * Handles the No answer of the download prompt. It dismisses the prompt, then calls the given
 * dismiss listener with a null dialog, which WinScnPreferences.onDismiss takes as the cue to
 * refresh the download rows.
 */
package com.galvinia.pfrepdlg;

import android.content.DialogInterface;

class DismissChainListener implements DialogInterface.OnClickListener {
	private final DialogInterface.OnDismissListener listener;
	DismissChainListener(
			DialogInterface.OnDismissListener listener) {
		this.listener=listener;
	 }

	@Override
	public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        if (listener!=null) listener.onDismiss(null);
  	}
 };
