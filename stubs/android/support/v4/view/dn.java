package android.support.v4.view;

/**
 * Stand-in for the support library's ViewPager.OnPageChangeListener (obfuscated name dn).
 */
public interface dn {
    /** onPageScrolled. */
    void a(int position, float positionOffset, int positionOffsetPixels);

    /** onPageSelected. */
    void b(int position);

    /** onPageScrollStateChanged. */
    void a(int state);
}
