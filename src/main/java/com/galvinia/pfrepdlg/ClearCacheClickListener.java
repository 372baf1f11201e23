/*
 * Shows a titled dialog when the clear-cache preference is clicked, giving its Ok and Cancel
 * buttons to CacheResetClickListener and FinishClickListener, each constructed with this listener.
 */
package com.galvinia.pfrepdlg;

import android.app.AlertDialog;
import android.preference.Preference;

import com.galvinia.buf3d.StringIds;

class ClearCacheClickListener implements Preference.OnPreferenceClickListener
{
    final WinScnPreferences preferences;

    ClearCacheClickListener(
        final WinScnPreferences  preferences
    ) {
        this.preferences = preferences;
    }

    public boolean onPreferenceClick(
        final Preference pref
    ) {
        new AlertDialog.Builder(preferences)
            .setTitle(StringIds.title_alertClearCache)
            .setPositiveButton("Ok", new CacheResetClickListener(this))
            .setNegativeButton("Cancel", new FinishClickListener(this))
            .create().show();

        // False leaves the click unhandled, so the preference's default click handling still runs.
        return false;
    }
}
