package android.support.v4.a;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * Stand-in for the support library's ContextCompat (obfuscated name a): hands on to
 * android.content.Context.
 */
public class a {
    /** checkSelfPermission: 0 when granted. */
    public static int a(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }

    /** getDrawable. */
    public static Drawable a(Context context, int id) {
        return context.getDrawable(id);
    }

    /** getColor. */
    public static int b(Context context, int id) {
        return context.getColor(id);
    }
}
