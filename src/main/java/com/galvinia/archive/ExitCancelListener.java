/*
 * Negative-button handler for the exit dialog; clicking does nothing, so the dialog simply closes.
 */
package com.galvinia.archive;

import android.content.DialogInterface;

class ExitCancelListener implements DialogInterface.OnClickListener {
    final MainActivity activity;

    ExitCancelListener(MainActivity activity) {
        this.activity = activity;
    }

    public void onClick(DialogInterface dialog, int which) {
    }
}
