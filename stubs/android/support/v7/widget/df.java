package android.support.v7.widget;

/**
 * Stand-in for the support library's SearchView.OnQueryTextListener (obfuscated name df).
 */
public interface df {
    /** onQueryTextSubmit. */
    boolean a(String query);

    /** onQueryTextChange. */
    boolean b(String newText);
}
