package android.support.v7.app;

import android.app.ActionBar;
import android.view.View;

/**
 * Stand-in for the support library's ActionBar (obfuscated name a): hands each call on to the
 * window's android.app.ActionBar.
 */
public class a {
    final ActionBar bar;

    a(ActionBar bar) {
        this.bar = bar;
    }

    /** isShowing. */
    public boolean d() {
        return bar.isShowing();
    }

    /** show. */
    public void b() {
        bar.show();
    }

    /** hide. */
    public void c() {
        bar.hide();
    }

    /** setCustomView. */
    public void a(View view) {
        bar.setCustomView(view);
    }

    /** setDisplayOptions(options, mask). */
    public void a(int options, int mask) {
        bar.setDisplayOptions(options, mask);
    }

    /** setDisplayShowCustomEnabled. */
    public void c(boolean enabled) {
        bar.setDisplayShowCustomEnabled(enabled);
    }

    /** setDisplayHomeAsUpEnabled. */
    public void a(boolean enabled) {
        bar.setDisplayHomeAsUpEnabled(enabled);
    }

    /** setDisplayShowTitleEnabled. */
    public void b(boolean enabled) {
        bar.setDisplayShowTitleEnabled(enabled);
    }
}
