/*
 * When the first library path preference changes, stores the new path as path prefix 0, shows it
 * as the summary and passes it to LibraryDownloader.confirmDownload.
 */
package com.galvinia.pfrepdlg;

import android.preference.Preference;

class CustomLibraryAChangeListener implements Preference.OnPreferenceChangeListener
{
    final WinScnPreferences preferences;

    CustomLibraryAChangeListener(
        final WinScnPreferences preferences
    ) {
        this.preferences = preferences;
    }

    public boolean onPreferenceChange(
        final Preference sender,
        final Object newValue
    ) {
        LDrawLibraryLoader.setPathPrefix(
            0,
            (String)newValue
        );

        sender.setSummary(
            (String)newValue
        );

        LibraryDownloader.confirmDownload(
            preferences,
            (String)newValue,
            null
        );

        // True lets the preference save the new value.
        return true;
    }
}
