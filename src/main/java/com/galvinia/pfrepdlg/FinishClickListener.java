/*
 * Dialog button handler that closes the preferences activity held by its ClearCacheClickListener
 * parent.
 */
package com.galvinia.pfrepdlg;

import android.content.DialogInterface;

class FinishClickListener implements DialogInterface.OnClickListener {
	FinishClickListener(ClearCacheClickListener parent) {
		this.parent=parent;
	 }
	 final ClearCacheClickListener parent;

	@Override
	public void onClick(DialogInterface dlg, int i) {
		parent.preferences.finish();
	}
 };
