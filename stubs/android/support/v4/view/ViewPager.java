package android.support.v4.view;

import android.content.Context;
import android.support.v4.app.an;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * Stand-in for the support library's ViewPager (the framework has none): a small working pager.
 * Pages lie side by side, one pager width each; the pager scrolls to the current one. A
 * horizontal drag of a quarter of its width moves to the next or previous page.
 */
public class ViewPager extends ViewGroup {
    an adapter;
    int current;
    dn listener;
    float downX;
    final int touchSlop;

    public ViewPager(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setAdapter(an adapter) {
        this.adapter = adapter;
        adapter.attach(getId(), current);
    }

    public int getCurrentItem() {
        return current;
    }

    public void setCurrentItem(int item) {
        a(item, true);
    }

    /** setCurrentItem(item, smoothScroll): the move is immediate. */
    public void a(int item, boolean smoothScroll) {
        item = Math.max(0, Math.min(item, adapter.b() - 1));
        if (item != current) {
            current = item;
            adapter.setPrimary(item);
            scrollTo(item * getWidth(), 0);
            if (listener != null) {
                listener.b(item);
            }
        }
    }

    /** setOnPageChangeListener. */
    public void a(dn listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
        int height = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(width, height);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int left = Math.max(0, adapter.positionOf(child)) * width;
            child.layout(left, 0, left + width, b - t);
        }
        scrollTo(current * width, 0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
        }
        return event.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(event.getX() - downX) > touchSlop;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            float dx = event.getX() - downX;
            if (Math.abs(dx) > getWidth() / 4) {
                a(current + (dx < 0 ? 1 : -1), true);
            }
        }
        return true;
    }
}
