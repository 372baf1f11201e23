/*
 * Opens a ColorPickerDialog inside an AlertDialog when a color preference is clicked, seeded from
 * the int stored under that preference's key, and leaves saving to ColorSaveListener on Ok.
 */
package com.galvinia.pfrepdlg;

import android.app.AlertDialog;
import android.preference.Preference;

import com.galvinia.render.ColorPickerDialog;

class ColorPickerClickListener implements Preference.OnPreferenceClickListener
{
    final WinScnPreferences preferences;

    ColorPickerClickListener(
        final WinScnPreferences preferences
    ) {
        this.preferences = preferences;
    }

    public boolean onPreferenceClick(
        final Preference pref
    ) {
        final ColorPickerDialog colorDlg = new ColorPickerDialog(preferences);

        // Only the wire color preference gets the alpha slider.
        if (pref == preferences.wireColorPref)
            colorDlg.setAlphaSliderVisible(true);

        // A key with no stored value starts the picker at 0.
        colorDlg.setColor(
            preferences.prefs.getInt(
                pref.getKey(),
                0
            )
        );

        // Only Ok has a listener, so Cancel through the back key closes without saving.
        new AlertDialog.Builder(preferences)
            .setTitle(pref.getTitle())
            .setPositiveButton("Ok", new ColorSaveListener(this, colorDlg, pref))
            .setCancelable(true)
            .setView(colorDlg)
            .create()
            .show();

        return false;
    }
}
