package android.support.v7.app;

/**
 * Stand-in for the support library's AppCompatActivity (obfuscated name u): a FragmentActivity
 * stand-in whose action bar (h) is the window's android.app.ActionBar.
 */
public class u extends android.support.v4.app.u {
    a actionBar;

    /** getSupportActionBar: null when the theme has no action bar. */
    public a h() {
        if (actionBar == null && getActionBar() != null) {
            actionBar = new a(getActionBar());
        }
        return actionBar;
    }
}
