package com.galvinia.archive;

import android.support.v4.app.Fragment;

/**
 * Fixed two-page adapter. It always hands out the activity's own fragment instances.
 */
class MainPagerAdapter extends android.support.v4.app.an {
    final MainActivity activity;

    MainPagerAdapter(MainActivity activity, android.support.v4.app.ab fm) {
        super(fm);
        this.activity = activity;
    }

    public int b() {
        return 2;
    }

    public Fragment a(int position) {
        if (position == 0) {
            return this.activity.viewerFragment;
        }
        if (position == 1) {
            return this.activity.loadFragment;
        }
        // Positions other than 0 and 1 get no fragment.
        return null;
    }
}
