/*
 * Click handler for the reset-to-defaults row. It opens a confirmation dialog whose Ok button
 * hands off to ResetConfirmListener, which wipes and rebuilds the settings, and whose Cancel
 * button hands off to ResetCancelListener, which closes the activity.
 */
package com.galvinia.pfrepdlg;

import android.app.AlertDialog;
import android.preference.Preference;

import com.galvinia.buf3d.StringIds;

class DefaultsClickListener implements Preference.OnPreferenceClickListener {
	DefaultsClickListener(WinScnPreferences activity) {
		this.activity=activity;
	 }
	 final WinScnPreferences activity;

	@Override
	public boolean onPreferenceClick(Preference pref) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);
        alertBuilder.setTitle(StringIds.msg_default);
        alertBuilder.setPositiveButton("Ok",new ResetConfirmListener(this));
        alertBuilder.setNegativeButton("Cancel", new ResetCancelListener(this));
        AlertDialog alert=alertBuilder.create();
        alert.show();
    	return false;
	}
 };
