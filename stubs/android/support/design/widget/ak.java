package android.support.design.widget;

import android.view.View;
import android.widget.TextView;

/**
 * Stand-in for the design library's TabLayout.Tab (obfuscated name ak): one tab of the TabLayout
 * stand-in, shown as a TextView that selects the tab when clicked.
 */
public class ak implements View.OnClickListener {
    final TabLayout parent;
    final TextView view;
    int position = -1;

    ak(TabLayout parent) {
        this.parent = parent;
        view = new TextView(parent.getContext());
        view.setGravity(android.view.Gravity.CENTER);
        view.setPadding(8, 16, 8, 16);
        view.setOnClickListener(this);
    }

    /** setText. */
    public ak a(CharSequence text) {
        view.setText(text);
        return this;
    }

    /** getPosition. */
    public int c() {
        return position;
    }

    /** getText. */
    public CharSequence d() {
        return view.getText();
    }

    /** select. */
    public void e() {
        parent.select(this);
    }

    @Override
    public void onClick(View v) {
        e();
    }
}
