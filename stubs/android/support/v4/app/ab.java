package android.support.v4.app;

import android.app.FragmentManager;

/**
 * Stand-in for the support library's FragmentManager (obfuscated name ab): hands on to the
 * activity's android.app.FragmentManager.
 */
public class ab {
    final FragmentManager manager;

    ab(FragmentManager manager) {
        this.manager = manager;
    }

    /** Back stack entry count. */
    public int e() {
        return manager.getBackStackEntryCount();
    }

    /** Pops the top back stack entry. */
    public void c() {
        manager.popBackStack();
    }
}
