/*
 * Ok in the reset dialog clears every stored setting, commits synchronously, then rebuilds the
 * screen so each row shows its default again.
 */
package com.galvinia.pfrepdlg;

import android.content.DialogInterface;
import android.content.SharedPreferences;

class ResetConfirmListener implements DialogInterface.OnClickListener {
	ResetConfirmListener(DefaultsClickListener parent) {
		this.parent=parent;
	 }
	 final DefaultsClickListener parent;

	@Override
	public void onClick(DialogInterface dlg, int i) {
		SharedPreferences.Editor editor=parent.activity.prefs.edit();
		editor.clear();
		editor.commit();
		// Detaches the old screen before the newly built one, with fresh rows read from the
		// emptied prefs, is attached.
		parent.activity.setPreferenceScreen(null);
		parent.activity.setPreferenceScreen(parent.activity.buildPreferenceScreen());
	}
 };
