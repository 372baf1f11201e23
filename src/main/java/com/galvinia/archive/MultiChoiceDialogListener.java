/*
 * Multi-choice dialog handler that keeps WallpaperHelper.askReload as the inverse of the tapped
 * item's checked state.
 */
package com.galvinia.archive;

import android.content.DialogInterface;

class MultiChoiceDialogListener implements DialogInterface.OnMultiChoiceClickListener {

	final ModelViewFragment page;
	
	MultiChoiceDialogListener(ModelViewFragment modelViewFragment) {this.page = modelViewFragment;}
	
    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        // The item index is ignored, so every item in the dialog drives the same flag; checking
        // clears askReload and unchecking sets it.
        if (isChecked) {
            WallpaperHelper.askReload = false;
        } else {
        	WallpaperHelper.askReload = true;
        }
    }
}
