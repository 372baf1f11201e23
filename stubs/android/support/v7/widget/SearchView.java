package android.support.v7.widget;

import android.content.Context;

/**
 * Stand-in for the support library's SearchView: the framework android.widget.SearchView, with
 * its query listener and setQuery under the names the app calls.
 */
public class SearchView extends android.widget.SearchView {
    public SearchView(Context context) {
        super(context);
    }

    public void setOnQueryTextListener(final df listener) {
        super.setOnQueryTextListener(new OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return listener.a(query);
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return listener.b(newText);
            }
        });
    }

    /** setQuery. */
    public void a(CharSequence query, boolean submit) {
        setQuery(query, submit);
    }
}
