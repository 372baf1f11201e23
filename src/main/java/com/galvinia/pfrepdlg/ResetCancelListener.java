/*
 * Cancel in the reset dialog closes the whole preferences activity, not just the dialog.
 */
package com.galvinia.pfrepdlg;

import android.content.DialogInterface;

class ResetCancelListener implements DialogInterface.OnClickListener {
	ResetCancelListener(DefaultsClickListener parent) {
		this.parent=parent;
	 }
	 final DefaultsClickListener parent;

	@Override
	public void onClick(DialogInterface dlg, int i) {
		parent.activity.finish();
	}
 };
