package android.support.design.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import java.util.ArrayList;

/**
 * Stand-in for the design library's TabLayout (the framework has none): a small working row of
 * tabs. The first tab added is selected; selecting a tab tells the listener which tab was left
 * and which was chosen, or that the chosen one was chosen again. The selected tab is white on
 * teal, the others light grey on dark grey.
 */
public class TabLayout extends LinearLayout {
    final ArrayList<ak> tabs = new ArrayList<ak>();
    ag listener;
    ak selected;
    int gravity;

    public TabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    /** newTab. */
    public ak a() {
        return new ak(this);
    }

    /** addTab. */
    public void a(ak tab) {
        tab.position = tabs.size();
        tabs.add(tab);
        addView(tab.view, new LayoutParams(gravity == 0 ? 0 : LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, gravity == 0 ? 1 : 0));
        if (selected == null) {
            select(tab);
        } else {
            paint(tab);
        }
    }

    /** getTabAt. */
    public ak a(int index) {
        return index >= 0 && index < tabs.size() ? tabs.get(index) : null;
    }

    /** 0 fills the row with the tabs, 1 centres them. */
    public void setTabGravity(int gravity) {
        this.gravity = gravity;
        for (ak tab : tabs) {
            tab.view.setLayoutParams(new LayoutParams(gravity == 0 ? 0 : LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, gravity == 0 ? 1 : 0));
        }
    }

    public void setOnTabSelectedListener(ag listener) {
        this.listener = listener;
    }

    public int getSelectedTabPosition() {
        return selected != null ? selected.position : -1;
    }

    public int getTabCount() {
        return tabs.size();
    }

    void select(ak tab) {
        ak previous = selected;
        if (previous == tab) {
            if (listener != null) {
                listener.c(tab);
            }
            return;
        }
        selected = tab;
        if (previous != null) {
            paint(previous);
        }
        paint(tab);
        if (listener != null) {
            if (previous != null) {
                listener.b(previous);
            }
            listener.a(tab);
        }
    }

    void paint(ak tab) {
        boolean on = tab == selected;
        tab.view.setSelected(on);
        tab.view.setTextColor(on ? 0xFFFFFFFF : 0xFFC0C0C0);
        tab.view.setBackgroundColor(on ? 0xFF00796B : 0xFF303030);
    }
}
