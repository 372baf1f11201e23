/*
 * Shows a long toast saying a restart is needed whenever the attached preference changes, and
 * accepts the change.
 */
package com.galvinia.pfrepdlg;

import android.preference.Preference;
import android.widget.Toast;

import com.galvinia.buf3d.StringIds;

class RestartNoticeListener implements Preference.OnPreferenceChangeListener
{
    final WinScnPreferences preferences;

    RestartNoticeListener(
        final WinScnPreferences preferences
    ) {
        this.preferences = preferences;
    }

    public boolean onPreferenceChange(
        final Preference pref,
        final Object newValue
    ) {
        Toast.makeText(
            preferences,
            StringIds.msg_needRestart,
            Toast.LENGTH_LONG
        ).show();

        // True lets the new value be saved; the toast does not block it.
        return true;
    }
}
