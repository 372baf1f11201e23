package com.galvinia.archive;

import android.content.DialogInterface;

/**
 * Cancel action. The dialog dismisses itself, so nothing more is needed.
 */
class CancelClickListener3 implements DialogInterface.OnClickListener {
    final MainActivity activity;

    CancelClickListener3(MainActivity activity) {
        this.activity = activity;
    }

    public void onClick(DialogInterface dialog, int which) {
    }
}
