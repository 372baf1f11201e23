package android.support.v4.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;

/**
 * Stand-in for the support library's ListFragment (obfuscated name aw): a Fragment whose default
 * view is a ListView with the id android.R.id.list; the list is looked up when the view is made.
 */
public class aw extends Fragment {
    ListView list;

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(inflater.getContext());
        ListView listView = new ListView(inflater.getContext());
        listView.setId(android.R.id.list);
        root.addView(listView, new FrameLayout.LayoutParams(-1, -1));
        return root;
    }

    @Override
    public void a(View view, Bundle savedInstanceState) {
        super.a(view, savedInstanceState);
        list = (ListView) view.findViewById(android.R.id.list);
    }

    /** getListView. */
    public ListView I() {
        return list;
    }

    /** setListShown. */
    public void f(boolean shown) {
        list.setVisibility(shown ? View.VISIBLE : View.INVISIBLE);
    }
}
