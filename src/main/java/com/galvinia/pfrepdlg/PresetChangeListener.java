/*
 * When a library preset is chosen, finds its index in LDrawLibraryLoader.sourceNames, sets path
 * prefixes 0 and 1 from the matching parts and primitives URLs, mirrors both into the two library
 * path preferences and their summaries, and passes the parts path to
 * LibraryDownloader.confirmDownload.
 */
package com.galvinia.pfrepdlg;

import android.preference.EditTextPreference;
import android.preference.Preference;

import java.util.Arrays;

class PresetChangeListener implements Preference.OnPreferenceChangeListener
{
    final WinScnPreferences preferences;

    private final EditTextPreference libraryAPref;
    private final EditTextPreference libraryBPref;

    PresetChangeListener(
        final WinScnPreferences preferences,
        final EditTextPreference libraryAPref,
        final EditTextPreference libraryBPref
    ) {
        this.preferences = preferences;
        this.libraryAPref = libraryAPref;
        this.libraryBPref = libraryBPref;
    }

    public boolean onPreferenceChange(
        final Preference pref,
        final Object newValue
    ) {
        // binarySearch needs sourceNames sorted. sourcePartsUrls and sourcePrimitivesUrls are indexed in
        // step with it.
        int pos = Arrays.binarySearch(
            LDrawLibraryLoader.sourceNames,
            (String)newValue
        );

        // A name not in the array gives a negative result, such as -3 for insertion point 2, and
        // falls back to preset 0.
        if (pos < 0)
            pos = 0;

        LDrawLibraryLoader.setPathPrefix(
            0,
            LDrawLibraryLoader.sourcePartsUrls[pos]
        );

        LDrawLibraryLoader.setPathPrefix(
            1,
            LDrawLibraryLoader.sourcePrimitivesUrls[pos]
        );

        // The fields are filled from getPathPrefix rather than from the arrays, so they show
        // whatever the loader returns after setPathPrefix.
        libraryAPref.setText(LDrawLibraryLoader.getPathPrefix(0));
        libraryBPref.setText(LDrawLibraryLoader.getPathPrefix(1));

        libraryAPref.setSummary(libraryAPref.getText());
        libraryBPref.setSummary(libraryBPref.getText());

        LibraryDownloader.confirmDownload(
            preferences,
            libraryAPref.getText(),
            null
        );

        // True lets the preset preference save the new name.
        return true;
    }
}
