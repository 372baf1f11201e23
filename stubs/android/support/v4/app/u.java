package android.support.v4.app;

import android.app.Activity;

/**
 * Stand-in for the support library's FragmentActivity (obfuscated name u): an android.app.Activity
 * whose fragment manager and retained object are reached under the names the app calls.
 */
public class u extends Activity {
    ab fragments;

    /** The fragment manager (the activity's own android.app.FragmentManager). */
    public ab g() {
        if (fragments == null) {
            fragments = new ab(getFragmentManager());
        }
        return fragments;
    }

    /** The object kept across a configuration change; null unless overridden. */
    public Object c() {
        return null;
    }

    /** The object that c() gave before the last configuration change. */
    public Object d() {
        return getLastNonConfigurationInstance();
    }

    @Override
    public final Object onRetainNonConfigurationInstance() {
        return c();
    }
}
