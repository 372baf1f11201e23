package android.support.v4.app;

import android.app.FragmentTransaction;
import android.view.View;

/**
 * Stand-in for the support library's FragmentPagerAdapter (obfuscated name an): adds each page's
 * fragment to the pager through the android.app.FragmentManager (reusing one already restored
 * under the page's tag) and shows only the current page's menu.
 */
public abstract class an {
    final ab fragments;
    Fragment[] pages;

    public an(ab fragments) {
        this.fragments = fragments;
    }

    /** getItem: the fragment of a page. */
    public abstract Fragment a(int position);

    /** getCount. */
    public abstract int b();

    /** Adds the pages' fragments into the pager view with the given id. */
    public void attach(int pagerId, int current) {
        pages = new Fragment[b()];
        FragmentTransaction transaction = fragments.manager.beginTransaction();
        for (int i = 0; i < pages.length; i++) {
            String tag = "android:switcher:" + pagerId + ":" + i;
            pages[i] = (Fragment) fragments.manager.findFragmentByTag(tag);
            if (pages[i] == null) {
                pages[i] = a(i);
                transaction.add(pagerId, pages[i], tag);
            }
        }
        transaction.commit();
        setPrimary(current);
    }

    /** Only the current page offers its options menu. */
    public void setPrimary(int current) {
        for (int i = 0; i < pages.length; i++) {
            pages[i].setMenuVisibility(i == current);
            pages[i].setUserVisibleHint(i == current);
        }
    }

    /** The page whose fragment shows this view, or -1. */
    public int positionOf(View view) {
        for (int i = 0; pages != null && i < pages.length; i++) {
            if (pages[i].getView() == view) {
                return i;
            }
        }
        return -1;
    }
}
