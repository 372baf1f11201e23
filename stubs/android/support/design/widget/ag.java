package android.support.design.widget;

/**
 * Stand-in for the design library's TabLayout.OnTabSelectedListener (obfuscated name ag).
 */
public interface ag {
    /** onTabSelected. */
    void a(ak tab);

    /** onTabUnselected. */
    void b(ak tab);

    /** onTabReselected. */
    void c(ak tab);
}
