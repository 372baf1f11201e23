/*
 * Positive-button handler for the exit dialog from MainActivity.showExitDialog; clicking finishes
 * the activity it was given.
 */
package com.galvinia.archive;

import android.content.DialogInterface;

class ExitClickListener implements DialogInterface.OnClickListener {
    final MainActivity activity;

    ExitClickListener(MainActivity activity) {
        this.activity = activity;
    }

    public void onClick(DialogInterface dialog, int which) {
        this.activity.finish();
    }
}
