package android.support.v4.view;

import android.view.MenuItem;

/**
 * Stand-in for the support library's MenuItemCompat.OnActionExpandListener (obfuscated name ax).
 */
public interface ax {
    /** onMenuItemActionExpand. */
    boolean a(MenuItem item);

    /** onMenuItemActionCollapse. */
    boolean b(MenuItem item);
}
