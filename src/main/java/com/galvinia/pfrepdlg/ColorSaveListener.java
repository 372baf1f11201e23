/*
 * Stores the color chosen in a ColorPickerDialog under the preference's key, then tells the
 * screen's root adapter its data changed so the list redraws.
 */
package com.galvinia.pfrepdlg;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.widget.BaseAdapter;

import com.galvinia.render.ColorPickerDialog;

class ColorSaveListener implements DialogInterface.OnClickListener
{
    final ColorPickerClickListener owner;
    private final ColorPickerDialog colorPicker;
    private final Preference pref;

    ColorSaveListener(
        final ColorPickerClickListener owner,
        final ColorPickerDialog colorPicker,
        final Preference prefSave
    ) {
        this.owner       = owner;
        this.colorPicker = colorPicker;
        this.pref        = prefSave;
    }

    /**
     * senderId is not checked, because ColorPickerClickListener attaches this listener only to the
     * Ok button.
     */
    public void onClick(
        final DialogInterface dialog,
        final int senderId
    ) {
        final SharedPreferences.Editor edit = owner.preferences.prefs.edit();

        // The picker is read at click time, so the saved value is what the dialog shows when Ok is
        // pressed.
        final int curColor = colorPicker.getColor();

        edit.putInt(pref.getKey(), curColor);
        // commit writes synchronously, so the value is stored before the list is refreshed.
        edit.commit();

        // Update The Preference Screen...
        ((BaseAdapter)owner.preferences.screen.getRootAdapter()).notifyDataSetChanged();
    }
}
