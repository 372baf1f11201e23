/*
 * Supplies two fixed pages: position 0 is the activity's viewer fragment, position 1 its file
 * browser, and any other position gives null. It returns the activity's existing instances rather
 * than new ones.
 */
package com.galvinia.archive;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

class MainPagerAdapter extends FragmentPagerAdapter {
    final MainActivity activity;

    MainPagerAdapter(MainActivity activity, FragmentManager fm) {
        super(fm);
        this.activity = activity;
    }

    public int getCount() {
        return 2;
    }

    public Fragment getItem(int position) {
        if (position == 0) {
            return this.activity.viewerFragment;
        }
        if (position == 1) {
            return this.activity.loadFragment;
        }
        return null;
    }
}
