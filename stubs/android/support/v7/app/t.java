package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Stand-in for the support library's AlertDialog.Builder (obfuscated name t): hands each call on
 * to android.app.AlertDialog.Builder.
 */
public class t {
    final AlertDialog.Builder builder;

    public t(Context context) {
        builder = new AlertDialog.Builder(context);
    }

    /** setMessage. */
    public t a(int messageId) {
        builder.setMessage(messageId);
        return this;
    }

    /** setPositiveButton. */
    public t b(int textId, DialogInterface.OnClickListener listener) {
        builder.setPositiveButton(textId, listener);
        return this;
    }

    /** setNegativeButton. */
    public t a(int textId, DialogInterface.OnClickListener listener) {
        builder.setNegativeButton(textId, listener);
        return this;
    }

    /** create. */
    public AlertDialog b() {
        return builder.create();
    }
}
