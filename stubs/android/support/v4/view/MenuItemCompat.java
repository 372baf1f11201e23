package android.support.v4.view;

import android.view.ActionProvider;
import android.view.MenuItem;

/**
 * Stand-in for the support library's MenuItemCompat under its real name: hands on to
 * android.view.MenuItem.
 */
public class MenuItemCompat {
    public static void setShowAsAction(MenuItem item, int actionEnum) {
        item.setShowAsAction(actionEnum);
    }

    public static void setActionProvider(MenuItem item, ActionProvider provider) {
        item.setActionProvider(provider);
    }
}
