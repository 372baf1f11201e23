/*
 * A ViewPager whose swipe can be locked: while the activity's blkSwipe is set and page 0 shows, it
 * never intercepts touches, leaving them to the child view.
 */
package com.galvinia.archive;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;

class LockableViewPager extends ViewPager {
    final MainActivity activity;

    LockableViewPager(MainActivity activity, Context context) {
        super(context);
        this.activity = activity;
    }

    public boolean onInterceptTouchEvent(MotionEvent event) {
        return (!this.activity.blkSwipe || getCurrentItem() != 0) ? super.onInterceptTouchEvent(event) : false;
    }
}
