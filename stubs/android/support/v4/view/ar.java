package android.support.v4.view;

import android.view.MenuItem;
import android.view.View;

/**
 * Stand-in for the support library's MenuItemCompat under its obfuscated name (ar): hands on to
 * android.view.MenuItem.
 */
public class ar {
    /** setShowAsAction. */
    public static void a(MenuItem item, int actionEnum) {
        item.setShowAsAction(actionEnum);
    }

    /** setOnActionExpandListener. */
    public static void a(MenuItem item, final ax listener) {
        item.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                return listener.a(menuItem);
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                return listener.b(menuItem);
            }
        });
    }

    /** setActionView. */
    public static void a(MenuItem item, View view) {
        item.setActionView(view);
    }
}
