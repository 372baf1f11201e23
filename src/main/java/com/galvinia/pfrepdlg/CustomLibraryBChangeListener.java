/*
 * Takes each edit of the second custom library path: the text goes into path prefix slot 1 and
 * becomes the row's summary, and then a download for that location is offered.
 */
package com.galvinia.pfrepdlg;

import android.preference.Preference;

class CustomLibraryBChangeListener implements Preference.OnPreferenceChangeListener
{
    /**
     * The screen that the download offer is shown from.
     */
    final WinScnPreferences preferences;

    CustomLibraryBChangeListener(
        final WinScnPreferences preferences
    ) {
        this.preferences = preferences;
    }

    /**
     * Same as CustomLibraryAChangeListener, but for path prefix slot 1. The download offer uses this slot's
     * new value.
     */
    public boolean onPreferenceChange(
        final Preference pref,
        final Object newValue
    ) {
        // newValue must be a String; otherwise this cast throws before anything has changed.
        LDrawLibraryLoader.setPathPrefix(
            1,
            (String)newValue
        );

        pref.setSummary(
            (String)newValue
        );

        LibraryDownloader.confirmDownload(
            preferences,
            (String)newValue,
            null
        );

        // True lets the preference keep the edited text.
        return true;
    }
}
